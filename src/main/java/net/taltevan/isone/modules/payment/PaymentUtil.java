/*
 * Static helpers for merchant payment configuration. They read and write plugin parameters kept
 * under a payment's "values" object, and they turn a merchant payment into a live
 * AbstractPayInterface. That lookup runs from the merchant payment to its payInterfaceId, then to
 * the pay interface record, and then to the class named in payInterfaceAPI, which is created by
 * reflection. The resolved interface then handles bank callbacks, token checks and reconciliation
 * file reads and downloads, and PayPal callers are built from the merchant payment parameters. The
 * class holds no state of its own, and every lookup goes through the static service fields of
 * IsoneModulesEngine and IsoneOrderEngine.
 */
package net.taltevan.isone.modules.payment;

import com.paypal.sdk.profiles.APIProfile;
import com.paypal.sdk.profiles.ProfileFactory;
import com.paypal.sdk.services.NVPCallerServices;

import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.discovery.search.client.query.SortField;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.paymentreconciliaton.PaymentReconciliationSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderPayRecUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.payment.applyimpl.AbstractPayInterface;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.tentradepayutil.ResponseHandler;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 此类中包含支付信息结构中的一些操作
 */
public class PaymentUtil {
   /**
     * 读取支付方式中的插件参数列表
     *
     * @param jPayment
     * @return
     * @throws Exception
     */
    public static JSONObject getParameters(JSONObject jPayment) throws Exception {
        // A null payment gives null rather than an exception, so the two lookups below can chain
        // on this method without their own checks.
        if (jPayment == null) {
            return null;
        }
        // optJSONObject gives null when "values" is missing or is not an object, so callers must
        // handle null as well as an empty map.
        return jPayment.optJSONObject("values");
    }


    /**
     * 获取支付方式中指定的插件参数
     *
     * @param jPayment  支付方式实例
     * @param innerName 插件参数的编码
     * @return
     * @throws Exception
     */
    public static JSONObject getPaymentParameter(JSONObject jPayment, String innerName) throws Exception {
        if (jPayment == null) {
            return null;
        }
        // Parameters are kept in "values" keyed by each parameter's innerName, the same layout
        // that addPaymentParameter writes.
        JSONObject values = getParameters(jPayment);
        if (values == null) {
            return null;
        }
        // For example, values {"key":{...}} with innerName "key" returns the inner object, and an
        // unknown name returns null.
        return values.optJSONObject(innerName);
    }


    /**
     * 在支付方式中添加插件参数
     *
     * @param jPayment   支付方式实例
     * @param jParameter 插件参数
     * @throws Exception
     */
    public static void addPaymentParameter(JSONObject jPayment, JSONObject jParameter) throws Exception {
        if (jPayment == null) {
            return;
        }
        JSONObject values = getParameters(jPayment);
        if (values == null) {
            // The "values" map is created and attached before innerName is checked, so a parameter
            // with a blank innerName still leaves an empty "values" object on the payment.
            values = new JSONObject();
            jPayment.put("values", values);
        }
        String innerName = jParameter.optString("innerName");
        if (StringUtils.isBlank(innerName)) {
            return;
        }
        // A second parameter with the same innerName replaces the earlier one, so innerName acts
        // as a unique key.
        values.put(innerName, jParameter);

    }

