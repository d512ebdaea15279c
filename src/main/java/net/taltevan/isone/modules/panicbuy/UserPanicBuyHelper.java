/*
 * Tracks users' participation in panic-buy movements with three records in the pigeon engine: a
 * JSON object per user and movement holding buyTimes, a sorted user list per movement, and a
 * sorted movement list per user. checkCanBeJoinMovement validates a request without writing.
 * addUserMovementInfo repeats those checks and also consults unpaid orders. It then increments
 * buyTimes, deducts stock through sellCountService and adds the user and movement to both lists.
 * Results are integer codes, with 1 meaning success.
 */
package net.taltevan.isone.modules.panicbuy;

import net.taltevan.isone.functions.order.OrderFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.flexobject.IFlexObjectFactory;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * <p/>
 * 用户参与抢购辅助类
 */
public class UserPanicBuyHelper {

    /**
     * All three record kinds are read and written through the engine held by the panic-buy
     * service.
     */
    private static IPigeonEngine getPigeonEngine() {
        return IsoneModulesEngine.panicBuyService.getPigeon();
    }

    /**
     * KEY, 用户参与某个活动的记录key
     *
     * @param userId
     * @param movementId
     * @return
     * @throws Exception
     */
    private static String buildUser2MovementKey(String userId, String movementId) throws Exception {
        // userId "u1" with movementId "m9" gives "u1_U2M_m9". addUserMovementInfo, getBuyTimes,
        // checkCanBeJoinMovement and deductionSellCount all use this key.
        StringBuffer sb = new StringBuffer();
        sb.append(userId);
        sb.append("_U2M_");
        sb.append(movementId);
        return sb.toString();
    }

    /**
     * KEY
     * 所有参与某个活动的用户集合的key
     *
     * @param movementId
     * @return
     * @throws Exception
     */
    private static String buildAllUserOfOneMovementKey(String movementId) throws Exception {
        // Movement "m9" maps to the list key "m9_PanicAllUser".
        StringBuffer sb = new StringBuffer();
        sb.append(movementId);
        sb.append("_PanicAllUser");
        return sb.toString();
    }

    /**
     * KEY
     * 某个用户参与的所有活动集合key
     *
     * @param userId
     * @return
     * @throws Exception
     */
    private static String buildAllMovementOfOneUserKey(String userId) throws Exception {
        StringBuffer sb = new StringBuffer();
        sb.append(userId);
        sb.append("_UserAllPanic");
        return sb.toString();
    }

    /**
     *
     * @param movementId  活动ID
     * @return
     * @throws Exception
     */
    public static ISortList getAllUsersOfMovement(String movementId) throws Exception {
        String allUOM_key = buildAllUserOfOneMovementKey(movementId);
        return getPigeonEngine().getListFactory().getList(allUOM_key, Boolean.TRUE);
    }

    /**
     * Uses userId as both object id and sort key. If the user is already listed it returns true
     * without writing, so repeated purchases leave a single entry.
     */
    public static boolean addUserInAU2M(String movementId, String userId) throws Exception {
        ISortList iSortList = getAllUsersOfMovement(movementId);
        if (!iSortList.isExists(userId, userId)) {
            SortListObject sortListObject = new SortListObject();
            sortListObject.setObjid(userId);
            sortListObject.setKey(userId);
            return iSortList.add(sortListObject);
        } else {
            return Boolean.TRUE;
        }
    }

    /**
     * Mirror of addUserInAU2M for the user's own list, keyed and deduplicated by movementId.
     */
    public static boolean addMovementInAM2U(String movementId, String userId) throws Exception {
        ISortList iSortList = getAllMovementOfUser(userId);
        if (!iSortList.isExists(movementId, movementId)) {
            SortListObject sortListObject = new SortListObject();
            sortListObject.setObjid(movementId);
            sortListObject.setKey(movementId);
            return iSortList.add(sortListObject);
        } else {
            return Boolean.TRUE;
        }
    }


