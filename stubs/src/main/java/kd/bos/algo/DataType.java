// Stand-in for the host platform's in-memory data set column types: each type also converts a value to itself.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The column types of a RowMeta. StringType, LongType, BigDecimalType and DateType are the ones
 * the project names; IntegerType and BooleanType hold the store's integer and boolean fields and
 * the results of conditions.
 */
public enum DataType {
    StringType, IntegerType, LongType, BigDecimalType, BooleanType, DateType;

    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss.S", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy-MM"};

    /** The type a cast names: String, Integer/Int, Long, BigDecimal/Decimal, Boolean, Date. */
    static DataType forName(String name) {
        String n = name.toLowerCase();
        for (DataType t : values()) {
            if (t.name().toLowerCase().equals(n + "type")) {
                return t;
            }
        }
        if (n.equals("int")) {
            return IntegerType;
        }
        if (n.equals("decimal")) {
            return BigDecimalType;
        }
        throw new IllegalArgumentException("unknown data type: " + name);
    }

    /** Converts a value to this type; null stays null, and a blank string is null for every type but StringType. */
    Object convert(Object v) {
        if (v == null) {
            return null;
        }
        if (this == StringType) {
            return v.toString();
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            if (s.isEmpty()) {
                return null;
            }
            switch (this) {
                case BooleanType: return "1".equals(s) || "true".equalsIgnoreCase(s);
                case DateType: return parseDate(s);
                default: return convert(new BigDecimal(s));
            }
        }
        switch (this) {
            case IntegerType:
                return v instanceof Integer ? v : v instanceof Boolean ? (((Boolean) v) ? 1 : 0) : Integer.valueOf(number(v).intValue());
            case LongType:
                return v instanceof Long ? v : v instanceof Boolean ? (((Boolean) v) ? 1L : 0L) : Long.valueOf(number(v).longValue());
            case BigDecimalType:
                if (v instanceof BigDecimal) {
                    return v;
                }
                Number n = number(v);
                return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte || n instanceof BigInteger
                        ? new BigDecimal(n.toString()) : BigDecimal.valueOf(n.doubleValue());
            case BooleanType:
                return v instanceof Boolean ? v : Boolean.valueOf(number(v).intValue() != 0);
            default:
                if (v instanceof Date) {
                    return v;
                }
                if (v instanceof Number) {
                    return new Timestamp(((Number) v).longValue());
                }
                throw new IllegalArgumentException("not a date: " + v);
        }
    }

    private static Number number(Object v) {
        if (v instanceof Number) {
            return (Number) v;
        }
        throw new IllegalArgumentException("not a number: " + v + " (" + v.getClass().getName() + ")");
    }

    /** Parses yyyy-MM-dd with an optional time; null when the text is no such date. */
    static Date tryParseDate(String s) {
        for (String p : DATE_PATTERNS) {
            SimpleDateFormat f = new SimpleDateFormat(p);
            f.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = f.parse(s, pos);
            if (d != null && pos.getIndex() == s.length()) {
                return new Timestamp(d.getTime());
            }
        }
        return null;
    }

    private static Date parseDate(String s) {
        Date d = tryParseDate(s);
        if (d == null) {
            throw new IllegalArgumentException("not a date: " + s);
        }
        return d;
    }
}
