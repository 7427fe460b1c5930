package com.elrador.util.xml;

/**
 * One value that XmlHandler captures. ELEMENT captures the text of each element named element.
 * DATA waits for an element named element whose text equals data, then captures the text of the
 * next element named nextElement (e.g. the string after the key "Music Folder").
 */
public class XmlDataRequest {

	public enum XmlType {
		ELEMENT, DATA
	}

	private final XmlType typeToMatch;
	private final String element;
	private final String data;
	private final String nextElement;

	public XmlDataRequest(XmlType typeToMatch, String element, String data, String nextElement) {
		this.typeToMatch = typeToMatch;
		this.element = element;
		this.data = data;
		this.nextElement = nextElement;
	}

	public XmlType getTypeToMatch() {
		return typeToMatch;
	}

	public String getElement() {
		return element;
	}

	public String getData() {
		return data;
	}

	public String getNextElement() {
		return nextElement;
	}
}
