/*
 * Drives a tabbed list of input invoices in which each tab, resolved through TioCheckCertEnum from
 * the current tab key, has its own bill list and its own board of count and tax-amount cards for
 * one organization and tax period. The organization and period live in the page cache as
 * "verifyOrg" and "taxperiod", next to "selectedflexkey" for the highlighted card, FILTER_TAB for
 * the tab of the last advanced search, and "sendcertids" for a pending certification.
 * filterContainerInit sets the organization, initBoard fills the cards and caches the period, and
 * clicks on a card narrow the list to that card's condition plus period and organization. The
 * toolbar actions load the selected rows, check their selectstatus and certstatus, save new values
 * and then rebuild the board and the list through refresh. Certification is two steps: sendCert
 * opens a modal dialog, and closedCallBack writes certstatus and authdate only when the dialog
 * returns "Yes".
 */
package kd.taxc.til.formplugin.tio;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.BooleanEnum;
import kd.taxc.bdtaxr.common.taxdeclare.address.RegisterAddressUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.KdToolUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.til.formplugin.tio.enums.TioCheckCertBoardEnum;
import kd.taxc.til.formplugin.tio.enums.TioCheckCertEnum;
import kd.taxc.til.formplugin.utils.SelectStyleUtil;
import kd.taxc.til.formplugin.utils.TilOrgUtil;
import kd.taxc.til.formplugin.utils.ViewInvokeOperationUtil;

/**
 * @Description 发票勾选管理与认证确认-统一进项发票勾选认证确认 列表
 *
 */
public class TioCheckCertListPlugin extends AbstractListPlugin implements TabSelectListener, IListPlugin {
    /**
     * 过滤面板ID
     */
    private static final String FILTER_CONTAINER_AP = "filtercontainerap";

    private static final String TAX_AMOUNT = "taxamount";
    /**
     * Key of the tab control; its current tab key picks the TioCheckCertEnum, and through it the
     * bill list, entity and card field prefix, for nearly every handler here.
     */
    private static final String TAB_AP = "tabap";

    // 布局ID后半段
    /**
     * 卡片标题组
     */
    private static final String CARD_TITLE = "cardtitle";
    /**
     * 卡片标题格式
     */
    private static final String CARD_TITLE_FORMAT = "cardtitleformat";
    /**
     * 已选数量
     */
    private static final String SEL_COUNT = "selcount";
    /**
     * 已选金额组
     */
    private static final String SEL_TOTAL = "seltotal";
    /**
     * 未选数量
     */
    private static final String SEL_CAN_COUNT = "selcancount";
    /**
     * 未选金额
     */
    private static final String SEL_CAN_TOTAL = "selcantotal";
    /**
     * 抵扣已选总额组
     */
    private static final String DK_SEL_TOTAL = "dkseltotal";
    /**
     * 抵扣已选总额
     */
    private static final String DK_SEL_TOTAL_1 = "dkseltotal1";
    /**
     * 不抵扣已选总额
     */
    private static final String DK_NO_SEL_TOTAL = "dknoseltotal";
    /**
     * 认证已选数量
     */
    private static final String AUTH_SEL_COUNT = "authselcount";
    /**
     * 认证已选总额组
     */
    private static final String AUTH_SEL_TOTAL = "authseltotal";
    /**
     * 认证已认证数量
     */
    private static final String AUTH_SEL_AUTH_COUNT = "authselauthcount";
    /**
     * 认证已认证总额
     */
    private static final String AUTH_SEL_AUTH_TOTAL = "authselauthtotal";
    /**
     * 认证待认证数量
     */
    private static final String AUTH_NO_SEL_COUNT = "authnoselcount";
    /**
     * 认证待认证总额
     */
    private static final String AUTH_NO_SEL_TOTAL = "authnoseltotal";
    /**
     * 认证确认已接单总额组
     */
    private static final String ORDER_TOTAL = "ordertotal";
    /**
     * 认证确认已接单总额
     */
    private static final String ORDERED_TOTAL = "orderedtotal";
    /**
     * 认证确认待接单总额
     */
    private static final String ORDERUN_TOTAL = "orderuntotal";

    /**
     * Used only to log a failed reflective read of the organization column's selected values in
     * filterContainerInit.
     */
    private static Log LOGGER = LogFactory.getLog(TioCheckCertListPlugin.class);

    /**
     * Page-cache key holding the tab key that was current when the advanced search last ran; while
     * it is set, tabSelected and refresh copy that tab's list filter parameter instead of building
     * the default month conditions.
     */
    private static final String FILTER_TAB = "filterTab";

    /**
     * Wires toolbar items to itemClick, the tab control to tabSelected, and the toolbar plus every
     * board card of every tab to click; the loops register one click listener per pair of tab and
     * card enum value.
     */
    @Override
    public void registerListener(EventObject e) {
        // 注册按钮事件
        addItemClickListeners("toolbarap");
        // 注册标签事件
        addTabSelectListener(this, TAB_AP);
        // Toolbar clicks also reach click(), which returns early for them because their keys match
        // no board card of the current tab.
        addClickListeners("toolbarap");
        // 看板单击事件
        for (TioCheckCertEnum tioCheckCertEnum: TioCheckCertEnum.values()) {
            addBoardClickListener(tioCheckCertEnum);
        }
    }

    /**
     * Card control keys are the tab code followed by the card's flex key, so two tabs never share
     * a card key; setFilter and refresh later strip the first three characters of the cached key
     * before looking the card up.
     */
    private void addBoardClickListener(TioCheckCertEnum tioCheckCertEnum) {
        for (TioCheckCertBoardEnum tioCheckCertBoardEnum: TioCheckCertBoardEnum.values()) {
            addClickListeners(tioCheckCertEnum.getCode() + tioCheckCertBoardEnum.getFlexKey());
        }
    }

