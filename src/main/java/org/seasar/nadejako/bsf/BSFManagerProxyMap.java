/*
 * Mirrors every bean stored in this map into the BSF function registry, so that one map serves as
 * both a variable table and a set of BSF registrations. The constructor fills the map from the
 * declared beans, and each of them passes through put.
 */
package org.seasar.nadejako.bsf;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.bsf.BSFDeclaredBean;
import org.apache.bsf.util.BSFFunctions;
import org.apache.commons.lang.ObjectUtils;

/**
 * BSFマネージャのプロキシマップ
 */
final class BSFManagerProxyMap extends HashMap<String, Object> {
    /** serialVersionUID */
    private static final long serialVersionUID = -4794118662867486242L;

    /** BSF関数 */
    private final transient BSFFunctions functions;

    /**
     * BSFマネージャのプロキシ実装マップを作成する
     *
     * @param functions BSF関数
     * @param declaredBeans 登録済のBeanのリスト
     */
    public BSFManagerProxyMap(final BSFFunctions functions,
                              @SuppressWarnings("rawtypes")final List declaredBeans) {
        // This must be assigned before the loop below, because put calls registerBean on it.
        this.functions = functions;
        Iterator itr = declaredBeans.iterator();
        while (itr.hasNext()) {
            // Each element is cast to BSFDeclaredBean, so a list holding any other type throws
            // ClassCastException.
            BSFDeclaredBean declaredBean = (BSFDeclaredBean) itr.next();
            put(declaredBean.name, declaredBean.bean);
        }
    }

    /**
     * BSF関数にBeanを登録し、マップにも格納する
     */
    @Override
    public Object put(final String key, final Object value) {
        // A null value is registered as the ObjectUtils.NULL placeholder, but the map itself still
        // stores the plain null.
        if (value == null) {
            this.functions.registerBean(key, ObjectUtils.NULL);
        } else {
            this.functions.registerBean(key, value);
        }

        Object oldValue = super.put(key, value);
        // If a caller stored ObjectUtils.NULL directly, the previous value is reported as null.
        if (oldValue == ObjectUtils.NULL) {
            oldValue = null;
        }
        return oldValue;
    }
}
