/*
 * Drives an input-VAT transfer-out summary board for one organization. On new data or a refresh
 * click, initOrg picks a permitted org. loadInitData then derives the tax period, fills the
 * current-month cards and a six-month trend chart through setJXZCCard, sets the period range
 * fields, and finally fills a per-type breakdown table through loadRightData. Changing the org
 * reruns the whole load, while changing either period field reloads only the table. The page cache
 * key "refresh" is set to "1" while code writes the range fields, so that propertyChanged skips
 * its range check during that time.
 */
package kd.taxc.til.formplugin.total;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.address.RegisterAddressUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.til.formplugin.entity.IncomeDeduction;
import kd.taxc.til.formplugin.entity.IncomeOutTjDeduction;
import kd.taxc.til.formplugin.helper.IncomeOutTotalChartHelper;

import org.apache.commons.collections.CollectionUtils;

public class TilInvoiceOutTotalPlugin  extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static String QUERYMORE = "querymore";
    private static final String ENTRYENTITY = "entryentity";

    private static final String TIL_JXDK_QUERY_MORE = "til_jxdk_query_more";
    private static final String TIL_IN_TRANSFER_OUT_BILL = "til_in_transfer_out_bill";
    /**
     * Static map, so it is shared by every open page in the JVM and keyed by page id.
     * showMoreDetails reads this page's entry, and beforeClosed removes it so that closed pages do
     * not stay in the map.
     */
    private static Map<String, List<IncomeDeduction>> cacheIncomeDeductionMap = new HashMap<>(16);

    @Override
    public void afterCreateNewData(EventObject e){
        // The org must be chosen first, because loadInitData returns at once when the org field is
        // empty.
        initOrg();
        loadInitData();
    }

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners(new String[]{"toolbarap"});
        /**
         * 组织过滤
         */
        BasedataEdit org = this.getControl("org");
        // The F7 listener restricts the org picker to permitted orgs, as set up in beforeF7Select.
        org.addBeforeF7SelectListener(this);
        this.addClickListeners(QUERYMORE);
    }

    private void loadInitData(){
        //获取组织
        if (this.getView().getModel().getValue("org") == null) {
            return;
        }
        // Reads the id from the org DynamicObject as a string and parses it, so a non-numeric id
        // would throw NumberFormatException.
        Long orgid = Long.parseLong(((DynamicObject) this.getView().getModel().getValue("org")).getString("id"));
        Date now = new Date();
        int month = DateUtils.getMonthOfDate(now);
        int year = DateUtils.getYearOfDate(now);
        Date endDate = null;
        // If the org lacks registration data, the error is shown as a notification and the board
        // is left unloaded.
        try {
            endDate = RegisterAddressUtil.findZZSMonthApplyEndDate(orgid);
        } catch (KDBizException e) {
            this.getView().showErrorNotification(e.getMessage());
            return;
        }
        // With no end date, the label still shows the current year and month, and then a business
        // exception stops the load.
        if (null == endDate) {
            Label sqbdlable = this.getControl("ljzclable");
            sqbdlable.setText(String.format(ResManager.loadKDString("%1$s年%2$s月税期进行转出情况", "TilOperatePlugin_37", "taxc-til-formplugin", new Object[0]), year, month));
            throw new KDBizException(ResManager.loadKDString("请完善组织信息","TioCheckCertListPlugin_20","taxc-til-formplugin",new Object[]{}));
        }
        // Both dates are cut to the start of their day. When the end date is today or earlier, the
        // board moves back one month, and month 1 wraps to month 12 of the previous year.
        if (DateUtils.getDayFirst(endDate).compareTo(DateUtils.getDayFirst(now)) <= 0) {
            if (--month == 0) {
                month = 12;
                year--;
            }
        }
        Label sqbdlable = this.getControl("ljzclable");
        sqbdlable.setText(String.format(ResManager.loadKDString("%1$s年%2$s月税期进行转出情况", "TilOperatePlugin_37", "taxc-til-formplugin", new Object[0]), year, month));
        //初始化税期范围
        String months = StringUtil.fillCharAtLeft(month, 2, '0');
        String taxperiod = Stream.of(year, months).map(v -> String.valueOf(v)).collect(Collectors.joining("-"));
        // 进项转出卡片
        this.initThreeCard(DateUtils.stringToDate(taxperiod, "yyyy-MM"),orgid);
        // Runs after the cards, and sets the range fields to the first and last day of the chosen
        // month before loadRightData reads them.
        setZCSSDate(DateUtils.stringToDate(taxperiod, "yyyy-MM"));
        // 初始刷新右侧表格
        this.loadRightData(orgid);

    }

    /**
     * Builds the per-type breakdown for the range in the two period fields. It matches bills whose
     * transferdate equals the first day of any month in the range, so a transferdate on another
     * day of the month is not counted. Every entry amount is summed into one total, and each type
     * code from 2 to 11 gets its own sum.
     */
    private void loadRightData(Long orgid){
        Date zcssqDate = (Date)this.getView().getModel().getValue("zcssdateq");
        Date zcsszDate = (Date)this.getView().getModel().getValue("zcssdatez");
        List<String> monthList = DateUtils.getMonthBetween(zcssqDate, zcsszDate);
        List<Date> monthDateList = monthList.stream().map(s->DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(s,"yyyy-MM"))).collect(Collectors.toList());
        List<QFilter> qFilters = new ArrayList<>(16);
        QFilter orgFilter = new QFilter("org", "=", orgid);
        qFilters.add(orgFilter);
        QFilter transferdateQFilter = new QFilter("transferdate", "in", monthDateList);
        qFilters.add(transferdateQFilter);
        DynamicObjectCollection inputdynamicObjects = QueryServiceHelper.query(TIL_IN_TRANSFER_OUT_BILL, "entryentity.type as type,entryentity.amount as amount", qFilters.toArray(new QFilter[0]));
        BigDecimal totalAmount = inputdynamicObjects.stream().map(s -> s.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        List<IncomeOutTjDeduction> outList = new ArrayList<>(16);
        // Always produces ten rows, one per type code from 2 to 11, including types with a zero
        // amount. Entry rows with any other type code add to the total but get no row.
        for(int i=2;i<=11;i++){
            int finalI = i;
            BigDecimal jxzcAmount = inputdynamicObjects.stream().filter(a-> String.valueOf(finalI).equals(a.getString("type"))).map(s -> s.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            outList.add(new IncomeOutTjDeduction(i+"",BigDecimal.ZERO,jxzcAmount));
        }
        // Sorts by amount from high to low. Collections.sort is stable, so types with equal
        // amounts keep their ascending code order.
        Collections.sort(outList, new Comparator<IncomeOutTjDeduction>() {
            @Override
            public int compare(IncomeOutTjDeduction entry1,IncomeOutTjDeduction entry2) {
                return entry2.getJxzckse().compareTo(entry1.getJxzckse());
            }
        });
        Iterator<IncomeOutTjDeduction> its = outList.iterator();
        while (its.hasNext()){
            IncomeOutTjDeduction out = its.next();
            // Zero amounts get a zero share without dividing, which also avoids a division by a
            // zero total when there are no rows.
            if(out.getJxzckse().compareTo(BigDecimal.ZERO) == 0){
                out.setJxzcScale(new BigDecimal("0.0000000"));
            }else {
                // The share is rounded to six decimals, half up. For example, 250 out of a total
                // of 1000 gives 0.250000.
                out.setJxzcScale(out.getJxzckse().divide(totalAmount,6,BigDecimal.ROUND_HALF_UP));
            }
        }
        // Clears the old rows, then adds the new rows between beginInit and endInit, and pushes
        // the grid to the client with updateView.
        this.getModel().deleteEntryData("entryentity");
        if(CollectionUtils.isNotEmpty(outList)){
            getModel().beginInit();
            for(IncomeOutTjDeduction entry : outList){
                int row = getModel().createNewEntryRow(ENTRYENTITY);
                this.getModel().setValue("jxzclx", entry.getJxzcType(), row);
                this.getModel().setValue("jxzcse", entry.getJxzckse(), row);
                this.getModel().setValue("bili", entry.getJxzcScale(), row);
            }
            getModel().endInit();
            this.getView().updateView(ENTRYENTITY);
        }
    }

    /**
     * Surrounds the two setValue calls with refresh "1" and then "0", so the propertyChanged
     * events they raise skip the start-before-end check.
     */
    private void setZCSSDate(Date date) {

        this.getPageCache().put("refresh", "1");

        this.getView().getModel().setValue("zcssdateq", DateUtils.getFirstDateOfMonth(date));
        this.getView().getModel().setValue("zcssdatez", DateUtils.getLastDateOfMonth2(date));


        this.getPageCache().put("refresh", "0");
    }

    private void initThreeCard(Date date,Long orgid) {
        // 做进项转出卡片
        this.setJXZCCard(date,orgid);
    }

    /**
     * Labels the x-axis with the six months from five months before date up to date. totalzcseList
     * must hold six values in the same oldest-first order.
     */
    private void showCustomChart(Date date,List<BigDecimal> totalzcseList) {
        Date sixBeforeDate = DateUtils.addMonth(date, -5);
        List<String> monthList = DateUtils.getMonthBetween(sixBeforeDate, date);
        PointLineChart customchart = this.getMainChart();
        customchart.clearData();

        IncomeOutTotalChartHelper incomeOutTotalChartHelper = new IncomeOutTotalChartHelper();
        incomeOutTotalChartHelper.drawChart(customchart, monthList,totalzcseList);
        customchart.setName( new LocaleString(ResManager.loadKDString("进项转出趋势", "TilOperatePlugin_32", "taxc-til-formplugin", new Object[0])) );
        customchart.setTitleAlign(XAlign.center, YAlign.top);
        customchart.setShowTooltip(true);
        customchart.refresh();
    }

    /**
     * Returns true when either date is missing or when start is not after end. Equal dates pass,
     * and only a start later than the end fails.
     */
    private boolean validateDate(Date start, Date end) {
        if (null == start || null == end
                || !start.after(end)) {
            return true;
        }
        return false;
    }

    private PointLineChart getMainChart() {
        return this.getView().getControl("pointlinechartap");
    }
    /**
     * Runs six queries, for the month five months back through the current month, oldest first, to
     * match the month labels of the chart. Each query sums the entry amounts of that month's
     * first-day transferdate. Only the last pass, where i is 0, also fills the card fields. Each
     * monthly total is rounded to two decimals, half up, for the chart.
     */
    private void setJXZCCard(Date date,Long orgid) {
        List<BigDecimal> totalzcseList = new ArrayList<>(16);
        for(int i=5;i>=0;i--){
            List<QFilter> qFilters = new ArrayList<>(16);
            QFilter orgFilter = new QFilter("org", "=", orgid);
            qFilters.add(orgFilter);
            QFilter transferdateQFilter = new QFilter("transferdate", "=", DateUtils.getFirstDateOfMonth(DateUtils.addMonth(date, -i)));
            qFilters.add(transferdateQFilter);
            DynamicObjectCollection inputdynamicObjects = QueryServiceHelper.query(TIL_IN_TRANSFER_OUT_BILL, "signtype,datasource,allocatestate,entryentity.amount as amount", qFilters.toArray(new QFilter[0]));
            BigDecimal totalAmount = inputdynamicObjects.stream().map(s -> s.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            if(i==0){
                BigDecimal zjdjzcAmount = inputdynamicObjects.stream().filter(a->"1".equals(a.getString("signtype"))).map(s -> s.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                // Counts only bills with signtype "2" whose allocatestate is "3". Datasource "1"
                // and "2" are then summed separately for the two source cards.
                BigDecimal djhftzcAmount = inputdynamicObjects.stream().filter(a->"2".equals(a.getString("signtype"))&&"3".equals(a.getString("allocatestate"))).map(s -> s.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal afpdjAmount = inputdynamicObjects.stream().filter(a->"1".equals(a.getString("datasource"))).map(s -> s.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal sgdjAmount = inputdynamicObjects.stream().filter(a->"2".equals(a.getString("datasource"))).map(s -> s.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                this.getView().getModel().setValue("amounttotal", totalAmount);
                this.getView().getModel().setValue("zjdjzcamount", zjdjzcAmount);
                this.getView().getModel().setValue("djhftzcamount", djhftzcAmount);
                this.getView().getModel().setValue("afpdjamount", afpdjAmount);
                this.getView().getModel().setValue("sgdjamount", sgdjAmount);
            }
            totalzcseList.add(totalAmount.setScale(2, BigDecimal.ROUND_HALF_UP));
        }
        this.showCustomChart(date,totalzcseList);
    }

    @Override
    public void initialize() {
    }

    /**
     * Acts only when no org is set. It prefers the current user's org if that org is among the
     * permitted ones, otherwise the first permitted org. With no permitted org, the field stays
     * empty, and loadInitData then leaves the board empty.
     */
    private void initOrg(){
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(this.getView());
        DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, true);
        Object object = this.getModel().getValue("org");
        if (object == null) {
            Long orgId = RequestContext.get().getOrgId();
            if (!kd.bos.orm.util.CollectionUtils.isEmpty(col)) {
                boolean useDefault = false;
                for(DynamicObject obj : col){
                    if(obj.getLong("id") == orgId){
                        this.getModel().setValue("org", orgId);
                        useDefault = true;
                        break;
                    }
                }

                if(!useDefault){
                    this.getModel().setValue("org", col.get(0).get("id"));
                    return ;
                }
                this.getModel().setValue("org", RequestContext.get().getOrgId());
            }

        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if("refresh".equals(itemKey)){
            this.initOrg();
            this.loadInitData();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (QUERYMORE.equals(key)) {
            Date date = DateUtils.addMonth(new Date(), -1);
            String months = StringUtil.fillCharAtLeft(DateUtils.getMonthOfDate(date), 2, '0');
            String taxperiod = Stream.of(DateUtils.getYearOfDate(date), months).map(v -> String.valueOf(v)).collect(Collectors.joining("-"));
            showMoreDetails(taxperiod);
        }
    }

    /**
     * Serializes this page's cached list to JSON under "showData". A missing entry serializes as
     * null. The caption takes the year from characters 0 to 3 and parses the month from character
     * 5 on, so "-03" shows as 3.
     */
    private void showMoreDetails(String taxperiod) {
        FormShowParameter showParameter = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>();
        List<IncomeDeduction> currentIncomeDeductionList = cacheIncomeDeductionMap.get(getView().getPageId());
        customParams.put("showData", JSONArray.toJSONString(currentIncomeDeductionList));
        showParameter.setCustomParams(customParams);
        showParameter.setCaption(String.format(ResManager.loadKDString("%1$s年%2$s月税期进项抵扣排名", "TilOperatePlugin_36", "taxc-til-formplugin", new Object[0]), taxperiod.substring(0, 4), Integer.parseInt(taxperiod.substring(5))));
        showParameter.setFormId(TIL_JXDK_QUERY_MORE);
        showParameter.setParentPageId(getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (("org").equals(name)) {
            loadInitData();
        }else if (("zcssdateq").equals(name) || ("zcssdatez").equals(name)) {
            // 清空时恢复原值
            ChangeData[] changeSet = e.getChangeSet();
            Date newValue = (Date)changeSet[0].getNewValue();
            Date oldValue = (Date)changeSet[0].getOldValue();
            // Clearing a date writes the old value back. That setValue raises a second change
            // event for the same field, which then runs with a non-null value.
            if (newValue == null) {
                this.getModel().setValue(name, oldValue);
            }
            // 转出所属期起止校验
            if ((this.getPageCache().get("refresh")) != null && "0".equals(this.getPageCache().get("refresh"))) {
                Boolean isPass = validateDate((Date)this.getView().getModel().getValue("zcssdateq"),(Date)this.getView().getModel().getValue("zcssdatez"));
                // An inverted range shows an error and keeps the existing table instead of
                // reloading it.
                if(!isPass){
                    this.getView().showErrorNotification(ResManager.loadKDString("转出所属税期起不能大于转出所属税期止，请重新选择。",
                            "TilOperatePlugin_38", "taxc-til-formplugin", new Object[0]));
                    return;
                }
            }
            if (this.getView().getModel().getValue("org") == null) {
                return;
            }
            Long orgid = Long.parseLong(((DynamicObject) this.getView().getModel().getValue("org")).getString("id"));
            // 初始刷新右侧表格
            this.loadRightData(orgid);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", getOrgListHasPermission()));
    }

    /**
     * Collects the permitted org ids, and returns an empty list when the user has none, so the
     * picker's "in" filter then matches no org.
     */
    private List<Long> getOrgListHasPermission() {
        List<Long> orgIds = new ArrayList<>();
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(this.getView());
        DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, true);
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(col)) {
            for(DynamicObject obj : col){
                orgIds.add(obj.getLong("id"));
            }
        }
        return orgIds;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        cacheIncomeDeductionMap.remove(getView().getPageId());
        super.beforeClosed(e);
    }

}
