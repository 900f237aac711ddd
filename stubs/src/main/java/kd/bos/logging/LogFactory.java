/*
 * Stand-in for the host platform: hands out loggers that write warnings and errors to stderr and
 * drop the rest unless -Dstub.log=info is set.
 */
package kd.bos.logging;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return getLog(type.getSimpleName());
    }

    public static Log getLog(String name) {
        boolean info = "info".equals(System.getProperty("stub.log"));
        return new Log() {
            private void write(String level, String message, Throwable e) {
                System.err.println("[" + level + "] " + name + ": " + message);
                if (e != null) {
                    e.printStackTrace();
                }
            }

            @Override
            public void info(String message) {
                if (info) {
                    write("INFO", message, null);
                }
            }

            @Override
            public void info(String message, Object... args) {
                // Unlike the platform's logger, which fills {} placeholders from the arguments,
                // this stub leaves the message as it is and appends the arguments after it as a
                // list.
                info(message + " " + java.util.Arrays.toString(args));
            }

            @Override
            public void warn(String message) {
                write("WARN", message, null);
            }

            @Override
            public void warn(String message, Object... args) {
                warn(message + " " + java.util.Arrays.toString(args));
            }

            @Override
            public void error(String message) {
                write("ERROR", message, null);
            }

            @Override
            public void error(String message, Throwable e) {
                write("ERROR", message, e);
            }

            @Override
            public void error(String message, Object... args) {
                write("ERROR", message + " " + java.util.Arrays.toString(args), null);
            }

            @Override
            public void error(Throwable e) {
                write("ERROR", String.valueOf(e), e);
            }

            @Override
            public boolean isInfoEnabled() {
                return info;
            }
        };
    }
}
