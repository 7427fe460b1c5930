package com.elrador.app.component;

/** A part of the program that Application shuts down in its listed order. */
public interface ShutdownComponent {
    void shutdown() throws ComponentException;
}
