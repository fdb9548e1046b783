/*
 * Opens a new sales bill in the in-memory host and checks that it is filled with the tax org and
 * that the second type follows the sale type. The first test saves an org before opening and then
 * switches the sale type twice to watch the second-type combo rebuild. The second test checks that
 * clearing the sale type clears the second type.
 */
package kd.taxc.til.formplugin.out;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class TioSaleFormPluginTest {

    @BeforeEach
    void clear() {
        Store.clear();
    }

    @Test
    void newBillGetsTheTaxOrgAndSaleTypeRebuildsTheSecondTypes() {
        // The org must be saved before the bill opens, because the new bill looks up its org when
        // it is created.
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", "ORG-1");
        SaveServiceHelper.save(new DynamicObject[]{org});
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("til_sale");
        FormView view = Host.open(parameter);
        assertEquals(org.getPkValue(), ((DynamicObject) view.getModel().getValue("org")).getPkValue());
        // Besides the org field, the org's key is put in the page cache as a string.
        assertEquals(String.valueOf(org.getPkValue()), view.getPageCache().get("orgid"));

        // Sale type 4 offers all three second types, so "3" is a valid choice before the sale type
        // changes.
        view.getModel().setValue("saletype", "4");
        ComboEdit second = view.getControl("secendtype");
        assertEquals("[1=自产, 2=外购, 3=不适用]", second.getComboItems().toString());
        view.getModel().setValue("secendtype", "3");
        // Sale type 1 allows only the first option, so the rebuilt combo has one item and the
        // stored "3" is replaced by "1".
        view.getModel().setValue("saletype", "1");
        assertEquals("[1=自产]", second.getComboItems().toString());
        assertEquals("1", view.getModel().getValue("secendtype"));
    }

    @Test
    void clearingTheSaleTypeClearsTheSecondType() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("til_sale");
        FormView view = Host.open(parameter);
        view.getModel().setValue("saletype", "4");
        view.getModel().setValue("secendtype", "3");
        // A null sale type leaves no valid second type, so the second type becomes null as well.
        view.getModel().setValue("saletype", null);
        assertNull(view.getModel().getValue("secendtype"));
    }
}
