/*
 * Each call returns a new RapidPassiveEngineImpl typed as IRapidPassiveEngine, so callers depend
 * only on the interface.
 */
package com.mivetec.es.communicate.framework.Basic;

import com.mivetec.es.communicate.framework.IRapidPassiveEngine;

public class RapidEngineFactory {
    /**
     * Creates a passive engine
     *
     * @return IRapidPassiveEngine
     */
    public static IRapidPassiveEngine CreatePassiveEngine() {
        return new RapidPassiveEngineImpl();
    }
}