    /**
     * 高级过滤
     */
    private void filterSearchClickEvent(SearchClickEvent searchClickEvent) {
        // Only the current tab's list receives the search result; the other tabs keep their
        // filters until refresh or tabSelected copies this one over.
        TioCheckCertEnum tioCheckCertEnum = getCurrentCheckCertEnum();
        BillList billList = getView().getControl(tioCheckCertEnum.getBillap());
        // 自定义过滤条件
        Map<String, List<Map<String, List<Object>>>> map = searchClickEvent.getFilterValues();

        // The search event groups its values under three keys: customfilter (common), schemefilter
        // (saved scheme) and fastfilter (quick search).
        List<Map<String, List<Object>>> customlist = map.get("customfilter");
        List<Map<String, List<Object>>> schemelist = map.get("schemefilter");
        List<Map<String, List<Object>>> fastlist = map.get("fastfilter");

        // 快速过滤
        FilterParameter fastFilterParameter = searchClickEvent.getFilterModel().getFastFilterParameter(fastlist);
        // This list belongs to fastFilterParameter, so appending the common and scheme conditions
        // to it below makes that single parameter carry all three groups when it is set on the
        // list.
        List<QFilter> fastQFilterList = fastFilterParameter.getQFilters();
        // 通用过滤
        FilterParameter commonFilterParameter = searchClickEvent.getFilterModel().getCommonFilterParameter(customlist);
        List<QFilter> commonQFilterList = commonFilterParameter.getQFilters();
        // 方案过滤
        FilterParameter schemaFilterParameter = searchClickEvent.getFilterModel().getSchemeFilterParameter(schemelist);
        List<QFilter> schemaQFilterList = schemaFilterParameter.getQFilters();
        fastQFilterList.addAll(commonQFilterList);
        fastQFilterList.addAll(schemaQFilterList);
        // Reuses the organization condition already on the list, but only when the user did not
        // enter an org.id condition in the common filter.
        QFilter orgFilter = getOrgFilter(commonQFilterList, billList.getFilterParameter().getQFilters());
        // A saved scheme brings its own conditions, so the inherited organization is added only
        // when no scheme condition is present.
        if (EmptyCheckUtils.isEmpty(schemaQFilterList) && EmptyCheckUtils.isNotEmpty(orgFilter)) {
            fastQFilterList.add(orgFilter);
        }

        Tab tabap = this.getControl("tabap");
        String currentTab = tabap.getCurrentTab();
        // Remembers which tab the search ran on, so later refreshes and tab switches can copy that
        // list's filter parameter.
        getPageCache().put(FILTER_TAB, currentTab);

        // 设置过滤参数
        billList.setFilterParameter(fastFilterParameter);
        // Clearing the selection first means toolbar actions cannot act on rows picked from the
        // previous result.
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * Returns null when the common filter already has an "org.id" condition; otherwise scans the
     * list's filters from the end and returns the last one whose property is "org", or null if
     * none exists. A List value on that filter is rewritten in place to Long values, e.g.
     * ["101","102"] becomes [101L,102L], and a non-numeric element raises NumberFormatException.
     */
    @SuppressWarnings("unchecked")
    private QFilter getOrgFilter(List<QFilter> commonQFilterList, List<QFilter> qFilters) {
        for (QFilter qFilter : commonQFilterList) {
            if (qFilter.getProperty().equalsIgnoreCase("org.id")) {
                return null;
            }
        }
        for (int i = qFilters.size() - 1; i >= 0; i--) {
            if (qFilters.get(i).getProperty().equalsIgnoreCase("org")) {
                QFilter qFilter = qFilters.get(i);
                Object val = qFilter.getValue();
                // The rewrite goes through __setValue, so the QFilter still attached to the list's
                // filter parameter is the one changed, not a copy.
                if (null != val && val instanceof List) {
                    qFilter.__setValue(((List<Object>)val).stream().map(v -> Long.parseLong(String.valueOf(v))).collect(Collectors.toList()));
                }
                return qFilters.get(i);
            }
        }
        return null;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    /**
     * Registered on every tab's bill list in initialize; it adds conditions only for the list of
     * the current tab and only while a card is highlighted. In that case it appends the card's
     * condition, the cached tax period and the cached organization, and throws KDBizException when
     * either cached value is missing.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The event source is assumed to be a BillList; its key is compared with the current tab's
        // list key to decide whether the card conditions apply.
        String billListKey = ((BillList)e.getSource()).getKey();

        TioCheckCertEnum tioCheckCertEnum = getCurrentCheckCertEnum();

        if (tioCheckCertEnum.getBillap().equalsIgnoreCase(billListKey) && EmptyCheckUtils.isNotEmpty(getPageCache().get("selectedflexkey"))) {
            String selectFlexKey = getPageCache().get("selectedflexkey");
            // A cached key shorter than four characters leaves nothing after the three-character
            // prefix, so no card condition is added.
            if (selectFlexKey.length() < 4) {
                return;
            }
            // Looks the card up by the part of the cached key after its first three characters,
            // within the current tab's code.
            TioCheckCertBoardEnum boardEnum = TioCheckCertBoardEnum.getEnumByKey(tioCheckCertEnum.getCode(), selectFlexKey.substring(3));
            if (EmptyCheckUtils.isEmpty(boardEnum)) {
                return;
            }
            List<QFilter> qFilters = e.getQFilters();
            // 增加看板筛选
            if (EmptyCheckUtils.isNotEmpty(boardEnum.getqFilter())) {
                qFilters.add(boardEnum.getqFilter());
            }

            // 增加组织筛选
            String orgid = getPageCache().get("verifyOrg");
            // The organization check comes before the period check, so when both are missing the
            // user sees only the organization message.
            if (EmptyCheckUtils.isEmpty(orgid)) {
                throw new KDBizException(ResManager.loadKDString("组织不能为空", "TioCheckCertListPlugin_11", "taxc-til-formplugin", new Object[0]));
            }
            // 增加属期筛选
            String taxperiod = getPageCache().get("taxperiod");
            if (EmptyCheckUtils.isEmpty(taxperiod)) {
                throw new KDBizException(ResManager.loadKDString("属期不能为空", "TioCheckCertListPlugin_12", "taxc-til-formplugin", new Object[0]));
            }
            // The period string is the "year-MM" value cached by getQFilterList, with the month
            // padded to two digits, e.g. month 3 as "03".
            QFilter taxperiodQFilter = new QFilter("taxperiod", "=", taxperiod);
            qFilters.add(taxperiodQFilter);

            // The cached organization must be numeric text; parseLong throws NumberFormatException
            // otherwise.
            QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgid));
            qFilters.add(orgFilter);
        }
    }

    /**
     * Activates and then selects the tab that is already current, once the new form data exists;
     * nothing happens when the tab control is absent.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 页签
        Tab tabap = this.getControl(TAB_AP);
        if (tabap != null) {
            String currentTab = tabap.getCurrentTab();
            tabap.activeTab(currentTab);
            tabap.selectTab(currentTab);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Builds one commonSearch call for the filter container against form
        // tdm_invoice_input_inh, with a taxperioddate entry and an org.id entry set to the cached
        // organization. When no organization is cached, string concatenation writes the text
        // "null" into the org.id value.
        final List<Map<String, Object>> params = SerializationUtils.fromJsonString(
                "[{\"key\":\"filtercontainerap\",\"methodName\":\"commonSearch\",\"args\":[[],[{\"FieldName\":[\"taxperioddate\"],\"Value\":[\"63\"],\"Compare\":[\"63\"]},{\"FieldName\":[\"org.id\"],\"Value\":[\"" + getPageCache().get("verifyOrg") + "\"],\"Compare\":[\"\"]}],\"tdm_invoice_input_inh\"],"
                + "\"postData\":[]}]",
                List.class);
        // Runs the built call on the view through ViewInvokeOperationUtil, so the filter container
        // searches with these two values right after data binding.
        ViewInvokeOperationUtil.invokeOperation(getView(), params);
    }

    /**
     * Handles card clicks only. It resolves the card within the current tab, moves the highlight
     * from the previously cached card to this one, and reloads the list with the card's
     * conditions. Clicking the card that is already highlighted leaves the style untouched but
     * still reloads.
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        // 获取页签
        TioCheckCertEnum tioCheckCertEnum = getCurrentCheckCertEnum();

        TioCheckCertBoardEnum boardEnum = TioCheckCertBoardEnum.getEnumByKey(tioCheckCertEnum.getCode(), key);
        if (EmptyCheckUtils.isEmpty(boardEnum)) {
            return;
        }
        if (EmptyCheckUtils.isNotEmpty(getPageCache().get("selectedflexkey"))) {
            String oldselectflexkey = getPageCache().get("selectedflexkey");
            // The comparison ignores case, so a key differing only in letter case counts as the
            // same card and keeps its highlight.
            if (!oldselectflexkey.equalsIgnoreCase(key)) {
                SelectStyleUtil.cancelSelect(oldselectflexkey, getView());
                SelectStyleUtil.select(key, getView());
            }
        } else {
            SelectStyleUtil.select(key, getView());
        }

        displayDataByBoardSelected(boardEnum, tioCheckCertEnum);
    }

    /**
     * Replaces the list's conditions with the card's own QFilter (when it has one), the cached tax
     * period and the cached organization, then refreshes. Like setFilter it throws KDBizException
     * when the organization or period is not cached, so initBoard must have run for this tab
     * first.
     */
    private void displayDataByBoardSelected(TioCheckCertBoardEnum boardEnum, TioCheckCertEnum tioCheckCertEnum) {

        BillList billList = this.getControl(tioCheckCertEnum.getBillap());

        // The new conditions start from an empty list, so earlier quick, common or scheme
        // conditions do not carry over into a card view.
        List<QFilter> qFilters = new ArrayList<>(10);

        if (EmptyCheckUtils.isNotEmpty(boardEnum.getqFilter())) {
            qFilters.add(boardEnum.getqFilter());
        }
        String orgid = getPageCache().get("verifyOrg");
        if (EmptyCheckUtils.isEmpty(orgid)) {
            throw new KDBizException(ResManager.loadKDString("组织不能为空", "TioCheckCertListPlugin_11", "taxc-til-formplugin", new Object[0]));
        }
        String taxperiod = getPageCache().get("taxperiod");
        if (EmptyCheckUtils.isEmpty(taxperiod)) {
            throw new KDBizException(ResManager.loadKDString("属期不能为空", "TioCheckCertListPlugin_12", "taxc-til-formplugin", new Object[0]));
        }
        QFilter taxperiodQFilter = new QFilter("taxperiod", "=", taxperiod);
        qFilters.add(taxperiodQFilter);

        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgid));
        qFilters.add(orgFilter);

        billList.clearSelection();
        // 设置过滤参数
        billList.getFilterParameter().getFilters().clear();
        // Both the Filter and the QFilter collections are cleared, so no condition from an earlier
        // search remains next to the card's conditions.
        billList.getFilterParameter().getQFilters().clear();
        billList.getFilterParameter().setQFilters(qFilters);

        FilterParameter filterParameter = billList.getFilterParameter();
        // Hands the modified parameter back to the list before refresh, so the refresh uses the
        // conditions just set.
        billList.setFilterParameter(filterParameter);

        billList.refresh();
    }

