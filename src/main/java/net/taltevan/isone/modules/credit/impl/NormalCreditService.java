/*
 * Records buyer and merchant appraisals of orders as JSON documents in the pigeon flex-object
 * store, scores them into user, product and merchant goal documents, and files them into sorted
 * lists. addAppraise writes one record per appraisal id and queues it for indexing. For product
 * comments it also routes the record through relationAppraise2ProcessList to a real-time queue or
 * a dated daily queue. makeGoal scores an unprocessed record through GoalOnProduct or
 * GoalOnMerchant, sets process to true and files it via relationAppraise2list; modifyAppraise
 * resets process so the record is scored again. The effect and modify counters on each sub-object
 * decide whether scoring adds, replaces or skips a value.
 */
package net.taltevan.isone.modules.credit.impl;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.DoubleUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.credit.CreditUtil;
import net.taltevan.isone.modules.credit.ICreditService;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state beyond its two injected collaborators. Every record, goal document and list lives
 * in the pigeon store, and other services are reached through the static fields of
 * IsoneModulesEngine and IsoneOrderEngine.
 */
public class NormalCreditService implements ICreditService {
    /**
     * Backing store for appraisal records, *_goal documents, *_appraiseEffectRecord documents and
     * all sorted lists. Methods dereference it without a null check, so it must be set before any
     * other call.
     */
    IPigeonEngine pigeon;
    /**
     * Optional: when it is null, addIndexingQue and deleteIndexingQue do nothing.
     */
    IQueueService indexingQueService;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    /**
     * Injection point for the store; nothing else in the class assigns pigeon.
     */
    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    public IQueueService getIndexingQueService() {
        return indexingQueService;
    }

    public void setIndexingQueService(IQueueService indexingQueService) {
        this.indexingQueService = indexingQueService;
    }

