// Stand-in for the tax base library's tax organisation checks. No licence can be had on this machine, so the licence
// check stays in force and always refuses.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.host.Store;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgCheckUtil {

    /**
     * {org, taxorg} for an org in the store, else null: its tax org is the one its bos_org record names in "taxorg",
     * or else the org itself. The dates do not narrow it here.
     */
    public static DynamicObject getTaxOrgInfo(Long orgId, Date start, Date end) {
        DynamicObject org = orgId == null ? null : Store.get("bos_org", orgId);
        if (org == null) {
            return null;
        }
        Object taxorg = org.get("taxorg");
        DynamicObject info = new DynamicObject(new DynamicObjectType("taxorginfo"));
        info.set("org", orgId);
        info.set("taxorg", taxorg instanceof DynamicObject ? ((DynamicObject) taxorg).getPkValue() : taxorg != null ? taxorg : orgId);
        return info;
    }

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

    /** True (the org has no licence for the app), after telling the person. */
    public static Boolean withoutLicenseCheck(IFormView view, String orgId, String appId, String categoryCode) {
        view.showErrorNotification(String.format("组织%s没有应用%s的许可。", orgId, appId));
        return Boolean.TRUE;
    }

    /** The default org among the permitted ones (id, ...): the current org when permitted, else the first; null when none. */
    public static Long setDefaultOrg(Object view, long currentOrgId, DynamicObjectCollection permittedOrgs) {
        for (DynamicObject org : permittedOrgs) {
            if (org.getLong("id") == currentOrgId) {
                return currentOrgId;
            }
        }
        return permittedOrgs.isEmpty() ? null : permittedOrgs.get(0).getLong("id");
    }
}
