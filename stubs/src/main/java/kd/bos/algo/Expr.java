// Stand-in for the platform's kd.bos.algo, written from this project's calls.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Stand-in internal: a small evaluator for DataSet expressions and BOS-style conditions.
 * Comparisons follow SQL: with a null operand they are unknown (null), and AND/OR/NOT use
 * three-valued logic; only a literal null ({@code x = null}, {@code x != null}) tests for null.
 * Numbers compare by value whatever their boxing, also against strings of digits; dates compare
 * as dates. Keywords are case-insensitive; names are passed to {@code vars} as written.
 */
public final class Expr {

    /** A parsed expression. */
    interface Node {
        Object eval(Function<String, Object> vars);
    }

    private static final Node NULL = v -> null;
    private static final String FUNCTIONS = ",to_date,isnull,nvl,ifnull,coalesce,abs,round,substring,substr,concat,"
            + "upper,lower,trim,len,length,now,getdate,";
    private static final Map<String, Node> CACHE = new ConcurrentHashMap<>();
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyyMMdd"};

    private Expr() {
    }

    /** Evaluates the expression; field names are resolved through vars. */
    public static Object eval(String expr, Function<String, Object> vars) {
        return parse(expr).eval(vars);
    }

    /** True when the expression evaluates to true (unknown and false give false). */
    public static boolean test(String expr, Function<String, Object> vars) {
        return isTrue(eval(expr, vars));
    }

