/*
 * Converts a JSON object tree into XML with dom4j, then either uploads the result as a file or
 * returns it as a string. setElement walks the object recursively: nested objects become child
 * elements, arrays become one child element that each array object fills in turn, and scalar
 * values become attributes, text or child elements. createXML and getXml both start from an empty
 * document and pass a null element, so the first object-valued key becomes the root element.
 */
package net.taltevan.isone.modules.financials.sales.salesreport.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Iterator;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.json.JSONArray;
import org.json.JSONObject;

public class XMLUtils {

	public static void setElement(JSONObject object,Element element,Document doc) {
		
		if(object == null || object.length() == 0) {
			return;
		}
		Iterator it = object.keys();
		while(it.hasNext()) {
			
			String itKey = (String) it.next();
			Object value = object.opt(itKey);
			if(value instanceof JSONObject) {
				if(element == null) {
					// With no current element, an object value becomes the document root. The
					// top-level data therefore needs exactly one object-valued key.
					element = doc.addElement(itKey);
					setElement((JSONObject)value, element, doc);
				} else {
					Element subEle=element.addElement(itKey);
					setElement((JSONObject)value, subEle, doc);
				}
			} else if(value instanceof JSONArray) {
				JSONArray objArray = (JSONArray) value;
				// An array becomes a single child element named by the key, and every array object
				// writes its keys into that same child. Non-object items come back null from
				// optJSONObject and are ignored by setElement's empty check.
				Element subEle=element.addElement(itKey);
				for(int i = 0; i < objArray.length();i++) {
					JSONObject subObj = objArray.optJSONObject(i);
					setElement(subObj, subEle, doc);
				}
				
			} else {
				String valStr =String.valueOf(value);
				// When the object holds an "addAttribute" key alongside another key, every scalar
				// value becomes an attribute of the element and the marker key itself is dropped.
				// For example, {"addAttribute":"y","id":"5"} yields id="5".
				if(hasObject(object)) {
					if(itKey.equals("addAttribute")) {
						continue;
					}
					element.addAttribute(itKey, valStr);
					continue;
				}
				
				// "attribute:text" values set an attribute and the element text
				if(valStr.indexOf(":") > 0) {
					// Only a colon after position 0 qualifies. "a:b" sets the attribute to "a" and
					// the text to "b". StringUtils.split drops empty parts, so "a::b" still yields
					// the text "b", while "a:" has no second part and the text step fails without
					// effect.
					String[] valStrArr = StringUtils.split(valStr, ":");
					try {
						element.addAttribute(itKey, valStrArr[0]);
					}catch(Exception e) {
						
					}
					try {
						element.setText(valStrArr[1]);
					}catch(Exception e) {
						
					}

				} else {
					 // Any other scalar becomes a child element named by the key, with the value
					 // as its text.
					 Element  subEle = element.addElement(itKey);
					         subEle.setText(valStr);
				}
			}
		}
	}
	
	/**
	 * Returns true only when there is an "addAttribute" key and at least one other key, both with
	 * non-null values.
	 */
	private static boolean hasObject(JSONObject object) {
		boolean flag = false;
		boolean firstFlag = false;
		boolean secondFlag = false;
		Iterator it = object.keys();
		while(it.hasNext()) {
			String key = (String) it.next();
			Object value = object.opt(key);
			if(value == null) {
				continue;
			}
			
			if(key.equals("addAttribute")) {
				secondFlag = true;
				continue;
			}
			firstFlag = true;
		}
		if(firstFlag &&	secondFlag) {
			flag = true;
		}
		
		return flag;
	}
	public static String createXML(String merchantId, String outputFile, String export_file_type, JSONObject data) {
		
		XMLWriter writer = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		try {
			Document doc = DocumentHelper.createDocument();
			setElement(data, null, doc); 
			OutputFormat format = OutputFormat.createPrettyPrint();
			format.setEncoding("UTF-8");
			byteArrayOutputStream = new ByteArrayOutputStream();
		    writer = new XMLWriter(byteArrayOutputStream, format);
		    doc.normalize();
		    writer.write(doc);
		    writer.flush();
		    Long sysTime = System.currentTimeMillis();

			// With no outputFile, the name comes from DateUtil.getLongDate of the current time.
			// Otherwise replaceAll treats ".xls" as a regex whose dot matches any character, so
			// "rep_xls" also becomes "rep".
			if(StringUtils.isBlank(outputFile)) {
				outputFile = DateUtil.getLongDate(new Timestamp(sysTime));
			} else {
				outputFile = outputFile.replaceAll(".xls","");
			}

			String fileName = outputFile + ".xml";
			JSONObject fileObject= IsoneBaseEngine.fileService.uploadFile(byteArrayOutputStream,fileName);
			// The stored fileName is the base name, without the ".xml" extension.
			fileObject.put("fileName",outputFile );
			fileObject.put("createTime", String.valueOf(sysTime));

			if(StringUtils.isBlank(export_file_type)) {
				 export_file_type = "head_merchant_xml";
			}

			//把fileid存到订单导出表中
			IsoneBaseEngine.exportFileService.addExportFile(merchantId,export_file_type,fileObject);
		    
		} catch(Exception e){
			// Any failure, in building, uploading or recording the export, returns "error" instead
			// of throwing. "ok" is returned only after both the upload and the export record
			// complete.
			e.printStackTrace();
			System.out.println("由于执行 XMLUtils.createXML() 报异常 "+e);
			return "error";
		} finally {
			try {
				if(writer != null) {
					writer.close();
				}
				if(byteArrayOutputStream != null) {
					byteArrayOutputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return "ok";
	}

	public static String getXml(JSONObject data, boolean includeRootElement) {
		
		String result = "";
		Document doc = DocumentHelper.createDocument();
		setElement(data, null, doc);
		result = doc.asXML();
		
		// With includeRootElement false, the root's own tag is dropped and the XML of its child
		// nodes is concatenated. Otherwise the full document XML is returned, including the
		// declaration that dom4j's asXML writes.
		if(!includeRootElement && doc.getRootElement() != null) {
			Element root = doc.getRootElement();
			result = "";
			for(Object node : root.content()) {
				result += ((Node) node).asXML();
			}
		}
		
		return result;
	}
}
