package com.elrador.app;

/**
 * Interface that listeners for application events must implement.
 */
public interface EventListener {

    /**
     * Called when an event has occurred.
     * @param event the event that occurred
     */
    void onApplicationEvent(AppEventManager.Event event);
}
