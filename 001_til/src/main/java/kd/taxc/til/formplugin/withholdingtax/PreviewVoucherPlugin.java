/*
 * Intercepts the list's preview-voucher operation and checks whether the selected bills already
 * have vouchers. When the voucher utility reports any voucher ids for the selection, the preview
 * is cancelled and a confirm box is shown instead. A Yes answer starts the trace-voucher
 * operation. The callback id passed to the confirm box is the only link between showTipVoucherForm
 * and confirmCallBack.
 */
package kd.taxc.til.formplugin.withholdingtax;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.ext.fi.ai.operate.PreviewVoucherOp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;

public class PreviewVoucherPlugin extends AbstractListPlugin {
    private static final String BILLLISTAP = "billlistap";
    private static final String TRACE_VOUCHER = "tracevoucher";
    private static final String PREVIEW_VOUCHER = "previewvoucher";
    private static final String VOUCHER_CALLBACK = "voucher_callback";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);
        // Only a PreviewVoucherOp whose key is previewvoucher is checked. Other operations, and
        // previews run with nothing selected, go ahead unchanged.
        if (args.getSource() instanceof PreviewVoucherOp) {
            String key = ((AbstractOperate)args.getSource()).getOperateKey();
            if (PREVIEW_VOUCHER.equals(key)) {
                BillList list = this.getControl(BILLLISTAP);
                ListSelectedRowCollection rows = list.getSelectedRows();
                if (rows != null && rows.size() > 0) {
                    this.doPreviewVoucher(rows, args);
                }
            }
        }
    }

    private void doPreviewVoucher(ListSelectedRowCollection rows, BeforeDoOperationEventArgs args) {
        // The set drops duplicate primary keys, so a bill appears once in the voucher lookup
        // however many of its rows are selected.
        Set<Object> billIds = new HashSet(rows.size());
        for (ListSelectedRow row : rows) {
            billIds.add(row.getPrimaryKeyValue());
        }
        String entityId = ((ListView)getView()).getBillFormId();
        // The lookup is scoped by both the bill ids and the list's bill form id.
        Set<Long> voucherids = DapVoucherUtil.getBuildVch(billIds, entityId);
        // A null or empty result lets the preview run. With even one id back (say three bills
        // selected, one with a voucher), the whole preview is cancelled and the user is asked
        // instead.
        if (voucherids != null && voucherids.size() != 0) {
            showTipVoucherForm();
            args.setCancel(true);
        }
    }

    private void showTipVoucherForm() {
        // The callback id must match the check in confirmCallBack, or the answer is ignored.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(VOUCHER_CALLBACK,this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        // Button captions are keyed by the MessageBoxResult values that come back in the close
        // event, so Yes here is what confirmCallBack tests for.
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(),ResManager.loadKDString("取消", "PreviewVoucherPlugin_0", "taxc-til-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(),ResManager.loadKDString("确认", "PreviewVoucherPlugin_1", "taxc-til-formplugin", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("凭证已生成，是否继续联查凭证?", "PreviewVoucherPlugin_2", "taxc-til-formplugin", new Object[0]);
        getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps, "");
    }

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (VOUCHER_CALLBACK.equals(messageBoxClosedEvent.getCallBackId())) {
            // Any answer other than Yes does nothing, and the preview stays cancelled.
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                getView().invokeOperation(TRACE_VOUCHER);
            }
        }
    }
}