    /**
     * Maps the current tab key to its enum; throws KDBizException when the tab control is absent,
     * and every caller relies on this to pick its list and entity.
     */
    private TioCheckCertEnum getCurrentCheckCertEnum() {
        Tab tabap = this.getControl(TAB_AP);
        if (tabap != null) {
            String currentTab = tabap.getCurrentTab();
            return TioCheckCertEnum.getEnumByPageAp(currentTab);
        }
        throw new KDBizException("TAB IS NOT EXIST");
    }

    /**
     * add new Tab SelectListener
     *
     * @param form
     *            listener to register
     * @param tabName
     *            tab's keys
     */
    public void addTabSelectListener(TabSelectListener form, String... tabName) {
        // Accepts any number of tab keys and skips keys with no control, so a missing tab does not
        // stop registration on the others.
        int len = tabName.length;
        for (int i = 0; i < len; i++) {
            Tab tab = this.getControl(tabName[i]);
            if (tab != null) {
                tab.addTabSelectListener(form);
            }
        }
    }

    /**
     * Binds the filter container to form tdm_invoice_input_inh and hooks its init, search and F7
     * events to this plugin. Every tab's list also gets a set-filter listener, and setFilter
     * itself skips lists that are not on the current tab.
     */
    @Override
    public void initialize() {
        FilterContainer filterContainer =  this.getView().getControl(FILTER_CONTAINER_AP);
        filterContainer.setBillFormId("tdm_invoice_input_inh");
        filterContainer.addFilterContainerInitListener(event -> filterContainerInit(event));
        filterContainer.addSearchClickListener(event -> filterSearchClickEvent(event));
        filterContainer.addBeforeF7SelectListener(this::filterContainerBeforeF7Select);

        for (TioCheckCertEnum tioCheckCertEnum: TioCheckCertEnum.values()) {
            BillList billList = this.getControl(tioCheckCertEnum.getBillap());
            billList.addSetFilterListener(this::setFilter);
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // Only the F7 for the bos_org entity is restricted; F7 lookups on other entities keep the
        // default behaviour.
        if ("bos_org".equals(args.getRefEntityId())) {
            HasPermOrgResult result = PermissionUtils.getAllPermOrgs(getView());
            // A null permission result is treated like full organization permission, so neither
            // case gets an extra condition.
            if (result == null || result.hasAllOrgPerm()) {
                // 拥有所有组织权限时，不需要数据过滤
                return;
            }
            // For users with partial permission, OrgUtils narrows the organization F7 according to
            // "til_sign_ticket".
            OrgUtils.addFilterByConditionBeforeF7Select(args, this.getView(), new String[] {"til_sign_ticket"}, null, null);
        }
    }

    /**
     * 默认给组织带入值
     */
    @SuppressWarnings("unchecked")
    private void filterContainerInit(FilterContainerInitEvent event) {
        // 给过滤项赋值
        List<FilterColumn> filterColumnList = event.getCommonFilterColumns();
        // If several common columns start with "org.", the last one in the list is the one used.
        CommonFilterColumn orgColumn = null;
        for (FilterColumn column : filterColumnList) {
            if (column.getFieldName().startsWith("org.")) {
                orgColumn = (CommonFilterColumn)column;
            }
        }
        // Reopening the filter drops the highlighted card from both the cache and the view, so the
        // next list load has no card condition.
        String oldselectflexkey = getPageCache().get("selectedflexkey");
        if (EmptyCheckUtils.isNotEmpty(oldselectflexkey)) {
            getPageCache().remove("selectedflexkey");
            SelectStyleUtil.cancelSelect(oldselectflexkey, getView());
        }

        // qFilter stays null when there is no organization column; then no default organization is
        // applied and "verifyOrg" is left unchanged.
        QFilter qFilter = null;
        if (orgColumn != null) {
            List<ComboItem> orgCombos = TilOrgUtil.getOrgComboItem(this.getView());
            // The first permitted organization becomes the default; with none, -1 is used as the
            // organization id.
            if (!orgCombos.isEmpty()) {
                orgColumn.setDefaultValue(orgCombos.get(0).getValue());
                qFilter = new QFilter("org", "=", Long.parseLong(orgCombos.get(0).getValue()));
            } else {
                qFilter = new QFilter("org", "=", -1L);
            }
            // 传入可选组织
            orgColumn.setType("enum");
            // The column becomes a required enum of the permitted organizations, so the user can
            // only choose among them.
            orgColumn.setMustInput(true);
            orgColumn.setComboItems(orgCombos);
        }

        TioCheckCertEnum tioCheckCertEnum = getCurrentCheckCertEnum();
        BillList billlist = this.getControl(tioCheckCertEnum.getBillap());
        // 设置默认过滤参数
        if (qFilter != null) {
            // Whenever qFilter is non-null the organization column was found, so orgColumn is not
            // null inside this block.
            try {
                Field field = CommonFilterColumn.class.getDeclaredField("selectedCommomFilterFieldValues");
                AccessibleObject.setAccessible(new AccessibleObject[] {field}, true);
                // Reads the column's private list of selected values through reflection; when it
                // has entries, the first one overrides the default organization.
                List<Object> list = (List<Object>)field.get(orgColumn);

                if (EmptyCheckUtils.isNotEmpty(list)) {
                    qFilter = new QFilter("org", "=", Long.parseLong(String.valueOf(list.get(0))));
                }

                // The organization id as text, e.g. 100L becomes "100", the form in which it is
                // cached and compared.
                String newOrgValTemp = String.valueOf(qFilter.getValue());
                String oldOrgVal = getPageCache().get("verifyOrg");
                // On the first init the organization is simply cached. On a change it is cached
                // only if initBoard succeeds with the new id, which needs the org period lookup to
                // work; otherwise the last working organization stays in the cache.
                if (EmptyCheckUtils.isEmpty(oldOrgVal)) {
                    getPageCache().put("verifyOrg", newOrgValTemp);
                } else if (EmptyCheckUtils.isNotEmpty(oldOrgVal) && !oldOrgVal.equalsIgnoreCase(newOrgValTemp)) {
                    if (initBoard(getCurrentCheckCertEnum(), newOrgValTemp)) {
                        getPageCache().put("verifyOrg", newOrgValTemp);
                    }
                }

                // Applies the chosen organization as the list's filter. A reflection failure skips
                // this line and only logs the error, leaving the list's filter as it was.
                billlist.getFilterParameter().setFilter(qFilter);
            } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
                LOGGER.error(ResManager.loadKDString("获取多选组织失败", "TioCheckCertListPlugin_0", "taxc-tctb-formplugin", new Object[0]), e);
            }

        }
    }

