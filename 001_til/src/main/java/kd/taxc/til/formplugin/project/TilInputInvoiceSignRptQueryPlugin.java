/*
 * Builds the rows of an input-invoice project-marking report. query first turns the report and
 * fast filters into QFilters through getFilterList. collectDateSet then splits them into an
 * invoice-type filter, filters on computed columns and plain column filters, queries one invoice
 * entity per type, and unions the results under a common column list. dealOtherColumn adds project
 * and divide details to each invoice, dealDynamicColumnFilter filters on those computed columns,
 * and getSumDataSet appends a totals row. getFilterList stores "verifyOrg" in the custom params,
 * and dealOtherColumn later reads it to decide whether creation times are shown as the current
 * period.
 */
package kd.taxc.til.formplugin.project;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FastFilter;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.collections4.CollectionUtils;

/***
 * 进项发票项目标记报表查询
 */

public class TilInputInvoiceSignRptQueryPlugin extends AbstractReportListDataPlugin {


    /**
     * Divide state written by dealOtherColumn: "1" when a divide detail exists for the invoice,
     * "0" when there is none but more than one project is linked, otherwise an empty string.
     */
    public static final String DEVIDESTATE_UNDEVIDE = "0";
    public static final String DEVIDESTATE_DEVIDED = "1";
    /**
     * Split sign values; dealOtherColumn compares only against SPLIT_DO and starts every row with
     * the literal "false".
     */
    public static final String SPLIT_DO = "true";
    public static final String SPLIT_UNDO = "false";
    public static final String COMMA = ",";
    /**
     * Common column list that every per-entity dataset is narrowed to before the union, so all
     * branches share the same columns in the same order; id is cast to String so rows from every
     * entity match.
     */
    public static final String COMPATIBLE_FIELDS = "Cast(id as String) id,org,taxorg,baseinvoicetype,invoicecode,invoiceno,deductionpurpose,authenticateflag,taxperiod,salername,salertaxno,invoiceamount,totalamount,taxamount,totaldeduct,availdeduct,currentdeduct,remaindeduct,remark,invoicedate";
    public static final String ENTITY_DEVIDE_DETAIL = "til_devide_detail";
    public static final String ENTITY_INVOICE_PROJECT = "til_in_invoice_project";
    public static final String INVOICE_TYPE = "baseinvoicetype.id";
    /**
     * Output column names, matched index for index with DATATYPES; every Object[] built in
     * dealOtherColumn and getSumDataSet must follow this order, or values land in the wrong
     * columns.
     */
    private static String[] FIELDS = {"id", "org", "taxorg","type", "projectname", "splitsign", "invoicecode", "invoiceno", "deductionpurpose", "authenticateflag", "taxperiod", "salername", "salertaxno", "totalamount", "invoiceamount", "taxamount", "totaldeduct", "availdeduct", "currentdeduct", "remaindeduct", "remark", "devidestate", "projectid", "fids","devideid","invoicedate","projectcreatetime","devidetime","collecttime","devidecreatetime"};
    /**
     * Columns that exist only after dealOtherColumn has built the rows, so filters on them cannot
     * go to the entity query; dealDynamicColumnFilter also applies them in this order.
     */
    private static String[] DYNAMIC_FILTER_FIELDS = {"devidestate", "splitsign", "projectname", "projectcreatetime", "devidetime"};
    private static DataType[] DATATYPES = {DataType.StringType, DataType.StringType, DataType.StringType
            , DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType
            , DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType
            , DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType
            , DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.StringType
            , DataType.StringType, DataType.StringType,DataType.StringType, DataType.LongType,DataType.StringType,DataType.StringType,DataType.StringType,DataType.DateType,DataType.DateType};

    /**
     * Invoice type numbers loaded as the default type filter when the report gives no type; they
     * are the same keys as INVOICE_TYPE_MAP, so each default type resolves to an entity.
     */
    private static final String TYPEARRAY = "4,1,3,2,26,27";

    //发票类型编码与发票实体的对应关系
    private static final Map<String, String> INVOICE_TYPE_MAP = new LinkedHashMap();

    static {
        // Maps an invoice type number to the entity that stores it, with two numbers per entity; a
        // number missing here makes collectDateSet skip that type.
        INVOICE_TYPE_MAP.put("4","rim_inv_special");
        INVOICE_TYPE_MAP.put("2","rim_inv_special");
        INVOICE_TYPE_MAP.put("1","rim_inv_ordinary");
        INVOICE_TYPE_MAP.put("3","rim_inv_ordinary");
        INVOICE_TYPE_MAP.put("26","rim_inv_electric");
        INVOICE_TYPE_MAP.put("27","rim_inv_electric");
    }

