/*
 * Wraps the JD shop endpoints for adding, updating, deleting and listing merchant-defined in-store
 * categories and for reading vender and shop info. It follows the same flow as the SKU service,
 * except that each method takes its client from the no-argument JdUtils.jdclient(), so no shop
 * object is passed in. Each method returns a new JSONObject: code "0" adds endpoint data, any
 * other code adds "error" with the service message, and an exception inside the body becomes code
 * "-111". No state is shared between calls.
 */
package net.taltevan.thirdinterface.jingdong.impl;

import com.jd.open.api.sdk.JdClient;
import com.jd.open.api.sdk.domain.seller.ShopSafService.ShopJosResult;
import com.jd.open.api.sdk.domain.sellercat.ShopCategory;
import com.jd.open.api.sdk.request.seller.SellerVenderInfoGetRequest;
import com.jd.open.api.sdk.request.seller.VenderShopQueryRequest;
import com.jd.open.api.sdk.request.sellercat.SellerCatAddRequest;
import com.jd.open.api.sdk.request.sellercat.SellerCatDeleteRequest;
import com.jd.open.api.sdk.request.sellercat.SellerCatUpdateRequest;
import com.jd.open.api.sdk.request.sellercat.SellerCatsGetRequest;
import com.jd.open.api.sdk.response.seller.SellerVenderInfoGetResponse;
import com.jd.open.api.sdk.response.seller.VenderInfoResult;
import com.jd.open.api.sdk.response.seller.VenderShopQueryResponse;
import com.jd.open.api.sdk.response.sellercat.SellerCatAddResponse;
import com.jd.open.api.sdk.response.sellercat.SellerCatDeleteResponse;
import com.jd.open.api.sdk.response.sellercat.SellerCatUpdateResponse;
import com.jd.open.api.sdk.response.sellercat.SellerCatsGetResponse;

import java.util.List;

import net.taltevan.thirdinterface.jingdong.IJdShopService;
import net.taltevan.thirdinterface.jingdong.util.JdUtils;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 店铺服务的实现类
 */
public class JdShopService implements IJdShopService {

