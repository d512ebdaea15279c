package net.taltevan.isone.modules.sms.impl.myvo;

/**
 * Every call except isIncludeKeyWord and getMo passes userId and password, and querySMSLeft and
 * changePWd also pass ipAdd. destnumbers takes several numbers joined by commas. code is the one
 * to three digit extension used by sendSms2 and sendSms3. The send methods return an int status
 * rather than an id. getMo returns null when no uplink message is waiting, so callers must check
 * for null before parsing the XML.
 */
public interface ServiceSoap_PortType extends java.rmi.Remote {

    /** 
     * 单条发送
     * @param userId
     * @param password
     * @param destnumber
     * @param msg
     * @param time
     */

    public int send(String userId, String password, String destnumber, String msg, String time) throws java.rmi.RemoteException;

    /**
     * 批量发送
     * @param userId
     * @param password
     * @param destnumbers,用逗号隔开
     * @param msg
     * @param time
     */

    public int sendSms(String userId, String password, String destnumbers, String msg, String time) throws java.rmi.RemoteException;

    /**
     * 带拓展码发送，拓展码是1-3位纯数字。
     *
     * @param userId
     * @param password
     * @param destnumbers
     * @param msg
     * @param time
     * @param code
     */

    public int sendSms2(String userId, String password, String destnumbers, String msg, String time, String code) throws java.rmi.RemoteException;

    /**
     * 带拓展码和拓展参数发送，拓展码是1-3位纯数字。
     *
     * @param userId
     * @param password
     * @param destnumbers
     * @param msg
     * @param time
     * @param code
     * @param customerID
     * @return
     * @throws java.rmi.RemoteException
     */

    public int sendSms3(String userId, String password, String destnumbers, String msg, String time, String code, String customerID) throws java.rmi.RemoteException;

    /**
     * 判断字符串中是否包含关键词
     *
     * @param knowWord
     * @return
     * @throws java.rmi.RemoteException
     */

    public String isIncludeKeyWord(String knowWord) throws java.rmi.RemoteException;

    /**
     * 查询剩余条数
     *
     * @return
     * @throws java.rmi.RemoteException
     */

    public int querySMSLeft(String userId, String password, String ipAdd) throws java.rmi.RemoteException;

    /**
     * 修改密码
     *
     * @param userId
     * @param oldpassword
     * @param newpassword
     * @param ipAdd
     * @return
     * @throws java.rmi.RemoteException
     */

    public int changePWd(String userId, String oldpassword, String newpassword, String ipAdd) throws java.rmi.RemoteException;

    /**
     * 获取上行b返回值格式：XML
     * <?xml version='1.0' encoding='utf-8'?>
     *     <smslist resultId='1'>
     *        	<result destnumber="15911111111" msg="smsok" sid="3E1E6E93-64EE-4DEE-A905-820E1D9D059A" time="20110127112510"/>
     * 	      <result destnumber="15911111111" msg="smsok" sid="CEAA1A8E-A082-43DE-8066-D038B2204192" time="20110127112510"/>
     *     </smslist>
     * 如果没有上行，则返回一个null
     * @param userId
     * @return
     * @throws java.rmi.RemoteException
     */

    public String getMo(String userId) throws java.rmi.RemoteException;

}
