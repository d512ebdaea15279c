/*
 * Parses an XML response and reads named values from the root element's children into string maps.
 * The constructor parses the stream once and keeps those children in a field, which
 * getSuccessPhone and getBalance then read. A parse failure is only printed and leaves the field
 * null, so both readers then return null.
 */
package net.taltevan.isone.modules.sms.impl.ctc;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ParseMsgXML {

	/**
	 * Direct children of the root element from the last parse, text nodes included; null until a
	 * parse succeeds.
	 */
	private NodeList books;

	/**
	 * A null stream skips parsing, and parse errors are only printed, so construction does not
	 * fail on them.
	 */
	public ParseMsgXML(InputStream msgxml)	{
		if(msgxml!=null){
			try {
				parseXML(msgxml);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
		}

	}


	public NodeList parseXML(InputStream msgxml) throws ParserConfigurationException, IOException, SAXException{
		DocumentBuilderFactory domfac=DocumentBuilderFactory.newInstance();
		// Rejects any input carrying a DOCTYPE declaration and leaves entity references
		// unexpanded.
		domfac.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		domfac.setExpandEntityReferences(false); 
		DocumentBuilder dombuilder=domfac.newDocumentBuilder();
		Document doc=dombuilder.parse(msgxml);
		doc.getDocumentURI();
		
		Element root=doc.getDocumentElement();
		NodeList books=root.getChildNodes();
		this.books=books;
		return books;
		
	}

	/**
	 * Keeps only element children named result or msgid, keyed by that name; a repeated name keeps
	 * the last text seen. Returns null when neither appears.
	 */
	public Map<String,String> getSuccessPhone(){ //获取发送结果和msgid
		if(books!=null){
			Map<String,String> succphone=new HashMap<String, String>();
			for(int i=0;i<books.getLength();i++){
				Node book=books.item(i);
				if(book.getNodeType()==Node.ELEMENT_NODE){
					if(book.getNodeName().equals("result")){
						String text=book.getTextContent();
						succphone.put(book.getNodeName(), text);
					}
					if(book.getNodeName().equals("msgid")){
						String text=book.getTextContent();
						succphone.put(book.getNodeName(), text);
					}
				}
			}
			if(succphone.size()>0){
				return succphone;
			}
		}
		return null;
	}

	public Map<String,String> getBalance(){ //获取sms节点下的amount、number、freeze
		if(books!=null){
			Map<String,String> succphone=new HashMap<String, String>();
			for(int i=0;i<books.getLength();i++){
				Node book=books.item(i);
				// Only sms children of the root are searched, one level deep, for amount, number
				// and freeze; with several sms elements, later values overwrite earlier ones.
				if(book.getNodeName().equals("sms")){
					Node nodesms=book.getFirstChild();
					while(nodesms!=null){
						if(nodesms.getNodeType()==Node.ELEMENT_NODE){
							if(nodesms.getNodeName().equals("amount")){
								String text=nodesms.getTextContent();
								succphone.put(nodesms.getNodeName(), text);
							}
							if(nodesms.getNodeName().equals("number")){
								String text=nodesms.getTextContent();
								succphone.put(nodesms.getNodeName(), text);
							}
							if(nodesms.getNodeName().equals("freeze")){
								String text=nodesms.getTextContent();
								succphone.put(nodesms.getNodeName(), text);
							}
						}
						nodesms=nodesms.getNextSibling();
					}
				}
			}
			if(succphone.size()>0){
				return succphone;
			}
		}
		return null;
	}
}
