/*
 * Shows a summary before a deduct or non-deduct action. Its inputs come from the caller's custom
 * parameters: the choice ("selectresult"), the selected document count, the total and the tax
 * total. Both labels get the same deduct or non-deduct text. Pressing okbtn returns "Yes" to the
 * parent view and closes the dialog.
 */
package kd.taxc.til.formplugin.tio;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.constant.BooleanEnum;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

/**
 * @Description 抵扣 明细弹出窗口
 */
public class TilCertDialogPlugin extends AbstractFormPlugin {


	@Override
	public void initialize() {
		super.initialize();
		// Without this registration itemClick would not receive toolbar clicks.
		this.addItemClickListeners("toolbarap");

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> customMap = this.getView().getFormShowParameter().getCustomParams();

		// With no parameters the labels and fields keep their defaults.
		if (EmptyCheckUtils.isEmpty(customMap)){
			return;
		}
		// String.valueOf turns a missing value into "null". That never matches the YES code, so
		// the non-deduct text is shown.
		String selectresult = String.valueOf(customMap.get("selectresult"));

		String text = BooleanEnum.YES.getCode().equalsIgnoreCase(selectresult) ? ResManager.loadKDString("抵扣", "TilCertDialogPlugin_0", "taxc-til-formplugin") : ResManager.loadKDString("不抵扣", "TilCertDialogPlugin_1", "taxc-til-formplugin");

		Label labelap = this.getControl("labelap1");
		labelap.setText(text);

		Label labelap1111 = this.getControl("labelap1111");
		labelap1111.setText(text);

		// The cast unboxes an Integer, so a missing "count" throws NullPointerException and a
		// non-Integer value throws ClassCastException.
		int count = (int)customMap.get("count"); //选择的单据数量
		this.getModel().setValue("selcount", count);

		BigDecimal total = (BigDecimal)customMap.get("total");
		this.getModel().setValue("total", total);

		BigDecimal taxtotal = (BigDecimal)customMap.get("taxtotal");
		this.getModel().setValue("taxtotal", taxtotal);



	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		// The key is compared case-insensitively. Other items skip this branch but still reach
		// super.itemClick.
		if(itemKey.equalsIgnoreCase("okbtn")){
			this.getView().returnDataToParent("Yes");
			this.getView().close();
		}

		super.itemClick(evt);
	}
}
