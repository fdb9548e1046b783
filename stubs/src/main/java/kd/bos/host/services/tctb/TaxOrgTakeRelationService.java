// Stand-in for the tax base app's org-take relation service: which orgs pay (take) the tax of the given tax orgs, read
// from the store's tctb_org_take_relation records (org, takeorg, optional startdate/enddate).
package kd.bos.host.services.tctb;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class TaxOrgTakeRelationService {

    /** The taking orgs' ids of the relations of these orgs that are in force somewhere between start and end. */
    public List<Long> getOrgTakeRelation(List<Long> orgIds, Date start, Date end) {
        List<Long> result = new ArrayList<>();
        for (DynamicObject r : Store.find("tctb_org_take_relation", new QFilter[]{new QFilter("org", "in", orgIds)})) {
            Date from = r.getDate("startdate");
            Date to = r.getDate("enddate");
            boolean inForce = (from == null || end == null || !from.after(end)) && (to == null || start == null || !to.before(start));
            if (inForce && !result.contains(r.getLong("takeorg"))) {
                result.add(r.getLong("takeorg"));
            }
        }
        return result;
    }
}
