/*
 * Registers a manual input-tax transfer-out bill from a dialog. When the dialog opens, it picks a
 * default tax organization. If the current organization is a tax organization, it is used only
 * when the user holds the checked permission. If it is an accounting organization, its related tax
 * organization is used, with a permitted default as the fallback. Any other organization gets the
 * permitted default. On OK, the organization, its tax-main status and the absence of a declaration
 * for the transfer month are checked in turn. Only then is a bill with entry rows built and saved,
 * the parent list refreshed and the dialog closed. The organization picker is limited to
 * organizations the user is permitted to see.
 */
package kd.taxc.til.formplugin.tio;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.til.formplugin.tio.enums.InvoiceSignTypeEnum;
import kd.taxc.til.formplugin.utils.SbbQueryUtils;

public class IntransferOutHandDialogPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final String BTN_OK = "btnok";
    @Override
    public void initialize() {
        super.initialize();
        // Registering this plugin on the org field makes every open of its picker pass through
        // beforeF7Select, where the permission filter is applied.
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);
    }

    @Override
    public void registerListener(EventObject e) {

        //为页面增加点击事件
        this.addClickListeners(new String[]{BTN_OK});
    }

    public void afterCreateNewData(EventObject e){
        long bizUnitOrgId = RequestContext.get().getOrgId();
        if (isTaxOrg(bizUnitOrgId)) {
            //当前组织为税务组织，上下文有组织，判断当前组织是否有权限
            Integer cbhsPermission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), bizUnitOrgId, "til", "til_in_transfer_out_bill", "2+/L8/818OJN");
            getModel().setValue("org", cbhsPermission == 1 ? bizUnitOrgId : 0L);
            if (cbhsPermission == 0){
                this.getView().showErrorNotification(ResManager.loadKDString("未找到可用的税务组织。", "IntransferOutHandDialogPlugin_3", "taxc-til-formplugin", new Object[0]));
            }
        } else {
            //当前组织为财务组织
            if (isAccountOrg(bizUnitOrgId)) {
                // A related tax organization wins; when no relation is found, the permitted
                // default is used instead.
                Long relationTaxOrg = findByOrgRelation(bizUnitOrgId);
                getModel().setValue("org", relationTaxOrg != null ? relationTaxOrg : getDefaultOrgId());
            } else {
                //非财务组织及税务组织
                getModel().setValue("org", getDefaultOrgId());
            }
            // Checked only on this branch; the tax-organization branch reports its own failure
            // above.
            if(getModel().getValue("org") == null){
                this.getView().showErrorNotification(ResManager.loadKDString("未找到可用的税务组织。", "IntransferOutHandDialogPlugin_3", "taxc-til-formplugin", new Object[0]));
            }
        }
    }
    private boolean isAccountOrg(long bizUnitOrgId) {
        // True only when a bos_org row has this id and its accounting flag is set.
        return QueryServiceHelper.exists("bos_org", new QFilter[]{new QFilter("id", "=", bizUnitOrgId), new QFilter("fisaccounting", "=", true)});
    }

    private boolean isTaxOrg(long bizUnitOrgId) {
        return QueryServiceHelper.exists("bos_org",
                new QFilter[] { new QFilter("id", "=", bizUnitOrgId), new QFilter("fistax", "=", true) });
    }

    // 获取对应的税务组织ID
    private Long findByOrgRelation(long bizUnitOrgId) {
        // The orgunit2tax relation type is looked up by its number, and its id then selects
        // relations starting from this organization. When several target organizations exist, the
        // first returned one is taken; when none exist, null is returned.
        QFilter[] typeFilter = {new QFilter("number", "=", "orgunit2tax")};
        DynamicObject relationtype = QueryServiceHelper.queryOne("bos_org_typerelation", "id,number", typeFilter);
        QFilter[] orgFilter = {new QFilter("typerelation", "=", relationtype.getLong("id"))
                .and("fromorg", "=", bizUnitOrgId)};
        DynamicObjectCollection toorgs = QueryServiceHelper.query("bos_org_orgrelation", "toorg", orgFilter);
        return CollectionUtils.isEmpty(toorgs) ? null : toorgs.get(0).getLong("toorg");
    }


    private Long getDefaultOrgId() {
        // 获取税组织列表
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(getView().getParentView());
        // Permitted organizations come from the parent view's context, and the tree query turns
        // them into the candidate list that setDefaultOrg chooses from, with the current
        // organization id passed as the preferred choice.
        DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, true);
        Long orgId = OrgCheckUtil.setDefaultOrg(null, RequestContext.get().getOrgId(), col);
        // A null choice becomes 0L, so callers always receive a number.
        return orgId != null ? orgId : 0L;
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        // Checks run in order (organization present, tax main data usable, no declaration for the
        // month), and each failure shows a notice and keeps the dialog open.
        if (BTN_OK.equals(control.getKey())) {
            //生成成功，关闭当前弹窗界面，刷新父界面
            DynamicObject org = (DynamicObject)getModel().getValue("org");
            if(org == null){
                this.getView().showErrorNotification(ResManager.loadKDString("税务组织不能为空。", "IntransferOutHandDialogPlugin_2", "taxc-til-formplugin", new Object[0]));
                return;
            }
            // The organization id is passed to the tax-main service, and the Boolean in its result
            // decides whether the operation may continue.
            if(!TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).getData()){
                this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "NcpJsdkFormPlugin_19", "taxc-til", new Object[0]));
                return;
            }
            Long orgid= org.getLong("id");
            Date transferdate = (Date) this.getModel().getValue("transferdate");
            //校验是否存在已申报记录
            if(SbbQueryUtils.existsSbb(orgid, transferdate)){
                // Year and month of the chosen date fill the %1$s and %2$s slots of the message,
                // so the user sees which tax period already has a declaration.
                int yearOfDate = DateUtils.getYearOfDate(transferdate);
                int monthOfDate = DateUtils.getMonthOfDate(transferdate);
                this.getView().showErrorNotification(ResManager.loadKDString(String.format("当前选中的“转出所属税期%1$s年%2$s月”已存在申报记录，请重新选择。",yearOfDate,monthOfDate), "IntransferOutHandDialogPlugin_1", "taxc-til-formplugin", new Object[0]));
                return;
            }
            // Saving happens before the refresh, so the parent list already contains the new bill
            // when it reloads.
            submitClick(orgid);
            IFormView parentView = this.getView().getParentView();
            BillList billList = parentView.getControl("billlistap");
            billList.refresh();//刷新父页面
            this.getView().close();//关闭弹窗
        }
    }

    private void submitClick(Long orgid) {
        //生成抵扣数据
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType("til_in_transfer_out_bill"));
        bill.set("org", this.getModel().getValue("org"));//税务组织
        // The organization is set before numbering, so the bill passed to the code rule already
        // carries it.
        bill.set("billno",getNumber(bill));//单据编号
        BigDecimal signamount = (BigDecimal) this.getModel().getValue("signtaxamount");
        bill.set("signamount",this.getModel().getValue("signtaxamount"));//合计抵扣金额
        String signtype = (String) this.getModel().getValue("signtype");
        bill.set("signtype",signtype);//是否抵扣
        bill.set("projecttype",getProjecttype());//项目类型
        // A signtype of "1" (deduct) gives allocatestate "1"; any other value gives "2".
        bill.set("allocatestate",signtype.equals("1") ? "1":"2");//分配状态
        // The stored tax period is the first day of the chosen date's month, so any day picked
        // within a month yields the same period value.
        bill.set("transferdate", DateUtils.getFirstDateOfMonth((Date) this.getModel().getValue("transferdate")));//转出所属税期
        bill.set("datasource","2");//来源
        bill.set("billstatus","C");//单据状态
        bill.set("mark",this.getModel().getValue("mark"));//业务说明
        // Manually registered bills have no source invoice, so the invoice code and number are
        // stored as empty strings.
        bill.set("invoicecode","");
        bill.set("invoiceno","");
        bill.set("modifier", RequestContext.get().getUserId());
        bill.set("modifytime",new Date());
        bill.set("invoicesigntype", InvoiceSignTypeEnum.manualsign.getType());
        bill.set("checkorg",this.getModel().getValue("checkorg"));//核算组织
        //增加抵扣数据
        DynamicObjectCollection subTable = bill.getDynamicObjectCollection("entryentity");
        // The entry rows are added to the bill's own collection before the single save, so the
        // header and rows are persisted together.
        createSubTable(signamount,signtype,getProjecttype(),subTable);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("登记成功", "IntransferOutHandDialogPlugin_4", "taxc-til-formplugin", new Object[0]));
    }

    private String getProjecttype() {
        String signtype= (String) this.getModel().getValue("signtype");//是否抵扣(0-否,1-是)
        //抵扣时项目类型固定为1，否则取页面选择的项目类型
        return  "1".equals(signtype) ? "1" : (String) this.getModel().getValue("projecttype");
    }

    private String getNumber(DynamicObject bill) {
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);return codeRuleService.getNumber("til_in_transfer_out_bill", bill, (String) null);
    }

    private void createSubTable(BigDecimal signamount, String signtype,String projecttype, DynamicObjectCollection subTable) {
        //在抵扣时间表中增加数据
        BigDecimal amount =  signtype.equals("1") ? signamount : BigDecimal.ZERO;
        // Project type "4" gets two placeholder rows with seq 1 and 2, each holding the same
        // amount; types "2" and "3" get one placeholder row; any other type gets one row with the
        // dialog's business type. For example, signtype "0" with type "4" gives two rows of amount
        // 0.
        if("4".equals(projecttype)){
            createRow(subTable,"——",amount, 1);
            createRow(subTable,"——",amount, 2);
        }else if("3".equals(projecttype) || "2".equals(projecttype)){
            createRow(subTable,"——",amount, 1);
        }else{
            createRow(subTable,(String)this.getModel().getValue("type"),amount, 1);
        }
    }

    private void createRow(DynamicObjectCollection subTable, String type,BigDecimal amount , int seq){
        // addNew appends the row to the bill's collection, so seq is set explicitly rather than
        // taken from its position.
        DynamicObject row = subTable.addNew();
        row.set("type",type);//业务类型
        row.set("amount",amount);//抵扣金额
        row.set("seq",seq);//序号
    }

    /**
     * 税务组织按权限添加过滤
     * @param beforeF7SelectEvent
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The cast expects the picker to open as a list form, whose filter parameter is changed in
        // place.
        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
        if(beforeF7SelectEvent.getProperty().getName().equals("org")){
            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs("tcvat", "til_in_transfer_out_bill", "47150e89000000ac");
            // A filter is added only when a permission result exists, it is not all-organization,
            // and its list is non-empty; with all-organization permission the picker stays
            // unfiltered.
            if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm() && EmptyCheckUtils.isNotEmpty(hasPermOrgResult
                    .getHasPermOrgs())) {
                listFilterParameter.setFilter(new QFilter("id", "in", hasPermOrgResult.getHasPermOrgs()));
            }
        }
    }
}
