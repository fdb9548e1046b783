/*
 * Supplies organization data to the tax forms. It builds an organization combo list, caching the
 * queried list as JSON in the page cache. It also looks up the tax main row for an organization
 * and that row's zzs change record by main table id.
 */
package kd.taxc.til.formplugin.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;

import org.apache.commons.lang3.StringUtils;

public class TilOrgUtil {

    /**
     * 获取当前用户的风险跑批组织核算组织
     */
    public static final List<ComboItem> getOrgComboItem(IFormView formView) {
        String orgListCache = "orgListCache";
        String orgListCacheString = formView.getPageCache().get(orgListCache);
        List<Map<String, String>> orgList = new ArrayList();
        // The list is queried again when nothing is cached or the cached JSON is an empty list
        // "[]", so an empty result is never served from the cache.
        if (orgListCacheString == null || StringUtils.equals(orgListCacheString, "[]")) {
            // tctrc_risk_run_list is the only form number passed to the organization query; the
            // other two arguments are null.
            orgList = OrgUtils.queryOrgListForInitOrgComboItems(formView, new String[]{"tctrc_risk_run_list"}, null, null);
            formView.getPageCache().put(orgListCache, SerializationUtils.toJsonString(orgList));
        }else{
            // orgList.getClass() is ArrayList, so the cached JSON is parsed back into an ArrayList
            // before the combo items are built.
            orgList = SerializationUtils.fromJsonString(orgListCacheString, orgList.getClass());
        }
        return OrgUtils.getComboItems(orgList);
    }

    public static DynamicObject loadTaxMain(String orgId) {
        // Long.parseLong throws NumberFormatException for a null or non-numeric orgId.
        QFilter orgFilter = new QFilter("orgid", "=", Long.parseLong(orgId));
        return QueryServiceHelper.queryOne("tctb_tax_main", "id,orgid", new QFilter[]{orgFilter});
    }

    public static DynamicObject loadChangeRecord(String maintableid) {
        // taxstartdate and taxenddate are aliased, so callers read startdate and enddate from the
        // returned row.
        String selectFields = "deadline,taxpayertype,taxstartdate as startdate,taxenddate as enddate,enable";
        QFilter mainIdFilter = new QFilter("maintableid", "=", maintableid);
        QFilter taxtypeFilter = new QFilter("taxtype", "=", "zzs");
        QFilter[] qfs = new QFilter[]{mainIdFilter, taxtypeFilter};
        return QueryServiceHelper.queryOne("tctb_tax_change_record", selectFields, qfs);
    }
}
