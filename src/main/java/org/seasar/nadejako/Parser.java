/*
 * Splits the source with one regular expression into kind-tagged tokens that end in an end marker,
 * then a recursive-descent pass turns them into nested Evaluator lambdas. Statements are
 * assignments or calls, calls take particle-marked arguments, and expressions handle + - * /
 * precedence, literals, names and の property chains. Names and properties are looked up only when
 * the returned evaluator runs, so one parse can run against several Contexts. Syntax errors are
 * IllegalArgumentExceptions with a 1-based character position and the rest of that line.
 */
package org.seasar.nadejako;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;
import org.seasar.nadejako.core.Evaluator;
import org.seasar.nadejako.core.function.Function;

/**
 * 字句に分けたスクリプトを評価器に組み立てる
 */
final class Parser {
    /**
     * Spaces and tabs but not newlines, because a newline ends a statement and must become its own
     * token.
     */
    private static final String SPACE = "[\\p{javaWhitespace}&&[^\\n]]*";
    /**
     * Characters that can neither begin nor continue a name.
     */
    private static final String SPECIAL = "\\p{javaWhitespace}+\\-*/()「」。";
    /** 値(数、文字列、閉じ括弧か名前)と続く助詞、記号、または入力の終わり */
    private static final Pattern TOKEN = Pattern.compile(SPACE + "(?:((\\d+(?:\\.\\d+)?)|「([^」]*)」|\\)|[^"
            + SPECIAL + "][^" + SPECIAL + "はをにとでの]*)(?:" + SPACE + "([はをにとでの]))?|([-+*/(。\\n])|\\z)");

    private final String source;
    /** 種類(n数 t文字列 i名前 s記号 p助詞 e終わり)の1文字と字句 */
    private final List<String> tokens = new ArrayList<String>();
    /**
     * Source offset of each token, kept parallel to tokens for error positions.
     */
    private final List<Integer> starts = new ArrayList<Integer>();
    /**
     * Index of the next unread token; no step moves past the final e token.
     */
    private int pos;

    Parser(String source) {
        this.source = source;
        Matcher m = TOKEN.matcher(source);
        // Each match must start exactly where the last one ended, so any text no alternative fits
        // stops the loop; the only normal exit adds e, so every token list ends with it.
        for (int i = 0; m.region(i, source.length()).lookingAt(); i = m.end()) {
            if (m.group(1) != null) {
                // A closing parenthesis is matched in group 1 so that a particle may follow it;
                // text tokens keep only what lies between the brackets.
                String kind = m.group(2) != null ? "n" : m.group(3) != null ? "t" : m.group(1).equals(")") ? "s" : "i";
                add(kind + (m.group(3) != null ? m.group(3) : m.group(1)), m.start(1));
                if (m.group(4) != null) {
                    add("p" + m.group(4), m.start(4));
                }
            } else if (m.group(5) != null) {
                add("s" + m.group(5), m.start(5));
            } else {
                // The end token sits at the source length, so an error there quotes an empty rest.
                add("e", m.end());
                return;
            }
        }
        // For example an unclosed 「 in Aは「閉じない fails at offset 2 and is reported as 3文字目.
        throw error(m.regionStart());
    }

    private void add(String token, int start) {
        tokens.add(token);
        starts.add(start);
    }

    private IllegalArgumentException error(int at) {
        return new IllegalArgumentException("構文エラー: " + (at + 1) + "文字目: "
                + StringUtils.substringBefore(source.substring(at), "\n"));
    }

    private String peek() {
        return tokens.get(pos);
    }

    private boolean accept(String token) {
        // Advances only on a match; ++pos is at least 1, so the comparison just lets the increment
        // sit inside the boolean.
        return peek().equals(token) && ++pos > 0;
    }

    private boolean separator() {
        return accept("s。") || accept("s\n");
    }

    /**
     * Repeated separators give empty statements, which are skipped; a statement must be followed
     * by a separator or the end, so 1+Aは2 fails at は.
     */
    Evaluator script() {
        List<Evaluator> statements = new ArrayList<Evaluator>();
        while (!accept("e")) {
            if (!separator()) {
                statements.add(statement());
                if (!peek().equals("e") && !separator()) {
                    throw error(starts.get(pos));
                }
            }
        }
        // Yields the last statement's value, or null when there are no statements.
        return context -> {
            Object value = null;
            for (Evaluator statement : statements) {
                value = statement.eval(context);
            }
            return value;
        };
    }

