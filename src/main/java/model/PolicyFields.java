package model;

/**
 * The Chinese privacy policy parts, filled by PrivacyPolicyUtils.parseChinesePpResponse.
 */
public class PolicyFields {
    public Object collectionHtml;
    public Object crossborderHtml;
    public Object appinfoHtml;
    public Object eulaText;
}
