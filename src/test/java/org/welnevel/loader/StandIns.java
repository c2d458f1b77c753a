package org.welnevel.loader;

import stubs.StandIn;

/** The one stand-in process of the test run, started in-process before the first HTTPS request. */
public final class StandIns {
    private static StandIn shared;

    private StandIns() {}

    public static synchronized StandIn shared() throws Exception {
        if (shared == null) {
            shared = new StandIn(0);
            shared.clientProperties().forEach(System::setProperty);
        }
        return shared;
    }
}
