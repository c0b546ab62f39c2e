/*
 * Fetches a URL through the shared URLReader and parses the response body into a DOM Document,
 * which callers collect with getDocument once the read is done.
 */
package com.dalnonor.player.internal.jamendo.core;

import com.dalnonor.player.jamendo.common.URLReader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class XMLURLReader extends URLReader {

    /**
     * Stays null until readStream parses a stream successfully.
     */
    private Document fDocument;

    public XMLURLReader(URL url) {
        super(url);
    }

    @Override
    protected String getTaskName() {
        return "Connecting to Jamendo Verifier"; //$NON-NLS-1$
    }

    public Document getDocument() {
        return fDocument;
    }

    /**
     * Parser and configuration errors are rewrapped as IOException carrying only their message, so
     * callers handle every failure through one exception type.
     */
    @Override
    protected void readStream(InputStream inputStream) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Reject DTDs and external entities from the remote document
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder;
            builder = factory.newDocumentBuilder();

            fDocument = builder.parse(inputStream);
        } catch (ParserConfigurationException e) {
            throw new IOException(e.getLocalizedMessage());
        } catch (SAXException e) {
            throw new IOException(e.getLocalizedMessage());
        }
    }

}