    /**
     * 取得支付方式实例
     *
     * @param payInterfaceId 支付方式的id
     * @return
     * @throws Exception
     */
    public static AbstractPayInterface getPayInterfaceById(String payInterfaceId) throws Exception {
        // Takes the id of a pay interface record directly, while getPayInterface takes a merchant
        // payment id and resolves one more step first.
        JSONObject jPayInterface = IsoneModulesEngine.payInterfaceService.getPayInterface(payInterfaceId);
        if (jPayInterface == null) {
            return null;
        }
        String payInterfaceAPI = jPayInterface.optString("payInterfaceAPI");
        //AbstractPayInterface交易接口API
        if (StringUtils.isNotBlank(payInterfaceAPI)) {
            // The trimmed payInterfaceAPI value must name a class with an accessible no-argument
            // constructor, and a new instance is made on every call with nothing cached.
            // Reflective errors propagate from here, unlike in getPayInterface.
            Class t = Class.forName(payInterfaceAPI.trim().toString());
            return (AbstractPayInterface) t.newInstance();
        }
        return null;

    }
    /**
     * 通过merchantPaymentId 取得支付方式实例
     *
     * @param paymentId id
     * @return
     */
    public static AbstractPayInterface getPayInterface(String paymentId) {
    	  try {
	        // Walks from the merchant payment to its payInterfaceId, then to the pay interface
	        // record, then to its class name, and returns null as soon as any link is missing.
	        JSONObject merchantPayment = IsoneModulesEngine.merchantPaymentService.getMerchantPayment(paymentId);
	        if (merchantPayment == null) {
	            return null;
	        }
	        //得到支付方式id
	        String payInterfaceId = merchantPayment.optString("payInterfaceId");
	        if (StringUtils.isBlank(payInterfaceId)) {
	            return null;
	        }
	        JSONObject jPayInterface = IsoneModulesEngine.payInterfaceService.getPayInterface(payInterfaceId);
	        if (jPayInterface == null) {
	            return null;
	        }
	        //AbstractPayInterface交易接口API
	        String payInterfaceAPI = jPayInterface.optString("payInterfaceAPI");
	        // This double negative is the same test as isBlank, so an empty or whitespace class
	        // name yields null.
	        if (!StringUtils.isNotBlank(payInterfaceAPI)) {
	            return null;
	        }
	        Class t = Class.forName(payInterfaceAPI.trim().toString());
	        return (AbstractPayInterface) t.newInstance();
    	  }catch (ClassNotFoundException e) {
              e.printStackTrace();
              return null;
          } catch (IllegalAccessException e) {
              e.printStackTrace();
              return null;
          } catch (InstantiationException e) {
              e.printStackTrace();
              return null;
          }catch (Exception e) {
              e.printStackTrace();
              return null;
          }
        

    }

    /**
     * 银行的返回和通知：请求参数中的真实支付单流水号（outerId）或登记到订单的支付记录号找到支付记录，由该支付记录的支付方式实例处理，
     * 返回支付方式给银行的应答（空串为处理成功）
     *
     * @param request 银行的返回或通知请求
     * @return
     * @throws Exception
     */
    public static String getFromBank(HttpServletRequest request) throws Exception {
        // 财付通类支付接口从请求属性 responseHandler 读取通知参数并验签
        request.setAttribute("responseHandler", new ResponseHandler(request, null));
        // Every request parameter value is tried as a candidate pay record id, whatever the
        // parameter's name.
        Enumeration<?> names = request.getParameterNames();
        while (names.hasMoreElements()) {
            String payRecId = request.getParameter((String) names.nextElement());
            // Values that isRealPayRec accepts are first looked up as the outerId of a real pay
            // record, and anything else or anything unmatched falls back to the order's pay
            // records.
            JSONObject payRec = RealPayRecordUtil.isRealPayRec(payRecId) ? IsoneModulesEngine.realPayRecordService.getJSONRealPayRecByOuterId(payRecId) : null;
            if (payRec == null) {
                String orderId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(payRecId);
                // When no order owns the id, a null order is passed instead of making a lookup.
                payRec = OrderPayRecUtil.getPayRecInfoByPayRecId(StringUtils.isBlank(orderId) ? null : IsoneOrderEngine.orderService.getOrder(orderId), payRecId);
            }
            if (payRec == null) {
                continue;
            }
            // The pay record's paymentId is a merchant payment id, so the full merchant-to-class
            // chain in getPayInterface applies here.
            AbstractPayInterface payInterface = getPayInterface(payRec.optString("paymentId"));
            if (payInterface == null) {
                return "支付接口没有配置，请与管理员联系";
            }
            // Returns after the first value that resolves to a pay record, so later parameters are
            // never examined.
            return payInterface.getFromBank(request, payRec, "", "");
        }
        // Reached when no parameter value matches any record, including a request with no
        // parameters at all.
        return "支付记录不存在，请与管理员联系";
    }

