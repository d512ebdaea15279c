/*
 * Creates or updates a SKU's quantity ratio against a base SKU. exec restricts merchantId as
 * SkuGet does and calls the outerId overload. That overload resolves both SKUs within the
 * merchant, refuses a base SKU that already has its own ratio, then stores a record holding
 * curSkuId, baseSkuId and ratio through pskuService. The second overload takes internal ids, only
 * checks that the base SKU exists in its product's SKU list, and saves the same record. Exceptions
 * from any step become a code "100" message; success is code "0".
 */
package net.taltevan.isone.open.product;

import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.price.SkuRatioUtil;
import net.taltevan.isone.modules.price.SkuUtil;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;

import org.json.JSONObject;

public class SkuRatioUpdate implements IOpenService {
    @Override
    public JSONObject exec(JSONObject jParamInfo) throws Exception {
        String merchantId = jParamInfo.optString("merchantId");
        String curRealSkuId = jParamInfo.optString("outerId");
        String baseRealSkuId = jParamInfo.optString("baseOuterId");
        String ratio = jParamInfo.optString("ratio");
        String appMerchantId = jParamInfo.optString("appMerchantId");
        // As in SkuGet, only the head merchant and "og_" apps may name another merchantId.
        if (!(appMerchantId.equals("head_merchant") || appMerchantId.startsWith("og_"))) {
            merchantId = appMerchantId;
        }
        return updateSkuRatio(merchantId, curRealSkuId, baseRealSkuId, ratio);
    }

    public static JSONObject updateSkuRatio(String merchantId, String curRealSkuId, String baseRealSkuId, String ratio) throws Exception {

        try {
            //判断基准商品的基准商品(三级)是否已经有设置
            String baseSkuId = SkuRatioUpdate.getSkuIdByRealSkuId(merchantId, baseRealSkuId);
            JSONObject baseSkuRatio = IsoneModulesEngine.pskuService.getSkuRatio(baseSkuId);
            if(baseSkuRatio != null){
                String thirdBaseRealSkuId = SkuRatioUtil.getBaseRealSkuId(baseSkuRatio);
                return MessageHelper.getMessage("101","基准ERP编码【"+ baseRealSkuId  +"】对应的SKU已经和ERP编码为【"+ thirdBaseRealSkuId  +"】的SKU设置了数量比例关系，不能多级设置");
            }
            String curSkuId = SkuRatioUpdate.getSkuIdByRealSkuId(merchantId, curRealSkuId);

            JSONObject jSkuRatio = IsoneModulesEngine.pskuService.getSkuRatio(curSkuId);
            // With no existing record a new one is started with curSkuId; an existing record keeps
            // its other fields and only baseSkuId and ratio are overwritten.
            if(jSkuRatio == null){
                jSkuRatio = new JSONObject();
                jSkuRatio.put("curSkuId",curSkuId);
            }
            jSkuRatio.put("baseSkuId",baseSkuId);
            // The ratio string is stored as given; nothing here parses or checks it.
            jSkuRatio.put("ratio",ratio);
            IsoneModulesEngine.pskuService.updateSkuRatio(curSkuId, jSkuRatio);
            return MessageHelper.getMessage("0","修改成功");
        }catch (Exception e){
            e.printStackTrace();
            return MessageHelper.getMessage("100","修改出现异常，异常信息为：" + e.getMessage());
        }
    }

    /**
     * Unlike the outerId overload, this path does not look at the base SKU's own ratio, and its
     * failure message omits the exception text.
     */
    public static JSONObject updateSkuRatio(String curSkuId,String baseSkuId,String ratio) throws Exception{

        try {
            String baseProductId = IsoneModulesEngine.pskuService.getProductId(baseSkuId);
            JSONObject jBaseProduct = IsoneModulesEngine.productService.getProduct(baseProductId);
            if (jBaseProduct == null) {
                throw new Exception("基准SKU内部ID为【" + baseSkuId + "】对应的商品不存在");
            }

            List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(baseProductId);
            JSONObject baseSku = SkuUtil.getSkuBySkuId(skus, baseSkuId);

            if (baseSku == null) {
                throw new Exception("基准SKU内部ID为【" + baseSkuId + "】对应的SKU不存在");
            }
            JSONObject jSkuRatio = IsoneModulesEngine.pskuService.getSkuRatio(curSkuId);
            if(jSkuRatio == null){
                jSkuRatio = new JSONObject();
                jSkuRatio.put("curSkuId",curSkuId);
            }
            jSkuRatio.put("baseSkuId", baseSkuId);
            jSkuRatio.put("ratio", ratio);
            IsoneModulesEngine.pskuService.updateSkuRatio(curSkuId, jSkuRatio);
            return MessageHelper.getMessage("0","修改成功");
        }catch (Exception e){
            e.printStackTrace();
            return MessageHelper.getMessage("100","修改出现异常");
        }
    }
    /**
     * Same outerId-to-SKU-id resolution as in SkuRatioGet: both a missing product and a missing
     * SKU throw, so updateSkuRatio reports them as code 100.
     */
    private static String getSkuIdByRealSkuId(String merchantId, String realSkuId) throws Exception{

        String baseProductId = IsoneModulesEngine.pskuService.getProductId(merchantId,realSkuId);

        JSONObject jBaseProduct = IsoneModulesEngine.productService.getProduct(baseProductId);
        if (jBaseProduct == null) {
            throw new Exception("ERP编码为【" + realSkuId + "】对应的商品不存在");
        }

        List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(baseProductId);
        JSONObject baseSku = SkuUtil.getSkuByRealSkuId(skus, realSkuId);

        if (baseSku == null) {
            throw new Exception("ERP编码为【" + realSkuId + "】对应的SKU不存在");
        }
        return baseSku.optString("id");
    }
}
