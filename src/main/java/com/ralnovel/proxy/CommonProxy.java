package com.ralnovel.proxy;

/**
 * Common proxy - runs on both client and server.
 */
public class CommonProxy {

    /**
     * Both hooks do nothing here. Subclasses override the ones their side needs.
     */
    public void preInit() {}

    public void init() {}
}
