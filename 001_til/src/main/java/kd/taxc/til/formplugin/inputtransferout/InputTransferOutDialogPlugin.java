/*
 * Drives a dialog that transfers input tax out for invoices handed in by the caller. On creation
 * it presets the transfer type from a reason mapping, loads the invoices into the entryentity grid
 * and totals their deductible and pre-transfer tax. Later edits keep the grid in step with the
 * header. Register type, transfer type and period are copied to every row. The radiogroup mode
 * sets each row's actual amount in full (1), by the signrate percentage (2) or by hand (3), and
 * actualtax follows. Page cache flags enable and signratechange decide which later edits are acted
 * on.
 */
package kd.taxc.til.formplugin.inputtransferout;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 进项税额转出弹窗
 */
public class InputTransferOutDialogPlugin extends AbstractFormPlugin {


    /**
     * Column keys of entryentity that afterCreateNewData fills and propertyChanged rewrites on
     * every row.
     */
    private static String REAL_OUTPUT_AMOUNT = "real_output_amount";
    private static String REAL_TRANSFERDATE = "real_transferdate";
    private static String REGISTER_TYPE = "output_signtype";
    private static String OUT_TYPE = "output_type";


    @Override
    public void registerListener(EventObject e) {

        this.addClickListeners(new String[]{"save"});
        this.addClickListeners(new String[]{"exit"});
    }

