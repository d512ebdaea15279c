package net.taltevan.isone.modules.sms.impl.ctc;

import java.net.URL;

import javax.xml.namespace.QName;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringEscapeUtils;

/**
 * Client of the CTC XML SMS web service (ISmsService4XML): each request is an XML message with
 * the account and the MD5 of the password, sent to the interface URL; the reply is the service's
 * XML text, read by ParseMsgXML or XMLUtil.
 */
public class WebServiceXmlUtil {
    private static final String NS = "http://service.sms/";

    /**
     * Lower-case MD5 hex of the text.
     */
    public static String MD5Encode(String origin) {
        return DigestUtils.md5Hex(origin);
    }

    public String sendSms(String account, String password, String phones, String content, String subcode,
            String url) throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><message>" + login(account, password)
                + "<msgid></msgid><phones>" + escape(phones) + "</phones><content>" + escape(content)
                + "</content><subcode>" + escape(subcode) + "</subcode><sendtime></sendtime></message>";
        return call(url, "submit", xml);
    }

    public String getBalance(String account, String password, String url) throws Exception {
        return call(url, "balance", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><message>" + login(account, password) + "</message>");
    }

    /**
     * Incoming messages: &lt;response&gt;&lt;result&gt;..&lt;/result&gt;&lt;sms&gt;&lt;phone/&gt;&lt;content/&gt;&lt;delivertime/&gt;&lt;/sms&gt;...
     */
    public String getSms(String account, String password, String url) throws Exception {
        return call(url, "deliver", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><message>" + login(account, password) + "</message>");
    }

    private static String login(String account, String password) {
        return "<account>" + escape(account) + "</account><password>" + MD5Encode(password) + "</password>";
    }

    private static String escape(String value) {
        return value == null ? "" : StringEscapeUtils.escapeXml(value);
    }

    private static String call(String url, String op, String xml) throws Exception {
        Call call = (Call) new Service().createCall();
        call.setTargetEndpointAddress(new URL(url));
        call.setOperationName(new QName(NS, op));
        return (String) call.invoke(new Object[] { xml });
    }
}
