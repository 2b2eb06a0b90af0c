// Stand-in for the platform's expression engine, which is not rebuilt: a small evaluator of just
// what the test case generation module writes and checks. It knows numbers, "text" (with ""
// escapes), true, false, null, lists {a, b}, references such as ri!name and test!output read from
// the context's bindings, the constructors 'type!{namespace}Name'(field: value, ...) and
// 'recordType!{uuid}Name'('recordType!{uuid}Name.fields.{uuid}field': value, ...) of registered
// types (each gives a dictionary of its arguments), field access .name, the operators
// + - * / & = <> < > <= >= and parentheses. Anything else throws ScriptException.
package com.torneno.core.expr;

import com.torneno.core.Data;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class Parse {
    private static final List<String> COMPARISONS = List.of("<>", "<=", ">=", "=", "<", ">");

    private final String text;
    private int position;
    private AppianScriptContext context;

    Parse(String text) {
        this.text = text;
    }

    public Value eval(AppianScriptContext context) throws ScriptException {
        this.context = context;
        this.position = 0;
        Value result = comparison();
        if (!atEnd()) {
            throw error("unexpected text");
        }
        return result;
    }

    private Value comparison() throws ScriptException {
        Value left = concatenation();
        for (String operator : COMPARISONS) {
            if (take(operator)) {
                return compare(operator, left, concatenation());
            }
        }
        return left;
    }

    private Value concatenation() throws ScriptException {
        Value left = sum();
        while (take("&")) {
            left = Type.STRING.valueOf(left.toString() + sum());
        }
        return left;
    }

    private Value sum() throws ScriptException {
        Value left = product();
        while (true) {
            if (take("+")) {
                left = arithmetic('+', left, product());
            } else if (take("-")) {
                left = arithmetic('-', left, product());
            } else {
                return left;
            }
        }
    }

    private Value product() throws ScriptException {
        Value left = unary();
        while (true) {
            if (take("*")) {
                left = arithmetic('*', left, unary());
            } else if (take("/")) {
                left = arithmetic('/', left, unary());
            } else {
                return left;
            }
        }
    }

    private Value unary() throws ScriptException {
        return take("-") ? arithmetic('-', Type.INTEGER.valueOf(0), unary()) : fieldAccess();
    }

    private Value fieldAccess() throws ScriptException {
        Value value = primary();
        while (take(".")) {
            String field = identifier();
            value = Data.select(value, new Value[] {Type.STRING.valueOf(field)}, null, context.getSession());
            if (value == null) {
                throw error("no field " + field);
            }
        }
        return value;
    }

    private Value primary() throws ScriptException {
        if (take("(")) {
            Value value = comparison();
            expect(")");
            return value;
        }
        if (take("{")) {
            List<Value> items = new ArrayList<>();
            if (!take("}")) {
                do {
                    items.add(comparison());
                } while (take(","));
                expect("}");
            }
            return Type.LIST_OF_VARIANT.valueOf(items.toArray(Value[]::new));
        }
        if (atEnd()) {
            throw error("expression ends early");
        }
        char first = text.charAt(position);
        if (first == '"') {
            return Type.STRING.valueOf(quoted('"'));
        }
        if (first == '\'') {
            return constructor(quoted('\''));
        }
        if (Character.isDigit(first)) {
            return number();
        }
        String name = identifier();
        if (take("!")) {
            Domain domain = Arrays.stream(Domain.values())
                    .filter(d -> d.name().toLowerCase().equals(name))
                    .findFirst()
                    .orElseThrow(() -> error("unknown domain " + name));
            String reference = identifier();
            Value bound = context.getBindings().get(domain, reference);
            if (bound == null) {
                throw error("unbound reference " + name + "!" + reference);
            }
            return bound;
        }
        return switch (name) {
            case "true" -> Value.TRUE;
            case "false" -> Value.FALSE;
            case "null" -> Value.getNull();
            default -> throw error("unknown name " + name);
        };
    }

    /** A quoted type name, then its arguments: name: value or 'quoted field name': value. */
    private Value constructor(String typeName) throws ScriptException {
        int bang = typeName.indexOf('!');
        int close = typeName.indexOf('}');
        if (bang < 0 || close < bang || typeName.charAt(bang + 1) != '{') {
            throw error("unknown name " + typeName);
        }
        String prefix = typeName.substring(0, bang);
        String braced = typeName.substring(bang + 2, close);
        Type type = switch (prefix) {
            case "type" -> Type.getType(typeName.substring(close + 1));
            case "recordType" -> Type.getType(braced);
            default -> null;
        };
        if (type == null || type.isSystemType()) {
            throw error("unknown type " + typeName);
        }
        List<String> keys = new ArrayList<>();
        List<Value> values = new ArrayList<>();
        expect("(");
        if (!take(")")) {
            do {
                skipSpaces();
                String key = !atEnd() && text.charAt(position) == '\'' ? quoted('\'') : identifier();
                expect(":");
                keys.add(key.substring(key.lastIndexOf('}') + 1));
                values.add(comparison());
            } while (take(","));
            expect(")");
        }
        return Type.MAP.valueOf(new ImmutableDictionary(keys.toArray(String[]::new), values.toArray(Value[]::new)));
    }

    /** Digits with at most one decimal point; a whole number past the Integer range is a Decimal. */
    private Value number() {
        int start = position;
        skipDigits();
        boolean whole = !text.startsWith(".", position);
        if (!whole) {
            position++;
            skipDigits();
        }
        double number = Double.parseDouble(text.substring(start, position));
        return whole && number <= Integer.MAX_VALUE ? Type.INTEGER.valueOf((int) number) : Type.DECIMAL.valueOf(number);
    }

    private void skipDigits() {
        while (position < text.length() && Character.isDigit(text.charAt(position))) {
            position++;
        }
    }

    /** The text between two quote characters; a doubled quote stands for one. */
    private String quoted(char quote) throws ScriptException {
        StringBuilder content = new StringBuilder();
        position++;
        while (true) {
            if (position >= text.length()) {
                throw error("unclosed " + quote);
            }
            char c = text.charAt(position++);
            if (c != quote) {
                content.append(c);
            } else if (position < text.length() && text.charAt(position) == quote) {
                content.append(quote);
                position++;
            } else {
                return content.toString();
            }
        }
    }

    private String identifier() throws ScriptException {
        skipSpaces();
        int start = position;
        while (position < text.length() && (Character.isLetterOrDigit(text.charAt(position)) || text.charAt(position) == '_')) {
            position++;
        }
        if (start == position || Character.isDigit(text.charAt(start))) {
            throw error("name expected");
        }
        return text.substring(start, position);
    }

    private Value arithmetic(char operator, Value left, Value right) throws ScriptException {
        // Only single numbers get past this check, so a list operand, as in {1, 2} + 1, throws
        // here. The platform instead applies an arithmetic operator to each item of a list and
        // would give {2, 3}.
        if (!(left.getValue() instanceof Number a) || !(right.getValue() instanceof Number b)) {
            throw error("numbers expected for " + operator);
        }
        if (a instanceof Integer x && b instanceof Integer y && operator != '/') {
            return Type.INTEGER.valueOf(operator == '+' ? x + y : operator == '-' ? x - y : x * y);
        }
        double x = a.doubleValue();
        double y = b.doubleValue();
        return Type.DECIMAL.valueOf(switch (operator) {
            case '+' -> x + y;
            case '-' -> x - y;
            case '*' -> x * y;
            default -> x / y;
        });
    }

    private Value compare(String operator, Value left, Value right) throws ScriptException {
        Object a = left.getValue();
        Object b = right.getValue();
        int order;
        if (a instanceof Number x && b instanceof Number y) {
            order = Double.compare(x.doubleValue(), y.doubleValue());
        } else if (a instanceof String x && b instanceof String y) {
            // Text is ordered with String.compareTo, which tells upper case from lower case, so
            // "a" = "A" is false here. The platform compares text without regard to case and gives
            // true.
            order = x.compareTo(y);
        } else if (operator.equals("=") || operator.equals("<>")) {
            order = Objects.equals(a, b) ? 0 : 1;
        } else {
            throw error("cannot order " + left + " and " + right);
        }
        boolean result = switch (operator) {
            case "=" -> order == 0;
            case "<>" -> order != 0;
            case "<" -> order < 0;
            case ">" -> order > 0;
            case "<=" -> order <= 0;
            default -> order >= 0;
        };
        return result ? Value.TRUE : Value.FALSE;
    }

    private boolean take(String token) {
        skipSpaces();
        if (text.startsWith(token, position)) {
            position += token.length();
            return true;
        }
        return false;
    }

    private void expect(String token) throws ScriptException {
        if (!take(token)) {
            throw error("\"" + token + "\" expected");
        }
    }

    private boolean atEnd() {
        skipSpaces();
        return position >= text.length();
    }

    private void skipSpaces() {
        while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
            position++;
        }
    }

    private ScriptException error(String problem) {
        return new ScriptException(problem + " at " + position + " in: " + text);
    }
}
