// Stand-in for the host platform's voucher link helpers: read the ai_daptracker records that link bills to vouchers.
package kd.bos.ext.fi.ai;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DapVoucherUtil {

    /** The ids of the vouchers built from these bills of the entity. */
    public static Set<Long> getBuildVch(Set<Object> billIds, String entity) {
        Set<Long> ids = new LinkedHashSet<>();
        QFilter[] filters = {new QFilter("sourcebillid", "in", billIds), new QFilter("billtype", "=", entity)};
        for (DynamicObject tracker : QueryServiceHelper.query("ai_daptracker", "voucherid", filters)) {
            ids.add(tracker.getLong("voucherid"));
        }
        return ids;
    }

    /** Limits tracker filters to the bills of the entity. */
    public static void addBillTypeFilter(String entity, List<QFilter> filters) {
        filters.add(new QFilter("billtype", "=", entity));
    }
}
