package com.adventnet.db.persistence.metadata;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/** Stand-in for the framework's MetaDataEntityResolver: external entities of a data dictionary resolve to nothing. */
public class MetaDataEntityResolver implements EntityResolver {
    public InputSource resolveEntity(String publicId, String systemId) throws org.xml.sax.SAXException, java.io.IOException {
        return new InputSource(new StringReader(""));
    }
}
