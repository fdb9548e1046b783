// Stand-in for the host platform's in-memory data set expressions: parses and evaluates filter conditions and select items.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Conditions: comparisons (=, !=, <>, <, <=, >, >=), [not] in (v, ...), is [not] null,
 * [not] like 'a%b_', not, and, or, parentheses; keywords ignore case. Operands: fields (ignoring
 * case), 'text' ('' for a quote), numbers, true, false, null, cast(expr as Type). A comparison
 * with null is unknown (null), and and/or/not follow three-valued logic. Numbers compare by value
 * (a text that reads as a number compares with a number as one), dates by time (a text that reads
 * as yyyy-MM-dd[ HH:mm:ss] compares with a date as one), booleans with 1/0/true/false, and
 * anything else by its text.
 */
final class Expr {
    /** A typed expression over a row's values. */
    static final class Node {
        final DataType type;
        private final Function<Object[], Object> f;

        Node(DataType type, Function<Object[], Object> f) {
            this.type = type;
            this.f = f;
        }

        Object eval(Object[] row) {
            return f.apply(row);
        }
    }

    /** A select item: an expression and the name of its column. */
    static final class Item {
        final Node node;
        final String alias;

        Item(Node node, String alias) {
            this.node = node;
            this.alias = alias;
        }
    }

    private static final List<String> COMPARISONS = Arrays.asList("=", "!=", "<>", "<", "<=", ">", ">=");
    private static final int END = 0, IDENT = 1, STR = 2, NUM = 3, OP = 4;

    private final String text;
    private final RowMeta meta;
    private final List<Object[]> toks = new ArrayList<>();
    private int pos;

    private Expr(String text, RowMeta meta) {
        this.text = text;
        this.meta = meta;
        tokenize();
    }

    static Node condition(String text, RowMeta meta) {
        Expr p = new Expr(text, meta);
        Node n = p.or();
        p.expect(END, null);
        if (n.type != DataType.BooleanType) {
            throw p.error("not a condition");
        }
        return n;
    }

    static List<Item> items(String text, RowMeta meta) {
        Expr p = new Expr(text, meta);
        List<Item> items = new ArrayList<>();
        do {
            int start = p.pos;
            Node n = p.or();
            String alias;
            if (p.acceptWord("as") || p.kind() == IDENT) {
                alias = (String) p.toks.get(p.pos)[1];
                p.expect(IDENT, null);
            } else if (p.pos == start + 1 && p.toks.get(start)[0].equals(IDENT)) {
                alias = meta.getFieldName(meta.getFieldIndex((String) p.toks.get(start)[1]));
            } else {
                throw p.error("an alias is needed");
            }
            items.add(new Item(n, alias));
        } while (p.accept(","));
        p.expect(END, null);
        return items;
    }

    // ---- tokens: {kind, text} ----

