/*
 * Keeps the customer-confirmation state inside an order-state JSON object and decides whether an
 * order may still start an exchange. The two setters find or create the "confirmState" child and
 * write a code with its Chinese label, which comes from a private lookup. canDoBarter requires a
 * recorded finish time that still lies inside the merchant's exchange window. It then returns true
 * as soon as the after-service engine accepts one item.
 */
package net.taltevan.isone.modules.order.afterservice;

import java.util.Iterator;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * to process the logic of barter order
 */
public class AfterBarterOrderHelper {

    /**
     * 重置确认信息
     * @param jOrderStateInfo
     * @throws Exception
     */
    public static void resetConfirmState(JSONObject jOrderStateInfo) throws Exception{
        JSONObject jConfirmState = jOrderStateInfo.optJSONObject("confirmState");
        // Creates and attaches the child when it is absent, so the puts below always land inside
        // jOrderStateInfo.
        if(jConfirmState == null){
            jConfirmState =  new JSONObject();
            jOrderStateInfo.put("confirmState", jConfirmState);
        }
        jConfirmState.put("name", getCusConfirmStateDesc("0"));
        jConfirmState.put("value", "0" );

    }

    /**
     * 设置状态为'客户无需确认'
     * @param jOrderStateInfo
     * @throws Exception
     */
    public static void setConfirmStateWithoutCheck(JSONObject jOrderStateInfo) throws Exception{
        JSONObject jConfirmState = jOrderStateInfo.optJSONObject("confirmState");
        if(jConfirmState == null){
            jConfirmState =  new JSONObject();
            jOrderStateInfo.put("confirmState", jConfirmState);
        }
        jConfirmState.put("name", getCusConfirmStateDesc("3"));
        jConfirmState.put("value", "3" );

    }
    /**
     * 获取客户确认状态
     * @param cusConfirmState
     * @return
     */
    private static String getCusConfirmStateDesc(String cusConfirmState){
        // Code "0" means unhandled, "1" passed, "3" no confirmation needed, and any other code
        // reads as failed; the argument must not be null, and callers here pass only "0" or "3".
        return cusConfirmState.equals("0") ? "客户未处理" : cusConfirmState.equals("1") ? "客户确认通过" : cusConfirmState.equals("3") ? "客户无需确认" : "客户确认不通过" ;
    }

    /**
     * 判断是否可以发起换货
     * @param jOrder
     * @return Boolean.TRUE 表示可以申请
     * @throws Exception
     */
    public static boolean canDoBarter(JSONObject jOrder) throws Exception {
        if(null == jOrder){
            return false;
        }
        JSONObject jOrderFinishInfo = OrderUtil.getOrderFinishInfo(jOrder);
        if(null == jOrderFinishInfo){
            return Boolean.FALSE;
        }
        // optLong yields 0 when finishTime is missing, which is treated like an unfinished order.
        long finishTime =  jOrderFinishInfo.optLong("finishTime");
        if(finishTime == 0){
            return Boolean.FALSE;
        }
        String merchantId = OrderUtil.getSellerId(jOrder);
        long applyTime =AfterServiceSysArgumentUtil.getApplyBarterTime(merchantId);
        // Converts days to milliseconds in long arithmetic, so there is no int overflow; for
        // example 7 days gives 7 * 86,400,000 = 604,800,000 ms.
        long afterBarterTime = applyTime * 24 * 60 * 60 * 1000;        //申请换货时间参数，单位：天
        long curTime = System.currentTimeMillis();
        // The comparison is strict, so a request made exactly at finishTime plus the window is
        // still allowed.
        if ( curTime > finishTime + afterBarterTime ){  	//如果当前时间大于最晚可换货日期,则不能再申请换货
            return Boolean.FALSE;
        }
        JSONObject jItems = OrderUtil.getOrderItems(jOrder);
        Iterator it = jItems.keys();
        JSONObject jItem = null;
        String itemId = null;
        while(it.hasNext()){
            itemId =(String) it.next();
            jItem = jItems.getJSONObject(itemId);
            String sParentItemId = jItem.optString("parentItemId");
            String sObjType = jItem.optString("objType");
            // Skips items that have no parentItemId and objType "combine"; items that do have a
            // parent are still checked individually.
            if(StringUtils.isBlank(sParentItemId) && sObjType.equals("combine")){
                continue;
            }
            // Stops at the first eligible item; an order with no items or no eligible item falls
            // through to false.
            if(IsoneOrderEngine.afterService.execAfterSales4Item(jItem) ){
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }
}
