/*
 * Checks the withholding-tax list's voucher preview, where a bill reaches a ledger voucher only
 * through an ai_daptracker record of source bill id, voucher id and bill type. The test opens the
 * list and previews a bill without such a record. It then previews one with a record, answering
 * the confirm to follow the link.
 */
package kd.taxc.til.formplugin.withholdingtax;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class PreviewVoucherPluginTest {

    @BeforeEach
    void clear() {
        Store.clear();
    }

    private static DynamicObject save(String entity, Object... pairs) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    @Test
    void previewOfBillsWithVouchersAsksToTraceThem() {
        DynamicObject withVoucher = save("til_withholding_tax", "billno", "W1");
        DynamicObject without = save("til_withholding_tax", "billno", "W2");
        DynamicObject voucher = save("gl_voucher", "billno", "GL1");
        save("ai_daptracker", "sourcebillid", withVoucher.getPkValue(), "voucherid", voucher.getPkValue(), "billtype", "til_withholding_tax");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("til_withholding_tax");
        ListView view = (ListView) Host.open(parameter);

        view.select(without.getPkValue());
        view.itemClick("toolbarap", "previewvoucher");
        // No tracker record means no voucher: nothing is shown, not even a message.
        assertEquals(0, view.getShown().size());

        view.select(withVoucher.getPkValue());
        view.itemClick("toolbarap", "previewvoucher");
        // The confirm appears first, and only the Yes answer opens the voucher form.
        view.confirm(MessageBoxResult.Yes);
        assertEquals(Arrays.asList("confirm: 凭证已生成，是否继续联查凭证?", "form: gl_voucher"), view.getShown());
        // The opened child form holds the linked voucher, GL1.
        assertEquals("GL1", view.getChildren().get(0).getModel().getValue("billno"));
    }
}
