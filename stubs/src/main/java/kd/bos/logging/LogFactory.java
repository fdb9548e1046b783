// Stand-in for the host platform's log factory: writes to standard error.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> clazz) {
        String name = clazz.getSimpleName();
        return new Log() {
            public void info(String msg) {
                System.err.println("[INFO] " + name + ": " + msg);
            }

            public void info(String msg, Throwable t) {
                System.err.println("[INFO] " + name + ": " + msg + " " + t);
            }

            public void error(String msg) {
                System.err.println("[ERROR] " + name + ": " + msg);
            }

            public void error(String msg, Throwable t) {
                System.err.println("[ERROR] " + name + ": " + msg + " " + t);
            }

            // This stub prints the format unfilled, then the arguments as an array; the platform
            // logger fills its placeholders.
            public void error(String format, Object... args) {
                System.err.println("[ERROR] " + name + ": " + format + " " + java.util.Arrays.toString(args));
            }

            public void error(Throwable t) {
                System.err.println("[ERROR] " + name + ": " + t);
            }

            public void warn(String msg) {
                System.err.println("[WARN] " + name + ": " + msg);
            }
        };
    }
}
