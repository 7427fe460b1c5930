package com.elrador.util.xml;

import java.io.IOException;
import java.io.StringReader;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * By default, we don't want to resolve entity definitions, so we make
 * the resolveEntity() method return an empty file. Otherwise, documents
 * that reference an external DTD can throw exceptions while parsing.
 */
public class NonResolvingDefaultHandler extends DefaultHandler {
    @Override
    public InputSource resolveEntity(String publicId, String systemId)
            throws SAXException, IOException {
        // Every external entity, including a DOCTYPE's DTD, resolves to empty input, so nothing is
        // read from disk or network.
        return new InputSource(new StringReader(""));
    }
}
