/*
 * Drives a tabbed list page. Each tab, one per LkysdkCheckCertEnum value, has a bill list and a
 * board of counts and tax-amount totals. Users can set or clear a tax period on selected rows, or
 * run voucher operations on them. The filter container fixes the organization and stores it in the
 * page cache under VERIFY_ORG; initBoard works out the current tax period from that organization's
 * filing end date, caches it under TAXPERIOD and fills the board fields. Clicking a board panel
 * stores its key under SELECTED_FLEX_KEY and filters the list by that panel, and setFilter
 * rebuilds the same conditions whenever the list raises its SetFilter event. Several steps read
 * VERIFY_ORG or TAXPERIOD from the cache and throw a KDBizException when the value is missing, so
 * the filter container's init must run before them.
 */
package kd.taxc.til.formplugin.inputdeduction;

import com.google.common.collect.Lists;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.address.RegisterAddressUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.til.formplugin.inputdeduction.enums.LkysdkCheckCertBoardEnum;
import kd.taxc.til.formplugin.inputdeduction.enums.LkysdkCheckCertEnum;
import kd.taxc.til.formplugin.utils.VoucherOperationEnum;
import kd.taxc.til.formplugin.utils.VoucherUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Registers itself as the TabSelectListener of the tab control, so switching tabs recomputes the
 * board and re-filters the list through tabSelected.
 */
public class LkysdkListFormPlugin extends AbstractListPlugin implements TabSelectListener, IListPlugin {

    private final static String FILTER_CONTAINER_AP = "filtercontainerap";
    private final static String TAX_AMOUNT = "taxamount";
    private final static String TAB_AP = "tabap";
    private final static String CARD_TITLE = "cardtitle";
    /**
     * Page-cache key for the control key of the board panel now highlighted; when it is empty,
     * setFilter falls back to organization plus current-month filtering.
     */
    private final static String SELECTED_FLEX_KEY = "selectedflexkey";
    /**
     * These five names are suffixes; the model field is the enum code plus the suffix, so each tab
     * has its own board fields.
     */
    private final static String SEL_COUNT = "selcount";
    private final static String SEL_TOTAL = "seltotal";
    private final static String SEL_CAN_COUNT = "selcancount";
    private final static String SEL_CAN_TOTAL = "selcantotal";
    private final static String AUTH_SEL_TOTAL = "authseltotal";
    /**
     * Used both as a page-cache key, whose value is a "yyyy-MM" string set by getQFilterList, and
     * as an entity field name written by the period actions.
     */
    public static final String TAXPERIOD = "taxperiod";
    /**
     * Page-cache key whose value is the selected organization id as a decimal string; every org
     * filter parses it with Long.parseLong.
     */
    public static final String VERIFY_ORG = "verifyOrg";
    public static final String DOPERIOD = "doperiod";
    public static final String CANCELPERIOD = "cancelperiod";
    public static final String GENERATEVOUCHER = "generatevoucher";
    public static final String DELETEVOUCHER = "deletevoucher";
    public static final String PREVIEWVOUCHER = "previewvoucher";

    public static final String REFRESH = "refresh";
    public static final String TIL_JXDK_SSQQ_SELECT = "til_jxdk_ssqq_select";
    public static final String TAXPERIODDATE = "taxperioddate";
    public static final String TDM_INPUT_ARIPORT = "tdm_input_ariport";

    private static Log LOGGER = LogFactory.getLog(LkysdkListFormPlugin.class);
    /**
     * Page-cache key for the tab on which the filter panel's search last ran; tabSelected checks
     * for it to decide which filter the newly shown list gets.
     */
    private final static String FILTER_TAB = "filterTab";
    /**
     * Lower bound on the issue or invoice date: rows dated before it are left out of the "selcan"
     * board figures and rejected by the DOPERIOD action.
     */
    private static Date specialDate = DateUtils.stringToDate("2019-04-01");

    @Override
    public void registerListener(EventObject e) {
        // Toolbar item clicks go to itemClick; the loop below also registers a click listener for
        // every board panel of every tab, so click() receives them.
        addItemClickListeners(new String[]{"toolbarap"});
        addClickListeners(new String[]{"toolbarap"});
        this.addTabSelectListener(this, TAB_AP);
        for (LkysdkCheckCertEnum lkysdkCheckCertEnum : LkysdkCheckCertEnum.values()) {
            this.addBoardClickListener(lkysdkCheckCertEnum);
        }
    }



