package net.taltevan.thirdinterface.jingdong;

import org.json.JSONObject;

/**
 * Most list queries share one leading argument order, optionfield, buguId, sid, startdate,
 * enddate, and always end with pagenum, pagesize. getWaitprocesstask and getAlltask also take
 * createStart and createEnd directly after enddate. The state filter is not in the same place:
 * waitauditlist takes it before sid, and getWaitprocesstask takes it after createEnd. All date
 * arguments are java.util.Date and sit next to each other, so a swapped pair still compiles.
 * Single-service lookups take an int serviceId, while the order lookups take a long orderId, so an
 * id held as a long must fit in int range before it can be passed. getRefundapply takes applyId as
 * a long, but refundapplyQuerylist takes applyId, orderId, skuId and its dates all as String. The
 * two majorCategoryList overloads differ only in arity: the no-argument form lists first-level
 * categories and the int form lists second-level ones.
 */
public interface IJdAfsserviceWaitfetchService {
    /**
     * 待调度列表查询
     * 
     * @param optionfield
     * @param buguId
     * @param sid
     * @param startdate
     * @param enddate
     * 
     * @return
     * @throws Exception
     */
    public JSONObject waitFetchlist(int optionfield, String buguId, long sid, java.util.Date startdate, java.util.Date enddate, int pagenum, int pagesize) throws Exception;

    /**
     * 待审核列表查询（服务及物流信息审核）
     * 
     * @param optionfield
     * @param buguId
     * @param state
     * @param sid
     * @param startdate
     * @param enddate
     * 
     * @return
     * @throws Exception
     */
    public JSONObject waitauditlist(int optionfield, String buguId, String state, long sid, java.util.Date startdate, java.util.Date enddate, int pagenum, int pagesize) throws Exception;

    /**
     * 待品检列表查询（上门检测信息填写）
     * 
     * @param optionfield
     * @param buguId
     * @param sid
     * @param startdate
     * @param enddate
     * 
     * @return
     * @throws Exception
     */
    public JSONObject getReceivetask(int optionfield, String buguId, long sid, java.util.Date startdate, java.util.Date enddate, int pagenum, int pagesize) throws Exception;

    /**
     * 待处理列表查询（赔偿方案制定）
     * 
     * @param optionfield
     * @param buguId
     * @param sid
     * @param startdate
     * @param enddate
     * @param createStart
     * @param createEnd
     * @param state
     * 
     * @return
     * @throws Exception
     */
    public JSONObject getWaitprocesstask(int optionfield, String buguId, long sid, java.util.Date startdate, java.util.Date enddate, java.util.Date createStart, java.util.Date createEnd, String state, int pagenum, int pagesize) throws Exception;

    /**
     * 已完结列表查询
     * 
     * @param optionfield
     * @param buguId
     * @param sid
     * @param startdate
     * @param enddate
     * 
     * @return
     * @throws Exception
     */
    public JSONObject getFinishedtask(int optionfield, String buguId, long sid, java.util.Date startdate, java.util.Date enddate, int pagenum, int pagesize) throws Exception;

    /**
     * 总未决列表查询
     * 
     * @param optionfield
     * @param buguId
     * @param sid
     * @param startdate
     * @param enddate
     * 
     * @return
     * @throws Exception
     */
    public JSONObject getUnresolvedtask(int optionfield, String buguId, long sid, java.util.Date startdate, java.util.Date enddate, int pagenum, int pagesize) throws Exception;

    /**
     * 全部任务列表查询
     * 
     * @param optionfield
     * @param buguId
     * @param sid
     * @param startdate
     * @param enddate
     * @param createStart
     * @param createEnd
     * 
     * @return
     * @throws Exception
     */
    public JSONObject getAlltask(int optionfield, String buguId, long sid, java.util.Date startdate, java.util.Date enddate, java.util.Date createStart, java.util.Date createEnd, int pagenum, int pagesize) throws Exception;

    /**
     * 查询服务单基本信息(包括客户信息、取件信息)
     * 
     * @param serviceId
     * 
     * @return
     * @throws Exception
     */
    public JSONObject getServiceinfo(int serviceId) throws Exception;

    /**
     * 通过逆向单号查询正向单号
     * 
     * @param orderId
     * 
     * @return
     * @throws Exception
     */
    public JSONObject getOriginalorderid(long orderId) throws Exception;

    /**
     * 查询服务单详情(包括客户信息)
     * 
     * @param serviceId
     * 
     * @return
     * @throws Exception
     */
    public JSONObject getServicedetail(int serviceId) throws Exception;

    /**
     * 查询运单信息，当快递单号未生成时可以根据orderId返回省市区信息（物流信息中的省市区等取的配置信息的）
     * 
     * @param serviceId
     * 
     * @return
     * @throws Exception
     */
    public JSONObject getFreightmessage(int serviceId) throws Exception;

    /**
     * 开箱检测查询
     * 
     * @param serviceId
     * 
     * @return
     * @throws Exception
     */
    public JSONObject getUnpackinginfo(int serviceId) throws Exception;

    /**
     * 查询操作日志
     * 
     * @param serviceId
     * 
     * @return
     * @throws Exception
     */
    public JSONObject getServicelog(int serviceId, int pagenum, int pagesize) throws Exception;

    /**
     * 售后服务历史单查询
     * 
     * @param orderId
     * 
     * @return
     * @throws Exception
     */
    public JSONObject afsServiceHistoryList(long orderId) throws Exception;

    /**
     * 消息记录查询
     * 
     * @param serviceId
     * 
     * @return
     * @throws Exception
     */
    public JSONObject getMessagesystem(int serviceId) throws Exception;

    /**
     * 退款信息查询
     * 
     * @param serviceId
     * 
     * @return
     * @throws Exception
     */
    public JSONObject getRefundinfo(int serviceId) throws Exception;

    /**
     * 查询商家售后一级分类列表
     * 
     * @return
     * @throws Exception
     */
    public JSONObject majorCategoryList() throws Exception;

    /**
     * 查询商家售后二级分类列表
     * 
     * @return
     * @throws Exception
     */
    public JSONObject majorCategoryList(int categoryId) throws Exception;

    /**
     * 查询增票审核历史
     * 
     * @param startDate
     * 
     * @param endDate
     * 
     * @return
     * @throws Exception
     */
    public JSONObject refundapplyQuerylist(String applyId, String orderId, String skuId, String applySourcesType, String state, String startDate, String endDate, String venderId, String param, int pageNum, int pageSize) throws Exception;

    /**
     * 查询增票信息申请明细(单个)
     * 
     * @param applyId
     * 
     * @return
     * @throws Exception
     */
    public JSONObject getRefundapply(long applyId) throws Exception;

}
