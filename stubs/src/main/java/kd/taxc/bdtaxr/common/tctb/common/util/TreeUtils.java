// Stand-in for the tax base library's organisation tree helpers: org look-ups on the store's bos_org records.
package kd.taxc.bdtaxr.common.tctb.common.util;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TreeUtils {

    /** A query condition: the org property equals the value. */
    public static QFilter convertParam(String property, String value) {
        return new QFilter(property, "=", value);
    }

    /** The orgs (id, number, name) that meet the condition. */
    public static DynamicObjectCollection queryOrgListByCondition(QFilter condition) {
        return QueryServiceHelper.query("bos_org", "id,number,name", new QFilter[]{condition});
    }
}
