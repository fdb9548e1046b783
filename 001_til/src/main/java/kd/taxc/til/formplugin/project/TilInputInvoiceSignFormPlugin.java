/*
 * Drives a report page topped by summary cards for input invoices, with counts and tax amounts for
 * invoices linked to projects and for split details. beforeQuery turns the filter panel items into
 * QFilters through getBoardFilters, caches the current tax period, then queries the invoice
 * entities by invoice type and totals the cards into model fields. Clicking a card combines that
 * card's filter with the panel filters, highlights the card and refreshes the report. The page
 * cache links the steps: verifyOrg is written by getBoardFilters and read by beforeQuery,
 * taxperiod by beforeQuery and click, and selectedflexkey by the card styling methods.
 */
package kd.taxc.til.formplugin.project;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.til.formplugin.project.enums.InvoiceProjectBoardFilterEnum;

import org.apache.commons.collections4.CollectionUtils;

public class TilInputInvoiceSignFormPlugin extends AbstractReportFormPlugin implements RowClickEventListener {
    public static final String ENTITY_DEVIDE_DETAIL = "til_devide_detail";
    public static final String ENTITY_INVOICE_PROJECT = "til_in_invoice_project";
    public static final String SPLIT_DO = "true";
    public static final String SPLIT_UNDO = "false";
    public static final String INVOICE_TYPE = "baseinvoicetype.id";
    /**
     * Invoice type numbers used to build the default type set when the panel gives no invoice
     * type; they are the same six numbers that key INVOICE_TYPE_MAP.
     */
    private static final String TYPEARRAY = "1,3,4,2,26,27";
    public static final String COMMA = ",";
    private static final String SELECTED_FLEX_KEY = "selectedflexkey";
    /**
     * Select lists per invoice entity, aliasing each entity's own columns to shared names such as
     * taxorg, invoicecode and taxamount, so rows from all three entities can be merged into one
     * collection and read by doLoadBoard with the same keys.
     */
    private static final Map<String, String> FILTER_MAP = new HashMap<>();
    /**
     * Insertion order is kept, so when no type is chosen queryAllData walks the numbers in the
     * order they are put below; two numbers map to each entity, so each entity is queried twice.
     */
    private static final Map<String, String> INVOICE_TYPE_MAP = new LinkedHashMap<>(16);

    static {
        // 发票类型编码 -> 发票实体
        INVOICE_TYPE_MAP.put("4", "rim_inv_special");
        INVOICE_TYPE_MAP.put("2", "rim_inv_special");
        INVOICE_TYPE_MAP.put("1", "rim_inv_ordinary");
        INVOICE_TYPE_MAP.put("3", "rim_inv_ordinary");
        INVOICE_TYPE_MAP.put("26", "rim_inv_electric");
        INVOICE_TYPE_MAP.put("27", "rim_inv_electric");

        FILTER_MAP.put("rim_inv_special", "id,org,tax_org as taxorg,invoice_type as baseinvoicetype,invoice_code as invoicecode,invoice_no as invoiceno,deduction_purpose as deductionpurpose,authenticate_flag as authenticateflag,tax_period as taxperiod,saler_name as salername,saler_tax_no as salertaxno,total_amount as totalamount,invoice_amount as invoiceamount,total_tax_amount as taxamount, authenticate_flag as selectstatus,deduction_purpose as selectresult,authenticate_flag as certstatus,remark,invoice_date as invoicedate");
        // Ordinary invoices read transport_deduction and deduction_flag instead, and supply the
        // constant '0' for the three status aliases.
        FILTER_MAP.put("rim_inv_ordinary", "id,org,tax_org as taxorg,invoice_type as baseinvoicetype,invoice_code as invoicecode,invoice_no as invoiceno,transport_deduction as deductionpurpose,deduction_flag as authenticateflag,tax_period as taxperiod,saler_name as salername,saler_tax_no as salertaxno,total_amount as totalamount,invoice_amount as invoiceamount,total_tax_amount as taxamount, '0' as selectstatus, '0' as selectresult, '0' as certstatus,remark,invoice_date as invoicedate");
        // Electric invoices have no invoice code column here, so an empty literal fills
        // invoicecode to keep the alias set identical.
        FILTER_MAP.put("rim_inv_electric", "id,org,tax_org as taxorg,invoice_type as baseinvoicetype,'' as invoicecode,invoice_no as invoiceno,deduction_purpose as deductionpurpose,authenticate_flag as authenticateflag,tax_period as taxperiod,saler_name as salername,saler_tax_no as salertaxno,total_amount as totalamount,invoice_amount as invoiceamount,total_tax_amount as taxamount, authenticate_flag as selectstatus,deduction_purpose as selectresult,authenticate_flag as certstatus,remark,invoice_date as invoicedate");
    }

