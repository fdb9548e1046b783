/*
 * Runs a one-off upgrade of historical invoice-sign data. Clicking btnok opens an OK/Cancel
 * confirmation tied to CALLBACKID. On Yes, confirmCallBack calls the taxc/til business service
 * IntransferOutBillUpgradeService through invokeBizService. It then shows a completion message or
 * an error notification, depending on whether that call threw.
 */
package kd.taxc.til.formplugin.tio;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * @Description  进项发票登记历史数据升级
 */
public class InvoiceSignUpgradePlugin extends AbstractFormPlugin {

	private static final Log LOGGER = LogFactory.getLog(InvoiceSignUpgradePlugin.class);
	/**
	 * Ties the confirmation result back to confirmCallBack; it must match the id checked there.
	 */
	private static final String CALLBACKID = "InvoiceSignUpgradePlugin";
	private static final String ERROR_MSG = "running with error for appId %s, serviceName %s";

	@Override
	public void registerListener(EventObject e) {
		// Only btnok is registered, so click sees only that button.
		this.addClickListeners("btnok");
	}
	@Override
	public void click(EventObject evt) {
		// The cast expects every click source to be a Button.
		Button source = (Button)evt.getSource();
		if("btnok".equals(source.getKey())){
			ConfirmCallBackListener callBack = new ConfirmCallBackListener(CALLBACKID, this);
			String msg = ResManager.loadKDString("数据升级", "InvoiceSignUpgradePlugin_0", "taxc-til-formplugin");
			String detail = ResManager.loadKDString("确定要升级进项发票登记历史数据？升级过程可能会花费一段时间，请耐心等待！", "InvoiceSignUpgradePlugin_1", "taxc-til-formplugin");
			this.getView().showConfirm(msg,detail,MessageBoxOptions.OKCancel, ConfirmTypes.Delete,callBack);

		}
	}

	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// Anything other than Yes on this callback id, Cancel included, does nothing.
		if(CALLBACKID.equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			// invokeBizService catches and logs every exception, and then the failure is shown.
			if (this.invokeBizService("til","IntransferOutBillUpgradeService")) {
				this.getView().showMessage(ResManager.loadKDString("数据升级完毕！", "InvoiceSignUpgradePlugin_2", "taxc-til-formplugin"));
			} else {
				this.getView().showErrorNotification(ResManager.loadKDString("数据升级失败！", "InvoiceSignUpgradePlugin_3", "taxc-til-formplugin"));
			}
		}
	}
	/**
	 * Turns the remote call's outcome into a boolean: true when it returns normally, false on any
	 * Exception. On failure the log names the app and the service.
	 */
	private boolean invokeBizService(String appId, String serviceName){
		try{
			DispatchServiceHelper.invokeBizService("taxc",appId, serviceName, "beforeExecuteSqlWithResult",new Object[]{null, null,null,null});
			return true;
		}catch (Exception e){
			LOGGER.error(String.format(ERROR_MSG ,appId,serviceName),e);
			return false;
		}
	}
}
