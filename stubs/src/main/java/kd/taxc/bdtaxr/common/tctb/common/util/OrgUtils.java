// Stand-in for the tax base library's org drop-down helpers: the permitted orgs (every org in the store, as the
// permission stand-in grants) as drop-down items and as a picker filter.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;

public class OrgUtils {

    /** The orgs the user may use on the entities' forms, in store order, each as {id, name}. */
    public static List<Map<String, String>> queryOrgListForInitOrgComboItems(IFormView view, String[] entities, Object appId, Object permItem) {
        List<Map<String, String>> orgs = new ArrayList<>();
        for (DynamicObject org : TreeUtils.queryOrgListHasPermission(PermissionUtils.getAllPermOrgs(view), true)) {
            Map<String, String> item = new LinkedHashMap<>();
            item.put("id", org.getString("id"));
            item.put("name", org.getString("name"));
            orgs.add(item);
        }
        return orgs;
    }

    /** Drop-down items: the org's name shown, its id the value. */
    public static List<ComboItem> getComboItems(List<Map<String, String>> orgs) {
        List<ComboItem> items = new ArrayList<>();
        for (Map<String, String> org : orgs) {
            items.add(new ComboItem(new LocaleString(org.get("name")), org.get("id")));
        }
        return items;
    }

    /** Limits the org picker to the orgs the user may use on the entities' forms. */
    public static void addFilterByConditionBeforeF7Select(BeforeFilterF7SelectEvent event, IFormView view, String[] entities,
                                                          Object appId, Object permItem) {
        event.getCustomQFilters().add(new QFilter("id", "in", PermissionUtils.getAllPermOrgs(view).getHasPermOrgs()));
    }
}