    @Override
    public void initialize() {
        ReportList reportlist = this.getView().getControl("reportlistap");
        // The five card containers whose clicks are routed to click(EventObject).
        addClickListeners("ygjflex", "wgjflex", "bqyftflex", "wftflex", "bqfbflex");
        reportlist.addPackageDataListener(this::packageData);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        // getBoardFilters also writes verifyOrg into the page cache, so it must run before the
        // check below; it returns an empty list only when the panel has no filter items.
        List<QFilter> boardFilters = getBoardFilters(queryParam);
        if (CollectionUtils.isEmpty(boardFilters)) {
            return;
        }
        //未取到有效组织时提示
        if (StringUtil.isBlank(this.getPageCache().get("verifyOrg"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前组织不存在有效的取数关系,请前往税务云基础资料税务组织管理进行维护", "TilInputInvoiceSignFormPlugin_3", "taxc-til-formplugin", new Object[0]));
            return;
        }
        Date date = new Date();
        int month = DateUtils.getMonthOfDate(date);
        int year = DateUtils.getYearOfDate(date);
        String cardTitle = ResManager.loadKDString("本期税期看板", "TilInputInvoiceSignFormPlugin_2", "taxc-til-formplugin", new Object[0]);
        this.getModel().setValue("bqzykb", cardTitle);
        // Pads the month to two digits, so the third month becomes "03" and the period string ends
        // in "-03".
        String months = StringUtil.fillCharAtLeft(month, 2, '0');
        String taxperiod = Stream.of(year, months).map(String::valueOf).collect(Collectors.joining("-"));
        // click compares a card's field against this cached string, so a card click depends on
        // beforeQuery having run first.
        this.getPageCache().put("taxperiod", taxperiod);

        // 加载票据看板数据
        loadBoard(boardFilters);
    }

    /**
     * Card click handler: the card key picks a filter and a period field from
     * InvoiceProjectBoardFilterEnum, and the four branches below cover which of the two are
     * present; when both are empty nothing happens.
     */
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // 看板区卡片过滤条件
        QFilter filter = InvoiceProjectBoardFilterEnum.getQFilterByFlexKey(key);
        // 看板区卡片查询条件
        String selectFiled = InvoiceProjectBoardFilterEnum.getFieldByFlexKey(key);
        QFilter[] qFilter = null;
        if (EmptyCheckUtils.isEmpty(filter) && EmptyCheckUtils.isEmpty(selectFiled)) {
            return;
        } else if (EmptyCheckUtils.isNotEmpty(filter) && EmptyCheckUtils.isEmpty(selectFiled)) {
            qFilter = new QFilter[]{filter};
        } else if (EmptyCheckUtils.isEmpty(filter) && EmptyCheckUtils.isNotEmpty(selectFiled)) {
            qFilter = new QFilter[]{new QFilter(selectFiled, "=", this.getPageCache().get("taxperiod"))};
        } else {
            qFilter = new QFilter[]{filter, new QFilter(selectFiled, "=", this.getPageCache().get("taxperiod"))};
        }
        if (EmptyCheckUtils.isEmpty(qFilter)) {
            return;
        }
        // 点击卡片变换选中样式
        if (EmptyCheckUtils.isNotEmpty(this.getPageCache().get(SELECTED_FLEX_KEY))) {
            String oldselectflexkey = this.getPageCache().get(SELECTED_FLEX_KEY);
            removeOldSelectFlex(oldselectflexkey);
            addNewSelectFlex(key);
        } else {
            addNewSelectFlex(key);
        }
        List<QFilter> qFilterList = new ArrayList<>(Arrays.asList(qFilter));
        //组装界面过滤条件
        List<QFilter> boardQfilters = getBoardFilters(this.getQueryParam());
        if (CollectionUtils.isEmpty(boardQfilters)) {
            return;
        }
        qFilterList.addAll(boardQfilters);
        // 设置过滤条件，刷新列表数据
        displayDataByBoardSelected(qFilterList);
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // A panel search resets the highlighted card's border; the cached key is left in place and
        // is reset again on the next card click.
        String oldselectflexkey = this.getPageCache().get(SELECTED_FLEX_KEY);
        removeOldSelectFlex(oldselectflexkey);
    }

    // 根据看板选中条件过滤列表数据
    private void displayDataByBoardSelected(List<QFilter> qFilters) {
        ReportQueryParam queryParam = this.getQueryParam();
        queryParam.getFilter().setQFilters(qFilters);
        this.getView().refresh();
    }

    // 点击卡片变换选中样式
    private void addNewSelectFlex(String key) {
        // Builds the nested map s -> b -> b holding the border value passed to
        // updateControlMetadata; removeOldSelectFlex builds the same shape and differs only in the
        // border string.
        Map<String, Object> styleMap = new HashMap<>(8);
        String SELECTED_LINE_STYLE = "2px_solid_#5582F3";
        Map<String, Object> style = new HashMap<>();
        Map<String, Object> border = new HashMap<>();
        border.put("b", SELECTED_LINE_STYLE);
        style.put("b", border);
        styleMap.put("s", style);
        this.getView().updateControlMetadata(key, styleMap);
        // The key is cached so a later click or panel search knows which card to restore.
        this.getPageCache().put(SELECTED_FLEX_KEY, key);
    }

    // 切换卡片选中样式，恢复之前选中样式
    private void removeOldSelectFlex(String oldselectflexkey) {
        Map<String, Object> styleMap = new HashMap<>(8);
        String SELECTED_LINE_STYLE = "1px_solid_#d9d9d9";
        Map<String, Object> style = new HashMap<>();
        Map<String, Object> border = new HashMap<>();
        border.put("b", SELECTED_LINE_STYLE);
        style.put("b", border);
        styleMap.put("s", style);
        this.getView().updateControlMetadata(oldselectflexkey, styleMap);
    }

    /**
     * 获取qFilter， 组装界面查询条件
     */
    private List<QFilter> getBoardFilters(ReportQueryParam reportQueryParam) {
        // Translates each panel filter item into a QFilter on the invoice entities' columns,
        // collecting invoice types apart and always ending the list with one invoice_type filter.
        FilterInfo filterInfo = reportQueryParam.getFilter();
        List<FilterItemInfo> list = filterInfo.getFilterItems();
        List<QFilter> qFilterList = new ArrayList<>(16);
        // Defaults verifyOrg to the request's org; an org filter below overwrites it with its
        // first id.
        this.getPageCache().put("verifyOrg", String.valueOf(RequestContext.get().getOrgId()));
        // With no items, no invoice_type filter is added, and both callers treat the empty list as
        // a reason to stop.
        if (null == list || list.size() <= 0) {
            return qFilterList;
        }
        Set typeSet = new HashSet(4);
        for (int i = 0; i < list.size(); i++) {
            FilterItemInfo item = list.get(i);
            String name = item.getPropName();
            Object value = item.getValue();
            if (StringUtils.equals(INVOICE_TYPE, name)) {
                //发票类型
                if ("=".equals(item.getCompareType())) {
                    typeSet.add(Long.parseLong(String.valueOf(value)));
                } else {
                    typeSet.addAll((List<Long>) value);
                }
                continue;
            }

            // Six property names for accounting and tax orgs, given by id, by name or bare, all
            // lead to the same "in" filter.
            if (StringUtils.equals("orgs.id", name) || StringUtils.equals("orgs.name", name) || StringUtils.equals("org", name)
                    || StringUtils.equals("taxorgs.id", name) || StringUtils.equals("taxorgs.name", name) || StringUtils.equals("taxorg", name)) {

                // 核算组织、税务组织
                if (StringUtils.equals("orgs.name", name) || StringUtils.equals("taxorgs.name", name)) {
                    if (value instanceof QEmptyValue || null == value) {
                        throw new KDBizException(ResManager.loadKDString("核算组织不能选择为空或不为空","TilInputInvoiceSignFormPlugin_0", "taxc-til-formplugin", new Object[0]));
                    }
                    DynamicObjectCollection orgCollection = TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("name", value));
                    if (null != orgCollection && orgCollection.size() > 0) {
                        // Only the first org whose name matches is used. If none match, id 0,
                        // which no org has, leaves the query without rows.
                        value = orgCollection.get(0).getString("id");
                    } else {
                        value = 0L;
                    }
                }
                // "orgs.id", "orgs.name" and "org" all start with "org" and become the org column;
                // the taxorg variants become tax_org.
                if (name.startsWith("org")) {
                    name = "org";
                }
                if (name.startsWith("taxorg")) {
                    name = "tax_org";
                }
                List<Long> orgList = null;
                // Accepts the value shapes the panel or the name lookup can give: a list, a Long
                // array, a single Long, or a string id such as "100", which becomes the
                // one-element list [100].
                if (value instanceof List) {
                    orgList = (List<Long>) value;
                } else if (value.getClass().isArray()) {
                    orgList = Lists.newArrayList((Long[]) value);
                } else if (value instanceof Long) {
                    orgList = Lists.newArrayList((Long) value);
                } else if (value instanceof String) {
                    orgList = Lists.newArrayList(Long.valueOf(String.valueOf(value)));
                }
                if (orgList != null) {
                    qFilterList.add(new QFilter(name, "in", orgList));
                    // When several org items are present, verifyOrg ends up holding the first id
                    // of the last one processed.
                    getPageCache().put("verifyOrg", orgList.get(0).toString());
                }
                continue;
            }

            if (StringUtils.equals("projectname", name)
                    || StringUtils.equals("splitsigns", name)
                    || StringUtils.equals("devidestatus", name)) {
                //项目名称  拆分标识  分摊状态 不作为查询条件
                continue;
            }

            // The panel names these fields by their alias; the filter must use the entity column,
            // authenticate_flag.
            if (StringUtil.equals("authenticateflag", name)) {
                qFilterList.add(new QFilter("authenticate_flag", item.getCompareType(), item.getValue()));
                continue;
            }

            // Same renaming for the deduction purpose column.
            if (StringUtil.equals("deductionpurpose", name)) {
                qFilterList.add(new QFilter("deduction_purpose", item.getCompareType(), item.getValue()));
                continue;
            }
            // Any other item is passed through with its own property name, comparison and value.
            qFilterList.add(new QFilter(item.getPropName(), item.getCompareType(), item.getValue()));
        }
        //如果没有发票类型查询条件  取一个统一的发票类型集合
        QFilter qFilterType = new QFilter("number", "in", TYPEARRAY.split(COMMA));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bd_invoicetype", "name,number", new QFilter[]{qFilterType});
        List<Long> ids = Arrays.stream(dynamicObjects).map(o -> o.getLong("id")).collect(Collectors.toList());
        // This invoice_type filter is always the last one added, and queryAllData reads it to
        // decide which entities to query.
        qFilterList.add(new QFilter("invoice_type", "in", typeSet.size() > 0 ? typeSet.toArray(new Long[0]) : ids));
        return qFilterList;
    }

