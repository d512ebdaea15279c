/*
 * Wraps the SKU endpoints of the JD open-platform SDK for one shop, whose JSON is handed to
 * JdUtils.jdclient to get a JdClient. Every method follows the same path: build one request
 * object, send required fields as given and optional ones only when non-blank, execute it, and
 * fold the response into a new JSONObject. A service code of "0" adds endpoint data: "id" plus
 * "created" or "modified" for writes, and "skuInfo" or "skuList" for reads. Any other code adds
 * "error" with the response message. An exception inside the body is returned as code "-111"
 * instead of propagating. The methods share no fields, so they can be called in any order.
 */
package net.taltevan.thirdinterface.jingdong.impl;

import com.jd.open.api.sdk.JdClient;
import com.jd.open.api.sdk.domain.ware.Sku;
import com.jd.open.api.sdk.request.ware.SkuCustomGetRequest;
import com.jd.open.api.sdk.request.ware.WareSkuAddRequest;
import com.jd.open.api.sdk.request.ware.WareSkuDeleteRequest;
import com.jd.open.api.sdk.request.ware.WareSkuGetRequest;
import com.jd.open.api.sdk.request.ware.WareSkuPriceUpdateRequest;
import com.jd.open.api.sdk.request.ware.WareSkuStockUpdateRequest;
import com.jd.open.api.sdk.request.ware.WareSkuUpdateRequest;
import com.jd.open.api.sdk.request.ware.WareSkusGetRequest;
import com.jd.open.api.sdk.response.ware.SkuCustomGetResponse;
import com.jd.open.api.sdk.response.ware.WareSkuAddResponse;
import com.jd.open.api.sdk.response.ware.WareSkuDeleteResponse;
import com.jd.open.api.sdk.response.ware.WareSkuGetResponse;
import com.jd.open.api.sdk.response.ware.WareSkuPriceUpdateResponse;
import com.jd.open.api.sdk.response.ware.WareSkuStockUpdateResponse;
import com.jd.open.api.sdk.response.ware.WareSkuUpdateResponse;
import com.jd.open.api.sdk.response.ware.WareSkusGetResponse;

import java.util.List;

import net.taltevan.thirdinterface.jingdong.IJdProductSkuService;
import net.taltevan.thirdinterface.jingdong.util.JdUtils;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 商品 sku 实现类
 */
public class JdProductSkuService implements IJdProductSkuService {
    /**
     * 新增单个商品SKU
     * @param jShop 商店
     * @param ware_id 商品编号
     * @param attributes SKU的销售属性组合字符串（颜色，大小，等等，可通过类目API获取某类目下的销售属性）,格式是（20000:3267168;3962101:19925012），
     * @param jd_price SKU的销售价格，
     * @param stock_num 库存数量
     * @param outer_id 商品外部id
     * @param trade_no 外部商家taobao.ware.sku.add接口唯一交易编号，
     * @return JSONObject 新增单个商品SKU返回结果
     * @throws Exception
     */
    @Override
    public JSONObject productSkuAdd(JSONObject jShop, String ware_id, String attributes, String jd_price, String stock_num,
                                    String outer_id, String trade_no) throws Exception {
        // The result starts empty and each branch below fills it. org.json drops a key whose value
        // is null, so a null code or sku id from the response simply leaves that key out.
        JSONObject jResult = new JSONObject();
        try {
            // The client is built inside the try, so a failure building it is reported as "-111"
            // like any other exception.
            JdClient client = JdUtils.jdclient(jShop);
            WareSkuAddRequest request = new WareSkuAddRequest();
            // These four are required by this method and are set unconditionally, even when null
            // or blank; nothing here validates ware_id, the attribute string or the numeric
            // strings.
            request.setWareId(ware_id);
            request.setAttributes(attributes);
            request.setJdPrice(jd_price);
            request.setStockNum(stock_num);
            // StringUtils.isNotBlank is false for null, "" and whitespace-only input such as "  ",
            // so those leave the optional field unset instead of sending an empty value.
            if (StringUtils.isNotBlank(outer_id)) {
                request.setOuterId(outer_id);
            }
            if (StringUtils.isNotBlank(trade_no)) {
                request.setTradeNo(trade_no);
            }
            WareSkuAddResponse response = client.execute (request);
            String code = response.getCode();
            // Putting the literal first means a null code takes the else branch rather than
            // throwing NullPointerException; any non-"0" value, for example "10", is copied
            // through with the service message.
            if ("0".equals(code)) {
                jResult.put("code", code);
                // On success the add endpoint yields the new SKU id and its creation time, stored
                // as "id" and "created".
                jResult.put("id", response.getSkuId());
                jResult.put("created", response.getCreated());
            }else{
                jResult.put("code", code);
                jResult.put("error", response.getMsg());
            }
        }catch(Exception e){
            // "-111" is the fixed code for every exception caught here, from client construction
            // to the network call. The message gets a Chinese prefix meaning "exception
            // occurred:", and a null message prints as "null".
            jResult.put("code", "-111");
            jResult.put("error", "出现异常信息:" + e.getMessage());
            // The trace goes to standard error and the exception is not rethrown, so callers see
            // the failure only through the returned code.
            e.printStackTrace();
        }
        return jResult;
    }


