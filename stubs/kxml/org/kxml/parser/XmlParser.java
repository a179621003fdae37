/*
 * Stand-in for kXML 1's org.kxml.parser.XmlParser (no registry serves kXML 1):
 * kxml2's pull parser, reading from the given Reader.
 */
package org.kxml.parser;

import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlParser extends KXmlParser {

    public XmlParser(Reader reader) throws XmlPullParserException {
        setInput(reader);
    }
}