    /**
     * 获取时间前后应税期间的条件
     */
    private QFilter getPeriodQFilter(List<Date> list) {
        // Expects a two-element list of dates and swaps them when needed so that date1 is the
        // earlier one.
        Date date1 = list.get(0);
        Date date2 = list.get(1);

        if (date1.after(date2)) {
            Date date3 = date1;
            date1 = date2;
            date2 = date3;
        }

        int monthDiff = DateUtils.getMonthDiff(date1, date2);
        //单月份就过滤一下月份
        if (monthDiff == 1) {
            return new QFilter("tax_period", ">=", DateUtils.getFirstDateOfMonth(date1))
                    .and(new QFilter("tax_period", "<=", DateUtils.getLastDateOfMonth(date1)));
        }

        List<String> monthBetween = DateUtils.getMonthBetween(date1, date2, "yyyy-MM-dd");
        List<Date> monthList = monthBetween.stream().map(m -> DateUtils.stringToDate(m)).collect(Collectors.toList());
        //过滤不在对应期间的
        return new QFilter("tax_period", ">=", date1)
                .and(new QFilter("tax_period", "<=", date2));
    }

    //加载统计数据
    private void loadBoard(List<QFilter> qFilter) {
        DynamicObjectCollection dynamicObjectCollection = queryAllData(qFilter);
        doLoadBoard(dynamicObjectCollection);
    }

