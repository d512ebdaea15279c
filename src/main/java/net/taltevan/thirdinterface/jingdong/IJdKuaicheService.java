package net.taltevan.thirdinterface.jingdong;

import org.json.JSONObject;

/**
 * 快车相关接口
 * 
 */
public interface IJdKuaicheService {
    /**
     * 创建搜索推广计划
     * 
     * @param jsonNewPlan
     * 
     * @return
     * @throws Exception
     */
    public JSONObject kuaicheSearchCreate(String jsonNewPlan) throws Exception;

    /**
     * 修改搜索推广计划
     * 
     * @param jsonModifyPlan
     * 
     * @return
     * @throws Exception
     */
    public JSONObject kuaicheSearchModify(String jsonModifyPlan) throws Exception;

    /**
     * 实时查询搜索推广数据
     * 
     * @param planId
     * @param keyword
     * @param pageNo
     * @param pageSize
     * @param sortType
     * 
     * @return
     * @throws Exception
     */
    public JSONObject kuaicheSearchList(Long planId, String keyword, int pageNo, int pageSize, int sortType) throws Exception;

    /**
     * 查询搜索推广创意详情
     * 
     * @param spaceId
     * 
     * @return
     * @throws Exception
     */
    public JSONObject kuaicheSpaceInfoSearch(Long spaceId) throws Exception;

    /**
     * 查询搜索推广创意列表
     * 
     * @param pageNo
     * 
     * @return
     * @throws Exception
     */
    public JSONObject kuaicheSpacePageSearch(int pageNo) throws Exception;

    /**
     * 获取搜索推广标签
     * 
     * @return
     * @throws Exception
     */
    public JSONObject kuaicheMaterialLabelsSearch() throws Exception;

    /**
     * 根据SKU查询商品
     * 
     * @param search
     * 
     * @return
     * @throws Exception
     */
    public JSONObject getKuaicheGoods(String search) throws Exception;

    /**
     * 查询搜索推广计划秒杀活动
     * 
     * @param planId
     * 
     * @return
     * @throws Exception
     */
    public JSONObject kuaicheScheduleAvailableSearch(String planId) throws Exception;

    /**
     * 查询关键词排名
     * 
     * @param adgroupId
     * @param planId
     * @param groupId
     * @param keywords
     * 
     * @return
     * @throws Exception
     */
    public JSONObject getKuaicheBidRank(String adgroupId, Long planId, Long groupId, String keywords) throws Exception;

    /**
     * 查看计划下关键词报告列表
     * 
     * @param planId
     * 
     * @return
     * @throws Exception
     */
    public JSONObject getKuaichePlanKeywordSearch(Long planId) throws Exception;

    /**
     * 精准搜索计划详情
     * 
     * @param planId
     * 
     * @return
     * @throws Exception
     */
    public JSONObject getKuaichePlanDetail(Long planId) throws Exception;

    /**
     * 精准搜索计划监控
     * 
     * @param name
     * @param startDate
     * @param status
     * @param planId
     * @param pageNo
     * @param pageSize
     * @param sortType
     * @param businessName
     * 
     * @return
     * @throws Exception
     */
    public JSONObject kuaichePlanListSearch(String name, String startDate, int status, String planId, int pageNo, int pageSize, int sortType, int businessName) throws Exception;

    /**
     * 更新关键字
     * 
     * @param planId
     * @param keyword
     * 
     * @return
     * @throws Exception
     */
    public JSONObject updateKuaichePlanSearchKeyword(long planId, String keyword) throws Exception;

    /**
     * 添加关键字
     * 
     * @param planId
     * @param keyword
     * 
     * @return
     * @throws Exception
     */
    public JSONObject addKuaichePlanSearchKeyword(long planId, String keyword) throws Exception;

    /**
     * 删除关键字
     * 
     * @param planId
     * @param keyword
     * 
     * @return
     * @throws Exception
     */
    public JSONObject deleteKuaichePlanSearchKeyword(long planId, String keyword) throws Exception;

    /**
     * 查询账户信息
     * 
     * @return
     * @throws Exception
     */
    public JSONObject getKuaicheAccount() throws Exception;

    /**
     * 查询账户收支信息
     * 
     * @param startDate
     * @param endDate
     * @param pageNo
     * @param pageSize
     * @param type
     * @return
     * @throws Exception
     */
    public JSONObject kuaicheAccountIncomexpenseSearch(long startDate, long endDate, long pageNo, long pageSize, long type) throws Exception;
}
