package net.taltevan.isone.modules.openapi;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

public interface IOpenPlatformShopService {
    public static String Platform_Flag_Taobao = "taobao";
    public static String Platform_Flag_Paipai = "paipai";


    /**
     * 新增第三方店铺
     * 添加前需要检查商户是否绑定第三方开放平台，保存店铺id与第三方平台店铺id
     *
     * @param merchantId
     * @param jShop
     * @param platformFlag
     * @return
     * @throws Exception
     */
    public String addShop(String merchantId, String platformFlag, JSONObject jShop, String createUserId) throws Exception;

    /**
     * 更新店铺
     *
     * @param jShop
     * @throws Exception
     */
    public void updateShop(JSONObject jShop) throws Exception;

    /**
     * 删除店铺
     *
     * @param merchantId
     * @param platformFlag
     * @param shopId
     * @throws Exception
     */
    public void deleteShop(String merchantId, String platformFlag, String shopId) throws Exception;

    /**
     * 根据id获取店铺
     *
     * @param shopId
     * @return
     * @throws Exception
     */
    public JSONObject getShop(String shopId) throws Exception;

    /**
     * 通过 对應第三方平台的id值  获取 对应店铺关系
     *
     * @param merchantId   商户id
     * @param shopCode     平台内的商铺号
     * @return
     * @throws Exception
     */
    public JSONObject getShopByShopCode(String merchantId, String shopCode) throws Exception;

    /**
     * 获取 区分下的  所有店铺
     *
     * @param merchantId
     * @param platformFlag
     * @return
     * @throws Exception
     */
    public ISortList getAllShops(String merchantId, String platformFlag) throws Exception;

    /**
     * 获取所有授权店铺（非授权轨迹）
     *
     * @param platformFlag
     * @return
     * @throws Exception
     */
    public List<JSONObject> getAllShopList(String merchantId, String platformFlag) throws Exception;

    /**
     * 获取第三方平台授权店铺列表结构
     *
     * @param platformFlag
     * @return
     * @throws Exception
     */
    public List<JSONObject> getInitAuthColumns(String platformFlag) throws Exception;

    /**
     * 新增授权轨迹
     *
     * @param shopId
     * @param jAuth
     * @return
     * @throws Exception
     */
    public String addAuth(String shopId, JSONObject jAuth, String createUserId) throws Exception;

    /**
     * 更新授权轨迹
     *
     * @param jAuth
     * @throws Exception
     */
    public void updateAuth(JSONObject jAuth) throws Exception;

    /**
     * 删除授权轨迹
     *
     * @param shopId
     * @param authId
     * @throws Exception
     */
    public void deleteAuth(String shopId, String authId) throws Exception;

    /**
     * 删除店铺的所有授权轨迹
     *
     * @param shopId
     * @throws Exception
     */
    public void deleteAllAuth(String shopId) throws Exception;

    /**
     * 获取授权轨迹
     *
     * @param authId
     * @return
     * @throws Exception
     */
    public JSONObject getAuth(String authId) throws Exception;

    /**
     * 通过店铺id 获取对应的授权轨迹
     *
     * @param shopId
     * @return
     * @throws Exception
     */
    public JSONObject getFirstAuthByShopId(String shopId) throws Exception;

    /**
     * 通过商户类型 与 第三方的店铺id获取 关系与授权轨迹信息
     *
     * @param merchantId
     * @param shopCode
     * @return
     * @throws Exception
     */
    public JSONObject getShopAndAuthByShopCode(String merchantId, String shopCode) throws Exception;

    /**
     * 获取所有授权轨迹
     *
     * @param shopId
     * @return
     * @throws Exception
     */
    public ISortList getAllAuths(String shopId) throws Exception;

    /**
     * 根据店铺id数组列表查找店铺与授权轨迹对象
     *
     * @param shopIds
     * @param keepNull
     * @return
     * @throws Exception
     */
    public List<JSONObject> getListDataByIds(List<String> shopIds, boolean keepNull) throws Exception;

    /**
     * 根据排序列表，返回对象数组
     *
     * @param sortList
     * @param keepNull
     * @return
     * @throws Exception
     */
    public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception;
}
