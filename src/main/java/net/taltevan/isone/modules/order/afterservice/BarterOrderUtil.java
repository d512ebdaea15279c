/*
 * Derives whether an exchange order may be edited and how far it has progressed. It works from
 * four states and two linked ids read through BarterOrderValueUtil. getTotalProgress and
 * getTotalProcessState run the same checks in the same order and differ only in output: a step
 * code from "0" to "4" versus a label. A rule changed in one must be changed in the other to keep
 * code and label aligned.
 */
package net.taltevan.isone.modules.order.afterservice;

import net.taltevan.isone.modules.order.afterservice.bean.AfterSaleState;
import net.taltevan.isone.modules.order.afterservice.tools.BarterOrderValueUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class BarterOrderUtil {
    /**
     * 获取换货单可否执行修改操作
     */
    public static boolean isCanUpdate(JSONObject jReturnOrder) throws Exception {
        // Editable only while the approve state is state_0; every other state, state_1 and state_2
        // included, blocks updates.
        AfterSaleState approveState = BarterOrderValueUtil.getApproveState(jReturnOrder);
        if (approveState.equals(AfterSaleState.state_0)) {
            return true;
        }
        return false;
    }

    /**
     * 获取换货单的整体进度
     */
    public static String getTotalProgress(JSONObject jBarterOrder) throws Exception {
        AfterSaleState approveState = BarterOrderValueUtil.getApproveState(jBarterOrder);
        AfterSaleState finishState = BarterOrderValueUtil.getFinishState(jBarterOrder);
        AfterSaleState deliveryState = BarterOrderValueUtil.getDeliveryState(jBarterOrder);
        AfterSaleState warehousingState = BarterOrderValueUtil.getWarehousingState(jBarterOrder);
        System.out.println("...............................................finishState=" + finishState.name());
        System.out.println("...............................................deliveryState=" + deliveryState.name());
        System.out.println("...............................................warehousingState=" + warehousingState.name());
        // Ids of the new return order and new order linked to this exchange; null or blank counts
        // as not yet created.
        String newReturnOrderId = BarterOrderValueUtil.getBarter2NewReturnId(jBarterOrder);
        String newOrderId = BarterOrderValueUtil.getBarter2NewOrderId(jBarterOrder);

        // Check order matters: state_2 wins over everything and gives 0 even when the exchange is
        // Signed. Next, Signed gives 4, and Delivery_Y or Warehousing_Y gives 3, all before the
        // ids are consulted.
        if (approveState.equals(AfterSaleState.state_2)) {
            return "0";
        }

        if (finishState.equals(AfterSaleState.Signed)) {
            return "4";
        }
        if (deliveryState.equals(AfterSaleState.Delivery_Y)) {
            return "3";
        }

        if (warehousingState.equals(AfterSaleState.Warehousing_Y)) {
            return "3";
        }

        // Both ids present gives 4. Neither present gives 2 under state_1 and 1 otherwise. Exactly
        // one present falls through to 3, e.g. state_1 with a new return id but no new order id
        // returns 3.
        if (StringUtils.isNotBlank(newReturnOrderId) && StringUtils.isNotBlank(newOrderId)) {
            return "4";
        }

        if (!StringUtils.isNotBlank(newReturnOrderId) && !StringUtils.isNotBlank(newOrderId)) {
            if (approveState.equals(AfterSaleState.state_1)) {
                return "2";
            }
            return "1";
        }
        return "3";
    }


    /**
     * 获取换货单的整体处理状态描述
     */
    public static String getTotalProcessState(JSONObject jBarterOrder) throws Exception {
        AfterSaleState approveState = BarterOrderValueUtil.getApproveState(jBarterOrder);
        AfterSaleState finishState = BarterOrderValueUtil.getFinishState(jBarterOrder);
        AfterSaleState deliveryState = BarterOrderValueUtil.getDeliveryState(jBarterOrder);
        AfterSaleState warehousingState = BarterOrderValueUtil.getWarehousingState(jBarterOrder);
        System.out.println("...............................................finishState=" + finishState.name());
        System.out.println("...............................................deliveryState=" + deliveryState.name());
        System.out.println("...............................................warehousingState=" + warehousingState.name());
        String newReturnOrderId = BarterOrderValueUtil.getBarter2NewReturnId(jBarterOrder);
        String newOrderId = BarterOrderValueUtil.getBarter2NewOrderId(jBarterOrder);

        // Labels match the codes of getTotalProgress: 0 cancelled, 4 exchange complete, 3 and 2
        // exchanging, 1 pending review.
        if (approveState.equals(AfterSaleState.state_2)) {
            return "已取消";
        }

        if (finishState.equals(AfterSaleState.Signed)) {
            return "换货完成";
        }
        if (deliveryState.equals(AfterSaleState.Delivery_Y)) {
            return "换货中";
        }

        if (warehousingState.equals(AfterSaleState.Warehousing_Y)) {
            return "换货中";
        }

        if (StringUtils.isNotBlank(newReturnOrderId) && StringUtils.isNotBlank(newOrderId)) {
            return "换货完成";
        }

        if (!StringUtils.isNotBlank(newReturnOrderId) && !StringUtils.isNotBlank(newOrderId)) {
            if (approveState.equals(AfterSaleState.state_1)) {
                return "换货中";
            }
            return "待审核";
        }
        return "换货中";
    }


}
