// Stand-in: Seasar's S2 container is served by no registry. Written from NakoScriptImpl.
package org.seasar.framework.container;

/**
 * S2コンテナ(代替品)
 */
public interface S2Container {
    /** ルートのコンテナ */
    S2Container getRoot();
}
