/*
 * Drives the nadejako language through a BSF manager and expects beans to be shared both ways:
 * declared beans are script names, properties set in the script reach the bean, names assigned in
 * the script become beans, undeclared beans evaluate to null, and a declared Function can be
 * called by name through the engine.
 */
package org.seasar.nadejako.bsf;

import static org.junit.Assert.*;

import java.util.Date;

import org.apache.bsf.BSFManager;
import org.junit.Test;
import org.seasar.nadejako.core.function.Function;

public class NakoEngineTest {
    @Test
    public void evaluatesAndSharesBeansThroughManager() throws Exception {
        BSFManager manager = new BSFManager();
        Date date = new Date();
        manager.declareBean("日付", date, Date.class);
        assertEquals("nadejako", BSFManager.getLangFromFilename("a.nako"));
        assertEquals(6L, manager.eval("nadejako", "test", 0, 0, "日付のtimeは5。日付のtime+1"));
        assertEquals(5L, date.getTime());
        manager.declareBean("値", 10L, Long.class);
        manager.exec("nadejako", "test", 0, 0, "結果は値*2");
        assertEquals(20L, manager.lookupBean("結果"));
        manager.undeclareBean("日付");
        assertNull(manager.eval("nadejako", "test", 0, 0, "日付"));
        manager.declareBean("倍", (Function) args -> (Long) args[0] * 2, Function.class);
        assertEquals(6L, manager.loadScriptingEngine("nadejako").call(null, "倍", new Object[] {3L}));
    }
}
