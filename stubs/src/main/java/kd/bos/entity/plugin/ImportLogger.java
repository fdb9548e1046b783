// Stand-in for the host platform's import logger and its log lines.
package kd.bos.entity.plugin;

public class ImportLogger {

    public static class ImportLog {

        private final String msg;

        public ImportLog(String msg) {
            this.msg = msg;
        }

        public String getMsg() {
            return msg;
        }

        @Override
        public String toString() {
            return msg;
        }
    }
}
