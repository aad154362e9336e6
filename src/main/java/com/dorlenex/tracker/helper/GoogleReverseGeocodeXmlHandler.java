/*
 * SAX callbacks share one flag and one buffer: startElement opens the buffer, characters fills it
 * while the flag is set, and endElement closes it and stores the trimmed text unless a name is
 * already held.
 */
package com.dorlenex.tracker.helper;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the locality name out of a geocoder XML answer. With several places in the answer, the
 * first LocalityName is kept.
 */
public class GoogleReverseGeocodeXmlHandler extends DefaultHandler {

	private static final String LOCALITY_NAME = "LocalityName";

	private String localityName = "";
	private boolean inLocalityName = false;
	private StringBuilder text = new StringBuilder();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (LOCALITY_NAME.equals(elementName(localName, qName))) {
			inLocalityName = true;
			// Cleared for each element because the buffer is reused and characters may arrive in
			// several chunks.
			text.setLength(0);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (inLocalityName) {
			text.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (inLocalityName && LOCALITY_NAME.equals(elementName(localName, qName))) {
			inLocalityName = false;
			// A blank first LocalityName leaves the result empty, so a later one can still fill
			// it.
			if (localityName.length() == 0) {
				localityName = text.toString().trim();
			}
		}
	}

	public String getLocalityName() {
		return localityName;
	}

	private String elementName(String localName, String qName) {
		// Without namespace handling the parser may pass an empty localName, so qName is used
		// instead.
		return (localName != null && localName.length() > 0) ? localName : qName;
	}
}
