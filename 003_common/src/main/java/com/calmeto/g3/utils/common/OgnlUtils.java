package com.calmeto.g3.utils.common;

import java.util.Map;

import ognl.Ognl;
import ognl.OgnlException;

/**
 * OGNL expression evaluation.
 */
public class OgnlUtils {

    /**
     * Evaluates the expression against the root object, with the context map's entries reachable
     * as #name.
     */
    @SuppressWarnings("rawtypes")
    public static Object executeExpression(String expression, Map context, Object root) throws OgnlException {
        return Ognl.getValue(expression, context, root);
    }
}
