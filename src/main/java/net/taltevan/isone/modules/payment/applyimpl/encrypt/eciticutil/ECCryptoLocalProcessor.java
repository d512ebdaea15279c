/*
 * Signs and verifies messages as Base64 PKCS#7 SignedData with one SHA1withRSA signer, using key
 * material given as Base64 or PEM text through the setters. sign parses signerCertificate and
 * signerPrivateKey on each call and wraps the GBK bytes of the text with buildSignedData. verify
 * decodes a message, finds the signer's certificate inside it, checks that certificate against
 * trustedCertificate, then checks the signature and returns the embedded content. buildSignedData
 * is static and also builds the signed layer for EWPServices.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.eciticutil;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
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

/**
 * 中信银行报文签名与验签：PKCS#7 SignedData（SHA1withRSA，含原文和签名证书），Base64编码。
 * 证书为Base64的DER（可带PEM头尾），私钥为Base64的PKCS#8，设置了口令时为加密的PKCS#8。
 */
public class ECCryptoLocalProcessor {

    /**
     * Used only to encode the text in sign; verify returns the content bytes without decoding
     * them.
     */
    private static final String CHARSET = "GBK";

    /**
     * Certificate and key texts are kept as given and parsed again on every call; a field read
     * before its setter is called is null, and decodePem then throws.
     */
    private String signerCertificate;
    private String signerPrivateKey;
    /**
     * A null or empty value means signerPrivateKey is an unencrypted PKCS#8 key.
     */
    private String signerPwd;
    private String trustedCertificate;

    public void setSignerCertificate(String signerCertificate) {
        this.signerCertificate = signerCertificate;
    }

    public void setSignerPrivateKey(String signerPrivateKey) {
        this.signerPrivateKey = signerPrivateKey;
    }

    public void setSignerPwd(String signerPwd) {
        this.signerPwd = signerPwd;
    }

    public void setTrustedCertificate(String trustedCertificate) {
        this.trustedCertificate = trustedCertificate;
    }

    /**
     * 对原文签名，返回Base64编码的PKCS#7签名报文
     */
    public byte[] sign(String source) throws Exception {
        // A malformed certificate or key text throws here, before any signing.
        X509Certificate cert = toCertificate(signerCertificate);
        PrivateKey key = toPrivateKey(signerPrivateKey, signerPwd);
        byte[] signed = buildSignedData(source.getBytes(CHARSET), key, cert);
        // Returns Base64 ASCII bytes, not a String, without line breaks.
        return Base64.encodeBase64(signed);
    }

    /**
     * 验证Base64编码的PKCS#7签名报文：签名须正确，签名证书须为信任证书或由其签发；返回原文。
     * 验证不通过时抛出异常。
     */
    public byte[] verify(String signedMessage) throws Exception {
        // A null or blank trust text is refused before the message is read.
        if (trustedCertificate == null || trustedCertificate.trim().length() == 0) {
            throw new Exception("未设置信任证书");
        }
        X509Certificate trusted = toCertificate(trustedCertificate);
        // Surrounding whitespace is trimmed before Base64 decoding.
        ContentInfo contentInfo = ContentInfo.getInstance(ASN1Primitive.fromByteArray(Base64.decodeBase64(signedMessage.trim())));
        SignedData sd = SignedData.getInstance(contentInfo.getContent());
        // The content must be embedded in the message; without it this line throws.
        byte[] content = ((ASN1OctetString) sd.getContentInfo().getContent()).getOctets();
        // Only the first signer entry is checked.
        SignerInfo signer = SignerInfo.getInstance(sd.getSignerInfos().getObjectAt(0));
        // The signer certificate comes from the message's own certificate set, matched on the
        // serial number in the signer entry.
        X509Certificate cert = findCertificate(sd, signer.getIssuerAndSerialNumber());
        if (cert == null) {
            throw new Exception("签名报文中没有签名证书");
        }
        // If the embedded certificate equals the trust certificate, the issuer check is skipped;
        // otherwise the embedded certificate must be signed directly by the trust certificate,
        // with no longer chain.
        if (!cert.equals(trusted)) {
            cert.verify(trusted.getPublicKey());
        }
        // A certificate that is expired or not yet valid by the current clock throws.
        cert.checkValidity();
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initVerify(cert.getPublicKey());
        // With signed attributes, the signature covers their DER encoding, and the content is tied
        // in through the messageDigest attribute compared first.
        if (signer.getAuthenticatedAttributes() != null) {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(content);
            // The whole SHA-1 digest must match the attribute value.
            if (!MessageDigest.isEqual(digest, messageDigest(signer))) {
                throw new Exception("签名报文摘要不符");
            }
            s.update(signer.getAuthenticatedAttributes().getEncoded(ASN1Encoding.DER));
        } else {
            // Without attributes the signature is over the content bytes themselves, which is the
            // form buildSignedData produces.
            s.update(content);
        }
        // Any failed check is an exception, so a normal return means every check passed.
        if (!s.verify(signer.getEncryptedDigest().getOctets())) {
            throw new Exception("签名验证不通过");
        }
        return content;
    }

