// Stand-in for the tax base library's organisation tree helpers: org look-ups on the store's bos_org records.
package kd.taxc.bdtaxr.common.tctb.common.util;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class TreeUtils {

    /** A query condition: the org property equals the value. */
    public static QFilter convertParam(String property, Object value) {
        return new QFilter(property, "=", value);
    }

    /** The orgs (id, number, name) that meet the condition. */
    public static DynamicObjectCollection queryOrgListByCondition(QFilter condition) {
        return QueryServiceHelper.query("bos_org", "id,number,name", new QFilter[]{condition});
    }

    /**
     * The permitted orgs (id, number, name) in store order: all of them when the result grants every org. The
     * stand-in store has no further org attributes, so the flag narrows nothing.
     */
    public static DynamicObjectCollection queryOrgListHasPermission(HasPermOrgResult result, boolean flag) {
        QFilter[] filters = result.hasAllOrgPerm() ? new QFilter[0] : new QFilter[]{new QFilter("id", "in", result.getHasPermOrgs())};
        return QueryServiceHelper.query("bos_org", "id,number,name", filters);
    }
}