    /**
     * checkdeduction and checknondeduction both go through checkDeduction, passing "1" and "2" as
     * the selectresult to store.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Each action is followed by refresh even when it stopped on a validation message. For
        // sendcert the refresh runs while the dialog is still open; the certification status is
        // written later in closedCallBack, which refreshes again.
        if ("checkdeduction".equalsIgnoreCase(itemKey)) {
            checkDeduction("1");
            refresh();
        } else if ("checknondeduction".equalsIgnoreCase(itemKey)) {
            checkDeduction("2");
            refresh();
        } else if ("cancelcheck".equalsIgnoreCase(itemKey)) {
            cancelCheck();
            refresh();
        } else if ("sendcert".equalsIgnoreCase(itemKey)) {
            sendCert();
            refresh();
        } else if ("refresh".equalsIgnoreCase(itemKey)) {
            refresh();
        }
    }

    /**
     * Rebuilds the current tab's board from the cached organization, then reloads the list. A
     * highlighted card wins; otherwise the list takes the filter parameter of the last searched
     * tab, or the default month conditions when no search has run.
     */
    private void refresh() {
        // 刷新看板及列表，有选中看板时按看板条件过滤
        String selkey = getPageCache().get("selectedflexkey");
        TioCheckCertEnum tioCheckCertEnum = getCurrentCheckCertEnum();
        // The result of initBoard is not checked, so with no cached organization the cards keep
        // their old values and the list still reloads.
        initBoard(tioCheckCertEnum, getPageCache().get("verifyOrg"));
        BillList billList = this.getControl(tioCheckCertEnum.getBillap());
        if (EmptyCheckUtils.isNotEmpty(selkey)) {
            TioCheckCertBoardEnum boardEnum = TioCheckCertBoardEnum.getEnumByKey(tioCheckCertEnum.getCode(), selkey.substring(3));
            // An unknown card key ends the method here, so neither clearSelection nor a list
            // refresh happens in that case.
            if (EmptyCheckUtils.isEmpty(boardEnum)) {
                return;
            }
            displayDataByBoardSelected(boardEnum, tioCheckCertEnum);
        } else {
            String filterTab = getPageCache().get(FILTER_TAB);
            if (null != filterTab) {
                BillList filterBillList = this.getControl(TioCheckCertEnum.getEnumByPageAp(filterTab).getBillap());
                FilterParameter filterParameter = filterBillList.getFilterParameter();
                // Copies the parameter only when it is present; otherwise the current list keeps
                // its own filter.
                if (EmptyCheckUtils.isNotEmpty(filterParameter)) {
                    billList.setFilterParameter(filterParameter);
                }
            } else {
                refreshCurrentBillWithDefaultCondition(tioCheckCertEnum);
            }
            billList.clearSelection();
            billList.refresh();
        }
    }

