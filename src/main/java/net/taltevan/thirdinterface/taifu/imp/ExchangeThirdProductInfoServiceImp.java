/*
 * Keeps catalog products in step with products identified by a third-party goods code. Two pigeon
 * sort lists hold that link in both directions: TF_thirdProductList maps code to product id and
 * SC_thirdProductList maps product id back to code. Adding builds product, no-version and price
 * JSON from a parameter string, saves them through the IsoneModulesEngine services and then writes
 * both links; updating and deleting first resolve the product id through the forward list. The
 * add, update and price methods catch, print and log their exceptions with CreateLog; the delete
 * and link methods let them propagate.
 */
package net.taltevan.thirdinterface.taifu.imp;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.dynaattr.DynaAttrUtil;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.functions.product.ProductFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.product.ProductUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.thirdinterface.taifu.CreateLog;
import net.taltevan.thirdinterface.taifu.IExchangeThirdProductInfoService;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ExchangeThirdProductInfoServiceImp implements IExchangeThirdProductInfoService {

    /**
     * Stays null until setPigeon is called, and every method that reads or writes the code links
     * dereferences it, so injection must happen before any of them runs.
     */
    IPigeonEngine pigeon;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    /**
     * Turns the JSON in productparam into a new product plus its no-version values and price. The
     * steps run in a fixed order: check the link, validate columnId, add the product, write
     * no-version values, add the price, then record the link.
     */
    @Override
    public void addThirdProduct(String merchantId, String userId, String productparam, String c_gcode) throws Exception {
        try {
            // A code that already resolves to a product returns at once, so repeated calls for the
            // same code never create a second product.
            String curProductId = getRelationProductId(c_gcode);
            if (StringUtils.isNotBlank(curProductId)) {
                return;
            }
            String productId = IsoneModulesEngine.productService.getNewId();
            JSONObject jProduct = new JSONObject();
            jProduct.put("id", productId);
            jProduct.put("merchantId", merchantId);
            // Malformed productparam text makes this constructor throw, which lands in the catch
            // below and is only logged.
            JSONObject tempProduct = new JSONObject(productparam);
            // A blank columnId is logged and no product is built or added.
            if (StringUtils.isBlank(tempProduct.optString("columnId"))) {
                CreateLog.saveLog("productInfo", "增加商品失败，失败原因：第三方商品编码为"+ c_gcode+ "没有对应的关联商品栏目");
                return;
            }
            jProduct.put("title1", tempProduct.optJSONObject("title1"));
            jProduct.put("columnId", tempProduct.optString("columnId"));
            // A blank brandColumnId falls back to the fixed c_brand_other column with fixed brand
            // and otherBrandName texts. Otherwise only brandColumnId and otherBrandName are
            // copied, and no brand field is set.
            if (StringUtils.isBlank(tempProduct.optString("brandColumnId"))) {
                jProduct.put("brand", "其他");
                jProduct.put("otherBrandName", "其他品牌");
                jProduct.put("brandColumnId", "c_brand_other");
            } else {
                jProduct.put("brandColumnId", tempProduct.optString("brandColumnId"));
                jProduct.put("otherBrandName", tempProduct.optString("otherBrandName"));
            }
            jProduct.put("content", "");
            jProduct.put("sellUnitName", tempProduct.optString("sellUnitName"));
            JSONObject DynaAttrs = tempProduct.optJSONObject("DynaAttrs");
            jProduct.put("DynaAttrs", DynaAttrs);
            jProduct.put("huohao", tempProduct.optString("huohao"));
            // getNoversion can return null here, so an empty object is substituted to let the puts
            // below succeed.
            JSONObject jNoversionValues = ProductUtil.getNoversion(jProduct);
            if(jNoversionValues==null)
                jNoversionValues=new JSONObject();

            String publishState = tempProduct.optString("publishState");
            String validPublishDay = tempProduct.optString("validPublishDay");
            String showDiscount = tempProduct.optString("showDiscount");
            String canBuy = tempProduct.optString("canBuy");
            String showPrice = tempProduct.optString("showPrice");
            String isErpProduct = tempProduct.optString("isErpProduct");
            // Defaulting buyFlow to an empty object means the no-version record always carries a
            // buyFlow entry, even when the caller sends none.
            JSONObject jBuyFlow = tempProduct.optJSONObject("buyFlow");
            if(jBuyFlow==null)
                jBuyFlow=new JSONObject();
            jNoversionValues.put("publishState", publishState);
            jNoversionValues.put("validPublishDay", validPublishDay);
            jNoversionValues.put("showDiscount", showDiscount);
            jNoversionValues.put("canBuy", canBuy);
            jNoversionValues.put("showPrice", showPrice);
            jNoversionValues.put("isErpProduct", isErpProduct);
            jNoversionValues.put("buyFlow", jBuyFlow);
            // The price id is stored on the product as priceId before addProduct runs, and the
            // price record with that id is only added after the product exists.
            String priceId = IsoneModulesEngine.priceService.getNewId();
            JSONObject jPrice = new JSONObject();
            jPrice.put("id", priceId);
            jPrice.put("productId", productId);
            jPrice.put("merchantId", merchantId);
            jProduct.put("priceId", priceId);

            //新增商品
            IsoneModulesEngine.productService.addProduct(jProduct, userId, tempProduct.optString("columnId"), merchantId);
            // The product must exist before its head SKU, no-version values and price are written.
            JSONObject basePriceValue = tempProduct.optJSONObject("basePriceValue");
            JSONArray otherPriceValue = tempProduct.optJSONArray("otherPriceValue");
            // Base and other price values go through separate generatePrice calls, base first,
            // each starting from the previous result. With neither present, jPrice keeps just its
            // id, productId and merchantId.
            if (basePriceValue != null) {
                jPrice = PriceUtil.generatePrice(productId, merchantId, jPrice, basePriceValue, null);
            }
            if (otherPriceValue != null) {
                jPrice = PriceUtil.generatePrice(productId, merchantId, jPrice, null, otherPriceValue);
            }
            // This write follows addProduct and precedes addPrice, so it targets a product id that
            // has already been saved.
            IsoneModulesEngine.productService.getNoVersionObjectService().updateNoVersionObject(productId, jNoversionValues);
            //新增价格
            IsoneModulesEngine.priceService.addPrice(jPrice, userId, merchantId, false);


            // The link is written only after every save above succeeds. If anything throws
            // earlier, no link exists, and a retry with the same code is not stopped by the check
            // at the top.
            relationProductList(c_gcode, productId);
        } catch (Exception ex) {
            ex.printStackTrace();
            CreateLog.saveLog("productInfo", "增加商品失败，失败原因：" + ex.getMessage());
        }
    }

    /**
     * Rewrites the head version of the linked product from the JSON in paramStr. It logs instead
     * of updating when the code has no link or the product cannot be loaded, and finishes by
     * resetting the prices to MemberPrice.
     */
    @Override
    public void updateThirdProduct(String c_gcode, String userId, String merchantId, String paramStr) throws Exception {
        try {
            String productId = getRelationProductId(c_gcode);
            JSONObject JNewProduct = new JSONObject(paramStr);

            if (StringUtils.isNotBlank(productId)) {
                String versionId = "head";
                //先查出当前商品对象
                JSONObject JProduct = ProductFunction.getProduct(productId);
                if (JProduct != null) {
                    //再查出head版本的商品对象
                    JSONObject jVersionProduct = IsoneModulesEngine.productService.getProduct(productId, versionId);
                    //也要取出dynaAttrs放在变量中
                    JSONObject headDynaAttrs = jVersionProduct.optJSONObject("DynaAttrs");
                    JSONObject dynaAttrs = JProduct.optJSONObject("DynaAttrs");

                    //获取商品noversion对象
                    JSONObject jTempNoversion = JProduct.optJSONObject("noversion");
                    // Only the five display and purchase flags are copied; publishState and
                    // validPublishDay from the add path are not put into this object.
                    JSONObject noversionObj = new JSONObject();
                    //在noversion对象中取出值为showDiscount, canBuy, showPrice, isErpProduct, buyFlow的属性
                    String showDiscount = jTempNoversion.optString("showDiscount");
                    String canBuy = jTempNoversion.optString("canBuy");

                    String showPrice = jTempNoversion.optString("showPrice");
                    String isErpProduct = jTempNoversion.optString("isErpProduct");
                    JSONObject jBuyFlow = jTempNoversion.optJSONObject("buyFlow");

                    //将JNewProduct中的attr_tf_10009放到dynaAttrs中attr_tf_10009
                    dynaAttrs.put("attr_tf_10009", JNewProduct.optJSONObject("attr_tf_10009"));

                    //将取出值为showDiscount, canBuy, showPrice, isErpProduct, buyFlow的属性再通过属性名和属性值放到新的noversion对象中
                    noversionObj.put("showDiscount", showDiscount);
                    noversionObj.put("canBuy", canBuy);

                    noversionObj.put("showPrice", showPrice);
                    noversionObj.put("isErpProduct", isErpProduct);
                    if (jBuyFlow != null)
                        noversionObj.put("buyFlow", jBuyFlow);

                    // columnId comes from the stored product and not from paramStr, and the same
                    // value is passed to updateProduct, so an update keeps the product in its
                    // current column.
                    jVersionProduct.put("columnId", JProduct.optString("columnId"));
                    jVersionProduct.put("title1", JNewProduct.optJSONObject("title1"));

                    // Like the add path, a blank brandColumnId becomes c_brand_other. Unlike it,
                    // brand and otherBrandName are not set here.
                    if (StringUtils.isBlank(JNewProduct.optString("brandColumnId"))) {
                        jVersionProduct.put("brandColumnId", "c_brand_other");
                    } else {
                        jVersionProduct.put("brandColumnId", JNewProduct.optString("brandColumnId"));
                    }

                    jVersionProduct.put("content", JProduct.optString("content"));
                    jVersionProduct.put("huohao", JNewProduct.optString("huohao"));
                    jVersionProduct.put("sellUnitName", JNewProduct.optString("sellUnitName"));
                    //将dynaAttrs放到head版本商品对象中
                    jVersionProduct.put("DynaAttrs", dynaAttrs);

                    // Every entry of the merged current attributes is copied onto the head
                    // version's own DynaAttrs object, overwriting keys that both share.
                    Map dynaAttrsMap = dynaAttrs.getObjectMap();
                    for (Iterator it = dynaAttrsMap.entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry entry = (Map.Entry) it.next();
                        String key = (String) entry.getKey();
                        Object value = entry.getValue();
                        headDynaAttrs.put(key, value);
                    }

                    // The attribute template is resolved from the column just set on the head
                    // version, which is the product's existing column.
                    String origProductColumnId = jVersionProduct.optString("columnId");
                    String templateId = IsoneBaseEngine.columnService.getAttrTemplateId(origProductColumnId);
                    JSONObject jTemplate = DynaAttrUtil.getCompleteAttrTemplate(templateId);


                    //修改商品
                    IsoneModulesEngine.productService.updateProduct(productId, versionId, jVersionProduct, userId, JProduct.optString("columnId"), merchantId);
                    //修改无版本属性
                    IsoneModulesEngine.productService.batchUpdateNoVersionValues(productId, noversionObj);

                    // Related images are generated only when a template is found, and only after
                    // the product and its no-version values have been saved.
                    if (jTemplate != null) {
                        //生成个性化商品属性的所有图片
                        IsoneBaseEngine.prelatedFileService.generateRelatedImages(jVersionProduct);
                        IsoneBaseEngine.prelatedFileService.generateRelatedImages(jVersionProduct, jTemplate);
                    }
                    //取出浮点数
                    Double doubleMemberPrice = JNewProduct.optDouble("MemberPrice");
                    String modifyPrice = String.valueOf(PriceUtil.multiply100(doubleMemberPrice));
                    String priceId = JProduct.optString("priceId");
                    updateProductPrice(productId, priceId, modifyPrice, userId, merchantId);
                } else {
                    CreateLog.saveLog("productInfo", "修改商品失败，失败原因：第三方商品编码为"+ c_gcode+ "没有对应的商品");
                }
            } else {
                CreateLog.saveLog("productInfo", "修改商品失败，失败原因：第三方商品编码为"+ c_gcode+ "没有对应的商品id");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            CreateLog.saveLog("productInfo", "增加商品失败，失败原因：" + ex.getMessage());
        }
    }

    /**
     * Sets unitPrice to modifyPrice on the first market price value and the first member price
     * value of the product's head SKU. It then saves the price and queues the product for
     * reindexing.
     */
    @Override
    public void updateProductPrice(String productId, String priceId, String modifyPrice, String userId, String merchantId) throws Exception {
        try {
            List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
            // skuId stays empty when no SKU has isHead "true"; when several do, the last one in
            // the list wins.
            String skuId = "";
            for (int i = 0; i < skus.size(); i++) {
                JSONObject JSku = skus.get(i);
                String isHead = JSku.optString("isHead");
                if (StringUtils.isNotBlank(isHead) && isHead.equals("true")) {
                    skuId = JSku.optString("id");
                }
            }
            JSONArray entityPrices = new JSONArray();
            JSONObject jPrice = IsoneModulesEngine.priceService.getPrice(priceId);
            //市场价
            JSONArray jMarkPriceValueArray = PriceUtil.getPriceValues(jPrice, skuId, "entitytype_other", "entity_marketPrice");
            //会员价
            JSONArray jMemberPriceValueArray = PriceUtil.getPriceValues(jPrice, skuId, "entitytype_usergroup", "c_101");

            // optJSONObject(0) yields null for an empty array. That null is stored in the array
            // and then skipped below, because its priceValueId reads as blank.
            entityPrices.put(jMarkPriceValueArray.optJSONObject(0));
            entityPrices.put(jMemberPriceValueArray.optJSONObject(0));

            for (int i = 0; i < entityPrices.length(); i++) {
                JSONObject entityPrice = entityPrices.optJSONObject(i);
                String priceValueId = entityPrice == null ? "" : entityPrice.optString("priceValueId");
                if (StringUtils.isBlank(priceValueId)) {
                } else {
                    String entityTypeId = entityPrice.optString("entityTypeId");
                    String entityId = entityPrice.optString("entityId");
                    String pskuId = entityPrice.optString("skuId");
                    JSONObject priceValue = new JSONObject();
                    // The replacement keeps every field of the existing value except unitPrice.
                    // Its skuId is taken from that value, while updatePriceValue below is keyed by
                    // the head skuId.
                    priceValue.put("skuId", pskuId);
                    priceValue.put("entityTypeId", entityTypeId);
                    priceValue.put("entityId", entityId);
                    priceValue.put("direction", entityPrice.optString("direction"));
                    priceValue.put("payable", entityPrice.optString("payable"));
                    priceValue.put("unitPrice", modifyPrice);
                    priceValue.put("beginDateTime", entityPrice.optString("beginDateTime"));
                    priceValue.put("endDateTime", entityPrice.optString("endDateTime"));
                    priceValue.put("isSpecialPrice", entityPrice.optString("isSpecialPrice"));
                    priceValue.put("moneyTypeId", entityPrice.optString("moneyTypeId"));

                    //获取当前价格取出当前价格值
                    JSONArray tempEntityPrices = PriceUtil.getPriceValues(jPrice, pskuId, entityTypeId, entityId);
                    if (tempEntityPrices != null) {
                        for (int j = 0; j < tempEntityPrices.length(); j++) {
                            JSONObject tempEntityPrice = tempEntityPrices.optJSONObject(j);
                            // The entry being replaced is skipped so that it is not compared with
                            // its own replacement.
                            if (priceValueId.equals(tempEntityPrice.optString("priceValueId"))) {
                            } else {
                                boolean isExist = PriceUtil.comparePriceValue(priceValue, tempEntityPrice);
                                if (isExist) {
                                    // A match with any other value for the same SKU and entity
                                    // returns from the whole method. Nothing is saved, including a
                                    // value already changed earlier in this loop, and no index
                                    // update is queued.
                                    return;
                                }
                            }
                        }
                    }
                    PriceUtil.updatePriceValue(jPrice, priceValue, skuId, entityTypeId, entityId, priceValueId);
                }
            }
            //更新价格
            IsoneModulesEngine.priceService.updatePrice(priceId, jPrice, userId, merchantId, false);
            // The timestamp uses a 14-digit yyyyMMddHHmmss form and becomes the queue key for the
            // timed specialUpdateProductIndex entry. addIndexingQue queues the product separately.
            String nowyyyyMMddHHmmss = DateUtil.getStringDate(System.currentTimeMillis(), "yyyyMMddHHmmss");
            //计时更新商品索引
            IsoneModulesEngine.dateQueueService.addQueue("specialUpdateProductIndex", nowyyyyMMddHHmmss, productId);
            IsoneModulesEngine.productService.addIndexingQue(productId);
        } catch (Exception ex) {
            ex.printStackTrace();
            CreateLog.saveLog("productInfo", "修改商品价格，失败原因：商品id" + productId + "修改商品价格异常" + ex.getMessage());
        }
    }

    /**
     * Deletes only when the code resolves to a product id and columnId is non-blank. The links are
     * removed only when deleteProduct reports state "0", so after any other state the code still
     * resolves to the product.
     */
    @Override
    public void deleteThirdProduct(String c_gcode, String userId, String columnId, String merchantId) throws Exception {
        String productId = getRelationProductId(c_gcode);
        if (StringUtils.isNotBlank(productId) && StringUtils.isNotBlank(columnId)) {
            JSONObject doResult= IsoneModulesEngine.productService.deleteProduct(productId, userId, columnId, merchantId);
            if(doResult.optString("state").equals("0")){
                deleteRelationProductId(c_gcode, productId);
            }

        }
    }

    /**
     * Returns the pigeon flex object content stored under the given code, unchanged.
     */
    @Override
    public String getColumnIdByThirdCode(String c_ccode) throws Exception {
        return pigeon.getFlexObjectFactory().getContent(c_ccode);
    }

    /**
     * Forward lookup in TF_thirdProductList. It returns an empty string rather than null when the
     * code has no entry, which is why callers test the result with isNotBlank.
     */
    @Override
    public String getRelationProductId(String c_gcode) throws Exception {
        ISortList iSortList = pigeon.getListFactory().getList("TF_thirdProductList", true);
        String productId = "";
        SortListObject productSortObject = iSortList.getSortListObject(c_gcode);
        if (productSortObject != null) {
            productId = productSortObject.getObjid();
        }
        return productId;
    }

    /**
     * Writes the forward entry (code to product id) first and then the reverse entry (product id
     * to code). No existing entry is checked, and a failure between the two adds leaves only the
     * forward link.
     */
    @Override
    public void relationProductList(String c_gcode, String productId) throws Exception {
        ISortList iSortList = pigeon.getListFactory().getList("TF_thirdProductList", true);
        SortListObject sortListObject = new SortListObject();
        sortListObject.setKey(c_gcode);
        sortListObject.setObjid(productId);
        iSortList.add(sortListObject);


        ISortList iSortList_SC = pigeon.getListFactory().getList("SC_thirdProductList", true);
        SortListObject sortListObject_SC = new SortListObject();
        sortListObject_SC.setKey(productId);
        sortListObject_SC.setObjid(c_gcode);
        iSortList_SC.add(sortListObject_SC);


    }

    /**
     * Each list entry is deleted only if it is found, so a missing entry in either list is simply
     * skipped.
     */
    @Override
    public void deleteRelationProductId(String c_gcode, String productId) throws Exception {
        ISortList iSortList = pigeon.getListFactory().getList("TF_thirdProductList", true);

        SortListObject productSortObject = iSortList.getSortListObject(c_gcode);
        if (productSortObject != null) {
            iSortList.delete(productSortObject);
        }

        ISortList iSortList_SC = pigeon.getListFactory().getList("SC_thirdProductList", true);

        SortListObject productSortObject_SC = iSortList_SC.getSortListObject(productId);
        if (productSortObject_SC != null) {
            iSortList_SC.delete(productSortObject_SC);
        }


    }

    /**
     * Reverse lookup in SC_thirdProductList, returning an empty string when the product id has no
     * entry.
     */
    @Override
    public String getRelationProductCode(String productId) throws Exception {
        ISortList iSortList = pigeon.getListFactory().getList("SC_thirdProductList", true);
        String c_gcode = "";
        SortListObject productSortObject = iSortList.getSortListObject(productId);
        if (productSortObject != null) {
            c_gcode = productSortObject.getObjid();
        }
        return c_gcode;
    }


    /**
     * Maps a count to a publish flag: any positive number, for example 3, gives "1", while 0 or a
     * negative number such as -2 gives "0".
     */
    @Override
    public void noversionUpdatePublishState(String objId, int number, String userId) throws Exception {
        String publishState = "0";
        if (number > 0) {
            publishState = "1";
        } else {
            publishState = "0";
        }
        //修改无版本商品
        IsoneModulesEngine.productService.noversionUpdatePublishState(objId, publishState, userId);
    }

}
