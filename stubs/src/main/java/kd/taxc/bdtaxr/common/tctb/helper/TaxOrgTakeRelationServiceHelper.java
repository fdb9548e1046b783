// Stand-in for the tax base library's org-take relation helper: hands on to the tax base app's relation service.
package kd.taxc.bdtaxr.common.tctb.helper;

import java.util.Date;
import java.util.List;

import kd.bos.host.services.tctb.TaxOrgTakeRelationService;

public class TaxOrgTakeRelationServiceHelper {

    /** The ids of the orgs that take the tax of these orgs between start and end. */
    public static List<Long> getOrgTakeRelation(List<Long> orgIds, Date start, Date end) {
        return new TaxOrgTakeRelationService().getOrgTakeRelation(orgIds, start, end);
    }
}
