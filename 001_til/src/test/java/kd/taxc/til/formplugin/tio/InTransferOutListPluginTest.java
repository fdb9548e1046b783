/*
 * Drives the transfer-out bill list through the TioData helpers. It checks which bills the list
 * shows and how it formats them, and the dialogs that the six sign toolbar operations open. It
 * also covers unsign with its two confirmations, allocate and unallocate, and the look and amount
 * hyperlinks. Each test starts from an empty Store holding only the org saved in setUp, so the
 * bills a test creates are the only candidate rows. Results are read from the list's last message
 * via last(list) and from the operation log kept by OperatorDialogUtils.
 */
package kd.taxc.til.formplugin.tio;

import static kd.taxc.til.formplugin.tio.TioData.bill;
import static kd.taxc.til.formplugin.tio.TioData.declared;
import static kd.taxc.til.formplugin.tio.TioData.last;
import static kd.taxc.til.formplugin.tio.TioData.openList;
import static kd.taxc.til.formplugin.tio.TioData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.til.formplugin.tio.enums.InvoiceSignTypeEnum;

class InTransferOutListPluginTest {

    /**
     * Owner of every bill in the tests; rebuilt before each test so no bill or org leaks between
     * tests.
     */
    private DynamicObject org;

    @BeforeEach
    void setUp() {
        // Wipes all stored entities first, so row counts and positions below depend only on what
        // the test saves.
        Store.clear();
        org = save("bos_org", "name", "A", "number", "A01");
    }

    /**
     * A bill counts as deleted when the Store no longer returns anything for its primary key in
     * the bill table.
     */
    private static boolean exists(DynamicObject bill) {
        return Store.get("til_in_transfer_out_bill", bill.getPkValue()) != null;
    }

    @Test
    void listShowsPermittedBillsWithAmountsAndDashes() {
        bill(org, "2024-04", "1", "1", "1234567.5", "invoiceno", "N1");
        bill(org, "2024-04", "2", "2", "8");
        // The owner here is a bos_user record, not an org, and the expected row count of 2 shows
        // this bill is not listed.
        bill(save("bos_user", "name", "not an org"), "2024-04", "1", "1", "9");

        ListView list = openList();

        assertEquals(2, list.getRows().size());
        // The amount 1234567.5 is shown with thousands separators and two decimals.
        assertEquals("1,234,567.50", list.getCell(0, "amount"));
        assertEquals("N1", list.getCell(0, "invoiceno"));
        // The second bill was given 8, yet its amount shows the dash placeholder, as do its
        // invoice number and code; it differs from the first bill only in its two "2" status
        // arguments.
        assertEquals(Arrays.asList("——", "——", "——"),
                Arrays.asList(list.getCell(1, "amount"), list.getCell(1, "invoiceno"), list.getCell(1, "invoicecode")));
    }

    @Test
    void signOperationsOpenTheirDialogs() {
        ListView list = openList();
        // Each sign operation opens a new child view, so the loop always inspects the newest
        // child.
        for (String op : new String[]{"invoicesign", "manualsign", "einvoicesign", "airsign", "trainsign", "transportsign"}) {
            list.itemClick("toolbarap", op);
            FormView dialog = list.getChildren().get(list.getChildren().size() - 1);
            assertEquals(InvoiceSignTypeEnum.valueOf(op).getSignPop(), dialog.getFormShowParameter().getFormId());
            Map<String, Object> params = dialog.getFormShowParameter().getCustomParams();
            // The three custom params are joined so one assertion covers them: orgid is the org's
            // id, mainorg is the literal "tax_org" and checkorgid is null.
            assertEquals(org.getString("id") + "/tax_org/null", params.get("orgid") + "/" + params.get("mainorg") + "/" + params.get("checkorgid"));
        }
        // Only the log line of the manual sign dialog is checked, although all six dialogs were
        // opened.
        assertTrue(OperatorDialogUtils.getLogs().contains("zzs til_in_transfer_out_bill 登记: 进项转出手工登记弹窗打开成功"));
    }

