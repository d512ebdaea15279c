/*
 * Parses an XML tracking reply into a list of maps and decodes hexadecimal character references.
 * getInfoZTO walks from the root through DocumentElement to its element children. The four
 * constants serve both as the element names it matches inside Searchlist and as the keys it writes
 * into each map. getDecoder stands apart and is not called by getInfoZTO.
 */
package net.taltevan.isone.modules.delivery.impl.zto;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ZTOUtils {
	
	/**
	 * Element name and map key for the bill value; the other three constants work the same way.
	 */
	public static final String bill = "bill";
	
	public static final String cdate = "cdate";
	
	public static final String ctime = "ctime";
	
	public static final String Process = "Process";
	
	 /**
	  * Decodes hexadecimal character references, e.g. "&#x41;&#x42;" gives "AB". Every
	  * ";"-separated piece must be a hex code, otherwise parseInt throws. A trailing ";" is
	  * harmless because split drops trailing empty pieces.
	  */
	 public static String getDecoder(String enStr){
		 String newStr = enStr.replace("&#x", "\\u");
		 String[] strings = newStr.split(";");
	        String lastStr = "";
	        for(String s : strings){
	            // Each code is cast to a single char, so values above FFFF keep only their low 16
	            // bits instead of becoming surrogate pairs.
	            lastStr += (char)Integer.parseInt(s.trim().replace("\\u", ""),16);
	        }
	        return lastStr;
	 }
	
	  /**
	   * Returns one map per element child of each DocumentElement under the root, in document
	   * order. Parser and encoding failures are printed and the method returns whatever was
	   * collected, usually an empty list; a null xml throws NullPointerException.
	   */
	  public static List<Map> getInfoZTO(String xml){
		  InputStream stream = null;
			List reList = new ArrayList();
			try {
				stream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
				DocumentBuilderFactory domfac = DocumentBuilderFactory.newInstance();
				// 禁止DOCTYPE,防止外部实体注入
				domfac.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				DocumentBuilder dombuilder = null;
				dombuilder = domfac.newDocumentBuilder();
				Document doc = dombuilder.parse(stream);
				String URL = doc.getDocumentURI();
				Element root = doc.getDocumentElement();
				NodeList books = root.getChildNodes();
				if (books != null) {
				for (int i = 0; i < books.getLength(); i++) {
					Node book = books.item(i);
					if(book.getNodeName().equals("DocumentElement")){
						for (Node nodesms = book.getFirstChild(); nodesms != null; nodesms = nodesms
								.getNextSibling()) {
							if (nodesms.getNodeType() == Node.ELEMENT_NODE) {
								String All = nodesms.getNodeName();
						        // A map is created and added for every element child, so a child
						        // that is not Searchlist contributes an empty map.
						        Map info = new HashMap();;
								  if(nodesms.getNodeName().equals("Searchlist")){
									  for (Node nodesms3 = nodesms.getFirstChild(); nodesms3 != null; nodesms3 = nodesms3
												.getNextSibling()) {
										String nodevalue =  nodesms3.getNodeName();
								        if (nodesms3.getNodeType() == Node.ELEMENT_NODE) {
								        	// Only bill, cdate, ctime and Process are copied, each
								        	// as its first child's text. A missing field is simply
								        	// absent and a repeated one keeps the last value. An
								        	// empty field element throws NullPointerException,
								        	// which is not among the caught exceptions.
								        	if(nodesms3.getNodeName().equals(bill)){
								        		String name12 = nodesms3.getFirstChild().getNodeValue();
								        		info.put(bill,name12);
								        	}
								        	if(nodesms3.getNodeName().equals(cdate)){
								        		String name12 = nodesms3.getFirstChild().getNodeValue();
								        		info.put(cdate,name12);
								        	}
								        	if(nodesms3.getNodeName().equals(ctime)){
								        		String name12 = nodesms3.getFirstChild().getNodeValue();
								        		info.put(ctime,name12);
								        	}
								        	if(nodesms3.getNodeName().equals(Process)){
								        		String name12 = nodesms3.getFirstChild().getNodeValue();
								        		info.put(Process,name12);
								        	}
								        	
                                       } 
								  }  
								  
								  
								  }
								  reList.add(info);
								
							}
							
							} 
					}
						
					}
							    
					
				}	
				
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		   
			return reList;
			
		    }
		
	}
