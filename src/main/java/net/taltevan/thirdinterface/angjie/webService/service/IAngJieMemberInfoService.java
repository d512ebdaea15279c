/*
 * Contract for ten member calls that return Strings and may throw any Exception.
 */
package net.taltevan.thirdinterface.angjie.webService.service;

import org.json.JSONArray;

public interface IAngJieMemberInfoService {
	public String bindingMember(JSONArray array) throws Exception;
	public String getMemberSource(String member_no,String merchant_no,String business_no) throws  Exception;
    /**
     * Paged query: begin_date and end_date are plain Strings, so their format is left to the
     * implementation; pageSize and pageno are ints.
     */
    public String  getMemberSourceRecords(String member_no,String merchant_no,String business_no,String type,String begin_date,String end_date,int pageSize,int pageno) throws Exception;
    /**
     * Moves an amount from an out member and business to an in member and business; money is
     * passed as a String, not a number.
     */
    public String  tranMemberSource(String out_member_no,String out_business_no,String in_member_no,String in_business_no,String merchant_no,String money) throws Exception;
    public String  checkOffMemberCardNo(String card_no,String in_member_no) throws  Exception;
    public String  checkOffMembePhone(String member_no,String business_no,String phone) throws  Exception;
    public String  checkOffMemberCId(String member_no,String business_no,String cId) throws  Exception;
    public String  getChkCardInfo(String card_no,String member_no,String business_no,String merchant_no,String status,String begin_date,String end_date,String extend) throws Exception;
    /**
     * Takes the payload as raw JSON text, unlike bindingMember, which receives an already parsed
     * JSONArray.
     */
    public String sendVirtualCardInfo(String jsonObject) throws Exception;
    public String  sendConsumeCardInfo(String jsonObject) throws Exception;
}
