/*
 * Exposes the public instance methods of CacheRefresher and its subclasses as text commands,
 * looked up by lower-cased name and parameter count. The constructor fills a static map shared by
 * every instance via reflection and logs its contents. executeMethod parses a string such as
 * "refreshAssKeys" or "name(a,b)", builds the same key and has the matching RefreshMethod invoke
 * it on this instance. getCommandType reports whether that entry was registered as a base command,
 * and getCommandList lists commands for display.
 */
package garmevik.webutillib.refresher;

import garmevik.coreutillib.exception.AppException;
import garmevik.coreutillib.security.ass.AssException;
import garmevik.coreutillib.security.ass.AssToolUtil;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheRefresher {
    /**
     * Static, so registrations from every instance and subclass accumulate here; keys look like
     * "refreshasskeys(0)".
     */
    private static Map<String, RefreshMethod> globalCommandMap = new ConcurrentHashMap<String, RefreshMethod>(32, 0.75f, 1);
    private static final Logger LOGGER = LoggerFactory.getLogger(CacheRefresher.class);

    public CacheRefresher() {
        // Each construction re-enumerates, but existing keys are kept, so the first registration
        // of a name wins.
        initialize();
    }

    protected void initialize() {
        enumerateMethods();
        final List<String> lines = addToString();

        LOGGER.info("[CacheRefresher] Enumeration of all found commands: ");

        for (final String line : lines) {
            LOGGER.info(line);
        }
    }

    protected final List<String> addToString() {
        final List<String> out = new ArrayList<String>();

        out.add("At this moment, {" + globalCommandMap.size() + "} registered command(s)");

        List<RefreshMethod> list = null;
        // Values are copied into a list first, and the lines are then formatted from that
        // snapshot.
        synchronized (globalCommandMap) {
            list = new ArrayList<RefreshMethod>(globalCommandMap.values());
        }

        for (final RefreshMethod commandMethod : list) {
            out.add(commandMethod.toString());
        }

        return out;
    }

    private void enumerateMethods() {
        final Class<? extends CacheRefresher> runtimeClass = this.getClass();

        // build the command map
        final Method[] methods = runtimeClass.getMethods();
        // Methods inherited from Object, such as getClass, fail the declaring-class check. The
        // protected and static members here are also skipped, leaving executeMethod,
        // getCommandList, refreshAssKeys and getCommandType plus any public subclass methods.
        for (final Method serviceMethod : methods) {
            // only public non-static methods declared in this class hierarchy are valid commands
            if (Modifier.isPublic(serviceMethod.getModifiers())
                    && !Modifier.isStatic(serviceMethod.getModifiers())
                    && CacheRefresher.class.isAssignableFrom(serviceMethod.getDeclaringClass())) {
                final RefreshMethod commandMethod = new RefreshMethod(
                        serviceMethod);
                // The flag depends on the runtime class of the registering instance, not on where
                // the method is declared: a plain CacheRefresher marks all its entries as base,
                // while a subclass instance marks everything it adds, inherited ones included, as
                // non-base.
                if (runtimeClass.equals(CacheRefresher.class)) {
                    commandMethod.setBaseCommand(true);
                } else {
                    commandMethod.setBaseCommand(false);
                }
                // Overloads with the same name and parameter count share one key, so only one of
                // them is reachable.
                if (!globalCommandMap.containsKey(commandMethod.getName())) {
                    globalCommandMap.put(commandMethod.getName(), commandMethod);
                }
            }
        }
    }

    /**
     * Executes a command, with or without parameters, and returns the result
     * as a string. A typical input string is: command(arg1,arg2) or: command
     * 
     * @param commandString the command, optionally followed by parameters between parentheses
     * @return the result of the command as a string, or null
     * @throws Exception if the command is unknown
     */
    public String executeMethod(String commandString) throws Exception {

        String[] parameters = null;
        String command = null;

        // separate all parameters from the command
        // and initialize the parameters
        final int openParenthesisIndex = commandString.indexOf('(');
        final int closingParenthesisIndex = commandString.indexOf(')');

        // Only a string with neither parenthesis is taken as a bare command; "x(1, 2)" gives
        // command "x" and parameters "1" and " 2", which are not trimmed.
        if (openParenthesisIndex < 0 && closingParenthesisIndex < 0) {
            // no parameters
            command = commandString;
            parameters = new String[0];
        } else {
            command = commandString.substring(0, openParenthesisIndex).trim();
            final String parameterString = commandString.substring(
                    openParenthesisIndex + 1, closingParenthesisIndex);

            parameters = split(parameterString, ',');
        }

        // compose the lookup key
        command = RefreshMethod.composeName(command, parameters);

        // get the method
        final RefreshMethod commandMethod = globalCommandMap.get(command);
        // Lookup ignores case because both sides are lower-cased, but an unknown name or a wrong
        // parameter count fails here.
        if (commandMethod == null) {
            throw new AppException();
        }

        return commandMethod.execute(this, parameters);
    }

    public String getCommandList() {
        final StringBuffer buf = new StringBuffer();

        List<RefreshMethod> list = null;
        synchronized (globalCommandMap) {
            list = new ArrayList<RefreshMethod>(globalCommandMap.values());
        }

        for (final RefreshMethod method : list) {

            // The comparison ignores case because stored keys are lower-cased, e.g.
            // "executemethod(1)"; these two entries are left out of the semicolon-separated list.
            if (method.getName().equalsIgnoreCase("executeMethod(1)") || method.getName().equalsIgnoreCase("getCommandType(1)")) {
                continue;
            }

            buf.append(method.toString());
            buf.append(';');
        }

        return buf.toString();
    }

    /**
     * A failed cache refresh is logged and swallowed, so the command still completes and returns
     * nothing.
     */
    public void refreshAssKeys() {
        try {
            AssToolUtil.refreshCache();
            LOGGER.info("refreshAssKeys METHOD EXECUTED");
        } catch (final AssException e) {
            LOGGER.error(e.toString(), e);
        }
    }

    /**
     * Parses and looks up exactly like executeMethod, but reports the entry's base flag instead of
     * invoking it.
     */
    public boolean getCommandType(final String commandString) throws AppException {

        String[] parameters = null;
        String command = null;

        final int openParenthesisIndex = commandString.indexOf('(');
        final int closingParenthesisIndex = commandString.indexOf(')');

        if (openParenthesisIndex < 0 && closingParenthesisIndex < 0) {
            // no parameters
            command = commandString;
            parameters = new String[0];
        } else {
            command = commandString.substring(0, openParenthesisIndex).trim();
            final String parameterString = commandString.substring(openParenthesisIndex + 1, closingParenthesisIndex);

            parameters = split(parameterString, ',');
        }

        // compose the lookup key
        command = RefreshMethod.composeName(command, parameters);

        // get the method
        final RefreshMethod commandMethod = globalCommandMap.get(command);
        if (commandMethod == null) {
            throw new AppException();
        }
        return commandMethod.isBaseCommand();
    }

    /**
     * Splits on every separator without trimming or dropping empties: "a,,b" gives "a", "", "b",
     * and "a," gives "a" and ""; only an empty input yields no elements.
     */
    public static String[] split(final String input, final char separator) {

        if (input.isEmpty()) {
            return new String[0];
        }
        // create the parameter list
        final List<String> parameterList = new ArrayList<String>();
        int startIndex = 0;
        int endIndex = 0;
        boolean doNextIteration = true;

        while (doNextIteration) {
            endIndex = input.indexOf(separator, startIndex);
            // After the last separator, the remainder up to the end of the string becomes the
            // final element, ending the loop.
            if (endIndex < 0) {
                // no more separators: this is the last parameter
                doNextIteration = false;
                endIndex = input.length();
            }

            // get the command from the current position until the separator
            // (or the end of the string)
            final String parameter = input.substring(startIndex, endIndex);
            parameterList.add(parameter);

            // step to the beginning of the next parameter
            startIndex = endIndex + 1;

        }

        return parameterList.toArray(new String[parameterList.size()]);
    }
}
