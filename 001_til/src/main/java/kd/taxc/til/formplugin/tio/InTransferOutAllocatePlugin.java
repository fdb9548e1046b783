/*
 * Form plug-in for a dialog that splits each in-transfer-out bill entry's sign amount by the share
 * of project income in total income. beforeBindData fills one grid row per bill entry named by the
 * caller's pkids. In "look" mode it shows stored values read-only; in "edit" mode it recomputes
 * the incomes from account summary tax amounts. Editing either income recalculates that row's rate
 * and allocated amount, and packageData shows the rate as a percentage. The OK button checks the
 * incomes, writes each row back to its bill through mainid and entityid, saves the bills and
 * refreshes the parent list.
 */
package kd.taxc.til.formplugin.tio;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class InTransferOutAllocatePlugin extends AbstractFormPlugin {
    private static Log logger = LogFactory.getLog(InTransferOutAllocatePlugin.class);
    private static final String PAGE_ACCOUNT_SUMMARY = "tcvat_account_summary";
    private static final String BTN_OK = "btnok";
    // row type -> comma separated tax method types counted as project income
    private static final Map<String,String> mapper = new HashMap<>();
    static {
        // Filled once, when the class loads, so plug-ins built at the same time only read it.
        mapper.put("2","3");
        mapper.put("5","4,5");
    }
    @Override
    public void initialize() {
        // Cells of the entry grid are passed to packageData before display, so formatting happens
        // there and not in the model.
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addPackageDataListener(e -> this.packageData(e));
    }

    public void packageData(PackageDataEvent e){
        FieldEdit columnDesc = (FieldEdit) e.getSource();
        DynamicObject rowData = e.getRowData();
        // Only the rate column is reformatted: the stored fraction is scaled to a percentage with
        // two decimals, rounding half up, e.g. 0.1235 shows as "12.35%", while the model keeps
        // 0.1235.
        if ("rate".equals(columnDesc.getKey())){
            BigDecimal multiply = rowData.getBigDecimal("rate").multiply(new BigDecimal("100")).setScale(2,BigDecimal.ROUND_HALF_UP);
            e.setFormatValue(multiply.toString() + "%");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Only the OK button is registered, so click below reacts to that key alone.
        this.addClickListeners(new String[]{BTN_OK});
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if (BTN_OK.equals(control.getKey())) {
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            // Zero fails this check as well as negative values, so both checks below require
            // strictly positive amounts.
            Predicate<BigDecimal> decimalPredicate = amount -> amount.compareTo(BigDecimal.ZERO) <= 0;
            // Project income is checked first and total income second; each message lists the seq
            // of every failing row joined by commas, e.g. "1,3", and nothing is saved while any
            // row fails.
            List<String> pjSeqs = entryentity.stream().filter(s -> decimalPredicate.test(s.getBigDecimal("projectamount")))
                    .map(s -> s.getString("seq")).collect(Collectors.toList());
            if (pjSeqs.size()>0){
                this.getView().showErrorNotification(ResManager.loadKDString(String.format("第%s行项目收入应该大于0，请修改数据", pjSeqs.stream().collect(Collectors.joining(","))),
                        "InTransferOutAllocatePlugin_1", "taxc-til-formplugin", new Object[0]));
                return;
            }

            List<String> sumIncomeSeqs = entryentity.stream().filter(s -> decimalPredicate.test(s.getBigDecimal("sumincome")))
                    .map(s -> s.getString("seq")).collect(Collectors.toList());
            if (sumIncomeSeqs.size()>0){
                this.getView().showErrorNotification(ResManager.loadKDString(String.format("第%s行收入总额应该大于0，请修改数据", sumIncomeSeqs.stream().collect(Collectors.joining(","))), "InTransferOutAllocatePlugin_2",
                        "taxc-til-formplugin", new Object[0]));
                return;
            }
            // Grid rows are grouped by the bill id kept in mainid, so each bill is loaded and
            // saved once even when several of its entries are in the grid.
            Map<String, List<DynamicObject>> mainGroups = entryentity.stream().collect(Collectors.groupingBy(s -> s.getString("mainid")));
            DynamicObjectCollection saveDatas = new DynamicObjectCollection();
            for (Map.Entry<String, List<DynamicObject>> entry : mainGroups.entrySet()) {
                String key = entry.getKey();
                List<DynamicObject> value = entry.getValue();
                // The full bill is loaded so that only the fields set below change; allocatestate
                // becomes "3" on every bill saved from this dialog.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(key, "til_in_transfer_out_bill");
                dynamicObject.set("allocatestate","3");
                DynamicObjectCollection billEntries = dynamicObject.getDynamicObjectCollection("entryentity");
                for (DynamicObject object : billEntries) {
                    // Each bill entry is matched to its grid row by entry id. Every entry of a
                    // loaded bill needs a grid row, because get() throws NoSuchElementException
                    // when nothing matches. The grid's allocateamount is written to the entry's
                    // amount field.
                    DynamicObject filterObj = value.stream().filter(s -> s.getLong("entityid") == object.getLong("id")).findFirst().get();
                    object.set("projectamount",filterObj.getBigDecimal("projectamount"));
                    object.set("sumincome",filterObj.getBigDecimal("sumincome"));
                    object.set("amount",filterObj.getBigDecimal("allocateamount"));
                    object.set("type",filterObj.getString("type"));
                }
                saveDatas.add(dynamicObject);
            }

            // All changed bills go to one save call; the parent list is then refreshed and a form
            // action sent to the parent view so the new values reach its client.
            this.getView().close();
            SaveServiceHelper.save(saveDatas.toArray(new DynamicObject[0]));
            BillList billList = this.getView().getParentView().getControl("billlistap");
            billList.refreshData();
            this.getView().sendFormAction(this.getView().getParentView());

        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first element of the change set is read, so one row is handled per event.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // Rate is computed before the allocated amount because setAllocateamount reads the rate
        // value just written to the model.
        if ("projectamount".equals(name) || "sumincome".equals(name)) {
            this.setRateValue(e);
            this.setAllocateamount(rowIndex);
        }
        // The grid is repainted and the form action sent on every property change, not only for
        // the two income fields.
        this.getView().updateView("entryentity");
        this.getView().sendFormAction(this.getView());
    }

    /**
     * Rate is projectamount divided by sumincome to four decimals, half up, e.g. 30 / 120 =
     * 0.2500. A zero total gives rate 0 instead of a division by zero. A rate above 1 means
     * project income exceeds total income: an error is shown, the edited field gets its old value
     * back, and this method writes no rate.
     */
    private void setRateValue(PropertyChangedArgs e) {
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        BigDecimal projectamount = (BigDecimal) this.getModel().getValue("projectamount", rowIndex);
        BigDecimal sumincome = (BigDecimal) this.getModel().getValue("sumincome", rowIndex);
        if (sumincome.compareTo(BigDecimal.ZERO) == 0){
            this.getModel().setValue("rate",BigDecimal.ZERO,rowIndex);
            return;
        }
        BigDecimal rate = projectamount.divide(sumincome, 4, BigDecimal.ROUND_HALF_UP);

        if (rate.compareTo(BigDecimal.ONE) > 0){
            this.getView().showErrorNotification(ResManager.loadKDString("分摊税额应小于等于本次登记税额，请修改数据", "InTransferOutAllocatePlugin_0", "taxc-til-formplugin", new Object[0]));
            rollbackPropertyChange(e);
            return;
        }
        this.getModel().setValue("rate",rate,rowIndex);
    }

    /**
     * Allocated amount is sign amount times rate with no rounding, so its scale is the sum of both
     * scales, e.g. 1000.00 × 0.2500 = 250.000000.
     */
    private void setAllocateamount(int rowIndex) {
        BigDecimal signtaxamount = (BigDecimal) this.getModel().getValue("signtaxamount", rowIndex);
        BigDecimal rate = (BigDecimal) this.getModel().getValue("rate", rowIndex);
        BigDecimal allocateamount = signtaxamount.multiply(rate);
        this.getModel().setValue("allocateamount",allocateamount,rowIndex);
    }

    @Override
    public void beforeBindData(EventObject e) {
        FormShowParameter formShowParameter=this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // The caller supplies "type", which is handled as "look" or "edit", and "pkids", the bill
        // ids to load.
        String type = (String) customParams.get("type");
        List<Long> pkids = (List<Long>) customParams.get("pkids");
        // Header and entry fields are selected together, so each result row holds one entry plus
        // its bill's header, giving one grid row per entry.
        String selectFields="id,org,checkorg,billno,datasource,transferdate,signamount,signtype,projecttype" +
                ",entryentity.id as entityid " +
                ",entryentity.seq as seq " +
                ",entryentity.type as type" +
                ",entryentity.amount as amount" +
                ", entryentity.projectamount as projectamount" +
                ",entryentity.sumincome as sumincome";

        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("til_in_transfer_out_bill", selectFields, new QFilter[]{new QFilter("id", "in", pkids)});
        IDataModel model = this.getModel();
        model.beginInit();
        // Old rows are removed and exactly one row per query result is created, so the loop can
        // fill rows by a running index.
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity",dynamicObjects.size());
        int index = 0;
        for(DynamicObject dynamicObject :dynamicObjects){
            // Income summaries are fetched for each row before the mode is checked; this may start
            // the engine task in runTask.
            DynamicObjectCollection incomeSummary = getIncomeSummary(dynamicObject);
            // mainid and entityid keep the bill and entry ids that click uses to find where each
            // row is saved.
            this.getModel().setValue("mainid",dynamicObject.get("id"),index);
            this.getModel().setValue("org",dynamicObject.get("org"),index);
            this.getModel().setValue("checkorg",dynamicObject.get("checkorg"),index);
            this.getModel().setValue("billno",dynamicObject.getString("billno"),index);
            this.getModel().setValue("datasource",dynamicObject.getString("datasource"),index);
            this.getModel().setValue("transferdate",dynamicObject.getDate("transferdate"),index);
            this.getModel().setValue("signtaxamount",dynamicObject.getBigDecimal("signamount"),index);
            this.getModel().setValue("signtype",dynamicObject.getString("signtype"),index);
            this.getModel().setValue("projecttype",dynamicObject.getString("projecttype"),index);
            this.getModel().setValue("entityid",dynamicObject.getLong("entityid"),index);

            // "look" shows the stored incomes and stored amount and disables the grid; the rate is
            // recomputed from the stored incomes because it is not selected.
            if (type.equals("look")){
                this.getModel().setValue("type",dynamicObject.getString("type"),index);
                this.getModel().setValue("projectamount",dynamicObject.getBigDecimal("projectamount"),index);
                this.getModel().setValue("sumincome",dynamicObject.getBigDecimal("sumincome"),index);

                BigDecimal rate = getRate(dynamicObject.getBigDecimal("projectamount"), dynamicObject.getBigDecimal("sumincome"));
                this.getModel().setValue("rate",rate,index);
                this.getModel().setValue("allocateamount",dynamicObject.getBigDecimal("amount"),index);
                this.getView().setEnable(false,new String[]{"entryentity"});
            }else if (type.equals("edit")){
                // "edit" derives the row type, then sets project income to the sum of taxamount
                // over summary rows whose taxmethodtype is listed for that type. For example, type
                // "5" counts methods "4" and "5". Total income sums taxamount over all summary
                // rows.
                String jxType = getType(dynamicObject);
                this.getModel().setValue("type",jxType,index);

                BigDecimal projectamount = incomeSummary.stream().filter(s -> getMapItems(jxType).contains(s.getString("taxmethodtype")))
                        .map(s -> s.getBigDecimal("taxamount")).reduce(BigDecimal.ZERO,BigDecimal::add);
                this.getModel().setValue("projectamount",projectamount,index);

                BigDecimal sumincome = incomeSummary.stream().map(s -> s.getBigDecimal("taxamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                this.getModel().setValue("sumincome",sumincome,index);

                BigDecimal rate = getRate(projectamount, sumincome);
                this.getModel().setValue("rate",rate,index);

                // Same product as setAllocateamount, taken from the bill's signamount rather than
                // from the grid.
                this.getModel().setValue("allocateamount",dynamicObject.getBigDecimal("signamount").multiply(rate),index);

            }
            index+=1;
        }
        model.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * Project type "4" picks the type by entry seq: 1 gives "2", 2 gives "5", and any other seq
     * gives null. Project type "3" gives "5", "2" gives "2", and any other project type keeps the
     * entry's stored type.
     */
    private String getType(DynamicObject dynamicObject) {
        String projecttype = dynamicObject.getString("projecttype");
        if ("4".equals(projecttype)){
            return getRowType(dynamicObject.getInt("seq"));
        }else if ("3".equals(projecttype)){
            return "5";
        }else if ("2".equals(projecttype)){
            return "2";
        }
        return dynamicObject.getString("type");

    }
    private String getRowType(int seq){
        Map<Integer, String> rowMap = new HashMap<>();
        rowMap.put(1,"2");
        rowMap.put(2,"5");
        return rowMap.get(seq);
    }

    /**
     * A policy confirmation is looked up for the bill's org with report period equal to the
     * transfer date, status not "0" and draftpurpose "nssb". Summary rows are then read for the
     * org and the transfer month. When no confirmation exists, runTask is called before that same
     * read.
     */
    private DynamicObjectCollection getIncomeSummary(DynamicObject dynamicObject) {
        QFilter f1 = new QFilter("orgid", "=", dynamicObject.get("org"));
        QFilter f2 = new QFilter("status", "!=", "0");
        QFilter f3 = new QFilter("reportperiod", "=", dynamicObject.getDate("transferdate"));
        QFilter f4 = new QFilter("draftpurpose", "=", "nssb");
        DynamicObject tcvatPolicyConfirm = QueryServiceHelper.queryOne("tcvat_policy_confirm", " * ", new QFilter[]{f1, f3, f2, f4});

        DynamicObjectCollection summarys = new DynamicObjectCollection();
        QFilter f5 = new QFilter("taxperiod", "=", DateUtils.formatMonth(dynamicObject.getDate("transferdate")));
        QFilter f6 = new QFilter("org", "=", dynamicObject.get("org"));
        if (tcvatPolicyConfirm!= null){
            summarys = QueryServiceHelper.query("tcvat_account_summary", "taxamount,taxmethodtype", new QFilter[]{f6,f5});
        }else{
            runTask(dynamicObject);
            summarys =  QueryServiceHelper.query("tcvat_account_summary", "taxamount,taxmethodtype", new QFilter[]{f6,f5});
        }

        return summarys;
    }

    /**
     * Sends the org, the first and last day of the transfer month as yyyy-MM-dd, the month as
     * taxperiod and the current request context to RunEngineService.execute in tcvat. Any
     * exception is only logged by its message, so the summary read that follows still runs; with
     * no rows, both incomes are zero and the rate is 0.
     */
    private void runTask(DynamicObject dynamicObject) {
        Map<String, Object> params = new HashMap<>();
        try {
            Date date = dynamicObject.getDate("transferdate");
            String firstDateOfMonthStr = DateUtils.getFirstDateOfMonthStr(date, "yyyy-MM-dd");
            String lastDateOfMonthStr = DateUtils.getLastDateOfMonthStr(date, "yyyy-MM-dd");
            params.put("org",dynamicObject.getString("org"));
            params.put("startDate",firstDateOfMonthStr);
            params.put("endDate",lastDateOfMonthStr);
            params.put("taxperiod",DateUtils.formatMonth(date));
            params.put("requestcontext", RequestContext.getOrCreate());
            DispatchServiceHelper.invokeBizService("taxc", "tcvat", "RunEngineService", "execute", new Object[]{params});
        }catch (Exception ex){
            logger.error(ex.getMessage());

        }

    }

    /**
     * Same four-decimal, half-up division as setRateValue but without its upper bound of 1, so
     * values loaded at bind time are not limited.
     */
    private BigDecimal getRate(BigDecimal projectamount, BigDecimal sumincome) {
        if (sumincome.compareTo(BigDecimal.ZERO) == 0){
            return BigDecimal.ZERO;
        }else {
            return projectamount.divide(sumincome, 4, BigDecimal.ROUND_HALF_UP);
        }

    }

    /**
     * Splits the comma-separated taxmethodtype codes mapped to a row type; a type with no entry or
     * a blank entry gives an empty list, and project income then sums to zero.
     */
    private List getMapItems(String type){
        String list = mapper.get(type);
        if (StringUtil.isBlank(list)){
            return Lists.newArrayList();
        }else {
            return Arrays.stream(mapper.get(type).split(",")).collect(Collectors.toList());
        }

    }

    /**
     * Writes the first changed row's previous value back to the changed field.
     */
    private void rollbackPropertyChange(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        ChangeData[] changeSet = args.getChangeSet();
        int rowIndex = changeSet[0].getRowIndex();
        Object oldValue = changeSet[0].getOldValue();
        this.getModel().setValue(name, oldValue, rowIndex);
    }
}
