/*
 * Imports SKUs for an existing product from a JSON payload sent by an outside ERP, and keeps a
 * two-way mapping between ERP barcodes and local SKU ids in two sorted lists. addThirdSku first
 * rejects a missing product or a barcode already mapped for the product's merchant. It then checks
 * all incoming skuIds together before saving any, so one duplicate stops the whole batch; each
 * failure is logged and returned from rather than thrown. relationSKUList writes both list
 * entries, deleteRelationSkuList removes them, and getThirdRealSKUId and getSkuId each read one
 * direction.
 */
package net.taltevan.thirdinterface.taifu.imp;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.price.SkuCheckUtil;
import net.taltevan.isone.modules.product.tools.ProductCustomStandardValueUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.thirdinterface.taifu.CreateLog;
import net.taltevan.thirdinterface.taifu.IExchangeThirdSKUService;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ExchangeThirdSKUServiceImp implements IExchangeThirdSKUService{
    /**
     * Must be set through setPigeon before any method that reads the lists or saves product
     * content runs.
     */
    IPigeonEngine pigeon;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    @Override
    public void addThirdSku(String param, String productId, String c_barcode) throws Exception {
        //验证返回的是否重复的sku数据
        JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
        // A missing product is only logged, so the caller gets no exception and cannot tell this
        // from success.
        if (jProduct == null){
            CreateLog.saveLog("skuInfo","操作失败，"+c_barcode+"商品Id："+productId+"不存在");
            return;
        }
        String productMerchantId = jProduct.optString("merchantId");
        // The lookup is scoped to the product's merchant, and a found object only counts as a
        // duplicate when its skuId is non-blank.
        JSONObject jsonObject = IsoneModulesEngine.pskuService.getRealSkuId2ProductIdObject(productMerchantId, c_barcode);
        if (jsonObject != null) {
            //此托管平台的ERP编码已存在。
            String curSkuId = jsonObject.optString("skuId");
            if (StringUtils.isNotBlank(curSkuId)){
                CreateLog.saveLog("skuInfo","操作失败，"+c_barcode+"已存在,商品Id："+productId);
                return;
            }
        }
//        productData : {
//            skuAttrs : [{ sku : { skuId : "1234242", attrs : { 颜色 : "紫色",尺码："38"}}}],
//        }
        System.out.println(param);
        // Expects the shape in the comment above, and each skuAttrs entry must hold a "sku"
        // object. A payload without skuAttrs adds nothing.
        JSONObject jValue = new JSONObject(param);
        JSONArray skuAttrs = jValue.optJSONArray("skuAttrs");
        if (skuAttrs != null) {
            //检验是否重复或者被占用
            JSONArray newRealSkus = new JSONArray();
            for (int i = 0; i < skuAttrs.length(); i++) {
                JSONObject jSkuValue = skuAttrs.optJSONObject(i);
                JSONObject jSku = jSkuValue.optJSONObject("sku");
                String realSkuId = jSku.optString("skuId");
                // Blank skuIds are left out of the duplicate check, but the second loop still
                // saves them with an empty skuId.
                if (StringUtils.isNotBlank(realSkuId)) {
                    JSONObject jRealSku = new JSONObject();
                    jRealSku.put("realSkuId", realSkuId);
                    newRealSkus.put(jRealSku);
                }
            }
            JSONObject jCheck = SkuCheckUtil.checkRealSkuIdForAdd(productMerchantId, newRealSkus);
            String state = jCheck.optString("state");
            // Any state other than "ok" aborts before the first SKU is written, so a batch is
            // never half-saved by this check.
            if (!state.equals("ok")) {
                String errorMsg = SkuCheckUtil.getErrorMessage(jCheck);
                CreateLog.saveLog("skuInfo", "操作失败，以下ERP编码出现重复或者被占用：" + errorMsg+",商品Id：" + productId);
                return;
            }
            //保存sku
            for (int i = 0; i < skuAttrs.length(); i++) {
                JSONObject jSkuValue = skuAttrs.optJSONObject(i);
                JSONObject jSku = jSkuValue.optJSONObject("sku");
                JSONObject attrValues = jSku.optJSONObject("attrs");
                String realSkuId = jSku.optString("skuId");

                String isShow = jSkuValue.optString("isShow");
                String inheritDefault = jSkuValue.optString("inheritDefault");

                // The key is read as "SellableCount" with a capital S. A missing key gives 0.
                int sellableCount = jSkuValue.optInt("SellableCount");
                JSONObject newSku = new JSONObject();
                newSku.put("skuId", realSkuId);
                newSku.put("attrs", attrValues);
                newSku.put("inheritDefault", inheritDefault);
                newSku.put("isShow", isShow);
                newSku.put("inventoryMode", "1");
                // An attrs object with no entries marks the SKU as the head SKU.
                if (attrValues.getObjectMap().size() == 0) {
                    newSku.put("isHead", true);
                }
                // The ERP's values are not in the standard value library: like a SKU added by names, they become the
                // product's own standard values, which the SKU then points at.
                JSONObject jSkuInfo = new JSONObject().put("attrs", attrValues).put("customStandardValues", new JSONObject(attrValues.toString()));
                // jProduct is shared across iterations, so values added for one SKU are already
                // present for the next. The product is re-saved only when the util reports a
                // change.
                if (ProductCustomStandardValueUtil.autoAddCustomStandardValues(jProduct, jSkuInfo)) {
                    pigeon.getFlexObjectFactory().saveContent(jProduct.optString("id"), jProduct.toString());
                }
                //添加sku
                String skuId = IsoneModulesEngine.pskuService.addSku(productId, newSku);
                //更新库存数量
                IsoneModulesEngine.pskuService.setSellableCount(productId, skuId, sellableCount);
            }
        }
    }
    @Override
    public String getThirdAttrs(String c_gs_id,String c_gs_value) throws Exception{
        // If either argument is blank, the result is "". Otherwise, with "1,2" and "a,b" the loop
        // yields '1':'a','2':'b'. The values list needs at least as many entries as the ids list,
        // and extra values are ignored.
        if (StringUtils.isNotBlank(c_gs_id) && StringUtils.isNotBlank(c_gs_value)){
            StringBuffer attrs = new StringBuffer();
            String[] attrIds = c_gs_id.split(",");
            String[] attrValueIds = c_gs_value.split(",");

            for(int i=0;i< attrIds.length;i++){
                //直接由单引号替代
                attrs.append("'" + attrIds[i] + "':'"+attrValueIds[i]+"'");
                if (i != attrIds.length -1){
                    attrs.append(",");
                }
            }
            return attrs.toString();
        }else{
            return "";
        }

    }
    @Override
    public String getThirdRealSKUId(String skuId) throws Exception{
        String realSkuId = "";
        // The TF list is keyed by local skuId and holds the barcode as objid. An unknown skuId
        // returns "".
        ISortList iSortList = pigeon.getListFactory().getList("TF_thirdProductSKUList",true);
        SortListObject sortListObject = iSortList.getSortListObject(skuId);
        if(sortListObject!=null){
            realSkuId = sortListObject.getObjid();
        }
        return realSkuId;
    }


    //关联起商品关系
    @Override
    public void relationSKUList(String c_barcode, String skuId) throws Exception{
        // The two lists mirror each other: TF maps skuId to barcode and SC maps barcode to skuId.
        // Both must be written for lookups in both directions to work.
        ISortList iSortList = pigeon.getListFactory().getList("TF_thirdProductSKUList",true);
        SortListObject sortListObject = new SortListObject();
        sortListObject.setKey(skuId);//sku Id
        sortListObject.setObjid(c_barcode);//商品条形码
        iSortList.add(sortListObject);

        //根据接口文件中的产品编码获取
        ISortList iSortList_SC = pigeon.getListFactory().getList("SC_thirdProductSKUList",true);
        SortListObject sortListObject_SC = new SortListObject();
        sortListObject_SC.setKey(c_barcode);
        sortListObject_SC.setObjid(skuId);
        iSortList_SC.add(sortListObject_SC);
    }

    @Override
    public void deleteRelationSkuList(String c_barcode, String skuId) throws Exception{
        // Each list is cleaned independently, so an entry missing from one list does not stop
        // removal from the other.
        ISortList iSortList_TF = pigeon.getListFactory().getList("TF_thirdProductSKUList",true);
        SortListObject sortListObject_TF = iSortList_TF.getSortListObject(skuId);
        if(sortListObject_TF!=null){
            iSortList_TF.delete(sortListObject_TF);
        }

        //根据接口文件中的产品编码获取
        ISortList iSortList_SC = pigeon.getListFactory().getList("SC_thirdProductSKUList",true);
        SortListObject sortListObject_SC = iSortList_SC.getSortListObject(c_barcode);
        if(sortListObject_SC!=null){
            iSortList_SC.delete(sortListObject_SC);
        }
    }
    @Override
    public String getSkuId(String skuCode) throws Exception{
        String realSkuId = "";
        // This is the reverse lookup through the SC list: the barcode is the key and the local
        // skuId is returned, or "" when there is no entry.
        ISortList iSortList = pigeon.getListFactory().getList("SC_thirdProductSKUList",true);
        SortListObject sortListObject = iSortList.getSortListObject(skuCode);
        if(sortListObject!=null){
            realSkuId = sortListObject.getObjid();
        }
        return realSkuId;
    }
}
