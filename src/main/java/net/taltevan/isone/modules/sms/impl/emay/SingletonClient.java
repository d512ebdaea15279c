package net.taltevan.isone.modules.sms.impl.emay;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * One EMay client per serial number and session key, kept for the life of the program. The
 * session key is registered with the account password once (registEx) and then signs every call.
 * Calls go to the gateway's HTTP actions under the address in the system property
 * "emay.sdk.url", this machine when it is not set.
 */
public class SingletonClient {
    private static final Map<String, SingletonClient> CLIENTS = new HashMap<String, SingletonClient>();

    private final String serialNo;
    private final String key;

    private SingletonClient(String serialNo, String key) {
        this.serialNo = serialNo;
        this.key = key;
    }

    public static synchronized SingletonClient getClient(String softwareSerialNo, String key) {
        String id = softwareSerialNo + "\n" + key;
        SingletonClient client = CLIENTS.get(id);
        if (client == null) {
            client = new SingletonClient(softwareSerialNo, key);
            CLIENTS.put(id, client);
        }
        return client;
    }

    public int registEx(String password) {
        return EMaySDKHttpUtil.sendRequest(url("regist.action"), auth(password));
    }

    public int logout() {
        return EMaySDKHttpUtil.sendRequest(url("logout.action"), auth(key));
    }

    /**
     * Sends one text to all the numbers at once.
     */
    public int sendSMS(String[] mobiles, String content, int priority) {
        StringBuilder phones = new StringBuilder();
        for (String mobile : mobiles) {
            phones.append(phones.length() > 0 ? "," : "").append(mobile);
        }
        return EMaySDKHttpUtil.sendSMS(url("sendsms.action"), auth(key) + "&phone=" + encode(phones.toString())
                + "&message=" + encode(content) + "&smspriority=" + priority);
    }

    /**
     * The balance, or the negative error code when the query failed.
     */
    public double getBalance() {
        return Double.parseDouble(EMaySDKHttpUtil.getBalance(url("querybalance.action"), auth(key)));
    }

    public int chargeUp(String cardNo, String cardPass) {
        return EMaySDKHttpUtil.sendRequest(url("chargeup.action"),
                auth(key) + "&cardno=" + encode(cardNo) + "&cardpass=" + encode(cardPass));
    }

    public int registDetailInfo(String eName, String linkMan, String phoneNum, String mobile, String email,
            String fax, String address, String postcode) {
        return EMaySDKHttpUtil.sendRequest(url("registdetailinfo.action"), auth(key) + "&ename=" + encode(eName)
                + "&linkman=" + encode(linkMan) + "&phonenum=" + encode(phoneNum) + "&mobile=" + encode(mobile)
                + "&email=" + encode(email) + "&fax=" + encode(fax) + "&address=" + encode(address)
                + "&postcode=" + encode(postcode));
    }

    private String auth(String password) {
        return "cdkey=" + encode(serialNo) + "&password=" + encode(password);
    }

    private static String url(String action) {
        String base = System.getProperty("emay.sdk.url", "http://localhost/sdkproxy/");
        return base.endsWith("/") ? base + action : base + "/" + action;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
