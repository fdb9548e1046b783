// Stand-in for the tax base library's permission helpers: the current user is granted every org in the store.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionUtils {

    /** The orgs the current user may see on the view's form: every bos_org record in the store, listed by id. */
    public static HasPermOrgResult getAllPermOrgs(IFormView view) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : Store.find("bos_org", new QFilter[0])) {
            ids.add(org.getLong("id"));
        }
        return new HasPermOrgResult(false, ids);
    }

    /** The orgs the current user may use for the app's entity under the permission item: as for a view. */
    public static HasPermOrgResult getAllPermOrgs(String appId, String entity, String permItemId) {
        return getAllPermOrgs((IFormView) null);
    }
}
