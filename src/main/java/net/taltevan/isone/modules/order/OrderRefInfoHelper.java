/*
 * Maps order types, refund type strings and after-service type strings onto RefOrderType
 * constants; the string mappings return null for blank or unrecognised input.
 */
package net.taltevan.isone.modules.order;

import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.order.bean.RefOrderType;

import org.apache.commons.lang.StringUtils;

public final class OrderRefInfoHelper {

    /**
     * Matches by constant name, so Enum.valueOf throws IllegalArgumentException when RefOrderType
     * has no constant named like the given order type.
     */
    public static RefOrderType changeOrderType2refOrderType(OrderType orderType) throws Exception{
        if(orderType == null) return null;
        return RefOrderType.valueOf(orderType.name());
    }

    /**
     * Input is trimmed and matched case-sensitively, e.g. " cancel " gives refunded_cancel while
     * "Cancel" gives null.
     */
    public static RefOrderType changeRefundedType2refOrderType(String refundedType) throws Exception{
        if(StringUtils.isBlank(refundedType)) return null;

        if(refundedType.trim().equals("cancel")){
            return RefOrderType.refunded_cancel;
        }else if(refundedType.trim().equals("change")){
            return RefOrderType.refunded_change;
        }else if(refundedType.trim().equals("reason")){
            return RefOrderType.refunded_reason;
        }else if(refundedType.trim().equals("return")){
            return RefOrderType.refunded_return;
        }else{
            return null;
        }
    }

    /**
     * Uses the same trimming and exact matching as the refund mapping, e.g. " returnProduct" gives
     * after_return.
     */
    public static RefOrderType changeAfterServiceType2refOrderType(String afterServiceType) throws Exception{
        if(StringUtils.isBlank(afterServiceType)) return null;

        if(afterServiceType.trim().equals("barterProduct")){
            return RefOrderType.after_barter;
        }else if(afterServiceType.trim().equals("returnProduct")){
            return RefOrderType.after_return;
        }else if(afterServiceType.trim().equals("rejectProduct")){
            return RefOrderType.after_reject;
        }else{
            return null;
        }
    }
}
