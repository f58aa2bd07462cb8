// Stand-in for the host platform: parses formula text into an evaluable tree and collects its variable names.
package kd.bos.formula;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.exception.KDBizException;

/**
 * Grammar (keywords and function names are case-insensitive):
 * <pre>
 * or      := and (("or" | "||") and)*
 * and     := not (("and" | "&&") not)*
 * not     := ("not" | "!") not | compare
 * compare := concat [ op concat | ["not"] "in" "(" list ")" | ["not"] "like" concat | "is" ["not"] "null" ]
 *            op is one of = == != <> < > <= >=
 * concat  := add ("&" add)*
 * add     := mul (("+" | "-") mul)*         + joins text when an operand is not numeric
 * mul     := unary (("*" | "/") unary)*
 * unary   := "-" unary | primary
 * primary := number | 'text' | "text" | true | false | null | $name$ | name | func "(" list ")" | "(" or ")"
 * </pre>
 * Names may contain dots (org.number); a name absent from the variables is null.
 * Functions: IF, AND, OR, NOT, CONCAT, LEN, TRIM, UPPER, LOWER, LEFT, RIGHT, MID, ROUND, ABS, ISNULL.
 */
final class ExpressionParser {

    interface Node {
        Object eval(Map<String, Object> vars);
    }

    private final String text;
    private final List<String> tokens = new ArrayList<>();
    private final Set<String> variables = new LinkedHashSet<>();
    private int pos;

    ExpressionParser(String text) {
        this.text = text;
        tokenize();
    }

    Set<String> getVariables() {
        return variables;
    }

    Node parse() {
        Node node = parseOr();
        if (pos < tokens.size()) {
            throw error("unexpected '" + tokens.get(pos) + "'");
        }
        return node;
    }

    private KDBizException error(String what) {
        return new KDBizException("Formula error in [" + text + "]: " + what);
    }

