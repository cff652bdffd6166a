package com.transsion.athena.data.store;

import com.transsion.athena.entry.config.TidConfig;

/**
 * Receives the configuration of a tid
 */
public abstract class ConfigCallback {

    /**
     * Called once for each tid configuration checked, from the callback passed to checkConfig.
     */
    public abstract void onConfig(TidConfig config);

}
