/*
 * Gives every caller the one EventBus created at class load, where Communicator posts its result
 * events.
 */
package com.raltavo.beinsports.apirest;

import org.greenrobot.eventbus.EventBus;

public class BusProvider {

    private static EventBus EVENTBUS = new EventBus();

    private BusProvider() {
    }

    public static EventBus getInstance() {
        return EVENTBUS;
    }
}
