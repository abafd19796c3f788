package com.dalnoren.core;

/**
 * A source of events that can be started and stopped, reporting to one listener.
 */
public interface EventSource {

    interface Listener {
    }

    void start();

    void stop();

    void setListener(Listener listener);
}
