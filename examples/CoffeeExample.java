// Example host: does the part of the coffee framework that loads NakoScriptImpl, and no more.
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.seasar.framework.container.S2Container;
import org.seasar.nadejako.coffee.NakoScriptImpl;

/**
 * NakoScriptImplでスクリプトファイルを対象のマップに対して実行し、結果と対象を表示する
 */
public class CoffeeExample {
    /** 引数はスクリプトファイル */
    public static void main(String[] args) throws Exception {
        // run below gets a null map, and NakoScriptImplTest expects the factory's map to hold
        // script variables in that case.
        Map<String, Object> context = new HashMap<String, Object>();
        NakoScriptImpl script = new NakoScriptImpl();
        script.setFactory(() -> context);
        // getRoot returns the container itself; it would stand for それ only with a null target.
        script.setContainer(new S2Container() {
            public S2Container getRoot() {
                return this;
            }
        });
        Map<String, Object> target = new HashMap<String, Object>();
        // args[0] must name a script file; the stream is closed whether run returns or throws.
        try (InputStream in = new FileInputStream(args[0])) {
            System.out.println("結果: " + script.run(in, target, null));
        }
        System.out.println("対象: " + target);
    }
}
