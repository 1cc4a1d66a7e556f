/*
 * Turns an expression string into an Expr tree in two stages. start() splits the whole text into
 * tokens ending with an END token; then a chain of methods, from aliased() down to primary(),
 * consumes them through the cursor pos, one method per precedence level. Every composite node and
 * column goes through bind() as it is made. Syntax errors report the line, column and nearby text
 * of the offending token. text, tokens and pos are reset by each parse, so one instance handles
 * one parse at a time.
 */
package kd.bos.algo.dataset;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.sql.schema.Schema;
import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.Arithmetic;
import kd.bos.algo.sql.tree.Column;
import kd.bos.algo.sql.tree.Comparison;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.In;
import kd.bos.algo.sql.tree.IsNull;
import kd.bos.algo.sql.tree.Like;
import kd.bos.algo.sql.tree.Literal;
import kd.bos.algo.sql.tree.Logical;
import kd.bos.algo.sql.tree.Negative;
import kd.bos.algo.sql.tree.NodeLocation;
import kd.bos.algo.sql.tree.Not;
import kd.bos.algo.sql.tree.UnresolvedFuncall;

/**
 * Parses an expression such as {@code a + 1 > b and name like 'x%' as flag} against a row meta.
 * Each node is resolved as it is built, children first: names become fields of the meta, else the
 * parameter of that name (so {@code amount > minAmount} reads the parameter minAmount), and each
 * child is checked against the type its node expects. Without a row meta nothing is resolved.
 * <p>
 * Precedence, loosest first: or, and, not, comparisons / is [not] null / [not] in / [not] like,
 * + -, * / %, unary minus.
 */
public class ExprParser {

    /**
     * The token kinds; END marks the end of the text.
     */
    private static final int IDENT = 0, NUMBER = 1, STRING = 2, SYMBOL = 3, END = 4;
    /**
     * Longer symbols come before their prefixes because start() takes the first match. "<=" is
     * listed before "<" and "==" before "=", so "a<=b" gives a, <=, b instead of a, <, =, b.
     */
    private static final String[] SYMBOLS = { "==", "!=", "<>", "<=", ">=", "=", "<", ">", "+", "-", "*", "/", "%",
            "(", ")", "," };
    /**
     * The operators predicate() turns into a Comparison, which carries the operator text as
     * written.
     */
    private static final List<String> COMPARES = Arrays.asList("=", "==", "!=", "<>", "<", "<=", ">", ">=");
    /**
     * These words cannot be column, function or alias names, in any case. null, true, false and
     * distinct are not listed; primary() recognises them instead.
     */
    private static final List<String> RESERVED = Arrays.asList("and", "or", "not", "in", "like", "is", "as");

    /**
     * Null when no row meta was given, which makes bind() return nodes unresolved.
     */
    private Schema schema;
    private String text;
    private List<Token> tokens;
    private int pos;

    public ExprParser(RowMeta rowMeta) {
        this(rowMeta, null);
    }

    public ExprParser(RowMeta rowMeta, Map<String, Object> params) {
        // The parameters resolve names that are not fields of the meta.
        schema = rowMeta == null ? null : new Schema(rowMeta, params);
    }

    /**
     * An expression, optionally followed by {@code as alias}.
     */
    public Expr parse(String expr) {
        // start() resets the parser's state. expectEnd rejects trailing tokens, so "a b" fails at
        // b with "the end expected".
        start(expr);
        Expr e = aliased();
        expectEnd();
        return e;
    }

    /**
     * An Alias as it is; else the expression named by its column, or by its sql().
     */
    public Alias transformAlias(Expr expr) {
        if (expr instanceof Alias)
            return (Alias) expr;
        // A Column keeps its own name, so dept gives an Alias named "dept". Any other expression,
        // such as upper(dept), is named by its sql() text.
        String name = expr instanceof Column ? ((Column) expr).getName() : expr.sql();
        return new Alias(expr.getLocation(), expr, name);
    }

