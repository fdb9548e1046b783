// Stand-in for the tax base library's upgrade plug-in base: an upgrade service that keeps a log of its run.
package kd.taxc.bdtaxr.common.upgrade;

import kd.bos.logging.Log;
import kd.bos.service.upgrade.IUpgradeService;
import kd.taxc.bdtaxr.common.util.exception.ThrowableHelper;

public abstract class AbstractUpgradeFormPlugin implements IUpgradeService {

    protected static final String INFO = "INFO";
    protected static final String SUCCESS_INFO = "upgrade succeeded";
    protected static final String ERROR_INFO = "upgrade failed";

    /** What the upgrade is working on, for the error log. */
    protected String currentData = "";
    protected final StringBuilder logs = new StringBuilder();

    protected abstract IUpgradeService getService();

    protected abstract Log getLogger();

    protected void addLog(String type, String message) {
        logs.append('[').append(type).append("] ").append(message).append('\n');
        getLogger().info(message);
    }

    protected String getStackTraceMessage(Throwable t) {
        return ThrowableHelper.toString(t);
    }
}
