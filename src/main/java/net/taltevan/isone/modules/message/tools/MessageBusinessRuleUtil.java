/*
 * Decides whether an order, identified by its alias code, may receive a complaint. isCanComplain
 * refuses when the order-to-message index written by MessageAddUtil.addComplainMessage already
 * holds an id, then allows a complaint only when isHaveReturnBarter finds an item with a positive
 * exchangedAmount. isHaveReturnBarter loads the order and returns a JSON object with state "ok" or
 * "no", the isHaveReturn flag and per-item details.
 */
package net.taltevan.isone.modules.message.tools;

import java.util.Iterator;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderItemObjectType;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class MessageBusinessRuleUtil {
    //判断能否投诉
    public static boolean isCanComplain(String aliasCode) {
        try {
            String messId =   IsoneModulesEngine.code2MessageService.getMessageIdByObjId("order", aliasCode);

            if (StringUtils.isNotBlank(messId)) {
                //该订单已投诉过了
                return false;
            }

            JSONObject jHaveReturnBarter = isHaveReturnBarter(aliasCode);

            String state = jHaveReturnBarter.optString("state");

            boolean isHaveReturnBarter = false;

            // State "no" (blank code or order not found) counts as no return, so such orders
            // cannot be complained about.
            if ("ok".equals(state)) {
                isHaveReturnBarter = jHaveReturnBarter.optBoolean("isHaveReturn");
            }

            if(isHaveReturnBarter) {//有退换货  才能投诉
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure in the lookups returns true, so an error allows a complaint rather than
            // blocking it.
            return true;
        }
    }

    //是否有过投诉
    public static boolean hasComplain(String aliasCode) {
        try {
            String messId =   IsoneModulesEngine.code2MessageService.getMessageIdByObjId("order", aliasCode);

            if (!StringUtils.isNotBlank(messId)) {
                //该订单未投诉过
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Here an error returns false, so hasComplain reports no complaint when the lookup
            // fails.
            return false;
        }
    }

    //订单是否有退换货
    public static JSONObject isHaveReturnBarter(String aliasCode) {
        JSONObject jResult = new JSONObject();

        try {
            if (StringUtils.isBlank(aliasCode)) {
                jResult.put("state", "no");
                return jResult;
            }

            JSONObject jOrder = IsoneOrderEngine.orderService.getOrderByAliasCode(aliasCode);

            if (null == jOrder) {
                jResult.put("state", "no");
                return jResult;
            }

            boolean isHaveReturn = false;
            JSONObject jReturnBarter = new JSONObject();

            // State "ok" and a false flag are set before the loop, so an exception mid-loop still
            // returns "ok" with isHaveReturn false and no returnBarterInfo.
            jResult.put("state", "ok");
            jResult.put("isHaveReturn", false);

            JSONObject jItems = OrderUtil.getOrderItems(jOrder);

            for (Iterator it = jItems.keys(); it.hasNext(); ) {
                String itemId = (String) it.next();
                JSONObject jItem = jItems.optJSONObject(itemId);

                // Virtual combine items are skipped, so their amounts never count as a return.
                if (OrderItemUtil.checkItemIsVirtual(jItem) && (OrderItemUtil.getItemObjectType(jItem) == OrderItemObjectType.combine))
                    continue;

                long amount = jItem.optLong("amount");
                long chooseAmount = jItem.optLong("chooseAmount");
                long exchangedAmount = jItem.optLong("exchangedAmount"); //退换
                // optLong gives 0 for a missing key, so such items are skipped; an item with
                // amount 3 and exchangedAmount 1 is recorded and sets the flag.
                if (exchangedAmount <= 0) continue;

                isHaveReturn = true;

                JSONObject jReturnBarterItem = new JSONObject();
                jReturnBarterItem.put("itemId", itemId);
                jReturnBarterItem.put("exchangedAmount", exchangedAmount);
                jReturnBarterItem.put("chooseAmount", chooseAmount);
                jReturnBarterItem.put("amount", amount);

                jReturnBarter.put(itemId, jReturnBarterItem);
            }

            jResult.put("isHaveReturn", isHaveReturn);
            jResult.put("returnBarterInfo", jReturnBarter);

        } catch (Exception e) {
            // The exception is only printed; the object built so far is returned, and if state was
            // never set, isCanComplain treats it as no return.
            e.printStackTrace();
        }

        return jResult;
    }
}
