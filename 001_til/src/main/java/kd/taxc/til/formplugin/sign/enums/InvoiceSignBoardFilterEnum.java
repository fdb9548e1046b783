/*
 * Maps each status-board widget key to a query filter that counts invoices arrived or bills signed
 * today, this month, or not yet. Each constant pairs a key with a filter supplier, and
 * getQFilterByFlexKey scans the constants for the key and builds that constant's filter, giving
 * null when no key matches.
 */
package kd.taxc.til.formplugin.sign.enums;

import java.util.Date;
import java.util.function.Supplier;

import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 发票及签收单据状态看板 - 过滤条件
 *
 */
public enum InvoiceSignBoardFilterEnum {
    /**
     * 今日到票数量
     */
    JRDPSL_FLEX("jrdpslflex",
            () -> new QFilter("invoicearrivedstatus", "=", "1")
                    .and(new QFilter("invoicearriveddate", "=", DateUtils.trunc(new Date(), "yyyy-MM-dd")))),
    /**
     * 本月到票数量
     */
    BYDPSL_FLEX("bydpslflex",
            () -> new QFilter("invoicearrivedstatus", "=", "1")
                    .and(new QFilter("invoicearriveddate", ">=", DateUtils.getFirstDateOfMonth(new Date())))
                    .and(new QFilter("invoicearriveddate", "<=", DateUtils.getLastDateOfMonth(new Date())))),
    /**
     * 未到票数量
     */
    WDPSL_FLEX("wdpslflex",
            () -> new QFilter("invoicearrivedstatus", "=", "0").or(new QFilter("invoicearrivedstatus", "is null", null))
                    .or(new QFilter("invoicearrivedstatus", "=", ""))),
    /**
     * 今日签收数量
     */
    JRQSSL_FLEX("jrqsslflex",
            () -> new QFilter("signstatus", "=", "1")
                    .and(new QFilter("receiptdate", "=", DateUtils.trunc(new Date(), "yyyy-MM-dd")))),
    /**
     * 本月签收数量
     */
    BYQSSL_FLEX("byqsslflex",
            () -> new QFilter("signstatus", "=", "1")
                    .and(new QFilter("receiptdate", ">=", DateUtils.getFirstDateOfMonth(new Date())))
                    .and(new QFilter("receiptdate", "<=", DateUtils.getLastDateOfMonth(new Date())))),
    /**
     * 未签收数量
     */
    WQSSL_FLEX("wqsslflex", () -> new QFilter("signstatus", "=", "0").or(new QFilter("signstatus", "is null", null))
            .or(new QFilter("signstatus", "=", "")));

    /**
     * Key matched exactly and case-sensitively by getQFilterByFlexKey, so a key in another case
     * finds no filter.
     */
    private String flexKey;
    /**
     * Built on each call, so the today and this-month dates follow the clock. A status of 0, null
     * or empty counts as not arrived or not signed.
     */
    private Supplier<QFilter> qFilter;

    InvoiceSignBoardFilterEnum(String flexKey, Supplier<QFilter> qFilter) {
        this.flexKey = flexKey;
        this.qFilter = qFilter;
    }

    public String getFlexKey() {
        return flexKey;
    }

    public QFilter getqFilter() {
        // Every caller receives a new instance.
        return qFilter.get();
    }

    public static QFilter getQFilterByFlexKey(String flexKey) {
        // Scans the constants in declaration order and stops at the first match; the keys are all
        // distinct, so at most one constant can match.
        for (InvoiceSignBoardFilterEnum value : InvoiceSignBoardFilterEnum.values()) {
            // Equals is called on the constant's key, so a null argument finds no match instead of
            // throwing.
            if (value.getFlexKey().equals(flexKey)) {
                // The today filters compare the date field by equality with the current date
                // truncated to day, while the month filters bound it between the first and last
                // date of the current month.
                return value.getqFilter();
            }
        }
        // Unknown or null keys end here, so callers must handle a null filter.
        return null;
    }
}
