// Stand-in for the host platform's org unit service: the org records of the store.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class OrgUnitServiceHelper {

    /**
     * The ids of the orgs that have the view (org function, e.g. "10" accounting). The store's bos_org records carry
     * no functions, so every org has every view.
     */
    public static List<Long> getAllOrg(String viewNumber) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : Store.find("bos_org", new QFilter[0])) {
            ids.add(org.getLong("id"));
        }
        return ids;
    }

    /** The given orgs that have the view (org function); every org has every view here. */
    public static List<Long> filterOrgDuty(List<Long> orgIds, String viewNumber) {
        List<Long> ids = getAllOrg(viewNumber);
        ids.retainAll(orgIds);
        return ids;
    }
}
