/*
 * Copies product and price data from an ERP feed into the platform's product, SKU and price
 * services. Per-merchant, per-type keys in the pigeon flex-object store hold the last ERP record
 * id, so each fetch through getAngJieERPBasicsInfo can resume after it. New ERP products are
 * created with a head SKU, and existing ones are merged with incoming fields. Prices are then
 * created or updated for the product's head SKU, and each priced product id is recorded once in
 * the "angjie_priceList" sorted list. Most methods catch their own exceptions and only print or
 * log them, so callers are not told about a failure.
 */
package net.taltevan.thirdinterface.angjie.impl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.dynaattr.DynaAttrUtil;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.functions.product.ProductFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.price.SkuUtil;
import net.taltevan.isone.modules.product.ProductUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.thirdinterface.angjie.common.AngJiePriceUtil;
import net.taltevan.thirdinterface.angjie.common.AngJieProductUtil;
import net.taltevan.thirdinterface.angjie.common.CreateLog;
import net.taltevan.thirdinterface.angjie.service.IOperateAngJieBasicInfoService;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class OperateAngJieBasicInfoServiceImpl implements IOperateAngJieBasicInfoService {

    /**
     * Injected through setPigeon and used by saveMaxInfoId, getMaxInfoId and relationInfo, so it
     * must be set before those run. addOrUpdateAngJieProductPrice writes the product index through
     * StaticPigeonEngine.pigeon instead of this field.
     */
    IPigeonEngine pigeon;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    /*
        * 设置type最大Id的KEY值
        * @Return String maxinfotypeid
        *
        * */
    @Override
    public String setMaxInfoTypeId(String type, String merchantId) throws Exception {
        // Only builds the key and touches no storage; for example type "product" and merchant
        // "m_1" give "m_1_product_MaxId".
        return merchantId + "_" + type + "_MaxId";
    }

    /*
     * 保存MaxId内容值
     *
     * */
    @Override
    public void saveMaxInfoId(String maxInfotypeId, String value) throws Exception {
        // Overwrites whatever is stored under the key; getMaxInfoId parses the value back as an
        // int, so it should be a decimal integer string.
        pigeon.getFlexObjectFactory().saveContent(maxInfotypeId, value);
    }

    /*
     * 获得type类型MaxId的值，取不到时返回0
     *
     * */
    @Override
    public int getMaxInfoId(String maxInfotypeId) throws Exception {
        try {
            String maxIdStr = pigeon.getFlexObjectFactory().getContent(maxInfotypeId);
            // A missing or blank value counts as no records fetched yet, so the caller starts from
            // id 0.
            if (StringUtils.isBlank(maxIdStr)) {
                return 0;
            }
            // "1250" gives 1250; a non-numeric or out-of-int-range value throws
            // NumberFormatException, which the catch below also turns into 0, so 0 means both
            // "nothing stored" and "unreadable".
            return Integer.parseInt(maxIdStr);
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    /*
  * 调用ERP服务并返回相关信息
  * @Return JSONObject
  * @param type        获取数据的类型
  * @param nLastId     上一次获取的信息ID值
  * @param nGetCount   获取信息总数(条)
  * @param nGetMaxId   商家是否要获取最大ID的信息
  *
  * */
    @Override
    public JSONObject getAngJieERPBasicsInfo(String type, int nLastId, int nGetCount, int nGetMaxId) throws Exception {
        try {
            // The delegated service returns the reply as a string, which is parsed here; a reply
            // that is not a JSON object makes the constructor throw.
            String resultProductStr = IsoneModulesEngine.angJieBasicInfoService.getAngJieBasicsInfo(type, nLastId, nGetCount, nGetMaxId);
            return new JSONObject(resultProductStr);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any call or parse failure returns null instead of throwing, so callers must check
            // for null before reading the result.
            return null;
        }
    }

    /*
     * 新增单个商品相关信息
     * @param JSONObject tempProduct     商品信息对象
     *
     * */
    @Override
    public void addAngJieProduct(JSONObject tempProduct) throws Exception {
        // Builds a fresh product object from one ERP record; all platform-side ids are allocated
        // here rather than taken from the record.
        JSONObject jProduct = new JSONObject();
        try {
            // The id is allocated before addProduct so that the non-version update and the head
            // SKU below can refer to the same product.
            String productId = IsoneModulesEngine.productService.getNewId();
            jProduct.put("id", productId);
            jProduct.put("merchantId", tempProduct.optString("merchantId"));
            // The record's "title" must be a JSON object string; anything else makes the
            // constructor throw, and the catch below logs it before the product is added.
            jProduct.put("title1", new JSONObject(tempProduct.optString("title")));
            // New ERP products always go into column "c_10000" with the catch-all "other" brand,
            // whatever the record says.
            jProduct.put("columnId", "c_10000");
            jProduct.put("brand", "其他");
            jProduct.put("otherBrandName", "其他品牌");
            jProduct.put("brandColumnId", "c_brand_other");
            jProduct.put("content", tempProduct.optString("content"));
            jProduct.put("sellUnitName", tempProduct.optString("sellUnitName"));
            JSONObject DynaAttrs = tempProduct.optJSONObject("DynaAttrs");
            jProduct.put("DynaAttrs", DynaAttrs);
            jProduct.put("huohao", tempProduct.optString("huohao"));     //把料号也存进去
            // May return null, in which case the flags below start from an empty object.
            JSONObject jNoversionValues = ProductUtil.getNoversion(jProduct);
            if (jNoversionValues == null) {
                jNoversionValues = new JSONObject();
            }
            // Every product created here starts with publish state "0" and valid publish day "-1";
            // these are fixed values, not read from the record.
            String publishState = "0";
            String validPublishDay = "-1";
            // optString returns "" for a missing key, so absent flags are stored as empty strings,
            // not left out.
            String showDiscount = tempProduct.optString("showDiscount");
            String canBuy = tempProduct.optString("canBuy");
            String showPrice = tempProduct.optString("showPrice");
            String isErpProduct = tempProduct.optString("isErpProduct");
            JSONObject jBuyFlow = tempProduct.optJSONObject("buyFlow");
            if (jBuyFlow == null) {
                jBuyFlow = new JSONObject();
            }
            jNoversionValues.put("publishState", publishState);
            jNoversionValues.put("validPublishDay", validPublishDay);
            jNoversionValues.put("showDiscount", showDiscount);
            jNoversionValues.put("canBuy", canBuy);
            jNoversionValues.put("showPrice", showPrice);
            jNoversionValues.put("isErpProduct", isErpProduct);
            jNoversionValues.put("buyFlow", jBuyFlow);
            // The product must exist before its non-version values and SKU are written, which is
            // why this call comes first.
            IsoneModulesEngine.productService.addProduct(jProduct, "u_0", "c_10000", tempProduct.optString("merchantId"));  // 生成商品
            IsoneModulesEngine.productService.getNoVersionObjectService().updateNoVersionObject(productId, jNoversionValues);  //  更新非版本参数列表
            JSONObject headSku = new JSONObject();
            // The ERP SKU id goes into the head SKU's "skuId" field; the platform's own SKU id is
            // what addSku returns.
            headSku.put("skuId", tempProduct.optString("ERPSkuId"));
            headSku.put("inheritDefault", "1");
            headSku.put("isShow", "1");
            headSku.put("isHead", true);
            headSku.put("inventoryMode", "default");
            String skuId = IsoneModulesEngine.pskuService.addSku(productId, headSku);
            // Every new product gets a fixed sellable count of 100 on its head SKU.
            IsoneModulesEngine.pskuService.setSellableCount(productId, skuId, 100);
            CreateLog.saveLog("getAngJieProductInfo", "增加商品成功" + tempProduct.optString("ERPSkuId"));
        } catch (Exception ex) {
            // The failure is printed and logged but not rethrown, so the caller cannot tell that
            // the product was not created.
            ex.printStackTrace();
            CreateLog.saveLog("getAngJieProductInfo", "系统异常，异常信息为：" + ex.getMessage());
        }
    }

    @Override
    public void updateAngJieProduct(JSONObject JNewProduct, String productId) throws Exception {
        // Merges an incoming ERP record into an existing product's head version, keeping most
        // values already on the platform.
        try {
            if (StringUtils.isNotBlank(productId)) {
                String versionId = "head";
                // This lookup supplies the stored column, brand, content, unit and non-version
                // flags, while productService supplies the editable head version that is written
                // back.
                JSONObject JProduct = ProductFunction.getProduct(productId);
                if (JProduct != null) {
                    JSONObject jVersionProduct = IsoneModulesEngine.productService.getProduct(productId, versionId);
                    JSONObject headDynaAttrs = jVersionProduct.optJSONObject("DynaAttrs");
                    if (headDynaAttrs == null) {
                        headDynaAttrs = new JSONObject();
                    }
                    JSONObject newdynaAttrs = JNewProduct.optJSONObject("DynaAttrs");
                    JSONObject oldDynaAttrs = JProduct.optJSONObject("DynaAttrs");
                    // Incoming dynamic attributes are merged over the stored ones; a product with
                    // none stored starts from an empty object.
                    JSONObject dynaAttrs = AngJieProductUtil.fillDynaAttrs(oldDynaAttrs == null ? new JSONObject() : oldDynaAttrs, newdynaAttrs);
                    JSONObject jTempNoversion = JProduct.optJSONObject("noversion");
                    JSONObject noversionObj = new JSONObject();
                    // The non-version flags are copied from the stored product, not from the
                    // incoming record, so an ERP update never changes them.
                    String showDiscount = jTempNoversion.optString("showDiscount");
                    String canBuy = jTempNoversion.optString("canBuy");
                    String showPrice = jTempNoversion.optString("showPrice");
                    String isErpProduct = jTempNoversion.optString("isErpProduct");
                    JSONObject jBuyFlow = jTempNoversion.optJSONObject("buyFlow");
                    noversionObj.put("showDiscount", showDiscount);
                    noversionObj.put("canBuy", canBuy);
                    noversionObj.put("showPrice", showPrice);
                    noversionObj.put("isErpProduct", isErpProduct);
                    if (jBuyFlow != null) {
                        noversionObj.put("buyFlow", jBuyFlow);
                    }
                    // Column, brand column, content and sell unit come from the stored product;
                    // only the part number, attributes and possibly the title come from the ERP
                    // record.
                    jVersionProduct.put("columnId", JProduct.optString("columnId"));
                    JSONObject jTitle = jVersionProduct.optJSONObject("title1");
                    String titleValue = "";
                    if (jTitle != null) {
                        titleValue = jTitle.optString("value");
                    }
                    // A stored title whose "value" is blank, such as {"value":""}, is treated as
                    // missing and replaced by the ERP title string, which must parse as a JSON
                    // object.
                    if (StringUtils.isNotBlank(titleValue)) {   //以前有值的话不做更改
                        jVersionProduct.put("title1", jTitle);
                    } else {
                        jVersionProduct.put("title1", new JSONObject(JNewProduct.optString("title")));   //如果取不到平台里面的值，取接口传过来的值
                    }
                    jVersionProduct.put("brandColumnId", JProduct.optString("brandColumnId"));
                    jVersionProduct.put("content", JProduct.optString("content"));
                    jVersionProduct.put("huohao", JNewProduct.optString("huohao"));   //更新料号
                    jVersionProduct.put("sellUnitName", JProduct.optString("sellUnitName"));
                    jVersionProduct.put("DynaAttrs", dynaAttrs);
                    Map dynaAttrsMap = dynaAttrs.getObjectMap();
                    Iterator it = dynaAttrsMap.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry entry = (Map.Entry) it.next();
                        String key = (String) entry.getKey();
                        Object value = entry.getValue();
                        headDynaAttrs.put(key, value);
                    }
                    // This is the column copied from the stored product above, so the template
                    // follows the product's current column.
                    String origProductColumnId = jVersionProduct.optString("columnId");
                    String templateId = IsoneBaseEngine.columnService.getAttrTemplateId(origProductColumnId);
                    JSONObject jTemplate = DynaAttrUtil.getCompleteAttrTemplate(templateId);
                    // Writes the merged data into the "head" version under the stored column and
                    // merchant.
                    IsoneModulesEngine.productService.updateProduct(productId, versionId, jVersionProduct, "u_0", JProduct.optString("columnId"), JProduct.optString("merchantId"));
                    IsoneModulesEngine.productService.batchUpdateNoVersionValues(productId, noversionObj);
                    // Related images are regenerated only when the column has an attribute
                    // template.
                    if (jTemplate != null) {
                        IsoneBaseEngine.prelatedFileService.generateRelatedImages(jVersionProduct);
                        IsoneBaseEngine.prelatedFileService.generateRelatedImages(jVersionProduct, jTemplate);
                    }
                } else {
                    CreateLog.saveLog("getAngJieProductInfo", "商品Id为：" + productId + "，skuId为：" + JNewProduct.optString("skuId") + "，该商品对象不存在");
                }
            } else {
                CreateLog.saveLog("getAngJieProductInfo", "商品Id为空");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            CreateLog.saveLog("getAngJieProductInfo", "系统异常，异常信息为：" + ex.getMessage());
        }
    }

    /**
     * 添加或更新商品价格信息
     *
     * @param priceInfo 价格信息
     * @param productId 商品id
     */
    @Override
    public void addOrUpdateAngJieProductPrice(JSONObject priceInfo, String productId) throws Exception {
        try {
            // Reads the product index object, whose "priceId" decides below whether a price is
            // created or updated.
            JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
            if (jProduct != null) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                String merchantId = jProduct.optString("merchantId");
                JSONObject jPrice = null;
                String priceId = jProduct.optString("priceId");  //取商品索引里面的priceId
                JSONObject basePriceValue = priceInfo.optJSONObject("basePriceValue");
                List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
                String skuId = "";
                // The head SKU is reused when present; otherwise one is created so the price
                // always has a SKU to attach to.
                JSONObject headSku = SkuUtil.getHeadSku(skus);
                if (headSku == null) {
                    headSku = new JSONObject();
                    headSku.put("isHead", true);
                    headSku.put("inheritDefault", "1");
                    headSku.put("isShow", "1");
                    headSku.put("inventoryMode", "default");
                    // The ERP SKU id is set only when the record carries a non-blank one.
                    if (StringUtils.isNotBlank(priceInfo.optString("skuId"))) {
                        headSku.put("skuId", priceInfo.optString("skuId"));
                    }
                    skuId = IsoneModulesEngine.pskuService.addSku(productId, headSku);
                } else {
                    skuId = headSku.optString("id");
                    if (StringUtils.isNotBlank(priceInfo.optString("skuId"))) {
                        String oldRealSkuId = headSku.optString("skuId");
                        // The old ERP SKU id is handed to resetRealSkuId2ProductId before the head
                        // SKU is overwritten, so that call still sees the old value.
                        if (!oldRealSkuId.equals(priceInfo.optString("skuId"))) {
                            IsoneModulesEngine.pskuService.resetRealSkuId2ProductId(merchantId, productId, oldRealSkuId);
                        }
                        headSku.put("skuId", priceInfo.optString("skuId"));
                    }
                    IsoneModulesEngine.pskuService.updateSku(productId, skuId, headSku);
                }
                // A product without a priceId gets a new price record; otherwise the existing one
                // is updated.
                if (StringUtils.isBlank(priceId)) {
                    priceId = IsoneModulesEngine.priceService.getNewId();
                    jPrice = new JSONObject();
                    jPrice.put("id", priceId);
                    jPrice.put("productId", productId);
                    jPrice.put("merchantId", merchantId);
                    // The new priceId is saved into the product index under productId + "_hd" (for
                    // example "p_1_hd") right away, before the price record is stored.
                    jProduct.put("priceId", priceId);
                    StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(productId + "_hd", jProduct.toString()); //更新商品索引信息
                    if (basePriceValue != null) {
                        jPrice = AngJiePriceUtil.generatePrice(productId, merchantId, jPrice, basePriceValue, skuId);
                        String specialPirce = priceInfo.optString("specialPrice");
                        // A special price is applied only when the field is non-blank and its
                        // optLong value is above zero.
                        if (StringUtils.isNotBlank(specialPirce) && priceInfo.optLong("specialPrice") > 0) {
                            Date begDate = null;
                            Date spEndDate = null;
                            String specialBegTime = priceInfo.optString("specialBeginTime");
                            String specialEndTime = priceInfo.optString("specialEndTime");
                            if (StringUtils.isNotBlank(specialBegTime)) {
                                // Dates must match yyyy-MM-dd; a ParseException reaches the outer
                                // catch and ends the method without saving the price or queuing
                                // indexing.
                                begDate = formatter.parse(specialBegTime);
                            } else {
                                begDate = new Date();
                            }
                            if (StringUtils.isNotBlank(specialEndTime)) {
                                spEndDate = formatter.parse(specialEndTime);
                            }
                            // Scaled by 100, so a special price of 12.5 is stored as a unit price
                            // of 1250.0.
                            double dSpecialPrice = priceInfo.optDouble("specialPrice") * 100;
                            JSONObject priceValue = new JSONObject();
                            priceValue.put("skuId", skuId);
                            priceValue.put("entityTypeId", "entitytype_usergroup");
                            priceValue.put("entityId", "c_101");
                            priceValue.put("unitPrice", dSpecialPrice);
                            priceValue.put("moneyTypeId", "moneytype_RMB");
                            priceValue.put("direction", "0");
                            priceValue.put("isSpecialPrice", "Y");
                            priceValue.put("payable", "Y");
                            priceValue.put("beginDateTime", begDate.getTime()); // 特价开始时间和期限
                            if (spEndDate != null) {
                                priceValue.put("endDateTime", spEndDate.getTime());
                            }
                            priceValue.put("limitCount", "100"); // 可售数量限制
                            // Attaches the special price to the head SKU for user group "c_101",
                            // with a fixed sellable limit of "100".
                            jPrice = PriceUtil.setPriceValue(jPrice, priceValue, skuId, "entitytype_usergroup", "c_101");
                            // The product is queued for re-indexing at the begin time and, when one
                            // is set, the end time of the special price, so the index changes when
                            // the special price starts and again when it stops.
                            if (PriceUtil.isSpecial(priceValue)) {
                                long beginDate = priceValue.optLong("beginDateTime");
                                // optLong returns 0 when no end date was set, so only the begin
                                // date is queued in that case.
                                long endDate = priceValue.optLong("endDateTime");
                                String formatBeginDate = DateUtil.getStringDate(beginDate, "yyyyMMddHHmmss");
                                String formatEndDate = DateUtil.getStringDate(endDate, "yyyyMMddHHmmss");
                                IsoneModulesEngine.dateQueueService.addQueue("specialUpdateProductIndex", formatBeginDate, productId);
                                if (endDate > 0) {
                                    IsoneModulesEngine.dateQueueService.addQueue("specialUpdateProductIndex", formatEndDate, productId);
                                }
                            }
                        }
                    } else {
                        CreateLog.saveLog("addJiePriceInfo", "价格基础数据为空");
                    }
                    // If basePriceValue was missing, jPrice is still the bare object with id,
                    // productId and merchantId, so a price record is saved anyway.
                    if (jPrice != null) {
                        IsoneModulesEngine.priceService.addPrice(jPrice, "u_0", merchantId, false);
                        // Goes through the engine's service reference rather than this instance
                        // and records the product id, not an ERP SKU id, in the price list.
                        IsoneModulesEngine.operateAngJieBasicInfoService.relationInfo(productId, "angjie_priceList");
                        CreateLog.saveLog("addJiePriceInfo", "增加价格成功：" + productId);
                    } else {
                        CreateLog.saveLog("addJiePriceInfo", "价格数据为空");
                    }
                } else {
                    // The update path passes the whole priceInfo to generatePriceForUpdate, not
                    // only basePriceValue.
                    if (basePriceValue != null) {
                        jPrice = IsoneModulesEngine.priceService.getPrice(priceId);                 //根据商品的priceId取对应的产品价格
                        jPrice = AngJiePriceUtil.generatePriceForUpdate(productId, merchantId, jPrice, priceInfo, skuId);
                    } else {
                        CreateLog.saveLog("updateJiePriceInfo", "价格基础数据为空");
                    }
                    // When basePriceValue was missing, jPrice is still null here, so nothing is
                    // updated or queued.
                    if (jPrice != null) {
                        IsoneModulesEngine.priceService.updatePrice(priceId, jPrice, "u_0", merchantId, false);
                        String nowyyyyMMddHHmmss = DateUtil.getStringDate(System.currentTimeMillis(), "yyyyMMddHHmmss");
                        // Queues a product re-index at the current time so the changed price
                        // reaches the index.
                        IsoneModulesEngine.dateQueueService.addQueue("specialUpdateProductIndex", nowyyyyMMddHHmmss, productId);
                        IsoneModulesEngine.operateAngJieBasicInfoService.relationInfo(productId, "angjie_priceList");
                        CreateLog.saveLog("updateJiePriceInfo", "修改价格成功：" + productId);
                    } else {
                        CreateLog.saveLog("updateJiePriceInfo", "价格数据为空");
                    }
                }
            } else {
                CreateLog.saveLog("updateJiePriceInfo", "商品对象不存在");
            }
            // Runs after every branch, including a missing product, as long as nothing threw
            // before it.
            IsoneModulesEngine.productService.addIndexingQue(productId);

        } catch (Exception ex) {
            // Failures here are only printed and never written through CreateLog, unlike the other
            // methods.
            ex.printStackTrace();
        }
    }

    /**
     * 将ID加入指定列表，已存在则不重复添加
     */
    @Override
    public void relationInfo(String erpSkuId, String listType) throws Exception {
        // The list named by listType is fetched from the pigeon list factory, passing true as the
        // second argument.
        ISortList iSortList = pigeon.getListFactory().getList(listType, true);
        // The id is both key and object id, so calling this twice with the same id adds it once;
        // callers in this class pass a product id.
        if (!iSortList.isExists(erpSkuId, erpSkuId)) {
            SortListObject sortListObject = new SortListObject();
            sortListObject.setKey(erpSkuId);
            sortListObject.setObjid(erpSkuId);
            iSortList.add(sortListObject);
        }
    }
}
