/*
 * Supports real pay records with a cached code-generation type read from system arguments, tests
 * that tell real pay records apart from order payment records, and a full-text search that turns a
 * JSON argument object into RealPayRecSearchArgs and loads the hits by id. Three resetInterface
 * variants switch a record to another pay interface, using either the seller's merchant payment or
 * the platform default. The search and reset methods go through static services on
 * IsoneModulesEngine and IsoneOrderEngine. ALIAS_CODE_GENERATE_TYPE is the only state this class
 * keeps. A last helper writes request parameters into a log buffer.
 */
package net.taltevan.isone.modules.payment;

import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.discovery.search.client.query.SortField;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.functions.sysargument.SysArgumentFunction;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.payment.applyimpl.AbstractPayInterface;
import net.taltevan.isone.modules.payment.applyimpl.Alipay;
import net.taltevan.isone.modules.payment.applyimpl.ChinaPay;
import net.taltevan.isone.modules.payment.applyimpl.AlipayMobile.util.StringUtil;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.payment.search.RealPayRecSearchArgs;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, so the class is used without instances.
 */
public class RealPayRecordUtil {

    /**
     * Cache for getAliasCodeGenerateType: the empty string marks it as not yet computed, and once
     * set it holds "1" or "0" for as long as the class stays loaded.
     */
    private static String ALIAS_CODE_GENERATE_TYPE = "";

    /**
     * 获取真实支付单号生成的类型
     *
     * @return String
     * =1: 指定项目使用的类型。
     * =0: 默认是0
     * @throws Exception
     */
    public static String getAliasCodeGenerateType() throws Exception {
        // The value is computed on the first call only, and later calls return the cached value
        // without reading system arguments again.
        if (ALIAS_CODE_GENERATE_TYPE.equals("")) {
            JSONObject jGlobalArgument = SysArgumentFunction.getAllSysArgument("head_merchant", "col_sysargument");
            String defaultProjectId = SysArgumentUtil.getStringValue(jGlobalArgument, "defaultProjectId");
            // Only a defaultProjectId equal to "sampleproject" selects type "1", and every other
            // value gives "0".
            if (defaultProjectId.equals("sampleproject")) {
                ALIAS_CODE_GENERATE_TYPE = "1";
            } else {
                ALIAS_CODE_GENERATE_TYPE = "0";
            }
        }
        return ALIAS_CODE_GENERATE_TYPE;
    }

    /**
     * 根据支付单号的前缀判断是否是真实支付单
     *
     * @param payRecId
     * @return
     */
    public static boolean isRealPayRec(String payRecId) throws Exception {
        // Blank ids (null, empty or whitespace only) are never real pay records.
        if (StringUtils.isBlank(payRecId)) {
            return Boolean.FALSE;
        }
        // The test looks only at the leading characters, so "990123" and "2017abc" match while an
        // id starting with "2019" does not.
        return StringUtils.startsWith(payRecId, "990") || StringUtils.startsWith(payRecId, "2016") ||
                StringUtils.startsWith(payRecId, "2017") || StringUtils.startsWith(payRecId, "2018");
    }

    /**
     * 真实支付单（而非订单的支付记录）：以其支付流水号 outerId 判断；订单的支付记录没有 outerId
     */
    public static boolean isRealPayRec(JSONObject jPayRec) throws Exception {
        // Delegates on outerId: a record without that field gives an empty string through
        // optString, which counts as blank, so the result is false.
        return jPayRec != null && isRealPayRec(jPayRec.optString("outerId"));
    }

    /**
     * 支付接口读取真实支付单（支付表单与银行通知都是）：*RealPay 类，及在两处都把真实支付单交给其 *RealPay 类的 ChinaPay、Alipay；
     * 其余的读取订单的支付记录
     */
    public static boolean readsRealPayRec(AbstractPayInterface payInterface) {
        // Matching is by runtime class, either one of the two named interfaces or any class whose
        // simple name contains "RealPay".
        return payInterface instanceof ChinaPay || payInterface instanceof Alipay || payInterface.getClass().getSimpleName().contains("RealPay");
    }

