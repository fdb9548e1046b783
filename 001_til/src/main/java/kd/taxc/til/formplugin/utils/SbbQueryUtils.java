/*
 * Checks whether a declaration row already exists in tcvat_nsrxx for one organization over the
 * calendar month that contains the given date.
 */
package kd.taxc.til.formplugin.utils;

import java.util.Date;

import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 申报表查询工具类
 */
public class SbbQueryUtils {
	public static boolean existsSbb(Long orgid, Date transferdate) {
		// The period must match exactly: skssqq equals the month's first day and skssqz its last,
		// so a row covering a longer period is not found.
		Date skssqq = DateUtils.getFirstDateOfMonth(transferdate);
		Date skssqz = DateUtils.getLastDateOfMonth2(transferdate);
		QFilter orgFilter = new QFilter("org", "=", orgid);
		QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
		QFilter typeFilter = new QFilter("type", "=", "zzsybnsr");
		QFilter datatype = new QFilter("datatype", "=", "1");
		QFilter billstatus = new QFilter("billstatus", "!=", "A");
		// Returns true when at least one row passes all five filters; type, datatype and a
		// billstatus other than A are fixed conditions.
		return !CollectionUtils.isEmpty(QueryServiceHelper.query("tcvat_nsrxx", " * ",
				new QFilter[] { orgFilter, dateFilter, typeFilter, billstatus, datatype }));

	}
}
