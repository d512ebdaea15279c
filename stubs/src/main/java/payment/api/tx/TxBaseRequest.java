/* Stand-in for the CPCN payment API (not served by Maven Central): only the members this project calls. */
package payment.api.tx;

import java.security.Signature;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

import payment.api.system.PaymentEnvironment;

/** Builds the request XML, its Base64 message and its SHA1withRSA signature (hex). */
public abstract class TxBaseRequest {
    protected final Map<String, Object> head = new LinkedHashMap<String, Object>();
    protected final Map<String, Object> body = new LinkedHashMap<String, Object>();
    private String requestPlainText;
    private String requestMessage;
    private String requestSignature;

    protected TxBaseRequest(String txCode) {
        head.put("TxCode", txCode);
    }

    public void setInstitutionID(String institutionID) {
        head.put("InstitutionID", institutionID);
    }

    public void process() throws Exception {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Request version=\"2.0\">");
        append(sb, "Head", head);
        append(sb, "Body", body);
        requestPlainText = sb.append("</Request>").toString();
        byte[] plain = requestPlainText.getBytes("UTF-8");
        requestMessage = Base64.encodeBase64String(plain);
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(PaymentEnvironment.signKey);
        s.update(plain);
        requestSignature = Hex.encodeHexString(s.sign()).toUpperCase();
    }

    private static void append(StringBuilder sb, String name, Map<String, Object> fields) {
        sb.append('<').append(name).append('>');
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            String v = e.getValue() == null ? "" : e.getValue().toString();
            sb.append('<').append(e.getKey()).append('>')
              .append(v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
              .append("</").append(e.getKey()).append('>');
        }
        sb.append("</").append(name).append('>');
    }

    public String getRequestPlainText() {
        return requestPlainText;
    }

    public String getRequestMessage() {
        return requestMessage;
    }

    public String getRequestSignature() {
        return requestSignature;
    }
}
