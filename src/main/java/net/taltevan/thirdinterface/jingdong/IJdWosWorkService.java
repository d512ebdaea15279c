package net.taltevan.thirdinterface.jingdong;

import java.util.Date;

import org.json.JSONObject;

/**
 * 工单服务接口
 * 
 */
public interface IJdWosWorkService {
    /**
     * 工单查询
     * 
     * @param status
     *            查询的工单状态 1-待申请，2-待完善，3-待签收，4-待作业5-待完单，6-已完成 7-强制录单，8-待反馈 <br>
     *            type传2的时候key必须传写 "我要反馈"接口传发送工单的userKey<br>
     *            type传3的时候key必须传写"我要签收"接口等要抢单的workId
     * @param workId
     *            获取指定工单信息，和key参数必须其中一个
     * @param start
     *            开始时间
     * @param end
     *            结束时间
     * @param page
     *            页码
     * @param pageSize
     *            每页行数
     * @return
     */
    public JSONObject wosWorklist(int status, long workId, Date start, Date end, int page, int pageSize) throws Exception;

    /**
     * 获取工单信息
     * 
     * @param workId
     *            必须
     *            工单Id
     * @return 一个Json消息对象
     * @throws Exception
     */
    public JSONObject getWosWork(long workId) throws Exception;

    /**
     * 获取工单子业务类型模板
     * 
     * @param customerCode
     *            商家编号
     * @return 包含工单子业务类型模板的一个json对象
     */
    public JSONObject getWosSubbiztypelist(long customerCode) throws Exception;

    /**
     * 强制录单
     * 
     * @param workId
     *            工单Id
     * @param key
     *            用于文件上传时关联文件
     * @param customerCode
     *            商家编号
     * @param orderId
     *            工单号
     * @return 包含创建结果的一个json对象
     */
    public JSONObject getWosSubbiztypelist(long workId, String key, long customerCode, long orderId) throws Exception;
}
