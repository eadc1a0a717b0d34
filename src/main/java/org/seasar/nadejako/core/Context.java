/*
 * Resolves script names through a chain of scopes, each backed by a caller's map that is read and
 * written in place, so assignments show up in that map. Lookups walk outward from the innermost
 * scope and end with the shared built-in table; register and unregister touch only the innermost
 * scope.
 */
package org.seasar.nadejako.core;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.seasar.nadejako.core.function.Function;

/**
 * スコープの連鎖。各スコープは与えられたマップに直接読み書きする
 */
public class Context {
    /** 組み込み関数 */
    private static final Map<String, Object> BUILTINS = new HashMap<String, Object>();

    static {
        // Joins its arguments with no separator, prints them on one line and returns null.
        BUILTINS.put("表示", (Function) args -> {
            System.out.println(StringUtils.join(args));
            return null;
        });
    }

    private final Map<String, Object> scope;
    private final Context parent;

    /** 新しいHashMapをスコープとするコンテキストを作る */
    public Context() {
        this(new HashMap<String, Object>());
    }

    /** 与えられたマップをスコープとするコンテキストを作る */
    public Context(Map<String, Object> scope) {
        this(scope, null);
    }

    private Context(Map<String, Object> scope, Context parent) {
        this.scope = scope;
        this.parent = parent;
    }

    /** 内側のスコープから外側へ、次に組み込み関数から名前を探す。なければnull */
    public Object lookup(String name) {
        for (Context context = this; context != null; context = context.parent) {
            // containsKey, so a name mapped to null hides outer scopes and built-ins.
            if (context.scope.containsKey(name)) {
                return context.scope.get(name);
            }
        }
        // Built-ins come last, so a scope entry with the same name shadows them.
        return BUILTINS.get(name);
    }

    /** 一番内側のスコープに値を登録する */
    public void register(String name, Object value) {
        scope.put(name, value);
    }

    /** 一番内側のスコープから名前を取り除く */
    public void unregister(String name) {
        scope.remove(name);
    }

    /** マップをスコープとする子のコンテキストに入る */
    public Context enter(Map<String, Object> map) {
        return new Context(map, this);
    }

    /** このスコープを出て、親のコンテキストを返す */
    public Context exit() {
        // Null at the root.
        return parent;
    }
}
