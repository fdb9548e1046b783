/*
 * Drives a customs payment bill list with a tax-period dashboard of clickable cards.
 * filterContainerInit makes the org filter a mandatory drop-down and caches its default.
 * afterBindData loads the board once, and doLoadingBoard derives the period and fills counts and
 * sums. A card click stores the active key and swaps the list filters for that card's filters, and
 * setFilter reapplies them on each query until search or refresh resets it. State is shared
 * through page cache keys: ORG_ID_CACHE (org chosen in the filter), CACHE_ORG (org the board
 * shows), CACHE_PERIOD (board period) and ACTIVE_KEY.
 */
package kd.taxc.til.formplugin.customs;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.address.RegisterAddressUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.til.formplugin.customs.enums.CustomsCardFilterEnum;

public class InCustomsPaymentListPlugin extends AbstractListPlugin {

    /**
     * ACTIVE_KEY value meaning no card is selected: setFilter leaves list filters alone and every
     * card is drawn inactive.
     */
    private static final String NONE = "none";
    private static final String ORG_ID = "org.id";
    /**
     * Org the board was last loaded for; it differs from ORG_ID_CACHE, which holds the org picked
     * in the filter, until doLoadingBoard runs.
     */
    private static final String CACHE_ORG = "cache_org";
    /**
     * Holds the board's formatted period; while absent, card clicks are ignored.
     */
    private static final String CACHE_PERIOD = "cache_period";
    private static final String ORG_ID_CACHE = "orgIdCache";
    private static final String CARD_TITLE = "cardtitle";
    private static final String BILLLISTAP = "billlistap";
    private static final String ACTIVE_KEY = "active_key";
    private static final String TIL_CUSTOMS_PAYMENT = "til_customs_payment";
    /**
     * Label control key to localized static text, applied by initCardDatas.
     */
    private static final Map<String, String> initMap = new HashMap<>();

    static {
        initMap.put("cp1_title", ResManager.loadKDString("本期增值税抵扣情况",
                "InCustomsPaymentListPlugin_0", "taxc-til-formplugin"));
        initMap.put("cp1_name1", ResManager.loadKDString("本期已抵扣",
                "InCustomsPaymentListPlugin_1", "taxc-til-formplugin"));
        initMap.put("cp1_name2", ResManager.loadKDString("剩余可抵扣",
                "InCustomsPaymentListPlugin_2", "taxc-til-formplugin"));
        initMap.put("cp2_title", ResManager.loadKDString("本期稽核问题缴款书",
                "InCustomsPaymentListPlugin_3", "taxc-til-formplugin"));
        initMap.put("cp2_name1", ResManager.loadKDString("总税款金额",
                "InCustomsPaymentListPlugin_4", "taxc-til-formplugin"));
    }

    /**
     * Clickable card panels; each key picks its own filter from CustomsCardFilterEnum.getFilter.
     */
    private static final List<String> cardNames = Arrays.asList(
            "cp121", "cp122", "cp221");


