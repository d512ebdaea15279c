/*
 * Tracks each user's part in group-buy activities so that purchase limits hold. For each user and
 * activity pair it stores a JSON record with a buyTimes counter, and it keeps two index lists: the
 * users of an activity and the activities of a user. addUserMovementInfo checks limits and stock,
 * decrements sellable counts through pskuService, then raises buyTimes and updates both indexes.
 * checkCanBeJoinMovement runs similar checks but changes neither stock nor records. Both return an
 * int code: 1 when the purchase may go ahead, 9 or a 600-range code otherwise.
 */
package net.taltevan.isone.modules.groupon;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.flexobject.IFlexObjectFactory;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 由于用户参加某一活动时，会有限购次数/数量，所以用一个表来存放用户与活动的关联数据
 *
 */
public class UserGroupOnHelper {

    /**
     * Looked up on every call from the static IsoneModulesEngine.groupOnService, so that field
     * must be set before any helper method runs.
     */
    private static IPigeonEngine getPigeonEngine() {
        return IsoneModulesEngine.groupOnService.getPigeon();
    }

    /**
     * 用于构建用户参与团购活动的key,格式：用户ID_U2M_活动ID
     * @param userId 用户 ID
     * @param movementId  活动 ID
     * @return
     * @throws Exception
     */
    private static String buildUser2MovementKey(String userId,String movementId) throws Exception{
        // Example: user "u1" and activity "m9" give "u1_U2M_m9". A null id is appended as the text
        // null.
        StringBuffer sb = new StringBuffer();
        sb.append(userId);
        sb.append("_U2M_");
        sb.append(movementId);
        return sb.toString();
    }
    /**
     * 构建一个活动的用户列表
     * @param movementId 活动 ID
     * @return
     * @throws Exception
     */
    private static String buildAllUserOfOneMovementKey(String movementId) throws Exception{
        // Activity "m9" gives "m9_GroupOnAllUser".
        StringBuffer sb = new StringBuffer();
        sb.append(movementId);
        sb.append("_GroupOnAllUser");
        return sb.toString();
    }
    /**
     * 构建一个用户参加的活动列表
     * @param userId
     * @return
     * @throws Exception
     */
    private static String buildAllMovementOfOneUserKey(String userId) throws Exception{
        // User "u1" gives "u1_UserAllGroupOn". Its suffix differs from the per-activity key's, so
        // the two kinds of index list can never share a name.
        StringBuffer sb = new StringBuffer();
        sb.append(userId);
        sb.append("_UserAllGroupOn");
        return sb.toString();
    }

    /**
     * 获取所有参加活动的用户列表
     * @param movementId
     * @return
     */
    public static ISortList getAllUsersOfMovement(String movementId) throws Exception {
        String allUOM_key=buildAllUserOfOneMovementKey(movementId);
        return getPigeonEngine().getListFactory().getList(allUOM_key, Boolean.TRUE);
    }
    /**
     * 将用户添加到对应的参与活动队列里面
     * @param movementId
     * @param userId
     * @return
     */
    public static boolean addUserInAU2M(String movementId,String userId) throws Exception {
        ISortList iSortList=getAllUsersOfMovement(movementId);
        // The user id serves as both objid and key. An id already present is not added again, and
        // the method still returns true as if it had been added.
        if(!iSortList.isExists(userId,userId)){
            SortListObject sortListObject=new SortListObject();
            sortListObject.setObjid(userId);
            sortListObject.setKey(userId);
            return iSortList.add(sortListObject);
        }
        return Boolean.TRUE;
    }
    public static boolean addMovementInAM2U(String movementId,String userId) throws Exception {
        ISortList iSortList=getAllMovementOfUser(userId);
        // Mirrors addUserInAU2M: the activity id is both objid and key in the user's list.
        if(!iSortList.isExists(movementId,movementId)){
            SortListObject sortListObject=new SortListObject();
            sortListObject.setObjid(movementId);
            sortListObject.setKey(movementId);
            return iSortList.add(sortListObject);
        }
        return Boolean.TRUE;
    }