    /**
     * Finishes certification started by sendCert. It acts only for action id "sendcert" and a
     * return value of "Yes" in any letter case; every other close changes nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        TioCheckCertEnum tioCheckCertEnum = getCurrentCheckCertEnum();
        String actionid = closedCallBackEvent.getActionId();
        if ("sendcert".equalsIgnoreCase(actionid) && null != closedCallBackEvent.getReturnData() && "Yes".equalsIgnoreCase(String.valueOf(closedCallBackEvent.getReturnData()))) {
            // 发送认证
            String sendcertidstr = getPageCache().get("sendcertids");
            // The cached ids are comma-joined text written by sendCert, e.g. "11,12" gives [11,
            // 12].
            List<Long> pkids = KdToolUtils.stringToLong(sendcertidstr.split(","));
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(tioCheckCertEnum.getEntityCode(),
                "id,certstatus,authdate", new QFilter[] {new QFilter("id", "in", pkids)});
            for (DynamicObject dynamicObject: dynamicObjects) {
                // Each loaded invoice is marked certified with the current time as authdate, then
                // all are saved in one update before the board and list are rebuilt.
                dynamicObject.set("certstatus", BooleanEnum.YES.getCode());
                dynamicObject.set("authdate", new Date());
            }
            SaveServiceHelper.update(dynamicObjects);
            refresh();
        }
    }

    /**
     * 发送认证
     */
    private void sendCert() {
        // Validates the selected rows and, if they pass, opens the confirmation dialog; certstatus
        // is not written here but in closedCallBack. An empty selection only shows the "no record
        // selected" tip.
        TioCheckCertEnum tioCheckCertEnum = getCurrentCheckCertEnum();
        BillList billList = this.getControl(tioCheckCertEnum.getBillap());
        ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
        if (!EmptyCheckUtils.isEmpty(listSelectedRows) && listSelectedRows.size() != 0) {
            Object[] pkids = listSelectedRows.getPrimaryKeyValues();
            // The ids are cached before validation, so a failed check still overwrites any earlier
            // value; the cache is read only when the dialog closes with "Yes".
            getPageCache().put("sendcertids", Arrays.stream(pkids).map(v -> String.valueOf(v)).collect(Collectors.joining(",")));
            // 1, 校验状态是否为已勾选且未认证
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(tioCheckCertEnum.getEntityCode(),
                "id,invoiceno,invoicecode,selectstatus,certstatus,selectresult,invoiceamount,taxamount",
                new QFilter[] {new QFilter("id", "in", pkids)});
            // Stops at the first invoice that is not selected or is already certified and names
            // its invoice number and code; the other invoices are not reported.
            for (DynamicObject dynamicObject: dynamicObjects) {
                if (!BooleanEnum.YES.getCode().equalsIgnoreCase(dynamicObject.getString("selectstatus"))) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("操作失败：发票号码【%1$s】发票代码【%2$s】状态为【未勾选】", "TioCheckCertListPlugin_13",
                        "taxc-til-formplugin", new Object[0]), dynamicObject.getString("invoiceno"), dynamicObject.getString("invoicecode")));
                    return;
                }
                if (BooleanEnum.YES.getCode().equalsIgnoreCase(dynamicObject.getString("certstatus"))) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("操作失败：发票号码【%1$s】发票代码【%2$s】已认证", "TioCheckCertListPlugin_16",
                        "taxc-til-formplugin", new Object[0]), dynamicObject.getString("invoiceno"), dynamicObject.getString("invoicecode")));
                    return;
                }
            }

            // 2, 校验勾选结果是否一致
            Map<String, List<DynamicObject>> selectresult2ListMap =
                Arrays.stream(dynamicObjects).collect(Collectors.groupingBy(k -> k.getString("selectresult")));
            // Grouping by selectresult must give exactly one group, e.g. selected rows with
            // results "1" and "2" form two groups and are rejected.
            if (1 != selectresult2ListMap.size()) {
                getView().showTipNotification(ResManager.loadKDString("操作失败：只能对勾选结果一致的数据进行认证", "TioCheckCertListPlugin_17",
                    "taxc-til-formplugin", new Object[0]));
                return;
            }

            // 3, 打开认证确认对话框
            FormShowParameter parameter = new FormShowParameter();
            // The dialog receives the shared selectresult, the row count, and the sums of
            // invoiceamount and taxamount, each summed starting from zero.
            parameter.setFormId("til_cert_dialog");
            Map<String, Object> customParams = new HashMap<>(4);
            customParams.put("selectresult", dynamicObjects[0].getString("selectresult"));
            customParams.put("count", dynamicObjects.length);
            customParams.put("total", Arrays.stream(dynamicObjects).map(v -> v.getBigDecimal("invoiceamount")).reduce(BigDecimal.ZERO, BigDecimal::add));
            customParams.put("taxtotal", Arrays.stream(dynamicObjects).map(v -> v.getBigDecimal("taxamount")).reduce(BigDecimal.ZERO, BigDecimal::add));
            parameter.setCustomParams(customParams);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // The action id "sendcert" given here is the one closedCallBack checks before writing
            // certification.
            parameter.setCloseCallBack(new CloseCallBack(this, "sendcert"));
            getView().showForm(parameter);

        } else {
            getView().showTipNotification(ResManager.loadKDString("未选中记录", "TioCheckCertListPlugin_15", "taxc-til-formplugin", new Object[0]));
        }
    }

    /**
     * 取消勾选
     */
    private void cancelCheck() {
        // Undoes a selection: every chosen invoice must be selected and not yet certified, using
        // the same checks and messages as sendCert. It then resets selectstatus to NO and
        // selectresult to "0" and saves all rows in one update.
        TioCheckCertEnum tioCheckCertEnum = getCurrentCheckCertEnum();
        BillList billList = this.getControl(tioCheckCertEnum.getBillap());
        ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
        if (!EmptyCheckUtils.isEmpty(listSelectedRows) && listSelectedRows.size() != 0) {
            Object[] pkids = listSelectedRows.getPrimaryKeyValues();
            // 1, 校验状态是否为已勾选且未认证
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(tioCheckCertEnum.getEntityCode(),
                "id,invoicecode,certstatus,invoiceno,selectstatus,selectresult,authenticateflag",
                new QFilter[] {new QFilter("id", "in", pkids)});
            for (DynamicObject dynamicObject: dynamicObjects) {
                if (!BooleanEnum.YES.getCode().equalsIgnoreCase(dynamicObject.getString("selectstatus"))) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("操作失败：发票号码【%1$s】发票代码【%2$s】状态为【未勾选】", "TioCheckCertListPlugin_13",
                        "taxc-til-formplugin", new Object[0]), dynamicObject.getString("invoiceno"), dynamicObject.getString("invoicecode")));
                    return;
                }
                if (BooleanEnum.YES.getCode().equalsIgnoreCase(dynamicObject.getString("certstatus"))) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("操作失败：发票号码【%1$s】发票代码【%2$s】已认证", "TioCheckCertListPlugin_16",
                        "taxc-til-formplugin", new Object[0]), dynamicObject.getString("invoiceno"), dynamicObject.getString("invoicecode")));
                    return;
                }
            }

            // 2, 设置为未勾选
            for (DynamicObject dynamicObject: dynamicObjects) {
                dynamicObject.set("selectstatus", BooleanEnum.NO.getCode());
                // "0" is the selectresult that doInitBoard leaves out of the deduction total
                // dkseltotal.
                dynamicObject.set("selectresult", "0");
            }
            SaveServiceHelper.update(dynamicObjects);

            getView().showSuccessNotification(ResManager.loadKDString("操作成功", "TioCheckCertListPlugin_18", "taxc-til-formplugin", new Object[0]));
        } else {
            getView().showTipNotification(ResManager.loadKDString("未选中记录", "TioCheckCertListPlugin_15", "taxc-til-formplugin", new Object[0]));
        }
    }

    /**
     * 勾选
     *
     * @param code
     *            勾选结果，1=抵扣，2=不抵扣
     */
    private void checkDeduction(String code) {
        // Marks invoices as selected with the given result. The whole action is refused if any
        // chosen invoice is already selected, and only the first such invoice is named. certstatus
        // is not checked here.
        TioCheckCertEnum tioCheckCertEnum = getCurrentCheckCertEnum();
        BillList billList = this.getControl(tioCheckCertEnum.getBillap());
        ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
        if (!EmptyCheckUtils.isEmpty(listSelectedRows) && listSelectedRows.size() != 0) {
            Object[] pkids = listSelectedRows.getPrimaryKeyValues();
            // 1, 校验状态是否为未勾选
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(tioCheckCertEnum.getEntityCode(),
                "id,invoiceno,invoicecode,selectstatus,selectresult",
                new QFilter[] {new QFilter("id", "in", pkids)});
            // Collects every already-selected invoice first, so one bad row blocks the save for
            // the whole selection.
            List<DynamicObject> notFitList = Arrays.stream(dynamicObjects).filter(v -> BooleanEnum.YES.getCode().equalsIgnoreCase(v.getString("selectstatus")))
                .collect(Collectors.toList());
            if (EmptyCheckUtils.isNotEmpty(notFitList)) {
                getView().showTipNotification(String.format(ResManager.loadKDString("操作失败：发票号码【%1$s】发票代码【%2$s】状态为【已勾选】", "TioCheckCertListPlugin_14",
                    "taxc-til-formplugin", new Object[0]), notFitList.get(0).getString("invoiceno"), notFitList.get(0).getString("invoicecode")));
                return;
            }

            // 2, 设置为已勾选
            for (DynamicObject dynamicObject: dynamicObjects) {
                dynamicObject.set("selectstatus", BooleanEnum.YES.getCode());
                dynamicObject.set("selectresult", code);
            }
            // All chosen rows are saved in one update, only after the check has passed for all of
            // them.
            SaveServiceHelper.update(dynamicObjects);

            getView().showSuccessNotification(ResManager.loadKDString("操作成功", "TioCheckCertListPlugin_18", "taxc-til-formplugin", new Object[0]));
        } else {
            getView().showTipNotification(ResManager.loadKDString("未选中记录", "TioCheckCertListPlugin_15", "taxc-til-formplugin", new Object[0]));
        }

    }
    /**
     * 标签点击
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // Rebuilds the board of the newly shown tab, passing null so getQFilterList falls back to
        // the cached organization, and drops any highlighted card because card keys carry the
        // previous tab's prefix. The list is then loaded with the last searched filter or, if no
        // search has run, the default month conditions.
        String tabkey = tabSelectEvent.getTabKey();
        TioCheckCertEnum tioCheckCertEnum = TioCheckCertEnum.getEnumByPageAp(tabkey);

        initBoard(tioCheckCertEnum, null);

        String oldselectflexkey = getPageCache().get("selectedflexkey");
        if (EmptyCheckUtils.isNotEmpty(oldselectflexkey)) {
            getPageCache().remove("selectedflexkey");
            SelectStyleUtil.cancelSelect(oldselectflexkey, this.getView());
        }

        String filterTab = getPageCache().get(FILTER_TAB);
        if (null != filterTab) {
            refreshCurrentBill(tioCheckCertEnum);
        } else {
            refreshCurrentBillWithDefaultCondition(tioCheckCertEnum);
        }
    }

    /**
     * 按默认条件刷新单据列表
     */
    private void refreshCurrentBillWithDefaultCondition(TioCheckCertEnum tioCheckCertEnum) {
        // The organization must be cached; without it a KDBizException is thrown before any
        // condition is added.
        String billListKey = tioCheckCertEnum.getBillap();
        BillList billList = this.getControl(billListKey);
        billList.clearSelection();

        // Conditions replace the list's existing QFilters, and cover the whole current calendar
        // month, which can differ from the board's period.
        List<QFilter> qFilters = billList.getFilterParameter().getQFilters();
        qFilters.clear();

        String orgid = getPageCache().get("verifyOrg");
        if (EmptyCheckUtils.isEmpty(orgid)) {
            throw new KDBizException(ResManager.loadKDString("组织不能为空", "TioCheckCertListPlugin_11", "taxc-til-formplugin", new Object[0]));
        }

        // First and last day of today's month, bounding taxperioddate on both sides.
        Date date = new Date();
        Date startdate = DateUtils.getFirstDateOfMonth(date);
        Date enddate = DateUtils.getLastDateOfMonth(date);
        QFilter taxperioddateS = new QFilter("taxperioddate", ">=", startdate);
        qFilters.add(taxperioddateS);

        QFilter taxperioddateE = new QFilter("taxperioddate", "<=", enddate);
        qFilters.add(taxperioddateE);

        // The organization id is parsed from cached text and must be numeric.
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgid));
        qFilters.add(orgFilter);

        billList.clearSelection();
        billList.refresh();
    }

    /**
     * Copies the filter parameter of the list on the tab named by FILTER_TAB onto the given tab's
     * list and reloads it; callers check that FILTER_TAB is set first.
     */
    private void refreshCurrentBill(TioCheckCertEnum tioCheckCertEnum) {
        String filterTab = getPageCache().get(FILTER_TAB);
        BillList filterBillList = this.getControl(TioCheckCertEnum.getEnumByPageAp(filterTab).getBillap());
        FilterParameter filterParameter = filterBillList.getFilterParameter();
        BillList billList = this.getControl(tioCheckCertEnum.getBillap());
        billList.clearSelection();
        billList.setFilterParameter(filterParameter);
        billList.refresh();
    }

    /**
     * Returns false without querying when getQFilterList gives no conditions, i.e. no organization
     * or a failed period lookup. Otherwise it queries the tab's entity for that period and
     * organization, recomputes every card and returns true.
     */
    private boolean initBoard(TioCheckCertEnum tioCheckCertEnum, String orgid) {
        // 根据当前组织取查询条件
        List<QFilter> qFilterList = getQFilterList(tioCheckCertEnum, orgid);
        if (EmptyCheckUtils.isEmpty(qFilterList)) {
            return false;
        }
        DynamicObjectCollection dynamicObjects =
            QueryServiceHelper.query(tioCheckCertEnum.getEntityCode(),
                "id,selectstatus,taxamount,selectresult,authdate,certstatus,authenticateflag,isgeneratevoucher",
                qFilterList.toArray(new QFilter[0]));

        doInitBoard(tioCheckCertEnum, dynamicObjects);
        return true;
    }

    /**
     * Resolves the tax period for the board and has side effects despite its name: it writes the
     * card title to the model and caches "taxperiod". An empty orgid falls back to the cached
     * organization, and an empty result tells initBoard to skip the board.
     */
    private List<QFilter> getQFilterList(TioCheckCertEnum tioCheckCertEnum, String orgid) {
        if (EmptyCheckUtils.isEmpty(orgid)) {
            orgid = getPageCache().get("verifyOrg");
            if (EmptyCheckUtils.isEmpty(orgid)) {
                return new ArrayList<>();
            }
        }

        // 获取当月
        Date date = new Date();
        int month = DateUtils.getMonthOfDate(date);
        int year = DateUtils.getYearOfDate(date);
        Date endDate;
        try {
            // A KDBizException from the lookup becomes an error notification and an empty list, so
            // the board is left unchanged rather than failing.
            endDate = RegisterAddressUtil.findZZSMonthApplyEndDate(orgid);
        } catch (KDBizException e) {
            getView().showErrorNotification(e.getMessage());
            return new ArrayList<>();
        }

        // A null end date is treated as incomplete organization data and thrown as KDBizException.
        if (null == endDate) {
            throw new KDBizException(ResManager.loadKDString("请完善组织信息", "TioCheckCertListPlugin_20", "taxc-til-formplugin", new Object[0]));
        }
        // 截止日期小于等于当前的时候 获取上个月
        if (DateUtils.getDayFirst(endDate).compareTo(DateUtils.getDayFirst(date)) <= 0) {
            if (--month == 0) {
                month = 12;
                year--;
            }
        }
        // 为卡片设置标题
        String cardTitleFormat = ResManager.loadKDString("%1$s年%2$s月税期看板", "TioCheckCertListPlugin_19", "taxc-til-formplugin", new Object[0]);
        String preFlag = tioCheckCertEnum.getCode();
        // The title field is the tab code plus CARD_TITLE, filled with the year and the unpadded
        // month number.
        this.getModel().setValue(preFlag + CARD_TITLE, String.format(cardTitleFormat, year, month));

        // 获取属期
        String months = StringUtil.fillCharAtLeft(month, 2, '0');

        // Exactly two conditions are returned, the tax period and the organization.
        List<QFilter> qFilters = new ArrayList<>(2);
        // 增加属期筛选
        String taxperiod = Stream.of(year, months).map(String::valueOf).collect(Collectors.joining("-"));
        // Caching the period here is what lets setFilter and displayDataByBoardSelected find it,
        // so a board must be built before a card filter can be applied.
        getPageCache().put("taxperiod", taxperiod);
        QFilter taxperiodQFilter = new QFilter("taxperiod", "=", taxperiod);
        qFilters.add(taxperiodQFilter);

        // 增加组织筛选
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgid));
        // The organization id must be numeric text; parseLong throws otherwise.
        qFilters.add(orgFilter);
        return qFilters;
    }

    /**
     * 处理看板显示信息
     */
    @SuppressWarnings("AlibabaAvoidComplexCondition")
    private void doInitBoard(TioCheckCertEnum tioCheckCertEnum, DynamicObjectCollection dynamicObjects) {
        // 已选数量
        Long selcount = 0L;
        // 已选金额
        BigDecimal seltotal = BigDecimal.ZERO;
        // 未选数量
        Long selcancount = 0L;
        // 未选金额
        BigDecimal selcantotal = BigDecimal.ZERO;
        // 抵扣
        BigDecimal dkseltotal = BigDecimal.ZERO;
        // 抵扣已选总额
        BigDecimal dkseltotal1 = BigDecimal.ZERO;
        // 不抵扣
        BigDecimal dknoseltotal = BigDecimal.ZERO;
        // 认证已选数量
        Long authselcount = 0L;
        // 认证已选总额
        BigDecimal authseltotal = BigDecimal.ZERO;
        // 认证已认证数量
        Long authselauthcount = 0L;
        // 认证已认证总额
        BigDecimal authselauthtotal = BigDecimal.ZERO;
        // 认证待认证数量
        Long authnoselcount = 0L;
        // 认证待认证总额
        BigDecimal authnoseltotal = BigDecimal.ZERO;
        // 认证确认总额
        BigDecimal ordertotal = BigDecimal.ZERO;
        // 认证确认已接单总额
        BigDecimal orderedtotal = BigDecimal.ZERO;
        // 认证确认待接单总额
        BigDecimal orderuntotal = BigDecimal.ZERO;

        // The list holds only "-1", so each board rebuild writes "-1" under cache key "kq".
        List<String> quickIds = new ArrayList<>(10);
        quickIds.add("-1");

        getPageCache().put("kq", quickIds.stream().collect(Collectors.joining(",")));

        // Each row adds its taxamount through BigDecimalUtil.addObject to exactly one of the
        // selected and unselected totals, depending on whether selectstatus equals
        // BooleanEnum.YES's code.
        for (DynamicObject dynamicObject: dynamicObjects) {
            if (BooleanEnum.YES.getCode().equalsIgnoreCase(dynamicObject.getString("selectstatus"))) {
                selcount++;
                seltotal = BigDecimalUtil.addObject(seltotal, dynamicObject.get("taxamount"));
            } else {
                selcancount++;
                selcantotal = BigDecimalUtil.addObject(selcantotal, dynamicObject.get("taxamount"));
            }
            // Among selected rows, dkseltotal sums every selectresult other than "0", dkseltotal1
            // those equal to BooleanEnum.YES's code, and dknoseltotal those equal to "2". For
            // example, selected rows of 10 with result "2" and 5 with result "0" give dkseltotal
            // 10 and dknoseltotal 10.
            if (BooleanEnum.YES.getCode().equalsIgnoreCase(dynamicObject.getString("selectstatus"))) {
                String selectResult = dynamicObject.getString("selectresult");
                if (!"0".equalsIgnoreCase(selectResult)) {
                    dkseltotal = BigDecimalUtil.addObject(dkseltotal, dynamicObject.get("taxamount"));
                }
                if (BooleanEnum.YES.getCode().equalsIgnoreCase(selectResult)) {
                    dkseltotal1 = BigDecimalUtil.addObject(dkseltotal1, dynamicObject.get("taxamount"));
                } else if ("2".equalsIgnoreCase(selectResult)) {
                    dknoseltotal = BigDecimalUtil.addObject(dknoseltotal, dynamicObject.get("taxamount"));
                }
            }
            // Selected rows are split by certstatus "1" (certified) and "0" (pending); any other
            // value counts only toward authselcount and authseltotal.
            if (BooleanEnum.YES.getCode().equalsIgnoreCase(dynamicObject.getString("selectstatus"))) {
                authselcount++;
                authseltotal = BigDecimalUtil.addObject(authseltotal, dynamicObject.get("taxamount"));
                String certstatus = dynamicObject.getString("certstatus");
                if ("1".equalsIgnoreCase(certstatus)) {
                    authselauthcount++;
                    authselauthtotal = BigDecimalUtil.addObject(authselauthtotal, dynamicObject.get("taxamount"));
                } else if ("0".equalsIgnoreCase(certstatus)) {
                    authnoselcount++;
                    authnoseltotal = BigDecimalUtil.addObject(authnoseltotal, dynamicObject.get("taxamount"));
                }
            }

            // The order totals include rows whether or not they are selected, as long as authdate
            // is set and certstatus is "1" or "0"; they are then split by whether
            // isgeneratevoucher equals BooleanEnum.YES's code.
            String certstatus = dynamicObject.getString("certstatus");
            if (EmptyCheckUtils.isNotEmpty(dynamicObject.get("authdate"))
                && ("1".equalsIgnoreCase(certstatus) || "0".equalsIgnoreCase(certstatus))) {
                String isgeneratevoucher = dynamicObject.getString("isgeneratevoucher");
                ordertotal = BigDecimalUtil.addObject(ordertotal, dynamicObject.get("taxamount"));
                if (BooleanEnum.YES.getCode().equals(isgeneratevoucher)) {
                    orderedtotal = BigDecimalUtil.addObject(orderedtotal, dynamicObject.get("taxamount"));
                } else {
                    orderuntotal = BigDecimalUtil.addObject(orderuntotal, dynamicObject.get("taxamount"));
                }
            }

        }

        // Every card field key is the tab code plus a suffix constant, e.g. code + "selcount", so
        // each tab's cards are written separately.
        String preFlag = tioCheckCertEnum.getCode();

        this.getModel().setValue(preFlag + SEL_COUNT, selcount);
        this.getModel().setValue(preFlag + SEL_TOTAL, seltotal);
        this.getModel().setValue(preFlag + SEL_CAN_COUNT, selcancount);
        this.getModel().setValue(preFlag + SEL_CAN_TOTAL, selcantotal);
        this.getModel().setValue(preFlag + DK_SEL_TOTAL, dkseltotal);
        this.getModel().setValue(preFlag + DK_SEL_TOTAL_1, dkseltotal1);
        this.getModel().setValue(preFlag + DK_NO_SEL_TOTAL, dknoseltotal);
        this.getModel().setValue(preFlag + AUTH_SEL_COUNT, authselcount);
        this.getModel().setValue(preFlag + AUTH_SEL_TOTAL, authseltotal);
        this.getModel().setValue(preFlag + AUTH_SEL_AUTH_COUNT, authselauthcount);
        this.getModel().setValue(preFlag + AUTH_SEL_AUTH_TOTAL, authselauthtotal);
        this.getModel().setValue(preFlag + AUTH_NO_SEL_COUNT, authnoselcount);
        this.getModel().setValue(preFlag + AUTH_NO_SEL_TOTAL, authnoseltotal);
        this.getModel().setValue(preFlag + ORDER_TOTAL, ordertotal);
        this.getModel().setValue(preFlag + ORDERED_TOTAL, orderedtotal);
        this.getModel().setValue(preFlag + ORDERUN_TOTAL, orderuntotal);
    }

}
