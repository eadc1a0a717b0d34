// Stand-in: Seasar's coffee script framework is served by no registry. Written from NakoScriptImpl.
package org.seasar.coffee.script;

import java.io.InputStream;
import java.util.Map;

/**
 * スクリプト言語の実装(代替品)。mapはスクリプトの変数、targetは対象のオブジェクト
 */
public interface Script {
    /** 式をコンパイルする */
    Object compileExpression(String expression);

    /** スクリプトをコンパイルする */
    Object compileScript(String script);

    /** 値を設定する式をコンパイルする */
    Object compileSetExpression(String setexpression);

    /** 式を評価する */
    Object eval(Object target, String expression, Map map);

    /** コンパイルした式を評価する */
    Object eval(Object target, Object compileResult, Map map);

    /** ストリームから読んだスクリプトを実行する */
    Object run(InputStream in, Object target, Map map);

    /** スクリプトを実行する */
    Object run(String script, Object target, Map map);

    /** コンパイルしたスクリプトを実行する */
    Object run(Object compileResult, Object target, Map map);

    /** 式で値を設定する */
    void setVal(Object target, String script, Object value, Map map);

    /** コンパイルした式で値を設定する */
    void setVal(Object target, Object compileResult, Object value, Map map);
}
