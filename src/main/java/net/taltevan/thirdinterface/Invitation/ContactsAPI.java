/*
 * Reads a user's contacts from a contacts REST service and turns the XML reply into a map keyed by
 * contact ID. getContacts builds the URL from a system argument or a default host and sends a GET
 * on the pooled client, with the delegation token in the Authorization header. It hands the body
 * to getContactsFromString, which parses the XML with dom4j. For each contact element, the private
 * helpers pull out its ID, display name and email addresses.
 */
package net.taltevan.thirdinterface.Invitation;

import java.io.StringReader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.taltevan.isone.functions.sysargument.SysArgumentFunction;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.json.JSONObject;
import org.xml.sax.InputSource;

public class ContactsAPI {

    /**
     * Replaced in the constructor by a client on a multi-threaded connection manager, so every
     * request uses the pooled one.
     */
    HttpClient httpClient = new HttpClient();

    /**
     * The manager allows up to 200 connections per host and 50000 overall.
     */
    int defaultMaxConnectionsPerHost = 200;
    int maxTotalConnections = 50000;

    public ContactsAPI() {

        MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();

        connectionManager.getParams().setDefaultMaxConnectionsPerHost(defaultMaxConnectionsPerHost);
        connectionManager.getParams().setMaxTotalConnections(maxTotalConnections);
        httpClient = new HttpClient(connectionManager);
    }

    HttpClient getHttpClient() {
        return httpClient;
    }

    @SuppressWarnings("unchecked")
    public Map getContactsFromString(String xml) throws Exception {
        int idx = xml.indexOf("<Contacts>");
        if (idx >= 0) {
            // Drops everything before the first "<Contacts>", such as a leading XML declaration or
            // stray text, so parsing starts at that element; the marker must appear without
            // attributes to match.
            xml = xml.substring(idx);
            // ConcurrentHashMap rejects null keys, so a contact with no ID child makes the put
            // below throw NullPointerException.
            Map ret = new ConcurrentHashMap();
            SAXReader reader = new SAXReader();
            // the XML comes from a remote service, so external entities are not resolved
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            InputSource in = new InputSource();
            in.setCharacterStream(new StringReader(xml));
            org.dom4j.Document document = reader.read(in);
            Element root = document.getRootElement();
            if (root == null) {
                System.out.println("root is null.");
                return ret;
            }
            // Every child of the root is handled as a contact, whatever its element name.
            for (Iterator i = root.elementIterator(); i.hasNext();) {
                String displayName = null;
                String[] emails = null;
                Element contact = (Element) i.next();
                String id = getContactID(contact);
                for (Iterator j = contact.elementIterator(); j.hasNext();) {
                    Element elem = (Element) j.next();
                    // A failure on one child is printed and skipped, so the contact can still be
                    // kept from its other children.
                    try {
                        if (elem.getName().equals("Profiles")) {
                            displayName = getDisplayName(elem);
                        } else if (elem.getName().equals("Emails")) {
                            emails = getEmails(elem);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // A contact is kept only if it has both a display name and an Emails element; an
                // Emails element without addresses gives an empty array and is still kept.
                if (displayName != null && emails != null) {
                    Map m = new ConcurrentHashMap();
                    m.put("displayName", displayName);
                    m.put("emails", emails);
                    ret.put(id, m);
                }

            }
            return ret;
        } else {
            throw new Exception("wrong xml file.");
        }

    }

    /**
     * Reads the contacts of the account identified by the token's location ID, authorising with
     * its delegation token, at the system argument liveContactsUrl (by default the Live service's own address).
     */
    public Map getContacts(WindowsLiveLogin.ConsentToken token) throws Exception {
        JSONObject jUrl = SysArgumentFunction.getSysArgument("head_merchant", "col_sysargument", "liveContactsUrl");
        // If the argument exists but has no "value" key, optString yields an empty string and the
        // URL starts at "/users/".
        String url = (jUrl == null ? "https://livecontacts.services.live.com" : jUrl.optString("value")) + "/users/@L@" + token.getLocationID()
                + "/rest/LiveContacts/Contacts/";
        GetMethod get = new GetMethod(url);
        String contacts;
        try {
            get.addRequestHeader("Authorization", "DelegatedToken dt=\"" + token.getDelegationToken() + "\"");
            // The HTTP status is not examined; an error body without "<Contacts>" makes
            // getContactsFromString throw.
            getHttpClient().executeMethod(get);
            contacts = get.getResponseBodyAsString();
        } finally {
            // Frees the connection back to the pool even when executeMethod throws.
            get.releaseConnection();
        }
        return getContactsFromString(contacts);
    }

    /**
     * Returns the text of the first Personal/DisplayName under a Profiles element, or null if
     * there is none; any Throwable is printed and yields null.
     */
    private String getDisplayName(Element elem) {

        try {
            org.dom4j.Node node = elem.selectSingleNode("Personal/DisplayName");
            if (node == null) {
                return null;
            } else {
                return node.getText();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }


    private String getContactID(Element elem) {
        try {
            org.dom4j.Node node = elem.selectSingleNode("ID");
            if (node == null) {
                return null;
            } else {
                return node.getText();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private String[] getEmails(Element elem) {

        List nodes = elem.selectNodes("Email/Address");
        if (nodes != null) {
            String[] ret = new String[nodes.size()];
            for (int i = 0; i < nodes.size(); i++) {
                org.dom4j.Node node = (org.dom4j.Node) nodes.get(i);
                ret[i] = node.getText();
            }
            return ret;
        }
        return null;
    }


}