    @Override
    public void initialize() {
        // Toolbar clicks carry tblrefresh; each card gets its own click listener.
        this.addItemClickListeners(new String[]{"toolbarap"});
        for (String clickCard : cardNames) {
            this.addClickListeners(new String[]{clickCard});
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Static labels and a title for today are set first; doLoadingBoard later replaces the
        // title with the derived tax period.
        getView().setVisible(Boolean.FALSE, new String[]{"cp3", "cp4", "cp5"});
        initCardDatas();
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // getFilters needs the cached period to build the month range, so clicks before a period
        // exists do nothing.
        if (cardNames.contains(key) && getPageCache().get(CACHE_PERIOD) != null) {
            getPageCache().put(ACTIVE_KEY, key);
            BillList billList = this.getControl(BILLLISTAP);
            List<QFilter> qFilters = getFilters(key);
            // The same card filters go into all three list filter parameters before the refresh.
            billList.getFilterParameter().setQFilters(qFilters);
            billList.getClientQueryFilterParameter().setQFilters(qFilters);
            billList.getQueryFilterParameter().setQFilters(qFilters);
            billList.clearSelection();
            billList.refresh();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // The "init" flag limits the board load to the first bind; later bind events skip it.
        if (StringUtils.isEmpty(getPageCache().get("init"))) {
            String orgId = getPageCache().get(ORG_ID_CACHE);
            this.doLoadingBoard(orgId);
            getPageCache().put("init", "true");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        String operateKey = eventArgs.getOperateKey();
        // Deleting bills can change the card counts and sums, so the board is reloaded.
        if ("delete".equals(operateKey)) {
            refreshData();
        }
    }

    /**
     * 过滤器 增加组织单选
     *
     * @param args
     */
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Each filter container init clears any active card.
        getPageCache().put(ACTIVE_KEY, NONE);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        CommonFilterColumn orgColumn = null;
        // With no break, the last column whose field starts with "org." is the one changed.
        for (FilterColumn column : commonFilterColumns) {
            if (column.getFieldName().startsWith("org.")) {
                orgColumn = (CommonFilterColumn) column;
            }
        }
        if (orgColumn != null) {
            List<ComboItem> orgCombos = getOrgComboItem();
            if (!orgCombos.isEmpty()) {
                // The first accessible org becomes the default and is cached, so afterBindData can
                // load the board before any search.
                orgColumn.setDefaultValue(orgCombos.get(0).getValue());
                getPageCache().put(ORG_ID_CACHE, orgCombos.get(0).getValue());
            }
            orgColumn.setType("enum");
            orgColumn.setMustInput(true);
            orgColumn.setComboItems(orgCombos);
        }
    }

    /**
     * 查询事件
     *
     * @param searchClickEvent
     */
    public void filterContainerSearchClick(FilterContainerSearchClickArgs searchClickEvent) {
        BillList billList = getView().getControl(BILLLISTAP);
        Map<String, List<Map<String, List<Object>>>> map = searchClickEvent.getFilterValues();
        List<Map<String, List<Object>>> fastlist = map.get("fastfilter");
        List<Map<String, List<Object>>> customlist = map.get("customfilter");
        List<Map<String, List<Object>>> schemelist = map.get("schemefilter");
        FilterParameter fastFilterParameter = searchClickEvent.getFilterModel().getFastFilterParameter(fastlist);
        List<QFilter> fastQFilterList = fastFilterParameter.getQFilters();
        FilterParameter commonFilterParameter = searchClickEvent.getFilterModel().getCommonFilterParameter(customlist);
        List<QFilter> commonQFilterList = commonFilterParameter.getQFilters();
        FilterParameter schemaFilterParameter = searchClickEvent.getFilterModel().getSchemeFilterParameter(schemelist);
        List<QFilter> schemaQFilterList = schemaFilterParameter.getQFilters();
        fastQFilterList.addAll(commonQFilterList);
        fastQFilterList.addAll(schemaQFilterList);
        // 查询时必须录入组织
        String orgId = this.getSchemaOrg(fastFilterParameter.getQFilters());
        // getSchemaOrg returns String.valueOf, so a missing org arrives as "null"; that and
        // "EMPTY" stop the search with an error.
        if ("EMPTY".equals(orgId) || "null".equals(orgId)) {
            getView().showErrorNotification(ResManager.loadKDString("组织不能为空。", "WithholdingTaxListPlugin_5",
                    "taxc-til-formplugin"));
            return;
        }
        // 更新缓存
        getPageCache().put(ORG_ID_CACHE, orgId);
        String oldOrgId = getPageCache().get(CACHE_ORG);
        // The board is reloaded only when the org differs from the one it already shows, so
        // repeated searches on one org do not requery it.
        if (orgId != null && !orgId.equals(oldOrgId)) {
            doLoadingBoard(orgId);
        }
        // 设置过滤条件
        billList.setFilterParameter(fastFilterParameter);
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * 获取单据创建组织
     *
     * @param qFilters qFilters
     * @return string
     */
    private String getSchemaOrg(List<QFilter> qFilters) {
        // The first filter on org.id or org wins at once; org.number filters other than "is not
        // null" are remembered, the last one kept.
        Object org = null;
        QFilter orgFilter = null;
        for (QFilter filter : qFilters) {
            if (ORG_ID.equals(filter.getProperty()) || "org".equals(filter.getProperty())) {
                org = filter.getValue();
                break;
            } else if ("org.number".equals(filter.getProperty()) && !"is not null".equals(filter.getCP())) {
                // 公式过滤条件无法直接获取值，用org.number构造一个，在后面查询org.id
                orgFilter = new QFilter("number", filter.getCP(), filter.getValue());
            }
        }
        // 如果公式过滤条件传递组织编码，查询不到组织id,则根据组织编码查询组织
        if (org == null && orgFilter != null) {
            // Fallback only when no direct id filter exists: a filter such as org.number = X
            // becomes number = X on bos_org, and the found id is used.
            DynamicObject orgObj = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[]{orgFilter});
            if (orgObj != null) {
                org = orgObj.getString("id");
            }
        }
        return String.valueOf(org);
    }

    /**
     * 初始化过滤条件负责组织下拉框
     *
     * @return List<ComboItem>
     */
    private List<ComboItem> getOrgComboItem() {
        String orgListCache = "orgListCache";
        // The org list is cached in the page as JSON; a cached "[]" counts as not cached and
        // triggers a fresh query.
        String orgListCacheString = getPageCache().get(orgListCache);
        List<Map<String, String>> orgList = new ArrayList<>();
        if (orgListCacheString == null || org.apache.commons.lang3.StringUtils.equals(orgListCacheString, "[]")) {
            orgList = OrgUtils.queryOrgListForInitOrgComboItems(this.getView(), new String[]{TIL_CUSTOMS_PAYMENT}, null, null);
            getPageCache().put(orgListCache, SerializationUtils.toJsonString(orgList));
        } else {
            orgList = SerializationUtils.fromJsonString(orgListCacheString, orgList.getClass());
        }
        return OrgUtils.getComboItems(orgList);
    }

    /**
     * 设置卡片边框样式
     *
     * @param key 卡片key
     */
    private void setClickStyle(String key) {
        // Exactly the matching card is marked active and all others reset; for NONE or an unknown
        // key every card is inactive.
        for (String card : cardNames) {
            if (card.equals(key)) {
                this.setCardPanelStyle(key, true);
            } else {
                this.setCardPanelStyle(card, false);
            }
        }
    }

    /**
     * 更新卡片的边框样式
     *
     * @param key     卡片key
     * @param isActive 是否点击
     */
    private void setCardPanelStyle(String key, boolean isActive) {
        Map<String, Object> map = new HashMap<>(8);
        Map<String, Object> style = new HashMap<>();
        Map<String, Object> border = new HashMap<>();
        // The active card gets a 2px border and the others 1px, sent as "b" inside "s" through
        // updateControlMetadata.
        if (isActive) {
            border.put("b", "2px_solid_#5582F3");
        } else {
            border.put("b", "1px_solid_#d9d9d9");
        }
        style.put("b", border);
        map.put("s", style);
        getView().updateControlMetadata(key, map);
    }

    /**
     * 获取过滤条件
     *
     * @param key key
     * @return list
     */
    private List<QFilter> getFilters(String key) {
        List<QFilter> qFilters = new ArrayList<>();
        // Uses CACHE_ORG rather than ORG_ID_CACHE, so card filters follow the org the board
        // currently shows.
        String oldId = getPageCache().get(CACHE_ORG);
        String periodStr = getPageCache().get(CACHE_PERIOD);
        Date periodDate = DateUtils.stringToDate(periodStr);
        qFilters.add(new QFilter("org", "=", Long.parseLong(oldId)));
        // Both bounds span the calendar month of the cached period, matching the range queryDatas
        // uses for the card totals.
        qFilters.add(new QFilter("period", ">=", DateUtils.getFirstDateOfMonth(periodDate)));
        qFilters.add(new QFilter("period", "<=", DateUtils.getLastDateOfMonth(periodDate)));
        qFilters.add(CustomsCardFilterEnum.getFilter(key));
        return qFilters;
    }

    /**
     * 选中卡片时，用卡片的过滤条件替换列表过滤条件
     *
     * @param e
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        String activeKey = getPageCache().get(ACTIVE_KEY);
        if (StringUtils.isNotBlank(activeKey)) {
            this.setClickStyle(activeKey);
            if (!NONE.equals(activeKey)) {
                List<QFilter> qFilters = e.getQFilters();
                int size = qFilters.size();
                // The event's own list is emptied in place and refilled, so the query runs with
                // only the card's filters.
                for (int i = 0; i < size; i++) {
                    qFilters.remove(0);
                }
                qFilters.addAll(getFilters(activeKey));
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("tblrefresh".equals(evt.getItemKey())) {
            // Refresh drops the active card so setFilter stops replacing filters, and all card
            // borders are reset.
            getPageCache().put(ACTIVE_KEY, NONE);
            this.setClickStyle(NONE);
            // The card filters click() wrote into the list's filter parameter give way to the searched org.
            BillList billList = this.getControl(BILLLISTAP);
            billList.getFilterParameter().setQFilters(new ArrayList<>(Arrays.asList(new QFilter("org", "=", getPageCache().get(ORG_ID_CACHE)))));
            this.refreshData();
        }
    }

    private void refreshData() {
        BillList billList = this.getControl(BILLLISTAP);
        billList.refresh();
        // The board reloads for the org chosen in the filter, not for the one it showed before.
        String orgId = getPageCache().get(ORG_ID_CACHE);
        this.doLoadingBoard(orgId);
    }

    /**
     * 组织变更时，更新看板卡片的值
     *
     * @param org      税务组织
     */
    private void doLoadingBoard(Object org) {
        if (org != null) {
            // The org is cached before the period lookup, so a failed lookup still marks it as
            // loaded and a search on the same org will not retry.
            getPageCache().put(CACHE_ORG, String.valueOf(org));
            // 若根据组织查不到申报周期，则说明可能没有维护注册地址
            Date taxPeriod = getTaxPeriod(org);
            if (taxPeriod == null) {
                // Without a period, card clicks are disabled and card values keep their previous
                // contents.
                getPageCache().remove(CACHE_PERIOD);
                return;
            }
            setCardTitle(taxPeriod);
            getView().updateView(CARD_TITLE);
            getPageCache().put(CACHE_PERIOD, DateUtils.format(taxPeriod));
            DynamicObjectCollection resultCol = queryDatas(org, taxPeriod);
            List<BigDecimal> curList = new ArrayList<>();
            List<BigDecimal> otherList = new ArrayList<>();
            List<BigDecimal> jhList = new ArrayList<>();
            for (DynamicObject obj : resultCol) {
                String taxType = obj.getString("type");
                String cometermstatus = obj.getString("cometermstatus");
                String verifystatus = obj.getString("verifystatus");
                BigDecimal amount = obj.getBigDecimal("yxdkskje");
                // VAT rows ("zzs") verified "true" count as deducted this period when
                // cometermstatus is "yesverify".
                if ("yesverify".equals(cometermstatus) && "true".equals(verifystatus) && "zzs".equals(taxType)) {
                    curList.add(amount);
                }
                // The same VAT rows count as still deductible when cometermstatus is "not".
                if ("not".equals(cometermstatus) && "true".equals(verifystatus) && "zzs".equals(taxType)) {
                    otherList.add(amount);
                }
                // Audit-problem rows are verifystatus "false", "lack" or "repeat" of any type, so
                // each row lands in at most one list.
                if ("false".equals(verifystatus) || "lack".equals(verifystatus) || "repeat".equals(verifystatus)) {
                    jhList.add(amount);
                }
            }
            // Card texts get row counts and values get sums rounded half-up to 2 places, e.g.
            // 10.005 + 0.001 = 10.006 shows as 10.01.
            this.getModel().setValue("cp1_text1", curList.size());
            this.getView().updateView("cp1_text1");
            BigDecimal curAmount = curList.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
            this.getModel().setValue("cp1_value1", curAmount.setScale(2, RoundingMode.HALF_UP));
            this.getView().updateView("cp1_value1");
            this.getModel().setValue("cp1_text2", otherList.size());
            this.getView().updateView("cp1_text2");
            BigDecimal otherAmount = otherList.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
            this.getModel().setValue("cp1_value2", otherAmount.setScale(2, RoundingMode.HALF_UP));
            this.getView().updateView("cp1_value2");
            this.getModel().setValue("cp2_text1", jhList.size());
            this.getView().updateView("cp2_text1");
            BigDecimal jhAmount = jhList.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
            this.getModel().setValue("cp2_value1", jhAmount.setScale(2, RoundingMode.HALF_UP));
            this.getView().updateView("cp2_value1");
        }
    }

    private DynamicObjectCollection queryDatas(Object org, Date taxPeriod) {
        List<QFilter> qFilters = new ArrayList<>();
        String orgId = String.valueOf(org);
        qFilters.add(new QFilter("org", "=", Long.parseLong(orgId)));
        qFilters.add(new QFilter("period", ">=", DateUtils.getFirstDateOfMonth(taxPeriod)));
        qFilters.add(new QFilter("period", "<=", DateUtils.getLastDateOfMonth(taxPeriod)));
        // Only rows with these four verify statuses in the period's month are fetched; no other
        // statuses are counted.
        qFilters.add(new QFilter("verifystatus", "in", Arrays.asList("true", "false", "lack", "repeat")));
        return QueryServiceHelper.query(TIL_CUSTOMS_PAYMENT,
                "id,yxdkskje,verifystatus,cometermstatus,type", qFilters.toArray(new QFilter[qFilters.size()]));
    }

    /**
     * 获取申报周期
     *
     * @param org 税务组织
     * @return lastPeriodDate
     */
    private Date getTaxPeriod(Object org) {
        try {
            // The org's monthly VAT filing deadline sets the period; no deadline means the org
            // data is incomplete.
            Date endDate = RegisterAddressUtil.findZZSMonthApplyEndDate(org);
            if (endDate == null) {
                getView().showErrorNotification(
                        ResManager.loadKDString("请完善组织信息。", "InCustomsPaymentListPlugin_6",
                                "taxc-til-formplugin"));
                return null;
            }
            // Both dates go through the same format and parse round trip, so they compare at the
            // same granularity.
            endDate = DateUtils.stringToDate(DateUtils.format(endDate));
            Date periodDate = DateUtils.stringToDate(DateUtils.format(new Date()));
            // 如果当前日期未超过申报截止日，则申报周期向前一个月
            if (endDate.getTime() >= periodDate.getTime()) {
                // Up to and including the deadline day the period is the previous month; after it,
                // the current month. With a deadline on the 15th, the 10th gives last month and
                // the 20th this month.
                periodDate = DateUtils.addMonth(periodDate, -1);
            }
            return periodDate;
        } catch (Exception e) {
            // Any failure is shown to the user and null is returned, which doLoadingBoard treats
            // as no period.
            getView().showErrorNotification(e.getMessage());
        }
        return null;
    }

    /**
     * 初始化看板静态值
     */
    private void initCardDatas() {
        Iterator<Map.Entry<String, String>> it = initMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            // Each initMap key must match a Label control on the form.
            Label itemLabel = this.getControl(entry.getKey());
            itemLabel.setText(entry.getValue());
        }
        setCardTitle(new Date());
    }

    private void setCardTitle(Date date) {
        String titleFormat = ResManager.loadKDString("%1$s年%2$s月税期看板", "WithholdingTaxListPlugin_4",
                "taxc-til-formplugin");
        // The year and month of the given date fill the localized title format.
        this.getModel().setValue(CARD_TITLE, String.format(titleFormat,
                DateUtils.getYearOfDate(date), DateUtils.getMonthOfDate(date)));
    }

}
