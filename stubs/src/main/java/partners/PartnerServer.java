/*
 * Stand-in for the partner servers that the integrations call (no registry serves them): one small HTTP server on
 * 127.0.0.1:9090 (system property partners.port) with one path prefix per partner: /angjie (AngJie ERP web service),
 * /taifu (Taifu card and ERP stock web service), /zte (ZTE order API), /jd (JD open API), /taobao (Taobao TOP),
 * /suning (Suning open API), /dss (DSS analytics), /is1pay (is1pay billing, always unpaid), /qq (QQ login),
 * /kaixin (Kaixin login), /livecontacts (Windows Live Contacts), /usercentre (the user centre's members and accounts),
 * /ucenter (Discuz UCenter), /esb (CRC ESB: CRV member cards, points and coupons), /hrt (Huarun Tong refunds),
 * /kuaidi100 (kuaidi100 parcel tracking: verify code image and waybill query), /onecard (one-card RedFlag web service),
 * /im (IM server online check), /gh (GH cinemas' booking server),
 * /gewara (Gewara movies). Each keeps in memory what it is sent and answers from it.
 */
package partners;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class PartnerServer {

    public static void main(String[] args) throws Exception {
        start(Integer.getInteger("partners.port", 9090));
        System.out.println("Partner stand-ins listening on 127.0.0.1:" + Integer.getInteger("partners.port", 9090));
    }

    /** Starts the server with every partner's handler; stop it with stop(0). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/angjie/", new AngJieErp());
        server.createContext("/taifu/", new TaifuCardService());
        server.createContext("/zte/", new ZteApi());
        server.createContext("/jd/", new JdOpenApi());
        server.createContext("/taobao/", new TaobaoTop());
        server.createContext("/suning/", new SuningOpenApi());
        server.createContext("/dss/", new Dss());
        server.createContext("/is1pay/", new Is1PayBilling());
        server.createContext("/qq/", new QqConnect());
        server.createContext("/kaixin/", new KaixinOAuth());
        server.createContext("/livecontacts/", new LiveContacts());
        server.createContext("/usercentre/", new UserCentre());
        server.createContext("/ucenter/", new UCenter());
        server.createContext("/esb/", new CrcEsb());
        server.createContext("/hrt/", new HuarunTong());
        server.createContext("/kuaidi100/", new Kuaidi100());
        server.createContext("/onecard/", new RedFlagOneCard());
        server.createContext("/im/", new ImServer());
        server.createContext("/gh/", new GhCinema());
        server.createContext("/gewara/", new Gewara());
        server.start();
        return server;
    }

    /** A handler that answers each exchange with the text answer(...) gives; an exception answers 500. */
    abstract static class Handler implements HttpHandler {
        public void handle(HttpExchange ex) throws IOException {
            String reply;
            int status = 200;
            try {
                String body = read(ex.getRequestBody());
                reply = answer(ex, body);
                if (reply == null) {
                    status = 404;
                    reply = "no such call: " + ex.getRequestURI();
                }
            } catch (Exception e) {
                status = 500;
                reply = e.toString();
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", contentType() + ";charset=utf-8");
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }

        String contentType() {
            return "application/json";
        }

        /** The reply text, or null for a call this partner does not have. */
        abstract String answer(HttpExchange ex, String body) throws Exception;

        /** The path after the partner's prefix, e.g. "orders" for /jd/orders. */
        static String sub(HttpExchange ex) {
            String path = ex.getRequestURI().getPath();
            int i = path.indexOf('/', 1);
            return i < 0 ? "" : path.substring(i + 1);
        }
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The fields of a URL-encoded form body (and of the query string). */
    static Map<String, String> form(HttpExchange ex, String body) throws IOException {
        Map<String, String> map = new LinkedHashMap<String, String>();
        String query = ex.getRequestURI().getRawQuery();
        for (String text : new String[] {query, body}) {
            if (text == null || text.isEmpty()) {
                continue;
            }
            for (String pair : text.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    /** A SOAP request: the operation (the Body's first element) and its parameters by local name. */
    static class SoapCall {
        String operation;
        String namespace;
        Element element;
        Map<String, String> params = new LinkedHashMap<String, String>();

        SoapCall(String xml) throws Exception {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            Element body = (Element) doc.getElementsByTagNameNS("*", "Body").item(0);
            Element op = firstElement(body);
            element = op;
            operation = op.getLocalName();
            namespace = op.getNamespaceURI();
            for (Node n = op.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    params.put(n.getLocalName(), n.getTextContent());
                }
            }
        }

        /** The reply envelope of a document/literal call with no return value: the given XML in the response element. */
        String replyXml(String outs) {
            return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                    + "<soap:Body><" + operation + "Response xmlns=\"" + namespace + "\">" + outs + "</" + operation + "Response></soap:Body></soap:Envelope>";
        }

        static Element firstElement(Element parent) {
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    return (Element) n;
                }
            }
            throw new IllegalArgumentException("empty SOAP body");
        }

        String get(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }

        /**
         * The reply envelope: the return value first, then each output parameter, all as xsd:string in the
         * operation's namespace (none for an RPC call with no namespace).
         */
        String reply(String returnValue, Object... outs) {
            String ns = namespace == null ? "" : namespace;
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope"
                    + " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
                    + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soap:Body>");
            sb.append('<').append(operation).append("Response xmlns=\"").append(ns).append("\">");
            element(sb, operation + "Result", returnValue);
            for (int i = 0; i + 1 < outs.length; i += 2) {
                element(sb, (String) outs[i], outs[i + 1] == null ? "" : outs[i + 1].toString());
            }
            return sb.append("</").append(operation).append("Response></soap:Body></soap:Envelope>").toString();
        }

        private static void element(StringBuilder sb, String name, String text) {
            sb.append('<').append(name).append(" xsi:type=\"xsd:string\">").append(text.replace("&", "&amp;").replace("<", "&lt;")
                    .replace(">", "&gt;")).append("</").append(name).append('>');
        }
    }
}
