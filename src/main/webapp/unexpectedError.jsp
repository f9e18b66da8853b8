<%@ page contentType="text/html;charset=UTF-8" %>
<html>
<head><title>Unexpected error</title></head>
<body><div>An unexpected error occurred, log number <span id="lognumber">${param.lognumber}</span></div></body>
</html>
