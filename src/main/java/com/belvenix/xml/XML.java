package com.belvenix.xml;

import com.belvenix.datasource.ValidationContext;
import com.belvenix.io.ISCFile;
import com.belvenix.js.JSTranslater;

import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads XML records (e.g. .ds.xml definitions) into Maps, Lists and Strings:
 * <ul>
 * <li>an element without attributes or child elements is its trimmed text;</li>
 * <li>an element without attributes whose children all have tag T, its own tag being T+"s",
 * T-"y"+"ies" or T+"Map", is a collection: a Map (child's <code>key</code> attribute -> child)
 * if every child has a <code>key</code>, else a List;</li>
 * <li>any other element is a Map of its attributes and child elements (a repeated tag gives a
 * List).</li>
 * </ul>
 * Values stay Strings; key order is document order.
 */
public class XML {

    /** The record the document's root element holds. */
    public static Object toDSRecords(Reader reader, ValidationContext vc) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        if (vc != null && vc.isRestrictedXMLMode()) {
            // Any DOCTYPE is rejected, so no DTD or external entity is read. Otherwise the
            // factory's default settings apply.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        }
        Element root = factory.newDocumentBuilder().parse(new InputSource(reader)).getDocumentElement();
        return toRecord(root, false);
    }

    private static Object toRecord(Element element, boolean skipKey) {
        NamedNodeMap attributes = element.getAttributes();
        // The key attribute already used as the parent Map's key is not counted. So <field
        // key="a">x</field> under a keyed parent becomes "x".
        int numAttributes = attributes.getLength() - (skipKey && element.hasAttribute("key") ? 1 : 0);
        List<Element> children = new ArrayList<Element>();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) children.add((Element) n);
        }
        if (numAttributes == 0 && children.isEmpty()) return element.getTextContent().trim();
        // children is non-empty here, as isCollection needs for children.get(0).
        if (numAttributes == 0 && isCollection(element.getTagName(), children)) {
            boolean keyed = true;
            // One child without a key turns the whole collection into a List.
            for (Element child : children) keyed &= child.hasAttribute("key");
            if (keyed) {
                Map map = new LinkedHashMap();
                // A duplicate key replaces the earlier value but keeps the earlier position.
                for (Element child : children) map.put(child.getAttribute("key"), toRecord(child, true));
                return map;
            }
            List list = new ArrayList();
            for (Element child : children) list.add(toRecord(child, false));
            return list;
        }
        // An attribute and a child element with the same name end up together in one RepeatedList,
        // with the attribute first.
        Map map = new LinkedHashMap();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            if (!(skipKey && "key".equals(attribute.getNodeName()))) map.put(attribute.getNodeName(), attribute.getNodeValue());
        }
        for (Element child : children) {
            Object value = toRecord(child, false);
            Object previous = map.get(child.getTagName());
            if (previous == null) {
                map.put(child.getTagName(), value);
            } else {
                // The marker class keeps a first value that is itself a List, such as a collection
                // child, from being appended to. Two <fields> children give [list1, list2].
                if (!(previous instanceof RepeatedList)) {
                    previous = new RepeatedList(previous);
                    map.put(child.getTagName(), previous);
                }
                ((List) previous).add(value);
            }
        }
        return map;
    }

    private static boolean isCollection(String tag, List<Element> children) {
        // The caller guarantees at least one child.
        String childTag = children.get(0).getTagName();
        for (Element child : children) {
            if (!child.getTagName().equals(childTag)) return false;
        }
        // For example, "fields" for "field", "valueMap" for "value", "entries" for "entry".
        return tag.equals(childTag + "s") || tag.equals(childTag + "Map")
            || (childTag.endsWith("y") && tag.equals(childTag.substring(0, childTag.length() - 1) + "ies"));
    }

    /** The List of a repeated tag (told apart from a List value of the first occurrence). */
    private static class RepeatedList extends ArrayList {
        RepeatedList(Object first) {
            add(first);
        }
    }

    /** The record the root element of the file (or, if isFile is false, of the XML text) holds. */
    public static Object toDSRecords(String fileNameOrXML, boolean isFile) throws Exception {
        // No ValidationContext is passed, so this path never uses restricted mode.
        Reader reader = isFile ? ISCFile.newInstance(fileNameOrXML).getReader() : new StringReader(fileNameOrXML);
        try {
            return toDSRecords(reader, null);
        } finally {
            reader.close();
        }
    }

    /**
     * Writes the XML text as JS: an element whose tag starts upper-case is a component, written as
     * isc.&lt;Tag&gt;.create({...}) of its attributes and child elements; an element holding only
     * components is an array of them; anything else is its record (as toDSRecords), with "true",
     * "false" and integers as JS booleans and numbers.
     */
    public static void toJS(String xml, Writer out) throws Exception {
        toJS(new StringReader(xml), out);
    }

    public static void toJS(ISCFile file, Writer out) throws Exception {
        Reader reader = file.getReader();
        try {
            toJS(reader, out);
        } finally {
            reader.close();
        }
    }

    private static void toJS(Reader reader, Writer out) throws Exception {
        // A default factory, without the restricted-mode DOCTYPE check.
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(reader))
                .getDocumentElement();
        JSTranslater.get().toJS(toJSValue(root), out);
        // The trailing ";" makes the output a complete statement.
        out.write(";");
    }

    private static Object toJSValue(Element element) {
        NamedNodeMap attributes = element.getAttributes();
        List<Element> children = new ArrayList<Element>();
        // An element with attributes is never treated as an array of components.
        boolean onlyComponents = attributes.getLength() == 0;
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                children.add((Element) n);
                onlyComponents &= isComponent((Element) n);
            }
        }
        if (!isComponent(element)) {
            // An empty element, or one with any non-component child, falls back to its record.
            if (!onlyComponents || children.isEmpty()) return typed(toRecord(element, false));
            List list = new ArrayList();
            for (Element child : children) list.add(toJSValue(child));
            return list;
        }
        Map map = new LinkedHashMap();
        // The first key, taken from the tag, names the component's class.
        map.put("_constructor", element.getTagName());
        for (int i = 0; i < attributes.getLength(); i++) {
            map.put(attributes.item(i).getNodeName(), typed(attributes.item(i).getNodeValue()));
        }
        // Each child tag is one key. A later child with the same tag replaces the earlier value.
        for (Element child : children) map.put(child.getTagName(), toJSValue(child));
        return map;
    }

    private static boolean isComponent(Element element) {
        // XML tag names are never empty, so charAt(0) always exists.
        return Character.isUpperCase(element.getTagName().charAt(0));
    }

    /** The value with "true", "false" and integer Strings (also inside its Maps and Lists) as Booleans and Integers. */
    public static Object typed(Object value) {
        if (value instanceof Map) {
            // Maps and Lists are changed in place, not copied. setValue during iteration over
            // entrySet is allowed.
            for (Object entry : ((Map) value).entrySet()) ((Map.Entry) entry).setValue(typed(((Map.Entry) entry).getValue()));
        } else if (value instanceof List) {
            ((List) value).replaceAll(XML::typed);
        } else if ("true".equals(value) || "false".equals(value)) {
            return Boolean.valueOf((String) value);
        } else if (value instanceof String && ((String) value).matches("-?[1-9][0-9]{0,8}|0")) {
            return Integer.valueOf((String) value);
        }
        return value;
    }
}
