package org.seasar.nadejako.core.function;

/**
 * スクリプトから呼び出せる関数
 */
public interface Function {
    /** 引数の値で呼び出し、戻り値を返す */
    Object invoke(Object[] args);
}
