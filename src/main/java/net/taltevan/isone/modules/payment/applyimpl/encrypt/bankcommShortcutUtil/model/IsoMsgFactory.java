/*
 * Builds and parses 8583-style bank messages held as hex text. pack formats each numeric-keyed
 * field by its IsoType, sets a 64-position bitmap as field 1, and computes a MAC over the fields
 * in numeric order as field 64. It then wraps the content with a length header, a fixed prefix and
 * a trailer. unpack walks the fields named by the bitmap, and each field's consumed length moves
 * the read position, so one wrong length shifts every later field. The character set, MAC key and
 * vector are instance state that pack, unpack and verifyMacValue read.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.bankcommShortcutUtil.model;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.bankcommShortcutUtil.util.EncodeUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.bankcommShortcutUtil.util.MacUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.bankcommShortcutUtil.util.ParseUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 8583 IsoMessage工厂类。构建和解析8583包。
 */
public class IsoMsgFactory {
	/** 编码  */
	private String character = "gb2312";

	/** Mac key */
	private String macKey = "";

	
	/** Mac vector  */
	private String macVector = "0000000000000000";

	/**
	 * 将map中请求数据转换为标准8583报文
	 * @param dataMap 键为域号，值为域值
	 */
	public String pack(Map<String, String> dataMap) throws Exception{
		// Keys are field numbers as strings and values are hex-encoded field contents.
		Map<String, String> postMap = new ConcurrentHashMapExt<String, String>();
		
		List<Integer> dataFieldList = new ArrayList<Integer>(dataMap.size());
		
		// 处理除64之外的域（64域使用mackey计算）
		for(String key : dataMap.keySet()){
			// Non-numeric keys are ignored entirely.
			if(ParseUtil.isNumeric(key)){
				String val = dataMap.get(key);
				// Field 0 is packed but never flagged in the bitmap. A blank value is neither
				// flagged nor packed.
				if(!StringUtils.equals("0", key) && StringUtils.isNotBlank(val)){
					dataFieldList.add(Integer.parseInt(key));
				}
				
				if(StringUtils.isBlank(val)){
					continue;
				}
				
				//移除域不存在的域
				String field = getFieldId(key); 
				// A field number with no matching constant makes valueOf throw
				// IllegalArgumentException, which aborts pack.
				IsoType isoType = IsoType.valueOf(field);
				if(isoType == null){
					continue;
				}
				
				String newVal = parseField(isoType, val);
				postMap.put(key, newVal);
			}
		}
		
		// Field 64 is always flagged because the MAC is appended below.
		dataFieldList.add(64);
		
		BitMap bitMap = new BitMap(64);
		bitMap.addBits(dataFieldList);
		
		postMap.put("1", EncodeUtil.hex(bitMap.getBitMap()));
		
		// 计算处64域
		String encryptData = this.getMacField(postMap);
		postMap.put("64", encryptData);
		
		String messageContent = getMessageContent(postMap);
		String DPTU = "6001000100";
		// The header length is the sum of the bcd-encoded sizes of the content and DPTU,
		// left-padded to four digits.
		int messageLength = EncodeUtil.bcd(messageContent).length + EncodeUtil.bcd(DPTU).length;
		
		StringBuffer reqMessageBuffer = new StringBuffer();
		reqMessageBuffer.append("02")
			.append(StringUtils.leftPad(String.valueOf(messageLength), 4, "0"))
			.append(DPTU)
			.append(messageContent)
			.append("0301");
		return reqMessageBuffer.toString();
	}
	
	private String getFieldId(String id){
		return "F" + id;
	}
	
	/**
	 * 将域值按照8583的规则格式化
	 * @param isoType 8583域类型
	 * @param val  域值
	 * @return 格式化后的十六进制域值
	 * @throws Exception 
	 */
	private String parseField(IsoType isoType, String val) throws Exception{
		
		// 数值型域左补0至定长
		val = formatValue(isoType, val);
		
		// Every branch produces hex text; NUMERIC values were already zero-padded by formatValue.
		switch (isoType.getType()) {
		case NUMERIC:
			val = EncodeUtil.hex(EncodeUtil.bcd(val));
			break;
		case LLVAR:
			// The LLVAR prefix is the byte count in the configured charset as one bcd byte, while
			// LLLVAR uses two. LLVAR_NUMERIC instead counts characters of val.
			byte[] valBytes = val.getBytes(character); 
			byte[] lengthByte = EncodeUtil.bcd(valBytes.length, 1);
			ByteArrayOutputStream byteOutPut = new ByteArrayOutputStream(lengthByte.length + valBytes.length);
			byteOutPut.write(lengthByte);
			byteOutPut.write(valBytes);
			byte[] byteField = byteOutPut.toByteArray();
			val = EncodeUtil.hex(byteField).toLowerCase();			
			break;
		case LLLVAR:
			valBytes = val.getBytes(character);
			lengthByte = EncodeUtil.bcd(valBytes.length, 2);
			byteOutPut = new ByteArrayOutputStream(lengthByte.length + valBytes.length);
			byteOutPut.write(lengthByte);
			byteOutPut.write(valBytes);
			byteField = byteOutPut.toByteArray();
			val = EncodeUtil.hex(byteField).toLowerCase();	
			break;
		case CHAR:
			val = EncodeUtil.hex(val.getBytes(character)).toLowerCase();
			break;
		case LLVAR_NUMERIC:
			byte[] lengthParam = EncodeUtil.bcd(val.length(), 1);
			byte[] value = EncodeUtil.bcd(val);
			ByteArrayOutputStream byteOutPutTmp = new ByteArrayOutputStream(lengthParam.length + value.length);
			byteOutPutTmp.write(lengthParam);
			byteOutPutTmp.write(value);
			byte[] byteFieldTmp = byteOutPutTmp.toByteArray();
			val = EncodeUtil.hex(byteFieldTmp);
			break;
		// BINARY values, such as fields 1 and 64, pass through unchanged because they are already
		// hex.
		default:
			
			break;
		}
		return val;
	}
	
