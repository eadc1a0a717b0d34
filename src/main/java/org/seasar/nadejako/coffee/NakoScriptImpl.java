/*
 * Adapts the Nadejako evaluator to the Coffee Script interface. The compile methods turn source
 * text into an Evaluator built against the shared root Context. The eval, run and setVal overloads
 * either build an Evaluator on the fly or cast a previously compiled result back to one. Each call
 * evaluates inside a child context obtained from enterContext and calls exit on it once eval
 * returns. The container and factory must be set before any call that passes a null target or a
 * null map.
 */
package org.seasar.nadejako.coffee;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Map;

import org.seasar.coffee.script.Script;
import org.seasar.coffee.script.ScriptFactory;
import org.seasar.framework.container.S2Container;
import org.seasar.nadejako.Nadejako;
import org.seasar.nadejako.core.Context;
import org.seasar.nadejako.core.Evaluator;

public class NakoScriptImpl implements Script {

    /**
     * Root context passed to every compile call and used as the parent from which enterContext
     * enters each per-call context.
     */
    private Context context = new Context();

    private Nadejako nadejako = new Nadejako();

    private S2Container container;

    private ScriptFactory factory;

    /**
     * The three compile methods are identical; their result is the object the compileResult
     * overloads of eval, run and setVal cast back to Evaluator.
     */
    public Object compileExpression(String expression) {
        return nadejako.getEvaluator(context, expression);
    }

    public Object compileScript(String script) {
        return nadejako.getEvaluator(context, script);
    }

    public Object compileSetExpression(String setexpression) {
        return nadejako.getEvaluator(context, setexpression);
    }

    public Object eval(Object target, String expression, Map map) {

        // This local shadows the root context field, so evaluation and exit act on the per-call
        // child context.
        Context context = enterContext(target, map);

        Evaluator evaluator = nadejako.getEvaluator(context, expression);

        Object result = evaluator.eval(context);

        context.exit();

        return result;
    }

    public Object eval(Object target, Object compileResult, Map map) {

        Context context = enterContext(target, map);

        // compileResult must be an Evaluator such as the compile methods return; any other object
        // makes this cast throw ClassCastException.
        Evaluator evaluator = (Evaluator) compileResult;

        Object result = evaluator.eval(context);

        context.exit();

        return result;
    }

    private Context enterContext(Object target, Map map) {

        Map<String, Object> localContext = null;
        // A non-null map becomes the local variables as given; with a null map the factory's
        // context is used instead.
        if (map != null) {
            localContext = map;
        } else {
            localContext = factory.getContext();
        }

        Context context = this.context.enter(localContext);
        // the target (or the container root) is bound to "それ"
        if (target == null) {
            context.register("それ", container.getRoot());
        } else {
            context.register("それ", target);
        }

        return context;
    }

    public Object run(InputStream in, Object target, Map map) {

        // No charset is given, so the stream is decoded with the platform default charset.
        Reader reader = new InputStreamReader(in);

        Context context = enterContext(target, map);

        try {
            Evaluator evaluator = nadejako.getEvaluator(context, reader);

            Object result = evaluator.eval(context);

            context.exit();

            return result;
        } catch (IOException e) {
            // Read failures are rethrown unchecked because this method declares no checked
            // exceptions.
            throw new RuntimeException(e);
        }

    }

    public Object run(String script, Object target, Map map) {

        Context context = enterContext(target, map);

        Evaluator evaluator = nadejako.getEvaluator(context, script);

        Object result = evaluator.eval(context);

        context.exit();

        return result;
    }

    public Object run(Object compileResult, Object target, Map map) {

        Context context = enterContext(target, map);

        Evaluator evaluator = (Evaluator) compileResult;

        Object result = evaluator.eval(context);

        context.exit();

        return result;
    }

    public void setVal(Object target, String script, Object value, Map map) {
        Context context = enterContext(target, map);

        // Registered on the per-call context so the set script can read the value to assign under
        // the name "$value$".
        context.register("$value$", value);

        Evaluator evaluator = nadejako.getEvaluator(context, script);

        evaluator.eval(context);

        context.exit();
    }

    public void setVal(Object target, Object compileResult, Object value,
            Map map) {
        Context context = enterContext(target, map);

        context.register("$value$", value);

        Evaluator evaluator = (Evaluator) compileResult;

        evaluator.eval(context);

        context.exit();
    }

    public S2Container getContainer() {
        return container;
    }

    public void setContainer(S2Container container) {
        this.container = container;
    }

    public ScriptFactory getFactory() {
        return factory;
    }

    public void setFactory(ScriptFactory factory) {
        this.factory = factory;
    }

}
