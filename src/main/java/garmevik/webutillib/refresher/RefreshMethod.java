package garmevik.webutillib.refresher;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps one reflected CacheRefresher method together with its lookup key, which is the lower-cased
 * method name plus its parameter count.
 */
class RefreshMethod {

    private String name;
    private Method method;
    private String[] parameterTypes;
    private Class<?>[] parameterClasses;
    private boolean baseCommand;

    public boolean isBaseCommand() {
        return baseCommand;
    }

    public void setBaseCommand(boolean baseCommand) {
        this.baseCommand = baseCommand;
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(RefreshMethod.class);


    public RefreshMethod(Method method) {
        this.method = method;
        parameterClasses = method.getParameterTypes();
        parameterTypes = new String[parameterClasses.length];
        for (int i = 0; i < parameterClasses.length; i++) {
            parameterTypes[i] = parameterClasses[i].getSimpleName();
        }

        // The key drops the parameter types, so overloads of equal arity collide.
        name = composeName(method.getName(), parameterTypes);
    }


    /**
     * Invokes the method on the given service instance, passing a new
     * instance of each parameter type.
     * 
     * @param service service instance to invoke the method on
     * @param parameters command parameters
     * @return the result as a string, or null if there is no result or the invocation fails
     * @throws Exception if a parameter instance cannot be created
     */
    public String execute(CacheRefresher service, String[] parameters) throws Exception {

        final Object[] parameterObjects = new Object[parameterClasses.length];
        for (int i = 0; i < parameterClasses.length; i++) {
            // Each argument is a fresh no-arg instance of the declared type; a primitive,
            // interface or a class without a public no-arg constructor makes this throw, before
            // invocation.
            parameterObjects[i] = parameterClasses[i].newInstance();
        }

        try {
            // Invocation failures are logged and reported as null, the same result as a method
            // returning nothing.
            final Object result = method.invoke(service, parameterObjects);

            if (result == null) {
                return null;
            } else {
                return result.toString();
            }
        } catch (final Exception e) {
            LOGGER.error(e.toString(), e);
            return null;
        }

    }

    /**
     * @return The lower-cased method name plus the number of parameters.
     */
    public String getName() {
        return name;
    }

    public String getMethodName() {
        return method.getName();
    }

    /**
     * @param methodName Method name of the composed method.
     * @param parameters Object array of the parameters.
     * @return The lower-cased method name, plus the number of parameters between parentheses.
     */
    public static String composeName(String methodName, Object[] parameters) {

        // Lower-casing makes command lookup case-insensitive on the method name.
        final StringBuffer out = new StringBuffer(methodName.toLowerCase());
        out.append('(');
        out.append(parameters.length);
        out.append(')');

        return out.toString();
    }

    @Override
    public String toString() {

        final StringBuffer out = new StringBuffer();
        out.append(method.getName());
        out.append('(');
        for (final String parameterType : parameterTypes) {
            out.append(parameterType);
            out.append(", ");
        }

        if (parameterTypes.length > 0) {
            // remove the last ", " string
            out.delete(out.length() - 2, out.length());
        }
        out.append(')');

        return out.toString();
    }

}