	private String formatValue(IsoType isoType, String value){
		switch (isoType.getType()) {
		case NUMERIC:
			int length = isoType.getLength(); 
			// Only NUMERIC is padded: for F3 (length 6), "123" gets 3 zeros to make "000123".
			if(length != value.length()){
				value = EncodeUtil.addBlankLeft(value, length - value.length(), "0");
			}
			break;
		default:
			// do nothing
			break;
		}
		return value;
	}
	
	/**
	 * 计算Mac值
	 * @param paramMap
	 *            请求参数
	 * @return 返回mac值
	 */
	private String getMacField(Map<String, String> paramMap) throws Exception {
		String message = getMessageContent(paramMap);
			
		return MacUtil.MAC(macKey, macVector, message);
	}
	
	private String getMessageContent(Map<String, String> paramMap) throws Exception{
		// Keys are sorted as integers, so "4" precedes "11". Values are concatenated with no
		// separator, and a non-numeric key would throw NumberFormatException.
		List keys = new ArrayList(paramMap.keySet());
		Collections.sort(keys, new Comparator() {
			public int compare(Object arg0, Object arg1) {
				return Integer.parseInt((String) arg0)
						- Integer.parseInt((String) arg1);
			}
		});
		String message = "";
		for (int i = 0; i < keys.size(); i++) {
			String key = (String) keys.get(i);
			String value = paramMap.get(key);
			message += value;
		}
		
		return message;
	}
	
	
	
	public Map<String, String> unpack(byte[] messageBytes) throws Exception {
		
		List<String> bitMapList = ParseUtil.getBitMapValue(messageBytes);
		
		byte[] contentBytes = ParseUtil.getMessageContent(messageBytes);
		// 当前报文截取位置
		int curPos = 0;
		
		Map<String, String> returnMap = new HashMap<String, String>();
		for(String key : bitMapList){
			IsoType isoType = IsoType.valueOf(getFieldId(key));
			if(isoType == null){
				continue;
			}
			// curPos advances by exactly what subBytes consumed, so fields must be read in bitmap
			// order.
			curPos += subBytes(contentBytes, curPos, isoType, returnMap);
		}
		
		return returnMap;
	}
	
