/*
 * Holds the request parameter keys for query type and invoice type.
 */
package kd.taxc.til.common.constant;

public class InvoiceListConstant {
    public static final String PARAM_QUERY_TYPE = "querytype";
    public static final String PARAM_INVOICE_TYPE = "invoicetype";
}
