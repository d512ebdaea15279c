package net.taltevan.isone.modules.sms.impl.bh;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote SMS platform port. Every call can throw RemoteException on transport failure, so callers
 * must handle it even where the return value carries its own status. Arguments are positional
 * (arg0, arg1, …), so their meaning comes only from the Javadoc on each method. Passing them in
 * the wrong order still compiles. Several Long parameters are boxed, so a null compiles but is not
 * checked here. Methods returning int or float cannot report a missing value as null.
 */
public interface SMSPlatformService extends Remote {

    /**
     * Java方法: findSeqInfo
     * 功能说明：查询序列信息
     *
     * @param arg0 姓名:String 功能说明：主键ID;
     * @return Java类型: Sequences[]
     * @throws RemoteException
     */
    public Sequences[] findSeqInfo(String arg0) throws RemoteException;

    /**
     * Java方法: auditMessage
     * 功能说明：审核短信内容
     *
     * @param arg0 姓名:Long 功能说明：审核信息ID;
     * @param arg1 姓名:String 功能说明：审核信息内容;
     * @param arg2 姓名:String 功能说明：审核人员;
     * @param arg3 姓名:int 功能说明：审核状态:1：审核通过，2：审核不通过;
     * @param arg4 姓名:String 功能说明：备注;
     * @return Java类型: Long
     *         功能说明：审核信息ID
     * @throws RemoteException
     */
    public Long auditMessage(Long arg0, String arg1, String arg2, int arg3,
                             String arg4) throws RemoteException;

    /**
     * Java方法: getListNameForString
     * 功能说明：提取原文查询
     *
     * @param arg0 姓名:Long 功能说明：提取原文ID;
     * @return Java类型: String
     *         功能说明：提取原文内容
     * @throws RemoteException
     */
    public String getListNameForString(Long arg0) throws RemoteException;

    /**
     * Java方法: sendSMS
     * 功能说明：群发短信
     *
     * @param arg0 姓名:String[] 功能说明：电话号码;
     * @param arg1 姓名:String 功能说明：短信信息内容;
     * @param arg2 姓名:Long 功能说明：序列ID;
     * @param arg3 姓名:Long 功能说明：用户ID;
     * @param arg4 姓名:String 功能说明：发送时间;
     * @param arg5 姓名:String 功能说明：扩展代码;
     * @param arg6 姓名:Long 功能说明：优先级;
     * @return Java类型: int
     *         功能说明：返回状态
     * @throws RemoteException
     */
    public int sendSMS(String[] arg0, String arg1, Long arg2, Long arg3,
                       String arg4, String arg5, Long arg6) throws RemoteException;

    /**
     * Java方法: getClientIpCxf
     * 功能说明：获取客户端IP
     *
     * @return Java类型: String
     *         功能说明：客户端IP
     * @throws RemoteException
     */
    public String getClientIpCxf() throws RemoteException;

    /**
     * Java方法: updateSeqPwd
     * 功能说明：更新序列密码
     *
     * @param arg0 姓名:Long 功能说明：主键ID;
     * @param arg1 姓名:String 功能说明：旧密码;
     * @param arg2 姓名:String 功能说明：新密码;
     * @return Java类型: Integer
     *         功能说明：返回-1:原始密码不正确,0:新旧密码不能相同 ,1:修改成功
     * @throws RemoteException
     */
    public Integer updateSeqPwd(Long arg0, String arg1, String arg2)
            throws RemoteException;

    /**
     * Java方法: sendSMSN
     * 功能说明：群发短信--提取码免审
     *
     * @param arg0 姓名:String 功能说明：电话号码;
     * @param arg1 姓名:String 功能说明：短信信息内容;
     * @param arg2 姓名:Long 功能说明：序列ID;
     * @param arg3 姓名:Long 功能说明：用户ID;
     * @param arg4 姓名:String 功能说明：发送时间;
     * @param arg5 姓名:String 功能说明：扩展代码;
     * @param arg6 姓名:Long 功能说明：优先级;
     * @return Java类型: int
     *         功能说明：返回状态
     * @throws RemoteException
     */
    public int sendSMSN(String arg0, String arg1, Long arg2, Long arg3,
                        String arg4, String arg5, Long arg6) throws RemoteException;

