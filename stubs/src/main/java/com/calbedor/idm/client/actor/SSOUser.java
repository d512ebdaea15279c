/* Stand-in for the IDM single sign-on client (not served by any registry): a sign-in service, not rebuilt; only the members this project uses. */
package com.calbedor.idm.client.actor;

import java.util.Map;

/** A user as the sign-on server describes it. */
public class SSOUser {
    private final String userName;
    private final String nickName;
    private final String mail;
    private final Map<String, String> properties;

    public SSOUser(String userName, String nickName, String mail, Map<String, String> properties) {
        this.userName = userName;
        this.nickName = nickName;
        this.mail = mail;
        this.properties = properties;
    }

    public String getUserName() {
        return userName;
    }

    public String getNickName() {
        return nickName;
    }

    public String getMail() {
        return mail;
    }

    public String getProperty(String name) {
        return properties == null ? null : properties.get(name);
    }
}
