/*
 * Opens the certification dialog with custom params for the selection result, count and totals,
 * and checks the label and model values it shows. It also checks that okbtn returns "Yes" and
 * closes the view.
 */
package kd.taxc.til.formplugin.tio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;

class TilCertDialogPluginTest {

    @Test
    void showsTheSelectionAndOkReturnsYes() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("til_cert_dialog");
        // Selection result "1" is shown as the label text checked below; count and both totals go
        // into model fields.
        parameter.setCustomParam("selectresult", "1");
        parameter.setCustomParam("count", 2);
        parameter.setCustomParam("total", new BigDecimal("350.50"));
        parameter.setCustomParam("taxtotal", new BigDecimal("45.57"));
        FormView view = Host.open(parameter);
        assertEquals("抵扣", ((Label) view.getControl("labelap1")).getText());
        assertEquals(2, view.getModel().getValue("selcount"));
        assertEquals(new BigDecimal("350.50"), view.getModel().getValue("total"));
        assertEquals(new BigDecimal("45.57"), view.getModel().getValue("taxtotal"));

        // The okbtn toolbar item sets return data "Yes", which a calling form reads after close.
        view.itemClick("toolbarap", "okbtn");
        assertEquals("Yes", view.getReturnData());
        assertTrue(view.isClosed());
    }
}
