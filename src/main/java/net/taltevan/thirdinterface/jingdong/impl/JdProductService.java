/*
 * Wraps a remote ware (product) API reached through the SDK's JdClient. Each method turns loose
 * JSON or string arguments into a typed SDK request and flattens the typed response into an
 * org.json result. Every method follows the same path: get a client (built from the shop JSON, or
 * from the no-argument JdUtils factory), copy the arguments onto a request, execute it, then
 * branch on the response code. Optional values are set only when non-blank. Code "0" copies
 * selected response fields into the result, any other code returns that code with the response
 * message under "error", and any exception is caught and reported as code "-111". The class has no
 * fields, so calls share no state and need no particular order.
 */
package net.taltevan.thirdinterface.jingdong.impl;

import com.jd.open.api.sdk.FileItem;
import com.jd.open.api.sdk.JdClient;
import com.jd.open.api.sdk.domain.ware.Ware;
import com.jd.open.api.sdk.domain.ware.WareAreaLimit;
import com.jd.open.api.sdk.domain.ware.WarePropimg;
import com.jd.open.api.sdk.domain.ware.WareTemplate;
import com.jd.open.api.sdk.request.ware.WareAddRequest;
import com.jd.open.api.sdk.request.ware.WareAreaLimitSearchRequest;
import com.jd.open.api.sdk.request.ware.WareAreaLimitUpdateRequest;
import com.jd.open.api.sdk.request.ware.WareDeleteRequest;
import com.jd.open.api.sdk.request.ware.WareDelistingGetRequest;
import com.jd.open.api.sdk.request.ware.WareGetRequest;
import com.jd.open.api.sdk.request.ware.WareInfoByInfoRequest;
import com.jd.open.api.sdk.request.ware.WareListRequest;
import com.jd.open.api.sdk.request.ware.WareListingGetRequest;
import com.jd.open.api.sdk.request.ware.WarePropimgAddRequest;
import com.jd.open.api.sdk.request.ware.WarePropimgDeleteRequest;
import com.jd.open.api.sdk.request.ware.WarePropimgUpdateRequest;
import com.jd.open.api.sdk.request.ware.WarePropimgsGetRequest;
import com.jd.open.api.sdk.request.ware.WarePropimgsSearchRequest;
import com.jd.open.api.sdk.request.ware.WareTemplateAddRequest;
import com.jd.open.api.sdk.request.ware.WareTemplateDeleteRequest;
import com.jd.open.api.sdk.request.ware.WareTemplateGetRequest;
import com.jd.open.api.sdk.request.ware.WareTemplateIdsAndNamesGetRequest;
import com.jd.open.api.sdk.request.ware.WareTemplateToWaresUpdateRequest;
import com.jd.open.api.sdk.request.ware.WareTemplateUpdateRequest;
import com.jd.open.api.sdk.request.ware.WareUpdateDelistingRequest;
import com.jd.open.api.sdk.request.ware.WareUpdateListingRequest;
import com.jd.open.api.sdk.request.ware.WareUpdateRequest;
import com.jd.open.api.sdk.response.ware.WareAddResponse;
import com.jd.open.api.sdk.response.ware.WareAreaLimitSearchResponse;
import com.jd.open.api.sdk.response.ware.WareAreaLimitUpdateResponse;
import com.jd.open.api.sdk.response.ware.WareDeleteResponse;
import com.jd.open.api.sdk.response.ware.WareDelistingGetResponse;
import com.jd.open.api.sdk.response.ware.WareGetResponse;
import com.jd.open.api.sdk.response.ware.WareInfoByInfoSearchResponse;
import com.jd.open.api.sdk.response.ware.WareListResponse;
import com.jd.open.api.sdk.response.ware.WareListingGetResponse;
import com.jd.open.api.sdk.response.ware.WarePropimgAddResponse;
import com.jd.open.api.sdk.response.ware.WarePropimgDeleteResponse;
import com.jd.open.api.sdk.response.ware.WarePropimgUpdateResponse;
import com.jd.open.api.sdk.response.ware.WarePropimgsGetResponse;
import com.jd.open.api.sdk.response.ware.WarePropimgsSearchResponse;
import com.jd.open.api.sdk.response.ware.WareTemplateAddResponse;
import com.jd.open.api.sdk.response.ware.WareTemplateDeleteResponse;
import com.jd.open.api.sdk.response.ware.WareTemplateGetResponse;
import com.jd.open.api.sdk.response.ware.WareTemplateIdsAndNamesGetResponse;
import com.jd.open.api.sdk.response.ware.WareTemplateToWaresUpdateResponse;
import com.jd.open.api.sdk.response.ware.WareTemplateUpdateResponse;
import com.jd.open.api.sdk.response.ware.WareUpdateDelistingResponse;
import com.jd.open.api.sdk.response.ware.WareUpdateListingResponse;
import com.jd.open.api.sdk.response.ware.WareUpdateResponse;

import java.util.List;

import net.taltevan.thirdinterface.jingdong.IJdProductService;
import net.taltevan.thirdinterface.jingdong.util.JdProductUtil;
import net.taltevan.thirdinterface.jingdong.util.JdUtils;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callers must read the "code" key of each returned JSONObject instead of relying on exceptions.
 * Despite the throws clauses, failures raised inside each try block come back as data: code "0"
 * means success, "-111" means a local exception, and anything else is the remote code.
 */
public class JdProductService implements IJdProductService {