    /**
     * 获取一个用户所有参加的活动
     * @param userId
     * @return
     * @throws Exception
     */
    public static ISortList getAllMovementOfUser(String userId) throws Exception{
        String allMOU_key=buildAllMovementOfOneUserKey(userId);
        return getPigeonEngine().getListFactory().getList(allMOU_key,Boolean.TRUE);
    }

    /**
     * 判断用户是否可以购买一个团购活动
     * 1、限购次数
     * 2、限购数量
     * 3、个人购买数量
     * @param userId 用户id
     * @param buyCount 用户购买的数量
     * @param jMovement 活动
     * @param skuId 商品sku
     * @return
     * @throws Exception
     */
    public static int addUserMovementInfo(String userId,long buyCount,JSONObject jMovement,String skuId) throws Exception {
        long limitMaxBuyTimes=GroupOnUtil.getLimitBuyCount(jMovement);//最大购买次数
        long oneBuyMaxCount=GroupOnUtil.getLimitBuyNumber(jMovement);//点击一次购买最大数量

        // The limit checks come first and touch no stock. Example: with a times limit of 2 and a
        // per-click limit of 5, a buyCount of 6 returns 603.
        if(limitMaxBuyTimes <= 0){
            return 601;//活动限购次数为0
        }
        if(oneBuyMaxCount <= 0){
            return 602;//活动限单次购买数量为0
        }
        if(oneBuyMaxCount < buyCount){
            return 603;//购买数量超出活动限购数量
        }
        String movementId=jMovement.optString("id");//活动Id

        // Activity-wide stock is read under the fixed SKU id SKU_ID_GROUPON before the decrement
        // on the next line.
        long defalutSellAbleCount = IsoneModulesEngine.pskuService.getSellableCountFromMall(movementId,"SKU_ID_GROUPON");//获取团购活动默认sku的库存
        //因为活动使用一张票的时候同时也使用了一个库存，所以这里减少对应的库存对应的数量
        boolean updateSellable = IsoneModulesEngine.pskuService.updateSellableCountRMGZ(movementId,"SKU_ID_GROUPON",-(int)buyCount);

        // Both branches check updateSellable, the result of the default-SKU decrement, only after
        // their stock comparisons.
        if(StringUtils.isNotBlank(skuId)){
            //用户购买多张票时，所需要的对应的sku的库存
            long curSellAbleCount=IsoneModulesEngine.pskuService.getSellableCountFromMall(movementId,skuId);
            if(curSellAbleCount<=0){
                //活动商品销售完
                return 604;
            }

            // The request must fit both counts. Example: 10 left on the chosen SKU, 2 on the
            // default SKU and a buyCount of 3 return 9.
            if(buyCount>curSellAbleCount||buyCount>defalutSellAbleCount){
                 //我们使用这个错误标识告诉用户，活动商品库存不足者是活动商品数量设置不足
                return 9;
            }
            //刷新当前的sku库存，如果使用不了则跳出
            boolean updateResult=IsoneModulesEngine.pskuService.updateSellableCountRMGZ(movementId,skuId,-(int)buyCount);
            // A failed decrement returns 607 even though the count was positive when read, because
            // stock can change between the read and the update.
            if(!updateResult){
                //当前并发多的时候，sku已经卖完了
                return 607;//活动当前规格商品已售完，请重新选择规格
            }
            if(!updateSellable){
                return 607;//活动当前规格商品已售完，请重新选择规格
            }
        }else{
            // Without a skuId, only the default-SKU count applies.
            if(buyCount>defalutSellAbleCount){
                return 9;
            }
            if(!updateSellable){
                return 607;//当前商品已售完，请重试
            }
        }

        String u2m_key=buildUser2MovementKey(userId,movementId);
        IFlexObjectFactory iFlexObjectFactory=getPigeonEngine().getFlexObjectFactory();
        String u2m=iFlexObjectFactory.getContent(u2m_key);
        JSONObject jU2M=null;
        long baseTimes=1;
        // On a first purchase the new record starts buyTimes at 1 without checking the limit. This
        // holds because limitMaxBuyTimes is already known to be at least 1.
        if(StringUtils.isBlank(u2m)){
            jU2M=new JSONObject();
            jU2M.put("id",u2m_key);
            jU2M.put("userId",userId);
            jU2M.put("movementId",movementId);
            jU2M.put("buyTimes",baseTimes);
            iFlexObjectFactory.saveContent(u2m_key,jU2M.toString());
        }else{
            jU2M=new JSONObject(u2m);
            long buyTimes=jU2M.optLong("buyTimes");
            // Example: with a limit of 2, a stored buyTimes of 2 returns 606, while a stored 1 is
            // saved as 2.
            if(buyTimes>=limitMaxBuyTimes){
                return 606;//已达到参见活动的最大购买次数
            }
            jU2M.put("buyTimes",buyTimes+baseTimes);
            iFlexObjectFactory.saveContent(u2m_key,jU2M.toString());
        }
        // The indexes are updated after the record. Both calls skip ids already listed, so repeat
        // purchases keep one entry per user and activity pair.
        addMovementInAM2U(movementId,userId);
        addUserInAU2M(movementId, userId);

        return 1;
    }

