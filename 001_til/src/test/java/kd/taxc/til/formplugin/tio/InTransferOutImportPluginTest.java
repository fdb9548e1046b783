/*
 * Imports six rows into til_in_transfer_out_bill through InTransferOutImportPlugin, then checks
 * which rows are refused and what the two saved bills hold. The ordinary and special invoices
 * saved first give each code and number an effective tax amount, a tax org and an accounting org
 * for the import to look up.
 */
package kd.taxc.til.formplugin.tio;

import static kd.taxc.til.formplugin.tio.TioData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger.ImportLog;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.servicehelper.QueryServiceHelper;

class InTransferOutImportPluginTest {

    @BeforeEach
    void clear() {
        // The Store is cleared so the query over saved bills finds only this import's results.
        Store.clear();
    }

    /**
     * Builds one import row: the invoice type is matched by name, and one entry of type 1 carries
     * the amount as text.
     */
    private static Map<String, Object> row(String type, String code, String no, String amount) {
        Map<String, Object> row = new HashMap<>();
        Map<String, Object> invoiceType = new HashMap<>();
        invoiceType.put("importprop", "name");
        invoiceType.put("name", type);
        row.put("invoicetype", invoiceType);
        row.put("invoicecode", code);
        row.put("invoiceno", no);
        row.put("transferdate", "2024-04-01");
        Map<String, Object> entry = new HashMap<>();
        entry.put("type", "1");
        entry.put("amount", amount);
        row.put("entryentity", Collections.singletonList(entry));
        return row;
    }

    @Test
    void rowsAreCheckedAndCompleted() {
        DynamicObject taxOrg = save("bos_org", "number", "T01");
        DynamicObject accountOrg = save("bos_org", "number", "A01");
        DynamicObject specialType = save("bd_invoicetype", "name", "增值税专用发票");
        save("bd_invoicetype", "name", "增值税电子普通发票");
        save("rim_inv_ordinary", "invoice_code", "E1", "invoice_no", "1", "effective_tax_amount", new BigDecimal("100"), "tax_org", taxOrg, "org", accountOrg);
        save("rim_inv_special", "invoice_code", "S1", "invoice_no", "2", "effective_tax_amount", new BigDecimal("50"), "tax_org", taxOrg, "org", accountOrg);

        // The rows in order are: E1 for 60, then E1 for 50; S1 as a paper special invoice for 20;
        // a type that is not set up; an S9 that no invoice has; and S1 with no number.
        List<ImportLog> logs = Host.importData("til_in_transfer_out_bill", new InTransferOutImportPlugin(), Arrays.asList(
                row("增值税电子普通发票", "E1", "1", "60"), row("增值税电子普通发票", "E1", "1", "50"), row("纸质增值税专用发票", "S1", "2", "20"),
                row("火车票", "X", "3", "1"), row("增值税电子专用发票", "S9", "9", "1"), row("增值税电子专用发票", "S1", null, "1")), new HashMap<>());

        // The second E1 row fails although 50 alone is under E1's 100. With 60 already taken, the
        // total of 110 would pass it, so the check adds up rows of one import.
        assertEquals(Arrays.asList("发票代码为E1，发票号码为1的发票，进项转出税额不得大于可抵扣税额", "【发票类型】填写错误",
                "进项全票池不存在发票代码为S9，发票号码为9的发票，请查看并重试", "【发票号码】字段尚未录入"),
                logs.stream().map(ImportLog::getMsg).collect(Collectors.toList()));
        // Each bill is rendered as billno's first 24 characters, whether org and checkorg match
        // the tax and accounting orgs, and signamount. Then come datasource joined to
        // allocatestate, invoicesigntype, isvoucher, modifier, and whether invoicetype is the
        // special type.
        List<String> saved = QueryServiceHelper.query("til_in_transfer_out_bill", "billno,org,checkorg,invoicetype,signamount,datasource,"
                + "allocatestate,invoicesigntype,isvoucher,modifier", null).stream().map(b -> String.join("/", b.getString("billno").substring(0, 24),
                String.valueOf(b.get("org").equals(taxOrg.getPkValue()) && b.get("checkorg").equals(accountOrg.getPkValue())), b.getString("signamount"),
                b.getString("datasource") + b.getString("allocatestate"), b.getString("invoicesigntype"), b.getString("isvoucher"), b.getString("modifier"),
                String.valueOf(specialType.getPkValue().equals(b.get("invoicetype"))))).collect(Collectors.toList());
        // The paper special row is stored with the special invoice type and invoicesign, and the
        // electronic row with einvoicesign.
        assertEquals(Arrays.asList("TIL_IN_TRANSFER_OUT_BILL/true/60/31/einvoicesign/false/1/false",
                "TIL_IN_TRANSFER_OUT_BILL/true/20/31/invoicesign/false/1/true"), saved);
    }
}