    /**
     * Returns an object with "total" and "lists", or an empty object when jSearchArgs is null.
     * Each filter is set only when its string is non-blank, and text filters are trimmed first.
     */
    public static JSONObject searchRealPayRec(JSONObject jSearchArgs, String start, String limit) throws Exception {
        JSONObject jResult = new JSONObject();

        if (jSearchArgs == null) {
            return jResult;
        }

        String merchantId = jSearchArgs.optString("merchantId");
        String payState = jSearchArgs.optString("payState");
        String paymentId = jSearchArgs.optString("paymentId");
        String beginCreateTime = jSearchArgs.optString("beginCreateTime");
        String endCreateTime = jSearchArgs.optString("endCreateTime");
        String beginPayTime = jSearchArgs.optString("beginPayTime");
        String endPayTime = jSearchArgs.optString("endPayTime");
        String payInterfaceId = jSearchArgs.optString("payInterfaceId");
        String keyword = jSearchArgs.optString("keyword");
        String orderAliasCode = jSearchArgs.optString("orderAliasCode");
        String orderId = jSearchArgs.optString("orderId");
        String payRecordId = jSearchArgs.optString("payRecordId");
        String bankSN = jSearchArgs.optString("bankSN");
        JSONArray sortFields = jSearchArgs.optJSONArray("sortFields");

        RealPayRecSearchArgs searchArgs = new RealPayRecSearchArgs();

        if (StringUtils.isNotBlank(payState)) {
            searchArgs.setPayState(payState.trim());
        }

        if (StringUtils.isNotBlank(merchantId)) {
            searchArgs.setMerchantId(merchantId.trim());
        }

        if (StringUtils.isNotBlank(keyword)) {
            searchArgs.setKeyword(keyword.trim());
        }

        if (StringUtils.isNotBlank(payInterfaceId)) {
            searchArgs.setPayInterfaceId(payInterfaceId.trim());
        }

        if (StringUtils.isNotBlank(orderAliasCode)) {
            searchArgs.setOrderAliasCode(orderAliasCode.trim());
        }

        if (StringUtils.isNotBlank(orderId)) {
            searchArgs.setOrderId(orderId.trim());
        }

        if (StringUtils.isNotBlank(paymentId)) {
            searchArgs.setPaymentId(paymentId.trim());
        }

        if (StringUtils.isNotBlank(payRecordId)) {
            searchArgs.setPayRecordId(payRecordId.trim());
        }

        if (StringUtils.isNotBlank(bankSN)) {
            searchArgs.setBankSN(bankSN.trim());
        }

        if (StringUtils.isNotBlank(beginCreateTime)) {
            // Time bounds must be numeric strings, and a non-numeric value throws
            // NumberFormatException out of this method.
            long time = Long.parseLong(beginCreateTime);
            searchArgs.setBeginCreateTime(time);
        }

        if (StringUtils.isNotBlank(endCreateTime)) {
            long time = Long.parseLong(endCreateTime);
            searchArgs.setEndCreateTime(time);
        }

        if (StringUtils.isNotBlank(beginPayTime)) {
            long time = Long.parseLong(beginPayTime);
            searchArgs.setBeginPayTime(time);
        }

        if (StringUtils.isNotBlank(endPayTime)) {
            long time = Long.parseLong(endPayTime);
            searchArgs.setEndPayTime(time);
        }

        // 按照排序要求设定
        if (sortFields != null && sortFields.length() > 0) {
            SortField[] sorts = new SortField[sortFields.length()];
            int count = 0;
            for (int i = 0; i < sortFields.length(); i++) {
                JSONObject jSortField = sortFields.optJSONObject(i);
                // Entries without both field and type are skipped, and count advances only for
                // entries that are accepted.
                if (StringUtils.isBlank(jSortField.optString("field")) || StringUtils.isBlank(jSortField.optString("type"))) {
                    continue;
                }
                SortField sortField = new SortField();
                sortField.setField(jSortField.optString("field"));
                sortField.setReverse(jSortField.optBoolean("reverse", Boolean.FALSE));
                // The type must match a SortField.Type constant name exactly, otherwise valueOf
                // throws IllegalArgumentException.
                sortField.setType(SortField.Type.valueOf(jSortField.optString("type")));

                sorts[count++] = sortField;
            }
            searchArgs.setSortFields(sorts);
        }

        // Paging defaults to start 0 and limit 10 whenever the strings do not pass Util.isNumb.
        int iStart = 0;
        int iLimit = 10;
        if (Util.isNumb(start)) {
            iStart = Integer.parseInt(start);
        }
        if (Util.isNumb(limit)) {
            iLimit = Integer.parseInt(limit);
        }

        searchArgs.setFetchCount(iLimit);
        // A limit of -1 means fetch everything: a first search with fetchCount 1 learns the total,
        // then the search repeats with that total. For example, a total of 37 leads to a second
        // search that fetches 37, while a total of 0 or 1 needs no second search.
        if (iLimit == -1) {
            searchArgs.setFetchCount(1);
        }

        // Result offset, taken from start.
        searchArgs.setFromPath(iStart);

        SearchResults searchResults = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
        if (iLimit == -1 && searchResults.getTotal() > 1) {
            searchArgs.setFetchCount(searchResults.getTotal());
            searchResults = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
        }

        List<String> ids = searchResults.getLists();

        // Index ids become full records, and total is the index hit count rather than the size of
        // the loaded list.
        List<JSONObject> list = IsoneModulesEngine.realPayRecordService.getListDataByIds(ids, false);
        jResult.put("total", searchResults.getTotal());
        jResult.put("lists", list);

        return jResult;
    }

