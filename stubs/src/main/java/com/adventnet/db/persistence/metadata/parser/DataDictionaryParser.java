package com.adventnet.db.persistence.metadata.parser;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ElementTransformer;
import com.adventnet.db.persistence.metadata.MetaDataException;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Stand-in for the framework's DataDictionaryParser: reads a data-dictionary XML (see ElementTransformer). */
public class DataDictionaryParser {
    private final Document document;
    private final String url;
    private DataDictionary dataDictionary;

    public DataDictionaryParser(Document document, String url) {
        this.document = document;
        this.url = url;
    }

    public void parseDocument() throws MetaDataException {
        Element root = document.getDocumentElement();
        if (root == null || !root.getTagName().equals("data-dictionary")) {
            throw new MetaDataException("Not a data-dictionary: " + url);
        }
        dataDictionary = new DataDictionary(root.getAttribute("name"), false);
        NodeList nodes = root.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element) n;
                if (e.getTagName().equals("description")) {
                    dataDictionary.setDescription(e.getTextContent().trim());
                } else if (e.getTagName().equals("table")) {
                    dataDictionary.addTableDefinition(ElementTransformer.getTableDefinition(e));
                }
            }
        }
    }

    public DataDictionary getDataDictionary() {
        return dataDictionary;
    }

    public static DataDictionary getDataDictionary(URL url) throws MetaDataException {
        try (InputStream in = url.openStream()) {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DataDictionaryParser parser = new DataDictionaryParser(f.newDocumentBuilder().parse(in), url.toString());
            parser.parseDocument();
            return parser.getDataDictionary();
        } catch (MetaDataException e) {
            throw e;
        } catch (Exception e) {
            throw new MetaDataException("Cannot read the data dictionary " + url, e);
        }
    }
}
