package com.elrador.util.xml;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.xml.sax.Attributes;

public class XmlHandler extends NonResolvingDefaultHandler {
	// cache our elements and lengths once, since they won't change.
	private int numElementsToFill;
	private int numFulfilled;
	private Set<XmlDataRequest> elementsToMatch;
	private Hashtable<XmlDataRequest, StringBuilder> resultSet;
	private XmlDataRequest currentReq;
	
	// flags
	private boolean read;
	private boolean readNext;
	
	public XmlHandler(List<XmlDataRequest> list) {
		numElementsToFill = list.size();
		if (numElementsToFill == 0) {
			// With no requests, numFulfilled could never equal numElementsToFill and parsing would
			// never stop early, so an empty list is refused.
			throw new java.lang.UnsupportedOperationException();
		}
			// if we wanted to implement this, we'll want to initialize
			// the set of items to send back to be all empty.
		elementsToMatch = new HashSet<XmlDataRequest>(list);
		numFulfilled = 0;
		currentReq = null;
		resultSet = new Hashtable<XmlDataRequest, StringBuilder>();
	}
	
	public Hashtable<XmlDataRequest, StringBuilder> getResults() {
		return resultSet;
	}
	
	public void endElement(String uri, String localName, String qName)
		throws FinishedProcessingException {
		if (read && currentReq.getTypeToMatch() == XmlDataRequest.XmlType.DATA && !readNext) {
			// the key element held no text, so there is nothing to compare.
			read = false;
			return;
		}
		if (read) {
			// we're no longer reading data.
			read = false; readNext = false;
			
			// we found what we're looking for, so stop processing
			elementsToMatch.remove(currentReq);
			numFulfilled++;
			if (numFulfilled == numElementsToFill) {
				// The parse is aborted by throwing once every request is filled. Callers read
				// getResults in their catch block.
				throw new FinishedProcessingException();
			}
		}
		// not reading data: do nothing.
	}

	public void startElement(String uri, String localName, String qName,
						Attributes attributes) {
		// loop through our items to match, find the current element to start reading from.
		for (XmlDataRequest req : elementsToMatch) {
			// For a DATA request, the first element opens a read whose text is compared with
			// getData. After a match, readNext lets the request's next element be captured.
			if (qName.equals(req.getElement()) ||
				// in case we're looking for the next element
				(readNext && qName.equals(req.getNextElement()))) {
				read = true;
				currentReq = req;
				break;
			}
		}
	}

	public void characters(char ch[], int start, int length) {
		if (read) {
			String toInsert = new String(ch, start, length);
			if (currentReq.getTypeToMatch() == XmlDataRequest.XmlType.ELEMENT ||
					(currentReq.getTypeToMatch() == XmlDataRequest.XmlType.DATA &&
							readNext)) {
				if (!resultSet.containsKey(currentReq)) {
					resultSet.put(currentReq, new StringBuilder());
				}
				// Text can arrive over several characters calls, so it is appended rather than
				// replaced.
				resultSet.get(currentReq).append(toInsert);
			} else if (currentReq.getTypeToMatch() == XmlDataRequest.XmlType.DATA) {
				// we got here, so we should try to match the next element.
				read = false;
				// Compares this one chunk only. A match keeps readNext set, because endElement
				// ignores elements that are not being read.
				readNext = currentReq.getData().equals(toInsert);
			}
		}
		// not reading data: do nothing.
	}
}
