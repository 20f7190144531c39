/*
 * Loads an XML customer configuration file into a DOM document and looks values up by dotted paths
 * such as "GeneralInfo.SalesCode", where each segment names a child element one level below the
 * previous match, starting at the root element. getCustomerInstance keeps one shared parser and
 * reparses the fixed file on every call. Lookups need a parsed document, and isLoaded reports
 * whether one is held.
 */
package com.samsung.klmsagent.util;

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

public class CscParser {
	private final static String CSC_XML_FILE = "/system/csc/customer.xml";

	private static CscParser sCustomerInstance;
	private Document mDocument = null;

	/**
	 * Synchronized so that concurrent first callers share one instance; the result of load is
	 * discarded, so callers check isLoaded instead.
	 */
	public static synchronized CscParser getCustomerInstance() {
		if (sCustomerInstance == null) {
			sCustomerInstance = new CscParser();
			sCustomerInstance.load(CSC_XML_FILE);
		} else {
			sCustomerInstance.load(CSC_XML_FILE);
		}
		return sCustomerInstance;
	}

	/**
	 * Returns true only when the parse succeeds; a missing file or a failed parse leaves any
	 * earlier mDocument in place.
	 */
	public boolean load(String fileName) {
		boolean result = false;
		DocumentBuilder docBuilder = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not expand entity references from the parsed document
			factory.setExpandEntityReferences(false);
			docBuilder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e1) {
			KLMSLogger.d("ParserConfigurationException is occured");
			return result;
		}

		File cscFile = new File(fileName);

		if (cscFile.exists()) {
			try {
				mDocument = docBuilder.parse(cscFile);
				return true;
			} catch (SAXException e) {
				KLMSLogger.d("SAXException is occured" + e);
			} catch (IOException e) {
				KLMSLogger.d("IOException is occured" + e);
			}
		}
		KLMSLogger.e("File didn't exist");
		return result;
	}

	public boolean isLoaded() {
		return (mDocument != null);
	}

	public String get(String xPath) {
		Node node = search(xPath);

		if (node != null) {
			// An element without a first child yields null. Otherwise its node value is returned as is.
			return node.getFirstChild() != null ? node.getFirstChild().getNodeValue() : null;
		} else {
			return null;
		}
	}

	public Node search(String xPath) {
		if (xPath == null) {
			return null;
		}

		// The walk starts at the root, so the first segment names a child of the root. Example:
		// "GeneralInfo.SalesCode" goes from the root to its first GeneralInfo child, then to that
		// node's first SalesCode child; a segment with no match yields null.
		Node curNode = mDocument.getDocumentElement();

		StringTokenizer tokenizer = new StringTokenizer(xPath, ".");
		while (tokenizer.hasMoreTokens()) {
			String nodeName = tokenizer.nextToken();
			if (curNode == null) {
				return null;
			} else {
				curNode = this.search(curNode, nodeName);
			}
		}
		return curNode;
	}

	/**
	 * Looks only at direct children and returns the first one whose name matches, so later
	 * siblings with the same name are never reached.
	 */
	private Node search(Node startNode, String nodeName) {
		if (startNode == null) {
			return null;
		}

		NodeList list = startNode.getChildNodes();
		if (list != null) {
			int length = list.getLength();

			for (int i = 0; i < length; i++) {
				Node node = list.item(i);
				if (node.getNodeName().equals(nodeName)) {
					return node;
				}
			}
		}

		return null;
	}

	public NodeList searchList(Node startNode, String nodeName) {
		NodeList retNodeList = null;

		if (startNode == null) {
			return retNodeList;
		}

		try {
			// Matches are deep-cloned under a new element named after startNode, so the returned
			// list holds detached copies; any exception leaves the result null.
			Element docEle = mDocument.createElement(startNode.getNodeName());

			NodeList list = startNode.getChildNodes();
			if (list != null) {
				int length = list.getLength();

				for (int i = 0; i < length; i++) {
					Node node = list.item(i);
					if (node.getNodeName().equals(nodeName)) {
						try {
							docEle.appendChild(node.cloneNode(true));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			retNodeList = docEle.getChildNodes();
		} catch (Exception e) {
		}

		return retNodeList;
	}

	public String getValue(Node node) {
		if (node == null)
			return null;
		String result = null;
		// With more than one child, the node values of all children are joined in order; with one
		// child or none, the result is the same as from get.
		if (node.getChildNodes().getLength() > 1) {
			StringBuffer stringValue = new StringBuffer();
			for (int i = 0; i < node.getChildNodes().getLength(); i++)
				stringValue.append(node.getChildNodes().item(i).getNodeValue());

			result = stringValue.toString();
		} else {
			result = node.getFirstChild() != null ? node.getFirstChild().getNodeValue() : null;
		}
		return result;
	}
}
