package com.elrador.app.component;

/**
 * A part of the program that Application starts. Additional components are started again on each
 * AUTHENTICATED event, so startup must be safe to run more than once.
 */
public interface StartupComponent {
    void startup() throws ComponentException;
}
