package net.taltevan.thirdinterface.angjie.service;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;

import org.json.JSONObject;

public interface IOperateAngJieMemberService {
    /**
     * 绑定线下会员和线上会员接口
     * @param cErpID
     * @param cCardNo
     * @param cAccountName
     * @param cPhone
     * @return
     */
    public JSONObject bindMemberInfo(String cErpID, String cCardNo, String cAccountName, String cPhone) throws Exception;

    /**
     * 拟定一个方法 绑定判断线上线下会员
     * @param cErpID
     * @param cEcID
     * @param cCardNo
     * @return
     */
    public int bindOffMemberOk(String cErpID, String cEcID, String cCardNo, String cPhone) throws Exception;

    /**
     * 获取线下会员积分
     * @param cErpID
     * @return
     * @throws Exception
     */
    public JSONObject getOffMemberSource(String cErpID,String cCardNo,String cAccountId) throws Exception;

    /**
     * 获取会员积分记录
     * @param cErpID
     * @param cEcID
     * @param cCardNo
     * @param cStTime
     * @param cEtTime
     * @param cConsumerType
     * @param page
     * @param pageSize
     * @return
     */
    public ConcurrentHashMapExt getMemberSourceRecords(String cErpID, String cEcID, String cCardNo, String cStTime, String cEtTime, String cConsumerType, int page, int pageSize) throws Exception;

    /**
     * 与线下进行积分转进转出
     * @param cErpID
     * @param cCardNo
     * @param cAmount
     * @param cRatio
     * @return
     */
    public JSONObject tranMemberSource(String cErpID, String cEcID, String cCardNo,String cAmount,String cRatio, String cTransactionType) throws Exception;

    /**
     * 生成check卡号
     * @param cErpID
     * @param cCardNo
     * @return
     * @throws Exception
     */
    public int checkOffMemberCardNo(String cErpID,String cCardNo)throws Exception;

    /**
     * 生成check手机号
     * @param cErpID
     * @param cPhone
     * @return
     * @throws Exception
     */
    public int checkOffMembePhone(String cErpID,String cEcID ,String cPhone)throws Exception;

    public int checkOffMemberCId(String cErpID, String cEcID,String cId)throws Exception;

    /**
     * 获取一个卡的创建返回json信息
     * -cardType:卡类型，6位数字，第1为1代表积分卡2代表余额卡，第2位代表积分不可抵扣0可抵扣，第3位代表积分有效期不可抵扣0可抵扣为了好识别，第4位是否允许在线成为会员1允许在线成为会员0不允许
     * @param cErpID
     * @param cardType
     * @return
     * @throws Exception
     */
    public JSONObject getChkCardInfo(String cErpID,String perfix,String cardType) throws Exception;

}
