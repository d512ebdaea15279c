package net.taltevan.thirdinterface.jingdong;

import java.util.Date;

import org.json.JSONObject;

/**
 * 客服服务接口
 * 
 */
public interface IJdImpopService {
    /**
     * 获取分组信息
     * 
     * @return
     */
    public JSONObject getGroupinfo() throws Exception;

    /**
     * 获取平均接待时间
     * 
     * @param pins
     *            京东用户帐号名称列表，请用英文逗号分隔(不支持查询具有service前缀的子账号，用这类账号查询需要传其对应的主账号)
     * @param date
     *            查询的日期，此项为null时表示当前时间(格式为yyyy-MM-dd)
     * @return
     */
    public JSONObject getAvgwaittime(String pins, Date date) throws Exception;

    /**
     * 获取客户满意度的评价信息列表
     * 
     * @param supportPins
     *            京东用户帐号名称列表，请用英文逗号分隔(不支持查询具有service前缀的子账号，用这类账号查询需要传其对应的主账号)
     * @param startDate
     *            满意度评价开始日期
     * @param endDate
     *            满意度评价结束时间
     * @param page
     *            页码
     * @param pageSize
     *            每页条数
     * @return
     */
    public JSONObject getEvaluationlist(String supportPins, Date startDate, Date endDate, int page, int pageSize) throws Exception;

    /**
     * 获取客户满意度的统计信息
     * 
     * @param supportPins
     *            京东用户帐号名称列表，请用英文逗号分隔(不支持查询具有service前缀的子账号，用这类账号查询需要传其对应的主账号)
     * @param startDate
     *            满意度评价开始日期
     * @param endDate
     *            满意度评价结束时间
     * @return
     */
    public JSONObject getEvaluationstat(String supportPins, Date startDate, Date endDate) throws Exception;

    /**
     * 获取被争议记录的所有统计信息（增值版）(这个方法只有旗舰版和增值版的用户可以调用。)
     * 
     * @param supportPins
     *            京东用户帐号名称列表，请用英文逗号分隔(不支持查询具有service前缀的子账号，用这类账号查询需要传其对应的主账号)
     * @param startDate
     *            开始时间
     * @param endDate
     *            结束时间
     * @param page
     *            页码
     * @param pageSize
     *            每页条数
     * @return
     */
    public JSONObject getPasslog(String supportPins, Date startDate, Date endDate, int page, int pageSize) throws Exception;

    /**
     * 获取主管回复统计
     * 
     * @param supportPins
     *            京东用户帐号名称列表，请用英文逗号分隔(不支持查询具有service前缀的子账号，用这类账号查询需要传其对应的主账号)
     * @param startDate
     *            开始时间
     * @param endDate
     *            结束时间
     * @return
     */
    public JSONObject getReplystat(String supportPins, Date startDate, Date endDate) throws Exception;

    /**
     * 按会话分组获取用户与客服之间的对话记录（增值版）(这个方法只有旗舰版和增值版的用户可以调用。)
     * 
     * @param supportPins
     *            京东用户帐号名称列表，请用英文逗号分隔(不支持查询具有service前缀的子账号，用这类账号查询需要传其对应的主账号)
     * @param startDate
     *            开始时间，和结束时间输入要么都填写，要么都不填写
     * @param endDate
     *            结束时间，和开始时间输入要么都填写，要么都不填写
     * @param page
     *            页码
     * @param pageSize
     *            每页条数
     * @return
     */
    public JSONObject getSessionlist(String supportPins, Date startDate, Date endDate, int page, int pageSize) throws Exception;

    /**
     * 获取主管未回复统计
     * 
     * @param supportPins
     *            京东用户帐号名称列表，请用英文逗号分隔(不支持查询具有service前缀的子账号，用这类账号查询需要传其对应的主账号)
     * @param startDate
     *            开始时间
     * @param endDate
     *            结束时间
     * @return
     */
    public JSONObject getUnreplystat(String supportPins, Date startDate, Date endDate) throws Exception;

    /**
     * 获取客服在线时间
     * 
     * @param supportPins
     *            京东用户帐号名称列表，请用英文逗号分隔(不支持查询具有service前缀的子账号，用这类账号查询需要传其对应的主账号)
     * @param startDate
     *            开始时间
     * @param endDate
     *            结束时间
     * @return
     */
    public JSONObject getOnlinetime(String supportPins, Date startDate, Date endDate) throws Exception;

    /**
     * 模糊查询客户与客服的所有对话记录（增值版）
     * 
     * @param keyWord
     *            查询的关键字,关键字不允许为空，长度大于30则截取30位
     * @param supportPins
     *            京东用户帐号名称列表，请用英文逗号分隔(不支持查询具有service前缀的子账号，用这类账号查询需要传其对应的主账号)
     * @param customerPin
     *            客户帐号
     * @param startDate
     *            开始时间，和结束时间输入要么都填写，要么都不填写
     * @param endDate
     *            结束时间，和开始时间输入要么都填写，要么都不填写
     * @param page
     *            页码
     * @param pageSize
     *            每页条数
     * @return
     */
    public JSONObject queryChatlogFuzzy(String keyWord, String supportPins, String customerPin, Date startDate, Date endDate, int page, int pageSize) throws Exception;

    /**
     * 查询某个会话日志（增值版）(这个方法只有旗舰版和增值版的用户可以调用。)
     * 
     * @param keyWord
     *            查询的关键字,关键字不允许为空，长度大于30则截取30位
     * @param supportPins
     *            京东用户帐号名称列表，请用英文逗号分隔(不支持查询具有service前缀的子账号，用这类账号查询需要传其对应的主账号)
     * @param sessionId
     *            会话号，按照一天分割成多个会话
     * @param startDate
     *            开始时间，和结束时间输入要么都填写，要么都不填写
     * @param endDate
     *            结束时间，和开始时间输入要么都填写，要么都不填写
     * @param page
     *            页码
     * @param pageSize
     *            每页条数
     * @return
     */
    public JSONObject getChatlog(String keyWord, String supportPins, long sessionId, Date startDate, Date endDate, int page, int pageSize) throws Exception;
}
