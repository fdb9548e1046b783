// Stand-in for the tax base library's tax main data service: an org is a tax main entity when the store holds an
// audited (status "C"), enabled (enable "1") tctb_tax_main record for it (orgid).
package kd.taxc.bdtaxr.common.helper.tctb.taxcmain;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TaxcMainDataServiceHelper {

    public static Result<Boolean> isTaxcMainByOrgId(Long orgId) {
        QFilter filter = new QFilter("orgid", "=", orgId).and("status", "=", "C").and("enable", "=", "1");
        return new Result<>(QueryServiceHelper.exists("tctb_tax_main", filter.toArray()));
    }

    /** The service's answer. */
    public static class Result<T> {

        private final T data;

        public Result(T data) {
            this.data = data;
        }

        public T getData() {
            return data;
        }
    }
}
