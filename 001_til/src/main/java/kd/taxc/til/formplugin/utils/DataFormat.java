package kd.taxc.til.formplugin.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * 数据格式化工具类
 */
public class DataFormat {
	/**
	 * A decimal text with thousands separators and two decimals, e.g. "1234567.5" gives "1,234,567.50". A blank
	 * text is returned as it is.
	 */
	public static String formatMicrometer(String text) {
		if (text == null || text.trim().isEmpty()) {
			return text;
		}
		DecimalFormat format = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
		format.setRoundingMode(RoundingMode.HALF_UP);
		return format.format(new BigDecimal(text.trim()));
	}
}