    /** Orders two values: null first, numbers by value, dates as dates, else as strings. */
    public static int compare(Object a, Object b) {
        if (a == b) return 0;
        if (a == null) return -1;
        if (b == null) return 1;
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = num(a), y = num(b);
            if (x != null && y != null) return x.compareTo(y);
        }
        if (a instanceof Date || b instanceof Date || a instanceof LocalDate || b instanceof LocalDate
                || a instanceof LocalDateTime || b instanceof LocalDateTime) {
            Date x = date(a), y = date(b);
            if (x != null && y != null) return Long.compare(x.getTime(), y.getTime());
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = bool(a), y = bool(b);
            if (x != null && y != null) return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    static boolean isTrue(Object v) {
        return Boolean.TRUE.equals(truth(v));
    }

    static Node parse(String expr) {
        if (expr == null) throw new AlgoException("Null expression");
        Node n = CACHE.get(expr);
        if (n == null) {
            Parser p = new Parser(expr);
            n = p.or();
            if (p.toks.get(p.pos)[0] != null) throw new AlgoException("Unexpected '" + p.toks.get(p.pos)[1] + "' in: " + expr);
            if (CACHE.size() > 2000) CACHE.clear();
            CACHE.put(expr, n);
        }
        return n;
    }

    // ---- conversions (also used by Row) ----

    static BigDecimal num(Object v) {
        if (v instanceof BigDecimal) return (BigDecimal) v;
        if (v instanceof BigInteger) return new BigDecimal((BigInteger) v);
        if (v instanceof Double || v instanceof Float) return new BigDecimal(v.toString());
        if (v instanceof Number) return BigDecimal.valueOf(((Number) v).longValue());
        if (v instanceof String) {
            try {
                return new BigDecimal(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    static Date date(Object v) {
        if (v instanceof Date) return (Date) v;
        if (v instanceof LocalDate) return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
        if (v instanceof LocalDateTime) return Date.from(((LocalDateTime) v).atZone(ZoneId.systemDefault()).toInstant());
        return v instanceof String ? toDate((String) v, null) : null;
    }

    static Boolean bool(Object v) {
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return num(v).signum() != 0;
        if (v == null) return null;
        String s = v.toString().trim();
        if ("true".equalsIgnoreCase(s) || "1".equals(s)) return Boolean.TRUE;
        if ("false".equalsIgnoreCase(s) || "0".equals(s) || s.isEmpty()) return Boolean.FALSE;
        return null;
    }

    private static Boolean truth(Object v) {
        return v == null ? null : bool(v);
    }

    private static Date toDate(String s, String format) {
        s = s.trim();
        for (String f : DATE_FORMATS) {
            if (f.length() != s.length() && !(f.endsWith("SSS") && s.length() > 19)) continue;
            Date d = parseDate(s, f);
            if (d != null) return d;
        }
        return format == null ? null : parseDate(s, format);
    }

    private static Date parseDate(String s, String format) {
        try {
            SimpleDateFormat f = new SimpleDateFormat(format);
            f.setLenient(false);
            return f.parse(s);
        } catch (ParseException | IllegalArgumentException e) {
            return null;
        }
    }

    private static String str(Object v) {
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
    }

    private static BigDecimal needNum(Object v) {
        BigDecimal b = num(v);
        if (b == null) throw new AlgoException("Not a number: " + v);
        return b;
    }

    private static Object arith(char op, Object a, Object b) {
        if (a == null || b == null) return null;
        if (op == '+' && !(a instanceof Number && b instanceof Number) && (a instanceof String || b instanceof String)) {
            return str(a) + str(b);
        }
        BigDecimal x = needNum(a), y = needNum(b);
        switch (op) {
            case '+': return x.add(y);
            case '-': return x.subtract(y);
            case '*': return x.multiply(y);
            case '/': return y.signum() == 0 ? null : x.divide(y, MathContext.DECIMAL128);
            default: return y.signum() == 0 ? null : x.remainder(y);
        }
    }

    private static Boolean cmp(String op, Object a, Object b) {
        if (a == null || b == null) return null;
        int c = compare(a, b);
        switch (op) {
            case "=": case "==": return c == 0;
            case "!=": case "<>": return c != 0;
            case ">": return c > 0;
            case ">=": return c >= 0;
            case "<": return c < 0;
            default: return c <= 0;
        }
    }

    private static Boolean and3(Boolean a, Boolean b) {
        if (Boolean.FALSE.equals(a) || Boolean.FALSE.equals(b)) return false;
        return a == null || b == null ? null : Boolean.TRUE;
    }

    private static Boolean or3(Boolean a, Boolean b) {
        if (Boolean.TRUE.equals(a) || Boolean.TRUE.equals(b)) return true;
        return a == null || b == null ? null : Boolean.FALSE;
    }

    private static Boolean like(String s, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') re.append(".*");
            else if (c == '_') re.append('.');
            else re.append(Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(s).matches();
    }

    private static Object call(String name, List<Object> a) {
        Object a0 = a.isEmpty() ? null : a.get(0);
        switch (name) {
            case "to_date":
                return a0 == null ? null : date(a0) != null ? date(a0) : toDate(str(a0), a.size() > 1 ? str(a.get(1)) : null);
            case "isnull": case "nvl": case "ifnull": case "coalesce":
                for (Object o : a) if (o != null) return o;
                return null;
            case "abs":
                return a0 == null ? null : needNum(a0).abs();
            case "round":
                return a0 == null ? null : needNum(a0).setScale(a.size() > 1 ? needNum(a.get(1)).intValue() : 0, RoundingMode.HALF_UP);
            case "substring": case "substr": {
                if (a0 == null) return null;
                String s = str(a0);
                int from = Math.min(s.length(), Math.max(0, needNum(a.get(1)).intValue() - 1));
                int to = a.size() > 2 ? Math.min(s.length(), from + Math.max(0, needNum(a.get(2)).intValue())) : s.length();
                return s.substring(from, to);
            }
            case "concat": {
                StringBuilder sb = new StringBuilder();
                for (Object o : a) if (o != null) sb.append(str(o));
                return sb.toString();
            }
            case "upper": return a0 == null ? null : str(a0).toUpperCase();
            case "lower": return a0 == null ? null : str(a0).toLowerCase();
            case "trim": return a0 == null ? null : str(a0).trim();
            case "len": case "length": return a0 == null ? null : str(a0).length();
            case "now": case "getdate": return new Date();
            default: throw new AlgoException("Unknown function: " + name);
        }
    }

    /** Recursive-descent parser over a token list; each token is {type, text}, type null at the end. */
    private static final class Parser {
        final String src;
        final List<String[]> toks = new ArrayList<>();
        int pos;

        Parser(String s) {
            src = s;
            int i = 0, n = s.length();
            while (i < n) {
                char c = s.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'' || c == '"') {
                    StringBuilder sb = new StringBuilder();
                    int j = i + 1;
                    while (true) {
                        if (j >= n) throw err("Unclosed string");
                        char d = s.charAt(j++);
                        if (d == c) {
                            if (j < n && s.charAt(j) == c) { sb.append(c); j++; } else break;
                        } else sb.append(d);
                    }
                    toks.add(new String[]{"s", sb.toString()});
                    i = j;
                } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
                    int j = i;
                    while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) j++;
                    toks.add(new String[]{"n", s.substring(i, j)});
                    i = j;
                } else if (Character.isLetter(c) || c == '_' || c == '$' || c > 127) {
                    int j = i;
                    while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || "_$.".indexOf(s.charAt(j)) >= 0 || s.charAt(j) > 127)) j++;
                    toks.add(new String[]{"i", s.substring(i, j)});
                    i = j;
                } else {
                    String two = i + 1 < n ? s.substring(i, i + 2) : "";
                    if (two.matches("==|!=|<>|>=|<=|&&|\\|\\|")) {
                        toks.add(new String[]{"o", two});
                        i += 2;
                    } else if ("=<>+-*/%(),!".indexOf(c) >= 0) {
                        toks.add(new String[]{"o", String.valueOf(c)});
                        i++;
                    } else {
                        throw err("Unexpected character '" + c + "'");
                    }
                }
            }
            toks.add(new String[]{null, "<end>"});
        }

        AlgoException err(String msg) {
            return new AlgoException(msg + " in expression: " + src);
        }

        boolean isKw(int off, String k) {
            String[] t = toks.get(Math.min(pos + off, toks.size() - 1));
            return "i".equals(t[0]) && t[1].equalsIgnoreCase(k);
        }

        boolean kw(String k) {
            if (!isKw(0, k)) return false;
            pos++;
            return true;
        }

        boolean op(String o) {
            String[] t = toks.get(pos);
            if (!"o".equals(t[0]) || !t[1].equals(o)) return false;
            pos++;
            return true;
        }

        void expectKw(String k) {
            if (!kw(k)) throw err("Expected " + k.toUpperCase());
        }

        void expect(String o) {
            if (!op(o)) throw err("Expected '" + o + "'");
        }

        Node or() {
            Node l = and();
            while (kw("or") || op("||")) {
                Node a = l, b = and();
                l = v -> or3(truth(a.eval(v)), truth(b.eval(v)));
            }
            return l;
        }

        Node and() {
            Node l = not();
            while (kw("and") || op("&&")) {
                Node a = l, b = not();
                l = v -> and3(truth(a.eval(v)), truth(b.eval(v)));
            }
            return l;
        }

        Node not() {
            if (kw("not") || op("!")) {
                Node a = not();
                return v -> {
                    Boolean b = truth(a.eval(v));
                    return b == null ? null : !b;
                };
            }
            return comparison();
        }

        Node comparison() {
            Node l = add();
            if (kw("is")) {
                boolean neg = kw("not");
                expectKw("null");
                return v -> (l.eval(v) == null) != neg;
            }
            boolean neg = isKw(0, "not") && (isKw(1, "in") || isKw(1, "like")) && kw("not");
            if (kw("in")) {
                expect("(");
                List<Node> items = new ArrayList<>();
                if (!op(")")) {
                    do items.add(or()); while (op(","));
                    expect(")");
                }
                return v -> {
                    Object x = l.eval(v);
                    if (x == null) return null;
                    boolean sawNull = false;
                    for (Node item : items) {
                        Object y = item.eval(v);
                        if (y == null) sawNull = true;
                        else if (compare(x, y) == 0) return !neg;
                    }
                    return sawNull ? null : neg;
                };
            }
            if (kw("like")) {
                Node r = add();
                return v -> {
                    Object x = l.eval(v), p = r.eval(v);
                    return x == null || p == null ? null : like(str(x), str(p)) != neg;
                };
            }
            String[] t = toks.get(pos);
            if ("o".equals(t[0]) && t[1].matches("=|==|!=|<>|>|>=|<|<=")) {
                pos++;
                String o = t[1];
                Node r = add();
                if ((l == NULL || r == NULL) && !o.matches("[<>]=?")) {
                    Node x = l == NULL ? r : l;
                    boolean eq = o.startsWith("=");
                    return v -> (x.eval(v) == null) == eq;
                }
                return v -> cmp(o, l.eval(v), r.eval(v));
            }
            return l;
        }

        Node add() {
            Node l = mul();
            while (true) {
                char o = op("+") ? '+' : op("-") ? '-' : 0;
                if (o == 0) return l;
                Node a = l, b = mul();
                l = v -> arith(o, a.eval(v), b.eval(v));
            }
        }

        Node mul() {
            Node l = unary();
            while (true) {
                char o = op("*") ? '*' : op("/") ? '/' : op("%") ? '%' : 0;
                if (o == 0) return l;
                Node a = l, b = unary();
                l = v -> arith(o, a.eval(v), b.eval(v));
            }
        }

        Node unary() {
            if (op("-")) {
                Node a = unary();
                return v -> {
                    Object x = a.eval(v);
                    if (x instanceof Integer) return -(Integer) x;
                    if (x instanceof Long) return -(Long) x;
                    return x == null ? null : needNum(x).negate();
                };
            }
            if (op("+")) return unary();
            return primary();
        }

        Node primary() {
            String[] t = toks.get(pos);
            if ("n".equals(t[0])) {
                pos++;
                Object val;
                try {
                    BigDecimal b = new BigDecimal(t[1]);
                    val = t[1].indexOf('.') >= 0 ? b : b.unscaledValue().bitLength() < 32 ? (Object) b.intValue()
                            : b.unscaledValue().bitLength() < 64 ? (Object) b.longValue() : b;
                } catch (NumberFormatException e) {
                    throw err("Bad number " + t[1]);
                }
                return v -> val;
            }
            if ("s".equals(t[0])) {
                pos++;
                String val = t[1];
                return v -> val;
            }
            if (op("(")) {
                Node n = or();
                expect(")");
                return n;
            }
            if (!"i".equals(t[0])) throw err("Unexpected '" + t[1] + "'");
            pos++;
            String name = t[1], lower = name.toLowerCase();
            switch (lower) {
                case "null": return NULL;
                case "true": return v -> Boolean.TRUE;
                case "false": return v -> Boolean.FALSE;
                case "case": return caseWhen();
                default: break;
            }
            if (op("(")) {
                List<Node> args = new ArrayList<>();
                if (!op(")")) {
                    do args.add(or()); while (op(","));
                    expect(")");
                }
                if (!FUNCTIONS.contains("," + lower + ",")) throw err("Unknown function " + name);
                return v -> {
                    List<Object> vals = new ArrayList<>(args.size());
                    for (Node a : args) vals.add(a.eval(v));
                    return call(lower, vals);
                };
            }
            return v -> v.apply(name);
        }

        Node caseWhen() {
            Node subject = isKw(0, "when") ? null : or();
            List<Node[]> whens = new ArrayList<>();
            while (kw("when")) {
                Node w = or();
                expectKw("then");
                whens.add(new Node[]{w, or()});
            }
            if (whens.isEmpty()) throw err("Expected WHEN");
            Node other = kw("else") ? or() : NULL;
            expectKw("end");
            return v -> {
                Object s = subject == null ? null : subject.eval(v);
                for (Node[] wt : whens) {
                    if (subject == null ? isTrue(wt[0].eval(v)) : Boolean.TRUE.equals(cmp("=", s, wt[0].eval(v)))) {
                        return wt[1].eval(v);
                    }
                }
                return other.eval(v);
            };
        }
    }
}