    /**
     * Reads the custom parameters invoicelist, reason and an optional outputReason. When reason
     * equals empty, the actual amounts below come from effective_tax_amount instead of
     * output_amount.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        Object invoicelist = customParams.get("invoicelist");

        Object reason = customParams.get("reason");

        String outputReason = (String) customParams.get("outputReason");

        // Looks up the configured transfer type for this reason under mapfield zcyy. A non-blank
        // result fixes the header field to that type and locks it. This runs before the header
        // values are read for the rows, so every row's output type uses the preset.
        if (StringUtil.isNotBlank(outputReason)) {
            QFilter fieldFilter = new QFilter("mapfield", "=", "zcyy");
            QFilter valueFilter = new QFilter("mapvalue", "=", outputReason);
            DynamicObject query = QueryServiceHelper.queryOne("til_rollout_type_config", "outputtype", new QFilter[]{fieldFilter, valueFilter});
            if (query != null) {
                this.getModel().setValue("transfertype", query.getString("outputtype"));
                if (StringUtil.isNotBlank(query.getString("outputtype"))) {
                    this.getView().setEnable(false, "transfertype");
                }
            }
        }

        // Loads all fields of each invoice whose id is in invoicelist. Rows are added in the order
        // the query returns.
        DynamicObjectCollection query = QueryServiceHelper.query("rim_invoice", MetadataUtil.getAllFieldString("rim_invoice"), new QFilter[]{new QFilter("id", "in", invoicelist)});
        BigDecimal deductTax = BigDecimal.ZERO;
        BigDecimal perpayTax = BigDecimal.ZERO;
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        // Rows are created in bulk between beginInit and endInit, and the grid is refreshed once
        // afterwards.
        model.beginInit();

        // The addField order defines the column order, so each addRow array below must list its
        // values in exactly this sequence.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("id");
        vs.addField("tax_org");
        vs.addField("org");
        vs.addField("invoice_type");
        vs.addField("invoice_code");
        vs.addField("invoice_no");
        vs.addField("invoice_date");
        vs.addField("invoice_amount");
        vs.addField("total_tax_amount");
        vs.addField("total_amount");
        vs.addField("effective_tax_amount");
        vs.addField("output_amount");
        vs.addField("output_reason");
        vs.addField(REGISTER_TYPE);
        vs.addField(OUT_TYPE);
        vs.addField(REAL_OUTPUT_AMOUNT);
        vs.addField(REAL_TRANSFERDATE);

        // Header values are read once and repeated on every row. Register type 2 puts - in the
        // output type column. The actual amount starts from effective_tax_amount when reason is
        // empty, otherwise from output_amount.
        String registertype = (String) this.getModel().getValue("registertype");
        String transfertype = (String) this.getModel().getValue("transfertype");
        Date transferperiod = (Date) this.getModel().getValue("transferperiod");
        for (int i = 0; i < query.size(); i++) {
            DynamicObject object = query.get(i);
            vs.addRow(new Object[]{
                    object.getLong("id"),
                    object.getLong("tax_org"),
                    object.getLong("org"),
                    object.getString("invoice_type"),
                    object.getString("invoice_code"),
                    object.getString("invoice_no"),
                    object.getDate("invoice_date"),
                    object.getBigDecimal("invoice_amount"),
                    object.getBigDecimal("total_tax_amount"),
                    object.getBigDecimal("total_amount"),
                    object.getBigDecimal("effective_tax_amount"),
                    object.getBigDecimal("output_amount"),
                    object.getString("output_reason"),

                    registertype,
                    "2".equals(registertype) ? "-" : transfertype,
                    "empty".equals(reason) ? object.getBigDecimal("effective_tax_amount") : object.getBigDecimal("output_amount"),
                    transferperiod

            });
            // Locks each listed column of row i, so the invoice data is read-only in the grid.
            this.getView().setEnable(Boolean.FALSE, i, new String[]{"tax_org", "org", "invoice_type", "invoice_code", "invoice_no", "invoice_date", "invoice_amount", "total_tax_amount", "total_amount", "effective_tax_amount", "output_amount", "output_reason", REGISTER_TYPE, OUT_TYPE, REAL_OUTPUT_AMOUNT, REAL_TRANSFERDATE});
            //sum
            deductTax = deductTax.add(object.getBigDecimal("effective_tax_amount"));
            perpayTax = perpayTax.add(object.getBigDecimal("output_amount"));
        }

        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
        this.getView().updateView("entryentity");
        //设置默认合计值
        model.setValue("deducttax", deductTax);
        // Pre-transfer tax is the deductible total when reason is empty, otherwise the
        // output_amount total. For example, invoices with effective 10.00 and 5.00 and output 4.00
        // and 1.00 give deducttax 15.00, and perpaytax 15.00 or 5.00.
        BigDecimal prepayTaxAmoutn = "empty".equals(reason) ? deductTax : perpayTax;
        model.setValue("perpaytax", prepayTaxAmoutn);
        Object radiogroup = model.getValue("radiogroup");
        // In full-transfer mode the actual tax starts equal to the pre-transfer tax, and the rate
        // field stays locked.
        if (radiogroup.equals("1")) {
            model.setValue("actualtax", prepayTaxAmoutn);
            this.getView().setEnable(Boolean.FALSE, new String[]{"signrate"});
        }
        // Transfer type is mandatory only for register type 1. The same rule is applied again when
        // registertype changes.
        FieldEdit control = this.getControl("transfertype");
        if (null != control) {
            control.setMustInput("1".equals(registertype));
        }


    }

    /**
     * Uses only the first entry of the change set. fieldName picks the invoice column that full
     * and rate-based amounts come from, by the same reason rule used at creation. The lock step at
     * the end runs for every change unless a branch returns first.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        Object reason = customParams.get("reason");
        String fieldName = "empty".equals(reason) ? "effective_tax_amount" : "output_amount";
        //单据属性变化
        String name = args.getProperty().getName();
        Object newValue = args.getChangeSet()[0].getNewValue();
        Object oldValue = args.getChangeSet()[0].getOldValue();
        int rowIndex = args.getChangeSet()[0].getRowIndex();
        if ("registertype".equals(name)) {
            this.getView().setVisible("1".equals(newValue), new String[]{"transfertype", "transfer"});
            FieldEdit control = this.getControl("transfertype");
            if (null != control) {
                control.setMustInput("1".equals(newValue));
            }
            //更改合计页所有行的转出类型和 转出金额
            DynamicObjectCollection entry = this.getView().getModel().getEntryEntity("entryentity");
            // Rows are written through setValueFast on the entry type's properties, and the grid
            // is refreshed once after the loop.
            DynamicObjectType dot = entry.getDynamicObjectType();
            String transfertype = (String) this.getModel().getValue("transfertype");
            for (int i = 0; i < entry.size(); i++) {
                DynamicObject data = entry.get(i);
                dot.getProperty(REGISTER_TYPE).setValueFast(data, newValue);
                // Register type 2 sets the output type to - and zeroes and locks the actual
                // amount. Any other type restores the header transfer type and the full amount
                // from fieldName.
                if ("2".equals(newValue)) {
                    dot.getProperty(OUT_TYPE).setValueFast(data, "-");
                    this.getView().setEnable(Boolean.FALSE, i, new String[]{REAL_OUTPUT_AMOUNT});
                    dot.getProperty(REAL_OUTPUT_AMOUNT).setValueFast(data, BigDecimal.ZERO);
                } else {
                    dot.getProperty(OUT_TYPE).setValueFast(data, transfertype);
                    data.getDynamicObjectType().getProperty(REAL_OUTPUT_AMOUNT).setValueFast(data, data.getBigDecimal(fieldName));
                }
            }
            this.getView().updateView("entryentity");
            //转出方式为负数认证 ，转出比例默认为100%
            if ("2".equals(newValue)) {
                // Register type 2 also forces full-transfer mode, and the mode 1 branch below
                // gives zero for this register type too.
                this.getModel().setValue("radiogroup", "1");
            }


        }
        if ("transfertype".equals(name)) {
            //更改合计页所有行的转出类型
            DynamicObjectCollection entry = this.getView().getModel().getEntryEntity("entryentity");
            for (DynamicObject data : entry) {
                data.getDynamicObjectType().getProperty(OUT_TYPE).setValueFast(data, newValue);
            }
            this.getView().updateView("entryentity");

        }
        if ("transferperiod".equals(name)) {
            //更改合计页所有行的所属期
            DynamicObjectCollection entry = this.getView().getModel().getEntryEntity("entryentity");
            for (DynamicObject data : entry) {
                data.getDynamicObjectType().getProperty(REAL_TRANSFERDATE).setValueFast(data, newValue);
            }
            this.getView().updateView("entryentity");

        }

        if ("radiogroup".equals(name)) {
            boolean enable = "2".equals(newValue);
            this.getView()
                    .setEnable(enable, new String[]{"signrate"});
            DynamicObjectCollection entry = this.getView().getModel().getEntryEntity("entryentity");
            BigDecimal perpaytax = (BigDecimal) this.getModel().getValue("perpaytax");
            if ("1".equals(newValue)) {
                // Modes 1 and 2 clear the enable flag, so hand edits to row amounts are ignored
                // until mode 3 sets it again.
                this.getPageCache().put("enable", "false");
                this.getModel().setValue("actualtax", perpaytax);
                //全额转出 更改实际转出税额等于预转出税额
                for (DynamicObject data : entry) {
                    // Each row gets its full amount, or zero when register type is 2.
                    BigDecimal amount = "2".equals(this.getModel().getValue("registertype")) ? BigDecimal.ZERO : data.getBigDecimal(fieldName);
                    data.getDynamicObjectType().getProperty(REAL_OUTPUT_AMOUNT).setValueFast(data, amount);
                }
                this.getView().updateView("entryentity");

            }
            if ("2".equals(newValue)) {
                this.getPageCache().put("enable", "false");
                this.getPageCache().put("signratechange", "true");
                //按比例转出 更改实际转出税额
                BigDecimal signrate = (BigDecimal) this.getModel().getValue("signrate");
                // signrate is a percentage. For example, perpaytax 15.00 at 40 gives 15.00 × 40 /
                // 100 = 6.00. Dividing by 100 always terminates, so divide needs no rounding mode
                // before setScale rounds half up to two places.
                BigDecimal actualtax = perpaytax.multiply(signrate).
                        divide(new BigDecimal(100)).setScale(2, BigDecimal.ROUND_HALF_UP);
                this.getModel().setValue("actualtax", actualtax);
                //每行的实际转出税额根据signrate变化而变化
                for (DynamicObject data : entry) {
                    // Rows are rounded one by one, so their sum can differ from actualtax. For
                    // example, perpaytax 0.10 from two rows of 0.05 at 50 gives actualtax 0.05,
                    // but each row gets 0.03.
                    data.getDynamicObjectType().getProperty(REAL_OUTPUT_AMOUNT).setValueFast(data,
                            data.getBigDecimal(fieldName).multiply(signrate).
                                    divide(new BigDecimal(100)).setScale(2, BigDecimal.ROUND_HALF_UP));
                }
                this.getView().updateView("entryentity");
            }
            // Leaving rate mode turns the signratechange flag off before clearing signrate.
            // Because the signrate branch acts only while the flag is true, no amounts are
            // recomputed from the cleared rate.
            if ("2".equals(oldValue)) {
                this.getPageCache().put("signratechange", "false");
                this.getModel().setValue("signrate", "");

            }
            if ("3".equals(newValue)) {
                //所有行实际转出金额处于可编辑状态
                for (int i = 0; i < entry.size(); i++) {
                    // Manual mode unlocks each row's actual amount and sets the enable flag that
                    // the amount check relies on. It then starts actualtax at the current row sum.
                    this.getView().setEnable(Boolean.TRUE, i, new String[]{REAL_OUTPUT_AMOUNT});
                }
                this.getPageCache().put("enable", "true");

                this.getModel().setValue("actualtax", getEntryEntityAmount(this.getView(), "entryentity", REAL_OUTPUT_AMOUNT));

            }

        }
        if (REAL_OUTPUT_AMOUNT.equals(name)) {
            // Edits are checked only in manual mode. The cap is effective_tax_amount when reason
            // is empty, otherwise output_amount. For example, with output_amount 4.00 an entry of
            // 4.50 is replaced by zero and a tip is shown.
            if ("true".equals(this.getPageCache().get("enable"))) {

                //reason为empty时不得超过effective_tax_amount，否则不得超过output_amount
                if ("empty".equals(reason)) {
                    BigDecimal realOutPutAmount = (BigDecimal) args.getChangeSet()[0].getNewValue();
                    BigDecimal effectiveTaxAmount = args.getChangeSet()[0].getDataEntity().getBigDecimal("effective_tax_amount");
                    if (realOutPutAmount.compareTo(effectiveTaxAmount) > 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("输入的实际转出税额大于抵扣税额,请重新输入", "InputTransferOutDialogPlugin_0", "taxc-til-formplugin"));
                        // Resetting to zero and returning skips both the actualtax update and the
                        // final locking step.
                        this.getModel().setValue(REAL_OUTPUT_AMOUNT, BigDecimal.ZERO, rowIndex);
                        return;
                    }
                } else {
                    BigDecimal realOutPutAmount = (BigDecimal) args.getChangeSet()[0].getNewValue();
                    BigDecimal outputAmount = args.getChangeSet()[0].getDataEntity().getBigDecimal("output_amount");
                    if (realOutPutAmount.compareTo(outputAmount) > 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("输入的实际转出税额最大不得超过【转出金额】,请重新输入", "InputTransferOutDialogPlugin_1", "taxc-til-formplugin"));
                        this.getModel().setValue(REAL_OUTPUT_AMOUNT, BigDecimal.ZERO, rowIndex);
                        return;
                    }
                }
                // A valid edit recomputes actualtax as the sum of every row's actual amount.
                this.getModel().setValue("actualtax", getEntryEntityAmount(this.getView(), "entryentity", REAL_OUTPUT_AMOUNT));
            }
        }
        if ("signrate".equals(name)) {

            // Rate changes apply only while signratechange is true, which is set in rate mode.
            // They use the same percentage and per-row rounding as choosing mode 2.
            if ("true".equals(this.getPageCache().get("signratechange"))) {
                //更改实际额度 和 所有行的实际税额
                BigDecimal perpaytax = (BigDecimal) this.getModel().getValue("perpaytax");
                BigDecimal signrate = (BigDecimal) this.getModel().getValue("signrate");
                BigDecimal actualtax = perpaytax.multiply(signrate).
                        divide(new BigDecimal(100)).setScale(2, BigDecimal.ROUND_HALF_UP);
                this.getModel().setValue("actualtax", actualtax);
                //每行的实际转出税额根据signrate变化而变化
                DynamicObjectCollection entry = this.getView().getModel().getEntryEntity("entryentity");
                for (DynamicObject data : entry) {
                    data.getDynamicObjectType().getProperty(REAL_OUTPUT_AMOUNT).setValueFast(data,
                            data.getBigDecimal(fieldName).multiply(signrate).
                                    divide(new BigDecimal(100)).setScale(2, BigDecimal.ROUND_HALF_UP));
                }

                this.getView().updateView("entryentity");
            }

        }
        // Outside manual mode, every row's actual amount is locked again after any property
        // change.
        if (!"3".equals(this.getModel().getValue("radiogroup"))) {
            DynamicObjectCollection entry = this.getView().getModel().getEntryEntity("entryentity");

            for (int i = 0; i < entry.size(); i++) {
                this.getView().setEnable(Boolean.FALSE, i, new String[]{REAL_OUTPUT_AMOUNT});
            }
        }


    }

    public static BigDecimal getEntryEntityAmount(IFormView view, String entryName, String totalAmount) {
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity(entryName);
        return getTotalAmount(entryEntity, totalAmount);
    }

    /**
     * Returns zero for an empty collection. Otherwise the parallel reduction starts from ZERO and
     * adds each row's value; since BigDecimal addition is associative, the order does not matter.
     * For example, 3.00 and 2.50 give 5.50.
     */
    public static BigDecimal getTotalAmount(DynamicObjectCollection entryEntity, String totalAmount) {
        if (entryEntity.size() > 0) {
            return entryEntity.parallelStream().map(s -> s.getBigDecimal(totalAmount))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
        }
        return BigDecimal.ZERO;
    }


    /**
     * On every close the parent receives the string close as return data.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        this.getView().returnDataToParent("close");

    }

}
