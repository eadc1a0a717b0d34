/*
 * Runs Nadejako scripts as a BSF scripting engine. initialize must run first, because it builds
 * the Context that eval, call, declareBean and undeclareBean all use. That context wraps a
 * BSFManagerProxyMap, so beans declared at startup are both context entries and BSF registrations.
 * eval hands script text to the single Nadejako instance held by this engine, and call resolves a
 * name in the same context and invokes it.
 */
package org.seasar.nadejako.bsf;

import java.util.Vector;

import org.apache.bsf.BSFDeclaredBean;
import org.apache.bsf.BSFException;
import org.apache.bsf.BSFManager;
import org.apache.bsf.util.BSFEngineImpl;
import org.apache.bsf.util.BSFFunctions;
import org.seasar.nadejako.Nadejako;
import org.seasar.nadejako.core.Context;
import org.seasar.nadejako.core.function.Function;

/**
 * Nadejako言語エンジン
 */
public class NakoEngine extends BSFEngineImpl {
    /** Nadejako */
    private final Nadejako nadejako = new Nadejako();
    /** コンテキスト */
    private Context context;

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize(final BSFManager manager,
                           final String lang,
                           final Vector declaredBeans)
            throws BSFException {
        // The base class sets up its own state from the manager, language and declared beans
        // before the context is created.
        super.initialize(manager, lang, declaredBeans);

        this.context = new Context(
                new BSFManagerProxyMap(new BSFFunctions(manager, this),
                                       declaredBeans));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object eval(final String source,
                       final int lineNo,
                       final int columnNo,
                       final Object script)
            throws BSFException {
        // The source name, line and column are ignored, and the script object is evaluated through
        // its toString text.
        return nadejako.eval(script.toString(), context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object call(final Object target,
                       final String methodName,
                       final Object[] args)
            throws BSFException {

        // The target is ignored, and the name must resolve to a Function, otherwise the cast
        // throws ClassCastException.
        Function function = (Function) context.lookup(methodName);
        return function.invoke(args);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void declareBean(final BSFDeclaredBean declaredBean)
            throws BSFException {
        // The bean goes into the same context that scripts evaluate against.
        context.register(declaredBean.name, declaredBean.bean);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void undeclareBean(final BSFDeclaredBean declaredBean)
            throws BSFException {
        // The bean is removed by name only, and the bean object itself is not compared.
        context.unregister(declaredBean.name);
    }
}
