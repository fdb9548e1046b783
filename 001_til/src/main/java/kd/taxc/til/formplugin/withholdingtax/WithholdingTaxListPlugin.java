/*
 * Drives a withholding-tax list with a board of two cards: the VAT amount for the current tax
 * month and for the year to date, for the organisation chosen in the filter. Clicking a card
 * limits the list to that card's bills. Shared state lives in the page cache: the filter's
 * organisation, the organisation the board was last loaded for, the tax period, the active card
 * and a first-load flag. filterContainerInit picks a default organisation, afterBindData loads the
 * board once, and searches, deletes and the refresh button reload it. A card click stores the
 * active card, and setFilter reapplies that card's filters on every later query until refresh
 * resets it to none.
 */
package kd.taxc.til.formplugin.withholdingtax;

import java.math.BigDecimal;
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

/**
 * 预提税金List
 *
 */
public class WithholdingTaxListPlugin extends AbstractListPlugin {
    /**
     * Value of ACTIVE_KEY when no card is selected.
     */
    private static final String NONE = "none";
    private static final String ORG_ID = "org.id";
    private static final String ACTIVE_KEY = "active_key";
    private static final String BILLLISTAP = "billlistap";
    /**
     * CACHE_ORG holds the organisation the board was last loaded for. CACHE_ORG_ID holds the one
     * chosen in the filter. A search reloads the board only when they differ.
     */
    private static final String CACHE_ORG = "cache_org";
    private static final String CARD_TITLE = "cardtitle";
    private static final String CACHE_PERIOD = "cache_period";
    private static final String CACHE_ORG_ID="orgIdCache";
    private static final String TIL_WITHHOLDING_TAX = "til_withholding_tax";

    /**
     * Label control key to caption, applied to the card labels by initCardDatas.
     */
    private static final Map<String, String> initMap = new HashMap<>();
    /**
     * Clickable cards. addFilters treats cp521 as the year card and any other key as the month
     * card.
     */
    private static final List<String> cardNames = Arrays.asList("cp421", "cp521");
    static {
        initMap.put("cp4_title", ResManager.loadKDString("本期增值税抵扣情况", "WithholdingTaxListPlugin_0", "taxc-til-formplugin", new Object[0]));
        initMap.put("cp4_name1", ResManager.loadKDString("本期已抵扣", "WithholdingTaxListPlugin_1", "taxc-til-formplugin", new Object[0]));

        initMap.put("cp5_title", ResManager.loadKDString("本年增值税抵扣情况", "WithholdingTaxListPlugin_2", "taxc-til-formplugin", new Object[0]));
        initMap.put("cp5_name1", ResManager.loadKDString("本年已抵扣", "WithholdingTaxListPlugin_3", "taxc-til-formplugin", new Object[0]));
    }

