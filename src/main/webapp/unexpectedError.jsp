<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Unexpected error</title></head>
<body><div>An unexpected error occurred, log number <span id="lognumber"><c:out value="${param.lognumber}"/></span></div></body>
</html>
