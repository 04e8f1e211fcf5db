package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the framework's Xml2DoConverter: reads a data-object XML, whose root holds one
 * element per row, named after the row's table, with the row's values as attributes
 * ({@code <Module MODULENAME="Persistence" MODULEORDER="2"/>}). A value written as a pattern
 * ("Table:COLUMN:name") is replaced by its generated value when the pattern values are given.
 */
public class Xml2DoConverter {

    public static DataObject transform(String filePath) throws DataAccessException {
        try {
            return transform(new File(filePath).toURI().toURL());
        } catch (java.net.MalformedURLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    public static DataObject transform(URL url) throws DataAccessException {
        return transform(url, false, null);
    }

    public static DataObject transform(URL url, boolean replacePatterns, Map patternValues) throws DataAccessException {
        if (url == null) {
            throw new DataAccessException("No data-object XML to read");
        }
        try (InputStream in = url.openStream()) {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Element root = f.newDocumentBuilder().parse(in).getDocumentElement();
            WritableDataObject dobj = new WritableDataObject();
            NodeList nodes = root.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node n = nodes.item(i);
                if (n.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                Row row = new Row(((Element) n).getTagName());
                NamedNodeMap attrs = n.getAttributes();
                for (int j = 0; j < attrs.getLength(); j++) {
                    String value = attrs.item(j).getNodeValue();
                    Object v = replacePatterns && patternValues != null && patternValues.containsKey(value) ? patternValues.get(value) : value;
                    row.set(attrs.item(j).getNodeName(), v);
                }
                dobj.addRow(row);
            }
            return dobj;
        } catch (Exception e) {
            throw new DataAccessException("Cannot read " + url + ": " + e.getMessage(), e);
        }
    }
}
