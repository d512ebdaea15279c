package net.taltevan.isone.modules.payment.applyimpl.encrypt.weixinpayutil.client;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WxRefundHelper {
	
	private static String mch_id ;
	private static String certPath ;
	
    private static String resContent = "" ;
    private static int responseCode = 0 ;
    
	public static SSLContext getSSLContext()throws Exception {
		
	        KeyStore keyStore  = KeyStore.getInstance("PKCS12");
	        FileInputStream instream = new FileInputStream(new File(certPath));
	        try {
	            keyStore.load(instream, mch_id.toCharArray());
	        } finally {
	            instream.close();
	        }

	        // The merchant id doubles as the keystore password
	        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
	        kmf.init(keyStore, mch_id.toCharArray());
	        
	        SecureRandom rand = new SecureRandom();
	        SSLContext ctx = SSLContext.getInstance("TLS");
	        ctx.init(kmf.getKeyManagers(),  null , rand);
	        return ctx ;
	
	}
	/**
	 * https post
	 * @param url
	 * @param postData
	 * @throws Exception
	 */
	public static void httpsPostMethod(String url , byte[] postData ) throws Exception {
        SSLContext sslContext = getSSLContext()  ;
        TenpayHttpClient httpClient = new TenpayHttpClient();
        httpClient.httpsPostMethod(url, postData, sslContext);
        resContent = httpClient.getResContent();
        responseCode = httpClient.getResponseCode();
    }
	public static void setMch_id(String id) {
		mch_id = id ;
	}
	public static void setCertPath(String certPath ) {
		WxRefundHelper.certPath = certPath ;
	}
	public static String getResContent() {
		return WxRefundHelper.resContent ;
	}
	public static int getResponseCode() {
		return WxRefundHelper.responseCode ;
	}
	  
}
