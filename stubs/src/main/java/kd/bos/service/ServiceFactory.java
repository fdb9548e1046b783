// Stand-in for the host platform's service factory. Its services here are the ones this machine cannot host: the
// application log, which prints each entry and keeps it in a list that a test can read, and the code rule service,
// which numbers each entity's bills with its own sequence.
package kd.bos.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;

public class ServiceFactory {

    private static final List<AppLogInfo> LOGS = new ArrayList<>();

    private static final ILogService LOG_SERVICE = info -> {
        LOGS.add(info);
        System.out.println("[app log] " + info);
    };

    private static final Map<String, Integer> SEQUENCES = new HashMap<>();

    private static final ICodeRuleService CODE_RULE = (entity, bill, orgId) -> {
        synchronized (SEQUENCES) {
            return String.format("%s-%06d", entity.toUpperCase(), SEQUENCES.merge(entity, 1, Integer::sum));
        }
    };

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ILogService.class) {
            return (T) LOG_SERVICE;
        }
        if (type == ICodeRuleService.class) {
            return (T) CODE_RULE;
        }
        throw new IllegalArgumentException("no such service: " + type.getName());
    }

    /** The application log entries written so far. */
    public static List<AppLogInfo> getLogs() {
        return LOGS;
    }
}
