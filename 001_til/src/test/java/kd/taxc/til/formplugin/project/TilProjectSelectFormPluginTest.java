/*
 * Drives the project selection form til_prepay_project_sele through its org and project F7 pickers
 * and its OK button, checking which rows each picker lists and what the form returns. Before every
 * test, data() clears the Store and saves a branch whose tax is taken by orgs A and B, plus six
 * projects. open then passes the branch and two preset projects as custom parameters. picker opens
 * a field's F7 and takes the newest child view. names and chosen turn rows into pipe-joined names,
 * so one string comparison checks a whole set.
 */
package kd.taxc.til.formplugin.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class TilProjectSelectFormPluginTest {

    private DynamicObject branch, orgA, orgB, p2, draft;

    /**
     * Arguments alternate field name and value, so ("name", "Org A") sets one field. An odd count
     * makes the last pairs[i + 1] throw ArrayIndexOutOfBoundsException.
     */
    private static DynamicObject save(String entity, Object... pairs) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /**
     * The name is "P" plus the number, so project 003 shows as P003 in names() and chosen().
     */
    private DynamicObject project(String number, DynamicObject org, String status, String projectstatus) {
        return save("tcvat_prepay_project_info", "number", number, "name", "P" + number, "org", org, "status", status, "projectstatus", projectstatus);
    }

    /**
     * The branch's tax is taken by orgs A and B; another branch's by C. Org A: projects 001 (closed),
     * 002, 003 and drafts 000 and 004; org B: 005. The caller passes projects 004 and 002.
     */
    @BeforeEach
    void data() {
        Store.clear();
        branch = save("bos_org", "name", "Branch");
        orgA = save("bos_org", "name", "Org A");
        orgB = save("bos_org", "name", "Org B");
        DynamicObject orgC = save("bos_org", "name", "Org C");
        DynamicObject other = save("bos_org", "name", "Other branch");
        // Org C is taken by a different branch, so it must stay out of the branch's org picker.
        save("tctb_org_take_relation", "org", branch, "takeorg", orgA);
        save("tctb_org_take_relation", "org", branch, "takeorg", orgB);
        save("tctb_org_take_relation", "org", other, "takeorg", orgC);
        // Status and projectstatus vary so the tests can see which combinations each picker drops.
        // Only 001, the closed one, is missing from org A's list.
        project("003", orgA, "C", "open");
        project("001", orgA, "C", "close");
        p2 = project("002", orgA, "C", "open");
        project("000", orgA, "A", "open");
        draft = project("004", orgA, "A", "open");
        project("005", orgB, "C", "open");
    }

    /**
     * isSigle is passed unchanged. As the two tests assert, null leaves the project picker
     * multi-select and "1" makes it single-select.
     */
    private FormView open(String isSigle) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("til_prepay_project_sele");
        parameter.setCustomParam("isSigle", isSigle);
        parameter.setCustomParam("row_org", Collections.singletonList(branch.getPkValue()));
        // The preset order is the draft first, then p2. Only p2 survives once org A is chosen.
        parameter.setCustomParam("row_project", Arrays.asList(draft.getPkValue(), p2.getPkValue()));
        return Host.open(parameter);
    }

    /**
     * openF7 is expected to add its list as the last child. If it only shows a tip and adds none,
     * size() - 1 is -1 and get throws, so the no-org case calls openF7 directly.
     */
    private static ListView picker(FormView view, String field) {
        ((BasedataEdit) view.getControl(field)).openF7();
        return (ListView) view.getChildren().get(view.getChildren().size() - 1);
    }

    private static String names(ListView list) {
        return list.getRows().stream().map(r -> r.getString("name")).sorted().collect(Collectors.joining("|"));
    }

    private static String chosen(FormView view) {
        // A null project value, as after the org is cleared, yields an empty string. Otherwise
        // each entry's base data sits under fbasedataid, and entries keep the model's order rather
        // than being sorted.
        Object value = view.getModel().getValue("project");
        return value == null ? "" : ((DynamicObjectCollection) value).stream().map(r -> r.getDynamicObject("fbasedataid").getString("name"))
                .collect(Collectors.joining("|"));
    }

    @Test
    void picksATakenOrgThenItsOpenProjectsAndReturnsThem() {
        FormView view = open(null);
        ListView orgs = picker(view, "org");
        assertEquals("Org A|Org B", names(orgs));
        // The org picker allows one org only.
        assertFalse(((ListShowParameter) orgs.getFormShowParameter()).isMultiSelect());

        // Of the presets 004 and 002, only P002 stays; the draft 004 is dropped although it
        // belongs to org A.
        view.getModel().setValue("org", new Object[]{orgA.getPkValue()});
        assertEquals("P002", chosen(view));

        ListView projects = picker(view, "project");
        // Closed P001 and org B's P005 are left out, while drafts P000 and P004 are listed.
        assertEquals("P000|P002|P003|P004", names(projects));
        assertTrue(((ListShowParameter) projects.getFormShowParameter()).isMultiSelect());
        // The picker opens with the current value, p2, already selected.
        assertEquals(Collections.singletonList(p2.getPkValue()), Arrays.asList(projects.getSelectedRows().getPrimaryKeyValues()));

        view.getModel().setValue("project", new Object[]{p2.getPkValue(), draft.getPkValue()});
        view.click("btnok");
        // Returned keys follow the order they were set in: p2, then the draft.
        assertEquals(Collections.singletonMap("project", Arrays.asList(p2.getPkValue(), draft.getPkValue())), view.getReturnData());
        assertTrue(view.isClosed());
    }

    @Test
    void projectPickerNeedsAnOrgIsSingleOnRequestAndOkMayReturnNone() {
        FormView view = open("1");
        ((BasedataEdit) view.getControl("project")).openF7();
        // Without an org the picker is not opened: a tip is shown and no child view appears.
        assertEquals(Collections.singletonList("tip: 请先选择核算组织"), view.getShown());
        assertTrue(view.getChildren().isEmpty());

        // Org B's only project, P005, becomes the value, although neither preset project belongs
        // to B.
        view.getModel().setValue("org", new Object[]{orgB.getPkValue()});
        assertEquals("P005", chosen(view));
        ListView projects = picker(view, "project");
        assertEquals("P005", names(projects));
        assertFalse(((ListShowParameter) projects.getFormShowParameter()).isMultiSelect());

        view.getModel().setValue("org", null);
        assertEquals("", chosen(view));
        view.click("btnok");
        // OK still returns a project key, holding an empty list rather than leaving the key out.
        assertEquals(Collections.singletonMap("project", Collections.emptyList()), view.getReturnData());
    }
}