    private void tokenize() {
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                int end = text.indexOf(c, i + 1);
                if (end < 0) {
                    throw error("unclosed text");
                }
                tokens.add(text.substring(i, end + 1));
                i = end + 1;
            } else if (c == '$') {
                int end = text.indexOf('$', i + 1);
                if (end < 0) {
                    throw error("unclosed $name$");
                }
                tokens.add(text.substring(i, end + 1));
                i = end + 1;
            } else if (Character.isDigit(c)) {
                int start = i;
                while (i < text.length() && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) {
                    i++;
                }
                tokens.add(text.substring(start, i));
            } else if (Character.isLetter(c) || c == '_') {
                int start = i;
                while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_'
                        || text.charAt(i) == '.')) {
                    i++;
                }
                tokens.add(text.substring(start, i));
            } else {
                String two = i + 1 < text.length() ? text.substring(i, i + 2) : "";
                if (List.of("==", "!=", "<>", "<=", ">=", "&&", "||").contains(two)) {
                    tokens.add(two);
                    i += 2;
                } else if ("()+-*/&=<>!,".indexOf(c) >= 0) {
                    tokens.add(String.valueOf(c));
                    i++;
                } else {
                    throw error("unexpected character '" + c + "'");
                }
            }
        }
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : null;
    }

    private boolean accept(String... options) {
        String t = peek();
        for (String o : options) {
            if (o.equalsIgnoreCase(t)) {
                pos++;
                return true;
            }
        }
        return false;
    }

    private void expect(String token) {
        if (!accept(token)) {
            throw error("expected '" + token + "'");
        }
    }

    private Node parseOr() {
        Node left = parseAnd();
        while (accept("or", "||")) {
            Node l = left;
            Node r = parseAnd();
            left = v -> truth(l.eval(v)) || truth(r.eval(v));
        }
        return left;
    }

    private Node parseAnd() {
        Node left = parseNot();
        while (accept("and", "&&")) {
            Node l = left;
            Node r = parseNot();
            left = v -> truth(l.eval(v)) && truth(r.eval(v));
        }
        return left;
    }

    private Node parseNot() {
        if (accept("not", "!")) {
            Node inner = parseNot();
            return v -> !truth(inner.eval(v));
        }
        return parseCompare();
    }

    private Node parseCompare() {
        Node left = parseConcat();
        String op = peek();
        if (op == null) {
            return left;
        }
        if (List.of("=", "==", "!=", "<>", "<", ">", "<=", ">=").contains(op)) {
            pos++;
            Node right = parseConcat();
            return v -> compareResult(op, left.eval(v), right.eval(v));
        }
        boolean negate = accept("not");
        if (accept("in")) {
            expect("(");
            List<Node> items = parseList();
            return v -> {
                Object value = left.eval(v);
                boolean found = items.stream().anyMatch(item -> compare(value, item.eval(v)) == 0);
                return found != negate;
            };
        }
        if (accept("like")) {
            Node pattern = parseConcat();
            return v -> {
                Object value = left.eval(v);
                String regex = Pattern.quote(String.valueOf(pattern.eval(v))).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return (value != null && String.valueOf(value).matches(regex)) != negate;
            };
        }
        if (negate) {
            throw error("expected 'in' or 'like' after 'not'");
        }
        if (accept("is")) {
            boolean isNot = accept("not");
            expect("null");
            return v -> (left.eval(v) == null) != isNot;
        }
        return left;
    }

    private Node parseConcat() {
        Node left = parseAdd();
        while (accept("&")) {
            Node l = left;
            Node r = parseAdd();
            left = v -> text(l.eval(v)) + text(r.eval(v));
        }
        return left;
    }

    private Node parseAdd() {
        Node left = parseMul();
        while (true) {
            Node l = left;
            if (accept("+")) {
                Node r = parseMul();
                left = v -> plus(l.eval(v), r.eval(v));
            } else if (accept("-")) {
                Node r = parseMul();
                left = v -> number(l.eval(v)).subtract(number(r.eval(v)));
            } else {
                return left;
            }
        }
    }

    private Node parseMul() {
        Node left = parseUnary();
        while (true) {
            Node l = left;
            if (accept("*")) {
                Node r = parseUnary();
                left = v -> number(l.eval(v)).multiply(number(r.eval(v)));
            } else if (accept("/")) {
                Node r = parseUnary();
                left = v -> number(l.eval(v)).divide(number(r.eval(v)), 10, RoundingMode.HALF_UP).stripTrailingZeros();
            } else {
                return left;
            }
        }
    }

    private Node parseUnary() {
        if (accept("-")) {
            Node inner = parseUnary();
            return v -> number(inner.eval(v)).negate();
        }
        return parsePrimary();
    }

    private Node parsePrimary() {
        String t = peek();
        if (t == null) {
            throw error("unexpected end");
        }
        pos++;
        if (t.equals("(")) {
            Node inner = parseOr();
            expect(")");
            return inner;
        }
        char c = t.charAt(0);
        if (c == '\'' || c == '"') {
            String value = t.substring(1, t.length() - 1);
            return v -> value;
        }
        if (Character.isDigit(c)) {
            BigDecimal value = new BigDecimal(t);
            return v -> value;
        }
        if (c == '$') {
            return variable(t.substring(1, t.length() - 1));
        }
        if (Character.isLetter(c) || c == '_') {
            switch (t.toLowerCase(Locale.ROOT)) {
                case "true":
                    return v -> Boolean.TRUE;
                case "false":
                    return v -> Boolean.FALSE;
                case "null":
                    return v -> null;
                default:
                    break;
            }
            if (accept("(")) {
                return function(t.toUpperCase(Locale.ROOT), parseList());
            }
            return variable(t);
        }
        throw error("unexpected '" + t + "'");
    }

    /** Parses "a, b, c)" after an opening parenthesis. */
    private List<Node> parseList() {
        List<Node> items = new ArrayList<>();
        if (accept(")")) {
            return items;
        }
        do {
            items.add(parseOr());
        } while (accept(","));
        expect(")");
        return items;
    }

    private Node variable(String name) {
        variables.add(name);
        return v -> v == null ? null : v.get(name);
    }

    private Node function(String name, List<Node> args) {
        switch (name) {
            case "IF":
                arity(name, args, 3);
                return v -> truth(args.get(0).eval(v)) ? args.get(1).eval(v) : args.get(2).eval(v);
            case "AND":
                return v -> args.stream().allMatch(a -> truth(a.eval(v)));
            case "OR":
                return v -> args.stream().anyMatch(a -> truth(a.eval(v)));
            case "NOT":
                arity(name, args, 1);
                return v -> !truth(args.get(0).eval(v));
            case "CONCAT":
                return v -> {
                    StringBuilder sb = new StringBuilder();
                    args.forEach(a -> sb.append(text(a.eval(v))));
                    return sb.toString();
                };
            case "ISNULL":
                arity(name, args, 1);
                return v -> {
                    Object value = args.get(0).eval(v);
                    return value == null || text(value).isEmpty();
                };
            case "LEN":
                return textFunction(name, args, s -> BigDecimal.valueOf(s.length()));
            case "TRIM":
                return textFunction(name, args, String::trim);
            case "UPPER":
                return textFunction(name, args, s -> s.toUpperCase(Locale.ROOT));
            case "LOWER":
                return textFunction(name, args, s -> s.toLowerCase(Locale.ROOT));
            case "ABS":
                arity(name, args, 1);
                return v -> number(args.get(0).eval(v)).abs();
            case "ROUND":
                arity(name, args, 2);
                return v -> number(args.get(0).eval(v)).setScale(number(args.get(1).eval(v)).intValue(), RoundingMode.HALF_UP);
            case "LEFT":
                return cutFunction(name, args, (s, n) -> s.substring(0, Math.min(n, s.length())));
            case "RIGHT":
                return cutFunction(name, args, (s, n) -> s.substring(Math.max(0, s.length() - n)));
            case "MID":
                arity(name, args, 3);
                return v -> {
                    String s = text(args.get(0).eval(v));
                    int start = Math.min(Math.max(number(args.get(1).eval(v)).intValue() - 1, 0), s.length());
                    int len = number(args.get(2).eval(v)).intValue();
                    return s.substring(start, Math.min(s.length(), start + len));
                };
            default:
                throw error("unknown function " + name);
        }
    }

    private void arity(String name, List<Node> args, int count) {
        if (args.size() != count) {
            throw error(name + " takes " + count + " argument(s)");
        }
    }

    private Node textFunction(String name, List<Node> args, Function<String, Object> f) {
        arity(name, args, 1);
        return v -> f.apply(text(args.get(0).eval(v)));
    }

    private Node cutFunction(String name, List<Node> args, BiFunction<String, Integer, String> f) {
        arity(name, args, 2);
        return v -> f.apply(text(args.get(0).eval(v)), number(args.get(1).eval(v)).intValue());
    }

    private static String text(Object value) {
        return value == null ? "" : value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
    }

    private static boolean truth(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).signum() != 0;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    private static boolean isNumeric(Object value) {
        return value instanceof Number
                || (value instanceof String && ((String) value).trim().matches("-?\\d+(\\.\\d+)?"));
    }

    private BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (isNumeric(value)) {
            return new BigDecimal(value.toString().trim());
        }
        throw error("not a number: " + value);
    }

    /** Adds numbers when one side is a number and the other numeric; joins as text otherwise. */
    private Object plus(Object a, Object b) {
        boolean numeric = (a instanceof Number || b instanceof Number) && isNumeric(a) && isNumeric(b);
        return numeric ? number(a).add(number(b)) : text(a) + text(b);
    }

    /** Numbers compare by value (also against numeric text), everything else by text; null equals only null. */
    private int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if ((a instanceof Number || b instanceof Number) && isNumeric(a) && isNumeric(b)) {
            return number(a).compareTo(number(b));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        return text(a).compareTo(text(b));
    }

    private Boolean compareResult(String op, Object a, Object b) {
        int c = compare(a, b);
        switch (op) {
            case "=":
            case "==":
                return c == 0;
            case "!=":
            case "<>":
                return c != 0;
            case "<":
                return c < 0;
            case ">":
                return c > 0;
            case "<=":
                return c <= 0;
            default:
                return c >= 0;
        }
    }
}
