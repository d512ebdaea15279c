package net.taltevan.thirdinterface.jingdong;

import org.json.JSONObject;

/**
 * 店铺数据相关接口
 * 
 */
public interface IJdShopDataService {
    /**
     * 获取昨天店铺月销售数据
     * 
     * @param startDate
     * 
     * @return
     * @throws Exception
     */
    public JSONObject getShopsalesbymonth(String startDate) throws Exception;

    /**
     * 
     * 获取昨天店铺周销售数据
     * 
     * @param startDate
     * @return
     * @throws Exception
     */
    public JSONObject getShopsalesbyweek(String startDate) throws Exception;

    /**
     * 获取昨天店铺每日销售数据
     * 
     * @param startDate
     * 
     * @return
     * @throws Exception
     */
    public JSONObject getShopsalesbyday(String startDate) throws Exception;

    /**
     * 
     * 获取昨天店铺月 UV前15名商品数据
     * 
     * @param startDate
     * 
     * @return
     * @throws Exception
     */
    public JSONObject getShopuvtop15bymonth(String startDate) throws Exception;

    /**
     * 获取昨天店铺周 UV前15名商品数据
     * 
     * @param startDate
     * 
     * @return
     * @throws Exception
     */
    public JSONObject getShopuvtop15byweek(String startDate) throws Exception;

    /**
     * 获取昨天店铺每日 UV前15名商品数据
     * 
     * @param startDate
     * 
     * @return
     * 
     * @throws Exception
     */
    public JSONObject getShopuvtop15byday(String startDate) throws Exception;

    /**
     * 获取昨天店铺月 PV前15名商品数据
     * 
     * @param startDate
     * 
     * @return
     * @throws Exception
     */
    public JSONObject getShoppvtop15bymonth(String startDate) throws Exception;

    /**
     * 获取昨天店铺周 PV前15名商品数据
     * 
     * @param startDate
     * 
     * @return
     * @throws Exception
     */
    public JSONObject getShoppvtop15byweek(String startDate) throws Exception;

    /**
     * 获取昨天店铺每日 PV前15名商品数据
     * 
     * @param startDate
     * 
     * @return
     * @throws Exception
     */
    public JSONObject getShoppvtop15byday(String startDate) throws Exception;

    /**
     * 获取昨天店铺每日 访问次数前15名商品数据
     * 
     * @param startDate
     * 
     * @return
     * @throws Exception
     */
    public JSONObject getShopvistop15byday(String startDate) throws Exception;

    /**
     * 获取昨天店铺周 访问次数前15名商品数据
     * 
     * @param startDate
     * 
     * @return
     * @throws Exception
     */
    public JSONObject getShopvistop15byweek(String startDate) throws Exception;

    /**
     * 获取昨天店铺月 访问次数前15名商品数据
     * 
     * @param startDate
     * 
     * @return
     * @throws Exception
     */
    public JSONObject getShopvistop15bymonth(String startDate) throws Exception;

    /**
     * 获取昨天店铺每日 加入购物车人数前15名商品数据
     * 
     * @param startDate
     * 
     * @return
     * @throws Exception
     */
    public JSONObject getShopvoltop15byday(String startDate) throws Exception;

    /**
     * 获取昨天店铺周 加入购物车人数前15名商品数据
     * 
     * @param startDate
     * 
     * @return
     * @throws Exception
     */
    public JSONObject getShopvoltop15byweek(String startDate) throws Exception;

    /**
     * 获取昨天店铺月 加入购物车人数前15名商品数据
     * 
     * @param startDate
     * 
     * @return
     * @throws Exception
     */
    public JSONObject getShopvoltop15bymonth(String startDate) throws Exception;

    /**
     * 获取昨天店铺每日 销售数量前15名商品数据
     * 
     * @param startDate
     * 
     * @return
     * @throws Exception
     */
    public JSONObject getShopsalestop15byday(String startDate) throws Exception;

    /**
     * 获取昨天店铺周 销售数量前15名商品数据
     * 
     * @param startDate
     * 
     * @return
     * @throws Exception
     */
    public JSONObject getShopsalestop15byweek(String startDate) throws Exception;

    /**
     * 获取昨天店铺月 销售数量前15名商品数据
     * 
     * @param startDate
     * 
     * @return
     * @throws Exception
     */
    public JSONObject getShopsalestop15bymonth(String startDate) throws Exception;

}
