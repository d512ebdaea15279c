package net.taltevan.isone.modules.sms.impl.qxt;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Calendar;

/**
 * The three send overloads differ only in their fifth argument. A literal null there can only
 * match the String extCode version, since int encoding cannot take null. Per the existing notes,
 * send returns null unless both errorCode and code mean success, so a null result is a failure.
 * sendGroup puts password third, after mobileList. Because password and smsContent are both
 * String, swapping them still compiles. Its result array always has two entries: [0] holds the
 * message id and [1] the code, where "0" means success. The msgId in each CallBackResult matches
 * the id returned when sending, which is how a report is tied back to its message. The report and
 * uplink queries take only the account and no password. The Count overload limits how many reports
 * one call returns.
 */
public interface SMS_PortType extends Remote {

    /**
     * 发送短信
     *
     * @param userId       用户在系统用户名
     * @param password     用户在系统登陆密码
     * @param mobile       手机号码（多个号码用逗号分割，每次提交最多1000个手机号码）
     * @param smsContent   消息内容，一个70字
     * @return 返回消息唯一标识ID，当errorCode = 0 且 code = 1时返回（其他情况暂时null返回）
     */

    public String send(String userId, String password, String mobile, String smsContent) throws RemoteException;

    /**
     * 单条发送
     *
     * @param userId       用户在系统用户名
     * @param password     用户在系统登陆密码
     * @param mobile       手机号码（多个号码用逗号分割，每次提交最多1000个手机号码）
     * @param smsContent   消息内容，一个70字
     * @param encoding     内容编码（0:UTF-8;1:GBK;）
     * @return 返回消息唯一标识ID，当errorCode = 0 且 code = 1时返回（其他情况暂时null返回）
     */

    public String send(String userId, String password, String mobile, String smsContent, int encoding) throws RemoteException;

    /**
     * 单条发送
     *
     * @param userId       用户在系统用户名
     * @param password     用户在系统登陆密码
     * @param mobile       手机号码（多个号码用逗号分割，每次提交最多1000个手机号码）
     * @param smsContent   消息内容，一个70字
     * @param extCode      扩展号
     * @return 返回消息唯一标识ID，当errorCode = 0 且 code = 1时返回（其他情况暂时null返回）
     */

    public String send(String userId, String password, String mobile, String smsContent, String extCode) throws RemoteException;

    /**
     * 群发短信
     *
     * @param userId         用户在系统用户名
     * @param mobileList     手机号码列表
     * @param password       用户在系统登陆密码
     * @param smsContent     消息内容，一个70字
     * @return 字符串数组, 一定是2个长度， [0]返回值 , [1]返回值描述
     *
     * 返回值 ：返回消息唯一标识ID，当errorCode = 0 且 code = 1时返回（其他情况暂时null返回）
     * 返回值描述：返回为0时表示成功，其他失败。
     *
     * 错误代码返回列表：
     *      <table width="778" border="1" cellpadding="2" cellspacing="0">
     *      <tr>
     *      <td>错误代码</td>
     *      <td>错误描述</td>
     *      </tr>
     *      <tr>
     *      <td bgcolor="#CCCC99">0</td>
     *      <td bgcolor="#CCCC99">成功</td>
     *      </tr>
     *      <tr>
     *      <td>1</td>
     *      <td>除0,2,3,4,5,6的情况都视为错误 </td>
     *      </tr>
     *      <tr>
     *      <td>2</td>
     *      <td>余额不足</td>
     *      </tr>
     *      <tr>
     *      <td>3</td>
     *      <td>手机号码包含在黑名单中</td>
     *      </tr>
     *      <tr>
     *      <td>4</td>
     *      <td>含敏感字符（请登陆系统查看具体的敏感词）</td>
     *      </tr>
     *      <tr>
     *      <td>5</td>
     *      <td>手机号码数达到上限</td>
     *      </tr>
     *      <tr>
     *      <td>6</td>
     *      <td>用户登陆失败</td>
     *      </tr>
     *      </table>
     */

    public String[] sendGroup(String userId, String[] mobileList, String password, String smsContent) throws RemoteException;

    /**
     * 群发短信
     *
     * @param userId         用户在系统用户名
     * @param mobileList     手机号码列表
     * @param password       用户在系统登陆密码
     * @param smsContent     消息内容，一个70字
     * @param extCode        扩展号
     * @return 字符串数组, 一定是2个长度， [0]返回值 , [1]返回值描述
     *
     * 返回值 ：返回消息唯一标识ID，当errorCode = 0 且 code = 1时返回（其他情况暂时null返回）
     * 返回值描述：返回为0时表示成功，其他失败。
     *
     * 错误代码返回列表：
     *      <table width="778" border="1" cellpadding="2" cellspacing="0">
     *      <tr>
     *      <td>错误代码</td>
     *      <td>错误描述</td>
     *      </tr>
     *      <tr>
     *      <td bgcolor="#CCCC99">0</td>
     *      <td bgcolor="#CCCC99">成功</td>
     *      </tr>
     *      <tr>
     *      <td>1</td>
     *      <td>除0,2,3,4,5,6的情况都视为错误 </td>
     *      </tr>
     *      <tr>
     *      <td>2</td>
     *      <td>余额不足</td>
     *      </tr>
     *      <tr>
     *      <td>3</td>
     *      <td>手机号码包含在黑名单中</td>
     *      </tr>
     *      <tr>
     *      <td>4</td>
     *      <td>含敏感字符（请登陆系统查看具体的敏感词）</td>
     *      </tr>
     *      <tr>
     *      <td>5</td>
     *      <td>手机号码数达到上限</td>
     *      </tr>
     *      <tr>
     *      <td>6</td>
     *      <td>用户登陆失败</td>
     *      </tr>
     *      </table>
     */

    public String[] sendGroup(String userId, String[] mobileList, String password, String smsContent, String extCode) throws RemoteException;

    /**
     * 查询短信发送状态
     *
     * @param userId      用户在系统用户名
     * @return 是否发送成功
     */

    public boolean queryStatus(String userId) throws RemoteException;

    /**
     * 查询错误代码
     *
     * @param errorCode      发送错误代码
     * @return 返回发送错误的描述
     */

    public String queryErrorCode(String errorCode) throws RemoteException;

    /**
     * 查询状态报告(返回消息集合，CallBackResult)
     *
     * @param account         用户账号
     * @return CallBackResult[]，字段对应如下
     *          status 状态(0：成功 1：失败)
     *          time 回执上来的时间，例如：20090212200012
     *          mobile 手机号
     *          msgId 第一步骤发送短信时返回消息的唯一标识ID
     */

    public CallBackResult[] findCallbackResult(String account) throws RemoteException;

    /**
     * 查询状态报告(返回消息集合，CallBackResult)
     *
     * @param account         用户账号
     * @param Count          查询条数
     * @return CallBackResult[]，字段对应如下
     *          status 状态(0：成功 1：失败)
     *          time 回执上来的时间，例如：20090212200012
     *          mobile 手机号
     *          msgId 第一步骤发送短信时返回消息的唯一标识ID
     */
    public CallBackResult[] findCallbackResult(String account, int Count) throws RemoteException;

    /**
     * 接收上行短信（返回消息集合，Delivers）
     *
     * @param account        用户账号
     * @param startTime      开始时间
     * @param endTime        结束时间
     * @return 开始时间及结束时间之间的上行的消息集合
     */

    public CallBackResult[] findDeliverSms(String account, Calendar startTime, Calendar endTime) throws RemoteException;
}
