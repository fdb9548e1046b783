/*
 * Handles the OK button of a period-picking dialog. It compares the month of the chosen period
 * with the caller's current tax period. If the chosen month is earlier, it shows an error and the
 * dialog stays open. Otherwise it returns that month's first day to the parent under the key
 * period and closes.
 */
package kd.taxc.til.formplugin.inputdeduction;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class SssqSelectFormPlugin extends AbstractFormPlugin {

    public static final String BTNOK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{BTNOK});
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button btn = (Button) source;
            if (btn.getKey().equals(BTNOK)) {
                HashMap<String, Object> returnData = new HashMap<>();
                Date period = (Date) getModel().getValue("period");
                //指定所属期必须为当前期或未来期
                Date currentPeriod = getCurrentPeriod();
                Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(period);
                // Both dates are cut to the first day of their month, so any day in the current
                // month passes and only earlier months are rejected. The value returned is that
                // first day, not the day picked.
                if (firstDateOfMonth.before(DateUtils.getFirstDateOfMonth(currentPeriod))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("只能指定当前税期或者未来税期，请重新选择日期。", "SssqSelectFormPlugin_0", "taxc-til-formplugin"));
                    return;
                }
                returnData.put("period", firstDateOfMonth);
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            }
        }
    }

    /**
     * Parses the caller's taxperiod custom parameter with the pattern yyyy-MM, so only its year
     * and month count.
     */
    private Date getCurrentPeriod() {
        String taxperiod = this.getView().getFormShowParameter().getCustomParam("taxperiod");
        return DateUtils.stringToDate(taxperiod, "yyyy-MM");
    }
}
