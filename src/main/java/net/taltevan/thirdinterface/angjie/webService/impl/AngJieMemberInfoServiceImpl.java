/*
 * Maps each member operation of the AngJie ERP onto one web-service call through the call helper.
 * The helper passes the operation name, the parameter names and the matching values to
 * AngJieWebService.invoke and returns its JSON text. Each method fixes its own operation name and
 * the Chinese failure prefix a caller sees when the call fails. Names and values must match in
 * count and order, because invoke declares one string parameter per name and sends the values by
 * position.
 */
package net.taltevan.thirdinterface.angjie.webService.impl;

import net.taltevan.thirdinterface.angjie.webService.service.IAngJieMemberInfoService;

import org.json.JSONArray;

/**
 * 会员信息接口实现: member binding, points and stored-value cards with the AngJie ERP. Each reply is
 * {"strRet":.., ...the service's output parameters}; the points and card calls' outcome is the output status. The
 * points calls name their parameters as the EC's own member service (ECMemberInterfaceSercvice) does.
 */
public class AngJieMemberInfoServiceImpl implements IAngJieMemberInfoService {

    /**
     * Any exception from the call is printed and replaced by a plain Exception whose message is
     * the failure prefix followed directly by the cause's message, for example 绑定会员失败 followed by
     * the fault text. The new exception does not carry the original as its cause, so the original
     * stack appears only in the printed trace.
     */
    private static String call(String operation, String failure, String[] names, Object... values) throws Exception {
        try {
            return AngJieWebService.invoke(operation, names, values);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new Exception(failure + ex.getMessage());
        }
    }

    @Override
    public String bindingMember(JSONArray array) throws Exception {
        // The whole member array is sent as a single string parameter holding its JSON text.
        return call("BindingMember", "绑定会员失败", new String[]{"members"}, array.toString());
    }

    @Override
    public String getMemberSource(String offMemberId, String onMemberId, String offMemberCardNo) throws Exception {
        return call("GetMemberSource", "获取会员积分失败", new String[]{"offMemberId", "onMemberId", "offMemberCardNo"},
                offMemberId, onMemberId, offMemberCardNo);
    }

    @Override
    public String getMemberSourceRecords(String cErpID, String cEcID, String cCardNo, String cStTime,
                                         String cEtTime, String cConsumerType, int page, int pageSize) throws Exception {
        // page and pageSize are turned into strings because invoke declares every parameter as
        // xsd:string; for example, page 2 and pageSize 20 are sent as "2" and "20".
        return call("GetMemberSourceRecords", "获取会员积分记录失败",
                new String[]{"cErpID", "cEcID", "cCardNo", "cStTime", "cEtTime", "cConsumerType", "page", "pageSize"},
                cErpID, cEcID, cCardNo, cStTime, cEtTime, cConsumerType, String.valueOf(page), String.valueOf(pageSize));
    }

    @Override
    public String tranMemberSource(String cErpID, String cEcID, String cCardNo,
                                   String cAmount, String cRatio, String transcationType) throws Exception {
        return call("TranMemberSource", "会员积分转换失败",
                new String[]{"cErpID", "cEcID", "cCardNo", "cAmount", "cRatio", "transcationType"},
                cErpID, cEcID, cCardNo, cAmount, cRatio, transcationType);
    }

    @Override
    public String checkOffMemberCardNo(String card_no, String in_member_no) throws Exception {
        return call("CheckOffMemberCardNo", "校验会员卡号失败", new String[]{"card_no", "in_member_no"}, card_no, in_member_no);
    }

    @Override
    public String checkOffMembePhone(String member_no, String business_no, String phone) throws Exception {
        return call("CheckOffMemberPhone", "校验会员手机号失败", new String[]{"member_no", "business_no", "phone"},
                member_no, business_no, phone);
    }

    @Override
    public String checkOffMemberCId(String member_no, String business_no, String cId) throws Exception {
        return call("CheckOffMemberCId", "校验会员证件号失败", new String[]{"member_no", "business_no", "cId"},
                member_no, business_no, cId);
    }

    @Override
    public String getChkCardInfo(String card_no, String member_no, String business_no, String merchant_no, String status,
                                 String begin_date, String end_date, String extend) throws Exception {
        return call("GetChkCardInfo", "获取储值卡信息失败",
                new String[]{"card_no", "member_no", "business_no", "merchant_no", "status", "begin_date", "end_date", "extend"},
                card_no, member_no, business_no, merchant_no, status, begin_date, end_date, extend);
    }

    /**
     * The card JSON is sent as text under the name cardInfo, the same parameter name that
     * sendConsumeCardInfo uses under its own operation.
     */
    @Override
    public String sendVirtualCardInfo(String jsonObject) throws Exception {
        return call("SendVirtualCardInfo", "发送储值卡销售信息失败", new String[]{"cardInfo"}, jsonObject);
    }

    @Override
    public String sendConsumeCardInfo(String jsonObject) throws Exception {
        return call("SendConsumeCardInfo", "发送储值卡消费信息失败", new String[]{"cardInfo"}, jsonObject);
    }
}
