/*
 * Sends a merchant's JSON request to a remote API and returns a uniform result object with state,
 * msg, errorCode and returnData. postToCRT loads the merchant's stored settings through
 * getExchangeArgs, builds the common envelope with getCommonArgs, maps the caller's type to an API
 * id with getApiID, attaches the payload and stamps the time. It then signs with getSign, which
 * must run after Api_ID, Time_Stamp and REQUEST_DATA are set because all three feed the hash.
 * After the HTTP post, addLog stores the exchange, adds its list entries and queues an indexing
 * job, all before the response code is checked.
 */
package net.taltevan.thirdinterface.crt;

import java.util.Objects;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.HttpUtil;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.jobs.impl.JavascriptTask;
import net.taltevan.isone.open.tools.SecureSignHelper;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class CRTExchangeUtil {

	/**
	 * 对接华润通
	 * @param jPostData 商家提交的信息
	 * @param type 调以哪种API
	 *             说明 type参数是ISONE1自己规定 跟华润通的apiId无关
	 * @return
	 * @throws Exception
	 */
	public static JSONObject postToCRT(JSONObject jPostData,String type) throws Exception{
		// Error codes tell the failing step apart: "0" for missing input, "1" for missing merchant
		// settings, "2" for an unmapped type, "10" for an empty reply and "20" for a reply without
		// RESPONSE; otherwise the remote RETURN_CODE is passed through.
		if (jPostData == null){
			return buildReturnResult("err","postData参数不能为空","0",null);	
		}
		if (StringUtils.isBlank(type)){
			return buildReturnResult("err","type参数不能为空","0",null);
		}
		
		String merchantId = jPostData.optString("merchantId");
		if (StringUtils.isBlank(merchantId)){
			return buildReturnResult("err","merchantId参数不能为空","0",null);
		}
		JSONObject jArgs = getExchangeArgs(merchantId);
		if (jArgs == null){
			return buildReturnResult("err","merchantId是"+merchantId+"的商家没有配置华润通对接参数","1",null);
		}
		JSONObject exchangeData = getCommonArgs(jArgs);
		String apiID = getApiID(jArgs,type);
		if (StringUtils.isBlank(apiID)){
			return buildReturnResult("err","找不到类型是"+type+"的apiId,请检查对接API对应关系表","2",null);
		}
		
		// Removes merchantId from the caller's own object, so the remaining fields become
		// REQUEST_DATA as they are and the caller sees the key gone afterwards.
		jPostData.remove("merchantId");
		JSONObject REQUEST = exchangeData.optJSONObject("REQUEST");
		REQUEST.put("REQUEST_DATA",jPostData);
		JSONObject HRT_ATTRS = REQUEST.optJSONObject("HRT_ATTRS");
		HRT_ATTRS.put("Api_ID",apiID);
		// The pattern gives millisecond precision, with a colon rather than a dot before the
		// milliseconds.
		HRT_ATTRS.put("Time_Stamp",DateUtil.getStringDate(System.currentTimeMillis(),"yyyy-MM-dd HH:mm:ss:SSS"));
		// Signing comes last because the hash covers Api_ID, Time_Stamp and REQUEST_DATA; the
		// current Sign value is "&" plus the configured sign from getCommonArgs, so it is never
		// blank, and the computed hash replaces it.
		HRT_ATTRS.put("Sign",getSign(exchangeData,HRT_ATTRS.optString("Sign")));
		
		//post
		JSONObject header = new JSONObject();
		header.put("Content-Type", "application/json;charset=utf-8");
		// Sends the whole envelope, including the computed Sign, as a JSON string to the
		// merchant's configured url.
		String result = HttpUtil.postRaw(jArgs.optString("url"), exchangeData.toString(), header);
		if (StringUtils.isBlank(result)){
			return buildReturnResult("err","对接失败，返回值为空","10",null);
		}
		
		// A reply that is not JSON makes this constructor throw, so the exception reaches the
		// caller instead of an err result.
		JSONObject jResult = new JSONObject(result);
		// Logging happens before the success check, so failed calls are recorded too; the request
		// logged is the full signed envelope, and addLog skips logging when RESPONSE is missing.
		addLog(jResult,exchangeData,apiID,merchantId);

		//先远程调用 然后记录一条日志
		
		JSONObject RESPONSE = jResult.optJSONObject("RESPONSE");
		if (RESPONSE == null){
			return buildReturnResult("err","对接失败，RESPONSE对象为空","20",null);
		}

		String RETURN_CODE = RESPONSE.optString("RETURN_CODE");
		
		// Only S0A00000 counts as success; any other code, including an empty one, is returned as
		// errorCode with RETURN_DESC in the message.
		if (!StringUtils.equals("S0A00000",RETURN_CODE)){
			return buildReturnResult("err","对接失败，错误信息:"+RESPONSE.optString("RETURN_DESC"),RETURN_CODE,null);
		}
		
		//对接成功
		JSONObject RETURN_DATA = RESPONSE.optJSONObject("RETURN_DATA");
		return buildReturnResult("ok","对接成功","S0A00000",RETURN_DATA);
	}

	/**
	 * Stores one log object under a new id, adds that id under the same key to a per-type sorted
	 * list and to the shared hrt_logs list, then queues a script job for it; returns the id, or
	 * null when there is no RESPONSE to log.
	 */
	private static String addLog(JSONObject jResult, JSONObject jPostData,String apiId,String merchantId) throws Exception {
		if (jResult == null || jPostData == null){
			return null;
		}
		JSONObject RESPONSE = jResult.optJSONObject("RESPONSE");
		if (RESPONSE == null){
			return null;
		}
		String RETURN_CODE = RESPONSE.optString("RETURN_CODE");
		
		JSONObject RETURN_DATA = RESPONSE.optJSONObject("RETURN_DATA");
        String refundDesc = "";
		// Only the refund API gets a content suffix: ",退款失败" by default, ",退款成功" when
		// RETURN_DATA.isSuccess is "success", otherwise the errorMsg text.
		if (Objects.equals(apiId,"crt.ec.public.doO2ORefund")){
			refundDesc = ",退款失败";
			if (RETURN_DATA != null){
				if (StringUtils.equals(RETURN_DATA.optString("isSuccess"),"success")){
					refundDesc = ",退款成功";
				} else {
					refundDesc = "," + RETURN_DATA.optString("errorMsg");
				}
			}
		}
		String newId = "hrtLog_Log_" + StaticPigeonEngine.pigeon.getIdGenerator().getId("hrtLog");
		String logType = getLogType(apiId);
		JSONObject jLog = new JSONObject();
		jLog.put("id",newId);
		jLog.put("merchantId",merchantId);
		jLog.put("type",logType);
		jLog.put("objId","");
		jLog.put("respone_code",RETURN_CODE);
		// isSuccess and the content prefix use the same success-code check as postToCRT.
		jLog.put("isSuccess",StringUtils.equals(RETURN_CODE,"S0A00000")?"Y":"N");
		jLog.put("content",StringUtils.equals(RETURN_CODE,"S0A00000")?("对接成功"+refundDesc):("对接失败:"+RESPONSE.optString("RETURN_DESC")+refundDesc));
		jLog.put("requestData",jPostData);
		jLog.put("responseData",jResult);
		jLog.put("createTime",System.currentTimeMillis());
		
		StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(newId,jLog.toString());
		// The sort key is derived from createTime through CommonTools with a width of 13, the
		// digit count of a current millisecond timestamp.
		String key = CommonTools.getRevertComparableString(jLog.optLong("createTime"), 13);
    	// The list name embeds logType; for an unmapped apiId, logType is empty and the name
    	// becomes hrt__logs.
    	ISortList sortList = StaticPigeonEngine.pigeon.getListFactory().getList("hrt_" + logType + "_logs", Boolean.TRUE);
    	ISortList sortList2 = StaticPigeonEngine.pigeon.getListFactory().getList("hrt_logs", Boolean.TRUE);
    	SortListObject slo = new SortListObject();
    	slo.setObjid(newId);
    	slo.setKey(key);
    	sortList.add(slo);
    	sortList2.add(slo);
		JSONObject jParam = new JSONObject();
		jParam.put("ids",newId);
		JSONObject data = new JSONObject();
        // The job runs the HRTLogBuildIndex.jsx page of the hrt_exchange app with ids set to the
        // new log id, only after the log has been saved and listed.
        JavascriptTask javascriptTask = new JavascriptTask();
        data.put("appId", "hrt_exchange");
        data.put("pageId", "services/HRTLogBuildIndex.jsx");
        data.put("params", jParam);
        javascriptTask.init(data.toString());
        IsoneJobsEngine.taskRunner.submit(javascriptTask, 0);

		return newId;
	}



	/**
	 * Maps each known apiId to a log type; any other id, including null, yields an empty string.
	 * refundPass and refundReject share hrt_aftersale_send_approval_state, so their logs land in
	 * one list.
	 */
	private static String getLogType(String apiId) throws Exception{
		String logType = "";
		if (Objects.equals(apiId,"crt.ec.public.getOrdersList")){ //商家获取订单列表
            logType = "hrt_order_get_order";
        } else if (Objects.equals(apiId,"crt.ec.public.orderDetail")){//获取订单详情
            logType = "hrt_order_get_order_detail";
        } else if (Objects.equals(apiId,"crt.ec.public.getLogisCorp")){//读取可用物流公司
            logType = "hrt_order_get_logistics";
        } else if (Objects.equals(apiId,"crt.ec.public.getGoodsCategories")){//读取可用栏目
            logType = "hrt_product_get_column";
        } else if (Objects.equals(apiId,"crt.ec.public.productPublish")){//发布商品信息
            logType = "hrt_product_send_product";
        } else if (Objects.equals(apiId,"crt.ec.public.modfiyWarehouseStock")){//更新可售库存
            logType = "hrt_product_send_sellable_count";
        } else if (Objects.equals(apiId,"crt.ec.public.startDelivery")){//填写物流信息
            logType = "hrt_order_logisticsInfo";
        } else if (Objects.equals(apiId,"crt.ec.public.refundList")){//获取退款申请列表
            logType = "hrt_aftersale_get_aftersale_order";
        } else if (Objects.equals(apiId,"crt.ec.public.refundPass")){//同意退款
            logType = "hrt_aftersale_send_approval_state";
        } else if (Objects.equals(apiId,"crt.ec.public.refundReject")){//拒绝退款
            logType = "hrt_aftersale_send_approval_state";
        } else if (Objects.equals(apiId,"crt.ec.public.uploadImage")){//上传图片
            logType = "hrt_upload_image";
        } else if (Objects.equals(apiId,"crt.ec.public.getPdtSnAndGoodssnByShopId")){//根据商家获取商品列表
            logType = "hrt_product_get_products";
        } else if (Objects.equals(apiId,"crt.ec.public.getProductSNByPdtId")){//根据产品编码获取商品信息
            logType = "hrt_product_get_product";
        } else if (Objects.equals(apiId,"crt.ec.public.productImport")){//商品导入接口
            logType = "hrt_product_send_product2";
        } else if (Objects.equals(apiId,"crt.ec.public.selectGoodsBrands")){//读取可用品牌接口
            logType = "hrt_product_get_brand";
        } else if (Objects.equals(apiId,"crt.mb.apps.GetLoginedInfo")){//通过token获取用户信息
            logType = "hrt_user_get_user_info";
        } else if (Objects.equals(apiId,"crt.pt.public.EarnPoints")){//赠送积分接口
            logType = "hrt_order_give_point";
        } else if (Objects.equals(apiId,"crt.mb.public.GetMemberIdByOpenToken")){//由antoken获取memberid
            logType = "hrt_user_get_memberId";
        } else if (Objects.equals(apiId,"crt.mb.apps.GetOpenToken")){//获取APP临时Token
            logType = "hrt_user_get_open_token";
        } else if (Objects.equals(apiId,"crt.ec.public.doO2ORefund")){//线上订单全渠道退款申请
            logType = "hrt_o2o_refund";
        }
		return logType;
	}

	/**
	 * 得到签名 
	 * @param jPostData
	 * @param key 当前Sign字段的值，为空时不签名
	 * @return
	 * @throws Exception
	 */
	private static String getSign(JSONObject jPostData,String key) throws Exception{
		// A blank current Sign means no signature, and null is returned.
		if (jPostData == null || StringUtils.isBlank(key)){
			return null;
		}
		// Copies are made by serializing and reparsing, so the live envelope is untouched; REQUEST
		// and REQUEST_DATA must already exist or these calls throw.
		JSONObject HRT_ATTRS = new JSONObject(jPostData.optJSONObject("REQUEST").optJSONObject("HRT_ATTRS").toString());
		JSONObject REQUEST_DATA = new JSONObject(jPostData.optJSONObject("REQUEST").optJSONObject("REQUEST_DATA").toString());
		
		String sign = HRT_ATTRS.optString("Sign");
		HRT_ATTRS.remove("Sign");
		HRT_ATTRS.put("REQUEST_DATA",REQUEST_DATA);
		// The old Sign value is removed from the attribute copy and passed separately, with
		// REQUEST_DATA nested in the copy; the sorted message is MD5-hashed and uppercased to 32
		// hex digits.
		String encodeStr = SecureSignHelper.sortMessage(HRT_ATTRS,sign);
		return DigestUtils.md5Hex(encodeStr).toUpperCase();
	}

	/***
	 * 得到apiID  
	 * @param jArgs
	 * @param type 
	 * @return
	 * @throws Exception
	 */
	private static String getApiID(JSONObject jArgs,String type) throws Exception{
		if (StringUtils.isBlank(type) || jArgs == null){
			return null;
		}
		String apis = jArgs.optString("apis");
		if (StringUtils.isBlank(apis)){
			return null;
		}
		// The apis setting holds one type:apiId pair per line, with lines split on \r\n exactly;
		// the first line whose text before the first colon equals type wins, and the text between
		// the first and second colon is returned.
		String[] array = apis.split("\r\n");
		for (int i =0; i < array.length;i++){
			String[] array2 = array[i].split(":");
			// Example: for apis
			// "refund:crt.ec.public.doO2ORefund\r\norder:crt.ec.public.getOrdersList" and type
			// "order", the second line matches and crt.ec.public.getOrdersList is returned; no
			// match gives null.
			if (array2.length > 1 && StringUtils.equals(array2[0],type)){
				return array2[1];
			}
		}
		return null;
	}


	/***
	 * 得到除了post参数外所有的参数
	 * 非空验证
	 * @param jArgs
	 * @return
	 */
	private static JSONObject getCommonArgs(JSONObject jArgs) throws Exception{
		if (jArgs == null){
			return null;
		}
		// Only REQUEST.HRT_ATTRS is built here; Api_ID and Time_Stamp are empty placeholders that
		// postToCRT fills, and REQUEST_DATA is added by the caller.
		JSONObject jCommonArgs = new JSONObject();
		JSONObject jRequest = new JSONObject();
		JSONObject HRT_ATTRS = new JSONObject();
		HRT_ATTRS.put("App_Sub_ID",jArgs.optString("appSubId"));
		HRT_ATTRS.put("App_Token",jArgs.optString("appToken"));
		HRT_ATTRS.put("Api_ID","");
		HRT_ATTRS.put("Api_Version",jArgs.optString("version"));
		HRT_ATTRS.put("Time_Stamp","");
		HRT_ATTRS.put("Sign_Method","MD5");
		// The leading "&" keeps Sign non-blank even when no sign is configured, which lets getSign
		// proceed; the value is later overwritten with the hash.
		HRT_ATTRS.put("Sign","&"+jArgs.optString("sign"));
		HRT_ATTRS.put("Format","json");
		HRT_ATTRS.put("Partner_ID",jArgs.optString("partnerId"));
		HRT_ATTRS.put("App_Pub_ID",jArgs.optString("appPubId"));
		HRT_ATTRS.put("Sys_ID",jArgs.optString("sysId"));
		jRequest.put("HRT_ATTRS",HRT_ATTRS);
		jCommonArgs.put("REQUEST",jRequest);
		return jCommonArgs;
	}

	private static JSONObject buildReturnResult(String state,String msg,String errorCode,JSONObject returnData) throws Exception{
		// Returns null only when both state and msg are blank, which no call here does. With
		// org.json, putting a null returnData leaves the key out, so err results carry no
		// returnData.
		if (StringUtils.isBlank(state) && StringUtils.isBlank(msg)){
			return null;
		}
		JSONObject jResult = new JSONObject();
		jResult.put("state",state);
		jResult.put("msg",msg);
		jResult.put("errorCode",errorCode);
		jResult.put("returnData",returnData);
		return jResult;
	}

	/**
	 * 得到华润通私有参数  包括url，APiID等
	 * @param merchantId
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getExchangeArgs(String merchantId) throws Exception{
		if (StringUtils.isBlank(merchantId)){
			return null;
		}
		// Settings are stored as JSON text under hrt_exchangeArg_<merchantId>_Args. No stored
		// content yields null, which postToCRT reports as error code 1, while malformed content
		// makes the JSONObject constructor throw.
		String str = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(getExchangeArgId(merchantId));
		if (StringUtils.isBlank(str)){
			return null;
		}
		return new JSONObject(str);
	}

	/**
	 * 得到华润通私有参数id
	 * @param merchantId
	 * @return
	 * @throws Exception
	 */
	private static String getExchangeArgId(String merchantId) throws Exception{
		return "hrt_exchangeArg_" + merchantId + "_Args";
	}
}
