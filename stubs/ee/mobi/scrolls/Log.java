// Stand-in for the Scrolls logging library (ee.mobi.scrolls), which no registry here serves:
// only the members that this app calls, written from its callers.
package ee.mobi.scrolls;

public abstract class Log {

    private static Class<? extends Log> implementation = LogImplCat.class;
    private static int verbosity = android.util.Log.VERBOSE;

    protected String tag;

    /**
     * Sets the class that getInstance creates from now on.
     */
    public static void setImplementation(Class<? extends Log> implementationClass) {
        implementation = implementationClass;
    }

    /**
     * Sets the lowest android.util.Log priority that is written; lower ones are dropped.
     */
    public static void setVerbosity(int priority) {
        verbosity = priority;
    }

    /**
     * Returns a log of the set implementation, tagged with the owner's simple class name; the owner
     * is an object or a Class.
     */
    public static Log getInstance(Object owner) {
        Class<?> ownerClass = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        try {
            Log log = implementation.getDeclaredConstructor().newInstance();
            log.tag = ownerClass.getSimpleName();
            return log;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create log implementation " + implementation, e);
        }
    }

    /**
     * Logs a debug message; the message is a format string only when args are given.
     */
    public void d(String message, Object... args) {
        if (android.util.Log.DEBUG >= verbosity) {
            print(android.util.Log.DEBUG, args.length == 0 ? message : String.format(message, args));
        }
    }

    protected abstract void print(int priority, String message);
}
