/*
 * Runs a list page for agricultural-product calculated-deduction bills together with a summary
 * board of amount fields and clickable panels. filterContainerInit forces the organization filter
 * to a single required choice and caches the chosen org id under VERIFY_ORG. getQFilterList works
 * out the tax period from that org's filing deadline and caches it as "taxperiod". initBoard loads
 * that org's bills for that period, and doInitBoard sums them into the board. Clicking a panel
 * highlights it and replaces the list filters with the panel filter plus period and org.
 * addFilters needs both cached values, so getQFilterList must have run before any panel filtering.
 */
package kd.taxc.til.formplugin.inputdeduction;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.address.RegisterAddressUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.til.formplugin.inputdeduction.enums.NcpCheckCertBoardEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 农产品计算抵扣列表插件
 */
public class NcpJsdkListPlugin extends AbstractListPlugin implements IListPlugin, BeforeFilterF7SelectListener {
    public static final String TPO_TAX_CALENDAR = "tpo_tax_calendar";
    private static Log LOGGER = LogFactory.getLog(NcpJsdkListPlugin.class);
    /**
     * Page-cache key for the selected organization id, kept as a string; the board, the add-new
     * action and addFilters all read it.
     */
    public static final String VERIFY_ORG = "verifyOrg";
    public static final String NCPJSDK_FORM = "til_jxdk_ncpjsdk_form";
    public static final String BILL_ENTITY = "til_jxdk_ncpjsdk_bill";
    private static final String FILTER_CONTAINER_AP = "filtercontainerap";
    public static final String DATASOURCES = "datasources";
    /**
     * Maps a datasources code to the label shown in the bill number column; the static block fills
     * only codes "4" and "3", so any other non-manual code formats as null.
     */
    private static final Map<String, String> nameToBill = new LinkedHashMap(4);
    public static final String BILLLISTAP = "billlistap";
    private static final String CARD_TITLE = "cardtitle";
    public static final String TOOLBARAP = "toolbarap";
    /**
     * Page-cache key of the highlighted board panel; while it is set, setFilter replaces the
     * list's own filters with the panel's.
     */
    private static final String SELECTED_FLEX_KEY = "selectedflexkey";
    /**
     * Keys of the board panels that react to clicks; assigned in the static block below.
     */
    private static final String[] clickPanels;

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners(new String[]{TOOLBARAP});
        this.addClickListeners(new String[]{TOOLBARAP});
    }

    @Override
    public void initialize() {
        // Hooks packageData so cells are formatted before display, and registers every board panel
        // so click receives its events.
        BillList billList = this.getControl(BILLLISTAP);
        billList.addPackageDataListener(this::packageData);
        for (String clickPanel : clickPanels) {
            this.addClickListeners(new String[]{clickPanel});
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // The "init" flag limits this board load to the first bind of the page; if VERIFY_ORG is
        // still empty then, initBoard returns false without touching the board, yet the flag is
        // still set.
        if (StringUtil.isEmpty(getPageCache().get("init"))) {
            initBoard(getPageCache().get(VERIFY_ORG));
            getPageCache().put("init", "true");
        }
    }

    /**
     * 单据编号列按数据来源显示
     * @param e 事件
     */
    public void packageData(PackageDataEvent e) {
        Object source = e.getSource();
        if(source instanceof ColumnDesc) {
            ColumnDesc columnDesc = (ColumnDesc)source;
            // Only the bill number column is rewritten: its shown value becomes the source label
            // instead of the real number, with "xz" rows shown as manually added.
            if("billno".equals(columnDesc.getKey())) {
                String datasources = e.getRowData().getString(DATASOURCES);
                if(XZ.equals(datasources)) {
                    // 如果是手工新增的单据
                    e.setFormatValue(ResManager.loadKDString("手工新增", "NcpJsdkListPlugin_8", "taxc-til-formplugin", new Object[0]));
                } else {
                    e.setFormatValue(nameToBill.get(datasources));
                }
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs event) {
        List<FilterColumn> filterColumnList = event.getCommonFilterColumns();
        CommonFilterColumn orgColumn = null;
        // Every common filter column is scanned, so if several fields start with "org." the last
        // one is used.
        for (FilterColumn column : filterColumnList) {
            if (column.getFieldName().startsWith("org.")) {
                orgColumn = (CommonFilterColumn) column;
            }
        }
        // Re-initializing the filter container drops any panel highlight and its cache key, so
        // setFilter stops overriding filters until a panel is clicked again.
        String oldselectflexkey = getPageCache().get(SELECTED_FLEX_KEY);
        if (EmptyCheckUtils.isNotEmpty(oldselectflexkey)) {
            getPageCache().remove(SELECTED_FLEX_KEY);
            removeOldSelectFlex(oldselectflexkey);
        }
        //默认组织过滤
        QFilter qFilter = null;
        if (orgColumn != null) {
            List<ComboItem> orgCombos = getOrgComboItem();
            //获取第一个组织
            if (!orgCombos.isEmpty()) {
                // The first permitted org becomes the default; with no permitted org, the filter
                // on "-1" matches no rows.
                orgColumn.setDefaultValue(orgCombos.get(0).getValue());
                qFilter = new QFilter("org", "=", Long.valueOf(orgCombos.get(0).getValue()));
            } else {
                qFilter = new QFilter("org", "=", "-1");
            }
            // Turning the column into a required enum over the org list lets the user pick exactly
            // one org.
            orgColumn.setType("enum");
            orgColumn.setMustInput(true);
            orgColumn.setComboItems(orgCombos);
        }
        BillList billlist = this.getControl(BILLLISTAP);
        if (qFilter != null) {
            try {
                // Reflection reads the column's already selected values; if one exists, its first
                // entry overrides the default, e.g. a selected "123" yields the filter org = 123.
                Field field = CommonFilterColumn.class.getDeclaredField("selectedCommomFilterFieldValues");
                AccessibleObject.setAccessible(new AccessibleObject[]{field},true);
                List<Object> list =  (List)field.get(orgColumn);
                if (EmptyCheckUtils.isNotEmpty(list)) {
                    qFilter = new QFilter("org", "=",   Long.valueOf(String.valueOf(list.get(0))));
                }
                // The org id is taken back from the filter value, so in the no-org case it is
                // "-1".
                String newOrgValTemp = String.valueOf(qFilter.getValue());
                String oldOrgVal = getPageCache().get(VERIFY_ORG);
                // The first value is only cached; a changed org rebuilds the board for the new org
                // before the cache is overwritten.
                if (EmptyCheckUtils.isEmpty(oldOrgVal)) {
                    getPageCache().put(VERIFY_ORG, newOrgValTemp);
                } else if (EmptyCheckUtils.isNotEmpty(oldOrgVal)&&!oldOrgVal.equalsIgnoreCase(newOrgValTemp)) {
                    //刷新界面
                    boolean doInit = this.initBoard(newOrgValTemp);
                    if (doInit) {
                        getPageCache().put(VERIFY_ORG, newOrgValTemp);
                    }
                }
                getPageCache().put(VERIFY_ORG, newOrgValTemp);
                // The org filter becomes the list's base filter.
                billlist.getFilterParameter().setFilter(qFilter);
            } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
                // On a reflection failure the list filter and the cached org are left as they
                // were.
                LOGGER.error(ResManager.loadKDString("获取多选组织失败", "NcpJsdkListPlugin_9", "taxc-tctb-formplugin", new Object[0]), e);
            }
        }
    }

    private List<ComboItem> getOrgComboItem() {
        // The org list is cached as JSON in the page cache; an absent value or "[]" triggers a new
        // query, so an empty result is queried again on every call.
        String orgListCache = "orgListCache";
        String orgListCacheString = getPageCache().get(orgListCache);
        List<Map<String, String>> orgList = new ArrayList<>();
        if (orgListCacheString != null && !StringUtils.equals(orgListCacheString, "[]")) {
            orgList = SerializationUtils.fromJsonString(orgListCacheString, orgList.getClass());
        } else {
            orgList = OrgUtils.queryOrgListForInitOrgComboItems(this.getView(), new String[]{"tctrc_risk_run_list"}, null, null);
            getPageCache().put(orgListCache, SerializationUtils.toJsonString(orgList));
        }
        return OrgUtils.getComboItems(orgList);
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs searchClickEvent) {
        BillList billList = this.getView().getControl(BILLLISTAP);
        // 手动合并快速、常用和方案过滤条件
        Map<String, List<Map<String,List<Object>>>> map = searchClickEvent.getFilterValues();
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

        // The fast parameter, now carrying all three groups, becomes the list's whole filter
        // parameter; the selection is cleared so rows from the old result are not kept selected.
        billList.setFilterParameter(fastFilterParameter);
        billList.clearSelection();

        billList.refresh();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A new board starts with all six amounts at zero and a title for the previous calendar
        // month; a January date, for example, gives December of the prior year. getQFilterList
        // later overwrites this title.
        BigDecimal zero = BigDecimal.ZERO;
        this.getModel().setValue("fpyr", zero);
        this.getModel().setValue("fpyrje", zero);
        this.getModel().setValue("sgxz", zero);
        this.getModel().setValue("sgxzje", zero);
        this.getModel().setValue("ygrzje", zero);
        this.getModel().setValue("bqjsdkse", zero);
        String cardTitleFormat = ResManager.loadKDString("%1$s年%2$s月税期看板", "NcpJsdkListPlugin_13", "taxc-til-formplugin", new Object[0]);
        Date date = DateUtils.addMonth(new Date(),-1);
        this.getModel().setValue(CARD_TITLE, String.format(cardTitleFormat, DateUtils.getYearOfDate(date), DateUtils.getMonthOfDate(date)));
    }

    /**
     * 当点击面板的时候列表过滤添加过滤条件
     * 切换过滤条件
     * @param e 事件
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // With a panel selected, the event's filter list is emptied in place by removing index 0
        // once per element and then refilled, so panel, period and org filters replace whatever
        // the list supplied.
        if (EmptyCheckUtils.isNotEmpty(this.getPageCache().get(SELECTED_FLEX_KEY))) {
            NcpCheckCertBoardEnum boardEnum = NcpCheckCertBoardEnum.getEnumByKey("", this.getPageCache().get(SELECTED_FLEX_KEY));
            List<QFilter> qFilters = e.getQFilters();
            int size = qFilters.size();
            for (int i = 0; i < size; i++) {
                qFilters.remove(0);
            }
            addFilters(qFilters, boardEnum);
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        // Opens the add form in a new tab, passing the cached org as "org" and this plugin as the
        // callback target, then writes an operation log entry.
        if (evt.getItemKey().equals("addnew")) {
            String orgid = this.getPageCache().get(VERIFY_ORG);
            Map<String, Object> customParams = new HashMap();
            customParams.put("org",orgid);
            PageShowCommon.showForm(ShowType.MainNewTabPage, NCPJSDK_FORM,  this.getView(), customParams, this);
            //记录业务日志
            AppLogInfo appLogInfo = new AppLogInfo();
            appLogInfo.setBizAppID("/RFP+MBMR+I6");
            appLogInfo.setBizObjID(BILL_ENTITY);
            ILogService service = ServiceFactory.getService(ILogService.class);
            appLogInfo.setOpName(ResManager.loadKDString("新增", "NcpJsdkListPlugin_14", "taxc-til-formplugin", new Object[0]));
            appLogInfo.setOpDescription(ResManager.loadKDString("打开农产品计算抵扣新增页面", "NcpJsdkListPlugin_15", "taxc-til-formplugin", new Object[0]));
            service.addLog(appLogInfo);
        } else if (evt.getItemKey().equals("refresh")) {
            BillList billList = this.getControl(BILLLISTAP);
            billList.refresh();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The action id NCPJSDK_FORM identifies the add form opened by itemClick, so its closing
        // triggers a refresh of list and board.
        String actionId = closedCallBackEvent.getActionId();
        // 监听到了关闭了保存窗口页面
        if (NCPJSDK_FORM.equals(actionId)) {
            refreshData();
        }
    }

    /**
     * Reloads the list and recomputes the board for the cached org, keeping the totals in step
     * after a save or delete.
     */
    private void refreshData() {
        BillList billList = this.getControl(BILLLISTAP);
        billList.refresh();
        this.initBoard(getPageCache().get(VERIFY_ORG));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        String operateKey = eventArgs.getOperateKey();
        if ("delete".equals(operateKey)) {
            refreshData();
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // Toolbar clicks also arrive here because of registerListener, and anything that is not a
        // board panel is ignored.
        if (!Arrays.asList(clickPanels).contains(key)) {
            return;
        }
        NcpCheckCertBoardEnum boardEnum = NcpCheckCertBoardEnum.getEnumByKey("", key);
        // The old panel loses its highlight only when a different panel is clicked; clicking the
        // same panel again keeps its style but still reapplies the filters below.
        if (EmptyCheckUtils.isNotEmpty(getPageCache().get(SELECTED_FLEX_KEY))) {
            String oldselectflexkey = getPageCache().get(SELECTED_FLEX_KEY);
            // 事件key和缓存的key不一样的时候才做去掉老样式操作
            if (!oldselectflexkey.equalsIgnoreCase(key)) {
                removeOldSelectFlex(oldselectflexkey);
                addNewSelectFlex(key);
            }
        }else{
            addNewSelectFlex(key);
        }

        //开始页面过滤
        BillList billList = this.getControl(BILLLISTAP);
        // The same filter list is set on all three filter parameters of the list, so the panel
        // filter replaces earlier filters in each of them.
        List<QFilter> qFilters = new ArrayList<>(4);
        addFilters(qFilters, boardEnum);
        billList.getFilterParameter().setQFilters(qFilters);
        billList.getClientQueryFilterParameter().setQFilters(qFilters);
        billList.getQueryFilterParameter().setQFilters(qFilters);
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * 看板过滤条件
     * @param qFilters 页面过滤条件的集合
     * @param boardEnum 看板对应的过滤条件
     */
    private void addFilters(List<QFilter> qFilters, NcpCheckCertBoardEnum boardEnum) {
        // The panel's own filter is added first, when it has one; the list then also gets a period
        // range and an org equality filter.
        if (EmptyCheckUtils.isNotEmpty(boardEnum.getqFilter())) {
            qFilters.add(boardEnum.getqFilter());
        }
        String orgid = this.getPageCache().get(VERIFY_ORG);
        // A missing org or period means the board was never initialized, and the KDBizException
        // stops the filtering with a message.
        if (EmptyCheckUtils.isEmpty(orgid)) {
            throw new KDBizException(ResManager.loadKDString("请维护组织税务信息", "NcpJsdkListPlugin_6", "taxc-til-formplugin", new Object[0]));
        }
        String taxperiod = this.getPageCache().get("taxperiod");
        if (EmptyCheckUtils.isEmpty(taxperiod)) {
            throw new KDBizException(ResManager.loadKDString("请维护组织税务信息", "NcpJsdkListPlugin_6", "taxc-til-formplugin", new Object[0]));
        }
        // The cached "yyyy-MM" period is widened to a range from the first to the last day of that
        // month.
        Date date  = DateUtils.stringToDate(taxperiod, "yyyy-MM");

        QFilter taxperiodQFilter = new QFilter("taxperiod", ">=", DateUtils.getFirstDateOfMonth(date))
                .and("taxperiod", "<=",
                        DateUtils.getLastDateOfMonth(date));
        qFilters.add(taxperiodQFilter);
        QFilter orgFilter1 = new QFilter("org", "=", Long.parseLong(orgid));
        qFilters.add(orgFilter1);
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent beforeFilterF7SelectEvent) {
    }


    /**
     * datasources value marking manually added bills; the other codes come from nameToBill.
     */
    public static final String XZ = "xz";
    static {
        nameToBill.put("4",ResManager.loadKDString("小规模纳税人增值税专用发票", "NcpJsdkListPlugin_10", "taxc-til-formplugin", new Object[0]));
        nameToBill.put("3",ResManager.loadKDString("农产品收购发票和销售发票（增值税普通发票）", "NcpJsdkListPlugin_11", "taxc-til-formplugin", new Object[0]));
        clickPanels = new String[]{"fpyrflex","sgxzflex","ygrzjeflex","fpyrjeflex","sgxzjeflex","dkzseflex"};
    }

    /**
     * 列表数据显示转换
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The replacement provider adjusts only the rows of the requested page before display, and
        // this code does not save them back.
        args.setListDataProvider(new ListDataProvider() {

            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                if (CollectionUtils.isEmpty(rows)) {
                    return rows;
                }
                DataEntityPropertyCollection properties = rows.getDynamicObjectType().getProperties();
                //只有手工新增的才需要该字段转换
                for (DynamicObject row : rows) {
                    // For manual rows, the entry "invoice amount" is filled from the header ncpmj
                    // and the entry "deduction tax" from the header dktax, but only when both
                    // properties are in the row type.
                    if(properties.containsKey(DATASOURCES)) {
                        String datasource = row.getString(DATASOURCES);
                        if(XZ.equals(datasource)) {
                            // 子表"发票金额"进行赋值，从"农产品金额"进行赋值
                            if (properties.containsKey("entryentity.fpje") && properties.containsKey("ncpmj")) {
                                row.set("entryentity.fpje", row.get("ncpmj"));
                            }
                            // 子表"发票抵扣税额"进行赋值，从"抵扣税额"进行赋值
                            if (properties.containsKey("entryentity.fpdkse") && properties.containsKey("dktax")) {
                                row.set("entryentity.fpdkse", row.get("dktax"));
                            }
                        }
                    }
                }

                return rows;
            }
        });
    }

    /**
     * 初始化看板数据
     * @param orgid 组织id
     * @return 是否完成初始化
     */
    private boolean initBoard(String orgid) {
        try {
            // An empty filter list means no org could be found, so the board is left unchanged and
            // false is returned.
            List<QFilter> qFilterList = getQFilterList(orgid);
            if(EmptyCheckUtils.isEmpty(qFilterList)){
                return false;
            }
            // Ids are queried first, and then the full bill objects are loaded by id, so
            // doInitBoard can read dktax, ncpmj and datasources.
            DynamicObjectCollection query = QueryServiceHelper.query(BILL_ENTITY, "id", qFilterList.toArray(new QFilter[0]));
            List<Object> ids = query.stream().map(row -> row.get("id")).collect(Collectors.toList());
            DynamicObject[] load = BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType(BILL_ENTITY));
            doInitBoard(Arrays.asList(load));
            return true;
        } catch (KDBizException ex) {
            this.getView().showErrorNotification(ex.getMessage());
        }
        return false;
    }

    private void doInitBoard(List<DynamicObject> dynamicObjects) {
        BigDecimal fpyr = BigDecimal.ZERO;
        BigDecimal sgxz = BigDecimal.ZERO;
        BigDecimal fpyrje = BigDecimal.ZERO;
        BigDecimal sgxzje = BigDecimal.ZERO;
        // Bills are grouped by datasources, so manual bills and all other sources can be summed
        // apart.
        Map<String, List<DynamicObject>> collect = dynamicObjects.stream().collect(Collectors.groupingBy(row -> row.getString(DATASOURCES)));
        List<DynamicObject> xz = collect.get(XZ);
        if (xz != null) {
            // Manual bills add into sgxz (tax) and sgxzje (amount), with null values counted as
            // zero.
            for (DynamicObject dynamicObject : xz) {
                sgxz = sgxz.add(dynamicObject.getBigDecimal("dktax") == null ? BigDecimal.ZERO : dynamicObject.getBigDecimal("dktax"));
                sgxzje = sgxzje.add(dynamicObject.getBigDecimal("ncpmj") == null ? BigDecimal.ZERO : dynamicObject.getBigDecimal("ncpmj"));
            }
        }
        // Removing the manual group first keeps those bills out of the other-sources sums below.
        collect.remove(XZ);
        for (Map.Entry<String, List<DynamicObject>> entry : collect.entrySet()) {
            List<DynamicObject> value = entry.getValue();
            for (DynamicObject dynamicObject : value) {
                fpyr = fpyr.add(dynamicObject.getBigDecimal("dktax") == null ? BigDecimal.ZERO : dynamicObject.getBigDecimal("dktax"));
                fpyrje = fpyrje.add(dynamicObject.getBigDecimal("ncpmj") == null ? BigDecimal.ZERO : dynamicObject.getBigDecimal("ncpmj"));
            }
        }

        // Totals combine both groups: manual rows with tax 10 and 5 and amounts 100 and 50, plus
        // one source-"4" row with tax 9 and amount 90, give sgxz 15, sgxzje 150, fpyr 9, fpyrje
        // 90, ygrzje 240 and bqjsdkse 24.
        BigDecimal ygrzje = sgxzje.add(fpyrje);
        BigDecimal bqjsdkse = sgxz.add(fpyr);

        this.getModel().setValue("fpyr", fpyr);
        this.getModel().setValue("fpyrje", fpyrje);
        this.getModel().setValue("sgxz", sgxz);
        this.getModel().setValue("sgxzje", sgxzje);
        this.getModel().setValue("ygrzje", ygrzje);
        this.getModel().setValue("bqjsdkse", bqjsdkse);
        // The board panel is redrawn so the six new values appear.
        this.getView().updateView("flexpanelap2");
    }

    /**
     * 根据组织获取过滤条件
     * @param orgid 组织id
     * @return 税期和组织过滤条件，无法确定时为空集合
     */
    private List<QFilter> getQFilterList(String orgid) {
        // An empty argument falls back to the cached org, and with no org at all an empty list is
        // returned.
        if(EmptyCheckUtils.isEmpty(orgid)) {
            orgid = getPageCache().get(VERIFY_ORG);
            if (EmptyCheckUtils.isEmpty(orgid)) {
                return new ArrayList<>();
            }
        }
        Date date = new Date();
        int month = DateUtils.getMonthOfDate(date);
        int year  = DateUtils.getYearOfDate(date);
        Date endDate = null;
        try {
            // The org's monthly VAT filing end date decides the period; a KDBizException here is
            // shown and yields an empty list.
            endDate = RegisterAddressUtil.findZZSMonthApplyEndDate(orgid);
        } catch (KDBizException e) {
            this.getView().showErrorNotification(e.getMessage());
            return new ArrayList<>();
        }
        // A null end date throws, and initBoard turns this into a notification.
        if(null==endDate){
            throw new KDBizException(ResManager.loadKDString("请完善组织信息", "NcpJsdkListPlugin_7", "taxc-til-formplugin", new Object[0]));
        }
        // Both dates are cut to the day by formatting and parsing them again, so only calendar
        // days are compared.
        endDate = DateUtils.stringToDate(DateUtils.format(endDate));
        date = DateUtils.stringToDate(DateUtils.format(date));
        // While today is on or before the filing deadline, the previous month is still the open
        // period; a decrement from month 1 wraps to month 12 of the previous year.
        if(endDate.getTime() >= date.getTime()) {
            if(--month == 0){
                month = 12;
                year--;
            }
        }
        String cardTitleFormat = ResManager.loadKDString("%1$s年%2$s月税期看板", "NcpJsdkListPlugin_13", "taxc-til-formplugin", new Object[0]);
        this.getModel().setValue(CARD_TITLE, String.format(cardTitleFormat, year, month));
        // The month is padded to two digits, e.g. 3 becomes "03", to build a "year-MM" period
        // string.
        String months = StringUtil.fillCharAtLeft(month,2,'0');

        List<QFilter> qFilters = new ArrayList<>(2);
        String taxperiod = Stream.of(year, months).map(String::valueOf).collect(Collectors.joining("-"));
        // The period is cached for addFilters, which reuses it whenever a panel is clicked or the
        // list refilters.
        getPageCache().put("taxperiod",taxperiod);
        date = DateUtils.stringToDateInAnyFormat(taxperiod);
        // The period string is widened to the full month, the same range addFilters builds.
        QFilter taxperiodQFilter = new QFilter("taxperiod", ">=", DateUtils.getFirstDateOfMonth(date)).and("taxperiod", "<=",
                DateUtils.getLastDateOfMonth(date));
        qFilters.add(taxperiodQFilter);
        QFilter orgFilter1 = new QFilter("org", "=", Long.parseLong(orgid));
        qFilters.add(orgFilter1);
        return qFilters;
    }

    /**
     * Highlights a panel with a 2px blue border through nested "s" and "b" style maps, and records
     * it as the selected panel.
     */
    private void addNewSelectFlex(String key) {
        Map<String, Object> stylemap1 = new HashMap<>(8) ;
        String selectedlinestyle = "2px_solid_#5582F3";
        Map<String, Object> style = new HashMap<>();
        Map<String, Object> border = new HashMap<>();
        border.put("b", selectedlinestyle);
        style.put("b", border);
        stylemap1.put("s", style);
        this.getView().updateControlMetadata(key, stylemap1);
        getPageCache().put(SELECTED_FLEX_KEY, key);
    }
    /**
     * Restores the 1px grey border of a panel; it does not touch the cache key, which callers set
     * or remove themselves.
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
}
