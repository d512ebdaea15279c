/*
 * Declares the constants and message helpers shared by the UDB login code: SHA-1 digest, Base64
 * encoding and decoding, and encryption and decryption that use KEY as the key and DESINITVALUE as
 * the init value.
 */
package net.taltevan.thirdinterface.udb;

public interface IUdbService {

    public static final String	RETURN_SUCCESS									= "0";


    public static final String	PASSPORTLOGINRESPONSE							= "PassportLoginResponse";				

    public static final String SRCSSDEVICENO = "YOUR_SS_DEVICE_NO";
    public static final String KEY = "YOUR_3DES_KEY";
    public static final String DESINITVALUE = "12345678";
    public static final String UDB_USER_DEFAULT_PASSWORD ="YOUR_DEFAULT_PASSWORD";
    public static final String  ISUDBUPDATE	  = "isUdbUpdate";
    /**
     * Status value that UdbUtil compares with the account's UserIDSsStatus and writes back when
     * they differ.
     */
    public static final String USED = "2";


        /**
         * Alias of DESINITVALUE, so both names always hold the same value.
         */
        public static final String VECTOR = DESINITVALUE;
        public byte[] sha1Digest(byte[] src);
        public String base64Encode(byte[] src);
        public String buildDigest(String srcString) throws Exception;
    public String buildEncryptString(String desInitValue, String srcString, String key,  String digest) throws Exception;

    public String getDecryptString(String desInitValue,  String response, String key) throws Exception;


	public  byte[] base64DecodeToBytes(String src);


    public  String buildAuthenticator(String srcString) throws Exception;

}