    /**
     * 某个用户参与的所有活动列表
     *
     * @param userId
     * @return
     * @throws Exception
     */
    public static ISortList getAllMovementOfUser(String userId) throws Exception {
        String allMOU_key = buildAllMovementOfOneUserKey(userId);
        return getPigeonEngine().getListFactory().getList(allMOU_key, Boolean.TRUE);
    }

    /**
     * 用户参与某个活动得具体信息
     * UserMovementInfo
     *      id
     *      userId
     *      movementId
     *      buyTimes 用户参与次数
     *
     * @param userId
     * @param buyCount
     * @param jMovement
     * @return
     * @throws Exception
     */
    public static int addUserMovementInfo(String userId, String sellerMerId, long buyCount, JSONObject jMovement) throws Exception {
        // The first limit caps how many purchases the user may make, checked against buyTimes. The
        // second caps the quantity of a single purchase, checked against buyCount.
        long limitMaxBuyTimes = PanicBuyUtil.getLimitBuyCount(jMovement);
        long oneBuyMaxCount = PanicBuyUtil.getLimitBuyNumber(jMovement);
        // 601 and 602 reject a movement without positive limits. 603 rejects a quantity above the
        // per-purchase cap, e.g. cap 2 with buyCount 3.
        if (limitMaxBuyTimes <= 0) return 601;
        if (oneBuyMaxCount <= 0) return 602;
        if (oneBuyMaxCount < buyCount) return 603;
        String movementId = jMovement.optString("id");
        jMovement.optString("skuId");

        long curSellAbleCount = IsoneModulesEngine.sellCountService.getSellCount(sellerMerId, movementId, "all", "panicbuyCount");

        // When stock is short, a positive count of unpaid orders for this movement turns the
        // failure into code 10 instead of 604 or 9.
        int total = OrderFunction.getNotPayInTimeOrderSizeOfOneDay("panic", movementId, null);

        //有未付款订单 不能购买
        if (curSellAbleCount <= 0L) {
            if (total > 0) return 10;
            else return 604;
        }
        // With stock 3, buyCount 5 returns 9, or 10 when unpaid orders exist, while buyCount 3
        // passes. Stock is checked before the user record is touched, so these rejections leave
        // buyTimes unchanged.
        if (buyCount > curSellAbleCount) {
            if (total > 0) return 10;
            else return 9;
        }
        String u2m_key = buildUser2MovementKey(userId, movementId);
        IFlexObjectFactory iFlexObjectFactory = getPigeonEngine().getFlexObjectFactory();
        String u2m = iFlexObjectFactory.getContent(u2m_key);
        JSONObject jU2M = null;

        // Each successful call counts as one purchase whatever buyCount is, so buyTimes counts
        // purchases, not items.
        long baseTimes = 1L;

        // A first purchase needs no limit check, since limitMaxBuyTimes is already known to be at
        // least 1.
        if (StringUtils.isBlank(u2m)) {
            jU2M = new JSONObject();
            jU2M.put("id", u2m_key);
            jU2M.put("userId", userId);
            jU2M.put("movementId", movementId);
            jU2M.put("buyTimes", baseTimes);
            iFlexObjectFactory.saveContent(u2m_key, jU2M.toString());
        } else {
            jU2M = new JSONObject(u2m);
            long buyTimes = jU2M.optLong("buyTimes");
            //如果超出限购次数
            if (buyTimes >= limitMaxBuyTimes) return 606;
            // With limitMaxBuyTimes 3, a stored 2 becomes 3 and passes, while a stored 3 has
            // already returned 606 before any write.
            jU2M.put("buyTimes", buyTimes + baseTimes);
            // buyTimes is saved before stock is deducted; a 607 return restores the previous record.
            iFlexObjectFactory.saveContent(u2m_key, jU2M.toString());
        }

        // The stock change is buyCount negated and cast to int.
        boolean updateResult = IsoneModulesEngine.sellCountService.updateSellCount(sellerMerId, movementId, "all", "panicbuyCount", -(int) buyCount);
        if (!updateResult) {
            iFlexObjectFactory.saveContent(u2m_key, u2m);
            return 607;
        }
        // List membership is recorded only after stock is deducted, so a 607 result adds neither
        // entry.
        addMovementInAM2U(movementId, userId);
        addUserInAU2M(movementId, userId);

        return 1;
    }

