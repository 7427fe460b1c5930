package com.elrador.transactions;

/**
 * Thrown by an operation that could not run this time. Its record is kept, so the operation runs
 * again at the next start.
 */
public class TransactionException extends Exception {

    private static final long serialVersionUID = 1L;

    public TransactionException() {
    }
}
