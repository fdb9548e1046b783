/*
 * Runs a picker dialog where the user first chooses one tax organisation and then one or more
 * prepayment projects, and hands the chosen project ids back to the calling form. Both lookups go
 * through beforeF7Select, which limits the orgs to those related to the opener's "row_org" ids
 * and, where needed, to the user's permitted orgs. It limits the projects to the chosen orgs and
 * preselects the opener's "row_project" ids. Changing the org clears the project field and fills
 * in a default, so the org must be set before a project can be picked. Pressing OK reads the
 * project field, returns its ids to the parent and closes the dialog.
 */
package kd.taxc.til.formplugin.project;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

/**
 * @descripiton 预缴申报 涉税工程下拉选择插件
 */
public class TilProjectSelectFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Key of the confirm button, registered for clicks in registerListener and matched in click.
     */
    private static final String BTNOK = "btnok";

    /**
     * Project entity queried both to build preselected lookup rows and to find a default project
     * after the org changes.
     */
    private static final String PROJECT_ENTITY = "tcvat_prepay_project_info";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTNOK);
    }

    @Override
    public void initialize() {
        // Both lookups share this plugin as listener; beforeF7Select tells them apart by property
        // name.
        final BasedataEdit org = getControl("org");
        org.addBeforeF7SelectListener(this);
        final BasedataEdit project = getControl("project");
        project.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button btn = (Button) source;
            if (btn.getKey().equals(BTNOK)) {
                HashMap<String, Object> returnData = new HashMap<>();
                // The field holds a single DynamicObject when single-valued, or a collection whose
                // entries wrap the referenced project under "fbasedataid" when multi-valued. With
                // no value, neither branch runs and an empty list is returned.
                Object project = getModel().getValue("project");
                List<Long> projectids = new ArrayList<>(4);
                if (project instanceof DynamicObject) {
                    projectids.add(((DynamicObject) project).getLong("id"));
                } else if (project instanceof List){
                    // Two selected projects with ids 11 and 12 become [11, 12], in the field's
                    // entry order.
                    projectids = (List<Long>) ((List) project).stream().map(a->((DynamicObject) a).getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                }
                // The parent reads the id list under the key "project", even when only one project
                // was picked.
                returnData.put("project", projectids);
                getView().returnDataToParent(returnData);
                getView().close();
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Only the exact string "1" makes the project lookup single-select; any other value, or
        // none, allows several rows.
        Object isSigle = getView().getFormShowParameter().getCustomParam("isSigle");
        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
        if (beforeF7SelectEvent.getProperty().getName().equals("project")) {
            DynamicObjectCollection org = (DynamicObjectCollection)getModel().getValue("org");
            // A project lookup without any org would have nothing to filter on, so it is cancelled
            // with a tip instead.
            if (EmptyCheckUtils.isEmpty(org)) {
                getView().showTipNotification(ResManager.loadKDString("请先选择核算组织", "TilProjectSelectFormPlugin_0", "taxc-tcvat-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            List<Long> orgids = org.stream().map(a -> a.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            // Only projects of the chosen orgs whose projectstatus is not "close" are listed.
            listFilterParameter.setFilter(new QFilter("org", "in", orgids).and("projectstatus", "!=", "close"));

            formShowParameter.setMultiSelect(!"1".equals(isSigle));
            // Ids passed by the opener appear already ticked in the lookup. Only ids whose project
            // has status "C" are found by the query, so any others are not ticked.
            Object row_project = getView().getFormShowParameter().getCustomParam("row_project");
            if (row_project != null) {
                List<Long> projectids = (List<Long>) row_project;
                if (projectids.size() > 0) {
                    ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
                    DynamicObjectCollection query = QueryServiceHelper.query(PROJECT_ENTITY, "id,name,number", new QFilter[]{new QFilter("id", "in", projectids).and("status", "=", "C")});
                    for (DynamicObject project : query) {
                        ListSelectedRow row = new ListSelectedRow();
                        row.setName(project.getString("name"));
                        row.setNumber(project.getString("number"));
                        row.setPrimaryKeyValue(project.get("id"));
                        listSelectedRowCollection.add(row);
                    }
                    formShowParameter.setListSelectedRowCollection(listSelectedRowCollection);
                }
            }
        } else if (beforeF7SelectEvent.getProperty().getName().equals("org")) {
            // Org choices are those returned for the opener's "row_org" ids, with the current time
            // as both dates.
            List<Long> row_org = getView().getFormShowParameter().getCustomParam("row_org");
            List<Long> orgTakeRelation = TaxOrgTakeRelationServiceHelper.getOrgTakeRelation(row_org,new Date(),new Date());
            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(getView());
            // The permission list narrows the choices only when the user lacks all-org rights and
            // has a non-empty permitted list; otherwise the relation list alone applies.
            if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm() && EmptyCheckUtils.isNotEmpty(hasPermOrgResult.getHasPermOrgs())) {
                QFilter qFilter = new QFilter("id", "in", orgTakeRelation).and(new QFilter("id","in",hasPermOrgResult.getHasPermOrgs()));
                listFilterParameter.setFilter(qFilter);
            }else {
                listFilterParameter.setFilter(new QFilter("id", "in", orgTakeRelation));
            }
            formShowParameter.setMultiSelect(false);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (e.getProperty().getName().equals("org")) {
            ChangeData[] changeData = e.getChangeSet();
            if (changeData != null && changeData.length > 0) {
                DynamicObjectCollection org = (DynamicObjectCollection)changeData[0].getNewValue();
                 // Cleared before the empty check, so emptying the org also leaves the project
                 // empty.
                 getModel().setValue("project",null);
                if (!EmptyCheckUtils.isEmpty(org)) {
                    List<Long> orgids = org.stream().map(a -> a.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                    QFilter filter = new QFilter("org", "in", orgids).and("projectstatus", "!=", "close").and("status", "=", "C");
                    // Sorted by number ascending, so the default is the lowest-numbered match:
                    // with numbers "P002" and "P001", the id of "P001" is set.
                    DynamicObjectCollection query = QueryServiceHelper.query(PROJECT_ENTITY, "id,name,number,masterid", filter.toArray(), "number asc");
                    if (query.size() > 0) {
                        getModel().setValue("project",new Long[]{query.get(0).getLong("id")});
                    }
                }
                // Refreshes the project control so both the clearing and any default show on
                // screen.
                getView().updateView("project");
            }
        }
    }
}
