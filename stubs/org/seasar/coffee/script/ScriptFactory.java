// Stand-in: Seasar's coffee script framework is served by no registry. Written from NakoScriptImpl.
package org.seasar.coffee.script;

import java.util.Map;

/**
 * スクリプトのファクトリ(代替品)
 */
public interface ScriptFactory {
    /** マップが渡されないときに使う変数 */
    Map getContext();
}
