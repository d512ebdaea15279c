/*
 * Reads the real payment record from ctx under realPayRec and, for each listed entry, loads the
 * order and its payment record and hands QueryHelper.updateOrderHandler a JSON with payRecId,
 * tranSerialNo and total_fee; every path returns 1.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.Map;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderPayRecUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.payment.IRealPayRecordService;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.payment.tradequerytask.utils.QueryHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 真实支付单已支付：它所含的订单支付记录（payRecordIds，每项为 orderId%payRecId）以银行流水号记为已支付，
 * 订单付清时走支付接口的支付成功流程（与订单支付记录的查单结果同一处理，QueryHelper.updateOrderHandler）
 */
public class RealPayRecPaidEvent implements EventHandler {

    private String eventName = null;

    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {
        RealPayRecord rec = (RealPayRecord) ctx.get("realPayRec");
        // A record that is not in the paid state, or that lists no payment record ids, is left
        // alone; the handler still returns 1.
        if (!StringUtils.equals(IRealPayRecordService.PAY_STATE_PAID, rec.getPayState()) || StringUtils.isBlank(rec.getPayRecordIds())) {
            return 1;
        }
        for (String orderPayRecId : rec.getPayRecordIds().split(",")) {
            // For an entry such as o1%p2 the order id is o1 and the payment record id p2; an entry
            // without % gives an empty payment record id and uses the whole entry as the order id.
            String payRecId = StringUtils.substringAfter(orderPayRecId, "%");
            JSONObject jPayRec = OrderPayRecUtil.getPayRecInfoByPayRecId(
                    IsoneOrderEngine.orderService.getOrder(StringUtils.substringBefore(orderPayRecId, "%")), payRecId);
            if (jPayRec != null) {
                // total_fee is the payment record's needPayMoneyAmount as a long, read through
                // OrderPriceUtil.
                QueryHelper.updateOrderHandler(new JSONObject().put("payRecId", payRecId).put("tranSerialNo", rec.getBankSN())
                        .put("total_fee", OrderPriceUtil.getPriceLongValue(jPayRec, OrderPayPriceKey.needPayMoneyAmount)));
            }
        }
        return 1;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }
}
