/* Stand-in for the China Resources Bank netpay client (not served by Maven Central): only the members this project calls. */
package com.crbank.netpay.query;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.Collections;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.crbank.netpay.sign.NetpaySignature;

/**
 * XML messages to and from the bank carry an enveloped XML signature (RSA-SHA256): the sender
 * signs with its key file, the receiver checks with the sender's certificate (publicKeyPath).
 */
public class XmlSignSecurity {
    public String netPaySign(String xml, String encoding, String keyStoreType, String privateKeyPath, String privateKeyPwd, String publicKeyPath) throws Exception {
        Document doc = parse(xml, encoding);
        XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
        Reference ref = f.newReference("", f.newDigestMethod(DigestMethod.SHA256, null),
                Collections.singletonList(f.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
        SignedInfo si = f.newSignedInfo(f.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                f.newSignatureMethod(SignatureMethod.RSA_SHA256, null), Collections.singletonList(ref));
        f.newXMLSignature(si, null).sign(new DOMSignContext(NetpaySignature.loadPrivateKey(keyStoreType, privateKeyPath, privateKeyPwd), doc.getDocumentElement()));
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, encoding);
        StringWriter out = new StringWriter();
        t.transform(new DOMSource(doc), new StreamResult(out));
        return out.toString();
    }

    public boolean netPayValidate(String xml, String encoding, String keyStoreType, String privateKeyPath, String privateKeyPwd, String publicKeyPath) {
        try {
            Document doc = parse(xml, encoding);
            NodeList nl = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
            if (nl.getLength() == 0) return false;
            DOMValidateContext ctx = new DOMValidateContext(NetpaySignature.loadPublicKey(publicKeyPath), nl.item(0));
            return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx).validate(ctx);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public String BSPaySign(String xml, String encoding, String keyStoreType, String privateKeyPath, String privateKeyPwd, String publicKeyPath) throws Exception {
        return netPaySign(xml, encoding, keyStoreType, privateKeyPath, privateKeyPwd, publicKeyPath);
    }

    public boolean BSValidate(String xml, String encoding, String keyStoreType, String privateKeyPath, String privateKeyPwd, String publicKeyPath) {
        return netPayValidate(xml, encoding, keyStoreType, privateKeyPath, privateKeyPwd, publicKeyPath);
    }

    private static Document parse(String xml, String encoding) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.trim().getBytes(encoding)));
    }
}