    /**
     * 更新商品sku
     * @param jShop 商店
     * @param ware_id 商品编号
     * @param jd_price SKU的销售价格
     * @param stock_num 库存数量
     * @param sku_id sku编号
     * @param outer_id 商品外部id
     * @param trade_no 外部商家taobao.ware.sku.update接口唯一交易编号
     * @return JSONObject 更新商品sku数据
     * @throws Exception
     */
    @Override
    public JSONObject productSkuUpdate(JSONObject jShop, String ware_id, String jd_price, String stock_num,
                                       String sku_id, String outer_id, String trade_no) throws Exception {
        // Same request, execute and map flow as productSkuAdd. Here sku_id and ware_id together
        // identify the SKU, and success reports "modified" instead of "created".
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient(jShop);
            WareSkuUpdateRequest request = new WareSkuUpdateRequest();
            request.setWareId(ware_id);
            request.setSkuId(sku_id);
            request.setJdPrice(jd_price);
            // Price and stock are sent as passed, even when null or blank, while outer_id and
            // trade_no below stay optional.
            request.setStockNum (stock_num);
            if (StringUtils.isNotBlank(outer_id)) {
                request.setOuterId(outer_id);
            }
            if (StringUtils.isNotBlank(trade_no)) {
                request.setTradeNo(trade_no);
            }
            WareSkuUpdateResponse response = client.execute (request);
            String code = response.getCode();
            if ("0".equals(code)) {
                jResult.put("code", code);
                jResult.put("id", response.getSkuId());
                jResult.put("modified", response.getModified());
            }else{
                jResult.put("code", code);
                jResult.put("error", response.getMsg());
            }
        }catch(Exception e){
            jResult.put("code", "-111");
            jResult.put("error", "出现异常信息:" + e.getMessage());
            e.printStackTrace();
        }
        return jResult;
    }


    /**
     * 批量增加或减少SKU库存接口
     * @param jShop 商店
     * @param sku_id SKU的ID集合
     * @param outer_id SKU的外部ID集合
     * @param quantity 增加或减少的库存数处理成"[{"field1":value1,field2:value2...}]"的形式传入
     * @param trade_no 外部商家taobao.ware.sku.update接口唯一交易编号
     * @return JSONObject 批量增加或减少SKU库存返回结果
     * @throws Exception
     */
    @Override
    public JSONObject productSkuUpdateStock(JSONObject jShop, String sku_id, String outer_id, String quantity,
                                            String trade_no) throws Exception {
        // Batch stock change. Both sku_id and outer_id are optional here, so the caller picks
        // which identifier set to send. If both are blank, the request carries only the quantity
        // payload.
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient(jShop);
            WareSkuStockUpdateRequest request = new WareSkuStockUpdateRequest();
            if (StringUtils.isNotBlank(sku_id)) {
                request.setSkuId(sku_id);
            }
            if (StringUtils.isNotBlank(outer_id)) {
                request.setOuterId(outer_id);
            }
            // quantity is always sent and is passed through untouched in the JSON-array text form
            // the Javadoc describes; no parsing or validation happens here.
            request.setQuantity (quantity);
            if (StringUtils.isNotBlank(trade_no)) {
                request.setTradeNo(trade_no);
            }
            WareSkuStockUpdateResponse response = client.execute (request);
            String code = response.getCode();
            if ("0".equals(code)) {
                jResult.put("code", code);
                // Success is mapped with the same "id" and "modified" keys as a single update, so
                // a caller can handle both the same way.
                jResult.put("id", response.getSkuId());
                jResult.put("modified", response.getModified());
            }else{
                jResult.put("code", code);
                jResult.put("error", response.getMsg());
            }
        }catch(Exception e){
            jResult.put("code", "-111");
            jResult.put("error", "出现异常信息:" + e.getMessage());
            e.printStackTrace();
        }
        return jResult;
    }


    /**
     * 修改单个商品SKU价格
     * @param jShop 商店
     * @param sku_id SKU的ID
     * @param outer_id SKU的外部ID
     * @param price 商品sku的成本价
     * @param market_price 商品sku的市场价
     * @param jd_price 商品sku的京东价
     * @param trade_no 外部商家taobao.ware.sku.update接口唯一交易编号
     * @return JSONObject 修改单个商品SKU价格返回结果
     * @throws Exception
     */
    @Override
    public JSONObject productSkuUpdatePrice(JSONObject jShop, String sku_id, String outer_id, String price,
                                            String market_price, String jd_price, String trade_no) throws Exception {
        // Price update: as in the stock method, the SKU is chosen by sku_id or outer_id, whichever
        // is non-blank.
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient(jShop);
            WareSkuPriceUpdateRequest request = new WareSkuPriceUpdateRequest();
            if (StringUtils.isNotBlank(sku_id)) {
                request.setSkuId(sku_id);
            }
            if (StringUtils.isNotBlank(outer_id)) {
                request.setOuterId(outer_id);
            }
            // The cost price is always sent, while the market and JD prices below are sent only
            // when non-blank, so a caller can change just a subset of the three prices.
            request.setPrice(price);
            if (StringUtils.isNotBlank(market_price)) {
                request.setMarketPrice(market_price);
            }
            if (StringUtils.isNotBlank(jd_price)) {
                request.setJdPrice(jd_price);
            }
            if (StringUtils.isNotBlank(trade_no)) {
                request.setTradeNo(trade_no);
            }
            WareSkuPriceUpdateResponse response = client.execute(request);
            String code = response.getCode();
            if ("0".equals(code)) {
                jResult.put("code", code);
                jResult.put("id", response.getSkuId());
                jResult.put("modified", response.getModified());
            }else{
                jResult.put("code", code);
                jResult.put("error", response.getMsg());
            }
        }catch(Exception e){
            jResult.put("code", "-111");
            jResult.put("error", "出现异常信息:" + e.getMessage());
            e.printStackTrace();
        }
        return jResult;
    }



    /**
     * 删除单个商品SKU
     * @param jShop 商店
     * @param sku_id 商品sku的ID
     * @param trade_no 外部商家taobao.ware.sku.delete接口唯一交易编号
     * @return JSONObject 删除单个商品SKU返回结果
     * @throws Exception
     */
    @Override
    public JSONObject productSkuDelete(JSONObject jShop, String sku_id, String trade_no) throws Exception {
        // Single-SKU delete. Only sku_id and the optional trade number are sent.
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient(jShop);
            WareSkuDeleteRequest request = new WareSkuDeleteRequest();
            request.setSkuId(sku_id);
            if (StringUtils.isNotBlank(trade_no)) {
                request.setTradeNo(trade_no);
            }
            WareSkuDeleteResponse response = client.execute(request);
            String code = response.getCode();
            if ("0".equals(code)) {
                jResult.put("code", code);
                jResult.put("id", response.getSkuId());
                // The delete endpoint's time is stored under "modified", matching the update
                // methods rather than "created".
                jResult.put("modified", response.getModified());
            }else{
                jResult.put("code", code);
                jResult.put("error", response.getMsg());
            }
        }catch(Exception e){
            jResult.put("code", "-111");
            jResult.put("error", "出现异常信息:" + e.getMessage());
            e.printStackTrace();
        }
        return jResult;
    }




    /**
     * 根据 sku 的 ID 获取sku
     * @param jShop  商店
     * @param sku_id  sku的ID
     * @param fields   需要返回的字段列表<br/>可选值为:Sku结构体中的所有字段, <br/> 字段之间用","隔开
     * @return JSONObject 商品sku数据
     * @throws Exception
     */
    @Override
    public JSONObject getProductSku(JSONObject jShop, String sku_id, String fields) throws Exception {
        // Looks up one SKU by its platform id and flattens the SDK Sku into a JSON object.
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient(jShop);
            WareSkuGetRequest request = new WareSkuGetRequest();
            request.setSkuId(sku_id);
            // A blank field list is left unset rather than sent empty.
            if (StringUtils.isNotBlank(fields)) {
                request.setFields(fields);
            }
            WareSkuGetResponse response = client.execute (request);
            String code = response.getCode();
            if ("0".equals(code)) {
                jResult.put("code", code);
                Sku sku = response.getSku();
                // A "0" code with no Sku still returns a result holding only "code", so callers
                // must test for "skuInfo" rather than rely on the code alone.
                if(sku != null){
                    // All twelve Sku getters map to snake_case keys; getProductSkuByOutId and
                    // getProductSkuList use the same key names, so a key renamed here should be
                    // renamed in all three.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("sku_id", sku.getSkuId());
                    jsonObject.put("ware_id", sku.getWareId());
                    jsonObject.put("shop_id", sku.getShopId());
                    jsonObject.put("attributes", sku.getAttributes());
                    jsonObject.put("cost_price", sku.getCostPrice());
                    jsonObject.put("market_price", sku.getMarketPrice());
                    jsonObject.put("jd_price", sku.getJdPrice());
                    jsonObject.put("stock_num", sku.getStockNum());
                    jsonObject.put("status", sku.getStatus());
                    jsonObject.put("created", sku.getCreated());
                    jsonObject.put("modified", sku.getModified());
                    jsonObject.put("outer_id", sku.getOuterId());
                    jResult.put("skuInfo", jsonObject);
                }
            }else{
                jResult.put("code", code);
                jResult.put("error", response.getMsg());
            }
        }catch(Exception e){
            jResult.put("code", "-111");
            jResult.put("error", "出现异常信息:" + e.getMessage());
            e.printStackTrace();
        }
        return jResult;
    }




    /**
     * 根据商家自定义sku的编码，获得对应sku商品
     * @param jShop 商店
     * @param outer_id sku编码
     * @param fields  需要返回的字段列表<br/>可选值为:Sku结构体中的所有字段, <br/> 字段之间用","隔开
     * @return JSONObject 商品sku数据
     * @throws Exception
     */
    @Override
    public JSONObject getProductSkuByOutId(JSONObject jShop, String outer_id, String fields) throws Exception {
        // Same lookup as getProductSku, but keyed by the merchant's own SKU code; outer_id is sent
        // as given, even when blank.
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient(jShop);
            SkuCustomGetRequest request = new SkuCustomGetRequest();
            request.setOuterId(outer_id);
            if (StringUtils.isNotBlank(fields)) {
                request.setFields(fields);
            }
            SkuCustomGetResponse response = client.execute (request);
            String code = response.getCode();
            if ("0".equals(code)) {
                jResult.put("code", code);
                Sku sku = response.getSku();
                // As in getProductSku, a missing Sku gives a success result with no "skuInfo" key.
                if(sku != null){
                    // Identical mapping to getProductSku; keep the two in step.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("sku_id", sku.getSkuId());
                    jsonObject.put("ware_id", sku.getWareId());
                    jsonObject.put("shop_id", sku.getShopId());
                    jsonObject.put("attributes", sku.getAttributes());
                    jsonObject.put("cost_price", sku.getCostPrice());
                    jsonObject.put("market_price", sku.getMarketPrice());
                    jsonObject.put("jd_price", sku.getJdPrice());
                    jsonObject.put("stock_num", sku.getStockNum());
                    jsonObject.put("status", sku.getStatus());
                    jsonObject.put("created", sku.getCreated());
                    jsonObject.put("modified", sku.getModified());
                    jsonObject.put("outer_id", sku.getOuterId());
                    jResult.put("skuInfo", jsonObject);
                }
            } else{
                jResult.put("code", code);
                jResult.put("error", response.getMsg());
            }
        }catch(Exception e){
            jResult.put("code", "-111");
            jResult.put("error", "出现异常信息:" + e.getMessage());
            e.printStackTrace();
        }
        return jResult;
    }



    /**
     * 批量获取商品Sku，根据wareIds批量查询sku
     * @param jShop 商店
     * @param ware_ids  商品ID列表，用';'隔开
     * @param fields   需要返回的字段列表<br/>可选值为:Sku结构体中的所有字段, <br/> 字段之间用","隔开
     * @return JSONObject 商品sku列表
     * @throws Exception
     */
    @Override
    public JSONObject getProductSkuList(JSONObject jShop, String ware_ids, String fields) throws Exception {
        // Batch lookup. ware_ids is sent as one ';'-separated string and is not split or checked
        // here.
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient(jShop);
            WareSkusGetRequest request = new WareSkusGetRequest();
            request.setWareIds(ware_ids);
            if (StringUtils.isNotBlank(fields)) {
                request.setFields(fields);
            }
            WareSkusGetResponse response = client.execute(request);
            String code = response.getCode();
            if ("0".equals(code)) {
                jResult.put("code", code);
                JSONArray jsonArray = new JSONArray();
                // If the SDK returns a null list, the for-each throws NullPointerException, which
                // the catch turns into code "-111".
                List<Sku> skuList = response.getSkus();
                for(Sku sku : skuList){
                    // Null entries are skipped, so the array holds only mapped SKUs; a list of
                    // three with one null yields two entries.
                    if(sku == null){
                        continue;
                    }
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("sku_id", sku.getSkuId());
                    jsonObject.put("ware_id", sku.getWareId());
                    jsonObject.put("shop_id", sku.getShopId());
                    jsonObject.put("attributes", sku.getAttributes());
                    jsonObject.put("cost_price", sku.getCostPrice());
                    jsonObject.put("market_price", sku.getMarketPrice());
                    jsonObject.put("jd_price", sku.getJdPrice());
                    jsonObject.put("stock_num", sku.getStockNum());
                    jsonObject.put("status", sku.getStatus());
                    jsonObject.put("created", sku.getCreated());
                    jsonObject.put("modified", sku.getModified());
                    jsonObject.put("outer_id", sku.getOuterId());
                    jsonArray.put (jsonObject);
                }
                // On success "skuList" is always present; an empty SDK list gives an empty array
                // rather than a missing key.
                jResult.put("skuList", jsonArray);
            }else{
                jResult.put("code", code);
                jResult.put("error", response.getMsg());
            }
        }catch (Exception e){
            jResult.put("code", "-111");
            jResult.put("error", "出现异常信息:" + e.getMessage());
            e.printStackTrace();
        }
        return jResult;
    }



}