    protected void start(String text) {
        this.text = text;
        tokens = new ArrayList<Token>();
        pos = 0;
        int i = 0;
        int n = text.length();
        // Whitespace between tokens is skipped. An END token at offset n is always appended last,
        // so peek() never runs past the list.
        while (true) {
            while (i < n && Character.isWhitespace(text.charAt(i)))
                i++;
            if (i >= n) {
                tokens.add(new Token(END, "", null, n));
                return;
            }
            char c = text.charAt(i);
            int s = i;
            // An identifier starts with a letter or '_' and may then hold digits, '_', '$' and
            // '.', so "t.amount" is a single token.
            if (Character.isLetter(c) || c == '_') {
                while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || "_$.".indexOf(text.charAt(i)) >= 0))
                    i++;
                tokens.add(new Token(IDENT, text.substring(s, i), null, s));
            } else if (c >= '0' && c <= '9' || c == '.') {
                while (i < n && (text.charAt(i) >= '0' && text.charAt(i) <= '9' || text.charAt(i) == '.'))
                    i++;
                tokens.add(new Token(NUMBER, text.substring(s, i), number(text.substring(s, i), s), s));
            } else if (c == '\'') {
                // '' inside the quotes stands for one quote.
                StringBuilder sb = new StringBuilder();
                // The token's text keeps the quotes, and its value holds the unescaped content:
                // 'it''s' gives the value it's. Reaching the end of the text first reports the
                // error at the opening quote.
                while (true) {
                    if (++i >= n)
                        throw error(s, "closing quote");
                    if (text.charAt(i) == '\'') {
                        if (i + 1 < n && text.charAt(i + 1) == '\'')
                            i++;
                        else
                            break;
                    }
                    sb.append(text.charAt(i));
                }
                // Steps past the closing quote.
                i++;
                tokens.add(new Token(STRING, text.substring(s, i), sb.toString(), s));
            } else {
                // Any other character must begin a symbol, so "a & b" fails at & with "an operator
                // expected".
                String symbol = null;
                for (String sym : SYMBOLS) {
                    if (text.startsWith(sym, i)) {
                        symbol = sym;
                        break;
                    }
                }
                if (symbol == null)
                    throw error(s, "an operator");
                i += symbol.length();
                tokens.add(new Token(SYMBOL, symbol, null, s));
            }
        }
    }

    /**
     * An integer is an Integer when it fits, else a Long, else a BigDecimal; a decimal is a
     * BigDecimal.
     */
    private Object number(String num, int offset) {
        try {
            // "007" gives the Integer 7 and "3000000000" gives a Long. "9223372036854775808" wraps
            // in longValue, fails the comparison and stays a BigDecimal. "1.0" is a BigDecimal
            // because it has a dot.
            BigDecimal d = new BigDecimal(num);
            if (num.indexOf('.') >= 0)
                return d;
            long l = d.longValue();
            if (d.compareTo(BigDecimal.valueOf(l)) != 0)
                return d;
            return l == (int) l ? (Object) (int) l : (Object) l;
        } catch (NumberFormatException e) {
            throw error(offset, "a number");
        }
    }

    protected boolean isReserved(String word) {
        return RESERVED.contains(word.toLowerCase());
    }

    protected Expr aliased() {
        Expr e = expression();
        Token t = peek();
        // The Alias takes the location of the "as" token, peeked before it was accepted.
        if (acceptWord("as")) {
            e = bind(new Alias(loc(t), e, identifier()));
        }
        return e;
    }

    protected Expr expression() {
        Expr e = and();
        Token t = peek();
        // The chain is left-associative: "a or b or c" gives (a or b) or c. The false flag marks
        // or, since and() passes true.
        while (acceptWord("or")) {
            e = bind(new Logical(loc(t), false, e, and()));
            t = peek();
        }
        return e;
    }

    private Expr and() {
        Expr e = not();
        Token t = peek();
        while (acceptWord("and")) {
            e = bind(new Logical(loc(t), true, e, not()));
            t = peek();
        }
        return e;
    }

    private Expr not() {
        Token t = peek();
        // The recursion lets "not not x" nest two Not nodes. The operand is a full predicate, so
        // "not a = 1" negates the comparison.
        if (acceptWord("not"))
            return bind(new Not(loc(t), not()));
        return predicate();
    }

    private Expr predicate() {
        Expr left = additive();
        Token t = peek();
        // Only one comparison is taken, so comparisons do not chain. In "a < b < c" the second '<'
        // is left over, and parse() fails with "the end expected". The node's location is the
        // first token after the left operand.
        if (t.type == SYMBOL && COMPARES.contains(t.text)) {
            pos++;
            return bind(new Comparison(loc(t), t.text, left, additive()));
        }
        if (acceptWord("is")) {
            boolean not = acceptWord("not");
            expectWord("null");
            return bind(new IsNull(loc(t), left, not));
        }
        // This is the postfix form, as in "x not in (...)" or "x not like ...". A "not" followed
        // by anything else, such as "x not = 1", fails with "IN or LIKE expected".
        boolean not = acceptWord("not");
        if (acceptWord("in")) {
            // The tested value is the first child and the list items follow it, so "x in (1, 2)"
            // gives [x, 1, 2].
            List<Expr> list = new ArrayList<Expr>();
            list.add(left);
            expectSymbol("(");
            do {
                list.add(expression());
            } while (acceptSymbol(","));
            expectSymbol(")");
            return bind(new In(loc(t), list.toArray(new Expr[list.size()]), not));
        }
        // The pattern is a full additive expression, so "name like prefix + '%'" parses.
        if (acceptWord("like"))
            return bind(new Like(loc(t), left, additive(), not));
        if (not)
            throw error(peek().start, "IN or LIKE");
        return left;
    }

    private Expr additive() {
        Expr e = multiplicative();
        Token t = peek();
        // t is peeked before the accept, so t.text is the operator that matched. "-" is tried only
        // when "+" fails. Left association makes "10 - 3 - 2" equal (10 - 3) - 2 = 5.
        while (acceptSymbol("+") || acceptSymbol("-")) {
            e = bind(new Arithmetic(loc(t), t.text, e, multiplicative()));
            t = peek();
        }
        return e;
    }

    private Expr multiplicative() {
        Expr e = unary();
        Token t = peek();
        while (acceptSymbol("*") || acceptSymbol("/") || acceptSymbol("%")) {
            // As in additive(), "/" and "%" are tried only after the earlier symbols fail, and the
            // loop binds from the left.
            e = bind(new Arithmetic(loc(t), t.text, e, unary()));
            t = peek();
        }
        return e;
    }

    private Expr unary() {
        Token t = peek();
        // Each minus adds a Negative node, so "- -x" nests two. A unary plus adds no node.
        if (acceptSymbol("-"))
            return bind(new Negative(loc(t), unary()));
        if (acceptSymbol("+"))
            return unary();
        return primary();
    }

    private Expr primary() {
        Token t = peek();
        Optional<NodeLocation> l = loc(t);
        // Literals carry the token's parsed value and are not passed through bind().
        if (t.type == NUMBER || t.type == STRING) {
            pos++;
            return new Literal(l, t.value);
        }
        // Parentheses make no node; only the inner tree is returned.
        if (acceptSymbol("(")) {
            Expr e = expression();
            expectSymbol(")");
            return e;
        }
        if (t.type == IDENT && !isReserved(t.text)) {
            pos++;
            // null, true and false are matched in any case and become literals, never columns.
            if ("null".equalsIgnoreCase(t.text))
                return new Literal(l, null);
            if ("true".equalsIgnoreCase(t.text) || "false".equalsIgnoreCase(t.text))
                return new Literal(l, Boolean.valueOf(t.text.toLowerCase()));
            // With no "(" after it, the name is a column. bind() resolves it at once against the
            // fields, then the parameters.
            if (!acceptSymbol("("))
                return bind(new Column(l, t.text));
            // name([distinct] args), count(*) has no arguments
            boolean distinct = acceptWord("distinct");
            List<Expr> args = new ArrayList<Expr>();
            // Both "count(*)" and "f()" give an empty argument list. The "*" is consumed here, and
            // ")" must follow it.
            if (!acceptSymbol("*") && !(peek().type == SYMBOL && ")".equals(peek().text))) {
                do {
                    args.add(expression());
                } while (acceptSymbol(","));
            }
            expectSymbol(")");
            return bind(new UnresolvedFuncall(l, t.text, distinct, args.toArray(new Expr[args.size()])));
        }
        // A token that can start no operand ends up here, as the ')' in "a + )" does.
        throw error(t.start, "an expression");
    }

    /**
     * Resolves a node whose children are resolved, then checks each child against the type the
     * node expects of it.
     */
    private Expr bind(Expr expr) {
        // The check needs getChildTypes to hold one entry per child, in child order. A mismatch
        // names the expected type, the child, its type, the whole node and its location.
        if (schema == null)
            return expr;
        Expr e = expr.resolve(schema);
        DataType[] expected = e.getChildTypes();
        List<Expr> children = e.getChildren();
        for (int i = 0; i < children.size(); i++) {
            Expr child = children.get(i);
            if (!expected[i].acceptsType(child.getDataType())) {
                throw new AlgoException("%s expected, but %s is %s, in: %s (%s)", expected[i].getName(), child.sql(),
                        child.getDataType().getName(), e.sql(), e.getLocation().map(Object::toString).orElse(""));
            }
        }
        return e;
    }

    private Token peek() {
        return tokens.get(pos);
    }

    /**
     * Only IDENT tokens can match, so a quoted 'and' is never taken as a keyword. Case is ignored.
     */
    protected boolean acceptWord(String word) {
        Token t = peek();
        if (t.type == IDENT && t.text.equalsIgnoreCase(word)) {
            pos++;
            return true;
        }
        return false;
    }

    protected boolean acceptSymbol(String symbol) {
        Token t = peek();
        if (t.type == SYMBOL && t.text.equals(symbol)) {
            pos++;
            return true;
        }
        return false;
    }

    protected void expectWord(String word) {
        if (!acceptWord(word))
            throw error(peek().start, word.toUpperCase());
    }

    private void expectSymbol(String symbol) {
        if (!acceptSymbol(symbol))
            throw error(peek().start, "'" + symbol + "'");
    }

    /**
     * Used for the name after "as". A reserved word there, as in "x as and", fails with "a name
     * expected".
     */
    protected String identifier() {
        Token t = peek();
        if (t.type != IDENT || isReserved(t.text))
            throw error(t.start, "a name");
        pos++;
        return t.text;
    }

    protected void expectEnd() {
        if (peek().type != END)
            throw error(peek().start, "the end");
    }

    private Optional<NodeLocation> loc(Token t) {
        return Optional.of(locate(t.start));
    }

    private NodeLocation locate(int offset) {
        int line = 1;
        int column = 1;
        for (int i = 0; i < offset; i++) {
            if (text.charAt(i) == '\n') {
                line++;
                column = 1;
            } else {
                column++;
            }
        }
        return new NodeLocation(line, column);
    }

    /**
     * It returns the exception instead of throwing it, so callers write throw error(...) and the
     * compiler sees the branch end. At the END offset the nearby text reads "the end"; otherwise
     * it shows up to 20 characters from the offset.
     */
    protected AlgoException error(int offset, String expected) {
        String near = offset >= text.length() ? "the end" : "'" + text.substring(offset, Math.min(text.length(), offset + 20)) + "'";
        return new AlgoException("Syntax error at " + locate(offset) + " near " + near + ": " + expected
                + " expected, in: " + text);
    }

    /**
     * text is the source as written, value is the parsed number or unquoted string (null for other
     * kinds), and start is the offset used for locations.
     */
    private static class Token {
        int type;
        String text;
        Object value;
        int start;

        Token(int type, String text, Object value, int start) {
            this.type = type;
            this.text = text;
            this.value = value;
            this.start = start;
        }
    }
}
