/*
 * Blocks deleting a transfer-out proportion bill when SbbQueryUtils.existsSbb returns true for the
 * bill's org and transfer-out date.
 */
package kd.taxc.til.formplugin.inputtransferout.proportion;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.til.formplugin.utils.SbbQueryUtils;

public class TransferOutProportionDeleteOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The validator reads transferoutdate, so the field is added to those loaded for the
        // operation.
        e.getFieldKeys().add("transferoutdate");
    }

    public void onAddValidators(AddValidatorsEventArgs e){
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // The check runs only for the delete operation key; bills under any other key pass
                // with no message.
                if("delete".equals(this.getOperateKey())){
                    for (ExtendedDataEntity dataEntity : this.dataEntities) {
                        DynamicObject object = dataEntity.getDataEntity();
                        boolean exists = SbbQueryUtils.existsSbb(((DynamicObject)object.get("org")).getLong("id"),object.getDate("transferoutdate"));
                        // A true result adds a fatal error to that bill, naming the org, and stops
                        // its deletion.
                        if (exists) {
                            // The period in the message is the transfer-out date's year and month.
                            this.addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("组织【%1$s】，所属税期【%2$s】对应的申报表非暂存状态，不可删除。", "YhsTaxSourceDeleteOp_0", "taxc-tcret", new Object[0]), ((DynamicObject)object.get("org")).getString("name"), DateUtils.formatMonth(object.getDate("transferoutdate"))));
                        }
                    }
                }
            }
        });
    }
}
