/*
 * Builds the request and verification strings for a tracking web service, calls its Get operation
 * through an Axis dynamic call, and turns the XML reply into JSON. The pieces fit as follows:
 * getQureyData makes the xml, getVerifyData signs it by hashing random prefix and suffix
 * characters around the inputs (via randomString and getMD5Str), getZJSTracking sends both, and
 * getInfo parses the reply, using getProcessDetail for every step. updateOrderState is separate:
 * it moves an order to a new state, logs the old and new values and may trigger automatic
 * follow-up handling. All methods are static and no state is kept between calls.
 */
package net.taltevan.isone.modules.delivery.impl.zjs;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Random;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.rpc.ParameterMode;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.merchant.bean.MerchantType;
import net.taltevan.isone.modules.order.OrderCancelHelper;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderStateType;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.order.orderrule.OrderStateAutoDealHelper;
import net.taltevan.isone.modules.user.UserUtil;

import org.apache.axis.Constants;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ZJSHelper {
	
	/**
	 * 
	 * 说明 ： 得到Get(client flag,xml,verifydata方法)中的第二个参数,构造xml数据
	 *
	 * @param deliveryId
	 * @param clientFlag
	 * @return
	 */
	public static String getQureyData(String deliveryId, String clientFlag) {
		// Null, empty or whitespace-only ids give null instead of a request; clientFlag is not
		// checked here.
		if (!StringUtils.isNotBlank(deliveryId)) {
			return null;
		}
		// Both values are XML-escaped, so characters such as & or < in an id become entities and
		// the request stays well-formed.
		String xml = "<BatchQueryRequest><logisticProviderID>"+StringEscapeUtils.escapeXml(clientFlag)
				+ "</logisticProviderID>"+ "<orders><order><mailNo>"
				+ StringEscapeUtils.escapeXml(deliveryId) + "</mailNo></order></orders>"
				+ "</BatchQueryRequest>";
		return xml;
	}

	/**
	 * 通过mailNo和clientFlag获得验证数据
	 * 
	 * @param clientFlag
	 * @param strData
	 * @param strSeed
	 * @param strConst
	 * @return String
	 * @throws Exception
	 */
	public static String getVerifyData(String clientFlag,String strData,
			String strSeed,String strConst) throws Exception {
		String Verify = null;
		String rdm1 = randomString(4); // 获得四位随机数
		String rdm2 = randomString(4); // 获得四位随机数
		// The hashed string is the two random parts wrapped around the client flag, data, seed and
		// constant in this fixed order; changing the order changes the hash.
		String str = rdm1 + clientFlag + strData + strSeed + strConst + rdm2;
		String strmd5 = getMD5Str(str);
		// The 32-character hex digest is cut to characters 7 through 27 (21 characters), and the
		// same random parts are sent in clear around it, so the result is 4 + 21 + 4 = 29
		// characters.
		Verify = rdm1 + strmd5.substring(7, 28) + rdm2;
		return Verify;
	}

	/**
	 * Returns the lowercase hex MD5 of the UTF-8 bytes of str, 32 characters long because each of
	 * the 16 digest bytes becomes two digits.
	 */
	private static String getMD5Str(String str) throws Exception {
		MessageDigest messageDigest = null;
		messageDigest = MessageDigest.getInstance("MD5");
		messageDigest.reset();
		messageDigest.update(str.getBytes("UTF-8"));
		byte[] byteArray = messageDigest.digest();
		StringBuffer md5StrBuff = new StringBuffer();
		for (int i = 0; i < byteArray.length; i++) {
			// toHexString drops leading zeros, so a byte 0x0a gives "a" and is padded to "0a";
			// masking with 0xFF keeps negative bytes from becoming eight-digit ints.
			if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
				md5StrBuff.append("0").append(
						Integer.toHexString(0xFF & byteArray[i]));
			else
				md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
		}
		return md5StrBuff.toString();
	}

	/**
	 * Returns length characters drawn independently from the table below, or null when length is
	 * below 1; a new Random is made on every call.
	 */
	public static String randomString(int length) {
		if (length < 1) {
			return null;
		}
		String basicchars = "0123456789abcdefghijklmnopqrstuvwxy";
		Random randGen = new Random();
		char[] numbersAndLetters = basicchars.toCharArray();
		char[] randBuffer = new char[length];
		for (int i = 0; i < randBuffer.length; i++) {
			randBuffer[i] = numbersAndLetters[randGen.nextInt(basicchars
					.length() - 1)];
		}
		return new String(randBuffer);
	}

	/**
	 * 调WEBSERVICE返回结果
	 * 
	 * @param clientflag
	 * @param xml
	 * @param verifydata
	 * @return
	 * @throws Exception
	 */
	public static String getZJSTracking(String clientflag, String xml,
			String verifydata) throws Exception {
		String result = "";
		String endpoint = "http://edi.zjs.com.cn/svs/tracking.asmx ";
		Service service = new Service();
		// Each call builds a fresh Axis Service and Call, so nothing is shared between requests.
		Call call = (Call) service.createCall();
		call.setTargetEndpointAddress(new URL(endpoint));
		call.setOperationName(new QName("http://edi.zjs.com.cn/", "Get"));// WSDL
																			// 里面描述的接口名称
		call.addParameter(new QName("http://edi.zjs.com.cn/", "clientFlag"),// 接口的参数
				XMLType.XSD_STRING,// 参数类型:String
				ParameterMode.IN);// 参数模式：'IN'or 'OUT'
		call.addParameter(new QName("http://edi.zjs.com.cn/", "xml"),
				XMLType.XSD_STRING, ParameterMode.IN);
		call.addParameter(new QName("http://edi.zjs.com.cn/", "verifyData"),
				XMLType.XSD_STRING, ParameterMode.IN);
		call.setReturnType(Constants.XSD_STRING);// 返回值类型：String
		// The SOAPAction header is sent explicitly, built from the operation's namespace plus its
		// name.
		call.setUseSOAPAction(true);
		call.setSOAPActionURI("http://edi.zjs.com.cn/Get");

		// Arguments are bound by position, so this array must list clientflag, xml and verifydata
		// in the order the three addParameter calls declare them.
		result = (String) call.invoke(new Object[] { clientflag, xml,
				verifydata });
		return result;
	}
	
	/**
	 * 解析xml,获得所有的物流信息
	 * @param deliveryId
	 * @param xml
	 * @return
	 * @throws Exception
	 */
	public static JSONArray getInfo(String deliveryId, String xml) throws Exception{
		InputStream stream = null;
		JSONArray jDeliveryInfoArray = new JSONArray();
		stream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
		DocumentBuilderFactory domfac = DocumentBuilderFactory.newInstance();
		// 禁止DOCTYPE,防止外部实体注入
		domfac.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder dombuilder = null;
		dombuilder = domfac.newDocumentBuilder();
		// With DOCTYPE declarations disallowed, a reply that contains one makes parse throw
		// instead of being read.
		Document doc = dombuilder.parse(stream);
		Element root = doc.getDocumentElement();
		NodeList nodeList = root.getChildNodes();
		// Only the path root, orders, order is read; other root children and the text nodes
		// between elements fail the name checks. Each order element yields one JSON object, so the
		// array keeps the reply's orders in document order.
		for(int i = 0;i<nodeList.getLength();i++){
			Node node = nodeList.item(i);
			if(node.getNodeName().equals("orders")){
				NodeList orderList = node.getChildNodes();
				for(int j = 0;j<orderList.getLength();j++){
					Node orderListNode = orderList.item(j);
					if(orderListNode.getNodeName().equals("order")){
						JSONObject jOrderDetail = new JSONObject();
						NodeList detailList = orderListNode.getChildNodes();
						for(int k = 0;k<detailList.getLength();k++){
							Node detailNode = detailList.item(k);
							if(detailNode.getNodeType() == Node.ELEMENT_NODE){
								String name = detailNode.getNodeName();
								// A steps element becomes an allProcess array with one entry per
								// step child; if an order has several steps elements, the last one
								// wins because put replaces the key.
								if(name.equals("steps")){
									NodeList steps = detailNode.getChildNodes();
									JSONArray jProcessArray = new JSONArray();
									for(int l = 0;l<steps.getLength();l++){
										Node step = steps.item(l);
										if(step.getNodeName().equals("step")){
											NodeList processDetail = step.getChildNodes();
											JSONObject jProcess = getProcessDetail(deliveryId,processDetail);
											jProcessArray.put(jProcess);
										}
									}
									jOrderDetail.put("allProcess", jProcessArray);
								}else{
									// Only the first child node's value of each non-steps element
									// is used; an empty element gives an empty string.
									Node firstChild = detailNode.getFirstChild();
									String value = firstChild == null ? "" : firstChild.getNodeValue();
									// A repeated element name keeps only its last value.
									jOrderDetail.put(name, value);
								}
							}
						}
						jDeliveryInfoArray.put(jOrderDetail);
					}
				}
			}
		}
		return jDeliveryInfoArray;
	}
	
	/**
	 * 解析每个物流进度的节点
	 * @param deliveryId
	 * @param processDetail
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getProcessDetail(String deliveryId,NodeList processDetail) throws Exception{
		JSONObject jProcessDetail = new JSONObject();
		// Every step object carries the delivery id under "bill" besides the parsed fields.
		jProcessDetail.put("bill", deliveryId);
		for (int m = 0; m < processDetail.getLength(); m++) {
			Node processNode = processDetail.item(m);
			String name = processNode.getNodeName();
			if(name.equals("acceptTime")){
				// acceptTime is split on spaces: the first part goes to "data" and the second to
				// "time". A value with no space throws ArrayIndexOutOfBoundsException, and an
				// empty element throws NullPointerException from getFirstChild.
				String time = processNode.getFirstChild().getNodeValue();
				String[] timeArray = time.split(" ");
				jProcessDetail.put("data",timeArray[0]);
				jProcessDetail.put("time",timeArray[1]);
			}
			if(name.equals("acceptAddress")){
				// acceptAddress text becomes "process"; children with other names, including
				// whitespace text, are ignored.
				String process = processNode.getFirstChild().getNodeValue();
				jProcessDetail.put("process",process);
			}
		}
		return jProcessDetail;
	}
	
	/**
	 * 修改订单状态
	 * @param orderId
	 * @param toStateType
	 * @param toState
	 * @param autoStateDeal
	 * @throws Exception
	 */
	public static void updateOrderState(String orderId,String toStateType,String toState,String autoStateDeal) throws Exception{
		// Loads the order, decides whether the change may go ahead, applies it, writes an OLT107
		// log entry with before and after values, and optionally runs automatic state handling.
		JSONObject jOldOrder = IsoneOrderEngine.orderService.getOrder(orderId);
		String userId = "u_0";
		
		// valueOf throws IllegalArgumentException for a name that is not a constant, before
		// anything is changed.
		OrderStateType toOrderStateType = OrderStateType.valueOf(toStateType);
		OrderState toOrderState = OrderState.valueOf(toState);
		
		// Changes to the approval state type and changes on pack orders skip these checks;
		// otherwise the method returns silently, with no update and no log, when the process state
		// is p111 or p112 or when the approval check reports result 0, which is also what optInt
		// gives when the key is missing.
		if (toOrderStateType != OrderStateType.approvalState){
			if (OrderUtil.getOrderType(jOldOrder) == OrderType.pack){
			}
			else{
				JSONObject jStates = OrderUtil.getStates(jOldOrder);
				OrderState processState = OrderUtil.getProcessStateValue(jStates);
				switch (processState){
				case p111:
					return;
				case p112:
					return;
				default:
					JSONObject jCheckResult = OrderCancelHelper.checkOrderApprovalInfo(jOldOrder);
					int resultState = jCheckResult.optInt("result");
					if (resultState == 0){
						return;
					}
				}
			}
		}
		JSONObject jUpdateStateLog = new JSONObject();
		String ip = "127.0.0.1";
		jUpdateStateLog.put("ip",ip);
		JSONObject jUser = IsoneModulesEngine.userService.getUser(userId);
		String realName = UserUtil.getRealName(jUser);
		jUpdateStateLog.put("userId",userId);
		jUpdateStateLog.put("realName",realName);
		jUpdateStateLog.put("time",String.valueOf(System.currentTimeMillis()));
		jUpdateStateLog.put("description","后台修改订单");
		
		// The old state is read from the order fetched before the update, so this must stay ahead
		// of updateOrderState.
		OrderState oldOrderState = toOrderStateType.getState(jOldOrder);
		jUpdateStateLog.put("oldValue",oldOrderState.getDesc());
		jUpdateStateLog.put("oldValueId",oldOrderState.name());
		IsoneOrderEngine.orderService.updateOrderState(jOldOrder, toOrderStateType, toOrderState, userId, MerchantType.common, null);

		// The order is fetched again so the logged new value and the auto-deal steps work on the
		// stored state after the update.
		JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);

		OrderState newOrderState = toOrderStateType.getState(jOrder);
		jUpdateStateLog.put("newValue",newOrderState.getDesc());
		jUpdateStateLog.put("newValueId",newOrderState.name());
		IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT107, jUpdateStateLog);

		// Only the text "true", in any letter case, enables the automatic follow-up on the updated
		// order.
		if (StringUtils.isNotBlank(autoStateDeal) && autoStateDeal.equalsIgnoreCase("true")){
			OrderStateAutoDealHelper.doOrderStateAutoDeal(null, jOrder, userId, "");
		}

		OrderType orderType = OrderUtil.getOrderType(jOrder);
		// For a pack order, the order named by refOrderId is loaded and also given automatic
		// handling, whether or not autoStateDeal is set.
		if (orderType != null && orderType == OrderType.pack){

			String refOrderId = jOrder.optString("refOrderId");
			JSONObject jSourceOrder = IsoneOrderEngine.orderService.getOrder(refOrderId);
			OrderStateAutoDealHelper.doOrderStateAutoDeal(null, jSourceOrder, userId, "");
		}
	}
}