    /**
     * Builds a creation request from snake_case keys of jProduct. Required keys are copied
     * unconditionally, so a missing one is sent as the empty string that optString returns and is
     * not rejected locally. On success the result holds code, ware_id and created. Otherwise it
     * holds code and error.
     */
    @Override
    public JSONObject productAdd(JSONObject jShop, JSONObject jProduct) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            // The client comes from the shop object. If JdUtils.jdclient throws here, the catch
            // below reports -111 and no request is sent.
            JdClient client = JdUtils.jdclient(jShop);
            WareAddRequest request = new WareAddRequest();
            // 商品所属分类(必须)
            request.setCid(jProduct.optString("cid"));
            // 商家内部分类(非必须）
            if (StringUtils.isNotBlank(jProduct.optString("shop_category"))) {
                // isNotBlank rejects null, "" and whitespace-only text such as "   ", so such a
                // value leaves the field unset instead of sending a blank. Every optional key
                // below follows this pattern.
                request.setShopCategory(jProduct.optString("shop_category"));
            }
            // 商品标题(必须)
            request.setTitle(jProduct.optString("title"));
            // 条形码(非必须)
            if (StringUtils.isNotBlank(jProduct.optString("upc_code"))) {
                request.setUpcCode(jProduct.optString("upc_code"));
            }
            // 商品类型(必须)
            request.setOptionType(jProduct.optString("option_type"));
            // 商品货号(非必须)
            if (StringUtils.isNotBlank(jProduct.optString("item_num"))) {
                request.setItemNum(jProduct.optString("item_num"));
            }
            if (StringUtils.isNotBlank(jProduct.optString("ware_location"))) {
                // ware_location has no marker in the source, but it is handled as optional like
                // its neighbours: it is set only when non-blank.
                request.setWareLocation(jProduct.optString("ware_location"));
            }
            // 生产商(非必须)
            if (StringUtils.isNotBlank(jProduct.optString("producter"))) {
                request.setProducter(jProduct.optString("producter"));
            }
            // 包装(非必须)
            if (StringUtils.isNotBlank(jProduct.optString("wrap"))) {
                request.setWrap(jProduct.optString("wrap"));
            }
            // 长(非必须，默认0)
            if (StringUtils.isNotBlank(jProduct.optString("length"))) {
                // Dimension values are passed on as text and never parsed here. For example,
                // "length":"12.5" is sent as "12.5", and a non-numeric string is sent unchanged
                // for the remote side to judge.
                request.setLength(jProduct.optString("length"));
            } else {
                // A missing or blank length falls back to "0", so the request always carries a
                // length. For example, jProduct {} or {"length":" "} both send "0". wide, high and
                // weight use the same default below.
                request.setLength("0");
            }
            // 宽(非必须，默认0)
            if (StringUtils.isNotBlank(jProduct.optString("wide"))) {
                request.setWide(jProduct.optString("wide"));
            } else {
                request.setWide("0");
            }
            // 高(非必须，默认0)
            if (StringUtils.isNotBlank(jProduct.optString("high"))) {
                request.setHigh(jProduct.optString("high"));
            } else {
                request.setHigh("0");
            }
            // 重量(默认0)
            if (StringUtils.isNotBlank(jProduct.optString("weight"))) {
                request.setWeight(jProduct.optString("weight"));
            } else {
                request.setWeight("0");
            }
            // 成本价(非必须)
            if (StringUtils.isNotBlank(jProduct.optString("cost_price"))) {
                request.setCostPrice(jProduct.optString("cost_price"));
            }
            // 市场价(必须)
            request.setMarketPrice(jProduct.optString("market_price"));
            // 京东价(必须)
            request.setJdPrice(jProduct.optString("jd_price"));
            // 备注(必须)
            request.setNotes(jProduct.optString("notes"));
            // 商品图片(必须)
            byte[] imageUrl = JdUtils.getImageUrl(jProduct.optString("ware_image"));
            // The image is sent as the raw bytes that JdUtils.getImageUrl returns for the
            // ware_image string. If that call throws, the catch reports -111 before execute, so no
            // ware is created without its image.
            request.setWareImage(imageUrl);
            // 包装清单(非必须)
            if (StringUtils.isNotBlank(jProduct.optString("pack_listing"))) {
                request.setPackListing(jProduct.optString("pack_listing"));
            }
            // 商品售后服务(非必须)
            if (StringUtils.isNotBlank(jProduct.optString("service"))) {
                request.setService(jProduct.optString("service"));
            }
            // 商品库存数量（必须）
            request.setStockNum(jProduct.optString("stock_num"));
            // SKU个性化属性别名(非必须)
            if (StringUtils.isNotBlank(jProduct.optString("property_alias"))) {
                request.setPropertyAlias(jProduct.optString("property_alias"));
            }
            // Ware(商品)属性(非SKU属性)(非必须)
            if (StringUtils.isNotBlank(jProduct.optString("attributes"))) {
                request.setAttributes(jProduct.optString("attributes"));
            }
            // SKU价格（非必须）
            if (StringUtils.isNotBlank(jProduct.optString("sku_prices"))) {
                request.setSkuPrices(jProduct.optString("sku_prices"));
            }
            // SKU属性（非必须）
            if (StringUtils.isNotBlank(jProduct.optString("sku_properties"))) {
                request.setSkuProperties(jProduct.optString("sku_properties"));
            }
            // SkuStock(sku库存信息)（非必须）
            if (StringUtils.isNotBlank(jProduct.optString("sku_stocks"))) {
                request.setSkuStocks(jProduct.optString("sku_stocks"));
            }
            // 商家外部编码(非必须)
            if (StringUtils.isNotBlank(jProduct.optString("outer_id"))) {
                request.setOuterId(jProduct.optString("outer_id"));
            }
            // 左侧广告
            if (StringUtils.isNotBlank(jProduct.optString("ad_content"))) {
                request.setAdContent(jProduct.optString("ad_content"));
            }
            // 上架时间
            if (StringUtils.isNotBlank(jProduct.optString("list_time"))) {
                request.setListTime(jProduct.optString("list_time"));
            }
            // The SDK sends the request and maps the reply. Everything from here on depends only
            // on the response object, not on jProduct.
            WareAddResponse response = client.execute(request);
            String code = response.getCode();
            // The code is a string compared with "0". A null code takes the else branch, and
            // because org.json's put drops a key whose value is null, such a result can come back
            // without "code" at all.
            if ("0".equals(code)) {
                jResult.put("code", code);
                jResult.put("ware_id", response.getWareId());
                // created is copied exactly as the response returns it. ware_id is the identifier
                // later passed to productUpdate, the listing methods and productDelete.
                jResult.put("created", response.getCreated());
            } else {
                jResult.put("code", code);
                jResult.put("error", response.getMsg());
            }
        } catch (Exception e) {
            // -111 marks an exception raised locally, for example while building the client,
            // reading the image, executing or filling the JSON. The message gets a fixed prefix,
            // and a null exception message becomes the text "null" through string concatenation.
            jResult.put("code", "-111");
            jResult.put("error", "出现异常信息:" + e.getMessage());
            // The stack trace goes to standard error and the exception is not rethrown, so the
            // caller sees only the -111 result.
            e.printStackTrace();
        }
        return jResult;
    }

    /**
     * Mirrors productAdd's field mapping, with two differences: the ware is identified by ware_id
     * instead of a category cid, and no image is sent. Success returns ware_id and modified
     * instead of created.
     */
    @Override
    public JSONObject productUpdate(JSONObject jShop, JSONObject jProduct) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient(jShop);
            // The request targets the ware named by ware_id. If the key is absent, optString
            // yields "" and that is what gets sent.
            WareUpdateRequest request = new WareUpdateRequest();
            // 商品ID(必须)
            request.setWareId(jProduct.optString("ware_id"));
            // 商家内部分类(非必须）
            if (StringUtils.isNotBlank(jProduct.optString("shop_category"))) {
                request.setShopCategory(jProduct.optString("shop_category"));
            }
            // 商品标题(必须)
            request.setTitle(jProduct.optString("title"));
            // 条形码(非必须)
            if (StringUtils.isNotBlank(jProduct.optString("upc_code"))) {
                request.setUpcCode(jProduct.optString("upc_code"));
            }
            // 商品类型(必须)
            request.setOptionType(jProduct.optString("option_type"));
            // 商品货号(非必须)
            if (StringUtils.isNotBlank(jProduct.optString("item_num"))) {
                request.setItemNum(jProduct.optString("item_num"));
            }
            if (StringUtils.isNotBlank(jProduct.optString("ware_location"))) {
                // Optional like the other non-blank checks: a blank ware_location leaves the
                // existing remote value out of this request.
                request.setWareLocation(jProduct.optString("ware_location"));
            }
            // 生产商(非必须)
            if (StringUtils.isNotBlank(jProduct.optString("producter"))) {
                request.setProducter(jProduct.optString("producter"));
            }
            // 包装(非必须)
            if (StringUtils.isNotBlank(jProduct.optString("wrap"))) {
                request.setWrap(jProduct.optString("wrap"));
            }
            // 长(非必须，默认0)
            if (StringUtils.isNotBlank(jProduct.optString("length"))) {
                request.setLength(jProduct.optString("length"));
            } else {
                // Because the "0" default also applies here, an update that omits length, wide,
                // high or weight sends zero for those fields instead of leaving them out of the
                // request.
                request.setLength("0");
            }
            // 宽(非必须，默认0)
            if (StringUtils.isNotBlank(jProduct.optString("wide"))) {
                request.setWide(jProduct.optString("wide"));
            } else {
                request.setWide("0");
            }
            // 高(非必须，默认0)
            if (StringUtils.isNotBlank(jProduct.optString("high"))) {
                request.setHigh(jProduct.optString("high"));
            } else {
                request.setHigh("0");
            }
            // 重量(默认0)
            if (StringUtils.isNotBlank(jProduct.optString("weight"))) {
                request.setWeight(jProduct.optString("weight"));
            } else {
                request.setWeight("0");
            }
            // 成本价(非必须)
            if (StringUtils.isNotBlank(jProduct.optString("cost_price"))) {
                request.setCostPrice(jProduct.optString("cost_price"));
            }
            // 市场价(必须)
            request.setMarketPrice(jProduct.optString("market_price"));
            // 京东价(必须)
            request.setJdPrice(jProduct.optString("jd_price"));
            // 备注(必须)
            request.setNotes(jProduct.optString("notes"));
            // 包装清单(非必须)
            if (StringUtils.isNotBlank(jProduct.optString("pack_listing"))) {
                request.setPackListing(jProduct.optString("pack_listing"));
            }
            // 商品售后服务(非必须)
            if (StringUtils.isNotBlank(jProduct.optString("service"))) {
                request.setService(jProduct.optString("service"));
            }
            // 商品库存数量（必须）
            request.setStockNum(jProduct.optString("stock_num"));
            // SKU个性化属性别名(非必须)
            if (StringUtils.isNotBlank(jProduct.optString("property_alias"))) {
                request.setPropertyAlias(jProduct.optString("property_alias"));
            }
            // Ware(商品)属性(非SKU属性)(非必须)
            if (StringUtils.isNotBlank(jProduct.optString("attributes"))) {
                request.setAttributes(jProduct.optString("attributes"));
            }
            // SKU价格（非必须）
            if (StringUtils.isNotBlank(jProduct.optString("sku_prices"))) {
                request.setSkuPrices(jProduct.optString("sku_prices"));
            }
            // SKU属性（非必须）
            if (StringUtils.isNotBlank(jProduct.optString("sku_properties"))) {
                request.setSkuProperties(jProduct.optString("sku_properties"));
            }
            // SkuStock(sku库存信息)（非必须）
            if (StringUtils.isNotBlank(jProduct.optString("sku_stocks"))) {
                request.setSkuStocks(jProduct.optString("sku_stocks"));
            }
            // 商家外部编码(非必须)
            if (StringUtils.isNotBlank(jProduct.optString("outer_id"))) {
                request.setOuterId(jProduct.optString("outer_id"));
            }
            // 左侧广告
            if (StringUtils.isNotBlank(jProduct.optString("ad_content"))) {
                request.setAdContent(jProduct.optString("ad_content"));
            }
            // 上架时间
            if (StringUtils.isNotBlank(jProduct.optString("list_time"))) {
                request.setListTime(jProduct.optString("list_time"));
            }
            // The update reply is read the same way as the add reply; only the timestamp field
            // differs.
            WareUpdateResponse response = client.execute(request);
            String code = response.getCode();
            if ("0".equals(code)) {
                jResult.put("code", code);
                jResult.put("ware_id", response.getWareId());
                // modified is copied as returned. On failure neither ware_id nor modified is
                // added.
                jResult.put("modified", response.getModified());
            } else {
                jResult.put("code", code);
                jResult.put("error", response.getMsg());
            }
        } catch (Exception e) {
            jResult.put("code", "-111");
            jResult.put("error", "出现异常信息:" + e.getMessage());
            e.printStackTrace();
        }
        return jResult;
    }

    /**
     * Executes a WareUpdateListingRequest for one ware. trade_no is attached only when non-blank.
     * Success returns ware_id and modified, the same shape as productUpdate's result.
     */
    @Override
    public JSONObject productUpdateListing(JSONObject jShop, String ware_id, String trade_no) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            // Uses the shop-based client, like the add and update methods, so the shop object
            // decides which account the call runs under.
            JdClient client = JdUtils.jdclient(jShop);
            WareUpdateListingRequest request = new WareUpdateListingRequest();
            // 商品ID(必须)
            request.setWareId(ware_id);
            // 订单ID(非必须)
            if (StringUtils.isNotBlank(trade_no)) {
                // A null, empty or whitespace-only trade_no is never set, so the request then
                // carries only the ware id.
                request.setTradeNo(trade_no);
            }
            WareUpdateListingResponse response = client.execute(request);
            String code = response.getCode();
            if ("0".equals(code)) {
                jResult.put("code", code);
                jResult.put("ware_id", response.getWareId());
                // The timestamp key is "modified" here and in the delisting method, but "created"
                // in productDelete.
                jResult.put("modified", response.getModified());
            } else {
                jResult.put("code", code);
                jResult.put("error", response.getMsg());
            }
        } catch (Exception e) {
            jResult.put("code", "-111");
            jResult.put("error", "出现异常信息:" + e.getMessage());
            e.printStackTrace();
        }
        return jResult;
    }

    /**
     * Same shape as productUpdateListing but uses the delisting request and response types.
     * Callers get ware_id and modified on success.
     */
    @Override
    public JSONObject productUpdateDelisting(JSONObject jShop, String ware_id, String trade_no) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient(jShop);
            WareUpdateDelistingRequest request = new WareUpdateDelistingRequest();
            // 商品ID(必须)
            request.setWareId(ware_id);
            // 订单ID(非必须)
            if (StringUtils.isNotBlank(trade_no)) {
                // trade_no follows the same non-blank rule as in the listing method.
                request.setTradeNo(trade_no);
            }
            WareUpdateDelistingResponse response = client.execute(request);
            String code = response.getCode();
            if ("0".equals(code)) {
                jResult.put("code", code);
                jResult.put("ware_id", response.getWareId());
                jResult.put("modified", response.getModified());
            } else {
                jResult.put("code", code);
                jResult.put("error", response.getMsg());
            }
        } catch (Exception e) {
            jResult.put("code", "-111");
            jResult.put("error", "出现异常信息:" + e.getMessage());
            e.printStackTrace();
        }
        return jResult;
    }

    /**
     * Same argument handling as the listing methods, using the delete request. On success the
     * result stores the response's created value under "created", not "modified".
     */
    @Override
    public JSONObject productDelete(JSONObject jShop, String ware_id, String trade_no) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient(jShop);
            WareDeleteRequest request = new WareDeleteRequest();
            // 商品ID(必须)
            request.setWareId(ware_id);
            // 订单ID(非必须)
            if (StringUtils.isNotBlank(trade_no)) {
                request.setTradeNo(trade_no);
            }
            WareDeleteResponse response = client.execute(request);
            String code = response.getCode();
            if ("0".equals(code)) {
                jResult.put("code", code);
                jResult.put("ware_id", response.getWareId());
                // Only code, ware_id and created are returned. A caller that needs more must look
                // the ware up before deleting it.
                jResult.put("created", response.getCreated());
            } else {
                jResult.put("code", code);
                jResult.put("error", response.getMsg());
            }
        } catch (Exception e) {
            jResult.put("code", "-111");
            jResult.put("error", "出现异常信息:" + e.getMessage());
            e.printStackTrace();
        }
        return jResult;
    }

    /**
     * Fetches one ware and flattens a fixed set of its getters into productInfo. fields only
     * narrows what the remote side returns. The key set built here stays the same, so getters that
     * come back null leave their keys out, because put drops null values.
     */
    @Override
    public JSONObject getProduct(JSONObject jShop, String ware_id, String fields) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            // A non-blank fields string is passed through untouched. An empty or missing one
            // leaves the remote default in effect.
            JdClient client = JdUtils.jdclient(jShop);
            WareGetRequest request = new WareGetRequest();
            // 商品ID
            request.setWareId(ware_id);
            // 返回字段(非必须)
            if (StringUtils.isNotBlank(fields)) {
                request.setFields(fields);
            }
            WareGetResponse response = client.execute(request);
            String code = response.getCode();
            if ("0".equals(code)) {
                jResult.put("code", code);
                Ware ware = response.getWare();
                // A "0" reply without a ware yields a result with only code and no productInfo, so
                // callers must check for that key before reading it.
                if (ware != null) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("ware_id", ware.getWareId());
                    jsonObject.put("title", ware.getTitle());
                    jsonObject.put("cost_price", ware.getCostPrice());
                    jsonObject.put("market_price", ware.getMarketPrice());
                    jsonObject.put("jd_price", ware.getJdPrice());
                    jsonObject.put("item_num", ware.getItemNum());
                    jsonObject.put("stock_num", ware.getStockNum());
                    jsonObject.put("logo", ware.getLogo());
                    // The category id is exposed under "cid", the same key productAdd reads, so a
                    // fetched object can feed back into those inputs.
                    jsonObject.put("cid", ware.getCategoryId());
                    jsonObject.put("status", ware.getStatus());
                    jsonObject.put("shop_id", ware.getShopId());
                    jsonObject.put("vender_id", ware.getVenderId());
                    jsonObject.put("upc_code", ware.getUpcCode());
                    jsonObject.put("online_time", ware.getOnlineTime());
                    jsonObject.put("offline_time", ware.getOfflineTime());
                    jsonObject.put("weight", ware.getWeight());
                    // Unlike the list methods, this one returns a single object under productInfo,
                    // not an array, and has no outer_id key.
                    jResult.put("productInfo", jsonObject);
                }
            } else {
                jResult.put("code", code);
                jResult.put("error", response.getMsg());
            }
        } catch (Exception e) {
            jResult.put("code", "-111");
            jResult.put("error", "出现异常信息:" + e.getMessage());
            e.printStackTrace();
        }
        return jResult;
    }

    /**
     * Looks up several wares at once. ware_ids is a comma-separated id string sent as is. Each
     * non-null ware becomes one productList entry, in the order of the response list. The
     * flattened fields go beyond getProduct's set: outer_id, cubage, desc, skus and attributes.
     */
    @Override
    public JSONObject getProductList(JSONObject jShop, String ware_ids, String fields) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient(jShop);
            WareListRequest request = new WareListRequest();
            // 商品ID,多个用逗号分隔
            request.setWareIds(ware_ids);
            // 返回字段,用逗号分隔,不要有空格(非必须)
            if (StringUtils.isNotBlank(fields)) {
                request.setFields(fields);
            }
            WareListResponse response = client.execute(request);
            String code = response.getCode();
            if ("0".equals(code)) {
                jResult.put("code", code);
                JSONArray jsonArray = new JSONArray();
                List<Ware> list = response.getWareList();
                // A null list throws NullPointerException in this loop. The catch turns that into
                // -111 even though the remote code was "0". Null entries are skipped, so three
                // requested ids answered by [w1, null, w3] give a productList of two.
                for (Ware ware : list) {
                    if (ware == null) {
                        continue;
                    }
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("ware_id", ware.getWareId());
                    jsonObject.put("outer_id", ware.getOuterId());
                    jsonObject.put("title", ware.getTitle());
                    jsonObject.put("cost_price", ware.getCostPrice());
                    jsonObject.put("market_price", ware.getMarketPrice());
                    jsonObject.put("jd_price", ware.getJdPrice());
                    jsonObject.put("item_num", ware.getItemNum());
                    jsonObject.put("stock_num", ware.getStockNum());
                    jsonObject.put("logo", ware.getLogo());
                    jsonObject.put("cid", ware.getCategoryId());
                    jsonObject.put("status", ware.getStatus());
                    jsonObject.put("shop_id", ware.getShopId());
                    jsonObject.put("vender_id", ware.getVenderId());
                    jsonObject.put("upc_code", ware.getUpcCode());
                    jsonObject.put("online_time", ware.getOnlineTime());
                    jsonObject.put("offline_time", ware.getOfflineTime());
                    jsonObject.put("weight", ware.getWeight());
                    jsonObject.put("cubage", ware.getCubage());
                    jsonObject.put("desc", ware.getDesc());
                    // The SKU list is converted by JdProductUtil.getSkus and stored as it returns.
                    // attributes below is stored exactly as the getter returns it.
                    jsonObject.put("skus", JdProductUtil.getSkus(ware.getSkus()));
                    jsonObject.put("attributes", ware.getAttributes());

                    jsonArray.put(jsonObject);
                }
                // The array is stored even when empty, so a successful call always has productList
                // unless the loop threw.
                jResult.put("productList", jsonArray);
            } else {
                jResult.put("code", code);
                jResult.put("error", response.getMsg());
            }
        } catch (Exception e) {
            jResult.put("code", "-111");
            jResult.put("error", "出现异常信息:" + e.getMessage());
            e.printStackTrace();
        }
        return jResult;
    }

    /**
     * Paged search: page and page_size are always sent, as "" when missing, and every other filter
     * is sent only when non-blank. Success returns productList plus total. The flattened fields
     * match getProduct's plus outer_id and created.
     */
    @Override
    public JSONObject productByInfoSearch(JSONObject jShop, JSONObject jProduct) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient(jShop);
            WareInfoByInfoRequest request = new WareInfoByInfoRequest();
            // 第几页(必须)
            request.setPage(jProduct.optString("page"));
            // 页码大小（必须)
            request.setPageSize(jProduct.optString("page_size"));
            // 商品分类id(非必须)
            if (StringUtils.isNotBlank(jProduct.optString("cid"))) {
                request.setCid(jProduct.optString("cid"));
            }
            // 价格，起始（非必须)
            if (StringUtils.isNotBlank(jProduct.optString("start_price"))) {
                // The price bounds are independent: either may be given alone, and the text is not
                // compared or parsed locally.
                request.setStartPrice(jProduct.optString("start_price"));
            }
            // 价格，到达（非必须)
            if (StringUtils.isNotBlank(jProduct.optString("end_price"))) {
                request.setEndPrice(jProduct.optString("end_price"));
            }
            // 商品标题(非必须)
            if (StringUtils.isNotBlank(jProduct.optString("title"))) {
                request.setTitle(jProduct.optString("title"));
            }
            // 排序字段（非必须)
            if (StringUtils.isNotBlank(jProduct.optString("order_by"))) {
                request.setOrderBy(jProduct.optString("order_by"));
            }
            // 起始时间（非必须)
            if (StringUtils.isNotBlank(jProduct.optString("start_time"))) {
                request.setStartTime(jProduct.optString("start_time"));
            }
            // 结束时间（非必须)
            if (StringUtils.isNotBlank(jProduct.optString("end_time"))) {
                request.setEndTime(jProduct.optString("end_time"));
            }
            // 商品状态（非必须)
            if (StringUtils.isNotBlank(jProduct.optString("ware_status"))) {
                request.setWareStatus(jProduct.optString("ware_status"));
            }
            // 商品起先修改时间（非必须）
            if (StringUtils.isNotBlank(jProduct.optString("start_modified"))) {
                request.setStartModified(jProduct.optString("start_modified"));
            }
            // 商品结束修改时间（非必须）
            if (StringUtils.isNotBlank(jProduct.optString("end_modified"))) {
                request.setEndModified(jProduct.optString("end_modified"));
            }
            // 商品货号(非必须)
            if (StringUtils.isNotBlank(jProduct.optString("itemNum"))) {
                // The keys itemNum, parentShopCategoryId and shopCategoryId are read in camelCase,
                // while every other key in this method is snake_case. Callers must send exactly
                // these spellings, or the filter is silently left unset.
                request.setItemNum(jProduct.optString("itemNum"));
            }
            // 上级店铺内部分类(非必须)
            if (StringUtils.isNotBlank(jProduct.optString("parentShopCategoryId"))) {
                request.setParentShopCategoryId(jProduct.optString("parentShopCategoryId"));
            }
            // 次级店铺内部分类(非必须)
            if (StringUtils.isNotBlank(jProduct.optString("shopCategoryId"))) {
                request.setShopCategoryId(jProduct.optString("shopCategoryId"));
            }
            // The response exposes its items through getWareInfos, not getWareList as in
            // getProductList.
            WareInfoByInfoSearchResponse response = client.execute(request);
            String code = response.getCode();
            if ("0".equals(code)) {
                jResult.put("code", code);
                JSONArray jsonArray = new JSONArray();
                List<Ware> list = response.getWareInfos();
                // Same null handling as getProductList: a null list ends in -111, and null entries
                // are skipped without a placeholder.
                for (Ware ware : list) {
                    if (ware == null) {
                        continue;
                    }
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("ware_id", ware.getWareId());
                    jsonObject.put("title", ware.getTitle());
                    jsonObject.put("cost_price", ware.getCostPrice());
                    jsonObject.put("market_price", ware.getMarketPrice());
                    jsonObject.put("jd_price", ware.getJdPrice());
                    jsonObject.put("item_num", ware.getItemNum());
                    jsonObject.put("stock_num", ware.getStockNum());
                    jsonObject.put("outer_id", ware.getOuterId());
                    jsonObject.put("logo", ware.getLogo());
                    jsonObject.put("cid", ware.getCategoryId());
                    jsonObject.put("status", ware.getStatus());
                    jsonObject.put("shop_id", ware.getShopId());
                    jsonObject.put("vender_id", ware.getVenderId());
                    jsonObject.put("upc_code", ware.getUpcCode());
                    jsonObject.put("online_time", ware.getOnlineTime());
                    jsonObject.put("offline_time", ware.getOfflineTime());
                    jsonObject.put("weight", ware.getWeight());
                    // created appears only in this method's entries, among the ware-flattening
                    // methods.
                    jsonObject.put("created", ware.getCreated());
                    jsonArray.put(jsonObject);
                }
                jResult.put("productList", jsonArray);
                // total is copied from response.getTotal() as returned. It does not depend on how
                // many entries were added to productList above, so callers should page by total,
                // not by array length.
                jResult.put("total", response.getTotal());
            } else {
                jResult.put("code", code);
                jResult.put("error", response.getMsg());
            }
        } catch (Exception e) {
            e.printStackTrace();
            jResult.put("code", "-111");
            jResult.put("error", "出现异常信息:" + e.getMessage());
            e.printStackTrace();
        }
        return jResult;
    }

    /**
     * Pages through wares with the listing request, filtered by optional category and
     * modification-time bounds. It takes no shop argument, and its entries carry the same keys as
     * getProduct's productInfo.
     */
    @Override
    public JSONObject getProductListingList(String cid, String start_modified, String end_modified, String page, String page_size, String fields) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            // The no-argument factory supplies the client, so this method cannot choose a shop
            // from its parameters. Whatever account jdclient() is set up with is used.
            JdClient client = JdUtils.jdclient();
            WareListingGetRequest request = new WareListingGetRequest();
            // 第几页(必须)
            request.setPage(page);
            // page_size is set unconditionally, like page, with no blank check. A null argument
            // reaches the request unchanged.
            request.setPageSize(page_size);
            if (StringUtils.isNotBlank(cid)) {
                // A blank cid leaves the search unrestricted by category.
                request.setCid(cid);
            }
            // 商品起先修改时间（非必须）
            if (StringUtils.isNotBlank(start_modified)) {
                request.setStartModified(start_modified);
            }
            // 商品结束修改时间（非必须）
            if (StringUtils.isNotBlank(end_modified)) {
                request.setEndModified(end_modified);
            }
            // 返回字段,用逗号分隔,不要有空格(非必须)
            if (StringUtils.isNotBlank(fields)) {
                request.setFields(fields);
            }
            WareListingGetResponse response = client.execute(request);
            String code = response.getCode();
            if ("0".equals(code)) {
                jResult.put("code", code);
                JSONArray jsonArray = new JSONArray();
                List<Ware> list = response.getWareInfos();
                // Null entries are skipped. A null list throws inside the loop and is reported as
                // -111.
                for (Ware ware : list) {
                    if (ware == null) {
                        continue;
                    }
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("ware_id", ware.getWareId());
                    jsonObject.put("title", ware.getTitle());
                    jsonObject.put("cost_price", ware.getCostPrice());
                    jsonObject.put("market_price", ware.getMarketPrice());
                    jsonObject.put("jd_price", ware.getJdPrice());
                    jsonObject.put("item_num", ware.getItemNum());
                    jsonObject.put("stock_num", ware.getStockNum());
                    jsonObject.put("logo", ware.getLogo());
                    jsonObject.put("cid", ware.getCategoryId());
                    jsonObject.put("status", ware.getStatus());
                    jsonObject.put("shop_id", ware.getShopId());
                    jsonObject.put("vender_id", ware.getVenderId());
                    jsonObject.put("upc_code", ware.getUpcCode());
                    jsonObject.put("online_time", ware.getOnlineTime());
                    jsonObject.put("offline_time", ware.getOfflineTime());
                    jsonObject.put("weight", ware.getWeight());
                    jsonArray.put(jsonObject);
                }
                // productList is stored even when empty. No total is returned here, so the caller
                // cannot tell from this result how many pages remain.
                jResult.put("productList", jsonArray);
            } else {
                jResult.put("code", code);
                jResult.put("error", response.getMsg());
            }
        } catch (Exception e) {
            jResult.put("code", "-111");
            jResult.put("error", "出现异常信息:" + e.getMessage());
            e.printStackTrace();
        }
        return jResult;
    }

    /**
     * The delisting counterpart of getProductListingList: same parameters, same optional filters
     * and same entry keys, only the request and response types differ.
     */
    @Override
    public JSONObject getProductDelistingList(String cid, String start_modified, String end_modified, String page, String page_size, String fields) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            // Uses the no-argument client, like the listing variant.
            JdClient client = JdUtils.jdclient();
            WareDelistingGetRequest request = new WareDelistingGetRequest();
            // 第几页(必须)
            request.setPage(page);
            request.setPageSize(page_size);
            if (StringUtils.isNotBlank(cid)) {
                // Optional category filter, set only when non-blank.
                request.setCid(cid);
            }
            // 商品起先修改时间（非必须）
            if (StringUtils.isNotBlank(start_modified)) {
                request.setStartModified(start_modified);
            }
            // 商品结束修改时间（非必须）
            if (StringUtils.isNotBlank(end_modified)) {
                request.setEndModified(end_modified);
            }
            // 返回字段,用逗号分隔,不要有空格(非必须)
            if (StringUtils.isNotBlank(fields)) {
                request.setFields(fields);
            }
            WareDelistingGetResponse response = client.execute(request);
            String code = response.getCode();
            if ("0".equals(code)) {
                jResult.put("code", code);
                JSONArray jsonArray = new JSONArray();
                List<Ware> list = response.getWareInfos();
                // Same skip-null rule as the listing variant. An empty list yields an empty
                // productList with code "0".
                for (Ware ware : list) {
                    if (ware == null) {
                        continue;
                    }
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("ware_id", ware.getWareId());
                    jsonObject.put("title", ware.getTitle());
                    jsonObject.put("cost_price", ware.getCostPrice());
                    jsonObject.put("market_price", ware.getMarketPrice());
                    jsonObject.put("jd_price", ware.getJdPrice());
                    jsonObject.put("item_num", ware.getItemNum());
                    jsonObject.put("stock_num", ware.getStockNum());
                    jsonObject.put("logo", ware.getLogo());
                    jsonObject.put("cid", ware.getCategoryId());
                    jsonObject.put("status", ware.getStatus());
                    jsonObject.put("shop_id", ware.getShopId());
                    jsonObject.put("vender_id", ware.getVenderId());
                    jsonObject.put("upc_code", ware.getUpcCode());
                    jsonObject.put("online_time", ware.getOnlineTime());
                    jsonObject.put("offline_time", ware.getOfflineTime());
                    jsonObject.put("weight", ware.getWeight());
                    jsonArray.put(jsonObject);
                }
                jResult.put("productList", jsonArray);
            } else {
                jResult.put("code", code);
                jResult.put("error", response.getMsg());
            }
        } catch (Exception e) {
            jResult.put("code", "-111");
            jResult.put("error", "出现异常信息:" + e.getMessage());
            e.printStackTrace();
        }
        return jResult;
    }

    /**
     * Lists property images of one ware. attribute_value_id is set without a blank check, so null
     * or "" is sent as given. Entries come back under imgList.
     */
    @Override
    public JSONObject getProductPropimgList(String ware_id, String attribute_value_id, String fields) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            // No shop argument is taken, so the no-argument client is used.
            JdClient client = JdUtils.jdclient();
            WarePropimgsGetRequest request = new WarePropimgsGetRequest();
            // 商品编号(必须)
            request.setWareId(ware_id);
            // 属性编号
            request.setAttributeValueId(attribute_value_id);
            // 返回字段,用逗号分隔,不要有空格(非必须)
            if (StringUtils.isNotBlank(fields)) {
                request.setFields(fields);
            }
            WarePropimgsGetResponse response = client.execute(request);
            String code = response.getCode();
            if ("0".equals(code)) {
                jResult.put("code", code);
                JSONArray jsonArray = new JSONArray();
                List<WarePropimg> list = response.getWarePropimg();
                // A null list leads to -111 through the catch. Null images are skipped.
                for (WarePropimg warePropimg : list) {
                    if (warePropimg == null) {
                        continue;
                    }
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("img_id", warePropimg.getImgId());
                    jsonObject.put("ware_id", warePropimg.getWareId());
                    jsonObject.put("color_id", warePropimg.getColorId());
                    // The main-image flag from getMain is exposed under "is_main", the same key
                    // name getProductPropimgsSearch uses.
                    jsonObject.put("is_main", warePropimg.getMain());
                    jsonObject.put("img_url", warePropimg.getImgUrl());
                    jsonObject.put("created", warePropimg.getCreated());
                    jsonArray.put(jsonObject);
                }
                jResult.put("imgList", jsonArray);
            } else {
                jResult.put("code", code);
                jResult.put("error", response.getMsg());
            }
        } catch (Exception e) {
            jResult.put("code", "-111");
            jResult.put("error", "出现异常信息:" + e.getMessage());
            e.printStackTrace();
        }
        return jResult;
    }

    /**
     * Uploads one property image for a ware through the shop-based client. The image bytes come
     * from JdUtils.getImageUrl and are wrapped in an SDK FileItem named "file1". Success returns
     * the new image's id under "id".
     */
    @Override
    public JSONObject productPropimgUpload(JSONObject jShop, String ware_id, String attribute_value_id, String s_main_pic, String imageUrl) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient(jShop);
            WarePropimgAddRequest request = new WarePropimgAddRequest();
            // 商品编号(必须)
            request.setWareId(ware_id);
            // 属性编号(必须)
            request.setAttributeValueId(attribute_value_id);
            // 是否主图(非必须)
            if (StringUtils.isNotBlank(s_main_pic)) {
                // Boolean.parseBoolean is true only for "true", ignoring case. "TRUE" gives true,
                // while "1", "yes" or "Y" give false and still set the flag. A blank value skips
                // setMainPic entirely.
                Boolean main_pic = Boolean.parseBoolean(s_main_pic);
                request.setMainPic(main_pic);
            }
            // 图片文件(必须)
            FileItem fileItem = new FileItem("file1", JdUtils.getImageUrl(imageUrl));
            // If reading the image bytes throws, the exception is caught below as -111 and nothing
            // is uploaded.
            request.setImage(fileItem);
            WarePropimgAddResponse response = client.execute(request);
            String code = response.getCode();
            if ("0".equals(code)) {
                jResult.put("code", code);
                // The id from response.getId() is the value the delete and update methods take as
                // image_id.
                jResult.put("id", response.getId());
            } else {
                jResult.put("code", code);
                jResult.put("error", response.getMsg());
            }
        } catch (Exception e) {
            jResult.put("code", "-111");
            jResult.put("error", "出现异常信息:" + e.getMessage());
            e.printStackTrace();
        }
        return jResult;
    }

    /**
     * Deletes one property image. The three ids are sent without blank checks, and the no-argument
     * client is used. On success the result repeats the response's image id under "id".
     */
    @Override
    public JSONObject productPropimgDelete(String ware_id, String attribute_value_id, String image_id) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient();
            WarePropimgDeleteRequest request = new WarePropimgDeleteRequest();
            // 商品编号(必须)
            request.setWareId(ware_id);
            // 属性编号(必须)
            request.setAttributeValueId(attribute_value_id);
            // 图片编号(必须)
            request.setImageId(image_id);
            WarePropimgDeleteResponse response = client.execute(request);
            String code = response.getCode();
            if ("0".equals(code)) {
                jResult.put("code", code);
                // The result key is "id" even though the value comes from getImageId. The update
                // method uses the same key.
                jResult.put("id", response.getImageId());
            } else {
                jResult.put("code", code);
                jResult.put("error", response.getMsg());
            }
        } catch (Exception e) {
            jResult.put("code", "-111");
            jResult.put("error", "出现异常信息:" + e.getMessage());
            e.printStackTrace();
        }
        return jResult;
    }

    /**
     * Changes one property image through the no-argument client. The parameter order differs from
     * the upload method: the flag comes before image_id here. The main flag is optional and parsed
     * the same way as in the upload.
     */
    @Override
    public JSONObject productPropimgUpdate(String ware_id, String attribute_value_id, String is_main_pic, String image_id) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient();
            WarePropimgUpdateRequest request = new WarePropimgUpdateRequest();
            // 商品编号(必须)
            request.setWareId(ware_id);
            // 属性编号(必须)
            request.setAttributeValueId(attribute_value_id);
            // 是否主图(非必须)
            if (StringUtils.isNotBlank(is_main_pic)) {
                // Same parsing as the upload method: only case-insensitive "true" sets the main
                // flag to true. Blank leaves it unset, so the request carries no main-image
                // change.
                Boolean main_pic = Boolean.parseBoolean(is_main_pic);
                request.setMainPic(main_pic);
            }
            // 图片编号(必须)
            request.setImageId(image_id);
            WarePropimgUpdateResponse response = client.execute(request);
            String code = response.getCode();
            if ("0".equals(code)) {
                jResult.put("code", code);
                // Only the image id is returned. The updated main flag is not read back.
                jResult.put("id", response.getImageId());
            } else {
                jResult.put("code", code);
                jResult.put("error", response.getMsg());
            }
        } catch (Exception e) {
            jResult.put("code", "-111");
            jResult.put("error", "出现异常信息:" + e.getMessage());
            e.printStackTrace();
        }
        return jResult;
    }

    /**
     * Paged search over one ware's property images through the shop-based client. page and
     * page_size are required and sent as given. Entries use the same keys as
     * getProductPropimgList, under imgList.
     */
    @Override
    public JSONObject getProductPropimgsSearch(JSONObject jShop, String ware_id, String page, String page_size, String fields) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            // Unlike getProductPropimgList, this variant uses the shop-based client, so the caller
            // chooses the account.
            JdClient client = JdUtils.jdclient(jShop);
            WarePropimgsSearchRequest request = new WarePropimgsSearchRequest();
            // 商品编号(必须)
            request.setWareId(ware_id);
            // 页码(必须)
            request.setPage(page);
            // 每页条数(必须)
            request.setPageSize(page_size);
            // 返回字段,用逗号分隔,不要有空格(非必须)
            if (StringUtils.isNotBlank(fields)) {
                request.setFields(fields);
            }
            WarePropimgsSearchResponse response = client.execute(request);
            String code = response.getCode();
            if ("0".equals(code)) {
                jResult.put("code", code);
                JSONArray jsonArray = new JSONArray();
                List<WarePropimg> list = response.getWarePropimg();
                // A null list ends in -111. Null images are skipped. No total is returned.
                for (WarePropimg warePropimg : list) {
                    if (warePropimg == null) {
                        continue;
                    }
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("img_id", warePropimg.getImgId());
                    jsonObject.put("ware_id", warePropimg.getWareId());
                    jsonObject.put("color_id", warePropimg.getColorId());
                    jsonObject.put("is_main", warePropimg.getMain());
                    jsonObject.put("img_url", warePropimg.getImgUrl());
                    jsonObject.put("created", warePropimg.getCreated());
                    jsonArray.put(jsonObject);
                }
                jResult.put("imgList", jsonArray);
            } else {
                jResult.put("code", code);
                jResult.put("error", response.getMsg());
            }
        } catch (Exception e) {
            jResult.put("code", "-111");
            jResult.put("error", "出现异常信息:" + e.getMessage());
            e.printStackTrace();
        }
        return jResult;
    }

    /**
     * Sends an area-limit update for one ware. All five strings are set as given, with no blank
     * check or format validation, so the remote side alone judges how levs, area_fids and area_ids
     * line up.
     */
    @Override
    public JSONObject productAreaLimitUpdate(String ware_id, String type, String levs, String area_fids, String area_ids) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient();
            WareAreaLimitUpdateRequest request = new WareAreaLimitUpdateRequest();
            // 商品Id(必须)
            request.setWareId(ware_id);
            // 限制类型(必须)
            request.setType(type);
            // 区域级别(必须)
            request.setLevs(levs);
            // 上级区域ID(必须)
            request.setAreaFids(area_fids);
            // 区域ID(必须)
            request.setAreaIds(area_ids);
            WareAreaLimitUpdateResponse response = client.execute(request);
            String code = response.getCode();
            if ("0".equals(code)) {
                jResult.put("code", code);
                // Success returns only the ware id. The stored limits can be read back with
                // getProductAreaLimitSearch.
                jResult.put("ware_id", response.getWareId());
            } else {
                jResult.put("code", code);
                jResult.put("error", response.getMsg());
            }
        } catch (Exception e) {
            jResult.put("code", "-111");
            jResult.put("error", "出现异常信息:" + e.getMessage());
            e.printStackTrace();
        }
        return jResult;
    }

    /**
     * Reads the area limits of one ware for the given type. Each non-null limit becomes a flat
     * entry under wareAreaList.
     */
    @Override
    public JSONObject getProductAreaLimitSearch(String ware_id, String type, String fields) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            // No shop argument is taken, so the no-argument client is used, as in the update
            // counterpart.
            JdClient client = JdUtils.jdclient();
            WareAreaLimitSearchRequest request = new WareAreaLimitSearchRequest();
            // 商品Id(必须)
            request.setWareId(ware_id);
            // 限制类型(必须)
            request.setType(type);
            // 返回字段(非必须)
            if (StringUtils.isNotBlank(fields)) {
                request.setFields(fields);
            }
            WareAreaLimitSearchResponse response = client.execute(request);
            String code = response.getCode();
            if ("0".equals(code)) {
                jResult.put("code", code);
                JSONArray jsonArray = new JSONArray();
                List<WareAreaLimit> list = response.getWareAreaLimits();
                // A null list throws here and is reported as -111. Null entries are skipped.
                for (WareAreaLimit wareAreaLimit : list) {
                    if (wareAreaLimit == null) {
                        continue;
                    }
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("ware_id", wareAreaLimit.getWareId());
                    jsonObject.put("vender_id", wareAreaLimit.getVenderId());
                    jsonObject.put("area_fid", wareAreaLimit.getAreaFid());
                    jsonObject.put("lev", wareAreaLimit.getLev());
                    jsonObject.put("type", wareAreaLimit.getType());
                    // area_ids is copied exactly as the getter returns it, with no splitting or
                    // joining done here.
                    jsonObject.put("area_ids", wareAreaLimit.getAreaIds());
                    jsonObject.put("created", wareAreaLimit.getCreated());
                    jsonObject.put("modified", wareAreaLimit.getModified());
                    jsonArray.put(jsonObject);
                }
                // The array is stored even when empty, so "0" with an empty wareAreaList means no
                // limits came back.
                jResult.put("wareAreaList", jsonArray);
            } else {
                jResult.put("code", code);
                jResult.put("error", response.getMsg());
            }
        } catch (Exception e) {
            jResult.put("code", "-111");
            jResult.put("error", "出现异常信息:" + e.getMessage());
            e.printStackTrace();
        }
        return jResult;
    }

    /**
     * Creates a template from a name and a contents array passed as is. Both are set without blank
     * checks. Success returns the new template id under "id".
     */
    @Override
    public JSONObject productTemplateAdd(String name, String[] contents) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient();
            WareTemplateAddRequest request = new WareTemplateAddRequest();
            // 模板名称
            request.setName(name);
            // 模板内容
            request.setContents(contents);
            WareTemplateAddResponse response = client.execute(request);
            String code = response.getCode();
            if ("0".equals(code)) {
                jResult.put("code", code);
                // This id is what productTemplateUpdate, productTemplateDelete, getProductTemplate
                // and productTemplateToWaresUpdate take.
                jResult.put("id", response.getId());
            } else {
                jResult.put("code", code);
                jResult.put("error", response.getMsg());
            }
        } catch (Exception e) {
            jResult.put("code", "-111");
            jResult.put("error", "出现异常信息:" + e.getMessage());
            e.printStackTrace();
        }
        return jResult;
    }

    /**
     * Sends id, name and contents. On success the result carries the id taken from the response.
     */
    @Override
    public JSONObject productTemplateUpdate(String id, String name, String[] contents) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient();
            WareTemplateUpdateRequest request = new WareTemplateUpdateRequest();
            // None of the three values is checked for blank, so a null id, name or contents
            // reaches the request unchanged, unlike the optional fields elsewhere in this class.
            request.setId(id);
            request.setName(name);
            request.setContents(contents);
            WareTemplateUpdateResponse response = client.execute(request);
            String code = response.getCode();
            if ("0".equals(code)) {
                jResult.put("code", code);
                jResult.put("id", response.getId());
            } else {
                jResult.put("code", code);
                jResult.put("error", response.getMsg());
            }
        } catch (Exception e) {
            jResult.put("code", "-111");
            jResult.put("error", "出现异常信息:" + e.getMessage());
            e.printStackTrace();
        }
        return jResult;
    }

    /**
     * Deletes one template by id through the no-argument client. Success returns the id the
     * response reports.
     */
    @Override
    public JSONObject productTemplateDelete(String id) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient();
            WareTemplateDeleteRequest request = new WareTemplateDeleteRequest();
            // 模板ID
            request.setId(id);
            WareTemplateDeleteResponse response = client.execute(request);
            String code = response.getCode();
            if ("0".equals(code)) {
                jResult.put("code", code);
                // The id comes from the response, not from the argument, so it shows which
                // template the remote side acted on.
                jResult.put("id", response.getId());
            } else {
                jResult.put("code", code);
                jResult.put("error", response.getMsg());
            }
        } catch (Exception e) {
            jResult.put("code", "-111");
            jResult.put("error", "出现异常信息:" + e.getMessage());
            e.printStackTrace();
        }
        return jResult;
    }

    /**
     * Lists templates, keeping only each template's id and name in wareTemplateList. An optional
     * fields string narrows the remote reply.
     */
    @Override
    public JSONObject getProductTemplateIdList(String fields) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient();
            WareTemplateIdsAndNamesGetRequest request = new WareTemplateIdsAndNamesGetRequest();
            // 返回字段(非必须)
            if (StringUtils.isNotBlank(fields)) {
                request.setFields(fields);
            }
            WareTemplateIdsAndNamesGetResponse response = client.execute(request);
            String code = response.getCode();
            if ("0".equals(code)) {
                jResult.put("code", code);
                JSONArray jsonArray = new JSONArray();
                List<WareTemplate> list = response.getWareTemplateList();
                // A null list ends in -111. Null templates are skipped, so the array can be
                // shorter than the remote list.
                for (WareTemplate wareTemplate : list) {
                    if (wareTemplate == null) {
                        continue;
                    }
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("id", wareTemplate.getId());
                    jsonObject.put("name", wareTemplate.getName());
                    jsonArray.put(jsonObject);
                }
                jResult.put("wareTemplateList", jsonArray);
            } else {
                jResult.put("code", code);
                jResult.put("error", response.getMsg());
            }
        } catch (Exception e) {
            jResult.put("code", "-111");
            jResult.put("error", "出现异常信息:" + e.getMessage());
            e.printStackTrace();
        }
        return jResult;
    }

    /**
     * Fetches one template and joins its contents array into one comma-separated string under
     * "contents". A reply without a template yields only code.
     */
    @Override
    public JSONObject getProductTemplate(String id, String fields) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient();
            WareTemplateGetRequest request = new WareTemplateGetRequest();
            // 模板ID
            request.setId(id);
            // 返回字段(非必须)
            if (StringUtils.isNotBlank(fields)) {
                request.setFields(fields);
            }
            WareTemplateGetResponse response = client.execute(request);
            String code = response.getCode();
            if ("0".equals(code)) {
                jResult.put("code", code);
                WareTemplate wareTemplate = response.getWareTemplate();
                if (wareTemplate != null) {
                    JSONObject jsonObject = new JSONObject();
                    // Starting from "" means that null or empty contents both give "contents":"",
                    // which callers cannot tell apart.
                    String content = "";
                    String[] contents = wareTemplate.getContents();
                    if (contents != null) {
                        for (int i = 0; i < contents.length; i++) {
                            // The last element gets no trailing comma. For example, ["a","b","c"]
                            // builds "a," then "a,b," then "a,b,c". A null element becomes the
                            // text "null", and a comma inside an element cannot be told apart from
                            // the separator.
                            if (i == contents.length - 1) {
                                content = content + contents[i];
                            } else {
                                content = content + contents[i] + ",";
                            }
                        }
                    }
                    jsonObject.put("id", wareTemplate.getId());
                    jsonObject.put("name", wareTemplate.getName());
                    jsonObject.put("contents", content);
                    // The result nests id, name and the joined contents under wareTemplate. The
                    // joined string is not the array form that productTemplateAdd and
                    // productTemplateUpdate take.
                    jResult.put("wareTemplate", jsonObject);
                }
            } else {
                jResult.put("code", code);
                jResult.put("error", response.getMsg());
            }
        } catch (Exception e) {
            jResult.put("code", "-111");
            jResult.put("error", "出现异常信息:" + e.getMessage());
            e.printStackTrace();
        }
        return jResult;
    }

    /**
     * Applies one template to the wares listed in ware_ids, a comma-separated string sent as is. A
     * successful result carries only code. Per-ware outcomes are not returned.
     */
    @Override
    public JSONObject productTemplateToWaresUpdate(String id, String ware_ids) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient();
            WareTemplateToWaresUpdateRequest request = new WareTemplateToWaresUpdateRequest();
            // 模板ID
            request.setId(id);
            // 商品ID,多个用逗号分隔
            request.setWareIds(ware_ids);
            WareTemplateToWaresUpdateResponse response = client.execute(request);
            String code = response.getCode();
            if ("0".equals(code)) {
                // Only the code is stored on success, so callers learn nothing about which ware
                // ids were affected.
                jResult.put("code", code);
            } else {
                jResult.put("code", code);
                jResult.put("error", response.getMsg());
            }
        } catch (Exception e) {
            jResult.put("code", "-111");
            jResult.put("error", "出现异常信息:" + e.getMessage());
            e.printStackTrace();
        }
        return jResult;
    }
}
