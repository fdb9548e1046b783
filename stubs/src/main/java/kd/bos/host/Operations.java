// Stand-in host's operation pipeline: an entity's operation plug-ins (from its metadata) and validators, then the
// standard operation's change to the store (save, submit, audit, unaudit, delete; the voucher operations through
// Vouchers; others change nothing).
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;

public final class Operations {

    private Operations() {
    }

    /**
     * Runs an operation on records. The entity's metadata "operations" maps the key to its plug-in classes, or to
     * {"type": standard operation, "plugins": [...]}; the type is the key itself when not given.
     */
    public static OperationResult execute(String operateKey, String entity, DynamicObject[] data, OperateOption option) {
        JSONObject meta = Metadata.get(entity);
        Object op = meta == null || meta.getJSONObject("operations") == null ? null : meta.getJSONObject("operations").get(operateKey);
        String type = op instanceof JSONObject && ((JSONObject) op).getString("type") != null ? ((JSONObject) op).getString("type") : operateKey;
        JSONArray names = op instanceof JSONArray ? (JSONArray) op : op instanceof JSONObject ? ((JSONObject) op).getJSONArray("plugins") : null;
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        if (names != null) {
            for (Object name : names) {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Host.newInstance(name.toString());
                plugin.initialize(option, result);
                plugins.add(plugin);
            }
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        plugins.forEach(p -> p.onAddValidators(validators));
        ExtendedDataEntity[] extended = new ExtendedDataEntity[data.length];
        for (int i = 0; i < data.length; i++) {
            extended[i] = new ExtendedDataEntity(data[i]);
        }
        List<DynamicObject> passed = new ArrayList<>();
        List<DynamicObject> failed = new ArrayList<>();
        for (AbstractValidator validator : validators.getValidators()) {
            validator.initialize(operateKey, extended);
            validator.validate();
            for (Object[] error : validator.getErrors()) {
                result.getErrors().add((String) error[1]);
                failed.add(((ExtendedDataEntity) error[0]).getDataEntity());
            }
        }
        for (DynamicObject d : data) {
            if (!failed.contains(d)) {
                passed.add(d);
            }
        }
        if (!failed.isEmpty()) {
            // the records that failed are left alone; the others go on
            result.setSuccess(false);
            result.setMessage(String.join("\n", result.getErrors()));
            if (passed.isEmpty()) {
                return result;
            }
        }
        DynamicObject[] done = passed.toArray(new DynamicObject[0]);
        // Begin and end are raised here as plain calls around the store change, with no database
        // transaction. If a plug-in or the store throws partway, whatever was already changed
        // stays changed, whereas the platform rolls the operation's transaction back.
        plugins.forEach(p -> p.beginOperationTransaction(new BeginOperationTransactionArgs(operateKey, done)));
        if (Vouchers.handles(type)) {
            Vouchers.run(type, entity, done, option, result);
        } else {
            change(type, entity, done);
        }
        plugins.forEach(p -> p.endOperationTransaction(new EndOperationTransactionArgs(operateKey, done)));
        plugins.forEach(p -> p.afterExecuteOperationTransaction(new AfterOperationArgs(operateKey, done)));
        for (DynamicObject d : done) {
            result.getSuccessPkIds().add(d.getPkValue());
        }
        return result;
    }

    private static void change(String type, String entity, DynamicObject[] data) {
        String status = null;
        switch (type) {
            case "save":
                break;
            case "submit":
                status = "B";
                break;
            case "audit":
                status = "C";
                break;
            case "unaudit":
                status = "A";
                break;
            case "delete":
                List<Object> ids = new ArrayList<>();
                for (DynamicObject d : data) {
                    ids.add(d.getPkValue());
                }
                Store.delete(entity, ids);
                return;
            default:
                return;
        }
        for (DynamicObject d : data) {
            if (status != null) {
                d.set("billstatus", status);
            }
        }
        Store.save(data);
    }
}
