package net.sf.zalbetec;

/** Thrown when a class can't be mapped to its columns. */
public class PersistException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public PersistException(final String message) {
		super(message);
	}
}