    /**
     * 通过payment ID 判断是否是在线支付
     *
     * @param paymentId
     * @return
     * @throws Exception
     */
    public static boolean isPayOnline(String paymentId) throws Exception {
        try {
            if (StringUtils.isBlank(paymentId)) {
                return false;
            }
            JSONObject jPayment = IsoneModulesEngine.merchantPaymentService.getMerchantPayment(paymentId);
            if (jPayment == null) {
                return false;
            }
            //通过支付方式id取得支付接口
            JSONObject jPayInterface = IsoneModulesEngine.payInterfaceService.getPayInterface(jPayment.optString("payInterfaceId"));
            if (jPayInterface == null) {
                return false;
            }
            //判断是否是在线支付
            String isPayOnLine = jPayInterface.optString("isPayOnLine");
            // Only an exact "Y" counts, and a missing flag reads as an empty string, so it gives
            // false. Any service exception also gives false.
            if (!isPayOnLine.equals("Y")) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 获取paypal接口参数
     *
     * @param payRec
     * @return
     */
    public static NVPCallerServices getCallerInstance(JSONObject payRec) {
        String apiUsername = "";
        String apiPassword = "";
        String apiSignature = "";
        String environment = "";
        NVPCallerServices caller = null;
        try {
            // Looks up the parameters of the merchant payment on the pay record. All four keys
            // below are required, and any missing one returns null. A null map throws and is
            // caught, which also returns null.
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(payRec.optString("paymentId"));
            if (hm.size() <= 0) {
                return null;
            }
            //apiUsername
            if (!hm.containsKey("apiUsername")) {
                return null;
            }
            apiUsername = (String) hm.get("apiUsername");
            //apiPassword
            if (!hm.containsKey("apiPassword")) {
                return null;
            }
            apiPassword = (String) hm.get("apiPassword");
            //apiSignature
            if (!hm.containsKey("apiSignature")) {
                return null;
            }
            apiSignature = (String) hm.get("apiSignature");
            //environment
            if (!hm.containsKey("environment")) {
                return null;
            }
            environment = (String) hm.get("environment");
            // A signature-based profile is filled from the stored strings as they are, and the
            // environment value is passed to the SDK unchanged.
            APIProfile profile = ProfileFactory.createSignatureAPIProfile();
            profile.setAPIUsername(apiUsername);
            profile.setAPIPassword(apiPassword);
            profile.setSignature(apiSignature);
            profile.setEnvironment(environment);

            // caller is still null at this point, so every call builds a new NVPCallerServices.
            if (caller == null) {
                caller = new NVPCallerServices();
            }
            caller.setAPIProfile(profile);
            return caller;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 所有的页面信息都存在这个系统参数中,支付生成返回信息
     *
     * @param path
     * @param prefix
     * @return
     */
    public static String getHttpUrl(String path, String prefix) {
        String fullPatch = "";
        // A blank path or prefix returns the empty fullPatch.
        if (StringUtils.isBlank(path) || StringUtils.isBlank(prefix)) {
            return fullPatch;
        }
        try {
            // Only paths starting with prefix get the site address. For example, with prefix "/"
            // and path "/pay/ok", a webUrl of W gives W + "/pay/ok", while path "pay/ok" comes
            // back unchanged.
            if (!path.startsWith(prefix)) {
                return path;
            }
            JSONObject jValue = SysArgumentUtil.getSysArgument("", "col_sysargument", "webUrl");
            String value = jValue.optString("value");
            if (StringUtils.isBlank(value)) {
                return fullPatch;
            }
            // The strings are joined as they are with no separator handling, so a webUrl ending in
            // "/" and a path starting with "/" give a double slash.
            fullPatch = value + path;
        } catch (Exception e) {
            // fullPatch is assigned only on success, so an exception leaves it empty and "" is
            // returned.
            e.printStackTrace();
        }

        return fullPatch;
    }

    /**
     * 从pigeon中读取支付范围列表
     *
     * @return
     */
    public static JSONArray getPaymentScope() {
        try {
            // The pigeon content stored under "PaymentScope" is parsed as a JSON object, and its
            // "values" array is the scope list.
            String s = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent("PaymentScope");
    		if (StringUtils.isNotBlank(s)) {
            	JSONObject jObj = new JSONObject(s);
            	JSONArray jResult = jObj.optJSONArray("values");

    			if(null!=jResult) {
    				return jResult;
                }
                
            }
		}catch(Exception e) { 
    		e.printStackTrace(); 
    	}
        
        // Blank content, a missing "values" array and a parse failure all end here, so callers
        // always get an array and never null.
        return new JSONArray();
    }

    /**
     * 查询是否需要处理cancelPay 接口
     *
     * @param orderId
     * @return
     */
    public static boolean checkCancelPay(String orderId) {
        //三个条件同时满足才需要处理
        boolean isNeedDeal = false;
        // The three flags are set independently below and combined only at the end.
        boolean isNeedDeal2 = false;
        boolean isNeedDeal3 = false;
        try {
            JSONObject jOrderNew = IsoneOrderEngine.orderService.getOrder(orderId);
            JSONObject payRecsNew = jOrderNew.optJSONObject("payRecs");
            JSONObject jPriceInfoNew = jOrderNew.optJSONObject("priceInfo");
            if (null != payRecsNew) {
                JSONArray payArray = payRecsNew.names();
                for (int i = 0; i < payArray.length(); i++) {
                    String key = payArray.optString(i);
                    JSONObject payJson = payRecsNew.optJSONObject(key);
                    if (null != payJson) {
                        String payType = payJson.optString("payInterfaceId");
                        String payState = payJson.optString("state");
                        // The first pay record in state "0" whose payInterfaceId is one of the
                        // four listed ids sets the first flag, and the loop stops there.
                        if ("0".equals(payState) && ("payi_4".equals(payType) || "payi_2".equals(payType) ||
                                "payi_5".equals(payType) || "payi_5_1".equals(payType))) {
                            isNeedDeal = true;
                            break;
                        }
                    }
                }
                // Both amounts must be positive, and a missing field reads as 0, so that field
                // alone keeps this flag false.
                long totalOrderNeedPayPriceNew = jPriceInfoNew.optLong("totalOrderNeedPayPrice");
                long totalOrderPayPriceNew = jPriceInfoNew.optLong("totalOrderPayPrice");
                if (totalOrderNeedPayPriceNew > 0 && totalOrderPayPriceNew > 0) {
                    isNeedDeal2 = true;
                }
                JSONObject states = jOrderNew.optJSONObject("states");
                if (null != states) {
                    // The third flag needs the order's process state, taken from its states
                    // object, to be "p111".
                    JSONObject jProcessState = OrderUtil.getProcessState(states);
                    String processStateStr = jProcessState.optString("state");
                    if ("p111".equals(processStateStr)) {
                        isNeedDeal3 = true;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception returns false, for example one from a null order or from a missing
            // priceInfo when payRecs exists.
            return false;
        }
        // For example, a matching record in state "0" with amounts 100 and 50 but a process state
        // other than "p111" still returns false.
        if (isNeedDeal && isNeedDeal2 && isNeedDeal3) {
            return true;
        }
        return false;

    }

    /**
     * 返回paymentId下对账文件的内容
     *
     * @param payInterfaceId 支付ID
     * @param date           对账时间
     * @param type           对账类型
     * @param merchantId     商户ID
     * @return
     * @throws Exception
     */
    public static JSONObject getAccountFile(String payInterfaceId, String date, String type, String merchantId) throws Exception {
        // The interface, date and merchant are required, while a blank type defaults to "1".
        if (StringUtils.isBlank(payInterfaceId) || StringUtils.isBlank(date) || StringUtils.isBlank(merchantId)) {
            return null;
        }
        if (StringUtils.isBlank(type)) {
            type = "1";
        }
        return IsoneModulesEngine.paymentReconciliationService.getFileByPayInterfaceAndDate(payInterfaceId, date, type, merchantId);
    }

    /**
     * 返回paymentId下对账文件的内容
     *
     * @param payInterfaceId 支付ID
     * @param date           对账时间
     * @param type           对账类型
     * @param merchantId     商户ID
     * @return
     */
    public static List<String> getAccountFileContent(String payInterfaceId, String date, String type, String merchantId, String encoding) {
        try {
            // The id goes straight to the pay interface record with no merchant payment step, and
            // any failure gives null.
            AbstractPayInterface payInterface = getPayInterfaceById(payInterfaceId);
            if (payInterface == null) {
                return null;
            }
            return payInterface.getAccountFileContent(payInterfaceId, date, type, merchantId, encoding);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 验证返回参数合法性
     * @param payInterfaceId 支付ID
     * @param plainData 响应的参数
     * @param checkValue 响应参数里面带回的验证信息
     * @param merchantId 商户id
     * @return
     */
    public static boolean verifyAuthToken(String payInterfaceId, String plainData, String checkValue, String merchantId) throws Exception {
        // All four values are required, and a blank one fails the check without any lookup.
        if(StringUtils.isBlank(payInterfaceId)
                || StringUtils.isBlank(plainData)
                || StringUtils.isBlank(checkValue)
                || StringUtils.isBlank(merchantId)){
            return false;
        } else {
            //根据付款接口返回的参数，判断是否合法
            JSONObject jPayment = IsoneModulesEngine.merchantPaymentService.getPaymentByPayInterface(merchantId, payInterfaceId);
            if(jPayment == null){
                return false;
            }
            AbstractPayInterface payment = getPayInterfaceById(payInterfaceId);
            if(payment == null){
                return false;
            }
            return payment.verifyAuthToken(jPayment.optString("id"), plainData, checkValue);

        }
    }

    /**
     * 查询paymentReconciliation
     * @param jSearchArg
     * @return jResult
     * @throws Exception
     */

    public static JSONObject searchAccountFile(JSONObject jSearchArg) throws Exception {

        // A missing start or limit reads as 0 and is passed to the search as it is.
        int start = jSearchArg.optInt("start");
        int limit = jSearchArg.optInt("limit");
        String payInterfaceId = jSearchArg.optString("payInterfaceId");
        String merchantId = jSearchArg.optString("merchantId");
        String type = jSearchArg.optString("type");
        String date = jSearchArg.optString("date");
        String accountBeginDate = jSearchArg.optString("accountBeginDate");
        String accountEndDate = jSearchArg.optString("accountEndDate");
        PaymentReconciliationSearchArgs searchArgs = new PaymentReconciliationSearchArgs();
        // Blank criteria are left unset, so they do not narrow the search.
        if(StringUtils.isNotBlank(payInterfaceId)){
            searchArgs.setPayInterfaceId(payInterfaceId);
        }
        if(StringUtils.isNotBlank(type)){
            searchArgs.setType(type);
        }
        if(StringUtils.isNotBlank(merchantId)){
            searchArgs.setMerchantId(merchantId);
        }
        if(StringUtils.isNotBlank(accountBeginDate)) {
            searchArgs.setAccountBeginDate(accountBeginDate);
        }
        if(StringUtils.isNotBlank(accountEndDate)){
            searchArgs.setAccountEndDate(accountEndDate);
        }
        if(StringUtils.isNotBlank(date)){
            searchArgs.setDate(date);
        }
        searchArgs.setFromPath(start);
        searchArgs.setFetchCount(limit);
        SortField[] sortFields = new SortField[1];
        boolean reverse = true;
        // Results are sorted by createTime as a long in descending order, newest first.
        sortFields[0] = new SortField("createTime", SortField.Type.LONG, reverse);
        searchArgs.setSortFields(sortFields);
        searchArgs.setSortFields(sortFields);

        // The search returns only ids for the page, whose records are then loaded from the
        // reconciliation service. The total comes from the search count, not from the size of the
        // list.
        SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
        List<String> ids = searchResult.getLists();
        List<JSONObject> listData = IsoneModulesEngine.paymentReconciliationService.getListByIds(ids, false);
        JSONObject jResult = new JSONObject();
        jResult.put("total", searchResult.getTotal());
        jResult.put("lists", listData);
        return jResult;
    }

    /**
     * 删除PaymentAccountFile  id必须有
     * @param id id
     * @throws Exception
     */

    public static void deleteAccountFile(String id) throws Exception {
        // The id is passed to the service without any check here.
        IsoneModulesEngine.paymentReconciliationService.deletePaymentAccountFile(id);
    }

    /**
     * 下载支付接口的账号文件
     * @param payInterfaceId 付款接口编号
     * @param merchantId 商户id
     * @param date 交易日期
     * @throws Exception
     */
    public static void downloadAccountFile(String payInterfaceId, String merchantId, String date) throws Exception {
        // The merchant payment is found once by merchant and interface here, and then fetched
        // again by id inside getPayInterface.
        JSONObject jPayment = IsoneModulesEngine.merchantPaymentService.getPaymentByPayInterface(merchantId, payInterfaceId);
        if(jPayment == null){
            return;
        }
        String paymentId = jPayment.optString("id");
        AbstractPayInterface payInterface = getPayInterface(paymentId);
        // The method returns silently when no merchant payment or no implementation is found, so
        // nothing is downloaded and no error is raised.
        if(payInterface != null){
            payInterface.downloadAccountFile(paymentId, date);
        }
    }
}
