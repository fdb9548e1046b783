/*
 * Opens the til_jxdk_ssqq_select dialog with the custom taxperiod 2024-03 and checks its OK
 * button. A later date returns the first day of its month under period and closes the dialog,
 * while an earlier month shows an error and leaves the dialog open.
 */
package kd.taxc.til.formplugin.inputdeduction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

class SssqSelectFormPluginTest {

    private static FormView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("til_jxdk_ssqq_select");
        // The chosen date is compared against this current period.
        parameter.setCustomParam("taxperiod", "2024-03");
        return Host.open(parameter);
    }

    @Test
    void okReturnsTheFirstDayOfTheChosenMonthAndCloses() {
        FormView view = open();
        // 2024-04-17 is in a later month, so the returned period becomes 2024-04-01.
        view.getModel().setValue("period", DateUtils.stringToDate("2024-04-17", "yyyy-MM-dd"));
        view.click("btnok");
        assertEquals(DateUtils.stringToDate("2024-04-01", "yyyy-MM-dd"), ((Map<?, ?>) view.getReturnData()).get("period"));
        assertTrue(view.isClosed());
    }

    @Test
    void aMonthBeforeTheCurrentPeriodIsRefused() {
        FormView view = open();
        // 2024-02-29 falls in February, one month before 2024-03, so OK is refused.
        view.getModel().setValue("period", DateUtils.stringToDate("2024-02-29", "yyyy-MM-dd"));
        view.click("btnok");
        assertEquals("error: 只能指定当前税期或者未来税期，请重新选择日期。", view.getShown().get(0));
        assertFalse(view.isClosed());
    }
}
