/*
 * Stand-in for the host platform: the messages of a data import.
 */
package kd.bos.entity.plugin;

public class ImportLogger {

    /** One message about a row of the import. */
    public static class ImportLog {

        private final String message;

        public ImportLog(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return message;
        }
    }
}