    @Override
    public void initialize() {
        // Toolbar clicks reach itemClick for the refresh button, and card clicks reach click.
        addItemClickListeners("toolbarap");
        for (String clickCard : cardNames) {
            addClickListeners(clickCard);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Hides panels cp1 to cp3 and fills the card captions. The title is first set from today
        // and replaced once doLoadingBoard finds the tax period.
        getView().setVisible(Boolean.FALSE, new String[] {"cp1", "cp2", "cp3"});
        initCardDatas();
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // Card clicks are ignored until a tax period is cached, which happens only after
        // doLoadingBoard succeeds.
        if (cardNames.contains(key) && getPageCache().get(CACHE_PERIOD) != null) {
            getPageCache().put(ACTIVE_KEY, key);
            // 添加过滤条件
            List<QFilter> qFilters = addFilters(key);
            BillList billList = this.getControl(BILLLISTAP);
            // The same card filters are written to the list's filter, client query filter and
            // query filter parameters before the selection is cleared and the list reloaded.
            billList.getFilterParameter().setQFilters(qFilters);
            billList.getClientQueryFilterParameter().setQFilters(qFilters);
            billList.getQueryFilterParameter().setQFilters(qFilters);
            billList.clearSelection();
            billList.refresh();
        }
    }

    /**
     * Builds the card's range from the cached period. For a period in March, cp521 gives the first
     * day of January to the last day of March, and cp421 gives the first to the last day of March.
     * CACHE_ORG must hold a numeric id, which doLoadingBoard stores before it caches a period.
     */
    private List<QFilter> addFilters(String key) {
        // 添加过滤条件
        String orgId = getPageCache().get(CACHE_ORG);
        String periodStr = getPageCache().get(CACHE_PERIOD);
        Date periodDate  = DateUtils.stringToDate(periodStr);
        Date startDate = null;
        if ("cp521".equals(key)) {
            startDate = DateUtils.getFirstDateOfYear(periodDate);
        }else {
            startDate = DateUtils.getFirstDateOfMonth(periodDate);
        }
        Date endDate = DateUtils.getLastDateOfMonth(periodDate);
        return getFilters(Long.parseLong(orgId), startDate, endDate);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // A fresh filter container starts with no active card.
        getPageCache().put(ACTIVE_KEY, NONE);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        CommonFilterColumn orgColumn = null;
        // If several common columns start with org., the last one wins.
        for (FilterColumn column : commonFilterColumns) {
            if(column.getFieldName().startsWith("org.")){
                orgColumn = (CommonFilterColumn) column;
            }
        }
        if(orgColumn!=null) {
            // The first candidate organisation becomes the default and is cached as CACHE_ORG_ID,
            // so the first afterBindData has an organisation to load the board for. The column is
            // turned into a mandatory drop-down of the candidates.
            List<ComboItem> orgCombos = getOrgComboItem();
            if(!orgCombos.isEmpty()) {
                orgColumn.setDefaultValue(orgCombos.get(0).getValue());
                getPageCache().put(CACHE_ORG_ID,orgCombos.get(0).getValue());
            }
            orgColumn.setType("enum");
            orgColumn.setMustInput(true);
            orgColumn.setComboItems(orgCombos);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // 仅在首次绑定数据时加载看板
        if(StringUtils.isEmpty(getPageCache().get("init"))){
            String orgId = getPageCache().get(CACHE_ORG_ID);
            doLoadingBoard(orgId);
            getPageCache().put("init", "true");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        String operateKey = eventArgs.getOperateKey();
        // Deleting bills changes the totals, so both the list and the board are refreshed.
        if ("delete".equals(operateKey)) {
            refreshData();
        }
    }

    private void refreshData(){
        BillList billList = this.getControl(BILLLISTAP);
        billList.refresh();
        // The board is reloaded for the organisation currently chosen in the filter.
        doLoadingBoard(getPageCache().get(CACHE_ORG_ID));
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs searchClickEvent) {
        BillList billList = this.getView().getControl(BILLLISTAP);
        Map<String, List<Map<String, List<Object>>>> map = searchClickEvent.getFilterValues();
        List<Map<String, List<Object>>> fastlist = map.get("fastfilter");
        List<Map<String, List<Object>>> customlist = map.get("customfilter");
        List<Map<String, List<Object>>> schemelist = map.get("schemefilter");
        FilterParameter fastFilterParameter = searchClickEvent.getFilterModel().getFastFilterParameter(fastlist);
        List<QFilter> fastQFilterList = fastFilterParameter.getQFilters();
        //过滤条件处理
        FilterParameter commonFilterParameter = searchClickEvent.getFilterModel().getCommonFilterParameter(customlist);
        List<QFilter> commonQFilterList = commonFilterParameter.getQFilters();
        FilterParameter schemaFilterParameter = searchClickEvent.getFilterModel().getSchemeFilterParameter(schemelist);
        List<QFilter> schemaQFilterList = schemaFilterParameter.getQFilters();
        // Common and scheme filters are appended to the fast filter list.
        fastQFilterList.addAll(commonQFilterList);
        fastQFilterList.addAll(schemaQFilterList);
        String orgId = getSchemaOrg(fastFilterParameter.getQFilters());
        // getSchemaOrg returns the text null when no organisation filter is found. That case and
        // EMPTY show an error and stop the search without refreshing the list.
        if ("EMPTY".equals(orgId) || "null".equals(orgId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("组织不能为空。","WithholdingTaxListPlugin_5", "taxc-til-formplugin", new Object[0]));
            return;
        }
        // The filter's organisation is stored even when the board is not reloaded.
        getPageCache().put(CACHE_ORG_ID,orgId);
        String oldOrgId = getPageCache().get(CACHE_ORG);
        if (orgId != null && !orgId.equals(oldOrgId)) {
            doLoadingBoard(orgId);
        }

        billList.setFilterParameter(fastFilterParameter);
        billList.clearSelection();
        billList.refresh();
    }


    /**
     * Looks for the organisation in the search filters. The first org or org.id filter wins and
     * stops the scan. Otherwise the last org.number filter, other than an is not null test, is run
     * as a number query against bos_org. The result goes through String.valueOf, so null becomes
     * the text null.
     */
    private String getSchemaOrg(List<QFilter> qFilters) {
        Object org = null;
        QFilter orgFilter = null;
        for (QFilter filter : qFilters) {
            if ("org.id".equals(filter.getProperty())
                    || "org".equals(filter.getProperty())) {
                // 组织一般只存在id OR number
                org = filter.getValue();
                break;
            }
            if ("org.number".equals(filter.getProperty()) && !"is not null".equals(filter.getCP())) {
                orgFilter = new QFilter("number", filter.getCP(), filter.getValue());
            }
        }
        if (org == null && orgFilter != null) {
            DynamicObject orgObj = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[]{orgFilter});
            if (orgObj != null) {
                org = orgObj.getString("id");
            }
        }
        return String.valueOf(org);
    }

    /**
     * The candidate list is cached in the page cache as JSON. A missing or [] cache entry triggers
     * a new query, so an empty result is queried again each time.
     */
    private List<ComboItem> getOrgComboItem() {
        // 1.查候选组织
        String orgListCache = "orgListCache";
        String orgListCacheString = getPageCache().get(orgListCache);
        List<Map<String, String>> orgList = new ArrayList<>();
        if (orgListCacheString == null || org.apache.commons.lang3.StringUtils.equals(orgListCacheString, "[]")) {
            orgList = OrgUtils.queryOrgListForInitOrgComboItems(this.getView(), new String[] {TIL_WITHHOLDING_TAX},null,null);
            getPageCache().put(orgListCache, SerializationUtils.toJsonString(orgList));
        } else {
            orgList = SerializationUtils.fromJsonString(orgListCacheString, orgList.getClass());
        }
        return OrgUtils.getComboItems(orgList);
    }

    /**
     * The active card gets a 2px blue border and every other card a 1px grey one. NONE matches no
     * card, so all cards become grey.
     */
    private void setClickStyle(String key) {
        for (String card : cardNames) {
            if(card.equals(key)){
                setCardPanelStyle(key, true);
            }else{
                setCardPanelStyle(card, false);
            }
        }
    }

    private void setCardPanelStyle(String key, boolean isActive) {
        // The style is sent as nested maps, s then b then the border value, through
        // updateControlMetadata.
        Map<String, Object> map = new HashMap<>(8);
        Map<String, Object> styleMap = new HashMap<>();
        Map<String, Object> borderMap = new HashMap<>();
        if (isActive) {
            borderMap.put("b", "2px_solid_#5582F3");
        } else {
            borderMap.put("b", "1px_solid_#d9d9d9");
        }
        styleMap.put("b", borderMap);
        map.put("s", styleMap);

        getView().updateControlMetadata(key, map);
    }

    @Override
    public void setFilter(SetFilterEvent e){
        // 设置过滤条件
        String activeKey = getPageCache().get(ACTIVE_KEY);
        if (StringUtils.isNotBlank(activeKey)) {
            setClickStyle(activeKey);
            if (!NONE.equals(activeKey)) {
                List<QFilter> qFilters = e.getQFilters();
                int size = qFilters.size();
                for (int i = 0; i < size; i++) {
                    qFilters.remove(0);
                }
                qFilters.addAll(addFilters(activeKey));
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("tblrefresh".equals(evt.getItemKey())) {
            // 刷新，将选择的分类置空，重新加载当前期间信息
            getPageCache().put(ACTIVE_KEY, NONE);
            setClickStyle(NONE);
            // The card filters click() wrote into the list's filter parameter give way to the searched org.
            BillList billList = this.getControl(BILLLISTAP);
            billList.getFilterParameter().setQFilters(new ArrayList<>(Arrays.asList(new QFilter("org", "=", getPageCache().get(CACHE_ORG_ID)))));
            refreshData();
        }
    }

    /**
     * Does nothing for a null organisation. Otherwise it records the organisation in CACHE_ORG and
     * derives the tax period. A null period removes CACHE_PERIOD, so card clicks stop working
     * until a later load succeeds.
     */
    private void doLoadingBoard(Object org) {
        if(org!=null) {
            getPageCache().put(CACHE_ORG, String.valueOf(org));
            Date taxPeriod = getTaxPeriod(org);
            if (taxPeriod == null) {
                getPageCache().remove(CACHE_PERIOD);
                return;
            }
            setCardTitle(taxPeriod);
            getView().updateView(CARD_TITLE);
            getPageCache().put(CACHE_PERIOD, DateUtils.format(taxPeriod));
            Date startDate = DateUtils.getFirstDateOfMonth(taxPeriod);
            Date endDate = DateUtils.getLastDateOfMonth(taxPeriod);
            // One query covers the first day of the period's year to the end of the period month.
            // The month total is taken from the same rows.
            DynamicObjectCollection resultCol = queryDatas(org, DateUtils.getFirstDateOfYear(taxPeriod), endDate);
            // 设置数值，按月
            BigDecimal curAmount = BigDecimal.ZERO;
            BigDecimal yearAmount = BigDecimal.ZERO;
            Date itemPeriod;
            BigDecimal amount;
            // Every returned row adds to the year total, and rows dated on or after the first of
            // the period month also add to the month total. With rows of 100 in January and 50 in
            // March for a March period, the month shows 50.00 and the year 150.00 after rounding
            // to two places, half up.
            for (DynamicObject obj : resultCol) {
                itemPeriod = obj.getDate("period");
                amount = obj.getBigDecimal("actualpayment");
                if (itemPeriod != null && itemPeriod.compareTo(startDate) >= 0) {
                    curAmount = curAmount.add(amount);
                }
                yearAmount = yearAmount.add(amount);
            }
            getModel().setValue("cp4_value1",curAmount.setScale(2,BigDecimal.ROUND_HALF_UP));
            getModel().setValue("cp5_value1",yearAmount.setScale(2,BigDecimal.ROUND_HALF_UP));
            getView().updateView("cp4_value1");
            getView().updateView("cp5_value1");
        }
    }

    private DynamicObjectCollection queryDatas(Object org, Date startDate, Date endDate) {
        String orgId = String.valueOf(org);
        // The organisation must convert to a numeric text, or Long.parseLong throws.
        List<QFilter> qFilters = getFilters(Long.parseLong(orgId), startDate, endDate);
        return QueryServiceHelper.query(TIL_WITHHOLDING_TAX, "id," +
                "period,withholdingitems.actualpayment as actualpayment", qFilters.toArray(new QFilter[qFilters.size()]));
    }


    /**
     * Fills the year and month of the date into the localized title pattern.
     */
    private void setCardTitle(Date date) {
        String titleFormat = ResManager.loadKDString("%1$s年%2$s月税期看板", "WithholdingTaxListPlugin_4", "taxc-til-formplugin", new Object[0]);
        getModel().setValue(CARD_TITLE,
                String.format(titleFormat, DateUtils.getYearOfDate(date), DateUtils.getMonthOfDate(date)));
    }

    /**
     * Both the list filters and the board query use these filters: the organisation, an inclusive
     * period range and entry tax type zzs, so a clicked card lists the bills behind its total.
     */
    private List<QFilter> getFilters(Long orgId, Date startDate, Date endDate) {
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("org","=",orgId));
        qFilters.add(new QFilter("period", ">=", startDate));
        qFilters.add(new QFilter("period", "<=",  endDate));
        qFilters.add(new QFilter("withholdingitems.taxtype", "=",  "zzs"));
        return qFilters;
    }

    /**
     * Reads the organisation's monthly VAT filing end date and shows an error, returning null,
     * when it is missing. Both dates go through format and parse before comparing. If the end date
     * is today or later, the period is today moved back one month; otherwise it is today. With the
     * end date on the 15th and today the 10th, last month is used, and on the 20th this month is
     * used. Any exception is shown as a notification and null is returned.
     */
    private Date getTaxPeriod(Object org) {
        try {
            Date endDate = RegisterAddressUtil.findZZSMonthApplyEndDate(org);
            if(endDate==null){
                this.getView().showErrorNotification(ResManager.loadKDString("请完善组织信息。","WithholdingTaxListPlugin_6", "taxc-til-formplugin", new Object[0]));
                return null;
            }
            endDate = DateUtils.stringToDate(DateUtils.format(endDate));
            Date periodDate = DateUtils.stringToDate(DateUtils.format(new Date()));
            if(endDate.getTime()>=periodDate.getTime()){
                periodDate = DateUtils.addMonth(periodDate,-1);
            }
            return periodDate;
        } catch (Exception e) {
            getView().showErrorNotification(e.getMessage());
            return null;
        }
    }

    /**
     * Applies the captions from initMap to their labels, then sets a provisional title from today.
     */
    private void initCardDatas(){
        Map.Entry<String, String> entry;
        Iterator<Map.Entry<String, String>> it = initMap.entrySet().iterator();
        while (it.hasNext()) {
            entry = it.next();
            Label itemLabel = getControl(entry.getKey());
            itemLabel.setText(entry.getValue());
        }
        setCardTitle(new Date());
    }
}
