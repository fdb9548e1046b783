// The host's part for one job: a proportion bill is audited from its list, and the bill's actual transfer-out tax
// is allocated over the invoices its callback info lists.
import java.math.BigDecimal;
import java.sql.Timestamp;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

DynamicObject save(String entity, Object... pairs) {
    DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
    for (int i = 0; i < pairs.length; i += 2) obj.set((String) pairs[i], pairs[i + 1]);
    SaveServiceHelper.save(new DynamicObject[]{obj});
    return obj;
}

DynamicObject org = save("bos_org", "name", "Org A");
DynamicObject type = save("til_transferout_type", "number", "1");
DynamicObject inv1 = save("til_invoice_list", "invoice_no", "00000001", "effective_tax_amount", new BigDecimal("130.00"));
DynamicObject inv2 = save("til_invoice_list", "invoice_no", "00000002", "effective_tax_amount", new BigDecimal("270.00"));
DynamicObject bill = save("til_proportion_bill", "billno", "TOP-001", "org", org, "transferouttype", type,
        "transferoutdate", Timestamp.valueOf("2024-03-01 00:00:00"), "ratio", new BigDecimal("0.25"),
        "actualtaxamount", new BigDecimal("100.00"), "billstatus", "B",
        "callbackinfo", "[{\"ruleId\":7,\"table\":\"til_invoice_list\",\"sourceIds\":[" + inv1.getPkValue() + "," + inv2.getPkValue() + "]}]");

ListShowParameter parameter = new ListShowParameter();
parameter.setFormId("bos_list");
parameter.setBillFormId("til_proportion_bill");
ListView list = (ListView) Host.open(parameter);
list.select(bill.getPkValue());
list.itemClick("toolbarap", "audit");

System.out.println("bill status: " + BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "til_proportion_bill").getString("billstatus"));
for (DynamicObject inv : BusinessDataServiceHelper.load("til_invoice_list", "invoice_no,real_output_amount,output_type", null)) {
    System.out.println("invoice " + inv.getString("invoice_no") + ": real_output_amount " + inv.getBigDecimal("real_output_amount")
            + ", output_type " + inv.getString("output_type"));
}
/exit
