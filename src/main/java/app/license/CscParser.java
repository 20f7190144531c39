/*
 * Loads a customer XML file into a DOM document and reads text values from it by dot-separated
 * element paths. getInstance picks the file with getCscFilePath and reloads it through loadFile on
 * every call, so all callers share one parser whose document reflects the latest successful parse.
 * A failed parse keeps the earlier document. getValue needs a loaded document, which isLoaded
 * reports.
 */
package app.license;

import android.os.SemSystemProperties;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import privacy.policy.util.PrivacyPolicyUtils;

public final class CscParser {
    /**
     * Shared instance, created on the first getInstance call while the class lock is held.
     */
    public static CscParser instance = null;
    /**
     * Stays null until loadFile parses a file; only a successful parse replaces it.
     */
    public Document document;

    private CscParser() {
        this.document = null;
    }

    /**
     * Creation and reload both happen under the class lock, so two threads never build two
     * instances or reload at the same time.
     */
    public static synchronized CscParser getInstance() {
        synchronized (CscParser.class) {
            if (instance == null) {
                instance = new CscParser();
            }
            // Reloads on every call, not only the first, so each caller sees the file as it is
            // now; a parse failure leaves the previous document in place.
            instance.loadFile(getCscFilePath());
        }
        return instance;
    }

    /**
     * The path in persist.sys.omc_path wins only when the property is non-empty and its
     * customer.xml exists and is readable. In every other case, including an empty property, the
     * fixed system path is returned without checking that it exists.
     */
    public static String getCscFilePath() {
        String str = SemSystemProperties.get("persist.sys.omc_path", "");
        if (!str.equalsIgnoreCase("")) {
            File file = new File(str.concat("/customer.xml"));
            if (file.exists()) {
                if (file.canRead()) {
                    PrivacyPolicyUtils.logInfo("ENTM:CscParser", "omc customer file can read");
                    return str.concat("/customer.xml");
                } else {
                    PrivacyPolicyUtils.logInfo("ENTM:CscParser", "omc customer file exist but can't read");
                    return "/system/csc/customer.xml";
                }
            }
        }
        PrivacyPolicyUtils.logInfo("ENTM:CscParser", "/system/csc/customer.xml file exist");
        return "/system/csc/customer.xml";
    }

    // Walks a dot-separated path of element names from the document root and returns the text of the last one.
    public final String getValue(String str) {
        // Matching starts among the root's children, so the path leaves out the root element's own
        // name. Example: for <Root><A><B>v</B></A></Root>, the path A.B returns v. With no loaded
        // document this call throws NullPointerException.
        Node documentElement = document.getDocumentElement();
        StringTokenizer stringTokenizer = new StringTokenizer(str, ".");
        while (stringTokenizer.hasMoreTokens()) {
            String nextToken = stringTokenizer.nextToken();
            if (documentElement != null) {
                NodeList childNodes = documentElement.getChildNodes();
                if (childNodes != null) {
                    int length = childNodes.getLength();
                    int i = 0;
                    while (true) {
                        // No child matched this token, so the node becomes null and stays null for
                        // the remaining tokens; the method then returns null.
                        if (i >= length) {
                            documentElement = null;
                            break;
                        } else if (childNodes.item(i).getNodeName().equals(nextToken)) {
                            documentElement = childNodes.item(i);
                            break;
                        } else {
                            i++;
                        }
                    }
                } else {
                    documentElement = null;
                }
            } else {
                documentElement = null;
            }
        }
        if (documentElement != null && documentElement.getFirstChild() != null) {
            // Returns null when the matched element has no child node. For an element holding only
            // text, the first child's value is that text.
            return documentElement.getFirstChild().getNodeValue();
        }
        return null;
    }

    public final boolean isLoaded() {
        return document != null;
    }

    /**
     * A missing file, a builder setup failure or a parse error leaves document unchanged, so
     * isLoaded can still report an earlier parse.
     */
    public final void loadFile(String str) {
        DocumentBuilder newDocumentBuilder;
        try {
            newDocumentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            Log.d("ENTM:CscParser", "ParserConfigurationException is occurred");
            return;
        }
        File file = new File(str);
        if (file.exists()) {
            try {
                document = newDocumentBuilder.parse(file);
                return;
            } catch (SAXException e) {
                Log.d("ENTM:CscParser", "SAXException is occurred");
                e.printStackTrace();
            } catch (IOException e) {
                Log.d("ENTM:CscParser", "IOException is occurred");
                e.printStackTrace();
            }
        }
        Log.i("ENTM:CscParser", "File didn't exist");
    }
}
