// Stand-in for the tax base library's tax organisation checks.
package kd.taxc.bdtaxr.common.tctb.common.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgCheckUtil {

    /**
     * The tax org a new bill starts with, as an id text: the user's current org when it is in the store, else the
     * first org the user may use (every org in the store, as the permission stand-in grants); null when there is none.
     */
    public static String findTaxOrg(IFormView view, String orgKey, IPageCache pageCache) {
        long current = RequestContext.get().getOrgId();
        if (current != 0 && QueryServiceHelper.exists("bos_org", current)) {
            return String.valueOf(current);
        }
        DynamicObject first = QueryServiceHelper.queryOne("bos_org", "id", null);
        return first == null ? null : first.getString("id");
    }
}