    /**
     * 判断用户是否可以参加某一活动
     * 1、限购次数
     * 2、限购数量
     * @param userId 用户id
     * @param movementId 活动id
     * @param buyCount 购买数量
     * @return
     * @throws Exception
     */
    public static int checkCanBeJoinMovement(String userId,String movementId,String skuId,long buyCount) throws Exception {
        // Zero or negative quantities are refused before any lookup.
        if(buyCount<=0){
            //参加团购至少需要一个及以上
            return 600;
        }

        JSONObject jMovement= IsoneModulesEngine.groupOnService.getGroupOn(movementId);
        long limitMaxBuyTimes=GroupOnUtil.getLimitBuyCount(jMovement);//最大购买次数
        long oneBuyMaxCount=GroupOnUtil.getLimitBuyNumber(jMovement);//点击一次购买最大数量

        if(limitMaxBuyTimes <= 0){
            return 601;//活动限购次数为0
        }
        if(oneBuyMaxCount <= 0){
            return 602;//活动限单次购买数量为0
        }
        if(oneBuyMaxCount < buyCount){
            return 603;//购买数量超出活动限购数量
        }

        // Only the given skuId's count is checked here, whereas addUserMovementInfo also checks
        // the SKU_ID_GROUPON count.
        long curSellAbleCount=IsoneModulesEngine.pskuService.getSellableCountFromMall(movementId,skuId);
        if(curSellAbleCount <= 0){
            //活动商品销售完
            return 604;
        }

        if(buyCount > curSellAbleCount){
            //我们使用这个错误标识告诉用户，活动商品库存不足者是活动商品数量设置不足
            return 9;
        }


        String u2m_key=buildUser2MovementKey(userId,movementId);
        IFlexObjectFactory iFlexObjectFactory=getPigeonEngine().getFlexObjectFactory();
        String u2m=iFlexObjectFactory.getContent(u2m_key);

        // With no stored record the user has not bought yet and passes. A stored record that lacks
        // buyTimes reads as 0 through optLong.
        if(!StringUtils.isBlank(u2m)){
            JSONObject jU2M=new JSONObject(u2m);
            // An empty stored object, {}, counts as no purchases.
            if(jU2M==null||jU2M.length()==0){
                return 1;
            }
            long buyTimes=jU2M.optLong("buyTimes");
            if(buyTimes>=limitMaxBuyTimes){
                return 606;//已达到参见活动的最大购买次数
            }
        }

        return 1;
    }

}
