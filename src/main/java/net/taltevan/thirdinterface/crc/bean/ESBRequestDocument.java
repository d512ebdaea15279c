/*
 * Builds an empty SOAP envelope with dom4j when constructed. It holds a Header and a Body whose
 * esb:REQUEST has an esb:ESB_ATTRS block of eleven text elements followed by esb:REQUEST_DATA. The
 * constructor keeps references to those leaf elements in fields, and each getter and setter reads
 * or replaces that element's text in place. Because of this, getDoc always returns the same live
 * document, reflecting every setter call made so far.
 */
package net.taltevan.thirdinterface.crc.bean;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ESBRequestDocument {
	private static final String ROOT = "soapenv:Envelope";
	private static final String HEAD = "soapenv:Header";
	private static final String BODY = "soapenv:Body";
	private static final String REQUEST = "esb:REQUEST";
	private static final String ATTRS = "esb:ESB_ATTRS";
	private static final String REQUEST_DATA = "esb:REQUEST_DATA";
    private static final String NS_SOAPENV = "soapenv";
    private static final String NS_ESB = "esb";
    private static final String ATTRS_SID = "esb:ESB_SID";
    private static final String ATTRS_USER = "esb:ESB_USER";
    private static final String ATTRS_PWD = "esb:ESB_PWD";
    private static final String ATTRS_SN = "esb:ESB_SN";
    private static final String ATTRS_MAC = "esb:MAC";
    private static final String ATTRS_SERVICE_ID = "esb:ESB_SERVICE_ID";
    private static final String ATTRS_ARG1 = "esb:ARG_1";
    private static final String ATTRS_ARG2 = "esb:ARG_2";
    private static final String ATTRS_ARG3 = "esb:ARG_3";
    private static final String ATTRS_ARG4 = "esb:ARG_4";
    private static final String ATTRS_ARG5 = "esb:ARG_5";
	private Document doc = DocumentHelper.createDocument();
	private Element sid;
	private Element user;
	private Element pwd;
	private Element sn;
	private Element mac;
	private Element serviceId;
	private Element arg1;
	private Element arg2;
	private Element arg3;
	private Element arg4;
	private Element arg5;
	private Element requestData;

	public ESBRequestDocument() {
		// The root is created in the SOAP envelope namespace and both prefixes are declared on it,
		// so the prefixed names of the descendants added below resolve against these declarations.
		Element root = doc.addElement(ROOT, "http://schemas.xmlsoap.org/soap/envelope/");
		root.addNamespace(NS_SOAPENV, "http://schemas.xmlsoap.org/soap/envelope/");
		root.addNamespace(NS_ESB, "http://w3.ibm.com/gbs/ais/ei/esb");
		doc.setRootElement(root);
		root.addElement(HEAD);
		Element body = root.addElement(BODY);
		Element request = body.addElement(REQUEST);
		Element attrs = request.addElement(ATTRS);
		// REQUEST_DATA is appended to REQUEST after ESB_ATTRS, so in the output the attribute
		// block comes before the data even though its children are added afterwards.
		requestData = addElement(request, REQUEST_DATA, "");
		// Every leaf starts with empty text; the names passed are non-blank constants, so
		// addElement does not return null here and the fields used by the accessors are set.
		sid = addElement(attrs, ATTRS_SID, "");
		user = addElement(attrs, ATTRS_USER, "");
		pwd = addElement(attrs, ATTRS_PWD, "");
		sn = addElement(attrs, ATTRS_SN, "");
		mac = addElement(attrs, ATTRS_MAC, "");
		serviceId = addElement(attrs, ATTRS_SERVICE_ID, "");
		arg1 = addElement(attrs, ATTRS_ARG1, "");
		arg2 = addElement(attrs, ATTRS_ARG2, "");
		arg3 = addElement(attrs, ATTRS_ARG3, "");
		arg4 = addElement(attrs, ATTRS_ARG4, "");
		arg5 = addElement(attrs, ATTRS_ARG5, "");
	}

	/**
	 * Appends a child named name to element and sets its text to value; a null parent or a blank
	 * name returns null without adding anything.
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

	public String getSid() {
		return sid.getText();
	}

	/**
	 * Setters overwrite the element's current text, so calling one twice keeps only the last
	 * value.
	 */
	public void setSid(String sid) {
		this.sid.setText(sid);
    }

	public String getUser() {
		return user.getText();
	}

	public void setUser(String user) {
		this.user.setText(user);
	}

	public String getPwd() {
		return pwd.getText();
	}

	public void setPwd(String pwd) {
		this.pwd.setText(pwd);
	}

	public String getSn() {
		return sn.getText();
	}

	public void setSn(String sn) {
		this.sn.setText(sn);
	}

	public String getMac() {
		return mac.getText();
	}

	public void setMac(String mac) {
		this.mac.setText(mac);
	}

	public String getServiceId() {
		return serviceId.getText();
	}

	public void setServiceId(String serviceId) {
		this.serviceId.setText(serviceId);
	}

	public String getArg1() {
		return arg1.getText();
	}

	public void setArg1(String arg1) {
		this.arg1.setText(arg1);
	}

	public String getArg2() {
		return arg2.getText();
	}

	public void setArg2(String arg2) {
		this.arg2.setText(arg2);
	}

	public String getArg3() {
		return arg3.getText();
	}

	public void setArg3(String arg3) {
		this.arg3.setText(arg3);
	}

	public String getArg4() {
		return arg4.getText();
	}

	public void setArg4(String arg4) {
		this.arg4.setText(arg4);
	}

	public String getArg5() {
		return arg5.getText();
	}

	public void setArg5(String arg5) {
		this.arg5.setText(arg5);
	}

	public String getRequestData() {
		return requestData.getText();
	}

	public void setRequestData(String requestData) {
		this.requestData.setText(requestData);
    }
}
