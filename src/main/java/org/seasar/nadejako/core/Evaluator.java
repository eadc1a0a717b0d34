package org.seasar.nadejako.core;

/**
 * 解析済のスクリプトを評価する評価器
 */
public interface Evaluator {
    /** コンテキストの中で評価し、最後の文の値を返す */
    Object eval(Context context);
}
