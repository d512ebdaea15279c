/*
 * Works on the JSON form of an after-sale order, whose "refundInfo" array holds one entry per
 * refund way, matched by "refundWayId". Lookups find an entry by that id, derive an integral
 * amount from its "money", or set its "state" and persist the whole order through
 * afterService.updateRefundOrder. For payi_4 and payi_11 entries a log record is built and stored
 * as content under the name afterOrderId_refundWayId_integralExchangeLog, with an index entry
 * added to the integralExchangeLog_list sort list; the readers rebuild the same name to load it
 * back. Two helpers push order ids onto per-order-type date queues. Every method except those two
 * queue helpers prints failures and returns null, 0, false or nothing instead of throwing.
 */
package net.taltevan.isone.modules.interaction.Utils;

import java.util.List;

import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.functions.account.AccountFunction;
import net.taltevan.isone.functions.sysargument.SysArgumentFunction;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.retrunproduct.AfterServiceSearchArgs;
import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 积分及积分相关资料回滚
 */
public class IntegralRollbackUtil {
    /**
     * 获取售后信息的所有退款方式
     *
     * @return
     */
    public static JSONArray getAllRefundInfo(JSONObject jAfterOrder) throws Exception {
        // A missing "refundInfo" key yields null, the same as a null order, so callers cannot tell
        // the two apart.
        try {
            if (jAfterOrder == null) {
                return null;
            }
            return jAfterOrder.optJSONArray("refundInfo");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * 根据指定退款方式获取退款方式所有信息
     *
     * @param jAfterOrder
     * @param payInterfaceId
     * @return
     */
    public static JSONObject getRefundInfoByPayInterfaceId(JSONObject jAfterOrder, String payInterfaceId) throws Exception {
        try {
            if (jAfterOrder == null || StringUtils.isBlank(payInterfaceId)) {
                return null;
            }
            JSONArray jRefundInfos = getAllRefundInfo(jAfterOrder);
            if (jRefundInfos == null) {
                return null;
            }
            // Only the first entry whose "refundWayId" equals payInterfaceId is returned, so later
            // duplicates are never reached; array elements that are not objects are skipped.
            for (int i = 0; i < jRefundInfos.length(); i++) {
                JSONObject jRefundInfo = jRefundInfos.optJSONObject(i);
                if (jRefundInfo != null && payInterfaceId.equals(jRefundInfo.optString("refundWayId"))) {
                    return jRefundInfo;
                }
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * 获取售后信息指定退款方式的理论可退积分
     *
     * @param jAfterOrder
     * @param payInterfaceId
     * @return
     */
    public static long getRefundIntegral(JSONObject jAfterOrder, String payInterfaceId) throws Exception {
        try {
            // A null order, a blank payInterfaceId or no matching entry all give 0 integral rather
            // than an error.
            JSONObject jRefundInfo = getRefundInfoByPayInterfaceId(jAfterOrder, payInterfaceId);
            if (jRefundInfo == null) {
                return 0;
            }
            // "money" is scaled to hundredths before conversion, e.g. 12.5 becomes 1250. The scaled
            // value is rounded to the nearest whole unit.
            long money = Math.round(jRefundInfo.optDouble("money") * 100);
            // The scaled amount goes through the same AccountFunction conversion that
            // getIntegralExchangeLog applies to a log's money string.
            return AccountFunction.getAccountDeductionAmount(money);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * 根据售后订单或退货单的别名编码获取售后订单信息
     *
     * @param refAliasCode 别名
     * @return
     */
    public static List<JSONObject> getAfterOrderByRefAliasCode(String refAliasCode) throws Exception {
        try {
            AfterServiceSearchArgs searchArgs = new AfterServiceSearchArgs();
            if (StringUtils.isBlank(refAliasCode)) {
                return null;
            }
            searchArgs.setKeyword(refAliasCode);
            // Only the ids of the search hits are kept; the full records come from
            // orderService.getListDataByIds, called with false as its second argument.
            SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
            int rowCount = searchResult.getTotal();
            // Zero hits returns null, not an empty list.
            if (rowCount == 0) {
                return null;
            }
            List<String> ids = searchResult.getLists();
            return IsoneOrderEngine.orderService.getListDataByIds(ids, false);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 更改退货单退货方式状态
     *
     * @param jAfterOrder    退货单
     * @param payInterfaceId 支付方式ID
     * @param state          状态
     */
    public static boolean updateAfterOrderState(JSONObject jAfterOrder, String payInterfaceId, String state) throws Exception {
        try {
            if (jAfterOrder == null || StringUtils.isBlank(payInterfaceId) || StringUtils.isBlank(state)) {
                return false;
            }
            JSONObject jRefund = getRefundInfoByPayInterfaceId(jAfterOrder, payInterfaceId);
            // With no entry for this refund way the order is not saved, yet the call still reports
            // success; false comes only from blank input or a thrown error.
            if (jRefund == null) {
                return Boolean.TRUE;
            }
            if (jRefund != null) {
                // The entry is the object held inside jAfterOrder's own array, so setting its
                // state here changes the order that is saved next.
                jRefund.put("state", state);
            }
            // The whole order is written back, keyed by its own "id" field.
            IsoneOrderEngine.afterService.updateRefundOrder(jAfterOrder, jAfterOrder.optString("id"));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 添加积分兑换人民币或赠送积分 日志
     *
     * @param jAfterOrder
     * @param state
     */
    public static void addIntegralExchangeLog(JSONObject jAfterOrder, String state) throws Exception {
        try {
            if (jAfterOrder == null || StringUtils.isBlank(state)) {
                return;
            }
            JSONArray refundInfo = jAfterOrder.optJSONArray("refundInfo");
            if (refundInfo == null || refundInfo.length() <= 0) {
                return;
            }

            // Each entry has its own try, so a failing entry is printed and the loop moves on to
            // the next one.
            for (int n = 0; n < refundInfo.length(); n++) {
                try {
                    JSONObject jRefundInfo = refundInfo.optJSONObject(n);
                    if (jRefundInfo == null) {
                        continue;
                    }
                    String refundWayId = jRefundInfo.optString("refundWayId");
                    // Only payi_4 and payi_11 entries are logged; both branches build the same
                    // record and differ only in the refundWayId used in the stored name.
                    if ("payi_4".equals(refundWayId)) {//积分返现
                        JSONObject jsonObj = getIntegralExchangeLog(jAfterOrder.optString("id"), jAfterOrder.optString("orderId"), jAfterOrder.optString("orderAliasCode"), jRefundInfo.optString("money"), state);
                        // Two entries with the same refundWayId produce the same content name and
                        // two separate index entries.
                        saveIntegralExchangeLog(jsonObj, jAfterOrder.optString("id"), refundWayId);
                    } else if ("payi_11".equals(refundWayId)) {//积分返还
                        JSONObject jsonObj = getIntegralExchangeLog(jAfterOrder.optString("id"), jAfterOrder.optString("orderId"), jAfterOrder.optString("orderAliasCode"), jRefundInfo.optString("money"), state);
                        saveIntegralExchangeLog(jsonObj, jAfterOrder.optString("id"), refundWayId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取积分兑换人民币或赠送积分的详细信息
     *
     * @param afterOrderId 售后单ID
     * @param orderId      订单ID
     * @param orderNo      订单别名
     * @param money
     * @param state        处理状态
     * @return
     */
    public static JSONObject getIntegralExchangeLog(String afterOrderId, String orderId, String orderNo, String money, String state) throws Exception {
        try {
            JSONObject json = new JSONObject();
            json.put("afterOrderId", afterOrderId);
            json.put("orderId", orderId);
            json.put("aliasCode", orderNo);
            json.put("money", money);
            // The money string passes through PriceUtil.multiply100 and then the account
            // conversion; if either throws, null is returned and saveIntegralExchangeLog then
            // stores nothing.
            long m = PriceUtil.multiply100(money);
            long integral = AccountFunction.getAccountDeductionAmount(m);
            json.put("integral", integral);
            json.put("state", state);
            // createTime holds epoch milliseconds as a string.
            json.put("createTime", String.valueOf(System.currentTimeMillis()));
            // The rate lookup has its own try, so a failed or missing system argument only leaves
            // out the "rate" field instead of losing the record.
            try {
                JSONObject sysArg = SysArgumentFunction.getSysArgument("head_merchant", "col_sysargument", "RateOfRmb2IntegralExchange");
                if (sysArg != null) {
                    json.put("rate", sysArg.optString("value"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 保存积分兑换人民币或赠送积分的详细信息
     *
     * @param jIntegralExchangeLog
     */
    public static void saveIntegralExchangeLog(JSONObject jIntegralExchangeLog, String afterOrderId, String payInterfaceId) throws Exception {
        try {
            if (jIntegralExchangeLog == null) {
                return;
            }
            // This name format must match the one rebuilt in getInteractionExchangeLog, or saved
            // logs cannot be read back.
            String name = afterOrderId + "_" + payInterfaceId + "_integralExchangeLog";
            IsoneInteractionEngine.interactionService.getPigeon().getFlexObjectFactory().saveContent(name, jIntegralExchangeLog.toString());
            ISortList sortList = IsoneInteractionEngine.interactionService.getList("integralExchangeLog_list");
            SortListObject slo = new SortListObject();
            // The index entry is keyed by the save time in milliseconds and points at the content
            // name, linking the list to the stored JSON.
            slo.setKey(String.valueOf(System.currentTimeMillis()));
            slo.setObjid(name);
            sortList.add(slo);
        } catch (Exception e) {
            // A failure after saveContent leaves the content stored without its list entry.
            e.printStackTrace();
        }
    }

    /**
     * 获取积分兑换人民币或赠送积分的详细信息 通过售后订单和支付方式
     */
    public static JSONObject getInteractionExchangeLog(String afterOrderId, String payInterfaceId) throws Exception {
        try {
            if (StringUtils.isBlank(afterOrderId) || StringUtils.isBlank(payInterfaceId)) {
                return null;
            }
            String name = afterOrderId + "_" + payInterfaceId + "_integralExchangeLog";
            String s = IsoneInteractionEngine.interactionService.getPigeon().getFlexObjectFactory().getContent(name);
            // Blank stored content is treated as no log.
            if (StringUtils.isBlank(s)) {
                return null;
            }
            return new JSONObject(s);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 获取积分兑换人民币或赠送积分的详细信息 通过售后订单
     */
    public static JSONArray getInteractionExchangeLog(String afterOrderId) throws Exception {
        try {
            if (StringUtils.isBlank(afterOrderId)) {
                return null;
            }
            // Results go in a fixed order, payi_4 first and then payi_11; when neither exists null
            // is returned rather than an empty array.
            JSONObject json_pay = getInteractionExchangeLog(afterOrderId, "payi_4");
            JSONObject json_give = getInteractionExchangeLog(afterOrderId, "payi_11");
            if (json_pay == null && json_give == null) {
                return null;
            }
            JSONArray array = new JSONArray();
            if (json_pay != null) {
                array.put(json_pay);
            }
            if (json_give != null) {
                array.put(json_give);
            }
            return array;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * 将订单加入到回滚已使用积分队列中
     */
    public static void add2RollbackrIntegralQue(String sOrderId, OrderType orderType) throws Exception {
        // Unlike the other methods these queue helpers have no try, so a date, queue or null
        // orderType failure reaches the caller; the time key has one-second resolution.
        String sTime = DateUtil.getStringDate(System.currentTimeMillis(), "yyyyMMddHHmmss");
        // The queue name is the enum constant name plus a fixed suffix, so a constant named X
        // gives XOrderRollBackIntegralQue.
        IsoneModulesEngine.dateQueueService.addQueue(orderType.name() + "OrderRollBackIntegralQue", sTime, sOrderId);
    }

    /**
     * 将订单加入到退还已使用积分队列中
     */
    public static void add2RollPayrIntegralQue(String sOrderId, OrderType orderType) throws Exception {
        String sTime = DateUtil.getStringDate(System.currentTimeMillis(), "yyyyMMddHHmmss");
        // Same time key as add2RollbackrIntegralQue, but the suffix OrderRollPayIntegralQue
        // selects a separate queue for each order type.
        IsoneModulesEngine.dateQueueService.addQueue(orderType.name() + "OrderRollPayIntegralQue", sTime, sOrderId);
    }
}
