package com.lanvino.common.util.broadworks;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Reading and writing the XML documents of the XSI interface (namespace {@link #NAMESPACE}).
 * Elements are looked up by their local name, so a reply with or without a namespace prefix reads
 * the same.
 */
public final class XsiXml {

	public static final String NAMESPACE = "http://schema.broadsoft.com/xsi";

	private XsiXml() {
	}

	/** The root element of the document read from the stream. */
	public static Element parse(InputStream in) throws BroadWorksException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// Android's parser knows only the namespace and validation features and reads no external entities.
			}
			factory.setExpandEntityReferences(false);
			return factory.newDocumentBuilder().parse(in).getDocumentElement();
		} catch (Exception e) {
			throw new BroadWorksException("Invalid reply from the BroadWorks server: " + e.getMessage(), e);
		}
	}

	/** The elements named tag below parent, at any depth, in document order. */
	public static List<Element> elements(Element parent, String tag) {
		List<Element> result = new ArrayList<>();
		NodeList nodes = parent.getElementsByTagNameNS("*", tag);
		for (int i = 0; i < nodes.getLength(); i++) {
			result.add((Element) nodes.item(i));
		}
		return result;
	}

	/** The trimmed text of the first element named tag below parent, or "" when there is none. */
	public static String text(Element parent, String tag) {
		Node node = parent.getElementsByTagNameNS("*", tag).item(0);
		return node == null ? "" : node.getTextContent().trim();
	}

	public static boolean bool(Element parent, String tag) {
		return Boolean.parseBoolean(text(parent, tag));
	}

	public static int integer(Element parent, String tag, int missing) {
		String text = text(parent, tag);
		return text.isEmpty() ? missing : Integer.parseInt(text);
	}

	/** "<tag>value</tag>", the value escaped; nothing for a null value. */
	public static String element(String tag, Object value) {
		if (value == null) {
			return "";
		}
		String text = value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<" + tag + ">" + text + "</" + tag + ">";
	}

	/** A whole request document: the root element in the XSI namespace around the body. */
	public static String document(String root, String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + root + " xmlns=\"" + NAMESPACE + "\">" + body
				+ "</" + root + ">";
	}
}