    //各发票实体的查询字段
    private static final Map<String, String> FILTER_MAP = new HashMap<>();

    static {
        // Select lists per entity that alias each entity's own column names to the common names
        // used by COMPATIBLE_FIELDS and dealOtherColumn.
        FILTER_MAP.put("rim_inv_special","id,org,tax_org as taxorg,invoice_type as baseinvoicetype,invoice_code as invoicecode,invoice_no as invoiceno,deduction_purpose as deductionpurpose,authenticate_flag as authenticateflag,tax_period as taxperiod,saler_name as salername,saler_tax_no as salertaxno,total_amount as totalamount,invoice_amount as invoiceamount,total_tax_amount as taxamount,total_deduct as totaldeduct,avail_deduct as availdeduct,current_deduct as currentdeduct,remain_deduct as remaindeduct,authenticate_flag as selectstatus,deduction_purpose as selectresult,authenticate_flag as certstatus,remark,invoice_date as invoicedate");
        // For this entity, deductionpurpose and authenticateflag are read from transport_deduction
        // and deduction_flag, and the three status columns are constants.
        FILTER_MAP.put("rim_inv_ordinary","id,org,tax_org as taxorg,invoice_type as baseinvoicetype,invoice_code as invoicecode,invoice_no as invoiceno,transport_deduction as deductionpurpose,deduction_flag as authenticateflag,tax_period as taxperiod,saler_name as salername,saler_tax_no as salertaxno,total_amount as totalamount,invoice_amount as invoiceamount,total_tax_amount as taxamount,total_deduct as totaldeduct,avail_deduct as availdeduct,current_deduct as currentdeduct,remain_deduct as remaindeduct,'0' as selectstatus, '0' as selectresult, '0' as certstatus,remark,invoice_date as invoicedate");
        //电子发票，无发票代码
        FILTER_MAP.put("rim_inv_electric","id,org,tax_org as taxorg,invoice_type as baseinvoicetype,'' as invoicecode,invoice_no as invoiceno,deduction_purpose as deductionpurpose,authenticate_flag as authenticateflag,tax_period as taxperiod,saler_name as salername,saler_tax_no as salertaxno,total_amount as totalamount,invoice_amount as invoiceamount,total_tax_amount as taxamount,total_deduct as totaldeduct,avail_deduct as availdeduct,current_deduct as currentdeduct,remain_deduct as remaindeduct,authenticate_flag as selectstatus,deduction_purpose as selectresult,authenticate_flag as certstatus,remark,invoice_date as invoicedate");
    }