    @Override
    public void initialize() {
        // The filter fields come from form "tdm_input_ariport_inh". Every tab's bill list sends
        // its SetFilter event to the same setFilter method, which then works out which tab is
        // current.
        FilterContainer filterContainer = this.getView().getControl(FILTER_CONTAINER_AP);
        filterContainer.setBillFormId("tdm_input_ariport_inh");
        filterContainer.addFilterContainerInitListener(event -> this.filterContainerInit(event));
        filterContainer.addSearchClickListener(event -> this.filterSearchClickEvent(event));
        filterContainer.addBeforeF7SelectListener(this::filterContainerBeforeF7Select);
        for (LkysdkCheckCertEnum lkysdkCheckCertEnum : LkysdkCheckCertEnum.values()) {
            BillList billList = this.getControl(lkysdkCheckCertEnum.getBillap());
            billList.addSetFilterListener(this::setFilter);
        }
    }
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // For organization F7 lookups, the choice is narrowed to organizations permitted for
        // til_jxdk_lkysdk_list, unless the permission result is null or grants all organizations.
        if("bos_org".equals(args.getRefEntityId())){
            // 查询当前人员是否拥有全组织，如果是，则不做处理
            HasPermOrgResult result = PermissionUtils.getAllPermOrgs(this.getView());
            if(result == null || result.hasAllOrgPerm()){
                return;
            }
            OrgUtils.addFilterByConditionBeforeF7Select(args, getView(), new String[]{"til_jxdk_lkysdk_list"}, null, null);
        }
    }
    /**
     * A panel's control key is the enum code followed by the board flexKey (for example code +
     * "selflex"); click() maps keys back through the same pair.
     */
    private void addBoardClickListener(LkysdkCheckCertEnum lkysdkCheckCertEnum) {
        for (LkysdkCheckCertBoardEnum lkysdkCheckCertBoardEnum : LkysdkCheckCertBoardEnum.values()) {
            this.addClickListeners(new String[]{lkysdkCheckCertEnum.getCode() + lkysdkCheckCertBoardEnum.getFlexKey()});
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // init_flag lives until the first panel click or search. While it is "true", setFilter
        // with no panel selected limits the list to the current calendar month's taxperioddate.
        this.getPageCache().put("init_flag", "true");
    }

    @Override
    public void click(EventObject evt) {
        this.getPageCache().remove("init_flag");
        String key = ((Control) evt.getSource()).getKey();
        // The clicked key is looked up among the current tab's boards; a click on any other
        // control finds no board and is ignored.
        LkysdkCheckCertEnum lkysdkCheckCertEnum = this.getCurrentCheckCertEnum();
        LkysdkCheckCertBoardEnum boardEnum = LkysdkCheckCertBoardEnum.getEnumByKey(lkysdkCheckCertEnum.getCode(), key);
        if (EmptyCheckUtils.isEmpty(boardEnum)) {
            return;
        }
        //判断是否已经选中
        if (EmptyCheckUtils.isNotEmpty(this.getPageCache().get(SELECTED_FLEX_KEY))) {
            String oldselectflexkey = this.getPageCache().get(SELECTED_FLEX_KEY);
            if (!oldselectflexkey.equalsIgnoreCase(key)) {
                //为空不等于说明选中了其他请款，则清除其他选中修改样式
                this.removeOldSelectFlex(oldselectflexkey);
                //对当前选中设置样式，设置选中样式，缓存选中的字段
                this.addNewSelectFlex(key);
            }
        } else {
            //为空说明没选中，则对当前选中设置样式，设置选中样式，缓存选中的字段
            this.addNewSelectFlex(key);
        }
        // Replaces the list's filter with the panel's conditions and refreshes it; setFilter adds
        // the same conditions again when the list queries.
        this.displayDataByBoardSelected(boardEnum, lkysdkCheckCertEnum);
    }

    @Override
    public void destory() {
        super.destory();
    }

    /**
     * 过滤面板查询按钮事件
     *
     * @param searchClickEvent
     */
    private void filterSearchClickEvent(SearchClickEvent searchClickEvent) {
        // Clearing init_flag means later queries without a selected panel no longer force the
        // current-month restriction.
        this.getPageCache().remove("init_flag");
        LkysdkCheckCertEnum lkysdkCheckCertEnum = this.getCurrentCheckCertEnum();

        BillList billList = this.getView().getControl(lkysdkCheckCertEnum.getBillap());

        // The fast, common and scheme filter lists are merged into the fast filter parameter's own
        // QFilter list, so setting that one parameter on the list applies all three.
        Map<String, List<Map<String, List<Object>>>> map = searchClickEvent.getFilterValues();
        List<Map<String, List<Object>>> customlist = map.get("customfilter");
        List<Map<String, List<Object>>> schemelist = map.get("schemefilter");
        List<Map<String, List<Object>>> fastlist = map.get("fastfilter");
        FilterParameter fastFilterParameter = searchClickEvent.getFilterModel().getFastFilterParameter(fastlist);
        List<QFilter> fastQFilterList = fastFilterParameter.getQFilters();

        FilterParameter commonFilterParameter = searchClickEvent.getFilterModel().getCommonFilterParameter(customlist);
        List<QFilter> commonQFilterList = commonFilterParameter.getQFilters();

        FilterParameter schemaFilterParameter = searchClickEvent.getFilterModel().getSchemeFilterParameter(schemelist);
        List<QFilter> schemaQFilterList = schemaFilterParameter.getQFilters();

        fastQFilterList.addAll(commonQFilterList);
        fastQFilterList.addAll(schemaQFilterList);

        // The list's existing org filter is kept only when the user's common filters do not
        // already hold an org.id condition.
        QFilter orgFilter = getOrgFilter(commonQFilterList, billList.getFilterParameter().getQFilters());
        if (EmptyCheckUtils.isNotEmpty(orgFilter)) {
            fastQFilterList.add(orgFilter);
        }
        Tab tabap = this.getControl(TAB_AP);
        String currentTab = tabap.getCurrentTab();
        // Remembering the tab lets tabSelected give the search filter to other tabs instead of the
        // default month filter.
        this.getPageCache().put(FILTER_TAB, currentTab);
        billList.setFilterParameter(fastFilterParameter);
        // Selection is cleared before refresh so rows picked under the old filter are not carried
        // over into the new result.
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * Returns null when the common filters already contain "org.id". Otherwise it scans the list's
     * current filters from the end and returns the last one on property "org", or null if there is
     * none.
     */
    private QFilter getOrgFilter(List<QFilter> commonQFilterList, List<QFilter> qFilters) {
        for (QFilter qFilter : commonQFilterList) {
            if (qFilter.getProperty().equalsIgnoreCase("org.id")) {
                return null;
            }
        }
        for (int i = qFilters.size() - 1; i >= 0; i--) {
            if (qFilters.get(i).getProperty().equalsIgnoreCase("org")) {
                return qFilters.get(i);
            }
        }
        return null;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        BillList billList = (BillList) e.getSource();
        String billListKey = billList.getKey();
        LkysdkCheckCertEnum lkysdkCheckCertEnum = this.getCurrentCheckCertEnum();
        if (lkysdkCheckCertEnum.getBillap().equalsIgnoreCase(billListKey)) {
            if (EmptyCheckUtils.isNotEmpty(this.getPageCache().get(SELECTED_FLEX_KEY))) {
                //选中其中一个面板
                String selectFlexKey = this.getPageCache().get(SELECTED_FLEX_KEY);
                // A key shorter than four characters cannot carry a board suffix after its first
                // three, so the list's filters are left as they are.
                if(selectFlexKey.length() < 4){
                    return;
                }
                // The board is looked up with the stored key minus its first three characters; no
                // match leaves the incoming filters unchanged.
                LkysdkCheckCertBoardEnum boardEnum = LkysdkCheckCertBoardEnum.getEnumByKey(lkysdkCheckCertEnum.getCode(), selectFlexKey.substring(3));
                if (EmptyCheckUtils.isEmpty(boardEnum)) {
                    return;
                }
                List<QFilter> qFilters = e.getQFilters();
                // Clearing first makes the panel's conditions replace any search conditions
                // instead of narrowing them.
                qFilters.clear();
                if (EmptyCheckUtils.isNotEmpty(boardEnum.getqFilter())) {
                    qFilters.add(boardEnum.getqFilter());
                }
                String orgid = this.getPageCache().get(VERIFY_ORG);
                if (EmptyCheckUtils.isEmpty(orgid)) {
                    throw new KDBizException(ResManager.loadKDString("请维护组织税务信息", "LkysdkListFormPlugin_9", "taxc-til-formplugin"));
                }
                // Long.parseLong throws NumberFormatException if the cached value is not a whole
                // number.
                QFilter orgFilter1 = new QFilter("org", "=", Long.parseLong(orgid));
                qFilters.add(orgFilter1);
                String taxperiod = this.getPageCache().get(TAXPERIOD);
                if (EmptyCheckUtils.isEmpty(taxperiod)) {
                    throw new KDBizException(ResManager.loadKDString("请维护组织税务信息", "LkysdkListFormPlugin_9", "taxc-til-formplugin"));
                }
                this.addTaxperiodFilter(lkysdkCheckCertEnum, boardEnum, qFilters, taxperiod);
            } else {
                List<QFilter> qFilters = e.getQFilters();
                String orgid = this.getPageCache().get(VERIFY_ORG);
                if (EmptyCheckUtils.isEmpty(orgid)) {
                    throw new KDBizException(ResManager.loadKDString("请维护组织税务信息", "LkysdkListFormPlugin_9", "taxc-til-formplugin"));
                }
                QFilter orgFilter1 = new QFilter("org", "=", Long.parseLong(orgid));
                qFilters.add(orgFilter1);
                // Limits the list to taxperioddate within the first and last day of today's month,
                // until a click or search removes init_flag.
                if ("true".equals(this.getPageCache().get("init_flag"))) {
                    Date date = new Date();
                    Date startdate = DateUtils.getFirstDateOfMonth(date);
                    Date enddate = DateUtils.getLastDateOfMonth(date);
                    QFilter taxperioddateS = new QFilter(TAXPERIODDATE, ">=", startdate).and(TAXPERIODDATE, "<=", enddate);
                    qFilters.add(taxperioddateS);
                }
            }
            // Added after both branches, so the tab-specific condition applies whether or not a
            // panel is selected.
            if (lkysdkCheckCertEnum.getqFilter() != null) {
                e.getQFilters().add(lkysdkCheckCertEnum.getqFilter());
            }
        }
    }

    /**
     * 根据当前选中的flex面板展示数据信息
     *
     * @param boardEnum
     * @param lkysdkCheckCertEnum
     */
    private void displayDataByBoardSelected(LkysdkCheckCertBoardEnum boardEnum, LkysdkCheckCertEnum lkysdkCheckCertEnum) {
        // Builds the panel filter, the period filter for the cached TAXPERIOD and the org filter,
        // and puts them on the list. Both cache values must exist or a KDBizException is thrown
        // before the list is touched.
        BillList billList = this.getControl(lkysdkCheckCertEnum.getBillap());
        List<QFilter> qFilters = new ArrayList<>(4);
        String taxperiod = this.getPageCache().get(TAXPERIOD);
        String orgid = this.getPageCache().get(VERIFY_ORG);
        if (EmptyCheckUtils.isEmpty(orgid)) {
            throw new KDBizException(ResManager.loadKDString("请维护组织税务信息", "LkysdkListFormPlugin_9", "taxc-til-formplugin"));
        }
        if (EmptyCheckUtils.isEmpty(taxperiod)) {
            throw new KDBizException(ResManager.loadKDString("请维护组织税务信息", "LkysdkListFormPlugin_9", "taxc-til-formplugin"));
        }
        if (EmptyCheckUtils.isNotEmpty(boardEnum.getqFilter())) {
            qFilters.add(boardEnum.getqFilter());
        }
        this.addTaxperiodFilter(lkysdkCheckCertEnum, boardEnum, qFilters, taxperiod);
        QFilter orgFilter1 = new QFilter("org", "=", Long.parseLong(orgid));
        qFilters.add(orgFilter1);
        billList.getFilterParameter().setQFilters(qFilters);
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * Adds the date range that belongs to the board. "selflex" covers the cached period's month
     * from its first to its last day. "selcanflex" covers rows with no taxperioddate dated on or
     * after specialDate. "authselflex" covers the first day of the current year through the end of
     * today's month. Any other flexKey adds nothing.
     */
    private void addTaxperiodFilter(LkysdkCheckCertEnum lkysdkCheckCertEnum, LkysdkCheckCertBoardEnum boardEnum, List<QFilter> qFilters, String taxperiod) {
        Date currentPeriod = DateUtils.stringToDate(taxperiod, "yyyy-MM");
        Date start = DateUtils.getFirstDateOfMonth(currentPeriod);
        Date date = new Date();
        switch (boardEnum.getFlexKey()) {
            case "selflex":
                Date lastDateOfMonth = DateUtils.getLastDateOfMonth(currentPeriod);
                qFilters.add(new QFilter(TAXPERIODDATE, ">=", start).and(TAXPERIODDATE, "<=", lastDateOfMonth));
                break;
            case "selcanflex":
                // Entity tdm_input_ariport keeps its document date in issuedate and the other
                // entities in invoicedate; the same choice is repeated in itemClick, initBoard and
                // doInitBoard.
                if (lkysdkCheckCertEnum.getEntityCode().equals(TDM_INPUT_ARIPORT)) {
                    qFilters.add(new QFilter("issuedate", ">=", specialDate).and(QFilter.isNull(TAXPERIODDATE)));
                } else {
                    qFilters.add(new QFilter("invoicedate", ">=", specialDate).and(QFilter.isNull(TAXPERIODDATE)));
                }
                break;
            case "authselflex":
                // This range is based on today's date, not on the cached tax period, matching
                // isBYDK's use of today.
                Date lastDateOfMonth1 = DateUtils.getLastDateOfMonth(date);
                Date firstDateOfYear = DateUtils.getFirstDateOfYear(date);
                QFilter qFilter = new QFilter(TAXPERIODDATE, ">=", firstDateOfYear).and(TAXPERIODDATE, "<=", lastDateOfMonth1);
                qFilters.add(qFilter);
                break;
            default:
                break;
        }
    }

    /**
     * 获取当前的点击的证明单enum
     *
     * @return
     */
    private LkysdkCheckCertEnum getCurrentCheckCertEnum() {
        // Maps the current tab key to its enum; a missing tab control raises a KDBizException.
        Tab tabap = this.getControl(TAB_AP);
        if (tabap != null) {
            String currentTab = tabap.getCurrentTab();
            return LkysdkCheckCertEnum.getEnumByPageAp(currentTab);
        } else {
            throw new KDBizException("tab is not exist");
        }
    }

    /**
     * 新选中flex设置样式，并缓存选中flex面板
     *
     * @param key
     */
    private void addNewSelectFlex(String key) {
        // Pushes a border style onto the panel through updateControlMetadata and caches its key.
        // removeOldSelectFlex pushes the other border but does not touch the cache, so callers
        // remove SELECTED_FLEX_KEY themselves.
        Map<String, Object> stylemap1 = new HashMap<>(8);
        String selectedlinestyle = "2px_solid_#5582F3";
        Map<String, Object> style = new HashMap<>();
        Map<String, Object> border = new HashMap<>();
        border.put("b", selectedlinestyle);
        style.put("b", border);
        stylemap1.put("s", style);
        this.getView().updateControlMetadata(key, stylemap1);
        this.getPageCache().put(SELECTED_FLEX_KEY, key);
    }

    /**
     * 清除原选中样式
     *
     * @param oldselectflexkey
     */
    private void removeOldSelectFlex(String oldselectflexkey) {
        Map<String, Object> stylemap1 = new HashMap<>(8);
        String selectedlinestyle = "1px_solid_#d9d9d9";
        Map<String, Object> style = new HashMap<>();
        Map<String, Object> border = new HashMap<>();
        border.put("b", selectedlinestyle);
        style.put("b", border);
        stylemap1.put("s", style);
        this.getView().updateControlMetadata(oldselectflexkey, stylemap1);
    }

    /**
     * Adds the listener to each named tab that exists; names without a Tab control are skipped
     * without error.
     */
    public void addTabSelectListener(TabSelectListener form, String... tabName) {
        int len = tabName.length;
        for (int i = 0; i < len; ++i) {
            Tab tab = this.getControl(tabName[i]);
            if (tab != null) {
                tab.addTabSelectListener(form);
            }
        }

    }

    /**
     * Turns the last common filter column whose field starts with "org." into a required
     * single-choice list of permitted organizations, with the first one as default. The chosen
     * organization then becomes VERIFY_ORG and the current list's filter.
     */
    private void filterContainerInit(FilterContainerInitEvent event) {
        List<FilterColumn> filterColumnList = event.getCommonFilterColumns();
        CommonFilterColumn orgColumn = null;
        for (FilterColumn column : filterColumnList) {
            if (column.getFieldName().startsWith("org.")) {
                orgColumn = (CommonFilterColumn) column;
            }
        }
        // A new filter context drops any panel selection, so setFilter goes back to its no-panel
        // branch.
        String oldselectflexkey = this.getPageCache().get(SELECTED_FLEX_KEY);
        if (EmptyCheckUtils.isNotEmpty(oldselectflexkey)) {
            this.getPageCache().remove(SELECTED_FLEX_KEY);
            this.removeOldSelectFlex(oldselectflexkey);
        }
        QFilter qFilter = null;
        if (orgColumn != null) {
            List<ComboItem> orgCombos = getOrgComboItem();
            if (!orgCombos.isEmpty()) {
                orgColumn.setDefaultValue(orgCombos.get(0).getValue());
                qFilter = new QFilter("org", "=", Long.parseLong(orgCombos.get(0).getValue()));
            } else {
                // With no permitted organization, the id -1 is used, so the cache and list code
                // below still receives an org filter.
                qFilter = new QFilter("org", "=", Long.parseLong("-1"));
            }
            orgColumn.setType("enum");
            orgColumn.setMustInput(true);
            orgColumn.setComboItems(orgCombos);
        }
        LkysdkCheckCertEnum lkysdkCheckCertEnum = this.getCurrentCheckCertEnum();
        BillList billlist = this.getControl(lkysdkCheckCertEnum.getBillap());
        if (qFilter != null) {
            try {
                // Reflection reads the column's private list of values the user actually selected;
                // when it is non-empty, its first value replaces the default org. If the field
                // cannot be read, the error is logged and the list filter is left unchanged.
                Field field = CommonFilterColumn.class.getDeclaredField("selectedCommomFilterFieldValues");
                AccessibleObject.setAccessible(new AccessibleObject[]{field}, true);
                List<Object> list = (List<Object>) field.get(orgColumn);
                if (EmptyCheckUtils.isNotEmpty(list)) {
                    qFilter = new QFilter("org", "=", Long.parseLong(String.valueOf(list.get(0))));
                }
                String newOrgValTemp = String.valueOf(qFilter.getValue());
                String oldOrgVal = this.getPageCache().get(VERIFY_ORG);
                // The first org value is cached directly. A later, different value is cached only
                // if initBoard succeeds for it; otherwise the previous organization stays in the
                // cache.
                if (EmptyCheckUtils.isEmpty(oldOrgVal)) {
                    this.getPageCache().put(VERIFY_ORG, newOrgValTemp);
                } else if (EmptyCheckUtils.isNotEmpty(oldOrgVal) && !oldOrgVal.equalsIgnoreCase(newOrgValTemp)) {
                    if (this.initBoard(this.getCurrentCheckCertEnum(), newOrgValTemp)) {
                        this.getPageCache().put(VERIFY_ORG, newOrgValTemp);
                    }
                }
                billlist.getFilterParameter().setFilter(qFilter);
            } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
                LOGGER.error(ResManager.loadKDString("获取多选组织失败", "LkysdkListFormPlugin_0", "taxc-tctb-formplugin"), e);
            }
        }
    }

    /**
     * The organization list is kept as JSON in the page cache under "orgListCache". The query runs
     * again whenever that value is missing or "[]", so an empty result is looked up again on every
     * call.
     */
    private List<ComboItem> getOrgComboItem() {
        String orgListCache = "orgListCache";
        String orgListCacheString = getPageCache().get(orgListCache);
        List<Map<String, String>> orgList = new ArrayList<>();
        if (orgListCacheString == null || StringUtils.equals(orgListCacheString, "[]")) {
            orgList = OrgUtils.queryOrgListForInitOrgComboItems(this.getView(), new String[]{"til_jxdk_lkysdk_list"}, null, null);
            getPageCache().put(orgListCache, SerializationUtils.toJsonString(orgList));
        } else {
            orgList = SerializationUtils.fromJsonString(orgListCacheString, orgList.getClass());
        }
        return OrgUtils.getComboItems(orgList);
    }

    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        LkysdkCheckCertEnum currentCheckCertEnum = this.getCurrentCheckCertEnum();
        BillList billList = this.getControl(currentCheckCertEnum.getBillap());
        // Only these keys and the voucher operation keys are handled; any other toolbar item does
        // nothing here.
        ArrayList<String> handledKeys = Lists.newArrayList(DOPERIOD, CANCELPERIOD, GENERATEVOUCHER, DELETEVOUCHER, PREVIEWVOUCHER, REFRESH);
        if (handledKeys.contains(itemKey) || VoucherOperationEnum.getKeys().contains(itemKey)) {
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            //刷新按钮可以不选数据进行操作
            if (!itemKey.equals(REFRESH) && selectedRows.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "LkysdkListFormPlugin_1", "taxc-til-formplugin"));
                return;
            }
            if (VoucherOperationEnum.getKeys().contains(itemKey)) {
                // The voucher helper is given the selected primary keys twice, as a list and as a
                // set.
                List<Object> pklist = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
                Set<Object> billIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
                VoucherUtils.doVoucherOperation(itemKey, currentCheckCertEnum.getEntityCode(), billIds, pklist, getView(), this);
            } else if (DOPERIOD.equalsIgnoreCase(itemKey)) {
                //请选择所属期弹窗 设置所属期
                List<Object> ids = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType(currentCheckCertEnum.getEntityCode()));
                // Every selected row is checked before the popup opens. A row fails if its period
                // month is earlier than the cached TAXPERIOD, or if its issue or invoice date is
                // missing or before specialDate. The first failing row stops the action with
                // nothing saved.
                Date taxperiod = DateUtils.stringToDate(this.getPageCache().get(TAXPERIOD), "yyyy-MM");
                for (DynamicObject dynamicObject : dynamicObjects) {
                    Date taxperioddate = dynamicObject.getDate(TAXPERIODDATE);
                    if (taxperioddate != null) {
                        Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(taxperioddate);
                        if (firstDateOfMonth.before(taxperiod)) {
                            this.getView().showErrorNotification(ResManager.loadKDString("操作失败，不能操作历史税期的发票，请重新选择。 ", "LkysdkListFormPlugin_2", "taxc-til-formplugin"));
                            return;
                        }
                    }
                    Date kprq;
                    if (currentCheckCertEnum.getEntityCode().equals(TDM_INPUT_ARIPORT)) {
                        kprq = dynamicObject.getDate("issuedate");
                    } else {
                        kprq = dynamicObject.getDate("invoicedate");
                    }
                    if (kprq == null || kprq.before(specialDate)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("操作失败，抵扣2019年4月1日以后开具的发票，请重新选择。", "LkysdkListFormPlugin_3", "taxc-til-formplugin"));
                        return;
                    }
                }
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId(TIL_JXDK_SSQQ_SELECT);
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                // The CloseCallBack action id is what closedCallBack matches on to save the chosen
                // period.
                parameter.setCloseCallBack(new CloseCallBack(this, TIL_JXDK_SSQQ_SELECT));
                Map<String, Object> customParams = new HashMap<>();
                // The popup receives the cached "yyyy-MM" period as a custom parameter.
                customParams.put(TAXPERIOD, this.getPageCache().get(TAXPERIOD));
                parameter.setCustomParams(customParams);
                this.getView().showForm(parameter);
            } else if (CANCELPERIOD.equalsIgnoreCase(itemKey)) {
                //取消所属期
                List<Object> ids = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType(currentCheckCertEnum.getEntityCode()));
                Date taxperiod = DateUtils.stringToDate(this.getPageCache().get(TAXPERIOD), "yyyy-MM");

                // All rows are validated before any is changed. Each must already have a
                // taxperioddate, and its month must not be earlier than the cached TAXPERIOD.
                for (DynamicObject dynamicObject : dynamicObjects) {
                    Date taxperioddate = dynamicObject.getDate(TAXPERIODDATE);
                    if (taxperioddate == null) {
                        this.getView().showErrorNotification(ResManager.loadKDString("操作失败，不能取消所属期为空的数据，请重新选择。", "LkysdkListFormPlugin_5", "taxc-til-formplugin"));
                        return;
                    }
                    Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(taxperioddate);
                    if (firstDateOfMonth.before(taxperiod)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("操作失败，不能取消历史税期的数据，请重新选择。", "LkysdkListFormPlugin_4", "taxc-til-formplugin"));
                        return;
                    }
                }
                // Clearing both the period string and the date makes the rows count again under
                // the "selcan" board, since isSYDk requires a null taxperioddate.
                for (DynamicObject dynamicObject : dynamicObjects) {
                    dynamicObject.set(TAXPERIOD, null);
                    dynamicObject.set(TAXPERIODDATE, null);

                }
                SaveServiceHelper.update(dynamicObjects);
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "LkysdkListFormPlugin_6", "taxc-til-formplugin"));
                billList.clearSelection();
            } else if (REFRESH.equalsIgnoreCase(itemKey)) {
                billList.clearSelection();
            }
            // Runs after every handled action that passed its checks, including voucher operations
            // and DOPERIOD right after its popup opens, so the list and board reflect any changes.
            billList.refresh();
            this.initBoard(currentCheckCertEnum, this.getPageCache().get(VERIFY_ORG));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionid = closedCallBackEvent.getActionId();
        if (TIL_JXDK_SSQQ_SELECT.equalsIgnoreCase(actionid)) {
            if (null == closedCallBackEvent.getReturnData()) {
                return;
            }
            LkysdkCheckCertEnum currentCheckCertEnum = this.getCurrentCheckCertEnum();
            BillList billList = this.getControl(currentCheckCertEnum.getBillap());
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            List<Object> ids = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            if (ids.size() > 0) {
                Map<String, Object> map = (Map<String, Object>) closedCallBackEvent.getReturnData();
                Date period = (Date) map.get("period");
                String format = DateUtils.format(period, "yyyy-MM");
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType(currentCheckCertEnum.getEntityCode()));
                for (DynamicObject dynamicObject : dynamicObjects) {
                    dynamicObject.set(TAXPERIOD, format);
                    dynamicObject.set(TAXPERIODDATE, period);
                }
                SaveServiceHelper.update(dynamicObjects);
                this.initBoard(currentCheckCertEnum, this.getPageCache().get(VERIFY_ORG));
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "LkysdkListFormPlugin_6", "taxc-til-formplugin"));
                billList.clearSelection();
                billList.refresh();
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // VoucherUtils asks whether to trace the vouchers already generated; Yes traces them.
        if ("voucher_callback".equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            // The message box's custom value is JSON for a set, which is deserialized and handed
            // to traceVoucher.
            VoucherUtils.traceVoucher(SerializationUtils.fromJsonString(messageBoxClosedEvent.getCustomVaule(), Set.class), getView());
        }
    }

    /**
     * Recomputes the board for the new tab using the cached org and clears any panel selection. It
     * then gives the list either the filter from the tab where the last search ran, or the default
     * current-month-plus-org filter if no search has run yet.
     */
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabkey = tabSelectEvent.getTabKey();
        LkysdkCheckCertEnum lkysdkCheckCertEnum = LkysdkCheckCertEnum.getEnumByPageAp(tabkey);
        String orgid = this.getPageCache().get(VERIFY_ORG);
        this.initBoard(lkysdkCheckCertEnum, orgid);
        //切换Tab后将原选中清除
        String oldselectflexkey = this.getPageCache().get(SELECTED_FLEX_KEY);
        if (EmptyCheckUtils.isNotEmpty(oldselectflexkey)) {
            this.getPageCache().remove(SELECTED_FLEX_KEY);
            this.removeOldSelectFlex(oldselectflexkey);
        }
        String filterTab = this.getPageCache().get(FILTER_TAB);
        if (null != filterTab) {
            refreshCurrentBill(lkysdkCheckCertEnum);
        } else {
            refreshCurrentBillWithDefaultCondition(lkysdkCheckCertEnum);
        }
    }

    /**
     * Replaces the list's filters with today's calendar month and the cached org. The tab's own
     * enum filter is not added here; setFilter appends it when the list queries.
     */
    private void refreshCurrentBillWithDefaultCondition(LkysdkCheckCertEnum lkysdkCheckCertEnum) {
        BillList billList = this.getControl(lkysdkCheckCertEnum.getBillap());
        List<QFilter> qFilters = new ArrayList<>(4);
        String orgid = this.getPageCache().get(VERIFY_ORG);
        if (EmptyCheckUtils.isEmpty(orgid)) {
            throw new KDBizException(ResManager.loadKDString("请维护组织税务信息", "LkysdkListFormPlugin_9", "taxc-til-formplugin"));
        }
        Date date = new Date();

        Date startdate = DateUtils.getFirstDateOfMonth(date);
        Date enddate = DateUtils.getLastDateOfMonth(date);
        QFilter taxperioddateS = new QFilter(TAXPERIODDATE, ">=", startdate).and(TAXPERIODDATE, "<=", enddate);
        qFilters.add(taxperioddateS);

        QFilter orgFilter1 = new QFilter("org", "=", Long.parseLong(orgid));
        qFilters.add(orgFilter1);
        billList.getFilterParameter().setQFilters(qFilters);
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * Looks up the list of the tab where the last search ran and passes that list's
     * FilterParameter to this tab's list before refreshing.
     */
    private void refreshCurrentBill(LkysdkCheckCertEnum lkysdkCheckCertEnum) {
        String filterTab = this.getPageCache().get(FILTER_TAB);
        LkysdkCheckCertEnum enumByPageAp = LkysdkCheckCertEnum.getEnumByPageAp(filterTab);

        BillList filterBillList = this.getControl(enumByPageAp.getBillap());
        FilterParameter filterParameter = filterBillList.getFilterParameter();
        BillList billList = this.getControl(lkysdkCheckCertEnum.getBillap());
        billList.clearSelection();
        billList.setFilterParameter(filterParameter);
        billList.refresh();
    }

    /**
     * 初始化面板数据
     *
     * @param lkysdkCheckCertEnum
     * @return
     */
    private boolean initBoard(LkysdkCheckCertEnum lkysdkCheckCertEnum, String orgid) {
        List<QFilter> qFilterList = getQFilterList(lkysdkCheckCertEnum, orgid);
        if (EmptyCheckUtils.isEmpty(qFilterList)) {
            return false;
        }

        // Only the fields the board tests need are queried, plus the date field that belongs to
        // the entity.
        String fileds = "id,taxperiod,taxamount,taxperioddate";
        if (lkysdkCheckCertEnum.getEntityCode().equals(TDM_INPUT_ARIPORT)) {
            fileds += ",issuedate";
        } else {
            fileds += ",invoicedate";
        }
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(lkysdkCheckCertEnum.getEntityCode(), fileds, qFilterList.toArray(new QFilter[0]));
        this.doInitBoard(lkysdkCheckCertEnum, dynamicObjects);
        return true;
    }

    /**
     * The period is today's year and month, moved back one month when the filing end date is on or
     * after today. For example, month 5 becomes 4, and month 1 becomes 12 of the previous year.
     * The month is left-padded to two digits, so month 3 gives "year-03", which is cached as
     * TAXPERIOD.
     */
    private List<QFilter> getQFilterList(LkysdkCheckCertEnum lkysdkCheckCertEnum, String orgid) {
        if (EmptyCheckUtils.isEmpty(orgid)) {
            orgid = this.getPageCache().get(VERIFY_ORG);
            if (EmptyCheckUtils.isEmpty(orgid)) {
                return new ArrayList<>();
            }
        }
        Date date = new Date();
        int month = DateUtils.getMonthOfDate(date);
        int year = DateUtils.getYearOfDate(date);

        Date endDate = null;
        try {
            endDate = RegisterAddressUtil.findZZSMonthApplyEndDate(orgid);
        } catch (KDBizException e) {
            this.getView().showErrorNotification(e.getMessage());
            return new ArrayList<>();
        }
        if (null == endDate) {
            throw new KDBizException(ResManager.loadKDString("请维护组织税务信息", "LkysdkListFormPlugin_9", "taxc-til-formplugin"));
        }
        // Both dates go through the same DateUtils format/parse round trip, so they are normalized
        // in the same way before the millisecond comparison.
        endDate = DateUtils.stringToDate(DateUtils.format(endDate));
        date = DateUtils.stringToDate(DateUtils.format(date));
        if (endDate.getTime() >= date.getTime()) {
            month -= 1;
            if (month == 0) {
                month = 12;
                year -= 1;
            }
        }
        String cardTitleFormat = ResManager.loadKDString("%1$s年%2$s月税期看板", "LkysdkListFormPlugin_7", "taxc-til-formplugin");
        String preFlag = lkysdkCheckCertEnum.getCode();
        // Writes the board title into the tab's own field, named by the enum code plus
        // "cardtitle".
        this.getModel().setValue(preFlag + CARD_TITLE, String.format(cardTitleFormat, year, month));
        String months = StringUtil.fillCharAtLeft(month, 2, '0');
        List<QFilter> qFilters = new ArrayList<>(2);
        String taxperiod = Stream.of(year, months).map(v -> String.valueOf(v)).collect(Collectors.joining("-"));
        this.getPageCache().put(TAXPERIOD, taxperiod);
        Date date1 = DateUtils.stringToDate(taxperiod, "yyyy-MM");
        Date firstDateOfYear = DateUtils.getFirstDateOfYear(date1);
        // The board query covers rows with a period from the start of the period's year onward,
        // plus rows with no period at all.
        QFilter taxperiodQFilter = new QFilter(TAXPERIODDATE, ">=", firstDateOfYear).or(QFilter.isNull(TAXPERIODDATE));
        qFilters.add(taxperiodQFilter);
        QFilter orgFilter1 = new QFilter("org", "=", Long.parseLong(orgid));
        qFilters.add(orgFilter1);
        if (lkysdkCheckCertEnum.getqFilter() != null) {
            qFilters.add(lkysdkCheckCertEnum.getqFilter());
        }
        return qFilters;
    }

    /**
     * Each row is tested three times, independently. A row with a period can count in both the
     * "sel" and "authsel" totals, while "selcan" only takes rows without a period. Counts are kept
     * for "sel" and "selcan", but "authsel" only sums taxamount.
     */
    private void doInitBoard(LkysdkCheckCertEnum lkysdkCheckCertEnum, DynamicObjectCollection dynamicObjects) {
        Long selcount = 0L;
        BigDecimal seltotal = BigDecimal.ZERO;
        Long selcancount = 0L;
        BigDecimal selcantotal = BigDecimal.ZERO;
        BigDecimal authseltotal = BigDecimal.ZERO;
        for (DynamicObject dynamicObject : dynamicObjects) {
            Date ccrq;
            if (lkysdkCheckCertEnum.getEntityCode().equals(TDM_INPUT_ARIPORT)) {
                ccrq = dynamicObject.getDate("issuedate");
            } else {
                ccrq = dynamicObject.getDate("invoicedate");
            }
            Date taxperiod = dynamicObject.getDate(TAXPERIODDATE);
            if (this.isSYDk(taxperiod, ccrq)) {
                selcancount++;
                selcantotal = BigDecimalUtil.addObject(selcantotal, dynamicObject.get(TAX_AMOUNT));
            }
            if (this.isDQDK(taxperiod)) {
                seltotal = BigDecimalUtil.addObject(seltotal, dynamicObject.get(TAX_AMOUNT));
                selcount++;
            }
            if (this.isBYDK(taxperiod)) {
                authseltotal = BigDecimalUtil.addObject(authseltotal, dynamicObject.get(TAX_AMOUNT));
            }
        }
        String preFlag = lkysdkCheckCertEnum.getCode();
        this.getModel().setValue(preFlag + SEL_COUNT, selcount);
        this.getModel().setValue(preFlag + SEL_TOTAL, seltotal);
        this.getModel().setValue(preFlag + SEL_CAN_COUNT, selcancount);
        this.getModel().setValue(preFlag + SEL_CAN_TOTAL, selcantotal);
        this.getModel().setValue(preFlag + AUTH_SEL_TOTAL, authseltotal);

    }

    /**
     * True only for a row without a tax period whose issue or invoice date exists and is not
     * before specialDate.
     */
    private boolean isSYDk(Date taxperiod, Date ccrq) {
        if (taxperiod == null && ccrq != null && !ccrq.before(specialDate)) {
            return true;
        }
        return false;
    }

    /**
     * 所属期等于当前过滤所属期
     *
     * @param taxperiod
     * @return
     */
    private boolean isDQDK(Date taxperiod) {
        if (taxperiod == null) {
            return false;
        }
        try {
            String cache = this.getPageCache().get(TAXPERIOD);
            Date date1 = DateUtils.stringToDate(cache, "yyyy-MM");
            Date firstDateOfMonth1 = DateUtils.getFirstDateOfMonth(date1);
            Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(taxperiod);
            return firstDateOfMonth1.equals(firstDateOfMonth);
        } catch (Exception e) {
            LOGGER.info(ResManager.loadKDString("时间反序列化错误", "LkysdkListFormPlugin_8", "taxc-til-formplugin"), e);
        }
        return false;
    }

    /**
     * 所属期在本年年初至当前月末之间
     *
     * @param taxperiod
     * @return
     */
    private boolean isBYDK(Date taxperiod) {
        if (taxperiod == null) {
            return false;
        }
        try {
            Date date = new Date();
            Date firstDateOfYear = DateUtils.getFirstDateOfYear(date);
            Date lastDateOfMonth = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(date, 1));
            return taxperiod.compareTo(firstDateOfYear) >= 0 && taxperiod.before(lastDateOfMonth);
        } catch (Exception e) {
            LOGGER.info(ResManager.loadKDString("时间反序列化错误", "LkysdkListFormPlugin_8", "taxc-til-formplugin"), e);
        }
        return false;
    }
}
