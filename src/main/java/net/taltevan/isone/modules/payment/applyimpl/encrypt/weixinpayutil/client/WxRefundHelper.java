/*
 * Builds a TLS client context from a PKCS12 certificate file and sends an HTTPS POST through
 * TenpayHttpClient, keeping every input and result in per-thread slots. On the same thread,
 * callers must call setMch_id and setCertPath first, then httpsPostMethod, then read getResContent
 * and getResponseCode. Because the values are ThreadLocal, requests running on different threads
 * do not see each other's merchant, certificate or response.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.weixinpayutil.client;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WxRefundHelper {
	
	// Each refund's thread keeps its own merchant, certificate and response.
	private static final ThreadLocal<String> mch_id = new ThreadLocal<String>();
	private static final ThreadLocal<String> certPath = new ThreadLocal<String>();
	
    /**
     * Before any post on a thread, the getters return these initial values: an empty string and 0.
     */
    private static final ThreadLocal<String> resContent = ThreadLocal.withInitial(() -> "");
    private static final ThreadLocal<Integer> responseCode = ThreadLocal.withInitial(() -> 0);
    
	public static SSLContext getSSLContext()throws Exception {
		
	        KeyStore keyStore  = KeyStore.getInstance("PKCS12");
	        // The certificate path must already be set on this thread, because new File throws
	        // NullPointerException for a null path.
	        FileInputStream instream = new FileInputStream(new File(certPath.get()));
	        try {
	            keyStore.load(instream, mch_id.get().toCharArray());
	        } finally {
	            // Closing in finally releases the file even when load fails, for example on a
	            // wrong password.
	            instream.close();
	        }

	        // The merchant id doubles as the keystore password
	        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
	        kmf.init(keyStore, mch_id.get().toCharArray());
	        
	        SecureRandom rand = new SecureRandom();
	        SSLContext ctx = SSLContext.getInstance("TLS");
	        // Passing null trust managers makes the context use the platform's default trust
	        // managers to check the server certificate.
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
        // These values are stored only after the post returns; if it throws, the thread keeps the
        // results of its previous call.
        resContent.set(httpClient.getResContent());
        responseCode.set(httpClient.getResponseCode());
    }
	public static void setMch_id(String id) {
		mch_id.set(id);
	}
	public static void setCertPath(String certPath ) {
		WxRefundHelper.certPath.set(certPath);
	}
	public static String getResContent() {
		return WxRefundHelper.resContent.get();
	}
	public static int getResponseCode() {
		return WxRefundHelper.responseCode.get();
	}
	  
}