    /**
     * DER编码的PKCS#7 SignedData：一个SHA1withRSA签名者，含原文和签名证书
     */
    public static byte[] buildSignedData(byte[] data, PrivateKey key, X509Certificate cert) throws Exception {
        // The signature is over the raw data, since no signed attributes are added.
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(key);
        s.update(data);
        // One SHA-1 identifier with NULL parameters, used both in the digest set and in the signer
        // entry.
        AlgorithmIdentifier digest = new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, DERNull.INSTANCE);
        // Version 1 signer identified by issuer and serial; the two nulls are the absent signed
        // and unsigned attribute sets.
        SignerInfo signer = new SignerInfo(new ASN1Integer(1),
                new IssuerAndSerialNumber(X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()), cert.getSerialNumber()),
                digest, null, new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
                new DEROctetString(s.sign()), null);
        // The content is embedded and the single signer certificate is included, so verify can
        // find it; the null is the absent CRL set.
        SignedData sd = new SignedData(new ASN1Integer(1), new DERSet(digest),
                new ContentInfo(PKCSObjectIdentifiers.data, new DEROctetString(data)),
                new DERSet(ASN1Primitive.fromByteArray(cert.getEncoded())), null, new DERSet(signer));
        // The outer ContentInfo marks the type as signed data; the result is DER bytes, and Base64
        // is left to the caller.
        return new ContentInfo(PKCSObjectIdentifiers.signedData, sd).getEncoded(ASN1Encoding.DER);
    }

    /**
     * Returns the first value of the messageDigest attribute, and throws when there is none.
     */
    private static byte[] messageDigest(SignerInfo signer) throws Exception {
        for (Enumeration<?> e = signer.getAuthenticatedAttributes().getObjects(); e.hasMoreElements(); ) {
            Attribute attr = Attribute.getInstance(e.nextElement());
            if (PKCSObjectIdentifiers.pkcs_9_at_messageDigest.equals(attr.getAttrType())) {
                return ASN1OctetString.getInstance(attr.getAttrValues().getObjectAt(0)).getOctets();
            }
        }
        throw new Exception("签名报文缺少摘要属性");
    }

    /**
     * Returns null when the message has no certificate set or no serial matches.
     */
    private static X509Certificate findCertificate(SignedData sd, IssuerAndSerialNumber id) throws Exception {
        if (sd.getCertificates() == null) {
            return null;
        }
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        for (Enumeration<?> e = sd.getCertificates().getObjects(); e.hasMoreElements(); ) {
            X509Certificate c = (X509Certificate) cf.generateCertificate(
                    new ByteArrayInputStream(((ASN1Encodable) e.nextElement()).toASN1Primitive().getEncoded()));
            if (c.getSerialNumber().equals(id.getCertificateSerialNumber().getValue())) {
                return c;
            }
        }
        return null;
    }

    private static byte[] decodePem(String text) {
        // Removes any BEGIN/END armour lines and all whitespace, so plain Base64, wrapped Base64
        // and PEM decode the same way.
        String body = text.replaceAll("-----(BEGIN|END)[^-]*-----", "").replaceAll("\\s", "");
        return Base64.decodeBase64(body);
    }

    /**
     * Parses the DER bytes from decodePem; the same method serves the signer and trust certificate
     * texts.
     */
    static X509Certificate toCertificate(String text) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(decodePem(text)));
    }

    static PrivateKey toPrivateKey(String text, String pwd) throws Exception {
        byte[] der = decodePem(text);
        PKCS8EncodedKeySpec spec;
        // Unencrypted key: the decoded bytes are used as the PKCS#8 structure directly.
        if (pwd == null || pwd.length() == 0) {
            spec = new PKCS8EncodedKeySpec(der);
        } else {
            EncryptedPrivateKeyInfo epki = new EncryptedPrivateKeyInfo(der);
            // PBES2的具体算法名（如PBEWithHmacSHA256AndAES_256）由其参数给出
            String alg = epki.getAlgName();
            // Either spelling of that scheme name is checked; other schemes keep getAlgName as
            // both the cipher name and the key factory name.
            if ("PBES2".equals(alg) || "1.2.840.113549.1.5.13".equals(alg)) {
                alg = epki.getAlgParameters().toString();
            }
            Cipher cipher = Cipher.getInstance(alg);
            // The same name selects both the key factory and the cipher, and the stored parameters
            // supply salt and iteration settings.
            cipher.init(Cipher.DECRYPT_MODE,
                    SecretKeyFactory.getInstance(alg).generateSecret(new PBEKeySpec(pwd.toCharArray())),
                    epki.getAlgParameters());
            // The decrypted bytes become the PKCS#8 spec that is handed to the RSA key factory.
            spec = epki.getKeySpec(cipher);
        }
        // Only RSA keys are accepted, matching the SHA1withRSA signatures.
        return KeyFactory.getInstance("RSA").generatePrivate(spec);
    }
}
