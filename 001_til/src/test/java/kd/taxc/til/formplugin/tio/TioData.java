/*
 * Builds and saves transfer-out test records in the in-memory store through the business data
 * helpers, and opens the transfer-out bill list so tests can read the messages it shows. save
 * writes a new object of any entity from alternating field-name and value arguments, and bill and
 * declared both build on it. date parses the month strings that bill and declared use.
 */
package kd.taxc.til.formplugin.tio;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** Records the transfer-out tests put in the store, and the transfer-out list they open. */
final class TioData {

    private TioData() {
    }

    /**
     * keyValues must alternate name and value: an odd count fails on keyValues[i + 1], and an
     * empty array saves a blank object.
     */
    static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    static Date date(String text) {
        return DateUtils.stringToDate(text, "yyyy-MM-dd");
    }

    /** A transfer-out bill of the org in the month with one entry row of the amount. */
    static DynamicObject bill(DynamicObject org, String month, String allocatestate, String datasource, String amount, Object... more) {
        // The extra pairs are applied and saved first; the fixed fields below then overwrite any
        // of the same name, and the bill is saved again.
        DynamicObject bill = save("til_in_transfer_out_bill", more);
        bill.set("org", org);
        // The number ignores org and amount, so two bills of one month, state and source share it.
        // For example, month "YYYY-MM" with state "0" and source "1" gives "B-YYYY-MM-01".
        bill.set("billno", "B-" + month + "-" + allocatestate + datasource);
        bill.set("transferdate", date(month + "-01"));
        bill.set("allocatestate", allocatestate);
        bill.set("datasource", datasource);
        bill.set("signamount", new BigDecimal(amount));
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
        row.set("type", "1");
        row.set("amount", new BigDecimal(amount));
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /** A declared VAT return of the org for the month (the period is then closed). */
    static void declared(DynamicObject org, String month) {
        Date day = date(month + "-01");
        // The return spans the whole month, first to last day, so any day of that month falls
        // inside it.
        save("tcvat_nsrxx", "org", org, "skssqq", DateUtils.getFirstDateOfMonth(day), "skssqz", DateUtils.getLastDateOfMonth(day),
                "type", "zzsybnsr", "datatype", "1", "billstatus", "C");
    }

    static ListView openList() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("til_in_transfer_out_bill");
        return (ListView) Host.open(parameter);
    }

    static String last(ListView view) {
        // Reads the most recent message; with nothing shown, size() - 1 is -1 and get fails.
        return view.getShown().get(view.getShown().size() - 1);
    }
}
