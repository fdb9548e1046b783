/*
 * Refuses to submit a new proportion bill when a stored bill already has the same tax org,
 * transfer-out date and transfer-out type.
 */
package kd.taxc.til.formplugin.inputtransferout.proportion;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TransferProportionSubmitOp extends AbstractOperationServicePlugIn {
    public void onAddValidators(AddValidatorsEventArgs e){
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject bill = dataEntity.getDataEntity();
                    // Only bills whose id reads "0" are checked; a bill with any other id skips
                    // the uniqueness test entirely.
                    if ("0".equals(bill.getString("id"))){
                        // 保存校验，组合唯一性
                        if (QueryServiceHelper.exists("til_proportion_bill", new QFilter[]{
                                new QFilter("org", QCP.equals, bill.getDynamicObject("org").getLong("id"))
                                        .and(new QFilter("transferoutdate", QCP.equals, bill.getDate("transferoutdate")))
                                        .and(new QFilter("transferouttype", QCP.equals, bill.getDynamicObject("transferouttype").getLong("id")))})){
                            // exists is true when any stored til_proportion_bill matches all three
                            // values at once; the bill then gets a fatal error that stops its
                            // submit and asks the user to change at least one of them.
                            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("““税务组织”、“转出税期”、“进项转出类型”” 的组合值重复，请至少修改一项。", "TransferProportionSubmitOp_0", "taxc-til-formplugin", new Object[0]));
                        }
                    }

                }
            }
        });
    }
}
