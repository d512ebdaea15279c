/*
 * Returns trimmed views of several merchants at once, for the head_merchant app only. The records
 * are loaded in one service call, and each is projected through the shared getSmallMerchant with
 * the requested fields.
 */
package net.taltevan.isone.open.merchant;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.merchant.tools.MerchantValueUtil;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.CommonUtil;
import net.taltevan.isone.open.tools.MessageHelper;

import org.json.JSONObject;

public class MerchantBatchGet extends AbstractMerchantGet implements IOpenService{
    @Override
    public JSONObject exec(JSONObject jParamInfo) throws Exception {
        String merchantIds = jParamInfo.optString("merchantIds");
        String fields = jParamInfo.optString("fields");
        String appMerchantId = jParamInfo.optString("appMerchantId");
        if(appMerchantId.equals("head_merchant")==false){
            return  MessageHelper.getMessage("100","当前应用无此API接口权限");
        }
        List<JSONObject> merchants = getMerchants(merchantIds,fields);
        JSONObject jResult = new JSONObject();
        jResult.put("code", "0");
        jResult.put("merchants", merchants);
        // total counts the projected merchants, which follows the records the service returned
        // rather than the ids requested.
        jResult.put("total", merchants.size());
        return jResult;
    }

    /**
     * 获取多个商家信息
     */
    public static List<JSONObject> getMerchants(String merchantIds,String fields)throws Exception{
        List<JSONObject> result = new ArrayList<JSONObject>();
        List<String> ids = CommonUtil.id2List(merchantIds);
        // An empty id list returns at once, without calling the merchant service.
        if(ids.size()==0){
            return result;
        }
        JSONObject jReturnColumns = getReturnColumns(fields);
        List<JSONObject> merchantLists= IsoneModulesEngine.merchantService.getListDataByIds(ids,false);
        for(JSONObject jMerchant:merchantLists){
            // The id is read from each loaded record, so every entry is labelled by the record
            // rather than by the request string.
            String merchantId= MerchantValueUtil.getMerchantId(jMerchant);
            result.add(getSmallMerchant(merchantId,jMerchant,jReturnColumns));
        }
        return result;
    }
}
