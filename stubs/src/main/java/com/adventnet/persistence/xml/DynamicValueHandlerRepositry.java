package com.adventnet.persistence.xml;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import org.xml.sax.SAXException;

/**
 * Stand-in for the framework's DynamicValueHandlerRepositry: reads dynamic-value-handlers.xml
 * ({@code <dynamic-value-handler table="T" column="C" class="..."/>}) and keeps the handler class of
 * each table column.
 */
public class DynamicValueHandlerRepositry {
    private static final Map<String, String> HANDLERS = new HashMap<>();

    public void parse(URL url) throws SAXException {
        if (url == null) {
            throw new SAXException("No dynamic-value-handlers file");
        }
        try (InputStream in = url.openStream()) {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            NodeList list = root.getElementsByTagName("dynamic-value-handler");
            for (int i = 0; i < list.getLength(); i++) {
                Element e = (Element) list.item(i);
                HANDLERS.put(e.getAttribute("table") + "." + e.getAttribute("column"), e.getAttribute("class"));
            }
        } catch (SAXException e) {
            throw e;
        } catch (Exception e) {
            throw new SAXException(e);
        }
    }

    public static String getHandlerClass(String tableName, String columnName) {
        return HANDLERS.get(tableName + "." + columnName);
    }
}
