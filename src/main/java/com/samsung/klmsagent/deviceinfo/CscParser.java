package com.samsung.klmsagent.deviceinfo;

import com.samsung.klmsagent.util.KLMSLogger;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * <code>CscParser</code> is for parsing a customer.xml file to get the value of each node.
 */
public class CscParser {
	/**
	 * Shared instance. getCustomerInstance reparses the file on every call, so callers see the
	 * current content.
	 */
	private static CscParser sCustomerInstance;
	private Document mDocument = null;

	/** The location of the customer XML file. */
	private static final String CustomerXMLFile = "/system/csc/customer.xml";

	/**
	 * Reading the customer.xml This method creates the single instance.
	 */
	public static synchronized CscParser getCustomerInstance() {
		// The first call creates the instance, and every call reloads customer.xml. A failed
		// reload keeps the earlier document, so isLoaded can stay true.
		if (sCustomerInstance == null) {
			sCustomerInstance = new CscParser();
			sCustomerInstance.load(CustomerXMLFile);
		} else {
			// reloading it always
			sCustomerInstance.load(CustomerXMLFile);
		}
		return sCustomerInstance;
	}

	/**
	 * Load the customer XML.
	 */
	public boolean load(String fileName) {
		DocumentBuilder builder = null;
		try {
			builder = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			KLMSLogger.d("ParserConfigurationException is occured");
			return false;
		}

		// mDocument is replaced only when parsing succeeds. A missing or unparsable file returns
		// false.
		File file = new File(fileName);
		if (file.exists()) {
			try {
				mDocument = builder.parse(file);
				return true;
			} catch (SAXException e) {
				KLMSLogger.d("SAXException is occured" + e);
			} catch (IOException e) {
				KLMSLogger.d("IOException is occured" + e);
			}
		}
		KLMSLogger.e("File didn't exist");
		return false;
	}

	public boolean isLoaded() {
		return mDocument != null;
	}

	/**
	 * Get NodeValue
	 */
	public String get(String path) {
		Node node = search(path);
		return (node != null && node.getFirstChild() != null ? node.getFirstChild().getNodeValue() : null);
	}

	/**
	 * Search the node value from the specific path value.
	 */
	public Node search(String path) {
		// The path is dot-separated child names below the root element. For example,
		// "GeneralInfo.SalesCode" finds root, then GeneralInfo, then SalesCode. A null path or any
		// missing step returns null.
		if (path != null) {

			Node node = mDocument.getDocumentElement();

			StringTokenizer tokenizer = new StringTokenizer(path, ".");

			while (tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextToken();
				if (node == null)
					return null;

				node = search(node, token);
			}
			return node;
		} else {
			return null;
		}
	}

	/**
	 * Only direct children are checked. The first child with a matching name wins, and later
	 * duplicates are ignored.
	 */
	private Node search(Node parent, String name) {
		if (parent == null) {
			return null;
		}
		NodeList items = parent.getChildNodes();
		if (items != null) {
			int length = items.getLength();
			for (int i = 0; i < length; i++) {
				Node node = items.item(i);
				if (node.getNodeName().equals(name)) {
					return node;
				}
			}
		}
		return null;
	}

	/**
	 * Appends a copy of each child named name to a new element named like parent, so parent keeps
	 * its children. A null parent or any exception yields null.
	 */
	public NodeList searchList(Node parent, String name) {
		NodeList newList = null;
		Element newChild = null;
		if (parent != null) {
			try {
				newChild = mDocument.createElement(parent.getNodeName());

				NodeList allNodes = parent.getChildNodes();
				if (allNodes != null) {
					int length = allNodes.getLength();
					for (int i = 0; i < length; i++) {

						Node node = allNodes.item(i);
						if (node.getNodeName().equals(name)) {
							try {
								newChild.appendChild(node.cloneNode(true));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}

				newList = newChild.getChildNodes();
			} catch (Exception e) {
				newList = null;
			}
		}
		return newList;
	}

	/**
	 * Get the value of specific node in the customer.xml.
	 */
	public String getValue(Node node) {
		String stringValue;
		if (node == null) {
			stringValue = null;
		} else if (node.getChildNodes().getLength() > 1) {
			StringBuffer stringValueBuffer = new StringBuffer();
			for (int i = 0; i < node.getChildNodes().getLength(); i++) {
				stringValueBuffer.append(node.getChildNodes().item(i)
						.getNodeValue());
			}
			stringValue = stringValueBuffer.toString();
		} else {
			stringValue = node.getFirstChild() != null ? node.getFirstChild()
					.getNodeValue() : null;
		}
		return stringValue;
	}
}
