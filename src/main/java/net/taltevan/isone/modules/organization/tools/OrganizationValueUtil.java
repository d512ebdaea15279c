/*
 * Reads the id, name and address fields from an organization JSON object. A null object gives an
 * empty string, and optString also gives an empty string when the key is absent, so callers never
 * get null back.
 */
package net.taltevan.isone.modules.organization.tools;

import org.json.JSONObject;

public class OrganizationValueUtil {

    public static String getOrganizationId(JSONObject jOrganization) throws Exception {
        String id = "";
        if (jOrganization != null) {
            id = jOrganization.optString("id");
        }
        return id;
    }

    public static String getName(JSONObject jOrganization) throws Exception {
        String name = "";
        if (jOrganization != null) {
            name = jOrganization.optString("name");
        }
        return name;
    }

    public static String getAddress(JSONObject jOrganization) throws Exception {
        String address = "";
        if (jOrganization != null) {
            address = jOrganization.optString("address");
        }
        return address;
    }

}
