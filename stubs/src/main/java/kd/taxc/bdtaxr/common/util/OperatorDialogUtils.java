// Stand-in for the tax base library's operation log: prints each entry and keeps it.
package kd.taxc.bdtaxr.common.util;

import java.util.ArrayList;
import java.util.List;

public class OperatorDialogUtils {

    private static final List<String> LOGS = new ArrayList<>();

    public static synchronized void operateDialog(String appId, String formId, String operateName, String description) {
        String line = appId + " " + formId + " " + operateName + ": " + description;
        LOGS.add(line);
        System.out.println("[operation log] " + line);
    }

    /** The entries logged so far. */
    public static synchronized List<String> getLogs() {
        return new ArrayList<>(LOGS);
    }
}