    /**
     * Java方法: getListNameForList
     * 功能说明：提取号码
     *
     * @param arg0 姓名:Long 功能说明：提取ID;
     * @return Java类型: String[]
     *         功能说明：号码
     * @throws RemoteException
     */
    public String[] getListNameForList(Long arg0) throws RemoteException;

    /**
     * Java方法: getReport
     * 功能说明：查询状态报告
     *
     * @param arg0 姓名:String 功能说明：电话号码或者MSGLID;
     * @param arg1 姓名:String 功能说明：查询类别:1：手机号码查询，2：MSGLID查询;
     * @return Java类型: int
     *         功能说明：返回状态
     * @throws RemoteException
     */
    public int getReport(String arg0, String arg1) throws RemoteException;

    /**
     * Java方法: getEachFee
     * 功能说明：查询单条资费
     *
     * @param arg0 姓名:Long 功能说明：主键ID;
     * @param arg1 姓名:String 功能说明：电话号码;
     * @return Java类型: float
     *         功能说明：单条发送需要资费
     * @throws RemoteException
     */
    public float getEachFee(Long arg0, String arg1) throws RemoteException;

    /**
     * Java方法: getBulletin
     * 功能说明：获取未读公告
     *
     * @return Java类型: String
     *         功能说明：公告信息
     * @throws RemoteException
     */
    public String getBulletin() throws RemoteException;

    /**
     * Java方法: getRecharge
     * 功能说明：获取充值人的充值记录信息
     *
     * @param arg0 姓名:Long 功能说明：序列ID;
     * @param arg1 姓名:String 功能说明：客户标识;
     * @param arg2 姓名:String 功能说明：充值时间段;
     * @return Java类型: ClientreCharge[]
     *         功能说明：充值明细
     * @throws RemoteException
     */
    public ClientreCharge[] getRecharge(Long arg0, String arg1, String arg2)
            throws RemoteException;

    /**
     * Java方法: getCode3
     * 功能说明：提取信息前3名提取，后8位原验证码
     *
     * @param arg0 姓名:Long 功能说明：序列ID;
     * @param arg1 姓名:String 功能说明：客户标识;
     * @param arg2 姓名:Long 功能说明：用户ID;
     * @param arg3 姓名:Long 功能说明：列表ID;
     * @param arg4 姓名:Long 功能说明：ID;
     * @param arg5 姓名:String 功能说明：验证码;
     * @return Java类型: int
     *         功能说明：验证码提取状态
     * @throws RemoteException
     */
    public int getCode3(Long arg0, String arg1, Long arg2, Long arg3,
                        Long arg4, String arg5) throws RemoteException;

    /**
     * Java方法: findBlance
     * 功能说明：查询余额
     *
     * @param arg0 姓名:Long 功能说明：序列ID;
     * @param arg1 姓名:String 功能说明：客户标识;
     * @param arg2 姓名:Long 功能说明：用户id;
     * @param arg3 姓名:Integer 功能说明：开始记录索引;
     * @param arg4 姓名:Integer 功能说明：记录数;
     * @return Java类型: int
     *         功能说明：用户余额
     * @throws RemoteException
     */
    public int findBlance(Long arg0, String arg1, Long arg2, Integer arg3,
                          Integer arg4) throws RemoteException;

    /**
     * Java方法: getCode1
     * 功能说明：提取信息前3名提取，后8位原验证码
     *
     * @param arg0 姓名:Long 功能说明：序列ID;
     * @param arg1 姓名:String 功能说明：客户标识;
     * @param arg2 姓名:Long 功能说明：用户ID;
     * @param arg3 姓名:Long 功能说明：列表ID;
     * @param arg4 姓名:String 功能说明：验证码;
     * @return Java类型: int
     *         功能说明：验证码提取状态
     * @throws RemoteException
     */
    public int getCode1(Long arg0, String arg1, Long arg2, Long arg3,
                        String arg4) throws RemoteException;

