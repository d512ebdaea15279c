/*
 * Builds payment record keys by prefixing each number from the engine's key generator with the
 * order alias code minus its first two characters. The add and update variants differ only in the
 * operate type passed to the generator.
 */
package net.taltevan.isone.modules.order;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.payreckeypolicy.PayRecKeyOperateType;

import org.json.JSONObject;

public class PayRecKeyGeneratorUtil {


    public static List<String> getPayRecKeyListForAddOrder(JSONObject jOrder, int requestSize) throws Exception {

        String aliasCode=OrderUtil.getOrderAliasCode(jOrder);
        // The alias code must have at least two characters. For example, alias AB123 and key
        // number 0007 give 1230007.
        aliasCode=aliasCode.substring(2,aliasCode.length());
        List<String> keyNumbList= IsoneOrderEngine.payRecKeyGenerator.getKeyNumbers(jOrder, requestSize, PayRecKeyOperateType.addOrder);
        // Returns a Vector with one entry per key number, in the order the generator returned
        // them.
        List<String> payRecKeyList=new Vector<String>();
        for(String keyNumb:keyNumbList){
            payRecKeyList.add(aliasCode+keyNumb);
        }

        return payRecKeyList;
    }

    public static List<String> getPayRecKeyListForUpdateOrder(JSONObject jOrder, int requestSize) throws Exception {

        String aliasCode=OrderUtil.getOrderAliasCode(jOrder);
        aliasCode=aliasCode.substring(2,aliasCode.length());
        List<String> keyNumbList= IsoneOrderEngine.payRecKeyGenerator.getKeyNumbers(jOrder, requestSize, PayRecKeyOperateType.updateOrder);
        List<String> payRecKeyList=new Vector<String>();
        for(String keyNumb:keyNumbList){
            payRecKeyList.add(aliasCode+keyNumb);
        }

        return payRecKeyList;
    }


}