    /**
     * 查询所有数据
     */
    private DynamicObjectCollection queryAllData(List<QFilter> qFilterList) {
        //不同数据在不同实体,分步查询
        Object invoiceTypeIds = null;
        // Takes the value of the invoice_type filter; if several are present, the last one wins.
        if (CollectionUtils.isNotEmpty(qFilterList)) {
            for (QFilter qFilter : qFilterList) {
                //发票类型
                if (qFilter.getProperty().startsWith("invoice_type")) {
                    invoiceTypeIds = qFilter.getValue();
                }
            }
        }
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        //如果指定了查询的票据类型
        if (invoiceTypeIds != null) {
            // Loads the chosen types to learn their numbers, which select the entity for each
            // type.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bd_invoicetype", "id,name,number", new QFilter[]{new QFilter("id", "in", invoiceTypeIds)});
            Arrays.stream(dynamicObjects).filter(o -> INVOICE_TYPE_MAP.containsKey(o.getString("number"))).forEach(o -> {
                        // One query per type, routed to the entity mapped from the type's number,
                        // so each row comes only from the entity that owns it; a type with no
                        // mapped entity is skipped.
                        DynamicObjectCollection objs = queryData(qFilterList, Collections.singletonList(o.getLong("id")), INVOICE_TYPE_MAP.get(o.getString("number")));
                        if (CollectionUtils.isNotEmpty(objs)) {
                            dynamicObjectCollection.addAll(objs);
                        }
                    }
            );
        } else {
            //按不同实体查询
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bd_invoicetype", "id,name,number", new QFilter[]{new QFilter("issystem", "=", "1")});
            Map<String, Long> invoiceTypeMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(o -> o.getString("number"), o -> o.getLong("id")));
            for (Map.Entry<String, String> entityMap : INVOICE_TYPE_MAP.entrySet()) {
                // One query per type number, each restricted to that number's id and run against
                // its mapped entity.
                DynamicObjectCollection objs = queryData(qFilterList, Collections.singletonList(invoiceTypeMap.get(entityMap.getKey())), entityMap.getValue());
                if (CollectionUtils.isNotEmpty(objs)) {
                    dynamicObjectCollection.addAll(objs);
                }
            }
        }
        return dynamicObjectCollection;
    }

    /**
     * 当前实体查询
     */
    private DynamicObjectCollection queryData(List<QFilter> qFilterList, List<Long> baseinvoicetypeIds, String entity) {
        List<QFilter> newlist = new ArrayList<>(16);
        newlist.addAll(qFilterList);
        // The caller's filters are copied and not changed; this extra invoice_type condition is
        // combined with the panel's, so a row must pass both.
        newlist.add(new QFilter("invoice_type", "in", baseinvoicetypeIds));
        // The select list comes from FILTER_MAP for the entity, so the returned rows carry the
        // shared aliases; no ordering is given.
        return QueryServiceHelper.query(entity, FILTER_MAP.get(entity), newlist.toArray(new QFilter[newlist.size()]), null);
    }

    // 加载票据看板数据
    private void doLoadBoard(DynamicObjectCollection dynamicObjects) {
        List<String> idsList = null;
        DynamicObjectCollection query = null;
        Map<String, List<DynamicObject>> invoiceProjectMap = null;
        DynamicObjectCollection devideQuery = null;
        Map<String, DynamicObject> devideDetailMap = null;
        // The current month runs from the first day of the month to the end of its last day; the
        // card totals only count records created inside it.
        Date startDate = DateUtils.getFirstDateOfMonth(new Date());
        Date endDate = DateUtils.getDayLast(DateUtils.getLastDateOfMonth(startDate));
        if (CollectionUtils.isNotEmpty(dynamicObjects)) {
            idsList = dynamicObjects.stream().map(o -> o.getString("id")).collect(Collectors.toList());
            //获取项目信息
            query = QueryServiceHelper.query(ENTITY_INVOICE_PROJECT,
                    "id,project.id,project.name,split,invoiceid,baseinvoicetype,createtime",
                    new QFilter[]{new QFilter("invoiceid", "in", idsList), QFilter.isNotNull("project.name")});
            // Project links are grouped by invoice id joined with invoice type, the same key built
            // for each invoice below; only links whose project has a name are kept.
            invoiceProjectMap = query.stream().collect(Collectors.groupingBy(v -> v.getString("invoiceid") + v.getString("baseinvoicetype")));

            //分摊明细
            devideQuery = QueryServiceHelper.query(ENTITY_DEVIDE_DETAIL,
                    "id,baseinvoicetype,devidetype,sumtaxamount,invoiceid,createtime",
                    new QFilter[]{new QFilter("invoiceid", "in", idsList)});
            // Split details use the same key; when one key has several details, the first one
            // returned is kept.
            devideDetailMap = devideQuery.stream().collect(Collectors.toMap(v -> v.getString("invoiceid") + v.getString("baseinvoicetype"), a -> a, (k1, k2) -> k1));
        }


        //本期已勾稽条数
        Long bqgjsl = 0L;
        //本期已勾稽金额
        BigDecimal bqygjje = BigDecimal.ZERO;
        //未勾稽条数
        Long wgjsl = 0L;
        //未勾稽金额
        BigDecimal wgjje = BigDecimal.ZERO;
        //本期应分摊金额
        BigDecimal bqyftje = BigDecimal.ZERO;
        //未分摊金额
        BigDecimal wftje = BigDecimal.ZERO;
        //预付待转金额
        BigDecimal yfbzse = BigDecimal.ZERO;
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                String id = dynamicObject.getString("id");
                // The key joins the two strings, so invoice id 10 with type id 5 gives "105",
                // matched against both maps.
                String idtype = id + dynamicObject.getString("baseinvoicetype");
                //判断已勾稽
                if (invoiceProjectMap != null && invoiceProjectMap.get(idtype) != null) {
                    List<DynamicObject> projects = invoiceProjectMap.get(idtype);
                    if (projects != null && projects.size() > 0) {
                        boolean isMatch = verifyIsCurrentTaxPeriod(projects.get(0).getDate("createtime"), startDate, endDate);
                        //只统计本期的（按拆分时间）
                        if (isMatch) {
                            bqgjsl++;
                            bqygjje = BigDecimalUtil.addObject(bqygjje, dynamicObject.get("taxamount"));
                        }
                    }
                }
                //判断未勾稽
                if (invoiceProjectMap == null || !invoiceProjectMap.containsKey(idtype)) {
                    wgjsl++;
                    wgjje = BigDecimalUtil.addObject(wgjje, dynamicObject.get("taxamount"));
                }

                //判断本期应分摊
                if (devideDetailMap != null && devideDetailMap.get(idtype) != null) {
                    DynamicObject obj = devideDetailMap.get(idtype);
                    boolean isMatch = verifyIsCurrentTaxPeriod(obj.getDate("createtime"), startDate, endDate);
                    if (isMatch) {
                        bqyftje = BigDecimalUtil.addObject(bqyftje, obj.get("sumtaxamount"));
                    }
                }

                //判断未分摊（按拆分时间）
                if ((devideDetailMap == null || !devideDetailMap.containsKey(idtype)) && invoiceProjectMap != null) {
                    List<DynamicObject> projects = invoiceProjectMap.get(idtype);
                    if (projects != null && projects.size() > 0) {
                        boolean isMatch = verifyIsCurrentTaxPeriod(projects.get(0).getDate("createtime"), startDate, endDate);
                        if (isMatch) {
                            wftje = BigDecimalUtil.addObject(wftje, dynamicObject.get("taxamount"));
                        }
                    }
                }

                //预付待转
                String splitsign = SPLIT_UNDO;
                if (invoiceProjectMap != null && invoiceProjectMap.get(idtype) != null) {
                    List<DynamicObject> projects = invoiceProjectMap.get(idtype);
                    if (projects != null && projects.size() > 0) {
                        // The split flag is read only when the invoice has exactly one project
                        // link; with two or more links splitsign stays "false" and nothing is
                        // added.
                        if (projects.size() == 1) {
                            DynamicObject project = projects.get(0);
                            String split = project.getString("split");
                            if (SPLIT_DO.equals(split)) {
                                splitsign = split;
                            }
                        }

                        boolean isMatch = verifyIsCurrentTaxPeriod(projects.get(0).getDate("createtime"), startDate, endDate);
                        if (SPLIT_DO.equals(splitsign) && isMatch) {
                            yfbzse = BigDecimalUtil.addObject(yfbzse, dynamicObject.get("taxamount"));
                        }
                    }
                }
            }
        }
        // All seven totals are written even when the query returned no rows, so the cards then
        // show zero.
        this.getModel().setValue("bqgjsl", bqgjsl);
        this.getModel().setValue("bqygjje", bqygjje);
        this.getModel().setValue("wgjsl", wgjsl);
        this.getModel().setValue("wgjje", wgjje);
        this.getModel().setValue("bqyftje", bqyftje);
        this.getModel().setValue("wftje", wftje);
        this.getModel().setValue("yfbzse", yfbzse);
    }

    //判断本期
    private boolean verifyIsCurrentTaxPeriod(Date date, Date startDate, Date endDate) {
        // Both bounds are strict, so a time exactly equal to startDate or endDate is not counted;
        // any null date returns false.
        return date != null && startDate != null && endDate != null && date.before(endDate) && date.after(startDate);
    }

}
