package com.melnenix.util.performance.eventdurations;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Measures the time from its construction to {@link #endEvent()} and logs it at debug level.
 */
public class EventDuration {

    private static final Logger LOG = LoggerFactory.getLogger(EventDuration.class);

    private final String name;
    private final long start = System.nanoTime();

    public EventDuration(String name) {
        this.name = name;
    }

    public void endEvent() {
        LOG.debug("{} took {} ms", name, (System.nanoTime() - start) / 1000000);
    }
}
