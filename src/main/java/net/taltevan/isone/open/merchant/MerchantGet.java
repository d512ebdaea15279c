/*
 * Returns a trimmed view of one merchant, loading it through merchantService and projecting it
 * with the caller's fields via getSmallMerchant.
 */
package net.taltevan.isone.open.merchant;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;

import org.json.JSONObject;

public class MerchantGet extends AbstractMerchantGet implements IOpenService {

    @Override
    public JSONObject exec(JSONObject jParamInfo) throws Exception {
        String merchantId = jParamInfo.optString("merchantId");
        String fields = jParamInfo.optString("fields");
        String appMerchantId = jParamInfo.optString("appMerchantId");

        JSONObject jMerchant = getMerchant(merchantId,fields);

        // Existence is checked before permission, so an unknown id yields code 101 for any caller.
        if (jMerchant == null) {
            return MessageHelper.getMessage("101", "商家不存在");
        }
        //判断权限
        if(appMerchantId.equals("head_merchant")==false
                &&merchantId.equals(appMerchantId)==false){
            // Reached when the app is neither head_merchant nor the merchant asking for its own
            // record.
            return  MessageHelper.getMessage("100","当前应用无此API接口权限");
        }

        JSONObject jResult = new JSONObject();
        jResult.put("code", "0");
        jResult.put("merchant", jMerchant);

        return jResult;
    }

    /**
     * Returns null only when the merchant is not found; otherwise an object holding just the
     * requested keys, merchantId and name_cn by default.
     */
    public static JSONObject getMerchant(String merchantId,String fields) throws Exception{


        JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
        if(jMerchant==null){
            return null;
        }

        //获取返回的键字符串
        JSONObject jReturnColumns = getReturnColumns(fields);

        return getSmallMerchant(merchantId,jMerchant,jReturnColumns);
    }



}
