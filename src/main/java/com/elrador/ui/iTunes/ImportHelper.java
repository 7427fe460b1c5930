package com.elrador.ui.iTunes;

/**
 * Lets an iTunes import ask, between files, whether the user has canceled it.
 */
public interface ImportHelper {

    boolean isCanceled();
}
