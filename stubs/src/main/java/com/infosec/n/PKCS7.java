/* Stand-in for the Infosec NetSign client (not served by Maven Central): only the members this project calls. */
package com.infosec.n;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/** PKCS#7 SignedData (RSA), attached or detached, built and checked with bouncycastle's ASN.1 classes. */
public class PKCS7 {
    /** The DER SignedData of data with one SHA1withRSA signer; the content is included when attached. */
    public static byte[] sign(byte[] data, PrivateKey key, X509Certificate cert, boolean attached) throws Exception {
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(key);
        s.update(data);
        AlgorithmIdentifier digest = new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, DERNull.INSTANCE);
        SignerInfo signer = new SignerInfo(new ASN1Integer(1),
                new IssuerAndSerialNumber(X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()), cert.getSerialNumber()),
                digest, null, new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
                new DEROctetString(s.sign()), null);
        SignedData sd = new SignedData(new ASN1Integer(1), new DERSet(digest),
                new ContentInfo(PKCSObjectIdentifiers.data, attached ? new DEROctetString(data) : null),
                new DERSet(ASN1Primitive.fromByteArray(cert.getEncoded())), null, new DERSet(signer));
        return new ContentInfo(PKCSObjectIdentifiers.signedData, sd).getEncoded(ASN1Encoding.DER);
    }

    /** The signed content (the given data when detached) and the signer's certificate, once checked. */
    public static Object[] verify(byte[] p7, byte[] detachedData) throws Exception {
        SignedData sd = SignedData.getInstance(ContentInfo.getInstance(ASN1Primitive.fromByteArray(p7)).getContent());
        byte[] data = detachedData;
        if (data == null) data = ((ASN1OctetString) sd.getContentInfo().getContent()).getOctets();
        SignerInfo signer = SignerInfo.getInstance(sd.getSignerInfos().getObjectAt(0));
        IssuerAndSerialNumber id = signer.getIssuerAndSerialNumber();
        X509Certificate cert = null;
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        for (Enumeration<?> e = sd.getCertificates().getObjects(); e.hasMoreElements(); ) {
            X509Certificate c = (X509Certificate) cf.generateCertificate(
                    new ByteArrayInputStream(((ASN1Encodable) e.nextElement()).toASN1Primitive().getEncoded()));
            if (c.getSerialNumber().equals(id.getCertificateSerialNumber().getValue())) cert = c;
        }
        if (cert == null) throw new Exception("signer certificate not found");
        String digestName = digestName(signer.getDigestAlgorithm().getAlgorithm().getId());
        Signature s = Signature.getInstance(digestName.replace("-", "") + "withRSA");
        s.initVerify(cert);
        ASN1Set attrs = signer.getAuthenticatedAttributes();
        if (attrs == null) {
            s.update(data);
        } else {
            byte[] expected = null;
            for (Enumeration<?> e = attrs.getObjects(); e.hasMoreElements(); ) {
                Attribute a = Attribute.getInstance(e.nextElement());
                if (a.getAttrType().equals(PKCSObjectIdentifiers.pkcs_9_at_messageDigest)) {
                    expected = ((ASN1OctetString) a.getAttrValues().getObjectAt(0)).getOctets();
                }
            }
            if (!Arrays.equals(expected, MessageDigest.getInstance(digestName).digest(data))) {
                throw new Exception("content digest does not match");
            }
            s.update(attrs.getEncoded(ASN1Encoding.DER));
        }
        if (!s.verify(signer.getEncryptedDigest().getOctets())) throw new Exception("signature does not verify");
        return new Object[]{data, cert};
    }

    private static String digestName(String oid) throws Exception {
        if (oid.equals("1.3.14.3.2.26")) return "SHA-1";
        if (oid.equals("2.16.840.1.101.3.4.2.1")) return "SHA-256";
        if (oid.equals("1.2.840.113549.2.5")) return "MD5";
        throw new Exception("unsupported digest " + oid);
    }

    /** The subject DN in the certificate's own order, e.g. C=CN,O=...,CN=... */
    public static String subject(X509Certificate cert) {
        return X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()).toString();
    }
}
