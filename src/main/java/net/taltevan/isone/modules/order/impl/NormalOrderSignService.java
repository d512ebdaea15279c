/*
 * Keeps flags per order in the pigeon engine, one stored text value for each pair of order and
 * sign type. doMarking and doUnMarking write "yes" or "no" under a key built from the order id and
 * the type. isMarking reads that value back and treats a missing value as unmarked.
 */
package net.taltevan.isone.modules.order.impl;

import net.taltevan.isone.modules.order.IOrderSignService;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderSignType;
import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * 订单标记服务类
 */
public class NormalOrderSignService implements IOrderSignService{

    private Log log = LogFactory.getLog(NormalOrderSignService.class);

    private static final String SUFFIX =  "_OST";

    private IPigeonEngine pigeon;

    enum Marking {yes, no}

    /**
     * Example: order "O1" with a sign type named "T" gives "O1_T_OST".
     */
    public String getOrderSignKey(String orderId, OrderSignType orderSignType) throws Exception{
        StringBuffer sb = new StringBuffer();
        sb.append(orderId);
        sb.append("_");
        sb.append(orderSignType.name());
        sb.append(SUFFIX);

        return sb.toString();
    }

    public boolean saveOrderSignType(String orderSignKey, Marking marking)throws Exception{
        pigeon.getFlexObjectFactory().saveContent(orderSignKey, marking.name());
        return Boolean.TRUE;
    }

    public Marking getOrderSignType(String orderSignKey) throws Exception{

        String marking = pigeon.getFlexObjectFactory().getContent(orderSignKey);

        // A key that was never written reads as no, so isMarking is false for orders never marked.
        if(marking == null || marking.equals("")){
            return Marking.no;
        }

        // valueOf throws for any stored text other than "yes" or "no".
        return Marking.valueOf(marking);
    }

    @Override
    public boolean doMarking(JSONObject jOrder, OrderSignType orderSignType) throws Exception{

        // Null arguments return false without writing; otherwise the result comes from
        // saveOrderSignType, which always returns true.
        if(orderSignType == null || jOrder == null){
            return Boolean.FALSE;
        }

        return saveOrderSignType(getOrderSignKey(OrderUtil.getOrderId(jOrder), orderSignType), Marking.yes);

    }

    @Override
    public boolean doUnMarking(JSONObject jOrder, OrderSignType orderSignType) throws Exception{

        if(orderSignType == null || jOrder == null){
            return Boolean.FALSE;
        }

        return saveOrderSignType(getOrderSignKey(OrderUtil.getOrderId(jOrder), orderSignType), Marking.no);

    }

    @Override
    public boolean isMarking(JSONObject jOrder, OrderSignType orderSignType)throws Exception{

        // Only no gives false, and a missing value also reads as no; since valueOf accepts just
        // two names, any other result is yes.
        return getOrderSignType(getOrderSignKey(OrderUtil.getOrderId(jOrder), orderSignType)) == Marking.no ? Boolean.FALSE : Boolean.TRUE;

    }

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }
}
