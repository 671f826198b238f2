package com.oblezo.android.pico.login;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Test host stand-in: Robolectric has no native Expat behind android.util.Xml.parse, which the
 * app uses for the language files the login servers send; this parses them with the JDK's SAX
 * parser instead.
 */
@Implements(Xml.class)
public class ShadowSaxXml {

    @Implementation
    protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler)
            throws IOException, SAXException {
        try {
            SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
            // With namespace awareness, startElement receives the uri and localName, not only the
            // qName.
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(contentHandler);
            InputSource source = new InputSource(in);
            // Xml.Encoding names use underscores, while SAX expects the hyphenated name. For
            // example, UTF_8 becomes UTF-8 and ISO_8859_1 becomes ISO-8859-1.
            source.setEncoding(encoding.name().replace('_', '-'));
            reader.parse(source);
        } catch (ParserConfigurationException e) {
            // Wrapped so callers see only the declared IOException and SAXException.
            throw new SAXException(e);
        }
    }
}
