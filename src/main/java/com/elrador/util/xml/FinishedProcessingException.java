package com.elrador.util.xml;

import org.xml.sax.SAXException;

/**
 * Thrown by a SAX handler to stop the parse once it has all it needs. Callers catch it before
 * SAXException and read the handler's results there.
 */
public class FinishedProcessingException extends SAXException {

	private static final long serialVersionUID = 1L;

	public FinishedProcessingException() {
		super("Finished processing");
	}
}