    /**
     * 把appraise添加到indexing queue里, appraise创建或内容得到更新时需要进行此操作.
     */
    @Override
    public void addIndexingQue(String objId) throws Exception {
        // Exceptions from the queue are printed and not rethrown, so callers such as addAppraise,
        // makeGoal and deleteAppraise carry on after the record has already been saved.
        try {
            if (indexingQueService != null) {
                indexingQueService.addQueue(objId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the list entry the same way add2SortList does. keyTime in milliseconds is divided
     * by 1000 to give seconds, e.g. 1700000000123 becomes 1700000000, which
     * getRevertComparableString formats to width 11. A record without keyTime uses the current
     * time. A non-numeric keyTime throws inside the try and is only printed.
     */
    public void deleteIndexingQue(JSONObject jAppraise) throws Exception {
        try {
            if (indexingQueService != null) {
                String objId = jAppraise.optString("id");
                String keyTime = jAppraise.optString("keyTime", String.valueOf(System.currentTimeMillis()));
                String key = CommonTools.getRevertComparableString(Long.parseLong(keyTime) / 1000, 11);

                SortListObject sobj = new SortListObject();
                sobj.setKey(key);
                sobj.setObjid(objId);
                indexingQueService.deleteQueue(sobj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 创建用户对商家，商家对用户，用户对商家的商品，这三种评论
     * 创建成功返回ok，否则返回相应的提示信息
     *
     * @param orderId       -订单id
     * @param userId        -用户id
     * @param merchantId    -商家id
     * @param appraiseArray -评论内容[{}]
     */

    public String addAppraise(String orderId, String userId, String merchantId, JSONArray appraiseArray, String apprIdFirst, String messageType) throws Exception {
        // Each failed lookup returns a message string rather than throwing, and nothing has been
        // written at that point. The seller comes from the order's merchantId and the buyer from
        // the order's buyer info. The userId argument names the product appraiser list and the
        // message sender.
        if (appraiseArray == null || appraiseArray.length() == 0) {
            return "apprasie list is empty.";
        }

        JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
        if (jOrder == null) {
            return "the order is not exist.";
        }
        String sellerId = jOrder.optString("merchantId");

        JSONObject jSeller = IsoneModulesEngine.merchantService.getMerchant(sellerId);
        if (jSeller == null) {
            return "the merchant is not exist.";
        }

        JSONObject orderBuyerInfo = OrderUtil.getBuyerInfo(jOrder);
        String buyerId = orderBuyerInfo.optString("userId");
        JSONObject jBuyer = IsoneModulesEngine.userService.getUser(buyerId);
        if (jBuyer == null) {
            return "the user is not exist.";
        }

        // createTime must be epoch milliseconds. It is parsed just below, so a blank or
        // non-numeric value throws NumberFormatException out of this method before any item is
        // stored. payTime is copied into new records as a string without parsing.
        String orderCreateTime = jOrder.optString("createTime");
        JSONObject jOrderState = OrderUtil.getStates(jOrder);
        JSONObject jOrderPay = OrderUtil.getPayState(jOrderState);
        String orderPayTime = jOrderPay.optString("payTime");

        /** 点评订单创建的小时数 **/
        Date orderCreateDate = new Date(Long.parseLong(orderCreateTime));
        // Uses the JVM's default time zone; e.g. an order created at 14:30 local time gives hour
        // 14, stored as hourOfDay. The calendar is cloned for each item below because
        // relationAppraise2ProcessList moves it forward with Calendar.add.
        Calendar orderCreateCalendar = new GregorianCalendar();
        orderCreateCalendar.setTime(orderCreateDate);
        int hour = orderCreateCalendar.get(Calendar.HOUR_OF_DAY);

        // Evaluated once per call and written onto every record saved in the loop, replacing any
        // earlier value on an existing record.
        boolean isPayOnline = OrderHelper.isPayOnline(jOrder); //判断订单是否是在线支付


        // Snapshots of seller and buyer are taken once and shared by every new record in this
        // call. Each record is serialized with toString when saved, so the stored text is fixed at
        // that moment.
        JSONObject sellerInfo = new JSONObject();
        sellerInfo.put("merchantId", jSeller.optString("objId"));
        sellerInfo.put("merchantVersionId", jSeller.optString("_v"));
        sellerInfo.put("name_cn", jSeller.optString("name_cn"));
        sellerInfo.put("name_en", jSeller.optString("name_en"));

        JSONObject buyerInfo = new JSONObject();
        buyerInfo.put("userId", jBuyer.optString("id"));
        buyerInfo.put("loginId", jBuyer.optString("loginId"));
        buyerInfo.put("realName", jBuyer.optString("realName"));
        buyerInfo.put("logo", jBuyer.optString("logo"));
        buyerInfo.put("lastModifyUserId", jBuyer.optString("lastModifyUserId"));
        buyerInfo.put("lastModifyTime", jBuyer.optString("lastModifyTime"));


        // msgId is reset for each item, so a new record stores only the msgId created by its own
        // item.
        String msgId = "";
        // Items are handled independently. An unknown apprType, a blank product id or a failed
        // validation skips that item with continue, and the method still returns ok, even if every
        // item was skipped. For example, [U2P without product id, valid U2M] saves only the U2M
        // record.
        for (int i = 0; i < appraiseArray.length(); i++) {
            msgId = "";
            // getJSONObject throws if an element is not an object, ending the call with earlier
            // items already saved.
            JSONObject jObj = appraiseArray.getJSONObject(i);
            String apprType = jObj.optString("apprType");
            String apprId = "";
            JSONObject jsmall;
            // A missing apprType reads as an empty string and falls through to the final else.
            if (apprType.equals("M2U")) {
                String productId = CreditUtil.getProductIdOfAppraise(jObj);
                if (StringUtils.isBlank(productId)) {
                    continue;
                }
                // With prefix appr_, order O1 and product P9 the id is appr_O1_P9. M2U and U2P
                // items for the same product build the same id, so they land in one record under
                // separate type keys. U2M uses the seller id instead, e.g. appr_O1_S3.
                apprId = apprIdFirst + orderId + "_" + productId;
                jsmall = createMerchantAppraiseUser(jObj);
                if (jsmall == null) {
                    continue;
                }
            } else if (apprType.equals("U2P")) {
                String productId = CreditUtil.getProductIdOfAppraise(jObj);
                if (StringUtils.isBlank(productId)) {
                    continue;
                }
                apprId = apprIdFirst + orderId + "_" + productId;
                SortListObject sortList = new SortListObject();
                sortList.setKey(apprId);
                sortList.setObjid(apprId);
                // Only product comments go into the user's _mp_appraiser list. Here key and objid
                // are both the appraisal id, rather than the time-derived key add2SortList builds.
                if (messageType.equals("type_productComment")) {
                    pigeon.getListFactory().getList(userId + "_mp_appraiser", true).add(sortList); //用户对商品的评论
                }
                // Site message to the seller for this product comment. readStatus marks the writer
                // as read (1) and the seller as unread (0). getJSONObject on productInfo throws
                // JSONException when the item lacks it, which ends the whole call with earlier
                // items already saved.
                JSONObject jMessage = new JSONObject();
                jMessage.put("title", "商品评论");
                jMessage.put("content", jObj.optString("comment"));
                jMessage.put("userId", userId);
                jMessage.put("messageType", messageType);
                JSONObject readStatus = new JSONObject();
                readStatus.put(userId, "1");
                readStatus.put(sellerId, "0");
                jMessage.put("readStatus", readStatus);
                jMessage.put("starGrade", jObj.optInt("star", 0)); //评价星级
                jMessage.put("gradeTotal", "5");  //总的评价星级为5星
                jMessage.put("belongTo", "0");  //0代表为评价
                jMessage.put("state", "0");  //0代表为未读
                jMessage.put("objTypeId", productId);  //评价对象的id
                jMessage.put("productLogo", jObj.getJSONObject("productInfo").optString("logo"));  //评价商品图片
                jMessage.put("merchantId", sellerId);  //商家id
                jMessage.put("createTime", String.valueOf(System.currentTimeMillis()));  //生成站内信的时间

                // The star is validated before the message is created, so an item that
                // createUserAppraiseProduct rejects sends no message.
                jsmall = createUserAppraiseProduct(jObj);
                if (jsmall == null) {
                    continue;
                }

                // msgId is filled only on this branch and is stored only when the record is
                // created below, so a resubmitted U2P on an existing record keeps its first msgId.
                msgId = IsoneModulesEngine.messageService.addMessage(jMessage, messageType, sellerId);
            } else if (apprType.equals("U2M")) {
                apprId = apprIdFirst + orderId + "_" + sellerId;
                jsmall = createUserAppraiseMerchant(jObj);
                if (jsmall == null) {
                    continue;
                }
            } else {
                continue;
            }

            // An existing record keeps its header fields: order times, seller and buyer snapshots,
            // msgId, productInfo, process and hourOfDay. Only the type sub-object, keyTime and
            // isPayOnline are replaced. Resubmitting a type therefore resets that sub-object's
            // effect and modify to 0, while a stored process of true still makes makeGoal skip the
            // record.
            JSONObject jAppraise = getJSONObjectById(apprId);
            if (jAppraise == null) {
                jAppraise = new JSONObject();
                jAppraise.put("id", apprId);
                jAppraise.put("orderId", orderId);
                jAppraise.put("orderCreateTime", orderCreateTime);
                jAppraise.put("orderPayTime", orderPayTime);

                jAppraise.put("sellerInfo", sellerInfo);
                jAppraise.put("buyerInfo", buyerInfo);

                if (StringUtils.isNotBlank(msgId)) {
                    jAppraise.put("msgId", msgId);   //对商品的评价产生站内信
                }


                JSONObject productInfo = jObj.optJSONObject("productInfo");    //添加评价商品的信息
                if (productInfo != null) {
                    jAppraise.put("productInfo", productInfo);
                }

                // false marks the record as not yet scored; makeGoal returns early once it is
                // true.
                jAppraise.put("process", false);
                jAppraise.put("hourOfDay", hour);
            }
            // One record can hold U2P and M2U side by side; saving a type replaces only that
            // type's sub-object.
            jAppraise.put(apprType, jsmall);
            // Refreshed on every save; add2SortList and delete2SortList compute list keys from it.
            jAppraise.put("keyTime", System.currentTimeMillis());
            jAppraise.put("isPayOnline", isPayOnline);

            // Service comments are saved and indexed but not queued here for scoring. The clone
            // keeps the shared calendar at the order's creation time for the next item, since the
            // routing method adds days to the calendar it receives.
            if (messageType.equals("type_productComment")) {
                relationAppraise2ProcessList(jAppraise, (Calendar) orderCreateCalendar.clone());
            }  //只有对商品的评价才会进入计分处理队列

            // Saved under the appraisal id, then queued for indexing; a failure in the queue is
            // swallowed by addIndexingQue.
            pigeon.getFlexObjectFactory().saveContent(apprId, jAppraise.toString());

            addIndexingQue(apprId);
        }


        return "ok";
    }

    /**
     * Product comments use prefix appr_ and type_productComment, so their records are listed in
     * the user's _mp_appraiser list and scheduled for scoring.
     */
    @Override
    public String creatingAppraise(String orderId, String userId, String merchantId, JSONArray appraiseArray) throws Exception {

        return addAppraise(orderId, userId, merchantId, appraiseArray, "appr_", "type_productComment");

    }

    /**
     * 创建对服务的评论
     */

    @Override
    public String creatingServiceAppraise(String orderId, String userId, String merchantId, JSONArray appraiseArray) throws Exception {

        // The apprService_ prefix gives service appraisals different ids from product appraisals
        // of the same order and product, e.g. apprService_O1_P9 versus appr_O1_P9. With
        // type_productServiceComment they are neither listed in _mp_appraiser nor scheduled for
        // scoring.
        return addAppraise(orderId, userId, merchantId, appraiseArray, "apprService_", "type_productServiceComment");

    }


    /**
     * Returns null, rejecting the item, when CreditUtil.validateGrade refuses the grade.
     * isCanModify is true only for a grade below 1: e.g. 0 stays editable while 1 is locked,
     * matching the grade check in modifyAppraise. effect counts how often scoring has applied this
     * sub-object and modify how many edits it has had; GoalOnProduct compares the two.
     */
    private JSONObject createMerchantAppraiseUser(JSONObject jObj) throws Exception {
        JSONObject jm2u = new JSONObject();
        jm2u.put("apprType", jObj.optString("apprType"));

        String grade = jObj.optString("grade");
        if (!CreditUtil.validateGrade(grade)) {
            return null;
        }
        jm2u.put("grade", grade);
        if (Integer.parseInt(grade) < 1) {
            jm2u.put("isCanModify", true);
        } else {
            jm2u.put("isCanModify", false);
        }

        jm2u.put("comment", jObj.optString("comment"));
        jm2u.put("isAnonymity", jObj.optBoolean("isAnonymity", false));
        jm2u.put("effect", 0);
        jm2u.put("modify", 0);
        jm2u.put("createTime", String.valueOf(System.currentTimeMillis()));

        return jm2u;
    }

    /**
     * Returns null when CreditUtil.validateStar rejects the star. A star below 4 stays editable,
     * e.g. 3 can be changed once through modifyAppraise, while 4 or 5 is locked. The same
     * threshold appears as star > 3 in the routing and modification checks.
     */
    private JSONObject createUserAppraiseProduct(JSONObject jObj) throws Exception {
        JSONObject ju2p = new JSONObject();
        ju2p.put("apprType", jObj.optString("apprType"));

        String star = jObj.optString("star");
        if (!CreditUtil.validateStar(star)) {
            return null;
        }

        ju2p.put("star", star);
        if (Integer.parseInt(star) < 4) {
            ju2p.put("isCanModify", true);
        } else {
            ju2p.put("isCanModify", false);
        }

        ju2p.put("comment", jObj.optString("comment"));
        ju2p.put("isAnonymity", jObj.optBoolean("isAnonymity", false));
        ju2p.put("effect", 0);
        ju2p.put("modify", 0);
        ju2p.put("createTime", String.valueOf(System.currentTimeMillis()));


        return ju2p;
    }

    /**
     * No isCanModify, comment or isAnonymity is stored for U2M, and modifyAppraise has no U2M
     * branch. Suppose desc is 5 and passes validateStar while serv and rate are blank. Both checks
     * pass, and the record is stored with blank serv and rate. GoalOnMerchant requires all three
     * to be non-blank, so it does not average such a record.
     */
    private JSONObject createUserAppraiseMerchant(JSONObject jObj) throws Exception {
        JSONObject ju2m = new JSONObject();
        ju2m.put("apprType", jObj.optString("apprType"));

        String desc = jObj.optString("descStar");
        String serv = jObj.optString("servStar");
        String rate = jObj.optString("rateStar");
        // The item is rejected when all three stars fail validation, or when a non-blank star fails
        // validation. If any one is valid, the other two may still be blank.
        if (!CreditUtil.validateStar(desc) && !CreditUtil.validateStar(serv) && !CreditUtil.validateStar(rate)) {
            return null;
        }
        if ((StringUtils.isNotBlank(desc) && !CreditUtil.validateStar(desc))
                || (StringUtils.isNotBlank(serv) && !CreditUtil.validateStar(serv))
                || (StringUtils.isNotBlank(rate) && !CreditUtil.validateStar(rate))) {
            return null;
        }

        ju2m.put("descStar", desc);
        ju2m.put("servStar", serv);
        ju2m.put("rateStar", rate);
        ju2m.put("effect", 0);
        ju2m.put("modify", 0);
        ju2m.put("createTime", String.valueOf(System.currentTimeMillis()));

        return ju2m;
    }

    /**
     * 将appraise考察发送到某一天的list里
     * <ul>处理流程如下:
     * <li>如果只有U2M，立即执行</li>
     * <li>如果有U2P，也有M2U
     * <ul>如果U2P的star>3且M2U的grade>0，立即执行</ul>
     * <ul>否则，在2天后执行</ul>
     * </li>
     * <li>如果有U2P，没有M2U
     * <ul>如果U2P的star>3，在15天后执行</ul>
     * <ul>否则，在17天后执行</ul>
     * <li>如果有M2U，没有U2P
     * <ul>如果M2U的gride>0，在15天后执行</ul>
     * <ul>否则，在17天后执行</ul>
     * </li>
     *
     * @param jAppraise 评论对象
     * @return 发送到哪个list的说明
     * @throws Exception
     */
    private String relationAppraise2ProcessList(JSONObject jAppraise, Calendar orderCreateCalendar) throws Exception {
        // The caller's calendar is moved forward in place, so addAppraise passes a clone and
        // modifyAppraise a fresh instance. The target day is formatted as yyyyMMdd and used as the
        // key in the CreditAppraiseDailyQue date queue. For example, an order created on day D
        // with a U2P star of 5 and no M2U goes to day D+15; with star 2 it goes to D+17. A record
        // with none of U2M, U2P or M2U returns error and queues nothing.
        String apprId = jAppraise.optString("id");
        // Any U2M sub-object sends the record to the real-time queue, whatever else it holds.
        if (jAppraise.has("U2M")) {
            IsoneModulesEngine.creditAppraiseRealTimeService.addQueue(apprId);
            return "appraise_realTime";
        } else {
            JSONObject jU2P = jAppraise.optJSONObject("U2P");
            JSONObject jM2U = jAppraise.optJSONObject("M2U");
            if (jU2P != null && jM2U != null) {
                String u2pStar = jU2P.optString("star");
                String m2uGrade = jM2U.optString("grade");
                // Both must be favourable: star 4 with grade 1 goes real-time, while star 5 with
                // grade 0, or star 3 with grade 1, waits two days. Integer.parseInt throws if
                // either stored value is not an integer.
                if (Integer.parseInt(u2pStar) > 3 && Integer.parseInt(m2uGrade) > 0) {
                    IsoneModulesEngine.creditAppraiseRealTimeService.addQueue(apprId);
                    return "appraise_realTime";
                } else {
                    // Calendar.add carries into the next year, so adding 2 to the last day of a
                    // non-leap year gives the second day of the following year.
                    orderCreateCalendar.add(Calendar.DAY_OF_YEAR, 2);
                    /**
                     * 订单创建的时间再往后推48小时
                     */
                    Date date = orderCreateCalendar.getTime();
                    String yyyymmdd = DateUtil.getStringDate(new Timestamp(date.getTime()), "yyyyMMdd");
                    IsoneModulesEngine.dateQueueService.addQueue("CreditAppraiseDailyQue", yyyymmdd, apprId);
                    return "appraise_48hoursLate";
                }
            } else if (jU2P != null) {
                String u2pStar = jU2P.optString("star");
                if (Integer.parseInt(u2pStar) > 3) {
                    orderCreateCalendar.add(Calendar.DAY_OF_YEAR, 15);
                    /**
                    * 订单创建的时间再往后推15天
                    */
                    Date date = orderCreateCalendar.getTime();
                    String yyyymmdd = DateUtil.getStringDate(new Timestamp(date.getTime()), "yyyyMMdd");
                    IsoneModulesEngine.dateQueueService.addQueue("CreditAppraiseDailyQue", yyyymmdd, apprId);
                    return "appraise_expireLate";
                } else {
                    orderCreateCalendar.add(Calendar.DAY_OF_YEAR, 17);
                    /**
                     * 订单创建的时间再往后推17天
                     */
                    Date date = orderCreateCalendar.getTime();
                    String yyyymmdd = DateUtil.getStringDate(new Timestamp(date.getTime()), "yyyyMMdd");
                    IsoneModulesEngine.dateQueueService.addQueue("CreditAppraiseDailyQue", yyyymmdd, apprId);
                    return "appraise_expire48hoursLate";
                }
            } else if (jM2U != null) {
                String m2uGrade = jM2U.optString("grade");
                if (Integer.parseInt(m2uGrade) > 0) {
                    orderCreateCalendar.add(Calendar.DAY_OF_YEAR, 15);
                    /**
                     * 订单创建的时间再往后推15天
                     */
                    Date date = orderCreateCalendar.getTime();
                    String yyyymmdd = DateUtil.getStringDate(new Timestamp(date.getTime()), "yyyyMMdd");
                    IsoneModulesEngine.dateQueueService.addQueue("CreditAppraiseDailyQue", yyyymmdd, apprId);
                    return "appraise_expireLate";
                } else {
                    orderCreateCalendar.add(Calendar.DAY_OF_YEAR, 17);
                    /**
                     * 订单创建的时间再往后推17天
                     */
                    Date date = orderCreateCalendar.getTime();
                    String yyyymmdd = DateUtil.getStringDate(new Timestamp(date.getTime()), "yyyyMMdd");
                    IsoneModulesEngine.dateQueueService.addQueue("CreditAppraiseDailyQue", yyyymmdd, apprId);
                    return "appraise_expire48hoursLate";
                }
            }
        }
        return "error";
    }

    /**
     * 对appraise进行计分
     *
     * @param jAppraise 评论对象
     */
    @Override
    public void makeGoal(JSONObject jAppraise) throws Exception {
        // A null record or one already marked processed is left untouched, so a second call on a
        // processed record does not score it twice until modifyAppraise resets process.
        if (jAppraise == null) {
            return;
        }
        Boolean process = jAppraise.optBoolean("process", false);

        if (process) {
            return;
        }

        // isNull is true both when U2M is absent and when it holds JSON null. Such records are
        // scored as product appraisals, and all others as merchant appraisals.
        if (jAppraise.isNull("U2M")) {
            GoalOnProduct(jAppraise);
        } else {
            GoalOnMerchant(jAppraise);
        }

        // The scoring methods raise effect counters on jAppraise in place and save it themselves;
        // this later save adds process=true. relationAppraise2list must run after scoring because
        // it files the record only when an effect counter has just reached 1.
        jAppraise.put("process", true);
        relationAppraise2list(jAppraise);
        addIndexingQue(jAppraise.optString("id"));
        pigeon.getFlexObjectFactory().saveContent(jAppraise.optString("id"), jAppraise.toString());
    }

    /**
     * 商品评分，只有M2U和U2P都存在时才计分
     * <ul>
     * <li>如果M2U.effect为0,给用户加分</li>
     * <li>如果U2P.effect为0,给商品加分</li>
     * <li>否则，在修改次数不小于effect时，分别修改用户和商品的分值</li>
     * <li>计分后给对应的effect加1</li>
     * <ul/>
     *
     * @param jAppraise
     * @throws Exception
     */
    private void GoalOnProduct(JSONObject jAppraise) throws Exception {
        // Scores only when both M2U and U2P exist. A record holding just one of them returns here
        // with effect unchanged, and makeGoal still marks it processed.
        JSONObject jU2P = jAppraise.optJSONObject("U2P");
        JSONObject jM2U = jAppraise.optJSONObject("M2U");

        String userId = CreditUtil.getBuyerIdOfAppraise(jAppraise);
        String productId = CreditUtil.getProductIdOfAppraise(jAppraise);
        String merchantId = CreditUtil.getSellerIdOfAppraise(jAppraise);

        if (jM2U == null || jU2P == null) {
            return;
        }
        if (jU2P == null && jM2U == null) {
            if (jM2U != null) {//接受点评对象
                String m2uGrade = jM2U.optString("grade");
                long m2uGoal = Long.valueOf(m2uGrade);
                int iEffect = jM2U.optInt("effect", 0);
                int iModify = jM2U.optInt("modify", 0);
                if (iEffect == 0) {
                    userMakeGoal(userId, m2uGoal);
                } else if (iEffect > 0 && iModify >= iEffect) {
                    String gradeHistory = jM2U.optString("gradeHistory");
                    long goalHistory = Long.valueOf(gradeHistory);
                    userModifyGoal(userId, m2uGoal, goalHistory);
                } else {
                    return;
                }

                if (Integer.parseInt(m2uGrade) == 1) {  //当商家给用户好评的时候，默认为用户给商家的商品评了5颗星
                    productMakeGoal(merchantId, productId, 5.0);
                }

                jM2U.put("effect", iEffect + 1);
                jAppraise.put("U2P", jU2P);

            } else if (jU2P != null) { //对商品点评的对象
                String u2pStar = jU2P.optString("star");
                double u2pGoal = Double.valueOf(u2pStar);
                int iEffect = jU2P.optInt("effect", 0);
                int iModify = jU2P.optInt("modify", 0);
                if (iEffect == 0) {
                    productMakeGoal(merchantId, productId, u2pGoal);
                } else if (iEffect > 0 && iModify >= iEffect) {
                    String starHistory = jU2P.optString("starHistory");
                    double goalHistory = Double.valueOf(starHistory);
                    productModifyGoal(merchantId, productId, u2pGoal, goalHistory);
                } else {
                    return;
                }

                if (Integer.parseInt(u2pStar) > 3) {
                    userMakeGoal(userId, 1);
                }

                jU2P.put("effect", iEffect + 1);
                jAppraise.put("U2P", jU2P);
            }
        } else {
            // For each sub-object, effect 0 means first scoring and adds the value. effect > 0
            // with modify >= effect means an edit since the last scoring, so the old value
            // (gradeHistory or starHistory, set by modifyAppraise) is swapped for the new one.
            // Otherwise nothing changes. Example: grade 0 scored first leaves creditGoal 10,
            // raises apprTotal and sets effect to 1. After an edit to 1 (modify 1), creditGoal
            // becomes 10 - 0 + 1 = 11 and effect becomes 2. A further call sees modify 1 < effect
            // 2 and skips.
            String m2uGrade = jM2U.optString("grade");
            long m2uGoal = Long.valueOf(m2uGrade);
            int im2uEffect = jM2U.optInt("effect", 0);
            int im2uModify = jM2U.optInt("modify", 0);
            if (im2uEffect == 0) {
                userMakeGoal(userId, m2uGoal);
                jM2U.put("effect", im2uEffect + 1);
                jAppraise.put("M2U", jM2U);
            } else if (im2uEffect > 0 && im2uModify >= im2uEffect) {
                String gradeHistory = jM2U.optString("gradeHistory");
                long goalHistory = Long.valueOf(gradeHistory);
                userModifyGoal(userId, m2uGoal, goalHistory);
                jM2U.put("effect", im2uEffect + 1);
                jAppraise.put("M2U", jM2U);
            }

            // The product side keeps a running mean through productMakeGoal and productModifyGoal,
            // under the same effect/modify rule as M2U above.
            String u2pStar = jU2P.optString("star");
            double u2pGoal = Double.valueOf(u2pStar);
            int iu2pEffect = jU2P.optInt("effect", 0);
            int iu2pModify = jU2P.optInt("modify", 0);
            if (iu2pEffect == 0) {
                productMakeGoal(merchantId, productId, u2pGoal);
                jU2P.put("effect", iu2pEffect + 1);
                jAppraise.put("U2P", jU2P);
            } else if (iu2pEffect > 0 && iu2pModify >= iu2pEffect) {
                String starHistory = jU2P.optString("starHistory");
                double goalHistory = Double.valueOf(starHistory);
                productModifyGoal(merchantId, productId, u2pGoal, goalHistory);
                jU2P.put("effect", iu2pEffect + 1);
                jAppraise.put("U2P", jU2P);
            }
        }
        // Saved here and again by makeGoal afterwards; both write the same in-memory object.
        pigeon.getFlexObjectFactory().saveContent(jAppraise.optString("id"), jAppraise.toString());
    }

    /**
     * 商家评分：
     * <ul>
     * <li>descStar、servStar、rateStar都不为空时，更新商家各项的平均分</li>
     * <li>之后给effect加1</li>
     * <li>effect为执行过几次效果</li>
     * </ul>
     *
     * @param jAppraise
     * @throws Exception
     */
    private void GoalOnMerchant(JSONObject jAppraise) throws Exception {
        // Nothing changes, effect included, when U2M, the seller id or any of the three stars is
        // missing. relationAppraise2list then sees effect 0 and files the record nowhere, though
        // makeGoal still sets process to true.
        JSONObject jU2M = jAppraise.optJSONObject("U2M");
        if (jU2M == null) {
            return;
        }

        String descStar = jU2M.optString("descStar");
        String servStar = jU2M.optString("servStar");
        String rateSatr = jU2M.optString("rateStar");
        String merchantId = CreditUtil.getSellerIdOfAppraise(jAppraise);

        if (StringUtils.isBlank(merchantId)) {
            return;
        }
        if (StringUtils.isBlank(descStar) || StringUtils.isBlank(servStar) || StringUtils.isBlank(rateSatr)) {
            return;
        }

        // Merchant averages live under merchantId_goal, the key getMerchantCreditGoal reads. A new
        // document starts with every mean and count at 0.
        JSONObject jMGoal = getJSONObjectById(merchantId + "_goal");
        if (jMGoal == null) {
            jMGoal = new JSONObject();
            jMGoal.put("id", merchantId + "_goal");
            jMGoal.put("descGoal", "0");
            jMGoal.put("descTotal", "0");
            jMGoal.put("servGoal", "0");
            jMGoal.put("servTotal", "0");
            jMGoal.put("rateGoal", "0");
            jMGoal.put("rateTotal", "0");
        }

        // Running mean: (old mean × old count + new star) / (old count + 1). With descGoal 4.0
        // over 2 ratings and a new star of 5, this gives (8 + 5) / 3 ≈ 4.333, and descTotal is
        // stored as 3.0. Counts are kept as double strings, so parseDouble reads both the initial
        // 0 and a later 3.0. servStar and rateStar follow the same steps.
        if (StringUtils.isNotBlank(descStar)) {
            double dDescStar = Double.valueOf(descStar);
            double dDescGoal = Double.parseDouble(jMGoal.optString("descGoal"));
            double dDescTotal = Double.parseDouble(jMGoal.optString("descTotal"));

            //(原平均数乘以原总人数加上新评分)除以(总人数加1)
            double descGoalResult = DoubleUtil.div(DoubleUtil.add(DoubleUtil.mul(dDescGoal, dDescTotal), dDescStar), dDescTotal + 1);
            jMGoal.put("descGoal", String.valueOf(descGoalResult));
            jMGoal.put("descTotal", String.valueOf(dDescTotal + 1.0));
        }

        if (StringUtils.isNotBlank(servStar)) {
            double dServStar = Double.valueOf(servStar);
            double dServGoal = Double.parseDouble(jMGoal.optString("servGoal"));
            double dServTotal = Double.parseDouble(jMGoal.optString("servTotal"));

            double servGoalResult = DoubleUtil.div(DoubleUtil.add(DoubleUtil.mul(dServGoal, dServTotal), dServStar), dServTotal + 1);
            jMGoal.put("servGoal", String.valueOf(servGoalResult));
            jMGoal.put("servTotal", String.valueOf(dServTotal + 1.0));
        }

        if (StringUtils.isNotBlank(rateSatr)) {
            double dRateSatr = Double.valueOf(rateSatr);
            double dRateGoal = Double.parseDouble(jMGoal.optString("rateGoal"));
            double dRateTotal = Double.parseDouble(jMGoal.optString("rateTotal"));

            double rateGoalResult = DoubleUtil.div(DoubleUtil.add(DoubleUtil.mul(dRateGoal, dRateTotal), dRateSatr), dRateTotal + 1);
            jMGoal.put("rateGoal", String.valueOf(rateGoalResult));
            jMGoal.put("rateTotal", String.valueOf(dRateTotal + 1.0));
        }

        pigeon.getFlexObjectFactory().saveContent(merchantId + "_goal", jMGoal.toString());

        //更新评论的effect
        int iEffect = jU2M.optInt("effect", 0);
        jU2M.put("effect", iEffect + 1);
        jAppraise.put("U2M", jU2M);

        pigeon.getFlexObjectFactory().saveContent(jAppraise.optString("id"), jAppraise.toString());
    }

    /**
     * 将appraise增加到对应的SortList
     *
     * @param jAppraise 评论对象
     */
    private void relationAppraise2list(JSONObject jAppraise) throws Exception {
        // Files a scored record into its sorted lists through add2SortList, whose key comes from
        // keyTime. An effect of exactly 1 means the sub-object was just scored for the first time,
        // so rescoring after an edit (effect 2 or more) adds no duplicate entries.
        String userId = CreditUtil.getBuyerIdOfAppraise(jAppraise);
        String productId = CreditUtil.getProductIdOfAppraise(jAppraise);
        String merchantId = CreditUtil.getSellerIdOfAppraise(jAppraise);

        JSONObject jM2U = jAppraise.optJSONObject("M2U");
        JSONObject jU2P = jAppraise.optJSONObject("U2P");
        JSONObject jU2M = jAppraise.optJSONObject("U2M");

        /**
         * 有U2M时按U2M处理，否则按M2U和U2P处理.
         */
        if (jU2M != null) {
            // U2M goes to the user's _m_appraiser list, the merchant's _m_appraisee list and the
            // global credit_appraise_m_all.
            int iEffect = jU2M.optInt("effect");
            if (iEffect == 1) {
                String u2mListName = userId + "_m_appraiser";
                add2SortList(jAppraise, u2mListName);

                String mByUListName = merchantId + "_m_appraisee";
                add2SortList(jAppraise, mByUListName);

                add2SortList(jAppraise, "credit_appraise_m_all");
            }
        } else {
            int iM2UEffect = 0;
            int iU2PEffect = 0;

            if (jM2U != null) {
                iM2UEffect = jM2U.optInt("effect");
            }
            if (jU2P != null) {
                iU2PEffect = jU2P.optInt("effect");
            }
            // If either side has been scored more than once, the whole record is skipped, even
            // when the other side is at 1. With M2U 1 and U2P 1, the record goes into
            // credit_appraise_p_all plus merchantId_appraiser, userId_appraisee,
            // userId_p_appraiser, productId_appraisee and merchantId_p_appraisee. With M2U 2 and
            // U2P 1, it goes into none of them.
            if (iM2UEffect > 1 || iU2PEffect > 1) {
                return;
            }

            add2SortList(jAppraise, "credit_appraise_p_all");

            if (iM2UEffect == 1) {
                String m2uListName = merchantId + "_appraiser";
                add2SortList(jAppraise, m2uListName);

                String uByMListName = userId + "_appraisee";
                add2SortList(jAppraise, uByMListName);
            }
            if (iU2PEffect == 1) {
                String u2pListName = userId + "_p_appraiser";
                add2SortList(jAppraise, u2pListName);

                String pByUListName = productId + "_appraisee";
                add2SortList(jAppraise, pByUListName);

                String mOfpByUListName = merchantId + "_p_appraisee";
                add2SortList(jAppraise, mOfpByUListName);
            }
        }
    }

    /**
     * 记录用户对店铺的每月点评次数
     *
     * @param jAppraise 评论对象
     * @throws Exception
     */
    private void goOnRecordOnShop(JSONObject jAppraise) throws Exception {
        // Keeps, for each seller-buyer pair, a count of shop appraisals for the payment month
        // (sum) and the month before (lastSum) in document sellerId_buyerId_appraiseEffectRecord.
        // goOnRecordOnProduct and goOnRecordOnUser use the same document under the keys product
        // and user. orderPayTime must be epoch milliseconds, or Long.valueOf throws.
        String sellerId = CreditUtil.getSellerIdOfAppraise(jAppraise);
        String buyerId = CreditUtil.getBuyerIdOfAppraise(jAppraise);
        if (StringUtils.isBlank(sellerId) || StringUtils.isBlank(buyerId)) {
            return;
        }
        String objId = sellerId + "_" + buyerId + "_appraiseEffectRecord"; //用户个人记录
        /**
         * 该订单的支付时间
         */
        String orderPayTime = jAppraise.optString("orderPayTime");
        /**
         * 该支付时间对应的年月，如201602
         */
        String payYM = DateUtil.getStringDate(new Timestamp(Long.valueOf(orderPayTime)), "yyyyMM");

        JSONObject jObj = getJSONObjectById(objId);
        if (jObj == null) {
            jObj = new JSONObject();
        }
        JSONObject jShopRecord = jObj.optJSONObject("shop"); //该用户 对店铺的评论记录
        if (jShopRecord == null) {
            jShopRecord = new JSONObject();
            jShopRecord.put("yyyymm", payYM); //记录的月份
            jShopRecord.put("sum", 1);  //该月份的点评次数
            jShopRecord.put("lastSum", 0);  //上一个月份的点评次数
        } else {
            String shopYm = jShopRecord.optString("yyyymm");
            // Once a counter exists there are four cases. A payment in the same month adds to sum.
            // A payment in the month before the recorded one adds to lastSum. A payment in the
            // month after shifts the window, moving sum into lastSum and restarting sum at 1. Any
            // other month restarts both counts. Months are compared as yyyyMM numbers.
            if (payYM.equals(shopYm)) {
                int sum = jShopRecord.optInt("sum");
                jShopRecord.put("sum", sum + 1);
            } else {
                long lPayYM = Long.parseLong(payYM);
                long lShopYM = Long.parseLong(shopYm);
                //+89 对应跨年的情况，如201612+89=201701
                if ((lPayYM + 1) == (lShopYM) || (lPayYM + 89) == (lShopYM)) {  //支付月份为记录月份的上一个月
                    int lastSum = jShopRecord.optInt("lastSum");
                    jShopRecord.put("lastSum", ++lastSum);
                } else if ((lShopYM + 1) == (lPayYM) || (lShopYM + 89) == (lPayYM)) { //支付月份为记录月份的下一个月
                    int sum = jShopRecord.optInt("sum");
                    jShopRecord.put("yyyymm", payYM);
                    jShopRecord.put("sum", 1);
                    jShopRecord.put("lastSum", sum);
                } else {  //月份不相邻，重新开始记录
                    jShopRecord.put("yyyymm", payYM);
                    jShopRecord.put("sum", 1);
                    jShopRecord.put("lastSum", 0);
                }
            }
        }
        jObj.put("shop", jShopRecord);

        pigeon.getFlexObjectFactory().saveContent(objId, jObj.toString());
    }

    /**
     * 记录用户对商品的每月点评次数
     *
     * @param jAppraise 评论的商品对象
     */
    private void goOnRecordOnProduct(JSONObject jAppraise) throws Exception {
        // Same windowed counter as goOnRecordOnShop, kept under the product key of the shared
        // effect-record document.
        String sellerId = CreditUtil.getSellerIdOfAppraise(jAppraise);
        String buyerId = CreditUtil.getBuyerIdOfAppraise(jAppraise);
        if (StringUtils.isBlank(sellerId) || StringUtils.isBlank(buyerId)) {
            return;
        }

        String objId = sellerId + "_" + buyerId + "_appraiseEffectRecord"; //点评后记录
        String orderPayTime = jAppraise.optString("orderPayTime");
        String payYM = DateUtil.getStringDate(new Timestamp(Long.valueOf(orderPayTime)), "yyyyMM");

        JSONObject jObj = getJSONObjectById(objId);
        if (jObj == null) {
            jObj = new JSONObject();
        }
        JSONObject jProductRecord = jObj.optJSONObject("product");  //对商品的点评记录
        if (jProductRecord == null) {
            jProductRecord = new JSONObject();
            jProductRecord.put("yyyymm", payYM);  //记录该用户点评时对应的订单为哪一年哪一月
            jProductRecord.put("sum", 1);  //该月份的点评次数
            jProductRecord.put("lastSum", 0);  //上一个月份的点评次数
        } else {
            String productYm = jProductRecord.optString("yyyymm");
            if (payYM.equals(productYm)) {
                int sum = jProductRecord.optInt("sum");
                jProductRecord.put("sum", sum + 1);

            } else {
                long lPayYM = Long.parseLong(payYM);
                long lProductYM = Long.parseLong(productYm);
                if ((lPayYM + 1) == (lProductYM) || (lPayYM + 89) == (lProductYM)) {
                    int lastSum = jProductRecord.optInt("lastSum");
                    jProductRecord.put("lastSum", ++lastSum);
                } else if ((lProductYM + 1) == (lPayYM) || (lProductYM + 89) == (lPayYM)) {
                    int sum = jProductRecord.optInt("sum");
                    jProductRecord.put("yyyymm", payYM);
                    jProductRecord.put("sum", 1);
                    jProductRecord.put("lastSum", sum);
                } else {
                    jProductRecord.put("yyyymm", payYM);
                    jProductRecord.put("sum", 1);
                    jProductRecord.put("lastSum", 0);     //月份不相邻，lastSum为0
                }
            }
        }
        jObj.put("product", jProductRecord);
        pigeon.getFlexObjectFactory().saveContent(objId, jObj.toString());
    }

    /**
     * 记录对用户的每月点评次数
     *
     * @param jAppraise 评论对象
     * @throws Exception
     */
    private void goOnRecordOnUser(JSONObject jAppraise) throws Exception {
        // Same windowed counter as goOnRecordOnShop, kept under the user key of the shared
        // effect-record document.
        String sellerId = CreditUtil.getSellerIdOfAppraise(jAppraise);
        String buyerId = CreditUtil.getBuyerIdOfAppraise(jAppraise);
        if (StringUtils.isBlank(sellerId) || StringUtils.isBlank(buyerId)) {
            return;
        }

        String objId = sellerId + "_" + buyerId + "_appraiseEffectRecord"; //点评后记录
        String orderPayTime = jAppraise.optString("orderPayTime");
        String payYM = DateUtil.getStringDate(new Timestamp(Long.valueOf(orderPayTime)), "yyyyMM");

        JSONObject jObj = getJSONObjectById(objId);
        if (jObj == null) {
            jObj = new JSONObject();
        }
        JSONObject jUserRecord = jObj.optJSONObject("user");   //对用户的点评记录
        if (jUserRecord == null) {
            jUserRecord = new JSONObject();
            jUserRecord.put("yyyymm", payYM);
            jUserRecord.put("sum", 1);  //该月份的点评次数
            jUserRecord.put("lastSum", 0);  //上一个月份的点评次数
        } else {
            String userYm = jUserRecord.optString("yyyymm");
            if (payYM.equals(userYm)) {
                int sum = jUserRecord.optInt("sum");
                jUserRecord.put("sum", sum + 1);
            } else {
                long lPayYM = Long.parseLong(payYM);
                long lUserYM = Long.parseLong(userYm);
                if ((lPayYM + 1) == (lUserYM) || (lPayYM + 89) == (lUserYM)) {
                    int lastSum = jUserRecord.optInt("lastSum");
                    jUserRecord.put("lastSum", ++lastSum);
                } else if ((lUserYM + 1) == (lPayYM) || (lUserYM + 89) == (lPayYM)) {
                    int sum = jUserRecord.optInt("sum");
                    jUserRecord.put("yyyymm", payYM);
                    jUserRecord.put("sum", 1);
                    jUserRecord.put("lastSum", sum);
                } else {
                    jUserRecord.put("yyyymm", payYM); //支付时间的年月
                    jUserRecord.put("sum", 1);  //该月份的第1次点评
                    jUserRecord.put("lastSum", 0); //月份不相邻，上个月份没有点评
                }
            }
        }
        jObj.put("user", jUserRecord);

        pigeon.getFlexObjectFactory().saveContent(objId, jObj.toString());
    }

    /**
     * 过滤对商家的点评
     *
     * @param jAppraise 评论对象
     * @return
     * @throws Exception
     */
    private boolean filterCreditRuleOnShop(JSONObject jAppraise) throws Exception {
        // Reads the shop counter written by goOnRecordOnShop without changing it. Returns false
        // for a blank seller or buyer id and true when no counter exists. Otherwise a count above
        // 3 gives false: sum when the payment is in the recorded month, lastSum when it is in the
        // month before. E.g. sum 4 gives false and sum 3 gives true. Payments in any other month
        // give true.
        String sellerId = CreditUtil.getSellerIdOfAppraise(jAppraise);
        String buyerId = CreditUtil.getBuyerIdOfAppraise(jAppraise);
        if (StringUtils.isBlank(sellerId) || StringUtils.isBlank(buyerId)) {
            return false;
        }
        String objId = sellerId + "_" + buyerId + "_appraiseEffectRecord"; //点评后记录

        JSONObject jObj = getJSONObjectById(objId);
        if (jObj == null) {
            return true;
        }

        JSONObject jShopRecord = jObj.optJSONObject("shop");
        if (jShopRecord == null) {
            return true;
        }

        String orderPayTime = jAppraise.optString("orderPayTime");
        String payYM = DateUtil.getStringDate(new Timestamp(Long.valueOf(orderPayTime)), "yyyyMM");
        String shopYm = jShopRecord.optString("yyyymm");

        if (payYM.equals(shopYm)) {
            int sum = jShopRecord.optInt("sum");
            if (sum > 3) {
                return false;
            } else {
                return true;
            }
        } else {
            long lPayYM = Long.parseLong(payYM);
            long lShopYm = Long.parseLong(shopYm);
            if ((lPayYM + 1) == (lShopYm) || (lPayYM + 89) == (lShopYm)) {
                int lastSum = jShopRecord.optInt("lastSum");
                if (lastSum > 3) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        }
    }

    /**
     * 过滤商品的点评
     *
     * @param jAppraise 评论对象
     * @return
     */
    private boolean filterCreditRuleOnProduct(JSONObject jAppraise) throws Exception {
        // Same rule as filterCreditRuleOnShop, checked against the product counter with a limit of
        // 18: a count of 19 for the month gives false.
        String sellerId = CreditUtil.getSellerIdOfAppraise(jAppraise);
        String buyerId = CreditUtil.getBuyerIdOfAppraise(jAppraise);
        if (StringUtils.isBlank(sellerId) || StringUtils.isBlank(buyerId)) {
            return false;
        }
        String objId = sellerId + "_" + buyerId + "_appraiseEffectRecord";  //点评后记录缓存类

        JSONObject jObj = getJSONObjectById(objId);
        if (jObj == null) {
            return true;
        }

        JSONObject jProductRecord = jObj.optJSONObject("product");
        if (jProductRecord == null) {
            return true;
        }

        String orderPayTime = jAppraise.optString("orderPayTime");
        String payYM = DateUtil.getStringDate(new Timestamp(Long.valueOf(orderPayTime)), "yyyyMM");
        String productYm = jProductRecord.optString("yyyymm");

        if (payYM.equals(productYm)) {
            int sum = jProductRecord.optInt("sum");   //该月份点评次数超过18时返回false
            if (sum > 18) {
                return false;
            } else {
                return true;
            }
        } else {
            long lPayYM = Long.parseLong(payYM);
            long lProductYm = Long.parseLong(productYm);
            if ((lPayYM + 1) == (lProductYm) || (lPayYM + 89) == (lProductYm)) {
                int lastSum = jProductRecord.optInt("lastSum");
                if (lastSum > 18) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        }
    }

    /**
     * 过滤用户的点评
     *
     * @param jAppraise 评论对象
     */
    private boolean ruleOnUser1(JSONObject jAppraise) throws Exception {
        // Same rule as filterCreditRuleOnShop, checked against the user counter with a limit of 6.
        String sellerId = CreditUtil.getSellerIdOfAppraise(jAppraise);
        String buyerId = CreditUtil.getBuyerIdOfAppraise(jAppraise);
        if (StringUtils.isBlank(sellerId) || StringUtils.isBlank(buyerId)) {
            return false;
        }
        String objId = sellerId + "_" + buyerId + "_appraiseEffectRecord"; //点评后记录

        JSONObject jObj = getJSONObjectById(objId);
        if (jObj == null) {
            return true;
        }

        JSONObject jUserRecord = jObj.optJSONObject("user");
        if (jUserRecord == null) {
            return true;
        }

        String orderPayTime = jAppraise.optString("orderPayTime");
        String payYM = DateUtil.getStringDate(new Timestamp(Long.valueOf(orderPayTime)), "yyyyMM");
        String userYm = jUserRecord.optString("yyyymm");
        if (payYM.equals(userYm)) {
            int sum = jUserRecord.optInt("sum");
            if (sum > 6) {
                return false;
            } else {
                return true;
            }
        } else {
            long lPayYM = Long.parseLong(payYM);
            long lUserYm = Long.parseLong(userYm);
            if ((lPayYM + 1) == (lUserYm) || (lPayYM + 89) == (lUserYm)) {
                int lastSum = jUserRecord.optInt("lastSum");
                if (lastSum > 6) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        }
    }

    /**
     * 修改指定评论的指定评论项，如修改comment,grade,star等
     *
     * @param apprId  -评价对象id
     * @param apprType-评价类型
     * @param souce   -修改后的评论项
     * @param comment -评价内容
     */

    @Override
    public void modifyAppraise(String apprId, String apprType, String souce, String comment) throws Exception {
        // Returns silently, without saving, for a blank id, a missing record, an invalid new
        // value, a missing sub-object or a locked sub-object. Any apprType other than U2P or M2U
        // changes no sub-object, but the record is still reset, saved and requeued below.
        if (StringUtils.isBlank(apprId)) {
            return;
        }

        JSONObject jAppr = getJSONObjectById(apprId);
        if (jAppr == null) {
            return;
        }

        int iEffect = 0;
        if ("U2P".equals(apprType)) {
            if (!CreditUtil.validateStar(souce)) {
                return;
            }
            // The new star is validated before the lock check. A stored star that does not parse
            // counts as 0 and may be changed when isCanModify is true. After the edit isCanModify
            // is false, so a U2P can be changed once. starHistory keeps the previous star for
            // productModifyGoal, and modify is raised so GoalOnProduct sees modify >= effect.
            JSONObject jU2P = jAppr.optJSONObject("U2P");
            if (jU2P == null) {
                return;
            }
            boolean isCanModify = jU2P.optBoolean("isCanModify");
            iEffect = jU2P.optInt("effect", 0);
            String starHistory = jU2P.optString("star");
            String commentHistory = jU2P.optString("comment");
            int iStarHistory = 0;
            try {
                iStarHistory = Integer.parseInt(starHistory);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if (!isCanModify || iStarHistory > 3) {
                return;
            }

            jU2P.put("starHistory", starHistory);
            jU2P.put("commentHistory", commentHistory);
            jU2P.put("star", souce);
            jU2P.put("comment", comment);
            jU2P.put("isCanModify", false);
            int iModify = jU2P.optInt("modify");
            jU2P.put("modify", iModify + 1);
            // The existing explanation answered the old text, so it moves to explainHistory and
            // the current one is cleared.
            String explain = jU2P.optString("explain");
            if (StringUtils.isNotBlank(explain)) {
                jU2P.put("explainHistory", explain);
                jU2P.put("explain", "");
            }
            jAppr.put("U2P", jU2P);
        }
        if ("M2U".equals(apprType)) {
            // M2U follows the same pattern. A stored grade of 1 is locked even if isCanModify is
            // set, and the explanation time moves to explainHistoryTime together with the text.
            if (!CreditUtil.validateGrade(souce)) {
                return;
            }
            JSONObject jM2U = jAppr.optJSONObject("M2U");
            if (jM2U == null) {
                return;
            }
            boolean isCanModify = jM2U.optBoolean("isCanModify");
            iEffect = jM2U.optInt("effect", 0);
            String gradeHistory = jM2U.optString("grade");
            String commentHistory = jM2U.optString("comment");
            int iGradeHistory = 0;
            try {
                iGradeHistory = Integer.parseInt(gradeHistory);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if (!isCanModify || iGradeHistory == 1) {
                return;
            }

            jM2U.put("gradeHistory", gradeHistory);
            jM2U.put("commentHistory", commentHistory);
            jM2U.put("grade", souce);
            jM2U.put("comment", comment);
            jM2U.put("isCanModify", false);
            int iModify = jM2U.optInt("modify");
            jM2U.put("modify", iModify + 1);

            String explain = jM2U.optString("explain");
            if (StringUtils.isNotBlank(explain)) {
                jM2U.put("explainHistory", explain);
                jM2U.put("explainHistoryTime", jM2U.optString("explainTime"));
                jM2U.put("explain", "");
                jM2U.put("explainTime", "");
            }
            jAppr.put("M2U", jM2U);
        }

        // process false lets makeGoal score the record again.
        jAppr.put("process", false);
        pigeon.getFlexObjectFactory().saveContent(apprId, jAppr.toString());
        // iEffect comes from the sub-object just edited. If it was already scored, the record goes
        // straight to the real-time queue; if not, routing is redone from the order's creation
        // time. E.g. an unscored U2P changed from 3 to 5, with M2U grade 1, now goes real-time
        // instead of waiting two days.
        if (iEffect > 0) {
            IsoneModulesEngine.creditAppraiseRealTimeService.addQueue(apprId);
        } else {
            String orderCreateTime = jAppr.optString("orderCreateTime");
            Date orderCreateDate = new Date(Long.parseLong(orderCreateTime));
            Calendar orderCreateCalendar = Calendar.getInstance();
            // clear followed by setTime leaves the calendar at the order's creation time, which
            // relationAppraise2ProcessList then moves forward.
            orderCreateCalendar.clear();
            orderCreateCalendar.setTime(orderCreateDate);
            relationAppraise2ProcessList(jAppr, orderCreateCalendar);
        }
        addIndexingQue(apprId);
    }

    /**
     * 匿名化
     *
     * @param appraiseId -评论id
     * @param type       -U2M,U2P
     * @return boolean
     */

    @Override
    public boolean anonymityAppraise(String appraiseId, String type) throws Exception {
        // Sets isAnonymity on whichever sub-object type names; any key holding an object is
        // accepted. Returns false for blank arguments, a missing record or a missing sub-object.
        if (StringUtils.isBlank(appraiseId) || StringUtils.isBlank(type)) {
            return false;
        }

        JSONObject jAppraise = getJSONObjectById(appraiseId);
        if (jAppraise == null) {
            return false;
        }
        JSONObject jSmall = jAppraise.optJSONObject(type);
        if (jSmall == null) {
            return false;
        }
        jSmall.put("isAnonymity", true);
        jAppraise.put(type, jSmall);
        pigeon.getFlexObjectFactory().saveContent(appraiseId, jAppraise.toString());
        return true;
    }

    /**
     * 对评论添加解释
     *
     * @param appraiseId-评论id 被解释对象
     * @param explain-解释内容
     * @param type-U2P，M2U
     * @return boolean
     */

    @Override
    public boolean explainAppraise(String appraiseId, String explain, String type) throws Exception {
        // Stores the explanation with the current time in milliseconds. When the sub-object is
        // edited, modifyAppraise moves these into history fields (the time only for M2U). Under
        // org.json, a null explain removes the key instead of storing it.
        if (StringUtils.isBlank(appraiseId) || StringUtils.isBlank(type)) {
            return false;
        }
        JSONObject jAppraise = getJSONObjectById(appraiseId);
        if (jAppraise == null) {
            return false;
        }
        JSONObject jSmall = jAppraise.optJSONObject(type);
        if (jSmall == null) {
            return false;
        }
        jSmall.put("explain", explain);
        jSmall.put("explainTime", String.valueOf(System.currentTimeMillis()));
        jAppraise.put(type, jSmall);
        pigeon.getFlexObjectFactory().saveContent(appraiseId, jAppraise.toString());
        return true;
    }

    /**
     * 删除评论对象
     *
     * @param appraiseId
     * @param type       U2M,U2P,M2U
     * @return
     * @throws Exception
     */

    @Override
    public boolean deleteAppraise(String appraiseId, String type) throws Exception {
        // The sub-object moves under type + del, e.g. U2P becomes U2Pdel. It stays in the record,
        // but the scoring and listing code no longer finds it, since they read the plain type
        // keys. The record is saved first, so if a goal document is missing, the exception from
        // userDeleteGoal or productDeleteGoal leaves the record saved and the goal unchanged.
        JSONObject jAppraise = getAppraise(appraiseId);
        if (jAppraise == null) {
            return false;
        }

        JSONObject jSmall = jAppraise.optJSONObject(type);
        if (jSmall == null) {
            return false;
        }

        jAppraise.put(type + "del", jSmall);
        jAppraise.remove(type);

        String sellerId = CreditUtil.getSellerIdOfAppraise(jAppraise);
        String buyerId = CreditUtil.getBuyerIdOfAppraise(jAppraise);
        String productId = CreditUtil.getProductIdOfAppraise(jAppraise);

        pigeon.getFlexObjectFactory().saveContent(jAppraise.optString("id"), jAppraise.toString());

        // A sub-object is taken out of the user total only if it was scored (effect > 0); its list
        // entries are removed either way. For U2M, only the move above and the reindex happen.
        if ("M2U".equals(type)) {
            int iEffect = jSmall.optInt("effect", 0);
            if (iEffect > 0) {
                String grade = jSmall.optString("grade");
                int iGrade = Integer.parseInt(grade);
                userDeleteGoal(buyerId, iGrade);
            }

            String m2uListName = sellerId + "_appraiser";
            delete2SortList(jAppraise, m2uListName);

            String uByMListName = buyerId + "_appraisee";
            delete2SortList(jAppraise, uByMListName);
        } else if ("U2P".equals(type)) {
            // U2P takes its star out of the product mean and removes the record from the three
            // per-user, per-product and per-merchant lists that relationAppraise2list filled for
            // U2P.
            int iEffect = jSmall.optInt("effect", 0);
            if (iEffect > 0) {
                String star = jSmall.optString("star");
                int iGrade = Integer.parseInt(star);
                productDeleteGoal(productId, iGrade);
            }

            String u2pListName = buyerId + "_p_appraiser";
            delete2SortList(jAppraise, u2pListName);

            String pByUListName = productId + "_appraisee";
            delete2SortList(jAppraise, pByUListName);

            String mOfpByUListName = sellerId + "_p_appraisee";
            delete2SortList(jAppraise, mOfpByUListName);
        }
        addIndexingQue(jAppraise.optString("id"));
        return true;
    }

    /**
     * 商家对用户的点评
     *
     * @param merchantId -商家id
     * @return ISortList
     */
    @Override
    public ISortList getMerchantToUsersAppraise(String merchantId) throws Exception {
        // merchantId_appraiser holds M2U records the merchant wrote, filed by
        // relationAppraise2list.
        if (StringUtils.isBlank(merchantId)) {
            return null;

        }
        String lisName = merchantId + "_appraiser";
        return getList(lisName);
    }

    /**
     * 用户对商家的点评
     *
     * @param merchantId -商家id
     * @return ISortList
     */

    @Override
    public ISortList getMerchantFromUsersAppraise(String merchantId) throws Exception {
        // merchantId_m_appraisee holds U2M records about this merchant.
        if (StringUtils.isBlank(merchantId)) {
            return null;

        }
        String lisName = merchantId + "_m_appraisee";
        return getList(lisName);
    }

    /**
     * 用户对商家的点评
     *
     * @param userId-用户id
     * @return ISortList
     */

    @Override
    public ISortList getUserToMerchantsAppraise(String userId) throws Exception {
        // userId_m_appraiser holds U2M records this user wrote.
        if (StringUtils.isBlank(userId)) {
            return null;

        }
        String lisName = userId + "_m_appraiser";
        return getList(lisName);
    }

    @Override
    public ISortList getUserToMerchantProductAppraise(String userId) throws Exception {
        // userId_mp_appraiser is filled directly by addAppraise for product comments, with the
        // appraisal id as key.
        if (StringUtils.isBlank(userId)) {
            return null;

        }
        String lisName = userId + "_mp_appraiser";
        return getList(lisName);
    }

    /**
     * 商家对用户的点评
     *
     * @param userId -用户id
     * @return ISortList
     */
    @Override
    public ISortList getUserFromMerchantsAppraise(String userId) throws Exception {
        // userId_appraisee holds M2U records about this user.
        if (StringUtils.isBlank(userId)) {
            return null;

        }
        String lisName = userId + "_appraisee";
        return getList(lisName);
    }

    /**
     * 用户对商品的点评
     *
     * @param productId -商品id
     * @return -ISortList
     */
    @Override
    public ISortList getProductFromUsersAppraise(String productId) throws Exception {
        // productId_appraisee holds U2P records about this product.
        if (StringUtils.isBlank(productId)) {
            return null;

        }
        String lisName = productId + "_appraisee";
        return getList(lisName);
    }

    /**
     * 根据sortlist获取指定评论的json数据列表
     *
     * @param sortList
     * @return List<JSONObject>
     */
    @Override
    public List<JSONObject> getAppraiseListData(List<SortListObject> sortList, String apprType) throws Exception {
        // A null list throws NullPointerException, and an empty one returns an empty Vector. Ids
        // are collected in list order, and records that cannot be read are dropped, so the result
        // can be shorter than the input.
        if (sortList.size() == 0) {
            return new Vector<JSONObject>();
        }

        List<String> objIds = new Vector<String>();

        for (SortListObject sobj : sortList) {
            String objId = sobj.getObjid();
            objIds.add(objId);
        }
        return getListDataByIds(objIds, false);
    }

    /**
     * 根据objIds获取评论列表
     *
     * @param objIds
     * @return List<JSONObject>
     */
    @Override
    public List<JSONObject> getAppraiseListData(List<String> objIds) throws Exception {
        return getListDataByIds(objIds, false);
    }

    /**
     * A blank entry becomes null when keepNull is true, keeping a place for it, and is dropped
     * when false. Both public callers pass false.
     */
    private List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if (ids.size() == 0) {
            return result;
        }
        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
        for (String s : lists) {
            if (StringUtils.isBlank(s)) {
                if (keepNull) {
                    result.add(null);
                }
                continue;
            }
            result.add(new JSONObject(s));
        }
        return result;
    }

    /**
     * 获取商家的信用点评目标，即目标分数以及平均计数
     *
     * @param id
     * @return JSONObject
     */
    @Override
    public JSONObject getMerchantCreditGoal(String id) throws Exception {
        // When no merchantId_goal document exists, returns an unsaved default with every mean and
        // count at 0.0. A blank id returns null.
        if (StringUtils.isNotBlank(id)) {
            String s = pigeon.getFlexObjectFactory().getContent(id + "_goal");
            if (StringUtils.isBlank(s)) {
                JSONObject jMGoal = new JSONObject();
                jMGoal.put("id", id);
                jMGoal.put("descGoal", "0.0");
                jMGoal.put("descTotal", "0.0");
                jMGoal.put("servGoal", "0.0");
                jMGoal.put("servTotal", "0.0");
                jMGoal.put("rateGoal", "0.0");
                jMGoal.put("rateTotal", "0.0");
                return jMGoal;
            } else {
                return new JSONObject(s);
            }
        }
        return null;
    }

    /**
     * 获取用户的信用点评目标，即目标分数以及平均计数
     *
     * @param id -用户id
     * @return JSONObject
     */
    @Override
    public JSONObject getUserCreditGoal(String id) throws Exception {
        // creditGoal is the sum of scored M2U grades (see userMakeGoal) and apprTotal their count.
        // Both default to 0, and the default is not saved.
        if (StringUtils.isNotBlank(id)) {
            String s = pigeon.getFlexObjectFactory().getContent(id + "_goal");
            if (StringUtils.isBlank(s)) {
                JSONObject jUGoal = new JSONObject();
                jUGoal.put("id", id);
                jUGoal.put("creditGoal", "0");
                jUGoal.put("apprTotal", "0");
                return jUGoal;
            } else {
                return new JSONObject(s);
            }
        }
        return null;
    }

    /**
     * 获取商品的信用点评目标，即目标分数以及平均计数
     *
     * @param id
     * @return JSONObject
     */
    @Override
    public JSONObject getProductCreditGoal(String id) throws Exception {
        // Reads productId_goal, falling back to an unsaved default; a blank id returns null.
        if (StringUtils.isNotBlank(id)) {
            String s = pigeon.getFlexObjectFactory().getContent(id + "_goal");
            if (StringUtils.isBlank(s)) {
                JSONObject jUGoal = new JSONObject();
                jUGoal.put("id", id);
                jUGoal.put("creditGoal", "0");
                jUGoal.put("apprTotal", "0");
                return jUGoal;
            } else {
                return new JSONObject(s);
            }
        }
        return null;
    }

    /**
     * creditGoal is a plain sum, not a mean. With creditGoal 7 and apprTotal 5, a grade of 1 gives
     * 8 and 6, and a grade of 0 gives 7 and 6. A missing document starts from 0.
     */
    private void userMakeGoal(String userId, long goal) throws Exception {
        JSONObject jUGoal = getJSONObjectById(userId + "_goal");
        if (jUGoal == null) {
            jUGoal = new JSONObject();
            jUGoal.put("id", userId + "_goal");
            jUGoal.put("creditGoal", "0");
            jUGoal.put("apprTotal", "0");
        }
        long iUserGoal = Long.parseLong(jUGoal.optString("creditGoal"));
        long iApprTotal = Long.parseLong(jUGoal.optString("apprTotal"));
        jUGoal.put("creditGoal", String.valueOf(iUserGoal + goal));
        jUGoal.put("apprTotal", String.valueOf(iApprTotal + 1));
        pigeon.getFlexObjectFactory().saveContent(userId + "_goal", jUGoal.toString());
    }

    /**
     * Running mean of U2P stars: descGoal 4.5 over 2 ratings plus a star of 3 gives (9 + 3) / 3 =
     * 4.0, with descTotal 3.0.
     */
    private void productMakeGoal(String merchantId, String productId, double goal) throws Exception {
        JSONObject jPGoal = getJSONObjectById(productId + "_goal");
        if (jPGoal == null) {
            jPGoal = new JSONObject();
            jPGoal.put("id", productId + "_goal");
            jPGoal.put("descGoal", "0");
            jPGoal.put("descTotal", "0");
        }
        double iDescGoal = Double.parseDouble(jPGoal.optString("descGoal"));
        double iDescTotal = Double.parseDouble(jPGoal.optString("descTotal"));

        double descGoalResult = DoubleUtil.div(DoubleUtil.add(DoubleUtil.mul(iDescGoal, iDescTotal), goal), iDescTotal + 1);
        jPGoal.put("descGoal", String.valueOf(descGoalResult));
        jPGoal.put("descTotal", String.valueOf(iDescTotal + 1));
        pigeon.getFlexObjectFactory().saveContent(productId + "_goal", jPGoal.toString());
    }

    /**
     * Swaps an old grade for a new one without changing apprTotal: creditGoal 10 with old 0 and
     * new 1 becomes 11. Throws when the document is missing. GoalOnProduct does not catch this, so
     * makeGoal stops before marking the record processed.
     */
    private void userModifyGoal(String userId, long goal, long goalHistory) throws Exception {
        JSONObject jUGoal = getJSONObjectById(userId + "_goal");
        if (jUGoal == null) {
            throw new Exception("user credit goal objct is null");
        }
        long iUserGoal = Long.valueOf(jUGoal.optString("creditGoal"));
        long userGoalResult = iUserGoal - goalHistory + goal;
        jUGoal.put("creditGoal", String.valueOf(userGoalResult));
        pigeon.getFlexObjectFactory().saveContent(userId + "_goal", jUGoal.toString());
    }

    /**
     * Keeps the count and replaces one rating in the mean: 4.0 over 3 ratings, old star 2 and new
     * star 5 gives (12 - 2 + 5) / 3 = 5.0.
     */
    private void productModifyGoal(String merchantId, String productId, double goal, double goalHistory) throws Exception {
        JSONObject jPGoal = getJSONObjectById(productId + "_goal");
        if (jPGoal == null) {
            throw new Exception("product credit goal objct is null");
        }
        double iDescGoal = Double.parseDouble(jPGoal.optString("descGoal"));
        double iDescTotal = Double.parseDouble(jPGoal.optString("descTotal"));

        double descGoalResult = DoubleUtil.div(DoubleUtil.add(DoubleUtil.sub(DoubleUtil.mul(iDescGoal, iDescTotal), goalHistory), goal), iDescTotal);
        jPGoal.put("descGoal", String.valueOf(descGoalResult));
        pigeon.getFlexObjectFactory().saveContent(productId + "_goal", jPGoal.toString());
    }

    /**
     * Reverses userMakeGoal: subtracts the grade and lowers apprTotal by 1.
     */
    private void userDeleteGoal(String userId, long goal) throws Exception {
        JSONObject jUGoal = getJSONObjectById(userId + "_goal");
        if (jUGoal == null) {
            throw new Exception("user credit goal objct is null");
        }
        long iUserGoal = Long.valueOf(jUGoal.optString("creditGoal"));
        long iApprTotal = Long.parseLong(jUGoal.optString("apprTotal"));
        long userGoalResult = iUserGoal - goal;
        jUGoal.put("creditGoal", String.valueOf(userGoalResult));
        jUGoal.put("apprTotal", String.valueOf(iApprTotal - 1));
        pigeon.getFlexObjectFactory().saveContent(userId + "_goal", jUGoal.toString());
    }

    /**
     * Removes one rating from the mean: 4.0 over 3 with star 2 removed gives (12 - 2) / 2 = 5.0
     * and descTotal 2.0. When one or no rating is left before removal, the mean is set to 0
     * instead of being divided, and the count still drops, e.g. from 1.0 to 0.0.
     */
    private void productDeleteGoal(String productId, double goal) throws Exception {
        JSONObject jPGoal = getJSONObjectById(productId + "_goal");
        if (jPGoal == null) {
            throw new Exception("product credit goal objct is null");
        }
        double iDescGoal = Double.parseDouble(jPGoal.optString("descGoal"));
        double iDescTotal = Double.parseDouble(jPGoal.optString("descTotal"));

        double descGoalResult = 0;
        if (iDescTotal - 1 > 0) {
            descGoalResult = DoubleUtil.div(DoubleUtil.sub(DoubleUtil.mul(iDescGoal, iDescTotal), goal), (iDescTotal - 1));
        }
        jPGoal.put("descGoal", String.valueOf(descGoalResult));
        jPGoal.put("descTotal", String.valueOf(iDescTotal - 1));
        pigeon.getFlexObjectFactory().saveContent(productId + "_goal", jPGoal.toString());
    }

    /**
     * 获取评论
     *
     * @param id
     * @return JSONObject
     */
    @Override
    public JSONObject getAppraise(String id) throws Exception {
        // Unlike getJSONObjectById, a blank id returns null without reading the store. Stored text
        // that is not valid JSON throws JSONException.
        if (StringUtils.isBlank(id)) {
            return null;
        }
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s)) {
            return null;
        } else {
            return new JSONObject(s);
        }
    }

    /**
     * Internal lookup for records, goal documents and effect-record documents; the id is passed to
     * the store as is.
     */
    private JSONObject getJSONObjectById(String id) throws Exception {
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s)) {
            return null;
        } else {
            return new JSONObject(s);
        }
    }

    private ISortList getList(String listName) throws Exception {
        return pigeon.getListFactory().getList(listName, true);
    }

    /**
     * Entries are keyed by keyTime in seconds, formatted to width 11 by getRevertComparableString.
     * E.g. keyTime 1700000000123 gives 1700000000 before formatting. Without keyTime, the current
     * time is used.
     */
    private void add2SortList(JSONObject jAppraise, String listName) throws Exception {
        String objId = jAppraise.optString("id");
        String keyTime = jAppraise.optString("keyTime", String.valueOf(System.currentTimeMillis()));
        String key = CommonTools.getRevertComparableString(Long.parseLong(keyTime) / 1000, 11);

        SortListObject sobj = new SortListObject();
        sobj.setKey(key);
        sobj.setObjid(objId);
        ISortList ilist = getList(listName);
        ilist.add(sobj);
    }

    /**
     * Builds the key exactly as add2SortList does, from the record's current keyTime, then deletes
     * that entry from the named list.
     */
    private void delete2SortList(JSONObject jAppraise, String listName) throws Exception {
        String objId = jAppraise.optString("id");
        String keyTime = jAppraise.optString("keyTime", String.valueOf(System.currentTimeMillis()));
        String key = CommonTools.getRevertComparableString(Long.parseLong(keyTime) / 1000, 11);

        SortListObject sobj = new SortListObject();
        sobj.setKey(key);
        sobj.setObjid(objId);
        ISortList ilist = getList(listName);
        ilist.delete(sobj);
    }

    /**
     * 得到对应的列表
     */
    @Override
    public ISortList getSortList(String listName) throws Exception {
        // Public counterpart of getList for any list name, e.g. credit_appraise_p_all.
        return pigeon.getListFactory().getList(listName, true);
    }

    /**
     * 通过ID得到JSONObject
     */
    @Override
    public JSONObject getJson(String id) throws Exception {
        // Same lookup as getJSONObjectById, open to callers outside the class.
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s)) {
            return null;
        } else {
            return new JSONObject(s);
        }
    }

    /**
     * 保存JSONObject
     *
     * @throws Exception
     */
    @Override
    public void saveJson(JSONObject json) throws Exception {
        // Saves under the object's own id field, so the object must carry it.
        pigeon.getFlexObjectFactory().saveContent(json.optString("id"), json.toString());
    }

}