    /**
     * Returns an empty dataset with the FIELDS schema when getFilterList gives null (an
     * organization filter value of an unhandled type) or an empty list, so the report always has
     * its columns.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) {

        List<QFilter> qFilterList = getFilterList(reportQueryParam);
        if (CollectionUtils.isEmpty(qFilterList)) {
            Collection<Object[]> coll = new ArrayList<>();
            RowMeta rowMeta = RowMetaFactory.createRowMeta(FIELDS, DATATYPES);
            CollectionInput inputs = new CollectionInput(rowMeta, coll);
            return Algo.create(this.getClass().getName()).createDataSet(new Input[]{inputs});
        }
        // collectDateSet returns null when no type filter resolves to an entity; that case and an
        // empty result both fall through to the same empty dataset.
        DataSet dataSet = collectDateSet(qFilterList);
        if (dataSet != null && !dataSet.isEmpty()) {
            return dataSet;
        } else {
            Collection<Object[]> coll = new ArrayList<>();
            RowMeta rowMeta = RowMetaFactory.createRowMeta(FIELDS, DATATYPES);
            CollectionInput inputs = new CollectionInput(rowMeta, coll);
            return Algo.create(this.getClass().getName()).createDataSet(new Input[]{inputs});
        }
    }

    /**
     * Works in three steps: fast filters become OR-combined like filters, report filters are
     * renamed to the invoice columns or computed columns they target, and a default invoice type
     * filter is added if none was given. As a side effect it writes "verifyOrg" into the custom
     * params.
     */
    private List<QFilter> getFilterList(ReportQueryParam reportQueryParam) {
        List<QFilter> qFilters = new ArrayList<>();
        List<QFilter> qFilterList = reportQueryParam.getFilter().getQFilters();
        FastFilter fastFilter = reportQueryParam.getFilter().getFastFilter();
        if (fastFilter != null && CollectionUtils.isNotEmpty(fastFilter.getQFilters())) {
            // Each fast filter map holds field names and their values; all names in one map build
            // a single OR-combined filter, added to the list as one entry.
            List<Map<String, List<Object>>> fastFilters = fastFilter.getFastFilter();
            if (CollectionUtils.isNotEmpty(fastFilters)) {
                for (Map<String, List<Object>> fastMap : fastFilters) {
                    List<Object> nameList = fastMap.get("FieldName");
                    List<Object> valueList = fastMap.get("Value");
                    Object value1 = valueList.get(0);
                    QFilter qFilter = null;
                    for (Object name : nameList) {
                        // Organization names are matched with a like on each value, only among
                        // organizations with fisaccounting = "1"; the matching ids become an "in"
                        // filter on org. If no organization matches, nothing is added for this
                        // name.
                        if (StringUtils.equals("fastorg", (String) name)) {
                            name = "org";
                            QFilter filter = null;
                            // Starting from null makes appendFilter begin a new OR chain, for
                            // example values "A" and "B" giving name like %A% or name like %B%.
                            filter = appendFilter(valueList, filter, "name");
                            DynamicObjectCollection orgCollection = QueryServiceHelper.query("bos_org", "id", new QFilter[]{new QFilter("fisaccounting", "=", "1").and(filter)});
                            if (CollectionUtils.isNotEmpty(orgCollection)) {
                                List<Long> ids = orgCollection.stream().map(o1 -> o1.getLong("id")).collect(Collectors.toList());
                                if (qFilter == null) {
                                    qFilter = new QFilter((String) name, "in", ids);
                                } else {
                                    qFilter = qFilter.or(new QFilter((String) name, "in", ids));
                                }
                            }
                        }
                        // Same lookup for the tax organization, but without the fisaccounting
                        // restriction, and the resulting ids filter the tax_org column.
                        if (StringUtils.equals("fasttaxorg", (String) name)) {
                            name = "tax_org";
                            QFilter filter = null;
                            filter = appendFilter(valueList, filter, "name");
                            DynamicObjectCollection orgCollection = QueryServiceHelper.query("bos_org", "id", new QFilter[]{filter});
                            if (CollectionUtils.isNotEmpty(orgCollection)) {
                                List<Long> ids = orgCollection.stream().map(o1 -> o1.getLong("id")).collect(Collectors.toList());
                                if (qFilter == null) {
                                    qFilter = new QFilter((String) name, "in", ids);
                                } else {
                                    qFilter = qFilter.or(new QFilter((String) name, "in", ids));
                                }
                            }
                        }
                        // Code and number values are ORed into the same filter as the map's other
                        // names, as like %value% on the entity column.
                        if (StringUtils.equals("fastinvoicecode", (String) name)) {
                            name = "invoice_code";
                            qFilter = appendFilter(valueList, qFilter, (String) name);
                        }
                        if (StringUtils.equals("fastinvoiceno", (String) name)) {
                            name = "invoice_no";
                            qFilter = appendFilter(valueList, qFilter, (String) name);
                        }
                    }
                    if (null != qFilter) {
                        qFilters.add(qFilter);
                    }
                }
            }
        }

        // Tells the last step whether the report already chose invoice types; if not, a filter on
        // the default types in TYPEARRAY is added.
        Boolean ishasInvoiceType = false;
        if (CollectionUtils.isNotEmpty(qFilterList)) {
            List<Date> periods = new ArrayList<>();
            for (QFilter qFilter : qFilterList) {
                String name = qFilter.getProperty();
                Object value = qFilter.getValue();
                String compareType = qFilter.getCP();
                //发票类型
                if (StringUtils.equals(INVOICE_TYPE, qFilter.getProperty()) || StringUtils.equals("baseinvoicetype", qFilter.getProperty())) {
                    ishasInvoiceType = true;
                    qFilters.add(new QFilter("invoice_type", qFilter.getCP(), qFilter.getValue()));
                    continue;
                }
                // Handles organization and tax organization filters given either as ids or as
                // names.
                if (StringUtils.equals("orgs.id", qFilter.getProperty()) || StringUtils.equals("orgs.name", qFilter.getProperty()) || StringUtils.equals("org", qFilter.getProperty())
                        || StringUtils.equals("taxorgs.id", name) || StringUtils.equals("taxorgs.name", name) || StringUtils.equals("taxorg", name)) {
                    if (StringUtils.equals("orgs.name", qFilter.getProperty()) || StringUtils.equals("taxorgs.name", name)) {
                        // A name is resolved to the id of the first matching organization; a name
                        // that matches none gives id 0, which no organization has.
                        DynamicObjectCollection orgCollection = TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("name", value));
                        if (null != orgCollection && orgCollection.size() > 0) {
                            value = orgCollection.get(0).getString("id");
                        } else {
                            value = 0L;
                        }
                    }


                    // "orgs.id", "orgs.name" and "org" all start with "org" and become org; the
                    // taxorg forms become tax_org, which they do not match the first check for.
                    if (name.startsWith("org")) {
                        name = "org";
                    }
                    if (name.startsWith("taxorg")) {
                        name = "tax_org";
                    }

                    // The value is normalized to a list of Long: a List is used as is, an array is
                    // cast to Long[], and a Long, String or Integer becomes a one-element list
                    // (String "100" gives [100]). Any other type makes the whole method return
                    // null, which query turns into an empty report.
                    List<Long> orgList = null;
                    if (value instanceof List) {
                        orgList = (List<Long>) value;
                    } else if (value.getClass().isArray()) {
                        orgList = Lists.newArrayList((Long[]) value);
                    } else if (value instanceof Long) {
                        orgList = Lists.newArrayList((Long) value);
                    } else if (value instanceof String) {
                        orgList = Lists.newArrayList(Long.valueOf((String.valueOf(value))));
                    } else if (value instanceof Integer) {
                        orgList = Lists.newArrayList(Long.valueOf((String.valueOf(value))));
                    }
                    if (orgList != null) {
                        qFilters.add(new QFilter(name, "in", orgList));
                        // The first id is kept as "verifyOrg"; a later organization filter in the
                        // same loop overwrites it.
                        reportQueryParam.getCustomParam().put("verifyOrg", orgList.get(0));
                    } else {
                        return null;
                    }
                    continue;
                }
                // These report names are renamed to the computed column names listed in
                // DYNAMIC_FILTER_FIELDS, so collectDateSet later routes them to the filter applied
                // after rows are built.
                if (StringUtils.equals("devidestatus", name)) {
                    name = "devidestate";
                    qFilters.add(new QFilter(name, compareType, value));
                    continue;
                }
                // The fast invoice code and number filters keep their names here and are sent to
                // the entity query with the plain column filters.
                if (StringUtils.equals("fastinvoicecode", name)) {
                    name = "fastinvoicecode";
                    qFilters.add(new QFilter(name, compareType, value));
                    continue;
                }
                if (StringUtils.equals("fastinvoiceno", name)) {
                    name = "fastinvoiceno";
                    qFilters.add(new QFilter(name, compareType, value));
                    continue;
                }
                if (StringUtils.equals("splitsigns", name)) {
                    name = "splitsign";
                    qFilters.add(new QFilter(name, compareType, value));
                    continue;
                }
                if (StringUtils.equals("projectname", name) || StringUtils.equals("fastprojectname", name)) {
                    name = "projectname";
                    qFilters.add(new QFilter(name, compareType, value));
                    continue;
                }
                if (StringUtils.equals("projectcreatetime", name)) {
                    name = "projectcreatetime";
                    qFilters.add(new QFilter(name, compareType, value));
                    continue;
                }
                if (StringUtils.equals("devidetime", name)) {
                    name = "devidetime";
                    qFilters.add(new QFilter(name, compareType, value));
                    continue;
                }

                // These two are renamed to the entity column names used in the invoice tables.
                if (StringUtil.equals("authenticateflag", name)) {
                    qFilters.add(new QFilter("authenticate_flag", compareType, value));
                    continue;
                }

                if (StringUtil.equals("deductionpurpose", name)) {
                    qFilters.add(new QFilter("deduction_purpose", compareType, value));
                    continue;
                }

                // Any other filter is passed unchanged to the entity query.
                qFilters.add(qFilter);

            }

            if (periods.size() > 0) {
                qFilters.add(getPeriodQFilter(periods));
            }

        } else {
            // Without report filters, the current user's organization from the request context
            // stands in as "verifyOrg".
            reportQueryParam.getCustomParam().put("verifyOrg", RequestContext.get().getOrgId());
        }
        if (!ishasInvoiceType) {
            // Loads the invoice types whose numbers are listed in TYPEARRAY and filters on their
            // ids, given as strings; collectDateSet parses each with Long.valueOf.
            QFilter qFilterType = new QFilter("number", "in", TYPEARRAY.split(COMMA));
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bd_invoicetype", "name,number", new QFilter[]{qFilterType});
            List<String> ids = Arrays.stream(dynamicObjects).map(o1 -> o1.getString("id")).collect(Collectors.toList());
            qFilters.add(new QFilter("invoice_type", "in", ids));
        }
        return qFilters;
    }

    /**
     * ORs a like %value% condition on the given property for each value onto the filter passed in.
     * An empty list returns that filter unchanged, possibly null.
     */
    private QFilter appendFilter(List<Object> valueList, QFilter filter, String name) {
        for (Object value : valueList) {
            if (filter == null) {
                filter = new QFilter(name, "like", "%" + value + "%");
            } else {
                filter = filter.or(new QFilter(name, "like", "%" + value + "%"));
            }
        }
        return filter;
    }




    /**
     * Needs at least two dates and puts them in order first. When DateUtils.getMonthDiff gives 1,
     * the filter covers the whole month of the earlier date; otherwise it covers tax_period from
     * the earlier date to the later one, both ends inclusive.
     */
    private QFilter getPeriodQFilter(List<Date> periods){
        Date date1 = periods.get(0),date2 = periods.get(1);
        if (date1.after(date2)) {
            Date date3 = date1;
            date1 = date2;
            date2 = date3;
        }
        int monthDiff = DateUtils.getMonthDiff(date1,date2);
        if(monthDiff == 1){
            return new QFilter("tax_period", ">=", DateUtils.getFirstDateOfMonth(date1)).and(new QFilter("tax_period", "<=", DateUtils.getLastDateOfMonth(date1)));
        }else{
            List<String> monthBetween = DateUtils.getMonthBetween(date1, date2, "yyyy-MM-dd");
            List<Date> monthList = monthBetween.stream().map(m -> DateUtils.stringToDate(m)).collect(Collectors.toList());
            return new QFilter("tax_period", ">=", date1).and(new QFilter("tax_period", "<=", date2));
        }
    }



    /**
     * 获取合计字段信息
     *
     * @param dataSet 数据源（原始数据）
     * @return DataSet
     */
    private DataSet getSumDataSet(DataSet dataSet) {
        // The seven amount columns are summed over rows with a non-blank id, and one extra row is
        // appended by union. Each pass reads a copy, so the original dataset still feeds that
        // union.
        Collection<Object[]> coll = new ArrayList<>();
        long primaryId = 0;

        BigDecimal totalamount = BigDecimalUtil.setScale(BigDecimal.ZERO);
        BigDecimal taxamount = BigDecimalUtil.setScale(BigDecimal.ZERO);
        BigDecimal invoiceamount = BigDecimalUtil.setScale(BigDecimal.ZERO);
        BigDecimal totaldeduct = BigDecimalUtil.setScale(BigDecimal.ZERO);
        BigDecimal availdeduct = BigDecimalUtil.setScale(BigDecimal.ZERO);
        BigDecimal currentdeduct = BigDecimalUtil.setScale(BigDecimal.ZERO);
        BigDecimal remaindeduct = BigDecimalUtil.setScale(BigDecimal.ZERO);

        // An empty dataset gets no totals row, so an empty result stays empty and query returns it
        // as such.
        if (dataSet.copy().count("id", true) > 0) {
            for (Row row : dataSet.copy()) {
                String invoicePrimaryId = row.getString("id");
                if (StringUtils.isBlank(invoicePrimaryId)) {
                    continue;
                } else {
                    totaldeduct = totaldeduct.add(BigDecimalUtil.setScale(row.getBigDecimal("totaldeduct")));
                    availdeduct = availdeduct.add(BigDecimalUtil.setScale(row.getBigDecimal("availdeduct")));
                    currentdeduct = currentdeduct.add(BigDecimalUtil.setScale(row.getBigDecimal("currentdeduct")));
                    remaindeduct = remaindeduct.add(BigDecimalUtil.setScale(row.getBigDecimal("remaindeduct")));

                    totalamount = totalamount.add(BigDecimalUtil.setScale(row.getString("totalamount")));
                    invoiceamount = invoiceamount.add(BigDecimalUtil.setScale(row.getString("invoiceamount")));
                    taxamount = taxamount.add(BigDecimalUtil.setScale(row.getString("taxamount")));
                }
            }


            // The totals row follows the FIELDS order with id 0, type "count", sums in the amount
            // columns, devideid 0 and null for the two date columns.
            coll.add(new Object[]{primaryId, "", "", "count", "", "", "", "", "", "", "", "", "", totalamount, invoiceamount, taxamount, totaldeduct, availdeduct, currentdeduct, remaindeduct,"","","","",0l,"","","",null,null});
        }
        RowMeta rowMeta = RowMetaFactory.createRowMeta(FIELDS, DATATYPES);
        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        DataSet dataSetCount = Algo.create(this.getClass().getName()).createDataSet(new Input[]{inputs});
        // The union works only because dataSetCount is built with the same FIELDS and DATATYPES
        // schema as dealOtherColumn's output.
        dataSet = dataSet.union(dataSetCount);
        return dataSet;
    }


    /**
     * Splits the filters into three groups: the invoice_type filter, filters on
     * DYNAMIC_FILTER_FIELDS, and the rest, which go straight into each entity query. If several
     * invoice_type filters are present, the last one wins.
     */
    private DataSet collectDateSet(List<QFilter> qFilterList) {
        DataSet dataSet = null;
        //动态列，这部分字段筛选需要在单据处理完成后执行
        Map<String, String> collect = Arrays.stream(DYNAMIC_FILTER_FIELDS).collect(Collectors.toMap(String::toString, a -> a, (k1, k2) -> k1));
        //动态列过滤条件
        List<QFilter> dynamicQFilter = new ArrayList<>(16);
        //静态列过滤条件，在查询发票时直接过滤
        List<QFilter> fieldQFilter = new ArrayList<>(16);
        //发票类型过滤条件，分类型 解析数据
        QFilter typeQfilter = null;
        for (QFilter qFilter : qFilterList) {
            if (StringUtil.equals(qFilter.getProperty(), "invoice_type")) {
                typeQfilter = qFilter;
            } else if (collect.get(qFilter.getProperty()) != null) {
                dynamicQFilter.add(qFilter);

            } else {
                fieldQFilter.add(qFilter);
            }
        }
        //发票类型
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bd_invoicetype", "id,name,number", null);
        // All invoice types are loaded and mapped from id to number, the key of INVOICE_TYPE_MAP.
        Map<Long, String> invoiceTypeMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(o -> o.getLong("id"), o -> o.getString("number")));
        if (typeQfilter != null) {
            // An "in" type filter queries one entity per type and unions the results; a type whose
            // number has no entity mapping is skipped, for "=" as well. Comparisons other than "in"
            // and "=" leave the result null, and query then returns an empty report.
            if (typeQfilter.getCP().equals("in")) {
                Object qfilterValue = typeQfilter.getValue();
                // The "in" value can arrive as a List or as an array, depending on where the
                // filter came from (the default filter uses a String array).
                Object[] types = qfilterValue instanceof List ? ((List) typeQfilter.getValue()).toArray() : (Object[]) typeQfilter.getValue();

                for (int i = 0; i < types.length; i++) {
                    // Two lookups resolve each type: id to number through invoiceTypeMap, then
                    // number to entity. For example, an id whose number is "4" resolves to
                    // rim_inv_special.
                    String value = INVOICE_TYPE_MAP.get(invoiceTypeMap.get(Long.valueOf(types[i].toString())));

                    if (StringUtils.isBlank(value)) {
                        continue;
                    }
                    // queryDataSet adds invoice_type = this id to the shared field filters, so two
                    // types stored in the same entity are queried separately and each query
                    // returns only its own type.
                    DataSet newDateSet = queryDataSet(fieldQFilter, value, types[i].toString(), FILTER_MAP.get(value));
                    // Narrowing to COMPATIBLE_FIELDS makes every branch's columns line up for the
                    // union below.
                    newDateSet = newDateSet.select(COMPATIBLE_FIELDS);

                    if (null == dataSet) {
                        dataSet = newDateSet;
                    } else {
                        dataSet = dataSet.union(newDateSet);
                    }

                }
            } else if (typeQfilter.getCP().equals("=")) {
                // The "=" branch resolves the single id in the same two steps and leaves the
                // dataset null when the number has no entity.
                String value = INVOICE_TYPE_MAP.get(invoiceTypeMap.get(Long.parseLong(String.valueOf(typeQfilter.getValue()))));
                if (StringUtils.isNotBlank(value)) {
                    DataSet newDateSet = queryDataSet(fieldQFilter, value, String.valueOf(typeQfilter.getValue()), FILTER_MAP.get(value));
                    dataSet = newDateSet.select(COMPATIBLE_FIELDS);
                }

            }
        }
        if (dataSet != null) {
            // dealOtherColumn builds a new dataset, so the source can be closed afterward. Only
            // then can filters on the computed columns run against the finished rows.
            DataSet wholeDataSet = dealOtherColumn(dataSet);
            dataSet.close();
            dataSet = dealDynamicColumnFilter(wholeDataSet, dynamicQFilter, DYNAMIC_FILTER_FIELDS);
        }


        // The totals row is added after the computed-column filters, so it sums only the rows that
        // remain.
        return null == dataSet ? null : getSumDataSet(dataSet);
    }


    /**
     * 为原始单据增加其他列的展示
     */
    private DataSet dealOtherColumn(DataSet dataSet) {
        // Collects every invoice id from a copy, keeping dataSet intact for the second pass below;
        // ids of all types are mixed in one list.
        DataSet copy = dataSet.copy();
        List<String> idsList = new ArrayList<>(16);
        while (copy.hasNext()) {
            idsList.add(copy.next().get("id").toString());
        }
        //单据对照的项目子表信息
        DynamicObjectCollection query = QueryServiceHelper.query(ENTITY_INVOICE_PROJECT, "id,project.id,project.name,split,invoiceid,baseinvoicetype,createtime", new QFilter[]{new QFilter("invoiceid", "in", idsList), QFilter.isNotNull("project.name")});
        // Records are grouped by invoice id concatenated with the invoice type id, the same key
        // built from each row in the loop below, so an invoice only picks up project records of its own
        // type. All project records per key are kept, because several projects on one invoice
        // affect the split sign and the divide state.
        Map<String, List<DynamicObject>> invoiceProjectMap = query.stream().collect(Collectors.groupingBy(v -> v.getString("invoiceid") + v.getString("baseinvoicetype")));
        //单据对照的分摊信息
        DynamicObjectCollection devideQuery = QueryServiceHelper.query(ENTITY_DEVIDE_DETAIL, "id,baseinvoicetype,devidetype,sumtaxamount,invoiceid,createtime", new QFilter[]{new QFilter("invoiceid", "in", idsList)});
        // Keyed the same way as the project map, but only the first divide detail per invoice and
        // type is kept.
        Map<String, DynamicObject> devideDetailMap = devideQuery.stream().collect(Collectors.toMap(v -> v.getString("invoiceid") + v.getString("baseinvoicetype"), a -> a, (k1, k2) -> k1));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bd_invoicetype", "id,name,number", null);
        // Keyed by the id as a string, because rows read baseinvoicetype with getString; the type
        // column shows the type number.
        Map<String, String> invoiceTypeMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(o -> o.getString("id"), o -> o.getString("number")));
        Collection<Object[]> coll = new ArrayList<>(16);

        Date startDate = null, endDate = null;
        String period = null;
        // When "verifyOrg" is set, the current month's start, end and year-month text are
        // prepared. Otherwise startDate stays null, verifyIsCurrentTaxPeriod returns false for
        // every row, and projectcreatetime and devidetime stay empty.
        if (!ObjectUtils.isEmpty(getQueryParam().getCustomParam().get("verifyOrg"))) {
            period = getTaxPeriod(new Date());
            startDate = DateUtils.getFirstDateOfMonth(new Date());
            endDate = DateUtils.getDayLast(DateUtils.getLastDateOfMonth(startDate));
        }

        copy = dataSet.copy();
        while (copy.hasNext()) {
            Row row = copy.next();
            String id = String.valueOf(row.get("id"));
            String idtype = id + row.getString("baseinvoicetype");

            String orgName = row.getString("org");
            String taxorgName = row.getString("taxorg");
            String invoiceType = invoiceTypeMap.get(row.getString("baseinvoicetype"));
            String invoiceCode = row.getString("invoicecode");
            String invoicedate = DateUtils.format(row.getDate("invoicedate"));
            String invoiceNo = row.getString("invoiceno");
            String deductionpurpose = row.getString("deductionpurpose");
            String authenticateflag = row.getString("authenticateflag");
            // Only the first seven characters (yyyy-MM) of the tax period are kept; a null period
            // stays null.
            String taxPeriod = null != row.getString("taxperiod") ? row.getString("taxperiod").substring(0, 7) : row.getString("taxperiod");
            String salerName = row.getString("salername");
            String salertaxno = row.getString("salertaxno");
            String remark = row.getString("remark");

            BigDecimal invoiceamount = BigDecimalUtil.setScale(row.getString("invoiceamount"));
            BigDecimal taxamount = BigDecimalUtil.setScale(row.getString("taxamount"));
            BigDecimal totalamount = BigDecimalUtil.setScale(row.getString("totalamount"));
            BigDecimal totaldeduct = BigDecimalUtil.setScale(row.getString("totaldeduct"));
            BigDecimal availdeduct = BigDecimalUtil.setScale(row.getString("availdeduct"));
            BigDecimal currentdeduct = BigDecimalUtil.setScale(row.getString("currentdeduct"));
            BigDecimal remaindeduct = BigDecimalUtil.setScale(row.getString("remaindeduct"));
            String projectTime = "";
            String devideTime = "";
            Date collectTime = null;
            Date devideCreateTime = null;
            String projectName = "";
            List<DynamicObject> projects = invoiceProjectMap.get(idtype);
            // Every row starts as "false"; it becomes "true" only when exactly one project is
            // linked and that project's split is "true".
            String splitsign = "false";
            String projectids = "";
            String fids = "";
            if (projects != null && projects.size() > 0) {
                // Project names are joined with commas; the list is non-empty here, so reduce
                // always has a value to get.
                projectName = projects.stream().map(a -> a.getString("project.name")).reduce((acc, item) -> acc + COMMA + item).get();
                // Only the first project's create time decides projectcreatetime and collecttime.
                Date createtime = projects.get(0).getDate("createtime");
                if (createtime != null) {
                    if (verifyIsCurrentTaxPeriod(createtime, startDate, endDate)) {
                        projectTime = period;
                    }

                    collectTime = DateUtils.trunc(createtime, "yyyy-MM-dd HH:mm:ss");
                }
                // Project ids and project record ids are comma-joined in the same order as the
                // names.
                projectids = projects.stream().map(a -> a.getString("project.id")).reduce((acc, item) -> acc + COMMA + item).get();
                fids = projects.stream().map(a -> a.getString("id")).reduce((acc, item) -> acc + COMMA + item).get();

                if (projects.size() == 1) {
                    DynamicObject project = projects.get(0);
                    String split = project.getString("split");
                    if (SPLIT_DO.equals(split)) {
                        splitsign = split;
                    }
                }
            }
            DynamicObject devideDetail = devideDetailMap.get(idtype);
            String devidestate = "";
            // A divide detail marks the row as divided and supplies devidetime and
            // devidecreatetime the same way as the project times.
            if (devideDetail != null) {
                devidestate = DEVIDESTATE_DEVIDED;
                Date createtime = devideDetail.getDate("createtime");
                if (createtime != null) {
                    if (verifyIsCurrentTaxPeriod(createtime, startDate, endDate)) {
                        devideTime = period;
                    }

                    devideCreateTime = DateUtils.trunc(createtime, "yyyy-MM-dd HH:mm:ss");
                }

            } else if (projects != null && projects.size() > 1) {
                devidestate = DEVIDESTATE_UNDEVIDE;
            } else {
                devidestate = "";
            }
            // 0 marks a row without a divide detail, since the column is LongType.
            Long devideid = devideDetail != null ? devideDetail.getLong("id") : 0L;


            // Values must follow the FIELDS order exactly, because the row meta below assigns
            // names and types by position.
            coll.add(new Object[]{id, orgName, taxorgName, invoiceType, projectName, splitsign, invoiceCode, invoiceNo, deductionpurpose, authenticateflag, taxPeriod, salerName, salertaxno, totalamount, invoiceamount, taxamount, totaldeduct, availdeduct, currentdeduct, remaindeduct, remark, devidestate, projectids,fids,devideid,invoicedate,projectTime,devideTime,collectTime,devideCreateTime});
        }

        RowMeta rowMeta = RowMetaFactory.createRowMeta(FIELDS, DATATYPES);
        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        return Algo.create(this.getClass().getName()).createDataSet(new Input[]{inputs});
    }

    /**
     * 处理动态列的过滤
     */
    private DataSet dealDynamicColumnFilter(DataSet dataSet, List<QFilter> qFilterList, String[] columnNames) {
        // With no filters on computed columns, the dataset is returned as is.
        if (qFilterList.size() == 0) {
            return dataSet;
        }
        // Only the first filter per property is kept. Each filter's text form is then applied as a
        // DataSet filter expression over the computed columns, in the order of columnNames.
        Map<String, QFilter> filterMap = qFilterList.stream().collect(Collectors.toMap(QFilter::getProperty, a -> a, (k1, k2) -> k1));
        List<String> whereList = new ArrayList<>(columnNames.length);
        for (int i = 0; i < columnNames.length; i++) {
            String columnName = columnNames[i];
            QFilter qFilter = filterMap.get(columnName);
            if (qFilter != null) {
                String where = qFilter.toString();
                whereList.add(where);
            }
        }
        for (String where : whereList) {
            dataSet = dataSet.filter(where);
        }
        return dataSet;
    }


    /**
     * 根据过滤条件和发票类型，查询到所需字段
     */
    private DataSet queryDataSet(List<QFilter> qFilterList, String entity, String type, String selectFields) {
        // Copies the shared list so the per-type invoice_type condition does not build up across
        // the calls from collectDateSet.
        List<QFilter> newlist = new ArrayList<>();
        newlist.addAll(qFilterList);
        // type must be a decimal id string; Long.parseLong throws NumberFormatException on
        // anything else.
        newlist.add(new QFilter("invoice_type", "=", Long.parseLong(type)));
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), entity, selectFields, newlist.toArray(new QFilter[newlist.size()]), null);
    }

    /**
     * 获取期间信息 年-月
     */
    private String getTaxPeriod(Date date) {
        // Builds a year-month text with the month zero-padded to two digits, so year Y and month 3
        // give "Y-03".
        int month = DateUtils.getMonthOfDate(date);
        int year = DateUtils.getYearOfDate(date);
        String months = StringUtil.fillCharAtLeft(month, 2, '0');
        return Stream.of(year, months).map(v -> String.valueOf(v)).collect(Collectors.joining("-"));
    }

    /**
     * 判断时间是否在当前期间内
     */
    private boolean verifyIsCurrentTaxPeriod(Date date, Date startDate, Date endDate) {
        // Strict before and after: a time exactly at startDate or endDate does not count, and any
        // null argument gives false.
        return date != null && startDate != null && endDate != null && date.before(endDate) && date.after(startDate);
    }

}
