/*
 * Opens each invoice detail popup on a freshly saved invoice and checks that its entryentity grid
 * copies that invoice's fields. Source fields with underscores appear in the grid under joined
 * names, for example invoice_no as invoiceno. The detail helper saves the invoice, passes its id
 * as the "invoiceid" custom param, opens the form through Host and returns the grid. One test
 * covers each popup and entity pair, and a last test covers an id with no stored invoice.
 */
package kd.taxc.til.formplugin.tio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

class IntransferOutDetailPluginsTest {

    @BeforeEach
    void clear() {
        // Empties the Store, so the id used in the unknown-invoice test cannot match a record left
        // by an earlier test.
        Store.clear();
    }

    /** Saves an invoice of the entity with the given field/value pairs and opens the detail form on its id. */
    private static DynamicObjectCollection detail(String formId, String entity, Object... values) {
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject(entity);
        // Every invoice gets tax_org 100 as a raw id, which the toll test later reads back as a
        // reference.
        invoice.set("tax_org", 100L);
        // values are read as name/value pairs; an odd count would throw
        // ArrayIndexOutOfBoundsException on values[i + 1].
        for (int i = 0; i < values.length; i += 2) {
            invoice.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{invoice});
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // The primary key is passed as a String, not as the numeric key.
        parameter.setCustomParam("invoiceid", String.valueOf(invoice.getPkValue()));
        FormView view = Host.open(parameter);
        return view.getModel().getEntryEntity("entryentity");
    }

    @Test
    void specialOrTollInvoiceDetailShowsTheInvoice() {
        // The same detail form serves toll invoices; the date field is given but not asserted.
        DynamicObjectCollection rows = detail("til_in_transfer_out_det", "rim_inv_toll", "invoice_no", "T1",
                "total_tax_amount", new BigDecimal("6.00"), "invoice_date", DateUtils.stringToDate("2024-03-05", "yyyy-MM-dd"));
        assertEquals(1, rows.size());
        assertEquals("T1", rows.get(0).getString("invoiceno"));
        assertEquals(new BigDecimal("6.00"), rows.get(0).getBigDecimal("taxamount"));
        // The raw id 100 set on tax_org comes back as a referenced object whose primary key is
        // 100.
        assertEquals(100L, rows.get(0).getDynamicObject("taxorg").getPkValue());
    }

    @Test
    void electronicInvoiceDetailShowsTheInvoice() {
        DynamicObjectCollection rows = detail("til_e_invoice_detail_pop", "rim_inv_ordinary", "invoice_code", "E1", "saler_name", "S");
        assertEquals("E1", rows.get(0).getString("invoicecode"));
        assertEquals("S", rows.get(0).getString("salername"));
    }

    @Test
    void airTicketDetailShowsTheTicket() {
        // Amount 880.00 is stored but only the tax amount 72.66 is checked in the grid.
        DynamicObjectCollection rows = detail("til_air_detail_pop", "rim_inv_air", "eticket_no", "A1", "carrier", "CA",
                "total_amount", new BigDecimal("880.00"), "total_tax_amount", new BigDecimal("72.66"));
        assertEquals("A1", rows.get(0).getString("eticketno"));
        assertEquals("CA", rows.get(0).getString("carrier"));
        assertEquals(new BigDecimal("72.66"), rows.get(0).getBigDecimal("taxamount"));
    }

    @Test
    void trainTicketDetailShowsTheTicket() {
        DynamicObjectCollection rows = detail("til_train_detail_pop", "rim_inv_train", "train_num", "G1", "station_get_off", "SH");
        assertEquals("G1", rows.get(0).getString("trainnum"));
        assertEquals("SH", rows.get(0).getString("stationgetoff"));
    }

    @Test
    void transportTicketDetailShowsTheTicket() {
        // The "time" field keeps its name in the grid, since it has no underscore.
        DynamicObjectCollection rows = detail("til_transport_detail_pop", "rim_inv_transport", "passenger_name", "P", "time", "08:00");
        assertEquals("P", rows.get(0).getString("passengername"));
        assertEquals("08:00", rows.get(0).getString("time"));
    }

    @Test
    void anUnknownInvoiceLeavesTheGridEmpty() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("til_in_transfer_out_det");
        parameter.setCustomParam("invoiceid", "42");
        assertEquals(0, Host.open(parameter).getModel().getEntryEntity("entryentity").size());
    }
}
