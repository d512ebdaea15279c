/* Stand-in for the China Telecom UDB client (not served by Maven Central): only the members this project calls. */
package cn.eshore.udb.client.qg;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.chinatelecom.udb.AccountInfoCheckRequest;
import com.chinatelecom.udb.AccountInfoCheckResponse;
import com.chinatelecom.udb.AccountInfoCheckResult;
import com.chinatelecom.udb.AccountSsStatusRefreshRequest;

/**
 * SOAP 1.1 calls to the UDB service: the request bean's properties go out as elements named after
 * them (first letter upper case), and the result element's children are read back the same way.
 */
public class UdbCommonService {
    private static final String NS = "http://udb.chinatelecom.com";
    private final String url;

    UdbCommonService(String url) {
        this.url = url;
    }

    public AccountInfoCheckResponse accountInfoCheck(AccountInfoCheckRequest req) throws Exception {
        Document doc = call("accountInfoCheck", req);
        AccountInfoCheckResult result = new AccountInfoCheckResult();
        NodeList nl = doc.getElementsByTagNameNS("*", "AccountInfoCheckResult");
        if (nl.getLength() == 0) throw new Exception("UDB answer holds no AccountInfoCheckResult");
        read((Element) nl.item(0), result);
        AccountInfoCheckResponse resp = new AccountInfoCheckResponse();
        resp.setAccountInfoCheckResult(result);
        return resp;
    }

    public void accountSsStatusRefresh(AccountSsStatusRefreshRequest req) throws Exception {
        call("accountSsStatusRefresh", req);
    }

    private Document call(String operation, Object req) throws Exception {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>")
                .append('<').append(operation).append(" xmlns=\"").append(NS).append("\"><")
                .append(req.getClass().getSimpleName()).append('>');
        for (PropertyDescriptor pd : Introspector.getBeanInfo(req.getClass(), Object.class).getPropertyDescriptors()) {
            Object v = pd.getReadMethod().invoke(req);
            if (v == null) continue;
            String name = Character.toUpperCase(pd.getName().charAt(0)) + pd.getName().substring(1);
            sb.append('<').append(name).append('>')
              .append(v.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
              .append("</").append(name).append('>');
        }
        sb.append("</").append(req.getClass().getSimpleName()).append("></").append(operation).append("></soapenv:Body></soapenv:Envelope>");
        byte[] answer;
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpPost post = new HttpPost(url);
            post.setHeader("SOAPAction", "\"" + operation + "\"");
            post.setEntity(new StringEntity(sb.toString(), ContentType.create("text/xml", "UTF-8")));
            HttpResponse resp = client.execute(post);
            answer = EntityUtils.toByteArray(resp.getEntity());
        }
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(answer));
        NodeList fault = doc.getElementsByTagNameNS("*", "Fault");
        if (fault.getLength() > 0) throw new Exception("UDB fault: " + fault.item(0).getTextContent());
        return doc;
    }

    private static void read(Element e, Object bean) throws Exception {
        for (PropertyDescriptor pd : Introspector.getBeanInfo(bean.getClass(), Object.class).getPropertyDescriptors()) {
            String name = Character.toUpperCase(pd.getName().charAt(0)) + pd.getName().substring(1);
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && name.equalsIgnoreCase(n.getLocalName())) {
                    String v = n.getTextContent().trim();
                    pd.getWriteMethod().invoke(bean, pd.getPropertyType() == int.class ? (Object) Integer.valueOf(v) : v);
                }
            }
        }
    }
}