    private void tokenize() {
        int i = 0, n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder();
                int j = i + 1;
                while (true) {
                    if (j >= n) {
                        throw new IllegalArgumentException("unclosed quote in: " + text);
                    }
                    if (text.charAt(j) == '\'') {
                        if (j + 1 < n && text.charAt(j + 1) == '\'') {
                            sb.append('\'');
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    sb.append(text.charAt(j++));
                }
                toks.add(new Object[]{STR, sb.toString()});
                i = j + 1;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(text.charAt(i + 1)))) {
                int j = i;
                while (j < n && (Character.isDigit(text.charAt(j)) || text.charAt(j) == '.')) {
                    j++;
                }
                toks.add(new Object[]{NUM, text.substring(i, j)});
                i = j;
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(text.charAt(j)) || "_$.".indexOf(text.charAt(j)) >= 0)) {
                    j++;
                }
                toks.add(new Object[]{IDENT, text.substring(i, j)});
                i = j;
            } else {
                String two = i + 1 < n ? text.substring(i, i + 2) : "";
                String op = two.equals("<=") || two.equals(">=") || two.equals("<>") || two.equals("!=") ? two : String.valueOf(c);
                if ("=<>(),-".indexOf(op.charAt(0)) < 0 && op.length() == 1) {
                    throw new IllegalArgumentException("unexpected '" + c + "' in: " + text);
                }
                toks.add(new Object[]{OP, op});
                i += op.length();
            }
        }
        toks.add(new Object[]{END, ""});
    }

    private int kind() {
        return (Integer) toks.get(pos)[0];
    }

    private String tok() {
        return (String) toks.get(pos)[1];
    }

    private boolean accept(String op) {
        if (kind() == OP && tok().equals(op)) {
            pos++;
            return true;
        }
        return false;
    }

    private boolean acceptWord(String word) {
        if (kind() == IDENT && tok().equalsIgnoreCase(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(int kind, String text) {
        if (kind() != kind || (text != null && !tok().equalsIgnoreCase(text))) {
            throw error("expected " + (text != null ? "'" + text + "'" : kind == END ? "the end" : "a name"));
        }
        pos++;
    }

    private IllegalArgumentException error(String what) {
        return new IllegalArgumentException(what + " at token " + (pos + 1) + " ('" + tok() + "') of: " + text);
    }

    // ---- grammar ----

    private Node or() {
        Node left = and();
        while (acceptWord("or")) {
            Node l = left, r = and();
            left = bool(row -> {
                Object a = l.eval(row), b = r.eval(row);
                return Boolean.TRUE.equals(a) || Boolean.TRUE.equals(b) ? Boolean.TRUE : a == null || b == null ? null : Boolean.FALSE;
            });
        }
        return left;
    }

    private Node and() {
        Node left = not();
        while (acceptWord("and")) {
            Node l = left, r = not();
            left = bool(row -> {
                Object a = l.eval(row), b = r.eval(row);
                return Boolean.FALSE.equals(a) || Boolean.FALSE.equals(b) ? Boolean.FALSE : a == null || b == null ? null : Boolean.TRUE;
            });
        }
        return left;
    }

    private Node not() {
        if (acceptWord("not")) {
            return negate(not());
        }
        return predicate();
    }

    private Node predicate() {
        Node left = primary();
        if (kind() == OP && COMPARISONS.contains(tok())) {
            String op = tok();
            pos++;
            Node right = primary();
            return bool(row -> {
                Object a = left.eval(row), b = right.eval(row);
                if (a == null || b == null) {
                    return null;
                }
                int c = compare(a, b);
                switch (op) {
                    case "=": return c == 0;
                    case "<": return c < 0;
                    case "<=": return c <= 0;
                    case ">": return c > 0;
                    case ">=": return c >= 0;
                    default: return c != 0;
                }
            });
        }
        if (acceptWord("is")) {
            boolean negated = acceptWord("not");
            expect(IDENT, "null");
            return bool(row -> (left.eval(row) == null) != negated);
        }
        boolean negated = acceptWord("not");
        if (acceptWord("in")) {
            expect(OP, "(");
            List<Node> list = new ArrayList<>();
            if (!accept(")")) {
                do {
                    list.add(primary());
                } while (accept(","));
                expect(OP, ")");
            }
            Node in = bool(row -> {
                Object a = left.eval(row);
                if (a == null) {
                    return null;
                }
                boolean unknown = false;
                for (Node n : list) {
                    Object b = n.eval(row);
                    if (b == null) {
                        unknown = true;
                    } else if (compare(a, b) == 0) {
                        return Boolean.TRUE;
                    }
                }
                return unknown ? null : Boolean.FALSE;
            });
            return negated ? negate(in) : in;
        }
        if (acceptWord("like")) {
            Node pattern = primary();
            Node like = bool(row -> {
                Object a = left.eval(row), p = pattern.eval(row);
                return a == null || p == null ? null : likePattern(p.toString()).matcher(a.toString()).matches();
            });
            return negated ? negate(like) : like;
        }
        if (negated) {
            throw error("expected 'in' or 'like'");
        }
        return left;
    }

    private Node primary() {
        if (accept("(")) {
            Node n = or();
            expect(OP, ")");
            return n;
        }
        String t = tok();
        switch (kind()) {
            case STR:
                pos++;
                return constant(DataType.StringType, t);
            case NUM:
                pos++;
                return number(t, false);
            case OP:
                if (t.equals("-") && toks.get(pos + 1)[0].equals(NUM)) {
                    pos += 2;
                    return number((String) toks.get(pos - 1)[1], true);
                }
                throw error("unexpected");
            case IDENT:
                pos++;
                if (t.equalsIgnoreCase("null")) {
                    return constant(DataType.StringType, null);
                }
                if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) {
                    return constant(DataType.BooleanType, Boolean.valueOf(t.toLowerCase()));
                }
                if (t.equalsIgnoreCase("cast") && accept("(")) {
                    Node inner = or();
                    expect(IDENT, "as");
                    DataType type = DataType.forName(tok());
                    expect(IDENT, null);
                    expect(OP, ")");
                    return new Node(type, row -> type.convert(inner.eval(row)));
                }
                int index = meta.indexOf(t);
                if (index < 0) {
                    pos--;
                    throw error("unknown field");
                }
                return new Node(meta.getDataType(index), row -> row[index]);
            default:
                throw error("expected a value");
        }
    }

    // ---- helpers ----

    private static Node bool(Function<Object[], Object> f) {
        return new Node(DataType.BooleanType, f);
    }

    private static Node negate(Node n) {
        return bool(row -> {
            Object v = n.eval(row);
            return v == null ? null : !Boolean.TRUE.equals(v);
        });
    }

    private static Node constant(DataType type, Object value) {
        return new Node(type, row -> value);
    }

    private Node number(String t, boolean negative) {
        BigDecimal v;
        try {
            v = new BigDecimal(t);
        } catch (NumberFormatException e) {
            throw error("bad number");
        }
        v = negative ? v.negate() : v;
        try {
            return constant(DataType.LongType, v.longValueExact());
        } catch (ArithmeticException e) {
            return constant(DataType.BigDecimalType, v);
        }
    }

    private static Pattern likePattern(String like) {
        StringBuilder re = new StringBuilder();
        for (char c : like.toCharArray()) {
            if (c == '%') {
                re.append(".*");
            } else if (c == '_') {
                re.append('.');
            } else {
                re.append(Character.isLetterOrDigit(c) ? "" : "\\").append(c);
            }
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL);
    }

    /** Compares two non-null values as described in the class comment. */
    static int compare(Object a, Object b) {
        if (a instanceof Boolean || b instanceof Boolean) {
            Object x = DataType.BooleanType.convert(a), y = DataType.BooleanType.convert(b);
            if (x != null && y != null) {
                return Boolean.compare((Boolean) x, (Boolean) y);
            }
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = decimal(a), y = decimal(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = a instanceof Date ? (Date) a : DataType.tryParseDate(a.toString());
            Date y = b instanceof Date ? (Date) b : DataType.tryParseDate(b.toString());
            if (x != null && y != null) {
                return Long.compare(x.getTime(), y.getTime());
            }
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal decimal(Object v) {
        try {
            return (BigDecimal) DataType.BigDecimalType.convert(v);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