    @Test
    void unsignAndItsReconfirm() {
        // Marks March 2024 as declared for the org, so the two March bills behave differently from
        // the April one.
        declared(org, "2024-03");
        DynamicObject open = bill(org, "2024-04", "1", "1", "5");
        DynamicObject declaredDirect = bill(org, "2024-03", "1", "1", "6");
        DynamicObject declaredPending = bill(org, "2024-03", "2", "1", "7");
        ListView list = openList();

        // A bill in an undeclared period is deleted at once, with no confirmation, and the success
        // message and log entry follow.
        list.select(open.getPkValue());
        list.itemClick("toolbarap", "unsign");
        assertFalse(exists(open));
        assertEquals("success: 取消登记成功", last(list));
        assertTrue(OperatorDialogUtils.getLogs().contains("zzs til_in_transfer_out_bill 取消登记: 编号B-2024-04-11,取消登记成功"));

        // Two March bills that differ only in their third argument are unsigned together.
        list.select(declaredDirect.getPkValue(), declaredPending.getPkValue());
        list.itemClick("toolbarap", "unsign");
        // The first prompt is a notice that part of the selection cannot be unsigned; its Yes
        // button reads as an acknowledgement.
        assertEquals("confirm: 选中数据中存在部分申报表非暂存状态，该部分数据不支持取消转出登记", last(list));
        assertEquals("我知道了", list.getConfirmButtons().get(MessageBoxResult.Yes.getValue()));
        list.confirm(MessageBoxResult.Yes);
        assertTrue(last(list).startsWith("confirm: 取消登记后，转出登记记录对应的转出结果"));
        // Accepting the second confirmation deletes only declaredPending, while declaredDirect
        // stays.
        list.confirm(MessageBoxResult.Yes);
        assertTrue(exists(declaredDirect));
        assertFalse(exists(declaredPending));
        assertEquals("success: 取消登记成功", last(list));
    }

    @Test
    void allocateAndUnallocate() {
        // Bills differ in their third argument, "3" and "2"; the allocate step warns because the
        // selection contains the one the test calls allocated.
        DynamicObject allocated = bill(org, "2024-04", "3", "1", "50");
        DynamicObject pending = bill(org, "2024-04", "2", "1", "0");
        ListView list = openList();

        list.select(allocated.getPkValue(), pending.getPkValue());
        list.itemClick("toolbarap", "allocate");
        assertTrue(last(list).startsWith("confirm: 您要分摊的登记记录中包含已经进行过分摊计算的登记记录"));
        list.confirm(MessageBoxResult.Yes);
        // After Yes, the allocation form is the first child, opened in edit mode with both
        // selected ids in pkids.
        FormView allocate = list.getChildren().get(0);
        assertEquals("til_transfer_allocate_l/edit/2", allocate.getFormShowParameter().getFormId() + "/"
                + allocate.getFormShowParameter().getCustomParam("type") + "/" + ((java.util.List<?>) allocate.getFormShowParameter().getCustomParam("pkids")).size());

        list.select(allocated.getPkValue());
        list.itemClick("toolbarap", "unallocate");
        assertTrue(last(list).startsWith("confirm: 取消分摊后"));
        list.confirm(MessageBoxResult.Yes);
        DynamicObject cleared = BusinessDataServiceHelper.loadSingle(allocated.getPkValue(), "til_in_transfer_out_bill");
        DynamicObject row = cleared.getDynamicObjectCollection("entryentity").get(0);
        // Unallocate resets the bill's allocatestate to "2", its first entry amount to 0 and the
        // entry type to the dash.
        assertEquals("2/0/——", cleared.getString("allocatestate") + "/" + row.getBigDecimal("amount").intValue() + "/" + row.getString("type"));

        list.select(pending.getPkValue());
        list.itemClick("toolbarap", "unallocate");
        // The bill created with "2" is refused by unallocate with a notice, and nothing is
        // cleared.
        assertEquals("confirm: 选中数据中存在尚未分摊或者直接登记转出的登记记录，无需操作取消分摊。", last(list));
    }

    @Test
    void lookAndAmountLinks() {
        // Electronic invoice whose code E1 must reach the detail popup through the bill's
        // invoiceid.
        DynamicObject invoice = save("rim_inv_ordinary", "tax_org", org, "invoice_code", "E1", "total_tax_amount", new BigDecimal("3"));
        DynamicObject bill = bill(org, "2024-04", "3", "1", "3", "invoicesigntype", "einvoicesign", "invoiceid", invoice.getPkValue());
        ListView list = openList();

        // The look link picks the popup from invoicesigntype and fills its grid from the
        // referenced invoice.
        list.hyperLinkClick("look", bill.getPkValue());
        FormView detail = list.getChildren().get(0);
        assertEquals("til_e_invoice_detail_pop", detail.getFormShowParameter().getFormId());
        assertEquals("E1", detail.getModel().getEntryEntity("entryentity").get(0).getString("invoicecode"));

        // The amount link opens the allocation form in look mode as a second child view.
        list.hyperLinkClick("amount", bill.getPkValue());
        assertEquals("til_transfer_allocate_l/look", list.getChildren().get(1).getFormShowParameter().getFormId() + "/"
                + list.getChildren().get(1).getFormShowParameter().getCustomParam("type"));
    }
}