    /**
     * Returns 0 when the user has no record for this movement.
     */
    public static int getBuyTimes(String userId, String panicBuyId) throws Exception {
        String u2m_key = buildUser2MovementKey(userId, panicBuyId);
        IFlexObjectFactory iFlexObjectFactory = getPigeonEngine().getFlexObjectFactory();
        String u2m = iFlexObjectFactory.getContent(u2m_key);

        if (StringUtils.isBlank(u2m)) {
            return 0;
        } else {
            JSONObject ju2m = new JSONObject(u2m);
            return ju2m.optInt("buyTimes");
        }

    }

    /**
     * Runs the same checks as addUserMovementInfo with the same codes, plus 600 for a non-positive
     * buyCount. It writes nothing and ignores unpaid orders, so short stock yields 604 or 9, never
     * 10.
     */
    public static int checkCanBeJoinMovement(String userId, String movementId, String sellerMerId, long buyCount) throws Exception {
        if (buyCount <= 0) return 600;
        JSONObject jMovement = IsoneModulesEngine.panicBuyService.getPanicBuy(movementId);

        long limitMaxBuyTimes = PanicBuyUtil.getLimitBuyCount(jMovement);
        long oneBuyMaxCount = PanicBuyUtil.getLimitBuyNumber(jMovement);
        if (limitMaxBuyTimes <= 0) return 601;
        if (oneBuyMaxCount <= 0) return 602;
        if (oneBuyMaxCount < buyCount) return 603;
        jMovement.optString("skuId");
        long curSellAbleCount = IsoneModulesEngine.sellCountService.getSellCount(sellerMerId, movementId, "all", "panicbuyCount");

        if (curSellAbleCount <= 0L) return 604;
        if (buyCount > curSellAbleCount) return 9;

        String u2m_key = buildUser2MovementKey(userId, movementId);
        IFlexObjectFactory iFlexObjectFactory = getPigeonEngine().getFlexObjectFactory();
        String u2m = iFlexObjectFactory.getContent(u2m_key);

        // Both a missing record and one that parses to an empty object allow joining. Otherwise
        // the result is 606 once buyTimes has reached the limit.
        if (!StringUtils.isBlank(u2m)) {
            JSONObject jU2M = new JSONObject(u2m);
            if (jU2M == null || jU2M.length() == 0) return 1;
            long buyTimes = jU2M.optLong("buyTimes");
            //如果超出限购次数
            if (buyTimes >= limitMaxBuyTimes) return 606;
        } else {
            return 1;
        }
        return 1;

    }


    /**
     * Lowers the user's stored buyTimes for the movement by one, e.g. 2 becomes 1, and returns 1.
     * With no stored record it creates one with buyTimes -1.
     */
    public static int deductionSellCount(String userId, String sellerMerId, long buyCount, String movementId) throws Exception {
        String u2m_key = buildUser2MovementKey(userId, movementId);
        IFlexObjectFactory iFlexObjectFactory = getPigeonEngine().getFlexObjectFactory();
        String u2m = iFlexObjectFactory.getContent(u2m_key);
        JSONObject jU2M = null;
        long baseTimes = -1L;
        if (StringUtils.isBlank(u2m)) {
            jU2M = new JSONObject();
            jU2M.put("id", u2m_key);
            jU2M.put("userId", userId);
            jU2M.put("movementId", movementId);
            jU2M.put("buyTimes", baseTimes);
            iFlexObjectFactory.saveContent(u2m_key, jU2M.toString());
        } else {
            jU2M = new JSONObject(u2m);
            long buyTimes = jU2M.optLong("buyTimes");
            jU2M.put("buyTimes", buyTimes + baseTimes);
            iFlexObjectFactory.saveContent(u2m_key, jU2M.toString());
        }
        return 1;
    }
}
