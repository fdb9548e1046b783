// Stand-in for the tax base library's registered-address service: an org's VAT filing deadline.
package kd.taxc.bdtaxr.common.taxdeclare.address;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class RegisterAddressUtil {

    /** The stand-in's record of an org's registered address: org, and applyendday, the day the monthly VAT filing ends. */
    public static final String ENTITY = "bdtaxr_register_address";

    /**
     * This month's VAT filing end date of the org (its applyendday, at most the month's last day), at midnight;
     * null when the org has no registered address or no filing day.
     */
    public static Date findZZSMonthApplyEndDate(Object org) {
        DynamicObject address = QueryServiceHelper.queryOne(ENTITY, "applyendday", new QFilter[]{new QFilter("org", "=", org)});
        if (address == null || address.getInt("applyendday") <= 0) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(DateUtils.getFirstDateOfMonth(new Date()));
        cal.set(Calendar.DAY_OF_MONTH, Math.min(address.getInt("applyendday"), cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
        return cal.getTime();
    }
}
