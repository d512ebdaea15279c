/* Stand-in for the CPCN payment API (not served by Maven Central): only the members this project calls. */
package payment.api.tx;

import java.io.ByteArrayInputStream;
import java.security.Signature;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import payment.api.system.PaymentEnvironment;

/** Checks the gateway's signature over the decoded message, then reads its Head and Body fields. */
public abstract class TxBaseResponse {
    protected final Map<String, String> fields = new HashMap<String, String>();

    protected TxBaseResponse(String message, String signature) throws Exception {
        byte[] plain = Base64.decodeBase64(message);
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initVerify(PaymentEnvironment.verifyCertificate);
        s.update(plain);
        if (!s.verify(Hex.decodeHex(signature.trim().toCharArray()))) {
            throw new Exception("Gateway signature verification failed");
        }
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(plain));
        for (String part : new String[]{"Head", "Body"}) {
            NodeList list = doc.getElementsByTagName(part);
            if (list.getLength() == 0) continue;
            for (Node n = list.item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) fields.put(n.getNodeName(), n.getTextContent());
            }
        }
    }

    protected long getLong(String name) {
        String v = fields.get(name);
        return v == null || v.isEmpty() ? 0L : Long.parseLong(v.trim());
    }

    public String getCode() {
        return fields.get("Code");
    }

    public String getMessage() {
        return fields.get("Message");
    }
}