    /** 名前(の名前)*は呼び出し、または呼び出し */
    private Evaluator statement() {
        // Lets the name-chain lookahead be undone when no は follows.
        int start = pos;
        Evaluator owner = null;
        String name = null;
        // Each step turns the previous name into a property read on the chain so far: for
        // 店の日付のtimeは the owner becomes 店's 日付 and the property is time.
        while (peek().charAt(0) == 'i') {
            owner = name == null ? null : get(owner, name);
            name = tokens.get(pos++).substring(1);
            if (!accept("pの")) {
                break;
            }
        }
        // Without は the tokens were an expression such as 店の日付のtime+1, so parsing restarts from
        // call().
        if (name == null || !accept("pは")) {
            pos = start;
            return call();
        }
        Evaluator target = owner;
        String property = name;
        Evaluator value = call();
        return context -> {
            Object result = value.eval(context);
            if (target == null) {
                context.register(property, result);
            } else {
                try {
                    // BeanUtils converts the value to the property's type, so 「120」 sets the long
                    // time, and on a Map it stores the key.
                    BeanUtils.setProperty(target.eval(context), property, result);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            }
            return result;
        };
    }

    /** (式 を|に|と|で)* 式。最後の値が関数なら引数の値で呼び出す */
    private Evaluator call() {
        List<Evaluator> args = new ArrayList<Evaluator>();
        Evaluator last = expression("+-");
        // Each particle turns the expression before it into an argument, so 「茶」と「碗」をA*2を表示 gives
        // three arguments and the function expression 表示.
        while (peek().matches("p[をにとで]")) {
            pos++;
            args.add(last);
            last = expression("+-");
        }
        Evaluator function = last;
        // Arguments are evaluated left to right before the function expression; a Function runs
        // even with no arguments, and any other value given arguments is an error, as in 1を2.
        return context -> {
            Object[] values = new Object[args.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = args.get(i).eval(context);
            }
            Object value = function.eval(context);
            if (value instanceof Function) {
                return ((Function) value).invoke(values);
            }
            if (values.length > 0) {
                throw new IllegalArgumentException("関数ではありません: " + value);
            }
            return value;
        };
    }

    /** 加減で繋いだ項、または乗除で繋いだ因子 */
    private Evaluator expression(String operators) {
        // One method serves both precedence levels: operands of + and - are * and / expressions,
        // whose operands are factors.
        Evaluator left = operators.equals("+-") ? expression("*/") : factor();
        // Looping keeps operators left-associative: 5-2-2 is (5-2)-2 = 1.
        while (peek().matches("s[" + operators + "]")) {
            char operator = tokens.get(pos++).charAt(1);
            // Fresh locals each round, since a lambda captures only effectively final variables.
            Evaluator l = left;
            Evaluator r = operators.equals("+-") ? expression("*/") : factor();
            left = context -> calculate(operator, l.eval(context), r.eval(context));
        }
        return left;
    }

    /** 数、文字列、名前または括弧の式に(の名前)*が続く */
    private Evaluator factor() {
        String token = peek();
        String text = token.substring(1);
        Evaluator value;
        // Parentheses hold arithmetic only; a particle inside them reaches the s) check and fails.
        if (accept("s(")) {
            value = expression("+-");
            if (!accept("s)")) {
                throw error(starts.get(pos));
            }
        } else if (token.charAt(0) == 'n' || token.charAt(0) == 't') {
            Object constant = token.charAt(0) == 'n' ? number(Double.parseDouble(text)) : text;
            value = context -> constant;
            pos++;
        } else if (token.charAt(0) == 'i') {
            value = get(null, text);
            pos++;
        } else {
            // The end token or a leading minus lands here.
            throw error(starts.get(pos));
        }
        while (accept("pの")) {
            if (peek().charAt(0) != 'i') {
                throw error(starts.get(pos));
            }
            value = get(value, tokens.get(pos++).substring(1));
        }
        return value;
    }

    private static Object number(double value) {
        // The casts to Object stop the conditional from promoting the long back to double: 6.0
        // gives 6L and 3.5 stays 3.5, while NaN, infinities and values beyond long stay Double
        // because the round trip is unequal.
        return value == (long) value ? (Object) (long) value : (Object) value;
    }

    private static Object calculate(char operator, Object left, Object right) {
        // So 1+「個」 is 1個 and 「a」+1 is a1.
        if (operator == '+' && (left instanceof String || right instanceof String)) {
            return String.valueOf(left) + right;
        }
        // Otherwise both sides must be Numbers; the arithmetic runs in double, so 7/2 is 3.5 and
        // 1/0 is Infinity.
        double a = ((Number) left).doubleValue();
        double b = ((Number) right).doubleValue();
        // Any operator other than +, - or * divides.
        return number(operator == '+' ? a + b : operator == '-' ? a - b : operator == '*' ? a * b : a / b);
    }

    /** ownerがnullなら名前の値を、でなければownerの値のプロパティを読む */
    private static Evaluator get(Evaluator owner, String name) {
        // An unknown variable yields null, so 不明 evaluates to null.
        return owner == null ? context -> context.lookup(name) : context -> {
            try {
                return PropertyUtils.getProperty(owner.eval(context), name);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        };
    }
}
