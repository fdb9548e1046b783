// Stand-in for the host platform's voucher preview operation on a form (operations of type previewvoucher).
package kd.bos.ext.fi.ai.operate;

import kd.bos.form.operate.FormOperate;

public class PreviewVoucherOp extends FormOperate {

    public PreviewVoucherOp(String operateKey) {
        super(operateKey);
    }
}
