/*
 * ICBC payment helpers. parseReturnDataResult maps child elements to their text for an XPath, and
 * getSubOrderInfo and getBankInfo supply fixed paths into B2CRes. saveTransTime and getTransTime
 * keep a transaction time per order in the pigeon content store, under the order number plus
 * "_transTimeKey". getSerialNumber turns a locked counter from getSerialAtom into a
 * seven-character serial. The remaining methods Base64-encode and decode data and read key or
 * certificate files into byte arrays.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.icbcutil;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class ICBCPayUtil {
	
	public static Map<String, String> getSubOrderInfo(String tranData) throws Exception {

		// When there are several subOrderInfo elements, their children share names, so the map
		// keeps only the last value for each name.
		String selectNodeName = "//B2CRes/orderInfo/subOrderInfoList/subOrderInfo/*";
		return parseReturnDataResult(tranData, selectNodeName);
	}
	
	public static Map<String, String> getBankInfo(String tranData) throws Exception {

		String selectNodeName = "//B2CRes/bank/*";
		return parseReturnDataResult(tranData, selectNodeName);
	}
	
	
	public static Map<String, String> parseReturnDataResult(String tranData, String selectNodeName) throws Exception {

		/**  *tranData为XML文档按需解析即可 */
		Map<String, String> resultMap = new HashMap<String, String>();
		if (StringUtils.isNotBlank(tranData)) {

			SAXReader reader = new SAXReader();
			// 禁止解析外部实体
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			ByteArrayInputStream input = new ByteArrayInputStream(tranData.getBytes());

			Document doc = reader.read(input);
			List<Node> nodeList = doc.selectNodes(selectNodeName);

			for (Node node : nodeList) {
				resultMap.put(node.getName(), node.getText());
			}
		}
		return resultMap;
	}
	
	public static void saveTransTime(String orderNo, String transTime) throws Exception {
		// If either argument is blank, nothing is saved.
		if (StringUtils.isBlank(orderNo) || StringUtils.isBlank(transTime)) {
			// 参数为空时不保存
		} else {
			String key = orderNo + "_transTimeKey";
			getPigeon().getFlexObjectFactory().saveContent(key, transTime);
		}
	}
	
	public static String getTransTime(String orderNo) throws Exception {
		// A blank order number returns "" without querying the store.
		if (StringUtils.isBlank(orderNo)) {
			return "";
		} else {
			String key = orderNo + "_transTimeKey";
			return getPigeon().getFlexObjectFactory().getContent(key);
		}
	} 
	
	public static String getSerialNumber() throws Exception {
		long serialNo = getSerialAtom();
		String serialNoStr = String.valueOf(serialNo);
		// A counter above seven digits is replaced by seven random digits, so 12345678 gives a
		// random string. A shorter value is padded with zeros, so 42 gives "0000042".
		if (serialNoStr.length() > 7) {
			serialNoStr = RandomStringUtils.randomNumeric(7);
		} else if (serialNoStr.length() < 7) {
			String prefix = "0000000".substring(0, 7 - serialNoStr.length());
			serialNoStr = prefix + serialNoStr;
		}
		return serialNoStr;
	}
	
	/**
	 * 原子操作生成流水号
	 * @return
	 * @throws Exception 
	 */
	private static long getSerialAtom() throws Exception {
		String atomId = getSerialAtomId();
		getPigeon().getLock().Lock(atomId);
		try {
			Long value = getPigeon().getAtom().get(atomId);
			// The first call creates the counter at 0 and returns 0. Later calls increment it
			// through greaterAndInc and read it back while still holding the lock, so each caller
			// gets the value its own call produced.
			if (value == null) {
				getPigeon().getAtom().createAndSet(atomId, 0);
			} else {
				getPigeon().getAtom().greaterAndInc(atomId, 0, 1);
			}
			return getPigeon().getAtom().get(atomId);
		} finally {
			getPigeon().getLock().Unlock(atomId);
		}
	}
	
	/**
	 * 流水号自增atom的ID
	 * @return
	 */
	private static String getSerialAtomId() {
		StringBuffer buff = new StringBuffer();
		// Builds the counter name "ICBC_NC_SeqNoKey", which is also used as the lock name.
		buff.append("ICBC").append("_").append("NC").append("_").append("SeqNoKey");
		return buff.toString();
	}
	
	/**
	 * 数据BASE64编码
	 * @param s
	 * @return
	 */
	public static String enBASE64(byte[] s) {
        // A null input returns null, and any exception from the codec also returns null instead of
        // being thrown.
        if (s == null) {
            return null;
        }
        try {
			return Base64.encodeBase64String(s);
		} catch (Exception e) {
			return null;
		}
    }
	
	/**
	 * 数据BASE64解码
	 * @param s
	 * @return
	 */
	public static byte[] deBASE64(String s) {
        if (s == null) {
            return null;
        }
        try {
			return Base64.decodeBase64(s);
		} catch (Exception e) {
			return null;
		}
    }
 
	
	/**
	 * BASE64解码为字符串
	 * @param s
	 * @return
	 */
    public static String decodeBASE64Str(String s) {
    	byte[] b = deBASE64(s);
    	if(b != null){
    		// The bytes are decoded with the platform default charset. null from deBASE64 is
    		// passed on as null.
    		return new String(b);
    	} else {
    		return null;
    	}
    }   
	
	/**
	 * 从路径中读取私钥库byte
	 * 私钥库
	 * @param signerKeyPath 签名公私钥
	 * @return
	 * @throws Exception 
	 */
	public static byte[] getSignerKey(String signerKeyPath) throws Exception {
		FileInputStream inputStream= new FileInputStream(signerKeyPath);
		// For a file stream, available() reports the bytes left to read, and that count sets the
		// array size for the single read call.
		byte[] signerKey = new byte[inputStream.available()];
		inputStream.read(signerKey);
		inputStream.close();
		return signerKey;
	}
	
	/**
	 * 从路径中读取证书库byte
	 * @param signerCrtPath 签名证书
	 * @return
	 * @throws Exception 
	 */
	public static byte[] getSignerCrt(String signerCrtPath) throws Exception {
		FileInputStream inputStream= new FileInputStream(signerCrtPath);
		byte[] signerCrt = new byte[inputStream.available()];
		inputStream.read(signerCrt);
		inputStream.close();
		return signerCrt;
	}
	
	/**
     * 获取pigeon 实例
     * @return
     */
    public static IPigeonEngine getPigeon() {
        return StaticPigeonEngine.pigeon;
    }
}
