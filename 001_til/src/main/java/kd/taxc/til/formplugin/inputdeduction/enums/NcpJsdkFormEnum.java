/*
 * Each constant pairs a data source code with a list control key, an invoice entity, the fields to
 * select and the filter to query with. Every filter requires invoice_status 0 and a goods_code
 * starting with 101. The first two constants also accept 10301. The constants otherwise differ by
 * entity and tax rate, and the electric ones also by invoice_type.
 */
package kd.taxc.til.formplugin.inputdeduction.enums;

import java.util.Arrays;

import kd.bos.orm.query.QFilter;

/*
 * 数据来源编码对应的列表控件、发票实体、查询字段及过滤条件
 */
public enum NcpJsdkFormEnum {
    /**
     * The or is built inside the and argument, so the filter reads tax_rate = 0 and (goods_code
     * like 101% or goods_code like 10301%) and invoice_status = 0.
     */
    BILLLISTAP1("3", "billlistap1", "rim_inv_ordinary", "id,effective_tax_amount,items.detail_amount as detailamount", new QFilter("items.tax_rate", "=", 0).and(new QFilter("items.goods_code", "like", "101%").or(new QFilter("items.goods_code", "like", "10301%"))).and(new QFilter("invoice_status", "=", "0"))),
    /**
     * Accepts rates 0.03 or 0.01 through an in list and also selects deduction_purpose as
     * deductionpurpose. Every constant aliases the detail amount as detailamount, so result rows
     * can be read with the same key.
     */
    BILLLISTAP("4", "billlistap", "rim_inv_special", "id,effective_tax_amount,items.detail_amount as detailamount,deduction_purpose as deductionpurpose", new QFilter("items.tax_rate", "in", Arrays.asList(0.03, 0.01)).and(new QFilter("items.goods_code", "like", "101%").or(new QFilter("items.goods_code", "like", "10301%"))).and(new QFilter("invoice_status", "=", "0"))),
    BILLLISTAP2("26", "billlistap3", "rim_inv_electric", "id,effective_tax_amount,items.detail_amount as detailamount", new QFilter("items.tax_rate", "=", 0).and(new QFilter("items.goods_code", "like", "101%")).and(new QFilter("invoice_status", "=", "0")).and(new QFilter("invoice_type", "=", 1376129501813207040L))),
    /**
     * The and calls are nested rather than chained, which still gives a plain conjunction of all
     * four conditions.
     */
    BILLLISTAP3("27", "billlistap3", "rim_inv_electric", "id,effective_tax_amount,items.detail_amount as detailamount", new QFilter("items.tax_rate", "in", Arrays.asList(0.03, 0.01)).and(new QFilter("items.goods_code", "like", "101%").and(new QFilter("invoice_status", "=", "0").and(new QFilter("invoice_type", "=", 1376129725579325440L))))),
    ;

    private String dataSource;
    private String flexKey;
    private String entityName;
    private String selectFields;
    private QFilter filter;

    NcpJsdkFormEnum(String dataSource, String flexKey, String entityName, String selectFields, QFilter filter) {
        this.dataSource = dataSource;
        this.flexKey = flexKey;
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filter = filter;
    }

    /**
     * Exact, case-sensitive match on the data source code. Returns null when no constant has it,
     * including for a null argument.
     */
    public static NcpJsdkFormEnum getEnumByDataSource(String dataSource) {
        for (NcpJsdkFormEnum enu : values()) {
            if (enu.getDataSource().equals(dataSource)) {
                return enu;
            }
        }
        return null;
    }

    public String getDataSource() {
        return dataSource;
    }

    public String getFlexKey() {
        return flexKey;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public QFilter getFilter() {
        return filter;
    }
}
