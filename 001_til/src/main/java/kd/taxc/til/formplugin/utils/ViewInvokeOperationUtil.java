/*
 * Replays a list of operations against a form view. For each entry it posts the entry's data to
 * the form controller, then calls the named method by reflection. The call goes to the controller
 * when key is blank, otherwise to the control with that key. Entries are processed in list order.
 */
package kd.taxc.til.formplugin.utils;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.IFormController;
import kd.taxc.bdtaxr.common.util.exception.ThrowableHelper;

import org.apache.commons.lang3.reflect.MethodUtils;

public class ViewInvokeOperationUtil {

    private static Log LOGGER = LogFactory.getLog(ViewInvokeOperationUtil.class);

    public static void invokeOperation(IFormView view, List<Map<String, Object>> params){
        IFormController formController = view.getService(IFormController.class);
        for (Map<String, Object> param : params) {
            String key = (String) param.get("key");
            String methodName = (String) param.get("methodName");
            // args must be a List; a missing args entry throws NullPointerException outside the
            // try block, so the remaining entries are not processed.
            Object[] args = ((List) param.get("args")).toArray();
            List<Map<String, Object>> postData = (List<Map<String, Object>>) param.get("postData");
            //must do it
            formController.postData(postData);
            // Reflection failures are only logged, and the loop moves on to the next entry.
            try {
                if(StringUtils.isBlank(key)){
                    MethodUtils.invokeMethod(formController, methodName, args);
                }else{
                    // Listeners are registered before a control method is called; if the view has
                    // no control with that key, the call is skipped without logging.
                    formController.registerListener();
                    Object ctl = view.getControl(key);
                    if(ctl != null)
                        MethodUtils.invokeMethod(ctl, methodName, args);
                }
            } catch (Exception e) {
                LOGGER.error(ThrowableHelper.toString(e));
            }
        }
    }
}
