/*
 * Stand-in for the Windows Live Contacts REST service at /livecontacts/ (system argument liveContactsUrl, e.g.
 * http://127.0.0.1:9090/livecontacts). POST /livecontacts/accounts {"locationID","delegationToken","contacts":[{"ID",
 * "displayName","emails":[...]}]} puts in an account; GET users/@L@<locationID>/rest/LiveContacts/Contacts/ with the
 * header Authorization: DelegatedToken dt="<delegationToken>" answers its contacts as XML (Contact: ID,
 * Profiles/Personal/DisplayName, Emails/Email/Address). A wrong token or account is refused (status 500).
 */
package partners;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

class LiveContacts extends PartnerServer.Handler {

    final Map<String, JSONObject> accounts = new HashMap<String, JSONObject>();

    String contentType() {
        return "text/xml";
    }

    synchronized String answer(HttpExchange ex, String body) throws Exception {
        String sub = sub(ex);
        if (sub.equals("accounts")) {
            JSONObject account = new JSONObject(body);
            accounts.put(account.getString("locationID"), account);
            return account.toString();
        }
        if (!sub.startsWith("users/@L@") || !sub.endsWith("/rest/LiveContacts/Contacts/")) {
            return null;
        }
        JSONObject account = accounts.get(sub.substring("users/@L@".length(), sub.indexOf('/', "users/".length())));
        String auth = "DelegatedToken dt=\"" + (account == null ? "" : account.getString("delegationToken")) + "\"";
        if (account == null || !auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            throw new SecurityException("no such account or wrong delegation token");
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><Contacts>");
        JSONArray contacts = account.getJSONArray("contacts");
        for (int i = 0; i < contacts.length(); i++) {
            JSONObject c = contacts.getJSONObject(i);
            xml.append("<Contact><ID>").append(StringEscapeUtils.escapeXml(c.getString("ID"))).append("</ID><Profiles><Personal><DisplayName>")
                    .append(StringEscapeUtils.escapeXml(c.getString("displayName"))).append("</DisplayName></Personal></Profiles><Emails>");
            JSONArray emails = c.getJSONArray("emails");
            for (int j = 0; j < emails.length(); j++) {
                xml.append("<Email><Address>").append(StringEscapeUtils.escapeXml(emails.getString(j))).append("</Address></Email>");
            }
            xml.append("</Emails></Contact>");
        }
        return xml.append("</Contacts>").toString();
    }
}
