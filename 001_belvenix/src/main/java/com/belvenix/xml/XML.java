package com.belvenix.xml;

import com.belvenix.datasource.ValidationContext;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XML {

    /**
     * The record of the document's root element: an element becomes a Map of its attributes and
     * child elements (a repeated child becomes a List), an element with neither becomes its
     * trimmed text.
     */
    public static Object toDSRecords(Reader reader, ValidationContext vc) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        if (vc != null && vc.getRestrictedXMLMode()) {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        }
        return toRecord(factory.newDocumentBuilder().parse(new InputSource(reader)).getDocumentElement());
    }

    private static Object toRecord(Element element) {
        Map record = new LinkedHashMap();
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            record.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() != Node.ELEMENT_NODE) continue;
            Object value = toRecord((Element)child);
            Object prior = record.get(child.getNodeName());
            if (prior instanceof List) {
                ((List)prior).add(value);
            } else if (prior != null) {
                List list = new ArrayList();
                list.add(prior);
                list.add(value);
                record.put(child.getNodeName(), list);
            } else {
                record.put(child.getNodeName(), value);
            }
        }
        if (record.isEmpty()) return element.getTextContent().trim();
        return record;
    }
}