    /**
     * 切换支付单的支付接口为指定的支付接口
     * 1. 支付记录对应的支付接口和指定的支付接口不一样;2.且订单号只有一个
     * 重置支付单的支付信息，为新设置的商户路由。
     *
     * @param jRealPayRec
     * @param payInterfaceId
     * @throws Exception
     */
    public static void resetInterface(JSONObject jRealPayRec, String payInterfaceId) throws Exception {
        // Nothing happens without both a record and a target interface.
        if (jRealPayRec == null || StringUtils.isBlank(payInterfaceId)) {
            return;
        }

        String oldPayInterfaceId = jRealPayRec.optString("payInterfaceId");
        // There is nothing to do when the record already uses the requested interface.
        if (StringUtil.equals(oldPayInterfaceId, payInterfaceId)) {
            return;
        }

        // 只有一个父节点单
        String orderIds = jRealPayRec.optString("orderIds");
        if (StringUtil.isBlank(orderIds)) {
            return;
        }
        // Only a record tied to exactly one order is switched: "A" proceeds, while "A,B" returns
        // with the record unchanged.
        String[] array = orderIds.split(",");
        if (array.length > 1) {
            return;
        }

        JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderIds);
        if (jOrder == null) {
            return;
        }
        // The order's seller decides which merchant payment configuration is looked up for the new
        // interface.
        String merchantId = OrderUtil.getSellerId(jOrder);
        if (StringUtils.isBlank(merchantId)) {
            return;
        }

