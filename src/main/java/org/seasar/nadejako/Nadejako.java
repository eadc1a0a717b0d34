/*
 * Parses script text into an Evaluator through Parser and evaluates it in a caller's Context. Each
 * eval call parses afresh, and Reader input is first drained into one string so the parser sees
 * the whole script.
 */
package org.seasar.nadejako;

import java.io.IOException;
import java.io.Reader;

import org.seasar.nadejako.core.Context;
import org.seasar.nadejako.core.Evaluator;

/**
 * なでじゃこのスクリプトを解析し、評価する
 */
public class Nadejako {
    /** スクリプトを解析して評価器を作る */
    public Evaluator getEvaluator(Context context, String script) {
        return new Parser(script).script();
    }

    /** リーダーを最後まで読んで評価器を作る */
    public Evaluator getEvaluator(Context context, Reader reader) throws IOException {
        // Reads 4096-character chunks until read returns -1; the reader is left open for the
        // caller to close.
        StringBuilder script = new StringBuilder();
        char[] buffer = new char[4096];
        for (int length; (length = reader.read(buffer)) != -1;) {
            script.append(buffer, 0, length);
        }
        return getEvaluator(context, script.toString());
    }

    /** スクリプトを評価する */
    public Object eval(String script, Context context) {
        return getEvaluator(context, script).eval(context);
    }

    /** リーダーから読んだスクリプトを評価する */
    public Object eval(Reader reader, Context context) throws IOException {
        return getEvaluator(context, reader).eval(context);
    }
}
