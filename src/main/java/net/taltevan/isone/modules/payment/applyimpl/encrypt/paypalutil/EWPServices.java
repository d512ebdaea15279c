/*
 * Turns button data into an HTML form holding a signed-then-encrypted PKCS#7 blob. encryptButton
 * loads the merchant key and certificate from a PKCS#12 file and the recipient certificate from a
 * separate file. It then signs the data with ECCryptoLocalProcessor.buildSignedData, wraps the
 * result with envelope, and puts the PEM-armoured envelope into a hidden form field. Both files
 * are read from disk on every call, and a fresh content key and IV are generated each time.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.paypalutil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import net.taltevan.isone.modules.payment.applyimpl.encrypt.eciticutil.ECCryptoLocalProcessor;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * PayPal加密网站付款（EWP）按钮：按钮数据先用商户证书签名（PKCS#7 SignedData），
 * 再用PayPal公钥证书加密（PKCS#7 EnvelopedData，DES-EDE3-CBC），生成提交表单
 */
public class EWPServices {

    /**
     * Object identifier of the 3DES CBC content cipher, written into the envelope together with
     * the IV.
     */
    private static final ASN1ObjectIdentifier DES_EDE3_CBC = new ASN1ObjectIdentifier("1.2.840.113549.3.7");

    /**
     * @param data 按钮数据（k=v，每行一项）
     * @param keyPath 商户的PKCS#12证书文件
     * @param keyPass 证书文件口令
     * @param paypalCertPath PayPal公钥证书文件
     * @param url 表单提交地址
     */
    public String encryptButton(byte[] data, String keyPath, String keyPass, String paypalCertPath, String url) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(keyPath);
        try {
            // keyPass opens the file, and the same value later unlocks the private key entry.
            ks.load(in, keyPass.toCharArray());
        } finally {
            in.close();
        }
        PrivateKey key = null;
        X509Certificate cert = null;
        // The first alias holding a key entry supplies both the key and the certificate;
        // certificate-only entries are skipped.
        for (Enumeration<String> aliases = ks.aliases(); aliases.hasMoreElements(); ) {
            String alias = aliases.nextElement();
            if (ks.isKeyEntry(alias)) {
                key = (PrivateKey) ks.getKey(alias, keyPass.toCharArray());
                cert = (X509Certificate) ks.getCertificate(alias);
                break;
            }
        }
        // A file with no key entry fails here rather than later during signing.
        if (key == null || cert == null) {
            throw new Exception("证书文件中没有私钥:" + keyPath);
        }
        X509Certificate paypalCert;
        in = new FileInputStream(paypalCertPath);
        try {
            // CertificateFactory accepts both DER and PEM text in the recipient file.
            paypalCert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        } finally {
            in.close();
        }

        // Signing comes first, so the encrypted payload is the whole signed structure, including
        // the merchant certificate.
        byte[] signed = ECCryptoLocalProcessor.buildSignedData(data, key, cert);
        byte[] enveloped = envelope(signed, paypalCert);
        // encodeBase64Chunked breaks lines at 76 characters and ends with CRLF, so the END line
        // starts on its own line.
        String encrypted = "-----BEGIN PKCS7-----\n" + new String(Base64.encodeBase64Chunked(enveloped), "US-ASCII")
                + "-----END PKCS7-----";

        StringBuilder html = new StringBuilder();
        html.append("<form name='payOrderForm' id='payOrderForm' method='post' action='").append(url).append("'>");
        html.append("<input type='hidden' name='cmd' value='_s-xclick'>");
        // The armoured value contains only Base64 characters, dashes, letters and line breaks, so
        // it fits inside the single-quoted attribute.
        html.append("<input type='hidden' name='encrypted' value='").append(encrypted).append("'>");
        html.append("<input type='submit' value=''>");
        html.append("</form>");
        return html.toString();
    }

    /**
     * DER编码的PKCS#7 EnvelopedData：内容用随机3DES密钥加密，密钥用接收方证书的RSA公钥加密
     */
    static byte[] envelope(byte[] content, X509Certificate recipient) throws Exception {
        // A fresh random 3DES key per call; 168 is the effective key size, stored as 24 bytes.
        KeyGenerator kg = KeyGenerator.getInstance("DESede");
        kg.init(168);
        SecretKey cek = kg.generateKey();
        // The 8-byte IV matches the DES block size and is written into the algorithm parameters so
        // the content can be decrypted.
        byte[] iv = new byte[8];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, cek, new IvParameterSpec(iv));
        // PKCS5 padding adds 1 to 8 bytes, so 100 bytes of content become 104.
        byte[] encryptedContent = cipher.doFinal(content);

        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, recipient.getPublicKey());
        // Only the 24 key bytes are RSA-encrypted, so the RSA key size does not limit the content
        // size.
        byte[] encryptedKey = rsa.doFinal(cek.getEncoded());

        ASN1EncodableVector recipientInfo = new ASN1EncodableVector();
        // RecipientInfo version 0, identified by the issuer and serial of the recipient
        // certificate.
        recipientInfo.add(new ASN1Integer(0));
        recipientInfo.add(new IssuerAndSerialNumber(X500Name.getInstance(recipient.getIssuerX500Principal().getEncoded()),
                recipient.getSerialNumber()));
        recipientInfo.add(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE));
        recipientInfo.add(new DEROctetString(encryptedKey));

        ASN1EncodableVector encryptedContentInfo = new ASN1EncodableVector();
        // The encrypted payload is typed as plain data, although it holds the signed structure.
        encryptedContentInfo.add(PKCSObjectIdentifiers.data);
        encryptedContentInfo.add(new AlgorithmIdentifier(DES_EDE3_CBC, new DEROctetString(iv)));
        // Implicit [0] tag: this tag replaces the OCTET STRING tag on the encrypted bytes instead
        // of wrapping them.
        encryptedContentInfo.add(new DERTaggedObject(false, 0, new DEROctetString(encryptedContent)));

        ASN1EncodableVector envelopedData = new ASN1EncodableVector();
        // EnvelopedData version 0 with one recipient; no originator info or unprotected attributes
        // are added.
        envelopedData.add(new ASN1Integer(0));
        envelopedData.add(new DERSet(new ASN1Encodable[]{new DERSequence(recipientInfo)}));
        envelopedData.add(new DERSequence(encryptedContentInfo));

        // The outer ContentInfo marks the type as enveloped data; the result is DER bytes, ready
        // for Base64 armouring.
        return new ContentInfo(PKCSObjectIdentifiers.envelopedData, new DERSequence(envelopedData)).getEncoded(ASN1Encoding.DER);
    }
}
