/*
 * Wraps a remote SOAP card service called through Apache Axis, and keeps local state in the pigeon
 * store for access keys, step-one guIds, debug switching and links between users and cards.
 * getAccessKeyInfo is the cached entry point: it reuses the stored key while the current time lies
 * inside its window, and otherwise calls getAccessKey and stores the new result. Every remote
 * method configures a Call the same way, invokes it positionally and folds state, iCode and
 * sMessage into a JSONObject. Card binding keeps two records in step: a sorted list per user, and
 * a reverse record per card naming its owner.
 */
package net.taltevan.thirdinterface.taifu.imp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.namespace.QName;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.thirdinterface.taifu.IExchangeThirdStoreCardService;
import net.taltevan.thirdinterface.taifu.bean.ThirdConnection;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.soap.SOAPConstants;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ExchangeThirdStoreCardServiceImpl implements
		IExchangeThirdStoreCardService {
	/**
	 * Flex content key for the cached access-key JSON (strKey, dtStart, dtEnd); getAccessKeyInfo
	 * is the only method here that reads or rewrites it.
	 */
	public static final String ACCESSKEY_ID = "accessKey_objId";
	/**
	 * Injected through setPigeon; the id, content, list and debug-flag lookups all go through it,
	 * so setPigeon must run before those methods, including every remote call, which reads the
	 * debug flag afterwards.
	 */
	IPigeonEngine pigeon;

	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}

	/**
	 * 获取 AccessKey 的流水
	 */
	@Override
	public String getAccessKeyGuId() throws Exception {
		// Concatenating with an empty string turns the generated id into the String the interface
		// returns.
		return pigeon.getIdGenerator().getId("accessKeyGuId_") + "";
	}

	/**
	 * 获取修改储值卡信息的流水
	 */
	@Override
	public String getUpdateCardExGuId() throws Exception {
		// Same generator as getAccessKeyGuId, asked with a different prefix.
		return pigeon.getIdGenerator().getId("updateCardExGuId_") + "";
	}

	/**
	 * 保存步骤一返回的 guId，用于后面的步骤
	 * @param sCardNo
	 * @param orderAliases
	 * @param sSourceGuId
	 * @throws Exception
	 */
	@Override
	public void saveCardExSourceGuId(String sCardNo, String orderAliases,
			String sSourceGuId) throws Exception {
		// Key is card number and order alias joined by an underscore, e.g. card "8001" and alias
		// "A1" give "8001_A1"; getCardExSourceGuId must build the identical key to read it back.
		String id = sCardNo + "_" + orderAliases;
		pigeon.getFlexObjectFactory().saveContent(id, sSourceGuId);
	}

	/**
	 * 获取保存的步骤一返回的 guId
	 */
	@Override
	public String getCardExSourceGuId(String sCardNo, String orderAliases)
			throws Exception {
		// Must match the key format used in saveCardExSourceGuId.
		String id = sCardNo + "_" + orderAliases;
		return pigeon.getFlexObjectFactory().getContent(id);
	}
	
	/**
	 * Debug switch read from flex content on each call, so it can be toggled without restarting; a
	 * missing or blank value means off.
	 */
	private boolean getDeBugState() throws Exception {
		String value = pigeon.getFlexObjectFactory().getContent("tf_setDeBug");
		if(StringUtils.isBlank(value)) {
			return false;
		}
		// Boolean.parseBoolean is true only for "true" in any letter case; any other text leaves
		// debug off.
		return Boolean.parseBoolean(value);
	}

	/**
	 * 获取 AccessKey 和生命周期
	 */
	@Override
	public JSONObject getAccessKeyInfo() throws Exception {

		String value = pigeon.getFlexObjectFactory().getContent(
				ACCESSKEY_ID);
		if (StringUtils.isNotBlank(value)) {
			JSONObject jKeyResult = new JSONObject(value);
			long currTime = System.currentTimeMillis();
			// optLong yields 0 for a missing or non-numeric field, so an entry without dtEnd
			// counts as expired and is refetched.
			long dtStart = jKeyResult.optLong("dtStart");
			long dtEnd = jKeyResult.optLong("dtEnd");
			// Both ends are inclusive, e.g. dtStart 1000 and dtEnd 5000 reuse the key at time 5000
			// but not at 5001.
			if (dtStart <= currTime && currTime <= dtEnd) {
				return jKeyResult;
			}
			// The expired entry is cleared before fetching, so if the fetch below fails nothing
			// stale stays cached.
			pigeon.getFlexObjectFactory().saveContent(
					ACCESSKEY_ID, null);
		}

		String sGuId = getAccessKeyGuId();
		// Current time formatted by DateUtil and sent as dtMake; the note is passed as an empty
		// string.
		String dtMake = DateUtil.getLongDate(System.currentTimeMillis());
		String strStoreId = ThirdConnection.getStoreId();
		String strUserNo = ThirdConnection.getStoredNo();
		JSONObject jResult = getAccessKey(sGuId, dtMake, "", strStoreId,
				strUserNo);
		String state = jResult.optString("state");
		// A null or non-"true" state gives false, so the method returns null and caches nothing.
		if (Boolean.parseBoolean(state)) {
			JSONObject jKeyResult = jResult.optJSONObject("result");
			// The stored object carries dtStart and dtEnd already converted to epoch milliseconds
			// by toDateFormat, which is the form the window check above reads back.
			pigeon.getFlexObjectFactory().saveContent(
					ACCESSKEY_ID, jKeyResult.toString());
			return jKeyResult;
		}
		return null;
	}

	/**
	 * 向 WebServices 获取 AccessKey 和生命周期
	 */
	@Override
	public JSONObject getAccessKey(String sGuId, String dtMake, String strNote,
			String strStoreId, String strUserNo) throws Exception {
		// 所要调用的Web Service的网址
		String webServiceUrl = ThirdConnection.getStoredCardWebServiceUrl();
		// 创建Service
		Service service = new Service();
		// 创建call
		Call call = (Call) service.createCall();
		// 设置被调用的Web Service地址
		call.setTargetEndpointAddress(new java.net.URL(webServiceUrl));
		// qName需要和Web Service提供的命名空间对应
		String qName = "http://tempuri.org/";
		// 使用setOperationName加入操作名
		call.setSOAPActionURI(qName + "wcfECExtend/GetAccessKey");
		// Operation name and SOAP action must both use the service namespace held in qName.
		call.setOperationName(new javax.xml.namespace.QName(qName,
				"GetAccessKey"));

		// 按照Web Service的要求添加服务地址所需要的参数名与类型
		call.setEncodingStyle(null);
		// Axis options: SEND_TYPE_ATTR false leaves xsi:type attributes off the parameters, and
		// PROP_DOMULTIREFS false writes values inline rather than as multi-ref elements.
		call.setProperty(org.apache.axis.client.Call.SEND_TYPE_ATTR,
				Boolean.FALSE);
		call
				.setProperty(org.apache.axis.AxisEngine.PROP_DOMULTIREFS,
						Boolean.FALSE);
		// Requests are sent as SOAP 1.1.
		call.setSOAPVersion(SOAPConstants.SOAP11_CONSTANTS);

		// Parameters here are declared by bare name without the namespace, unlike the other
		// operations; the order of addParameter calls must match the order of the array passed to
		// invoke.
		call.addParameter("sGuId", org.apache.axis.encoding.XMLType.XSD_STRING,
				javax.xml.rpc.ParameterMode.IN);
		call.addParameter("dtMake", org.apache.axis.encoding.XMLType.XSD_DATETIME,
				javax.xml.rpc.ParameterMode.IN);
		call.addParameter("strNote", org.apache.axis.encoding.XMLType.XSD_STRING,
				javax.xml.rpc.ParameterMode.IN);
		call.addParameter("strStoreId", org.apache.axis.encoding.XMLType.XSD_STRING,
				javax.xml.rpc.ParameterMode.IN);
		call.addParameter("strUserNo", org.apache.axis.encoding.XMLType.XSD_STRING,
				javax.xml.rpc.ParameterMode.IN);
		// Web Service操作所返回值的类型
		call.setReturnType(org.apache.axis.encoding.XMLType.XSD_STRING);
		// 调用超时时间为60秒
		call.setTimeout(60000);
		// 调用WebService
		String state = (String) call.invoke(new Object[] { sGuId, dtMake,
				strNote, strStoreId, strUserNo });
		// Output parameters of the last invoke, keyed by QName in the service namespace; iCode,
		// sMessage and sResult are read from here.
		Map resultMap = call.getOutputParams();

		JSONObject result = new JSONObject();
		result.put("state", state);
		// With org.json, putting a null value removes the key, so an absent iCode or sMessage is
		// simply missing from the result.
		result.put("iCode", resultMap.get(new QName(qName, "iCode")));
		result.put("sMessage", resultMap.get(new QName(qName, "sMessage")));
		
		boolean isDebug = getDeBugState();
		if (Boolean.parseBoolean(state)) {
			String sResult = (String) resultMap
					.get(new QName(qName, "sResult"));
			if(isDebug) {
				// 不输出含 AccessKey 的原始内容
				System.out.println("getAccessKey sResult is" + (sResult == null ? null : "[hidden]"));
			}
			// sResult must be JSON text; the three fields are read under the literal property
			// names the service returns, and optString gives "" for any that are missing.
			JSONObject jAccessKey = new JSONObject(sResult);
			String strKey = jAccessKey.optString("<strKey>k__BackingField");
			String dtStart = jAccessKey.optString("<dtStart>k__BackingField");
			String dtEnd = jAccessKey.optString("<dtEnd>k__BackingField");

			JSONObject jKeyTime = new JSONObject();
			jKeyTime.put("strKey", strKey);
			// toDateFormat returns 0 when a value cannot be parsed; a dtEnd of 0 makes
			// getAccessKeyInfo treat the cached key as expired on its next call.
			jKeyTime.put("dtStart", toDateFormat(dtStart));
			jKeyTime.put("dtEnd", toDateFormat(dtEnd));

			result.put("result", jKeyTime);
		}
		
		if(isDebug) {
			// 输出时隐藏 strKey
			JSONObject logResult = new JSONObject(result.toString());
			JSONObject logKey = logResult.optJSONObject("result");
			if (logKey != null) {
				logKey.put("strKey", "***");
			}
			System.out.println("getAccessKey result is " + logResult.toString());
		}
		return result;
	}

	/**
	 * 密码检验 return propertity token
	 */
	@Override
	public JSONObject chkCardPSWordEx(String sCardNo, String sPassword,
			String sToken) throws Exception {
		// 所要调用的Web Service的网址
		String webServiceUrl = ThirdConnection.getStoredCardWebServiceUrl();
		// 创建Service
		Service service = new Service();
		// 创建call
		Call call = (Call) service.createCall();
		// 设置被调用的Web Service地址
		call.setTargetEndpointAddress(new java.net.URL(webServiceUrl));
		// qName需要和Web Service提供的命名空间对应
		String qName = "http://tempuri.org/";
		// 使用setOperationName加入操作名
		call.setSOAPActionURI(qName + "wcfECExtend/ChkCardPSWordEx");
		call.setOperationName(new javax.xml.namespace.QName(qName,
				"ChkCardPSWordEx"));

		// 按照Web Service的要求添加服务地址所需要的参数名与类型
		call.setEncodingStyle(null);
		call.setProperty(org.apache.axis.client.Call.SEND_TYPE_ATTR,
				Boolean.FALSE);
		call
				.setProperty(org.apache.axis.AxisEngine.PROP_DOMULTIREFS,
						Boolean.FALSE);
		call.setSOAPVersion(SOAPConstants.SOAP11_CONSTANTS);

		// From here on parameters are namespaced QNames; the three values are passed to invoke in
		// this same order.
		call.addParameter(new QName(qName, "sCardNo"),
				org.apache.axis.encoding.XMLType.XSD_STRING,
				javax.xml.rpc.ParameterMode.IN);
		call.addParameter(new QName(qName, "sPassword"),
				org.apache.axis.encoding.XMLType.XSD_STRING,
				javax.xml.rpc.ParameterMode.IN);
		call.addParameter(new QName(qName, "sToken"),
				org.apache.axis.encoding.XMLType.XSD_STRING,
				javax.xml.rpc.ParameterMode.IN);

		// Web Service操作所返回值的类型
		call.setReturnType(org.apache.axis.encoding.XMLType.XSD_STRING);
		// 调用超时时间为60秒
		call.setTimeout(60000);
		// 调用WebService
		String state = (String) call
				.invoke(new Object[] { sCardNo, sPassword, sToken });
		// Only a "true" state adds a "result" key; on any other state the caller sees just state,
		// iCode and sMessage.
		Map resultMap = call.getOutputParams();

		JSONObject result = new JSONObject();
		result.put("state", state);
		result.put("iCode", resultMap.get(new QName(qName, "iCode")));
		result.put("sMessage", resultMap.get(new QName(qName, "sMessage")));
		if (Boolean.parseBoolean(state)) {
			String sResult = (String) resultMap
					.get(new QName(qName, "sResult"));
			// A blank sResult yields an empty string instead of an object, so callers must handle
			// "result" being either a JSONObject or "".
			if (StringUtils.isNotBlank(sResult)) {
				JSONObject jChkPwd = new JSONObject(sResult);
				result.put("result", jChkPwd);
			} else {
				result.put("result", "");
			}
		}

		boolean isDebug = getDeBugState();
		if(isDebug) {
			System.out.println("chkCardPSWordEx result is " + result.toString());
		}
		return result;
	}

	/**
	 * 校验储值卡信息 return CardName
	 */
	@Override
	public JSONObject chkCardEx(String sInputMid, String sStoreId,
			String sUserNo, String sUserName, String sProcType, String sExtend,
			String sDepositType, String sCardNo, String sToken) throws Exception {
		// 所要调用的Web Service的网址
		String webServiceUrl = ThirdConnection.getStoredCardWebServiceUrl();
		// 创建Service
		Service service = new Service();
		// 创建call
		Call call = (Call) service.createCall();
		// 设置被调用的Web Service地址
		call.setTargetEndpointAddress(new java.net.URL(webServiceUrl));
		// qName需要和Web Service提供的命名空间对应
		String qName = "http://tempuri.org/";
		// 使用setOperationName加入操作名
		call.setUseSOAPAction(true);
		// Unlike GetAccessKey, ChkCardPSWordEx and UpdateCardEx, this call explicitly switches on
		// sending the SOAPAction header.
		call.setSOAPActionURI(qName + "wcfECExtend/ChkCardEx");
		call.setOperationName(new javax.xml.namespace.QName(qName, "ChkCardEx"));

		// 按照Web Service的要求添加服务地址所需要的参数名与类型
		call.setEncodingStyle(null);
		call.setProperty(org.apache.axis.client.Call.SEND_TYPE_ATTR,
				Boolean.FALSE);
		call
				.setProperty(org.apache.axis.AxisEngine.PROP_DOMULTIREFS,
						Boolean.FALSE);
		call.setSOAPVersion(SOAPConstants.SOAP11_CONSTANTS);

		call.addParameter(new QName(qName, "sInputMid"),
				org.apache.axis.encoding.XMLType.XSD_STRING,
				javax.xml.rpc.ParameterMode.IN);
		call.addParameter(new QName(qName, "sStoreId"),
				org.apache.axis.encoding.XMLType.XSD_STRING,
				javax.xml.rpc.ParameterMode.IN);
		call.addParameter(new QName(qName, "sUserNo"),
				org.apache.axis.encoding.XMLType.XSD_STRING,
				javax.xml.rpc.ParameterMode.IN);
		call.addParameter(new QName(qName, "sUserName"),
				org.apache.axis.encoding.XMLType.XSD_STRING,
				javax.xml.rpc.ParameterMode.IN);
		call.addParameter(new QName(qName, "sProcType"),
				org.apache.axis.encoding.XMLType.XSD_STRING,
				javax.xml.rpc.ParameterMode.IN);
		call.addParameter(new QName(qName, "sExtend"),
				org.apache.axis.encoding.XMLType.XSD_STRING,
				javax.xml.rpc.ParameterMode.IN);
		call.addParameter(new QName(qName, "sDepositType"),
				org.apache.axis.encoding.XMLType.XSD_STRING,
				javax.xml.rpc.ParameterMode.IN);
		call.addParameter(new QName(qName, "sToken"),
				org.apache.axis.encoding.XMLType.XSD_STRING,
				javax.xml.rpc.ParameterMode.IN);
		// sCardNo is declared after sToken, and the invoke array follows that wire order, not the
		// order of the Java method's arguments.
		call.addParameter(new QName(qName, "sCardNo"),
				org.apache.axis.encoding.XMLType.XSD_STRING,
				javax.xml.rpc.ParameterMode.IN);

		// Web Service操作所返回值的类型
		call.setReturnType(org.apache.axis.encoding.XMLType.XSD_STRING);
		// 调用超时时间为60秒
		call.setTimeout(60000);
		// 调用WebService
		String state = (String) call.invoke(new Object[] { sInputMid, sStoreId,
				sUserNo, sUserName, sProcType, sExtend, sDepositType, sToken,
				sCardNo });
		Map resultMap = call.getOutputParams();

		JSONObject result = new JSONObject();
		result.put("state", state);
		result.put("iCode", resultMap.get(new QName(qName, "iCode")));
		result.put("sMessage", resultMap.get(new QName(qName, "sMessage")));
		if (Boolean.parseBoolean(state)) {
			String sResult = (String) resultMap
					.get(new QName(qName, "sResult"));
			if (StringUtils.isNotBlank(sResult)) {
				// sResult is a JSON array and only its first element is kept; for an empty array
				// optJSONObject(0) is null, and putting null leaves "result" absent.
				JSONArray resultArray = new JSONArray(sResult);
				JSONObject jChkPwd = resultArray.optJSONObject(0);
				result.put("result", jChkPwd);
			} else {
				result.put("result", "");
			}
		}
		
		boolean isDebug = getDeBugState();
		if(isDebug) {
			System.out.println("chkCardEx result is " + result.toString());
		}
		return result;
	}

	/**
	 * 修改储值卡信息
	 */
	@Override
	public JSONObject updateCardEx(String sGuId, String sSourceGuId,
			String sCardNo, String decSale, String decPay, String decDeposit,
			String sVerify, String sUserName, String sId, String sNote,
			String sStoreId, String sDepositType, String sType, String sToken)
			throws Exception {
		// 所要调用的Web Service的网址
		String webServiceUrl = ThirdConnection.getStoredCardWebServiceUrl();
		// 创建Service
		Service service = new Service();
		// 创建call
		Call call = (Call) service.createCall();
		// 设置被调用的Web Service地址
		call.setTargetEndpointAddress(new java.net.URL(webServiceUrl));
		// qName需要和Web Service提供的命名空间对应
		String qName = "http://tempuri.org/";
		// 使用setOperationName加入操作名
		call.setSOAPActionURI(qName + "wcfECExtend/UpdateCardEx");
		call.setOperationName(new javax.xml.namespace.QName(qName,
				"UpdateCardEx"));

		// 按照Web Service的要求添加服务地址所需要的参数名与类型
		call.setEncodingStyle(null);
		call.setProperty(org.apache.axis.client.Call.SEND_TYPE_ATTR,
				Boolean.FALSE);
		call
				.setProperty(org.apache.axis.AxisEngine.PROP_DOMULTIREFS,
						Boolean.FALSE);
		call.setSOAPVersion(SOAPConstants.SOAP11_CONSTANTS);

		// The wire names are "sGUID" and "sSourceGuid", which differ in letter case from the Java
		// arguments; they must match what the service expects.
		call.addParameter(new QName(qName, "sGUID"),
				org.apache.axis.encoding.XMLType.XSD_STRING,
				javax.xml.rpc.ParameterMode.IN);
		call.addParameter(new QName(qName, "sSourceGuid"),
				org.apache.axis.encoding.XMLType.XSD_STRING,
				javax.xml.rpc.ParameterMode.IN);
		call.addParameter(new QName(qName, "sCardNo"),
				org.apache.axis.encoding.XMLType.XSD_STRING,
				javax.xml.rpc.ParameterMode.IN);
		call.addParameter(new QName(qName, "decSale"),
				org.apache.axis.encoding.XMLType.XSD_STRING,
				javax.xml.rpc.ParameterMode.IN);
		call.addParameter(new QName(qName, "decPay"),
				org.apache.axis.encoding.XMLType.XSD_STRING,
				javax.xml.rpc.ParameterMode.IN);
		call.addParameter(new QName(qName, "decDeposit"),
				org.apache.axis.encoding.XMLType.XSD_STRING,
				javax.xml.rpc.ParameterMode.IN);
		call.addParameter(new QName(qName, "sVerify"),
				org.apache.axis.encoding.XMLType.XSD_STRING,
				javax.xml.rpc.ParameterMode.IN);
		call.addParameter(new QName(qName, "sUserName"),
				org.apache.axis.encoding.XMLType.XSD_STRING,
				javax.xml.rpc.ParameterMode.IN);
		call.addParameter(new QName(qName, "sId"),
				org.apache.axis.encoding.XMLType.XSD_STRING,
				javax.xml.rpc.ParameterMode.IN);
		call.addParameter(new QName(qName, "sNote"),
				org.apache.axis.encoding.XMLType.XSD_STRING,
				javax.xml.rpc.ParameterMode.IN);
		call.addParameter(new QName(qName, "sStoreId"),
				org.apache.axis.encoding.XMLType.XSD_STRING,
				javax.xml.rpc.ParameterMode.IN);
		call.addParameter(new QName(qName, "sDepositType"),
				org.apache.axis.encoding.XMLType.XSD_STRING,
				javax.xml.rpc.ParameterMode.IN);
		call.addParameter(new QName(qName, "sType"),
				org.apache.axis.encoding.XMLType.XSD_STRING,
				javax.xml.rpc.ParameterMode.IN);
		call.addParameter(new QName(qName, "sToken"),
				org.apache.axis.encoding.XMLType.XSD_STRING,
				javax.xml.rpc.ParameterMode.IN);

		// Web Service操作所返回值的类型
		call.setReturnType(org.apache.axis.encoding.XMLType.XSD_STRING);
		// 调用超时时间为60秒
		call.setTimeout(60000);
		// 调用WebService
		String state = (String) call.invoke(new Object[] { sGuId, sSourceGuId,
				sCardNo, decSale, decPay, decDeposit, sVerify, sUserName, sId,
				sNote, sStoreId, sDepositType, sType, sToken });
		// sResult is never read for this operation; callers get only state, iCode and sMessage.
		Map resultMap = call.getOutputParams();

		JSONObject result = new JSONObject();
		result.put("state", state);
		result.put("iCode", resultMap.get(new QName(qName, "iCode")));
		result.put("sMessage", resultMap.get(new QName(qName, "sMessage")));
		
		boolean isDebug = getDeBugState();
		if(isDebug) {
			System.out.println("updateCardEx result is " + result.toString());
		}
		return result;
	}

	/**
	 * 储值卡修改密码
	 */
	@Override
	public JSONObject changeCardPSWord(String sCardNo, String sOldPassword,
			String sNewPassword, String sToken, String sUserNo)
			throws Exception {
		// 所要调用的Web Service的网址
		String webServiceUrl = ThirdConnection.getStoredCardWebServiceUrl();
		// 创建Service
		Service service = new Service();
		// 创建call
		Call call = (Call) service.createCall();
		// 设置被调用的Web Service地址
		call.setTargetEndpointAddress(new java.net.URL(webServiceUrl));
		// qName需要和Web Service提供的命名空间对应
		String qName = "http://tempuri.org/";
		// 使用setOperationName加入操作名
		call.setUseSOAPAction(true);
		// SOAPAction header switched on, as in chkCardEx.
		call.setSOAPActionURI(qName + "wcfECExtend/ChangeCardPSWord");
		call.setOperationName(new javax.xml.namespace.QName(qName,
				"ChangeCardPSWord"));

		// 按照Web Service的要求添加服务地址所需要的参数名与类型
		call.setEncodingStyle(null);
		call.setProperty(org.apache.axis.client.Call.SEND_TYPE_ATTR,
				Boolean.FALSE);
		call
				.setProperty(org.apache.axis.AxisEngine.PROP_DOMULTIREFS,
						Boolean.FALSE);
		call.setSOAPVersion(SOAPConstants.SOAP11_CONSTANTS);

		call.addParameter(new QName(qName, "sCardNo"),
				org.apache.axis.encoding.XMLType.XSD_STRING,
				javax.xml.rpc.ParameterMode.IN);
		call.addParameter(new QName(qName, "sOldPassword"),
				org.apache.axis.encoding.XMLType.XSD_STRING,
				javax.xml.rpc.ParameterMode.IN);
		call.addParameter(new QName(qName, "sNewPassword"),
				org.apache.axis.encoding.XMLType.XSD_STRING,
				javax.xml.rpc.ParameterMode.IN);
		call.addParameter(new QName(qName, "sToken"),
				org.apache.axis.encoding.XMLType.XSD_STRING,
				javax.xml.rpc.ParameterMode.IN);
		call.addParameter(new QName(qName, "sUserNo"),
				org.apache.axis.encoding.XMLType.XSD_STRING,
				javax.xml.rpc.ParameterMode.IN);

		// Web Service操作所返回值的类型
		call.setReturnType(org.apache.axis.encoding.XMLType.XSD_STRING);
		// 调用超时时间为60秒
		call.setTimeout(60000);
		// 调用WebService
		String state = (String) call.invoke(new Object[] { sCardNo,
				sOldPassword, sNewPassword, sToken, sUserNo });
		Map resultMap = call.getOutputParams();

		JSONObject result = new JSONObject();
		result.put("state", state);
		result.put("iCode", resultMap.get(new QName(qName, "iCode")));
		result.put("sMessage", resultMap.get(new QName(qName, "sMessage")));
		
		boolean isDebug = getDeBugState();
		if(isDebug) {
			System.out.println("chkCardEx result is " + result.toString());
		}
		return result;
	}
	
	
	@Override
	public JSONObject addStoreCardToUser(String userId, String sCardNo)
			throws Exception {
		// Object id and key are both the card number, so removeStoreCardToUser can find the entry
		// by card number alone.
		SortListObject sobj = new SortListObject();
		sobj.setObjid(sCardNo);
		sobj.setKey(sCardNo);
		userStoreCardLists(userId).add(sobj);
		// The reverse record is overwritten, so a card already bound to another user now points
		// here; that user's list entry is left as it is.
		addCardNoRelation(sCardNo, userId);
		JSONObject result = new JSONObject();
		// Always reports status "0" once both writes return without throwing.
		result.put("status", "0");
		result.put("msg", "添加成功");
		return result;
	}

	@Override
	public void removeStoreCardToUser(String userId, String sCardNo)
			throws Exception {
		ISortList iSortList = userStoreCardLists(userId);
		SortListObject cardObj = iSortList.getSortListObject(sCardNo);
		// A card that is not in the user's list is skipped without error.
		if (cardObj != null) {
			iSortList.delete(cardObj);
		}
		// Clears the card's owner link only when it points to this user.
		if (StringUtils.equals(userId, getCardNoRelation(sCardNo))) {
			addCardNoRelation(sCardNo, null);
		}
	}

	@Override
	public Map getUserStoreCardList(String userId, int curPage, int limit)
			throws Exception {
		List<String> list = new Vector<>();
		// Pages start at 1, e.g. curPage 3 and limit 10 give start 20; limit must be positive,
		// since zero makes the page-count division throw ArithmeticException.
		int start = (curPage - 1) * limit;
		ISortList iSortList = userStoreCardLists(userId);
		int rowCount = (int) iSortList.getSize();
		List<SortListObject> listObjects = iSortList.getRange(start, limit);
		for (SortListObject sObj : listObjects) {
			list.add(sObj.getObjid());
		}
		// Ceiling division, e.g. 25 rows at limit 10 gives (25 + 9) / 10 = 3 pages.
		int pageCount = (rowCount + limit - 1) / limit;
		Map mapList = new HashMap<>();
		mapList.put("curPage", curPage);
		mapList.put("total", rowCount);
		mapList.put("pageCount", pageCount);
		mapList.put("limit", limit);
		mapList.put("records", list);
		return mapList;
	}
	
	@Override
	public String getUserIdByStoreCardNo(String sCardNo) throws Exception {
		return getCardNoRelation(sCardNo);
	}
	
	public ISortList userStoreCardLists(String userId) throws Exception {
		String listName = "tf_userCardLists_" + userId;
		// One list per user, named by prefix plus user id; it is public so other code can reach
		// the same list.
		return pigeon.getListFactory().getList(listName, true);
	}
	
	private void addCardNoRelation(String cardNo, String userId)
			throws Exception {
		String id = "tf_sCardNo_" + cardNo;
		// A blank user id stores null under the card key, which is how unbinding clears the
		// record.
		if (StringUtils.isNotBlank(userId)) {
			JSONObject jRecord = new JSONObject();
			jRecord.put("id", userId);
			pigeon.getFlexObjectFactory().saveContent(id, jRecord.toString());
		} else {
			pigeon.getFlexObjectFactory().saveContent(id, null);
		}
	}

	private String getCardNoRelation(String cardNo) throws Exception {
		// An empty string means the card has no live owner.
		String result = "";
		String id = "tf_sCardNo_" + cardNo;
		String s = pigeon.getFlexObjectFactory().getContent(id);

		if (StringUtils.isNotBlank(s)) {
			JSONObject obj = new JSONObject(s);
			String userId = obj.optString("id");
			// The stored owner is checked against the user service; if the user is gone, the
			// record is cleared as a side effect and "" is returned.
			JSONObject jUser = IsoneModulesEngine.userService.getUser(userId);
			if (jUser != null) {
				result = userId;
			} else {
				pigeon.getFlexObjectFactory().saveContent(id, null);
			}
		}
		return result;
	}
	
	/**
	 * Parses text like "/Date(1700000000000+0800)/": the wrapper is stripped to
	 * "1700000000000+0800", then everything from the first '+' or '-' after position 0 is cut,
	 * leaving 1700000000000.
	 */
	private long toDateFormat(String dateTime) {
		try {
			dateTime = StringUtils.replace(dateTime, "/Date(", "");
			dateTime = StringUtils.replace(dateTime, ")/", "");
			// Requiring the index to be above 0 keeps a leading minus sign, so negative values
			// still parse.
			if(dateTime.indexOf("+") > 0) {
				dateTime = StringUtils.substring(dateTime, 0, dateTime.indexOf("+"));
			} else if(dateTime.indexOf("-") > 0) {
				dateTime = StringUtils.substring(dateTime, 0, dateTime.indexOf("-"));
			}
			return Long.parseLong(dateTime);
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}
}
