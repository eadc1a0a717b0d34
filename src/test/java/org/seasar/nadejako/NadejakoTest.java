/*
 * Exercises parsing and evaluation end to end through Nadejako: statements and printing,
 * precedence and concatenation, property reads and writes on maps and beans, scope registration,
 * function calls, and syntax error positions. JUnit builds a fresh instance, and so a fresh root
 * Context, for each test.
 */
package org.seasar.nadejako;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.seasar.nadejako.core.Context;
import org.seasar.nadejako.core.function.Function;

public class NadejakoTest {
    private final Nadejako nadejako = new Nadejako();
    private final Context context = new Context();

    @Test
    public void runsScriptAndPrints() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // System.out is restored in finally so a failure cannot leave later tests printing into
        // the buffer.
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            // A becomes 5, the blank line is skipped, 表示 prints 茶碗10 from three arguments, and A+1
            // gives 6L.
            assertEquals(6L, nadejako.eval(new StringReader("Aは5\n\n「茶」と「碗」をA*2を表示。 A+1"), context));
        } finally {
            System.setOut(out);
        }
        assertEquals("茶碗10" + System.lineSeparator(), buffer.toString("UTF-8"));
    }

    @Test
    public void arithmeticAndText() {
        assertEquals(7L, nadejako.eval("1+2*3", context));
        assertEquals(9L, nadejako.eval("(1+2)*3", context));
        assertEquals(1L, nadejako.eval("5-2-2", context));
        assertEquals(3.5, nadejako.eval("7/2", context));
        assertEquals("1個", nadejako.eval("1+「個」", context));
        assertEquals("a1", nadejako.eval("「a」+1", context));
        assertNull(nadejako.eval("不明", context));
    }

    @Test
    public void readsAndSetsProperties() {
        Map<String, Object> shop = new HashMap<String, Object>();
        Date date = new Date();
        shop.put("日付", date);
        context.register("店", shop);
        // The string 「120」 is converted for the long time property, then read back plus one.
        assertEquals(121L, nadejako.eval("店の日付のtimeは「120」。店の日付のtime+1", context));
        assertEquals(120L, date.getTime());
        nadejako.eval("店のnameは「魚屋」", context);
        assertEquals("魚屋", shop.get("name"));
    }

    @Test
    public void registersInInnermostScopeAndCalls() {
        Map<String, Object> inner = new HashMap<String, Object>();
        context.register("並べる", (Function) args -> args[0] + "," + args[1] + "," + args.length);
        Context child = context.enter(inner);
        // 「茶」 and 1+1 = 2 are the two arguments; B is stored in the child's map only.
        assertEquals("茶,2,2", nadejako.eval("Bは「茶」に1+1で並べる。B", child));
        assertEquals("茶,2,2", inner.get("B"));
        assertNull(context.lookup("B"));
        assertSame(context, child.exit());
    }

    @Test(expected = IllegalArgumentException.class)
    public void argumentsNeedFunction() {
        nadejako.eval("1を2", context);
    }

    @Test
    public void syntaxErrorShowsWhereParsingStopped() {
        // The first error is at the end token, offset 9, shown as 10 with nothing left to quote;
        // the second stops at the unclosed 「.
        for (String[] error : new String[][] {{"Aは1\nBは(2+", "10文字目: "}, {"Aは「閉じない", "3文字目: 「閉じない"}}) {
            try {
                nadejako.eval(error[0], context);
                fail();
            } catch (IllegalArgumentException e) {
                assertEquals("構文エラー: " + error[1], e.getMessage());
            }
        }
    }
}
