/*
 * Parses an XML stream with SAX and turns its events into calls on subclass hooks: startParsing
 * once, then elementStart and elementEnd for each element with its lowercased name, then
 * endParsing, whose DB is returned. Text is collected in a map keyed by lowercased element name,
 * with newlines removed and the whole text trimmed, so elementEnd receives null for an element
 * with no text or only blanks. After a fatal XML error, parsing continues and no element end is
 * reported until another element starts.
 */
package com.dalnonor.player.common.ext.core;

import com.dalnonor.player.internal.common.ext.core.CommonCorePlugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class XMLDBParser {

	protected abstract void startParsing();

	protected abstract void elementStart(String key, Attributes attributes);

	protected abstract void elementEnd(String key, String value);

	protected abstract DB endParsing();

	public DB parse(InputStream stream) throws ParserConfigurationException,
		SAXException, IOException {
		startParsing();

		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setValidating(false);
		// Lets a Xerces-based parser continue after a fatal error, which the handler below logs
		// instead of throwing.
		spf.setFeature("http://apache.org/xml/features/continue-after-fatal-error",
			true);
		// Do not resolve external entities from the downloaded document
		spf.setFeature("http://xml.org/sax/features/external-general-entities",
			false);
		spf.setFeature("http://xml.org/sax/features/external-parameter-entities",
			false);
		SAXParser sp = spf.newSAXParser();
		InputSource input = new InputSource(stream);

		sp.parse(input, new DefaultHandler() {
			private final HashMap<String, String> values = new HashMap<String, String>();
			private String key;

			@Override
			public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
				XMLDBParser.this.elementStart(name.toLowerCase(), attributes);
				key = name.toLowerCase();
				// Clears any text kept from an earlier element of the same name, so its value does
				// not carry over.
				values.put(key, null);
			}

			@Override
			public void characters(char[] ch, int start, int length)
				throws SAXException {
				// SAX may split one text node over several calls, so pieces are appended; newlines
				// are stripped per piece, surrounding blanks from the whole text at its end.
				String nodeValue = new String(ch, start, length).replaceAll("\n", "");
				if (nodeValue.length() > 0) {
					String string = values.get(key);
					if (string != null) {
						values.put(key, string + nodeValue);
					} else {
						values.put(key, nodeValue);
					}
				}
			}

			@Override
			public void fatalError(SAXParseException e) throws SAXException {
				// Log the error and skip reporting the current element's end
				CommonCorePlugin.log(e);
				key = null;
			}

			@Override
			public void endElement(String uri, String localName, String name)
				throws SAXException {
				if (key != null) {
					String value = values.get(name.toLowerCase());
					// For example, text "  abc  " becomes "abc", while text made only of spaces
					// becomes null, the same as no text.
					if (value != null && (value = value.trim()).length() == 0) {
						value = null;
					}
					XMLDBParser.this.elementEnd(name.toLowerCase(), value);
				}
			}
		});

		return endParsing();
	}
}