    /**
     * 新增卖家自定义店内类目
     * @param parent_id 父级商家自定义店内类目编号；创建顶级类目时，值为“0”；创建子类目时，值不能为“0”
     * @param name 商家自定义店内类目名称
     * @param is_open 商家自定义类目是否打开；未经过审核，默认为true；审核后默认遵从审核的结果；
     *                如果隐藏,那么在商品编辑操作时,该商家自定义类目不可用；修改前台页面的时候,该商家自定义类目不可见
     * @param is_home_show 商家自定义类目在店铺首页是否显示；默认false
     * @return JSONObject 新增卖家自定义店内类目返回结果
     * @throws Exception
     */
    @Override
    public JSONObject sellerCatAdd(String parent_id, String name, String is_open, String is_home_show) throws Exception {
        // Adds a category under parent_id, which is sent as given; per the Javadoc, "0" creates a
        // top-level category.
        JSONObject jResult = new JSONObject();
        try {
            // Creating the client inside the try means a failure here is also reported as "-111".
            JdClient client = JdUtils.jdclient();
            SellerCatAddRequest request = new SellerCatAddRequest();
            request.setParentId(parent_id);
            request.setName(name);
            // A blank flag leaves the option unset. Otherwise Boolean.parseBoolean yields true
            // only for "true" in any letter case, so "TRUE" sends true while "yes" or "1" sends
            // false.
            if (StringUtils.isNotBlank(is_open)){
                request.setOpen(Boolean.parseBoolean(is_open));
            }
            if (StringUtils.isNotBlank(is_home_show)){
                request.setHomeShow(Boolean.parseBoolean(is_home_show));
            }
            SellerCatAddResponse response = client.execute(request);
            String code = response.getCode();
            if("0".equals(code)) {
                jResult.put("code", code);
                // Success stores the new category id as "cid" and its creation time as
                // "create_time".
                jResult.put("cid", response.getCid());
                jResult.put("create_time", response.getCreateTime());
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


    /**
     * 修改卖家自定义店内类目
     * @param cid 商家自定义类目编号
     * @param cat_name 商家自定义类目名称
     * @param home_show 商家自定义类目在店铺首页是否显示
     * @return JSONObject 修改卖家自定义店内类目返回结果
     * @throws Exception
     */
    @Override
    public JSONObject sellerCatUpdate(String cid, String cat_name, String home_show) throws Exception {
        // Only cid is required; a blank name or home_show leaves that property unset.
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient();
            SellerCatUpdateRequest request = new SellerCatUpdateRequest();
            request.setCid(cid);
            if (StringUtils.isNotBlank(cat_name)) {
                request.setName(cat_name);
            }
            if (StringUtils.isNotBlank(home_show)){
                // Same parsing rule as sellerCatAdd: only a case-insensitive "true" sends true.
                request.setHomeShow(Boolean.parseBoolean(home_show));
            }
            SellerCatUpdateResponse response = client.execute(request);
            String code = response.getCode();
            if("0".equals(code)) {
                jResult.put("code", code);
                jResult.put("cid", response.getCid());
                jResult.put("modified", response.getModified());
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


    /**
     * 删除卖家自定义店内类目
     * @param cid 商家自定义类目编号
     * @return JSONObject 删除卖家自定义店内类目返回结果
     * @throws Exception
     */
    @Override
    public JSONObject sellerCatDelete(String cid) throws Exception {
        // Deletes by cid alone, sent as given even when blank.
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient();
            SellerCatDeleteRequest request = new SellerCatDeleteRequest();
            request.setCid (cid);
            SellerCatDeleteResponse response = client.execute(request);
            String code = response.getCode();
            if("0".equals(code)) {
                jResult.put("code", code);
                jResult.put("cid", response.getCid());
                // Delete success reports the service's created time under "created", unlike the
                // update methods' "modified".
                jResult.put("created", response.getCreated());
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


    /**
     * 获取卖家自定义店内类目
     * @param fields 需要返回的字段列表<br/>可选值为:ShopCategory 结构体中的所有字段, <br/> 字段之间用","隔开
     * @return JSONObject 类目列表
     * @throws Exception
     */
    @Override
    public JSONObject getSellerCatList(String fields) throws Exception {
        // Lists every merchant category. A blank field list leaves the request's fields unset.
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient();
            SellerCatsGetRequest request = new SellerCatsGetRequest();
            if (StringUtils.isNotBlank(fields)){
                request.setFields(fields);
            }
            SellerCatsGetResponse response = client.execute(request);
            String code = response.getCode();
            if("0".equals(code)) {
                jResult.put("code", code);
                JSONArray jsonArray = new JSONArray();
                // A null list makes the loop throw NullPointerException, which the catch turns
                // into "-111"; null entries inside it are skipped.
                List<ShopCategory> list = response.getShopCatList();
                for (ShopCategory shopCategory : list) {
                    if (shopCategory == null) {
                        continue;
                    }
                    JSONObject json = new JSONObject();
                    json.put("cid",shopCategory.getCid());
                    json.put("name",shopCategory.getName());
                    json.put("parent_id",shopCategory.getParentId());
                    json.put("shop_id",shopCategory.getShopId());
                    // Some keys differ from the getter names: the order number becomes "index_id",
                    // and the parent, open and home-show flags gain an "is_" prefix.
                    json.put("index_id",shopCategory.getOrderNo());
                    json.put("is_parent",shopCategory.getParent());
                    json.put("is_open",shopCategory.getOpen());
                    json.put("is_home_show",shopCategory.getHomeShow());
                    jsonArray.put (json);
                }
                // This key is capitalised, unlike the snake_case keys elsewhere, and is present on
                // every success, even as an empty array.
                jResult.put("ShopCategoryList", jsonArray);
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


    /**
     * 获取卖家经营类型
     * @return JSONObject 卖家（vender_id）经营类型
     * @throws Exception
     */
    @Override
    public JSONObject getSellerVenderInfo() throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient();
            SellerVenderInfoGetRequest request = new SellerVenderInfoGetRequest();
            // The same fixed ext JSON parameter string is sent on every call.
            request.setExtJsonParam("jingdong");
            SellerVenderInfoGetResponse response = client.execute(request);
            String code = response.getCode();
            if("0".equals(code)) {
                jResult.put("code", code);
                JSONArray jsonArray = new JSONArray();
                VenderInfoResult venderInfoResult = response.getVenderInfoResult();
                // When the service returns no result, the success response holds only "code" and
                // no "venderInfo".
                if(venderInfoResult != null){
                    JSONObject json = new JSONObject();
                    json.put("cate_main",venderInfoResult.getCateMain());
                    json.put("shop_id",venderInfoResult.getShopId());
                    json.put("vender_id",venderInfoResult.getVenderId());
                    json.put("col_type",venderInfoResult.getColType());
                    json.put("shop_name",venderInfoResult.getShopName());
                    jResult.put("venderInfo", json);
                }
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



    /**
     * 获取店铺信息
     * @return  JSONObject 店铺信息
     * @throws Exception
     */
    @Override
    public JSONObject getenderShop() throws Exception {
        // Queries the shop's info with a request that sets no parameters.
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient();
            VenderShopQueryRequest request = new VenderShopQueryRequest();
            VenderShopQueryResponse response = client.execute(request);
            String code = response.getCode();
            if("0".equals(code)) {
                jResult.put("code", code);
                ShopJosResult shopJosResult = response.getShopJosResult();
                // A null result leaves "shopInfo" absent even though code is "0", so callers must
                // check for the key.
                if(shopJosResult != null){
                    JSONObject json = new JSONObject();
                    json.put("open_time",shopJosResult.getOpenTime());
                    json.put("shop_id",shopJosResult.getShopId());
                    json.put("category_main_name",shopJosResult.getCategoryMainName());
                    json.put("category_main",shopJosResult.getCategoryMain());
                    json.put("vender_id",shopJosResult.getVenderId());
                    json.put("brief",shopJosResult.getBrief());
                    json.put("logo_url",shopJosResult.getLogoUrl());
                    json.put("shop_name",shopJosResult.getShopName());
                    jResult.put("shopInfo", json);
                }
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