	/**
	 * 截取字节数组
	 * @param contentBytes
	 * @param curPos
	 * @param isoType
	 * @param returnMap
	 * @return  返回截取字节的长度
	 */
	private int subBytes(byte[] contentBytes, int curPos, IsoType isoType, Map<String, String> returnMap) throws Exception{
		byte[] fieldVal = null;
		
		 // The arithmetic treats contentBytes as hex text, two characters per encoded byte.
		 // NUMERIC and BINARY round up to even, so F22 (3) reads 4; CHAR doubles, so F37 (12)
		 // reads 24.
		 int length = isoType.getLength();
		
		switch (isoType.getType()) {
		case LLVAR_NUMERIC: //LLVAR
			byte[] llVarNumLen = new byte[2];
			checkRange(contentBytes, curPos, 2);
			System.arraycopy(contentBytes, curPos, llVarNumLen, 0, 2);
			// The prefix is read as decimal text. LLVAR_NUMERIC data is numLen characters rounded
			// up to even, not doubled.
			int numLen =  Integer.valueOf(new String(llVarNumLen));
			// For example, prefix "19" reads 20 characters, and the field consumes 22 in total.
			numLen = numLen % 2 == 0 ? numLen : numLen + 1;
			checkRange(contentBytes, curPos + 2, numLen);
			fieldVal = new byte[numLen];
			System.arraycopy(contentBytes, curPos + 2, fieldVal, 0, numLen);
			length = 2 + numLen;
			break;
		case NUMERIC: //数字
		case BINARY:  //二进制
			length = length % 2 == 0 ? length : length + 1;
			checkRange(contentBytes, curPos, length);
			fieldVal = new byte[length];
			System.arraycopy(contentBytes, curPos, fieldVal, 0, length);
			break;
		case CHAR: //字符
			length = length * 2;
			checkRange(contentBytes, curPos, length);
			fieldVal = new byte[length];
			System.arraycopy(contentBytes, curPos, fieldVal, 0, length);
			break;
		case LLVAR: //LLVAR
			byte[] llVarLen = new byte[2];
			checkRange(contentBytes, curPos, 2);
			System.arraycopy(contentBytes, curPos, llVarLen, 0, 2);
			// For example, prefix "05" reads 10 characters and consumes 12.
			int numLen2 =  Integer.valueOf(new String(llVarLen)) * 2;
			checkRange(contentBytes, curPos + 2, numLen2);
			fieldVal = new byte[numLen2];
			System.arraycopy(contentBytes, curPos + 2, fieldVal, 0, numLen2);
			length = 2 + numLen2;
			break;
		case LLLVAR:  // LLLVAR
			byte[] lllVarLen = new byte[4];
			checkRange(contentBytes, curPos, 4);
			System.arraycopy(contentBytes, curPos, lllVarLen, 0, 4);
			// For example, prefix "0012" reads 24 characters and consumes 28.
			int numLen3 =  Integer.valueOf(new String(lllVarLen)) * 2;
			checkRange(contentBytes, curPos + 4, numLen3);
			fieldVal = new byte[numLen3];
			System.arraycopy(contentBytes, curPos + 4, fieldVal, 0, numLen3);
			length = 4 + numLen3;
			break;
		default:
			break;
		}
		
		if(fieldVal != null){
			// The map key drops the leading letter of the constant name, so F37 becomes "37".
			returnMap.put(StringUtils.substring(isoType.name(), 1), getFormatFieldVal(fieldVal, isoType));
		}
		return length;
	}
	
	private static void checkRange(byte[] bytes, int pos, int len) throws Exception {
		// Written as pos > length - len rather than pos + len > length so that a large len cannot
		// overflow. It throws before any arraycopy, so a truncated message reports the 8583 length
		// error.
		if (bytes == null || pos < 0 || len < 0 || pos > bytes.length - len) {
			throw new Exception("8583报文长度错误");
		}
	}
	
	private String getFormatFieldVal(byte[] fieldValBytes, IsoType isoType) throws Exception{
		// CHAR, LLVAR and LLLVAR are decoded from hex back to text, while NUMERIC, BINARY and
		// LLVAR_NUMERIC stay as hex digits.
		String fieldVal = new String(fieldValBytes, character); 
		switch (isoType.getType()) {
		case CHAR:
		case LLVAR:
		case LLLVAR:
			fieldVal = EncodeUtil.toStringHex(fieldVal, character);
			break;
		case BINARY:
			break;
		case NUMERIC:
			break;
		default:
			break;
		}
		return fieldVal;
	}
	
	public boolean verifyMacValue(byte[] messageBytes){
		// 计算校验数据长度 
		if (messageBytes == null || messageBytes.length < 36) {
			return false;
		}
		// The layout is 16 leading characters, the MAC-covered region, a 16-character MAC, and 4
		// trailing characters. For 100 bytes, characters 16 to 79 are verified against 80 to 95,
		// and the last 4 are ignored.
		int length = messageBytes.length - 36;
		
		// 校验数据
		byte[] verifyContentBytes = new byte[length];
		
		System.arraycopy(messageBytes, 16, verifyContentBytes, 0, length);
		
		// 请求中mac数据
		byte[] macContentBytes = new byte[16];
		System.arraycopy(messageBytes, 16 + length, macContentBytes, 0, 16);
		
		String field64 = new String(macContentBytes);
		String verifyContent = new String(verifyContentBytes);
		String macValue = MacUtil.MAC(macKey, macVector, verifyContent);
		
		// The comparison ignores case, so upper- and lowercase hex MACs match.
		if(StringUtils.equalsIgnoreCase(field64, macValue)){
			return true;
		}
		return false;
	}

	/**
	 * 设置mac key
	 * @param macKey
	 *            MAC计算的KEY
	 */
	public void setMacKey(String macKey) {
		// Read by pack and verifyMacValue, so it must be set before either is called.
		this.macKey = macKey;
	}

	/**
	 * 设置mac vertor
	 * @param macVector
	 *            MAC计算的向量
	 */
	public void setMacVector(String macVector) {
		// Read together with macKey by every MAC computation in pack and verifyMacValue.
		this.macVector = macVector;
	}
	
	/**
	 * 设置编码
	 * @param character
	 */
	public void setCharacter(String character) {
		// Encodes CHAR, LLVAR and LLLVAR in pack and decodes them in unpack, so both sides need
		// the same charset.
		this.character = character;
	}

}
