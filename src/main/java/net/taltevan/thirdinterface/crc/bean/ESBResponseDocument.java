/*
 * Builds an empty SOAP envelope with dom4j whose Body holds esb:RESPONSE with RETURN_CODE,
 * RETURN_DESC and RETURN_DATA text elements, in that order. The constructor keeps the three
 * elements in fields, and the accessors read or replace their text in place, so getDoc returns the
 * live document with every value set so far.
 */
package net.taltevan.thirdinterface.crc.bean;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ESBResponseDocument {
	private static final String ROOT = "soapenv:Envelope";
	private static final String HEAD = "soapenv:Header";
	private static final String BODY = "soapenv:Body";
	private static final String RESPONSE = "esb:RESPONSE";
    private static final String NS_SOAPENV = "soapenv";
    private static final String NS_ESB = "esb";
    private static final String RETURN_CODE = "esb:RETURN_CODE";
    private static final String RETURN_DESC = "esb:RETURN_DESC";
    private static final String RETURN_DATA = "esb:RETURN_DATA";
	private Document doc = DocumentHelper.createDocument();
	private Element returnCode;
	private Element returnDesc;
	private Element returnData;

	public ESBResponseDocument() {
		Element root = doc.addElement(ROOT, "http://schemas.xmlsoap.org/soap/envelope/");
		root.addNamespace(NS_SOAPENV, "http://schemas.xmlsoap.org/soap/envelope/");
		root.addNamespace(NS_ESB, "http://w3.ibm.com/gbs/ais/ei/esb");
		doc.setRootElement(root);
		root.addElement(HEAD);
		Element body = root.addElement(BODY);
		Element response = body.addElement(RESPONSE);
		returnCode = addElement(response, RETURN_CODE, "");
		returnDesc = addElement(response, RETURN_DESC, "");
		returnData = addElement(response, RETURN_DATA, "");
	}

	/**
	 * Appends a named child with the given text, or returns null for a null parent or a blank
	 * name; the constructor passes non-blank constants, so the three fields are set.
	 */
	public Element addElement(Element element, String name, String value) {
        if (element == null || StringUtils.isBlank(name)) {
            return null;
        }
        Element ele = element.addElement(name);
        ele.setText(value);
        return ele;
    }
	
	public Document getDoc() {
		return doc;
	}

	public String getReturnCode() {
		return returnCode.getText();
	}

	public void setReturnCode(String returnCode) {
		this.returnCode.setText(returnCode);
	}

	public String getReturnDesc() {
		return returnDesc.getText();
	}

	public void setReturnDesc(String returnDesc) {
		this.returnDesc.setText(returnDesc);
	}

	public String getReturnData() {
		return returnData.getText();
	}

	public void setReturnData(String returnData) {
		this.returnData.setText(returnData);
    }
}