        JSONObject jMerchantPayment = IsoneModulesEngine.merchantPaymentService.getPaymentByPayInterface(merchantId, payInterfaceId);
        // With no merchant payment for this interface, the record falls back to the platform
        // entry, using paymentId mpay_0 and the interface's own name, or an empty name when the
        // interface is not found.
        if (jMerchantPayment == null) {
            // 平台的默认支付接口
            JSONObject jPayInterface = IsoneModulesEngine.payInterfaceService.getPayInterface(payInterfaceId);
            jRealPayRec.put("payInterfaceId", payInterfaceId);
            jRealPayRec.put("paymentId", "mpay_0");
            jRealPayRec.put("paymentName", jPayInterface == null ? "" : jPayInterface.optString("payInterfaceName"));
        } else {
            // 重置成该支付方式，只修改支付接口信息
            jRealPayRec.put("payInterfaceId", payInterfaceId);
            jRealPayRec.put("paymentId", jMerchantPayment.optString("id"));
            jRealPayRec.put("paymentName", jMerchantPayment.optString("payInterfaceName"));

            // Saved by record id as a JSON string through the flex object store.
            StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(jRealPayRec.optString("id"), jRealPayRec.toString());
        }
    }

    /**
     * 切换支付单的支付接口为指定的支付接口
     * 1. 支付记录对应的支付接口和指定的支付接口不一样;2.且订单号只有一个
     * 重置支付单的支付信息，为新设置的商户路由。
     *
     * @param realPayRecord
     * @param payInterfaceId
     * @throws Exception
     */
    public static void resetInterface(RealPayRecord realPayRecord, String payInterfaceId) throws Exception {
        if (realPayRecord == null || StringUtils.isBlank(payInterfaceId)) {
            return;
        }

        // Same checks and branching as the JSON variant above, but reading and writing
        // RealPayRecord fields instead of JSON keys.
        String oldPayInterfaceId = realPayRecord.getPayInterfaceId();
        if (StringUtil.equals(oldPayInterfaceId, payInterfaceId)) {
            return;
        }

        // 只有一个父节点单
        String orderIds = realPayRecord.getOrderIds();
        if (StringUtil.isBlank(orderIds)) {
            return;
        }
        String[] array = orderIds.split(",");
        if (array.length > 1) {
            return;
        }

        JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderIds);
        if (jOrder == null) {
            return;
        }
        String merchantId = OrderUtil.getSellerId(jOrder);
        if (StringUtils.isBlank(merchantId)) {
            return;
        }

        JSONObject jMerchantPayment = IsoneModulesEngine.merchantPaymentService.getPaymentByPayInterface(merchantId, payInterfaceId);
        if (jMerchantPayment == null) {
            // 平台的默认支付接口
            JSONObject jPayInterface = IsoneModulesEngine.payInterfaceService.getPayInterface(payInterfaceId);
            realPayRecord.setPayInterfaceId(payInterfaceId);
            realPayRecord.setPaymentId("mpay_0");
            realPayRecord.setPaymentName(jPayInterface == null ? "" : jPayInterface.optString("payInterfaceName"));
        } else {
            // 重置成该支付方式，只修改支付接口信息
            realPayRecord.setPayInterfaceId(payInterfaceId);
            realPayRecord.setPaymentId(jMerchantPayment.optString("id"));
            realPayRecord.setPaymentName(jMerchantPayment.optString("payInterfaceName"));

            // Persisted through realPayRecordService under the record's id.
            IsoneModulesEngine.realPayRecordService.updateRealPayRecord(realPayRecord.getId(), realPayRecord);
        }
    }

    /**
     * 切换支付单的支付接口为指定的支付接口
     * 支付记录对应的支付接口和指定的支付接口不一样时，
     * 重置支付单的支付信息，并重新设置订单的支付方式。
     *
     * @param jPayRec
     * @param payInterfaceId
     * @param jOrder
     * @throws Exception
     */
    public static void resetInterface(JSONObject jPayRec, String payInterfaceId, JSONObject jOrder) throws Exception {
        // Unlike the other two variants, the order is passed in, so there is no single-order
        // check, and the order is what gets saved at the end.
        if (jPayRec == null || StringUtils.isBlank(payInterfaceId) || jOrder == null) {
            return;
        }

        String oldPayInterfaceId = jPayRec.optString("payInterfaceId");
        if (StringUtil.equals(oldPayInterfaceId, payInterfaceId)) {
            return;
        }

        String merchantId = OrderUtil.getSellerId(jOrder);

        JSONObject jMerchantPayment = IsoneModulesEngine.merchantPaymentService.getPaymentByPayInterface(merchantId, payInterfaceId);
        if (jMerchantPayment == null) {
            // 平台的默认支付接口
            JSONObject jPayInterface = IsoneModulesEngine.payInterfaceService.getPayInterface(payInterfaceId);
            jPayRec.put("payInterfaceId", payInterfaceId);
            jPayRec.put("paymentId", "mpay_0");
            jPayRec.put("paymentName", jPayInterface == null ? "" : jPayInterface.optString("payInterfaceName"));
        } else {
            // 重置成该支付方式
            jPayRec.put("paymentId", jMerchantPayment.optString("id"));
            jPayRec.put("paymentName", jMerchantPayment.optString("paymentName"));
            jPayRec.put("payInterfaceId", jMerchantPayment.optString("payInterfaceId"));
        }

        // jPayRec is changed in memory only. The order's pay type is then recomputed and the order
        // is saved under its buyer's id.
        String userId = OrderUtil.getBuyerId(jOrder);
        OrderHelper.redoOrderPayType(jOrder);
        IsoneOrderEngine.orderService.updateOrder(jOrder.optString("id"), jOrder, userId);
    }

    /**
     * Appends each request parameter as a name=value line between begin and end markers.
     * getParameter gives only the first value of a multi-valued parameter, and exceptions are
     * printed rather than thrown.
     */
    public static void recordRequestParam(HttpServletRequest request, StringBuffer bufferLogs) {
        try {
            if (request == null) {
                return;
            }
            if (bufferLogs == null) {
                bufferLogs = new StringBuffer();
            }

            Enumeration enumeration = request.getParameterNames();
            if (enumeration != null) {

                try {
                    bufferLogs.append("============= 请求的参数信息 begin ============ \n");

                    String keyName = null;

                    while (enumeration.hasMoreElements()) {
                        keyName = enumeration.nextElement().toString();
                        bufferLogs.append(keyName);
                        bufferLogs.append("=");
                        bufferLogs.append(request.getParameter(keyName));
                        bufferLogs.append("\n");

                    }
                    bufferLogs.append("============= 请求的参数信息 end ============ \n");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
