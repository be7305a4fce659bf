/*
 * Wraps one container in a Thread named "Container Shutdown Thread" whose run calls the
 * container's synchronous shutdown, so the blocking shutdown happens on this thread instead of on
 * the thread that starts it.
 */
package com.linkedin.espresso.container.impl;

import org.apache.log4j.Logger;

/**
 * Shuts down the container.
 */
class ContainerShutdownThread extends Thread {
    public static final String MODULE = ContainerShutdownThread.class.getName();
    public static final Logger LOG = Logger.getLogger(MODULE);

    private final EspressoServerContainer _container;

    public ContainerShutdownThread(EspressoServerContainer container)
    {
        super("Container Shutdown Thread");
        _container = container;
    }

    @Override
    public void run() {
        _container.shutdownSynchronously();
    }
}
