package net.taltevan.thirdinterface.jingdong;

import org.json.JSONObject;

/**
 * 京东促销类接口
 * 
 * 
 */
public interface IJdPromotionService {
    /**
     * POP：添加单品促销方式
     * 
     * @param typeId
     *            必输字段:单品折扣（1）,单品满赠（2）,单品加价换购（3）
     * @param beginTime
     *            必输字段:开始时间
     * @param endTime
     *            必输字段:结束时间
     * @param isQualifie
     *            必输字段:是否开启周期性ZQXING
     * @param isPrem
     *            必输字段:是否加入推广ZQXING
     * @param isRepeatAdd
     *            必输字段:是否允许重复参加ZQXING
     * @param promotionRange
     *            必输字段:优惠范围（ALL sku）
     * @param importModel
     *            必输字段：导入模式（ALL . NEWADD . QUERY）
     * @return
     * @throws Exception
     */
    public JSONObject addPromotion(String typeId, int beginTime, String endTime, String isQualifie, int isPrem, int isRepeatAdd, String promotionRange, String importModel) throws Exception;

    /**
     * POP：添加单品加价换购活动方式
     * 
     * @param promotionId
     *            活动ID
     * @param skuId
     *            商品ID
     * @param activityModelId
     *            方式ID
     * @return
     * @throws Exception
     */
    public JSONObject addActivitymode(long promotionId, int activityModelId, int gradientId, int skuId, int stockNum) throws Exception;

    /**
     * POP：添加单品限购等促销活动子属性
     * 
     * @param promotionId
     *            活动ID
     * @param skuId
     *            商品ID
     * @param limitPrice
     * @param stockNum
     * @return
     * @throws Exception
     */
    public JSONObject addProp(long promotionId, String skuId, String limitPrice, String stockNum) throws Exception;

    /**
     * POP：新增商品明细内容
     * 
     * @param promotionId
     *            促销活动ID必需字段
     * @param skuId
     *            商品ID
     * @param price
     *            促销活动售价
     * @param promotionType
     *            促销活动类型
     * @param beginTime
     *            促销活动开始时间
     * @param endTime
     *            促销活动结束时间
     * @param stockNum
     *            促销活动库存
     * @return
     * @throws Exception
     */
    public JSONObject addSku(long promotionId, String skuId, String price, String promotionType, String beginTime, String endTime, String stockNum) throws Exception;

    /**
     * POP：提交阶段：封闭暂存阶段的促销活动，封闭后的活动不能编辑也不能操作删除/添加sku/商品等操作，需在复核通过后才能凯时
     * 
     * @param promotionId
     *            必输字段:活动ID
     * @return
     * @throws Exception
     */
    public JSONObject commitPromotion(long promotionId) throws Exception;

    /**
     * POP:促销活动检测
     * 
     * @param promotionId
     *            必输字段:活动ID
     * @param promotionType
     *            必输字段:促销活动类型
     * @return
     * @throws Exception
     */
    public JSONObject checkPromotion(long promotionId, int promotionType) throws Exception;

    /**
     * POP：中止活动
     * 
     * @param promotionId
     *            必输字段:活动ID
     * @return
     * @throws Exception
     */
    public JSONObject suspendPromotion(long promotionId) throws Exception;

    /**
     * POP:恢复活动
     * 
     * @param promotionId
     *            必输字段:活动ID
     * @return
     * @throws Exception
     */
    public JSONObject resumePromotion(long promotionId) throws Exception;

    /**
     * 删除暂存促销活动
     * 
     * @param promotionId
     *            必输字段:活动ID
     * @return
     * @throws Exception
     */
    public JSONObject deletePromotion(long promotionId) throws Exception;

    /**
     * POP:查询推广方式
     * 
     * @param promotionId
     *            必输字段:活动ID
     * @return
     * @throws Exception
     */
    public JSONObject getActivitymode(long promotionId) throws Exception;

    /**
     * 获取活动信息
     * 
     * @param promotionId
     *            必输字段:活动ID
     * @return
     * @throws Exception
     */
    public JSONObject getPromotion(long promotionId) throws Exception;

    /**
     * POP:查询促销活动信息
     * 
     * @param pageIndex
     *            必输字段：页码号
     * @param pageSize
     *            必输字段：页面大小
     * @param timeNature
     *            必输字段：活动时间性（DSX过去. ZZZX正在. JJJX即将. SPX随时. ALL全部）
     * @param promotionState
     *            必输字段：活动状态（DISSolve. BCZZT. TJZZT）
     * @param promotionType
     *            必输字段：促销类型（三级分类）
     * @param isPush
     *            必输字段：推广开关（是是.否否.ALL全部）
     * @param isRepeatAdd
     *            必输字段：重复参加（是是.否否.ALL全部）
     * @return
     * @throws Exception
     */
    public JSONObject promotionList(int pageIndex, int pageSize, String timeNature, String promotionState, long promotionType, int isPush, int isRepeatAdd) throws Exception;

    /**
     * 获取活动子属性
     * 
     * @param promotionId
     *            必输字段:活动ID
     * @return
     * @throws Exception
     */
    public JSONObject propList(long promotionId) throws Exception;

    /**
     * POP：通过商品ID查询改商品所参加的活动
     * 
     * @param skuId
     *            必输字段：商品ID
     * @param cat1
     *            必输字段：一级分类
     * @param brandId
     *            必输字段：品牌Id
     * @param pageIndex
     *            必输字段:页码号
     * @param pageSize
     *            必输字段：页面大小
     * @param promotionState
     *            活动状态
     * @return
     * @throws Exception
     */
    public JSONObject skuList(long skuId, long cat1, long brandId, int pageIndex, int pageSize, int promotionState) throws Exception;

    /**
     * POP：设置订单模式
     * 
     * @param promotionId
     *            必输字段:活动ID
     * @param orderModel
     *            必输字段：订单模式（LO订单模式.S单品模式）
     * @param limitNum
     *            必输字段：限购数量
     * @param limitCmptime
     *            必输字段：累计时间数量
     * @param limitOrdremode
     *            必输字段：累计订单方式
     * @param jumpSwitch
     *            必输字段：CE开关
     * @return
     * @throws Exception
     */
    public JSONObject addOrdermode(long promotionId, int orderModel, String limitNum, String limitCmptime, String limitOrdremode, String jumpSwitch, String alertSwitch) throws Exception;

    /**
     * POP：查询订单模式
     * 
     * @param promotionId
     *            必输字段:活动ID
     * @return
     * @throws Exception
     */
    public JSONObject ordermodeList(long promotionId) throws Exception;
}
