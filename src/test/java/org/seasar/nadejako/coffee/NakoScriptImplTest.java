/*
 * Checks NakoScriptImpl's expected bindings: それ is the target, or the container's root when the
 * target is null, and variables come from the given map, or from the factory's map when none is
 * given. Assignments persist in that map across string, stream and compiled scripts, and setVal
 * lets $value$ stand for the value passed in.
 */
package org.seasar.nadejako.coffee;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.seasar.framework.container.S2Container;

public class NakoScriptImplTest {
    @Test
    public void evaluatesRunsAndSetsAgainstTarget() {
        NakoScriptImpl script = new NakoScriptImpl();
        Map<String, Object> factoryContext = new HashMap<String, Object>();
        factoryContext.put("差", 1L);
        S2Container root = () -> null;
        script.setFactory(() -> factoryContext);
        script.setContainer(() -> root);
        Date target = new Date(5);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("差", 2L);

        // time 5 plus the map's 差 2; with the null map below, the factory's 差 1 gives 6.
        assertEquals(7L, script.eval(target, "それのtime+差", map));
        assertEquals(6L, script.eval(target, script.compileExpression("それのtime+差"), null));
        assertSame(root, script.eval(null, "それ", map));

        script.run("Aはそれのtime*2", target, map);
        script.run(new ByteArrayInputStream("Bは差+A".getBytes()), target, map);
        assertEquals(12L, script.run(script.compileScript("CはB。C"), target, map));
        assertEquals(12L, map.get("C"));

        script.setVal(target, "それのtimeは$value$", "8", map);
        assertEquals(8L, target.getTime());
        script.setVal(target, script.compileSetExpression("それのtimeは$value$+1"), 8L, map);
        assertEquals(9L, target.getTime());
    }
}
