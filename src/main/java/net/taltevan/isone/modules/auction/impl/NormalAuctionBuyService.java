/*
 * Keeps auction sign-ups, device alias bindings, security-deposit payments and bids as JSON
 * strings in the pigeon engine's flex object store, under ids built by string concatenation. Each
 * record is also indexed in sorted lists taken from the engine's list factory. auctionSignUp
 * writes both the sign-up record and a member-to-sign-up mapping, and addAuctionBids reads that
 * mapping back, so a member must sign up before bidding. Each bid may then update the auction's
 * highest price through the auction service. auctionOver reads the finished auction's buyInfo and
 * either starts virtual bids or queues an SMS to each winner. The engine must be set through
 * setPigeon before any other call.
 */
package net.taltevan.isone.modules.auction.impl;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.auction.AuctionBuyUtil;
import net.taltevan.isone.modules.auction.AuctionUtil;
import net.taltevan.isone.modules.auction.IAuctionBuyService;
import net.taltevan.isone.modules.sms.bean.SmsBean;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.resourcelock.IResourceLock;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NormalAuctionBuyService implements IAuctionBuyService {

    /**
     * Engine shared by every method for storage, lists, id generation and locking; it stays null
     * until setPigeon is called.
     */
    IPigeonEngine pigeon;

    public IResourceLock getLocker() {
        return pigeon.getLock();
    }

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    /**
     * 获得triplelist名字
     *
     * @param listNameType triplelist名字类型
     * @param id           id
     * @return triplelist名字
     */
    private String getListName(String listNameType, String id) {
        // For example, ("all_signUp_list", "a1") gives "all_signUp_list_a1".
        return listNameType + "_" + id;
    }

    public JSONObject getData(String id) throws Exception {
        // Returns null both for a blank id and for blank stored content, so callers cannot tell a
        // bad id from a missing record. Content that is not valid JSON makes the JSONObject
        // constructor throw.
        if (StringUtils.isBlank(id)) {
            return null;
        }
        String s;
        s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isNotBlank(s)) {
            return new JSONObject(s);
        } else {
            return null;

        }

    }


    public String addOrUpdateSMSRecord(JSONObject jSMsRecord, String id) throws Exception {
        // Any record already stored under the id is overwritten. The id is returned as the success
        // value, and null means nothing was written.
        if (null == jSMsRecord || StringUtils.isBlank(id)) return null;
        pigeon.getFlexObjectFactory().saveContent(id, jSMsRecord.toString());
        return id;
    }

    public JSONObject getSMSRecord(String id) throws Exception {
        return getData(id);
    }

    /**
     * 根据手机号和拍卖活动id生成验证码记录id
     *
     * @param phone     phone
     * @param auctionId 拍卖活动的id
     * @return 验证码记录id
     */
    public String getNewIdForPhone(String phone, String auctionId) throws Exception {
        // For example, phone "p1" and auction "a1" give "verCode_p1_a1".
        return "verCode_" + phone + "_" + auctionId;
    }

    /**
     * 报名参加拍卖活动
     *
     * @param memberId   机构id
     * @param auctionId  拍卖活动id
     * @param signUpInfo 报名详细信息
     * @return 是否报名成功
     */
    public boolean auctionSignUp(String merchantId, String memberId, String auctionId, String ip, JSONObject signUpInfo) throws Exception {

        // Nothing is written unless member, auction and signUpInfo are present and both phone and
        // userRealName are non-blank. signUpInfo is changed in place, so the caller's object gains
        // the fields added below.
        if (StringUtils.isBlank(memberId) || StringUtils.isBlank(auctionId)|| null==signUpInfo) return false;
        String phone=signUpInfo.optString("phone");
        String userRealName=signUpInfo.optString("userRealName");
        if (StringUtils.isBlank(phone) || StringUtils.isBlank(userRealName)) {
            return false;
        }



        // One timestamp serves as createTime, lastModifyTime and the list key, so the three always
        // agree. createTime is reset on every call, including a repeat sign-up.
        Long currentTime = System.currentTimeMillis();

        signUpInfo.put("createTime",String.valueOf(currentTime));
        signUpInfo.put("auctionId",auctionId);
        signUpInfo.put("memberId",memberId);
        signUpInfo.put("lastModifyTime",String.valueOf(currentTime));
        signUpInfo.put("ip",ip);
        signUpInfo.put("merchantId",merchantId);

        String id=signUpInfo.optString("id");
        // A supplied id is kept only when it equals the sign-up id already mapped to this member.
        // Any other id is replaced by the phone-based one, e.g. phone "p1" and auction "a1" give
        // "signUp_p1_a1".
        if(StringUtils.isBlank(id) || !id.equals(getSignUpIdByMemberId(memberId, auctionId))){
            id = getSignUpIdByPhone(phone, auctionId);
            signUpInfo.put("id", id);
        }
        pigeon.getFlexObjectFactory().saveContent(id,  signUpInfo.toString());

        // The mapping record is what getSignUpIdByMemberId and addAuctionBids read to find this
        // member's sign-up. It is rewritten on each call, so it points at the latest sign-up id.
        JSONObject mp = new JSONObject();
        mp.put("phone",phone);
        mp.put("realName",userRealName);
        mp.put("signUpId",id);
        String mpId= getNewMPUpId(memberId, auctionId);

        pigeon.getFlexObjectFactory().saveContent(mpId,  mp.toString());

        // Each call adds an entry to the auction's sign-up list, keyed by the sign-up time in
        // seconds.
        SortListObject sobj = new SortListObject();
        sobj.setKey(getPosByTime(currentTime));
        sobj.setObjid(id);
        getSignUpList(auctionId).add(sobj);

        return true;
    }

    /**
     * 根据id获得拍卖活动报名对象信息
     *
     * @param auctionSignUpId 拍卖活动报名对象id
     * @return 拍卖活动报名对象信息
     */
    public JSONObject getAuctionSignUp(String auctionSignUpId) throws Exception {
        return getData(auctionSignUpId);
    }

    private String getPosByTime(long dateTime) throws Exception {
        // Milliseconds are cut to whole seconds before building the key, e.g. 1700000000123
        // becomes 1700000000.
        return CommonTools.getRevertComparableString(dateTime / 1000, 11);
    }

    private String getPosByPrice(long price) throws Exception {
        // The price is used as is, so the key follows the integer bid amount.
        return CommonTools.getRevertComparableString(price, 11);
    }

    /**
     * 根据 机构id 和 拍卖活动id 获得报名id
     *
     * @param memberId  机构id
     * @param auctionId 拍卖活动id
     * @return 报名id
     */
    public String getSignUpIdByMemberId(String memberId, String auctionId) throws Exception {
        String mpId= getNewMPUpId( memberId,  auctionId);
        JSONObject jMP= getData(mpId);
        // Returns "" rather than null when the member has no mapping. Callers test the result with
        // isBlank.
        if(null==jMP)return "";
        return jMP.optString("signUpId");

    }


    /**
     *  根据 机构id 和 拍卖活动id 获得   电话号码和真实姓名的对应关系id
     * @param memberId  机构id
     * @param auctionId 拍卖活动id
     * @return 对应关系id
     * @throws Exception
     */
    public String getNewMPUpId(String memberId, String auctionId) throws Exception {
        // For example, member "m1" and auction "a1" give "memberPhone_m1_a1".
        return "memberPhone"+"_"+memberId+"_"+auctionId;
    }

    /**
     * 根据手机号 和 拍卖活动id 获得报名id
     *
     * @param phone     手机号
     * @param auctionId 拍卖活动id
     * @return 报名id
     */
    public String getSignUpIdByPhone(String phone, String auctionId) throws Exception {
        // The id depends only on phone and auction. Two members giving the same phone in one
        // auction therefore share a sign-up record, and the later save overwrites the earlier one.
        return "signUp_" + phone + "_" + auctionId;
    }

    /**
     * 获得所有的活动下的拍卖活动报名Triplelist
     * 此列表的key为 10-time的时间转换后的字符串
     *
     * @param auctionId 拍卖活动id
     * @return 拍卖活动报名Triplelist
     */
    public ISortList getSignUpList(String auctionId) throws Exception {
        String listName = getListName("all_signUp_list", auctionId);
        return pigeon.getListFactory().getList(listName, true);
    }

    /**
     * 关联关联机构与设备关系号码
     */
    public boolean addAuctionAndAliasCodeRelation(String auctionId, String memberId, String aliasCode) throws Exception {

        // The same record is saved under two keys, one for auction plus member and one for the
        // alias code alone, so each can be looked up from the other.
        if (StringUtils.isBlank(auctionId) || StringUtils.isBlank(memberId) || StringUtils.isBlank(aliasCode)) return false;

        String id = "AARel_" + auctionId + "_" + memberId;

        JSONObject jData = new JSONObject();
        jData.put("aliasCode",aliasCode);
        Long currentTime = System.currentTimeMillis();
        jData.put("createTime",String.valueOf(currentTime));
        jData.put("auctionId",auctionId);
        jData.put("memberId",memberId);
        pigeon.getFlexObjectFactory().saveContent(id,jData.toString());

        // This key is not scoped by auction. Binding the same alias again replaces the earlier
        // lookup, and rebinding a member to a new alias leaves the old alias key still pointing at
        // that member.
        String id2 = "AARelByAliasCode_" + aliasCode;
        pigeon.getFlexObjectFactory().saveContent(id2,jData.toString());

        return true;
    }

    /**
     * 根据 拍卖活动ID 和 参拍者ID 获得设备号码
     */
    public JSONObject getAuctionAndAliasCodeRelation(String auctionId, String memberId) throws Exception {

        if (StringUtils.isBlank(auctionId) || StringUtils.isBlank(memberId)) return null;
        // Must match the key format written in addAuctionAndAliasCodeRelation.
        String id = "AARel_" +  auctionId + "_" + memberId;

        return getData(id);
    }

    /**
     * 根据 设备号码 获得以绑定的信息
     */
    public JSONObject getAuctionAndAliasCodeRelation(String aliasCode) throws Exception {

        if (StringUtils.isBlank(aliasCode))return null;

        String id = "AARelByAliasCode_" + aliasCode;

        return getData(id);
    }

    /**
     * 根据参拍者ID 和 拍卖活动ID 获得该参拍者所使用的设备号码
     */
    public String getAliasCodeByAucIdAndMemId(String auctionId, String memberId) throws Exception {


        // Returns "" instead of null when input is blank or no binding exists.
        if (StringUtils.isBlank(auctionId) || StringUtils.isBlank(memberId)) return "";
        String id = "AARel_" + auctionId + "_" + memberId;
        JSONObject jResult = getData(id);
        String aliasCode = "";
        if (null != jResult) {
            aliasCode = jResult.optString("aliasCode");
        }
        return aliasCode;
    }

    /**
     * 添加拍卖活动保证金扣除记录
     *
     * @param auctionId  拍卖活动ID
     * @param memberId   参拍者ID
     * @param aliasCode  设备号
     * @param payRecs    付款记录
     * @return 是否添加成功
     */
    public boolean addAuctionSecurityDepositPayment(String auctionId, String memberId, String aliasCode, JSONObject payRecs) throws Exception {


        // Blank ids make it return false without writing.
        if (StringUtils.isBlank(auctionId) || StringUtils.isBlank(memberId) || StringUtils.isBlank(aliasCode)) return false;
        String securityDepositPaymentId = getSecurityDepositPaymentId(auctionId, memberId);
        // An existing record is loaded first, so refund fields set by
        // updateAuctionSecurityDepositIsRefund survive. createTime and payRecs are still
        // overwritten.
        JSONObject jSecurityDepositPayment = getAuctionSecurityDeposit(securityDepositPaymentId);
        if (null == jSecurityDepositPayment) {
            jSecurityDepositPayment = new JSONObject();
        }
        Long currentTime = System.currentTimeMillis();
        jSecurityDepositPayment.put("id",securityDepositPaymentId);
        jSecurityDepositPayment.put("createTime",String.valueOf(currentTime));
        jSecurityDepositPayment.put("auctionId",auctionId);
        jSecurityDepositPayment.put("memberId",memberId);
        jSecurityDepositPayment.put("aliasCode",aliasCode);
        // With org.json, putting a null value removes the key, so a null payRecs drops any earlier
        // payment records.
        jSecurityDepositPayment.put("payRecs",payRecs);
        pigeon.getFlexObjectFactory().saveContent(securityDepositPaymentId,jSecurityDepositPayment.toString());

        // Each call adds another time-keyed entry to the auction's deposit list, even when the
        // record already existed.
        SortListObject sobj = new SortListObject();
        sobj.setKey(getPosByTime(currentTime));
        sobj.setObjid(securityDepositPaymentId);
        getSecurityDepositPaymentList(auctionId).add(sobj);

        return true;
    }

    /**
     * 获得拍卖活动扣押保证金Id
     *
     * @param auctionId 拍卖活动ID
     * @param memberId  参拍者ID
     * @return 拍卖活动扣押保证金Id
     */
    public String getSecurityDepositPaymentId(String auctionId, String memberId) {
        // For example, auction "a1" and member "m1" give "secDepPay_a1_m1";
        // addAuctionSecurityDepositPayment saves under this same id.
        return "secDepPay" + "_" + auctionId + "_" + memberId;
    }

    /**
     * 根据拍卖活动ID获得扣押保证金列表
     * @param auctionId 拍卖活动ID
     * @return   扣押保证金列表
     */
    public ISortList getSecurityDepositPaymentList(String auctionId) throws Exception {
        String listName = getListName("securityDepositPayment", auctionId);

        return pigeon.getListFactory().getList(listName, true);
    }

    /**
     * 根据拍卖活动保证金Id获得拍卖活动保证金以及支付设备情况
     * @param securityDepositPaymentId 拍卖活动保证金Id
     * @return 拍卖活动保证金以及支付设备情况
     */
    public JSONObject getAuctionSecurityDeposit(String securityDepositPaymentId) throws Exception {
        return getData(securityDepositPaymentId);
    }

    /**
     * 修改拍卖活动保证金是否退回
     * @param securityDepositPaymentId   拍卖活动保证金Id
     * @param isRefund  是否退回保证金
     * @return  是否修改成功
     */
    public boolean updateAuctionSecurityDepositIsRefund(String securityDepositPaymentId, String isRefund,String refundId) throws Exception {

        // All three arguments are required, and a missing deposit record also returns false
        // without writing.
        if (StringUtils.isBlank(securityDepositPaymentId) || StringUtils.isBlank(isRefund)  || StringUtils.isBlank(refundId)) return false;
        JSONObject jAuctionSecurityDeposit = getAuctionSecurityDeposit(securityDepositPaymentId);
        if (null == jAuctionSecurityDeposit) {
            return false;
        }
        Long currentTime = System.currentTimeMillis();
        // Only the exact string "true" counts as a refund. Any other non-blank value stores
        // "false" and leaves any earlier refundTime in place. The times here are stored as
        // numbers, while createTime is stored as a string.
        if ("true".equals(isRefund)) {
            jAuctionSecurityDeposit.put("isRefund",isRefund);
            jAuctionSecurityDeposit.put("refundId",refundId);
            jAuctionSecurityDeposit.put("refundTime",currentTime);
            jAuctionSecurityDeposit.put("refundLastModifyTime", currentTime);
        } else {
            jAuctionSecurityDeposit.put("isRefund","false");
            jAuctionSecurityDeposit.put("refundId",refundId);
            jAuctionSecurityDeposit.put("refundLastModifyTime", currentTime);
        }

        pigeon.getFlexObjectFactory().saveContent(securityDepositPaymentId,jAuctionSecurityDeposit.toString());
        return true;
    }


    /**
     * 添加拍卖活动出价表
     * @param auctionId         拍卖活动ID
     * @param auctionBids       出价信息
     * @return 拍卖活动出价id
     */
    public String addAuctionBids(String merchantId, String memberId, String auctionId, JSONObject auctionBids) throws Exception {



        // Blank ids or a null bid give "" and nothing is stored.
        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(memberId) || StringUtils.isBlank(auctionId) || null==auctionBids) {
            return "";
        }
        // isNumeric accepts only digits, so negative or decimal prices are refused. A digit string
        // too long for a long makes Long.parseLong throw NumberFormatException.
        String currentAuctionPrice=auctionBids.optString("auctionPrice");
        if(StringUtils.isBlank(currentAuctionPrice) ||  !StringUtils.isNumeric(currentAuctionPrice)){
            return "";
        }
        // The bidder must have a sign-up mapping and a stored sign-up record. The name and phone
        // on the bid come from that record, not from the input.
        String signUpId = getSignUpIdByMemberId(memberId, auctionId);
        if(StringUtils.isBlank(signUpId)){
            return "";
        }
        JSONObject jSignUp = getAuctionSignUp(signUpId);
        if(null==jSignUp){
            return "";
        }
        JSONObject oldAuction = IsoneModulesEngine.auctionService.getAuction(auctionId);
        if(null==oldAuction){
            return "";
        }

        // 获取 安全价位
        long  safePrice =  oldAuction.optLong("safePrice");
        // optLong gives 0 when safePrice is missing, so no bid counts as below it.
        Long currentTime = System.currentTimeMillis();
        //判断 参与竞拍的价格是否小于安全价格
        if (Long.parseLong(currentAuctionPrice) < safePrice) {
            // 如果当前时间 + 1分钟 > 拍卖结束时间
            Long lastTime = AuctionUtil.getAuctionLastTime(oldAuction);
            // A bid below the safe price is refused from one minute before the end onward. For
            // example, with an end of 10:00:00, a bid at 09:59:30 gives 10:00:30 >= end and is
            // refused. Bids at or above safePrice skip this time check.
            if (currentTime + 60 * 1000 >= lastTime || currentTime > lastTime) {
                return "";
            }

        }


        JSONObject jAuctionBids = new JSONObject();
        String realName = jSignUp.optString("userRealName");
        String phone = jSignUp.optString("phone");
        jAuctionBids.put("realName",realName);
        jAuctionBids.put("phone",phone);
        jAuctionBids.put("memberId",memberId);
        jAuctionBids.put("auctionId",auctionId);
        jAuctionBids.put("signUpId",signUpId);
        jAuctionBids.put("createTime",currentTime);
        jAuctionBids.put("lastModifyTime",currentTime);
        jAuctionBids.put("merchantId",merchantId);
        jAuctionBids.put("auctionPriceInfo",auctionBids);
        jAuctionBids.put("isSystemBuy","false");
        // The generated id makes every bid a new record, so repeated bids never overwrite each
        // other.
        String auctionBidsId = getAuctionBidsId();
        jAuctionBids.put("id",auctionBidsId);
        pigeon.getFlexObjectFactory().saveContent(auctionBidsId, jAuctionBids.toString());

        // One entry keyed by price goes into eight lists. Four are per-auction lists for phone,
        // member, merchant and "head_merchant" (e.g. "aucBids_a1_p1"), and four are cross-auction
        // lists for the same owners (e.g. "allAucBids_p1").
        SortListObject sobj = new SortListObject();
        sobj.setKey(getPosByPrice(Long.parseLong(currentAuctionPrice)));
        sobj.setObjid(auctionBidsId);
        getAuctionBidsList(phone, auctionId).add(sobj);
        getAuctionBidsList(memberId, auctionId).add(sobj);
        getAuctionBidsList(merchantId, auctionId).add(sobj);
        getAuctionBidsList("head_merchant", auctionId).add(sobj);

        getAllAuctionBidsList(phone).add(sobj);
        getAllAuctionBidsList(memberId).add(sobj);
        getAllAuctionBidsList(merchantId).add(sobj);
        getAllAuctionBidsList("head_merchant").add(sobj);


        // The bid is read back from the store and its price checked again before the auction's
        // high price is touched.
        JSONObject jAucBids = getAuctionBids(auctionBidsId);
        if(null!=jAucBids){

            JSONObject jNewPrice= jAucBids.optJSONObject("auctionPriceInfo");
            if(null!=jNewPrice){
                String newPriceStr=jNewPrice.optString("auctionPrice");
                if(StringUtils.isNotBlank(newPriceStr)&& StringUtils.isNumeric(newPriceStr)){
                    String highPrice=oldAuction.optString("highPrice");

                    JSONObject buyInfo  = new JSONObject();
                    buyInfo.put("realName",realName);
                    buyInfo.put("phone",phone);
                    buyInfo.put("highPrice",Long.parseLong(newPriceStr));
                    buyInfo.put("buyTime",currentTime);
                    buyInfo.put("isSystemBuy","false");
                    // A strictly higher price, or no valid current high, replaces buyInfo with
                    // this bidder alone. An equal price adds this bidder, keyed by phone, to the
                    // existing buyInfo so ties pile up. A lower price changes nothing. For
                    // example, with a high of 500, a bid of 600 leaves one entry, while a bid of
                    // 500 adds one more.
                    if (StringUtils.isBlank(highPrice)  || !StringUtils.isNumeric(highPrice) ||  Long.parseLong(newPriceStr) > Long.parseLong(highPrice)) {
                        JSONObject jResult = new JSONObject();
                        jResult.put(phone,buyInfo);
                        IsoneModulesEngine.auctionService.updateHighPrice(jResult, auctionId);
                    }else if(StringUtils.isNumeric(highPrice) && Long.parseLong(newPriceStr) == Long.parseLong(highPrice)){
                        JSONObject oldBuyInfo=oldAuction.optJSONObject("buyInfo");
                        if(null==oldBuyInfo){
                            oldBuyInfo=new JSONObject();
                        }
                        oldBuyInfo.put(phone,buyInfo);
                        IsoneModulesEngine.auctionService.updateHighPrice(oldBuyInfo, auctionId);
                    }
                }
            }
        }
        return auctionBidsId;
    }
    /**
     * 添加拍卖活动出价表
     * @param auctionId         拍卖活动ID
     * @param auctionBids       出价信息
     * @return 拍卖活动出价id
     */
    public String addAuctionBidsBySystem(String merchantId,String phone ,String realName, String auctionId, JSONObject auctionBids) throws Exception {

        // Unlike addAuctionBids, no sign-up is needed. The signUpId is looked up with merchantId
        // as the member id, and it is stored even when it comes back as "".
        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(phone)  || StringUtils.isBlank(realName) || StringUtils.isBlank(auctionId) || null==auctionBids) {
            return "";
        }
        String currentAuctionPrice=auctionBids.optString("auctionPrice");
        if(StringUtils.isBlank(currentAuctionPrice) ||  !StringUtils.isNumeric(currentAuctionPrice)){
            return "";
        }
        String signUpId = getSignUpIdByMemberId(merchantId, auctionId);
        JSONObject oldAuction = IsoneModulesEngine.auctionService.getAuction(auctionId);
        if(null==oldAuction){
            return "";
        }
        long  lastTime =  AuctionUtil.getAuctionLastTime(oldAuction);

        JSONObject jAuctionBids = new JSONObject();

        jAuctionBids.put("realName", realName);
        jAuctionBids.put("phone",phone);
        jAuctionBids.put("memberId",merchantId);
        jAuctionBids.put("auctionId",auctionId);
        jAuctionBids.put("signUpId",signUpId);

        // The bid time is clamped to the auction end, so a late system bid is recorded as made
        // exactly at the end.
        long currentTime = System.currentTimeMillis();
        if (currentTime > lastTime) {
            currentTime = lastTime;
        }
        jAuctionBids.put("createTime",currentTime);
        jAuctionBids.put("lastModifyTime",currentTime);
        jAuctionBids.put("merchantId",merchantId);
        jAuctionBids.put("auctionPriceInfo",auctionBids);
        jAuctionBids.put("isSystemBuy","true");
        String auctionBidsId = getAuctionBidsId();
        jAuctionBids.put("id",auctionBidsId);
        if (currentTime > lastTime) {
            return  "";
        }
        pigeon.getFlexObjectFactory().saveContent(auctionBidsId, jAuctionBids.toString());

        // Only the phone, merchant and "head_merchant" lists get the entry, because merchantId
        // stands in for the member here.
        SortListObject sobj = new SortListObject();
        sobj.setKey(getPosByPrice(Long.parseLong(currentAuctionPrice)));
        sobj.setObjid(auctionBidsId);
        getAuctionBidsList(phone, auctionId).add(sobj);
        getAuctionBidsList(merchantId, auctionId).add(sobj);
        getAuctionBidsList("head_merchant", auctionId).add(sobj);

        getAllAuctionBidsList(phone).add(sobj);
        getAllAuctionBidsList(merchantId).add(sobj);
        getAllAuctionBidsList("head_merchant").add(sobj);


        JSONObject jAucBids = getAuctionBids(auctionBidsId);
        if(null!=jAucBids){
            JSONObject jNewPrice= jAucBids.optJSONObject("auctionPriceInfo");
            if(null!=jNewPrice){
                String newPriceStr=jNewPrice.optString("auctionPrice");
                if(StringUtils.isNotBlank(newPriceStr)&& StringUtils.isNumeric(newPriceStr)){
                    String highPrice=oldAuction.optString("highPrice");

                    JSONObject buyInfo  = new JSONObject();

                    buyInfo.put("realName",realName);
                    buyInfo.put("phone",phone);
                    buyInfo.put("highPrice",Long.parseLong(newPriceStr));
                    buyInfo.put("buyTime",currentTime);
                    buyInfo.put("isSystemBuy","true");
                    // The same replace-or-add rules as addAuctionBids apply. buyInfo is also
                    // written into the in-memory auction object before updateHighPriceBySystem is
                    // called.
                    if (StringUtils.isBlank(highPrice)  || !StringUtils.isNumeric(highPrice) ||  Long.parseLong(newPriceStr) > Long.parseLong(highPrice)) {
                        JSONObject jResult = new JSONObject();
                        jResult.put(phone,buyInfo);
                        oldAuction.put("buyInfo", jResult);
                        IsoneModulesEngine.auctionService.updateHighPriceBySystem(jResult, auctionId);
                    }else if(StringUtils.isNumeric(highPrice) && Long.parseLong(newPriceStr) == Long.parseLong(highPrice)){
                        JSONObject oldBuyInfo=oldAuction.optJSONObject("buyInfo");
                        if(null==oldBuyInfo){
                            oldBuyInfo=new JSONObject();
                        }
                        oldBuyInfo.put(phone,buyInfo);
                        oldAuction.put("buyInfo", oldBuyInfo);
                        IsoneModulesEngine.auctionService.updateHighPriceBySystem(oldBuyInfo, auctionId);
                    }
                }
            }
        }

        return auctionBidsId;
    }




    public ISortList getAuctionBidsList(String  merchantIdOrPhone, String auctionId) throws Exception {
       // For example, auction "a1" and "p1" give "aucBids_a1_p1", the same lists the bid methods
       // add to.
       String listName= getListName("aucBids_"+auctionId,merchantIdOrPhone);
        return pigeon.getListFactory().getList(listName, true);
    }

    public ISortList getAllAuctionBidsList(String  merchantIdOrPhone) throws Exception {
        // For example, "p1" gives "allAucBids_p1", covering bids across every auction.
        String listName= getListName("allAucBids",merchantIdOrPhone);
        return pigeon.getListFactory().getList(listName, true);
    }
    public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception {

        List<JSONObject> result = new Vector<>();
        // An empty list returns an empty Vector. Otherwise the object ids are taken with
        // Util.getIds and loaded through getListDataByIds.
        if (sortList.size() == 0) {
            return result;
        }

        List<String> objIds = Util.getIds(sortList);
        return getListDataByIds(objIds, keepNull);
    }


    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {

        List<JSONObject> result = new Vector<>();
        if (ids.size() == 0) {
            return result;
        }


        // All contents are fetched in one call, and the results are walked in the order they come
        // back.
        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);


        String s;
        for (Iterator<String> iterator = lists.iterator(); iterator.hasNext(); ) {
            s = iterator.next();
            // Blank content or the literal string "null" is skipped. With keepNull it adds a null
            // instead, so positions stay in step with the fetched contents. Each parsed object
            // passes through AuctionUtil.setAuctionTitle before it is added.
            if (!StringUtils.isBlank(s) && !"null".equals(s)) {
                JSONObject jObj = new JSONObject(s);
                AuctionUtil.setAuctionTitle(jObj);
                result.add(jObj);
            } else {
                if (keepNull) result.add(null);
            }
        }
        return result;
    }

    public String getAuctionBidsId() throws Exception {
        // Ids come from the engine's "auction" sequence with the prefix "ac_bids_".
        return "ac_bids_" + pigeon.getIdGenerator().getId("auction");
    }

    public JSONObject getAuctionBids(String auctionBidsId) throws Exception   {
        return getData(auctionBidsId);
    }

    public void auctionOver(String auctionId) throws Exception {
        if (StringUtils.isBlank(auctionId)) {
            return;
        }
        // Loaded with getAuctionNoCondition and handled only when AuctionUtil.getAuctionState
        // returns "-1".
        JSONObject oldAuction = IsoneModulesEngine.auctionService.getAuctionNoCondition(auctionId);
        if (null == oldAuction) return;
        String isOver = AuctionUtil.getAuctionState(oldAuction);
        if (!"-1".equals(isOver)) {  //没有结束，不能处理获奖信息
            return;
        }

        JSONObject jBuyInfo = oldAuction.optJSONObject("buyInfo");
        // With no buyInfo there are no winners, so nothing is done.
        if (null == jBuyInfo) return;
        String merchantId = oldAuction.optString("merchantId");
        String cappedPrice = oldAuction.optString("cappedPrice");
        long safePrice =  oldAuction.optLong("safePrice");
        // A blank cappedPrice defaults to "0" so that parsing does not fail. A non-numeric value
        // would still throw NumberFormatException.
        if (StringUtils.isBlank(cappedPrice)) {
            cappedPrice = "0";
        }
        long cappedPriceLong = Long.parseLong(cappedPrice);
        int buyerCount = jBuyInfo.length();
        if (buyerCount > 0) {
            boolean isNeedDeal = false;
            JSONArray jBuyInfoArray = jBuyInfo.names();
            String keyBuyInfo = "";

            String isSystemBuy = "";

            // Any winning entry below safePrice stops the notices. At the first such entry not
            // placed by the system, virtualBids runs once and the loop ends. For example, with
            // safePrice 1000, a human winner at 800 triggers virtual bids, while a system winner
            // at 800 only returns.
            for (int m = 0; m < buyerCount; m++) {
                keyBuyInfo = jBuyInfoArray.optString(m);
                JSONObject jBuyInfoOne = jBuyInfo.optJSONObject(keyBuyInfo);
                isSystemBuy =  jBuyInfoOne.optString("isSystemBuy");

                long highPriceLong = jBuyInfoOne.optLong("highPrice");
                if (highPriceLong < safePrice) {
                    isNeedDeal = true;
                    if (!("true".equals(isSystemBuy))) {
                        AuctionBuyUtil.virtualBids(oldAuction);
                        break;
                    }
                }
            }
            if (isNeedDeal) {
                return;
            }


            // One winner gets a congratulation message. Several winners at the same price are told
            // a lottery will decide between them.
            String smsContent = "";
            if (buyerCount == 1) {

                smsContent = "恭喜您在此次拍卖中竞拍中标，我们的管理员将在未来几天内与您联系！";
            } else if (buyerCount > 1) {
                smsContent = "您在此次拍卖中竞拍存在多人中标需摇号处理，我们的管理员将在未来几天内与您联系！";
            }


            JSONArray buyInfoArray = jBuyInfo.names();
            for (int i = 0; i < buyerCount; i++) {
                JSONObject buyInfoJson = jBuyInfo.optJSONObject(buyInfoArray.optString(i));
                String p=buyInfoJson.optString("phone");
                // Each message starts with a greeting that names the winner's phone.
                String smsContent2="尊敬的"+p+"用户您好！"+smsContent;


                SmsBean smsBean = new SmsBean();
                smsBean.setPhone(buyInfoJson.optString("phone"));
                smsBean.setMessage(smsContent2);
                smsBean.setSmsType("拍卖成功发送短信");

                // "m_100" is sent as "head_merchant". The variable itself is reassigned, so the
                // mapping holds for the remaining winners too.
                if ("m_100".equals(merchantId)) {
                    merchantId = "head_merchant";
                }
                smsBean.setMerchantId(merchantId);
                JSONObject jSendMessage = smsBean.toJSON();
                IsoneModulesEngine.sms.sendSmsQue(jSendMessage);

                // Each entry is marked as notified in jBuyInfo, and the marked buyInfo is then
                // saved with updateBuyInfo. This method sends without checking an existing flag.
                buyInfoJson.put("isSendSMS","true");
            }

            IsoneModulesEngine.auctionService.updateBuyInfo(jBuyInfo,auctionId);
        }

    }
}