    /**
     * Java方法: sendMess
     * 功能说明：围发短信
     *
     * @param arg0 姓名:Long 功能说明：序列ID;
     * @param arg1 姓名:String 功能说明：客户标识;
     * @param arg2 姓名:String 功能说明：电话号码;
     * @param arg3 姓名:String 功能说明：内容;
     * @param arg4 姓名:String 功能说明：发送时间;
     * @return Java类型: int
     *         功能说明：返回发送状态
     * @throws RemoteException
     */
    public int sendMess(Long arg0, String arg1, String arg2, String arg3,
                        String arg4) throws RemoteException;

    /**
     * Java方法: findMoney
     * 功能说明：查询序列剩余余额
     *
     * @param arg0 姓名:Long 功能说明：序列ID;
     * @return Java类型: float
     *         功能说明：剩余金额
     * @throws RemoteException
     */
    public float findMoney(Long arg0) throws RemoteException;

    /**
     * Java方法: sendMSG
     * 功能说明：获取原验证码
     *
     * @param arg0 姓名:String[] 功能说明：电话号码;
     * @param arg1 姓名:String 功能说明：信息信息内容;
     * @param arg2 姓名:String 功能说明：客户标识;
     * @param arg3 姓名:Long 功能说明：序列ID;
     * @param arg4 姓名:String 功能说明：发送时间;
     * @param arg5 姓名:String 功能说明：用户账号;
     * @param arg6 姓名:String 功能说明：用户密码;
     * @return Java类型: int
     *         功能说明：返回发送的状态
     * @throws RemoteException
     */
    public int sendMSG(String[] arg0, String arg1, String arg2, Long arg3,
                       String arg4, String arg5, String arg6) throws RemoteException;

    /**
     * Java方法: findClBalanceByClMark
     * 功能说明：查询客户余额
     *
     * @param arg0 姓名:String 功能说明：客户标识;
     * @return Java类型: float
     *         功能说明：客户总余额
     * @throws RemoteException
     */
    public float findClBalanceByClMark(String arg0) throws RemoteException;

    /**
     * Java方法: getMaxBill
     * 功能说明：查询序列剩余余额
     *
     * @param arg0 姓名:Long 功能说明：序列ID;
     * @return Java类型: Sequences
     *         功能说明：序列对象
     * @throws RemoteException
     */
    public Sequences getMaxBill(Long arg0) throws RemoteException;

    /**
     * Java方法: getCode
     * 功能说明：提取信息前3名提取，后8位原验证码
     *
     * @param arg0 姓名:Long 功能说明：序列ID;
     * @param arg1 姓名:String 功能说明：客户标识;
     * @param arg2 姓名:Long 功能说明：用户ID;
     * @param arg3 姓名:String 功能说明：验证码;
     * @return Java类型: int
     *         功能说明：验证码提取状态
     * @throws RemoteException
     */
    public int getCode(Long arg0, String arg1, Long arg2, String arg3)
            throws RemoteException;

    /**
     * Java方法: sendSMSif
     * 功能说明：群发短信回复
     *
     * @param arg0 姓名:String[] 功能说明：电话号码;
     * @param arg1 姓名:String 功能说明：短信信息内容;
     * @param arg2 姓名:Long 功能说明：序列ID;
     * @param arg3 姓名:Long 功能说明：用户ID;
     * @param arg4 姓名:String 功能说明：发送时间;
     * @param arg5 姓名:String 功能说明：扩展代码;
     * @return Java类型: int
     *         功能说明：返回状态
     * @throws RemoteException
     */
    public int sendSMSif(String[] arg0, String arg1, Long arg2, Long arg3,
                         String arg4, String arg5) throws RemoteException;

    /**
     * Java方法: getCode2
     * 功能说明：提取信息前3名提取，后8位原验证码
     *
     * @param arg0 姓名:Long 功能说明：序列ID;
     * @param arg1 姓名:String 功能说明：客户标识;
     * @param arg2 姓名:Long 功能说明：用户ID;
     * @param arg3 姓名:Long 功能说明：列表ID;
     * @param arg4 姓名:Long 功能说明：ID;
     * @param arg5 姓名:String 功能说明：验证码;
     * @return Java类型: int
     *         功能说明：验证码提取状态
     * @throws RemoteException
     */
    public int getCode2(Long arg0, String arg1, Long arg2, Long arg3,
                        Long arg4, String arg5) throws RemoteException;
}
