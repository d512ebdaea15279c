/*
 * Implements the UDB message helpers using SHA-1 from java.security and Base64 from commons-codec,
 * and leaves encryption to a DESHandler built with a key from getKey and an init value from
 * HexUtils.strToByte. Digest and authenticator inputs have their '$' separators removed before
 * hashing. Base64 text is converted to and from bytes as ISO-8859-1.
 */
package net.taltevan.thirdinterface.udb.impl;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.thirdinterface.IsoneThirdInterfacesEngine;
import net.taltevan.thirdinterface.udb.DESHandler;
import net.taltevan.thirdinterface.udb.HexUtils;
import net.taltevan.thirdinterface.udb.IUdbService;

import org.apache.commons.codec.binary.Base64;

/**
 * UdbService提供第三方客户端和UDB通信涉及到的各种用于各种消息摘要和加密解密的消息处理方法
 */

public   class NormalUdbService implements IUdbService {


    IPigeonEngine pigeon;


    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    @Override
    public  byte[] sha1Digest(byte[] src){
        // Returns null instead of throwing when the SHA-1 algorithm cannot be obtained.
        byte[] result=null;
        try {
            MessageDigest alg;
            alg = MessageDigest.getInstance("SHA-1");
            alg.update(src);
            result=alg.digest();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public String base64Encode(byte[] src) {
        try {
            return new String(Base64.encodeBase64(src),"ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public  String buildDigest( String srcString) throws Exception {
        // Stripping the '$' separators means "a$b" and "ab" give the same digest. Hashing goes
        // through the engine's shared udbService rather than this instance, and getBytes uses the
        // platform default charset.
        String[] data=srcString.split("\\$");
        String digestSrcString="";
        for(int i=0;i<data.length;i++)
            digestSrcString += data[i];

        return base64Encode(IsoneThirdInterfacesEngine.udbService.sha1Digest(digestSrcString.getBytes()));
    }

    @Override
    public  String buildEncryptString(String  desInitValue, String  srcString, String threedesKey,String  digest) throws Exception {
        DESHandler desHandler   = new DESHandler();
        desHandler.setKey(desHandler.getKey(threedesKey));
        desHandler.setDesInitValue(HexUtils.strToByte(desInitValue));
        // The plaintext is srcString$digest; the cipher bytes are then Base64 encoded.
        return base64Encode(desHandler.encrypt((srcString+"$"+digest).getBytes()));
    }

    @Override
    public  String getDecryptString(String desInitValue, String encryptString, String threedesKey) throws Exception {
        DESHandler desHandler  = new DESHandler();
        desHandler.setKey(desHandler.getKey(threedesKey));
        desHandler.setDesInitValue(HexUtils.strToByte(desInitValue));
        byte[] inputbyte = desHandler.decrypt(base64DecodeToBytes(encryptString));
        // The plaintext bytes become text in the platform default charset, the counterpart of
        // getBytes in buildEncryptString.
        return new String(inputbyte);
    }

    @Override
    public byte[] base64DecodeToBytes(String src) {
        try {
            return Base64.decodeBase64(src.getBytes("ISO-8859-1"));
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public  String buildAuthenticator(String srcString) throws Exception {
        String funcName = "buildAuthenticator";
        String[] data=srcString.split("\\$");
        String digestSrcString="";
        for(int i=0;i<data.length;i++)
            digestSrcString += data[i];
        DESHandler desHandler   = new DESHandler();
        desHandler.setKey(desHandler.getKey(IUdbService.KEY));
        desHandler.setDesInitValue(HexUtils.strToByte(IUdbService.DESINITVALUE));
        return base64Encode(desHandler.encrypt(sha1Digest(digestSrcString.getBytes())));
    }





}
