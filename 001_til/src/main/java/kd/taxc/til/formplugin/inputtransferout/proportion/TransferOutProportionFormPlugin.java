/*
 * Drives the proportion-apportionment bill form. It picks a default account org for the chosen tax
 * org and date, restricts the account-org picker to the same relation list, and fills
 * unablededucttax, totalsales and projectsales from the remote TransferOutProportionService.
 * Creating the bill, a successful reset, switching off manual registration, or changing the org,
 * date or type all rerun that calculation through preRunDraf, which first gathers income from
 * account summaries or the income engine. On save it checks the tax org and copies the cached
 * callback list for the bill number into callbackinfo.
 */
package kd.taxc.til.formplugin.inputtransferout.proportion;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;

/**
 * 进项转出比例分摊单表单插件
 **/
public class TransferOutProportionFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private static Log logger = LogFactory.getLog(TransferOutProportionFormPlugin.class);

    InvoiceCallBackInfoService invoiceCallBackInfoService = new InvoiceCallBackInfoService();

    private static final String ORG = "org";

    private static final String ACCOUNT_ORG = "accountorg";

    private static final String TRANSFER_OUT_DATE = "transferoutdate";

    /**
     * 简易征收的计税方法类型
     */
    private static final Set<String> TAX_METHOD_JYZS = new HashSet<String>() {{
        // Each account-summary row's taxmethodtype is compared with this set; a match adds that
        // row's taxamount to jyzstaxamount.
        add("4");
        add("5");
    }};

    @Override
    public void registerListener(EventObject e) {
        // Opening the account-org F7 calls beforeF7Select on this plugin, which filters the list.
        BasedataEdit accountOrgEdit = this.getControl(ACCOUNT_ORG);
        accountOrgEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // setAccountOrg runs before the date is moved to the first of its month, so the relation
        // lookup sees the date as created; the draft runs only when an org is present and passes
        // the check.
        boolean success = setAccountOrg();
        getModel().setValue(TRANSFER_OUT_DATE, DateUtils.getFirstDateOfMonth((Date) getModel().getValue(TRANSFER_OUT_DATE)));
        if (success) {
            preRunDraf();
        }
    }

    /**
     * 设置默认纳税组织
     */
    private boolean setAccountOrg() {
        // 获取税务组织
        DynamicObject taxOrg = (DynamicObject) getModel().getValue(ORG);
        // With no tax org there is nothing to look up, so the user is told to pick one and no
        // draft is run.
        if (ObjectUtils.isEmpty(taxOrg)) {
            // 请先选择税务组织
            getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织", "PrepayApplicationFormPlugin_0", "taxc-tcvat", new Object[0]));
            return false;
        }

        DynamicObject org = (DynamicObject) getModel().getValue(ORG);
        String orgid = org.getString("id");
        TaxAppEnum taxAppEnum = TaxAppEnum.getEnumInstanceByAppid("tcvat");
        Boolean checkResult = OrgCheckUtil.withoutLicenseCheck(getView(), orgid,"tcvat",taxAppEnum != null ? taxAppEnum.getCategoryCode() : null);
        // A true result from withoutLicenseCheck clears the org and returns false, so
        // afterCreateNewData skips the calculation.
        if (checkResult) {
            getModel().setValue(ORG, null);
            return false;
        }
        // 获取转出税期
        Date transferOuDate = (Date) getModel().getValue(TRANSFER_OUT_DATE);
        List<Long> accountOrgIdList = getAccountOrgIdList(taxOrg.getLong("id"), transferOuDate);
        // 设置纳税组织第一条
        getModel().setValue(ACCOUNT_ORG, accountOrgIdList.size() > 0 ? accountOrgIdList.get(0) : taxOrg.getLong("id"));
        return true;
    }

    private List<Long> getAccountOrgIdList(Long taxorg, Date transferOuDate) {
        // 调用缴纳主体接口
        List<Long> resultList = (List<Long>) DispatchServiceHelper.invokeBizService(
                "taxc", "tctb", "TaxOrgTakeRelationService", "getOrgTakeRelation", new Object[]{
                        Collections.singletonList(taxorg), transferOuDate, transferOuDate});
        return resultList;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if (ACCOUNT_ORG.equals(name)) {
            setAccountOrgFilter(evt);
        }
    }

    private void setAccountOrgFilter(BeforeF7SelectEvent evt) {

        // 获取税务组织
        DynamicObject taxOrg = (DynamicObject) getModel().getValue(ORG);
        if (ObjectUtils.isEmpty(taxOrg)) {
            // 请先选择税务组织
            getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织", "PrepayApplicationFormPlugin_0", "taxc-tcvat", new Object[0]));
            // Cancelling stops the picker from opening when there is no tax org to filter by.
            evt.setCancel(true);
            return;
        }
        // 获取转出月份
        Date transferOuDate = (Date) getModel().getValue(TRANSFER_OUT_DATE);
        List<Long> accountOrgIdList = getAccountOrgIdList(taxOrg.getLong("id"), transferOuDate);
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        // Limits the picker to the same ids setAccountOrg chose from, so only an org related for
        // that date can be picked.
        QFilter filter = new QFilter("id", QCP.in, accountOrgIdList);
        formShowParameter.getListFilterParameter().setFilter(filter);
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String itemKey = afterDoOperationEventArgs.getOperateKey();
        if ("reset".equals(itemKey)) {
            OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
            // Only a successful reset refreshes the figures: a manual bill has its three amounts
            // zeroed, and any other bill is recalculated.
            if (opResult != null && opResult.isSuccess()) {
                Boolean manualregiste = (Boolean) getModel().getValue("manualregiste");
                if (manualregiste) {
                    getModel().setValue("unablededucttax", BigDecimal.ZERO);
                    getModel().setValue("totalsales", BigDecimal.ZERO);
                    getModel().setValue("projectsales", BigDecimal.ZERO);
                } else {
                    preRunDraf();
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String itemKey = source.getOperateKey();
        // 保存时进行主体判断
        if ("save".equals(itemKey)) {
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            // Saving is cancelled with an error when the org is not a valid tax main; with no org
            // the check is skipped.
            if (org != null && !TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).getData()) {
                //当前税务组织未审核或不可用，无法执行当前操作。
                this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "NcpJsdkFormPlugin_19", "taxc-til", new Object[0]));
                args.setCancel(true);
            }
            String billno = (String) getModel().getValue("billno");
            IAppCache cache = AppCache.get("tcvat");
            // The tcvat app cache holds a callback list per bill number, which preRunDraf clears
            // before each remote calculation; when one is present it is stored as JSON in
            // callbackinfo, which InvoiceCallBackInfoService parses.
            List<Map<String, Object>> list = (List<Map<String, Object>>) cache.get(billno, List.class);
            if (list != null) {
                String callbackinfo = SerializationUtils.toJsonString(list);
                getModel().setValue("callbackinfo", callbackinfo);
            }
        }
    }

    /**
     * 预执行计算草稿
     */
    private void preRunDraf() {
        // Collects the org, month bounds, related account orgs, transfer-out type and income into
        // params, calls TransferOutProportionService.getAmount and copies its three results into
        // the form. Any exception, including one from a missing org or transfer-out type, is only
        // logged and leaves the fields as they were.
        Map<String, Object> params = new HashMap<>();
        try {
            DynamicObject org = (DynamicObject) getModel().getValue(ORG);
            Date date = (Date) getModel().getValue(TRANSFER_OUT_DATE);
            // For any date, startDate and endDate are the first and last day of that month as
            // yyyy-MM-dd, and taxperiod is its formatted month.
            String firstDateOfMonthStr = DateUtils.getFirstDateOfMonthStr(date, "yyyy-MM-dd");
            String lastDateOfMonthStr = DateUtils.getLastDateOfMonthStr(date, "yyyy-MM-dd");
            List<Long> accountOrgIdList = getAccountOrgIdList(org.getLong("id"), date);
            params.put("ybnsrOrgRelation", accountOrgIdList);
            params.put("org", org.getString("id"));
            params.put("startDate", firstDateOfMonthStr);
            params.put("endDate", lastDateOfMonthStr);
            params.put("taxperiod", DateUtils.formatMonth(date));
            params.put("requestcontext", RequestContext.getOrCreate());
            // 进项转出类型
            String transferOutType = ((DynamicObject) getModel().getValue("transferouttype")).getString("number");
            params.put("transferouttype", transferOutType);
            // 查询收入数据
            Map<String, BigDecimal> incomeAmountMap = queryIncomeDraft(params);
            params.put("incomeamount", incomeAmountMap);
            String billno = (String) getModel().getValue("billno");
            params.put("billno", billno);
            // 清空缓存
            IAppCache cache = AppCache.get("tcvat");
            // The entry for this bill number is removed before the call, so an older callback list
            // cannot carry over into a later save.
            cache.remove(billno);
            logger.info("进项转出比例分摊参数" + params);
            Map<String, BigDecimal> result = (Map<String, BigDecimal>) DispatchServiceHelper.invokeBizService("taxc", "tcvat",
                    "TransferOutProportionService", "getAmount", new Object[]{params});
            logger.info("进项转出比例分摊结算结果" + result);
            getModel().setValue("unablededucttax", result.get("unablededucttax"));
            getModel().setValue("totalsales", result.get("totalsales"));
            getModel().setValue("projectsales", result.get("projectsales"));
        } catch (Exception ex) {
            logger.error("进项转出比例分摊异常" + ex);
        }
    }

    /**
     * 查询收入的方法
     *
     * @param params
     */
    private Map<String, BigDecimal> queryIncomeDraft(Map<String, Object> params) {
        Map<String, BigDecimal> resultMap = new HashMap<>(8);
        DynamicObject org = (DynamicObject) getModel().getValue(ORG);
        Date date = (Date) getModel().getValue(TRANSFER_OUT_DATE);
        String transferouttype = (String) params.get("transferouttype");
        // 查询分摊规则
        List<DynamicObject> apportionRuleList = RuleUtils.getSharingAndOrgRules(org.getLong("id"), RuleTypeEnum.APPORTION, "ybnsr", "nssb").get(RuleTypeEnum.APPORTION);
        // 按进项转出类型匹配规则
        DynamicObject resultRule = null;
        // The first apportion rule whose wfhfzclx equals the bill's transfer-out type number wins;
        // with no match an empty map is returned and getAmount gets no income.
        for (DynamicObject rule : apportionRuleList) {
            String transferOutType = rule.getString("wfhfzclx");
            if (transferOutType.equals(transferouttype)) {
                resultRule = rule;
                break;
            }
        }
        if (null == resultRule) {
            return resultMap;
        }
        boolean taxAmountFromIncomeDraft = resultRule.getBoolean("isfromdraft1");
        // The project-sales flag depends on the rule's type: isfromdraft12 for type "1" and
        // isfromdraft11 for every other type.
        boolean projectSalesFromIncomeDraft = resultRule.getBoolean("1".equals(resultRule.getString("wfhfzclx")) ? "isfromdraft12" : "isfromdraft11");
        // Income is fetched only if the rule takes tax amount or project sales from the income
        // draft; otherwise the map stays empty.
        if (taxAmountFromIncomeDraft || projectSalesFromIncomeDraft) {
            // 按税期查询台账汇总
            QFilter orgFilter = new QFilter("org", QCP.equals, org.getLong("id"));
            // The last day of the month formatted as yyyy-MM is just the bill's month, and it is
            // matched against taxperiod.
            QFilter taxPeriodFilter = new QFilter("taxperiod", QCP.equals, DateUtils.getLastDateOfMonthStr(date, "yyyy-MM"));
            DynamicObject[] genericObjects = BusinessDataServiceHelper.load("tcvat_account_summary",
                    MetadataUtil.getAllSubFieldString("tcvat_account_summary"),
                    new QFilter[]{orgFilter, taxPeriodFilter});
            // With no summary rows for the org and month, the remote income engine computes the
            // map from params instead.
            if (genericObjects.length > 0) {
                // 计税金额合集
                BigDecimal taxAmount = BigDecimal.ZERO;
                // 计税金额简易征收合计
                BigDecimal jyzsTaxAmount = BigDecimal.ZERO;
                // 计税金额免税合计
                BigDecimal msTaxAmount = BigDecimal.ZERO;
                // Every row adds to taxamount; rows of method 4 or 5 also add to jyzstaxamount,
                // and rows of method 3 add to mstaxamount. For example, rows (4, 100), (3, 50) and
                // (1, 30) give 180, 100 and 50.
                for (DynamicObject object : genericObjects) {
                    taxAmount = taxAmount.add(object.getBigDecimal("taxamount"));
                    if (TAX_METHOD_JYZS.contains(object.getString("taxmethodtype"))) {
                        jyzsTaxAmount = jyzsTaxAmount.add(object.getBigDecimal("taxamount"));
                    }
                    if ("3".equals(object.getString("taxmethodtype"))) {
                        msTaxAmount = msTaxAmount.add(object.getBigDecimal("taxamount"));
                    }
                }
                resultMap.put("taxamount", taxAmount);
                resultMap.put("jyzstaxamount", jyzsTaxAmount);
                resultMap.put("mstaxamount", msTaxAmount);
            } else {
                // 无台账汇总时调用收入引擎计算
                resultMap = (Map<String, BigDecimal>) DispatchServiceHelper.invokeBizService("taxc", "tcvat",
                        "IncomeEngineService", "execute", new Object[]{params});
            }
        }
        return resultMap;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change-set entry is read, giving the new value of the field that fired.
        Object newValue = e.getChangeSet()[0].getNewValue();
        // Switching manual registration off recalculates the figures; switching it on leaves them
        // for the user to enter.
        if (name.equals("manualregiste") && !(Boolean) newValue) {
            preRunDraf();
        }
        if (name.equals(ORG) || name.equals(TRANSFER_OUT_DATE) || name.equals("transferouttype")) {
            Boolean manualregiste = (Boolean) getModel().getValue("manualregiste");
            // Manual bills keep their user-entered figures, so changes to org, date or type do not
            // overwrite them.
            if (manualregiste) {
                return;
            }
            if (name.equals(TRANSFER_OUT_DATE)) {
                // The chosen date is moved to the first of its month before the draft reruns.
                getModel().setValue(TRANSFER_OUT_DATE, DateUtils.getFirstDateOfMonth((Date) newValue));
            }
            preRunDraf();
        }
    }
}
