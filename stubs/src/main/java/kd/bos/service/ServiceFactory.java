// Stand-in for the host platform's service factory. Its one service here is the application log, which this machine
// cannot host: it prints each entry and keeps it in a list that a test can read.
package kd.bos.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;

public class ServiceFactory {

    private static final List<AppLogInfo> LOGS = new ArrayList<>();

    private static final ILogService LOG_SERVICE = info -> {
        LOGS.add(info);
        System.out.println("[app log] " + info);
    };

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ILogService.class) {
            return (T) LOG_SERVICE;
        }
        throw new IllegalArgumentException("no such service: " + type.getName());
    }

    /** The application log entries written so far. */
    public static List<AppLogInfo> getLogs() {
        return LOGS;
    }
}
