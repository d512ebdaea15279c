/*
 * Stores lotteries and their hit-award records in a pigeon engine. Lottery and hit-award JSON is
 * kept in the flex object store under generated ids. A per-merchant sort list indexes lotteries,
 * while a per-lottery list and a per-user-per-lottery list index hit awards, and atom counters
 * hold one count per award. addLotteryInfo is the entry point: it creates or overwrites a lottery,
 * then writes every award counter and an optional initial hit count. List keys are rebuilt from
 * the stored createTime, so lottery content must be saved before insertIntoList or deleteList
 * reads it back.
 */
package net.taltevan.isone.modules.lottery.impl;

import java.util.Date;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.lottery.ILotteryService;
import net.taltevan.isone.modules.lottery.bean.HitAward;
import net.taltevan.isone.modules.lottery.bean.Lottery;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NormalLotteryService implements ILotteryService {

    /**
     * Injected through setPigeon; every other method dereferences it, so it must be set first.
     */
    IPigeonEngine pigeon;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }


    /**
     * 抽奖ID生成
     *
     * @return
     * @throws Exception
     */
    @Override
    public String getLotteryId() throws Exception {
        // A generator value of 42 yields "Lottery_Awards_42"; this string is also the flex-store
        // key and the prefix of every list and counter name for the lottery.
        return "Lottery_Awards_" + pigeon.getIdGenerator().getId("Lottery");
    }

    /**
     * 中奖记录ID生成
     *
     * @return
     * @throws Exception
     */
    public String getHitAwardId() throws Exception {
        return "hitaward_" + pigeon.getIdGenerator().getId("HitAward");
    }

    /**
     * 添加抽奖信息
     *
     * @param lotteryInfo
     * @param merchantId
     * @throws Exception
     */
    @Override
    public void addLotteryInfo(JSONObject lotteryInfo, String merchantId) throws Exception {
        // A blank or missing id means a new lottery, and merchantId is used only on this path; a
        // non-blank id overwrites stored content and leaves the merchant list entry as it was.
        String id = lotteryInfo.optString("id");
        if (StringUtils.isBlank(id)) {
            id = addLottery(lotteryInfo, merchantId);
        } else {
            updateLottery(lotteryInfo);
        }
        //更新各个奖品奖品相关计数器
        JSONArray jAwardsArray = lotteryInfo.optJSONArray("awards");
        if (jAwardsArray != null) {
            JSONObject jAward = null;
            int i = 0, length = jAwardsArray.length();
            for (i = 0; i < length; i++) {
                jAward = jAwardsArray.optJSONObject(i);
                String awardId = jAward.optString("id");
                int prizeAmount = jAward.optInt("prizeAmount");
                // Runs for every award on both create and update with the submitted prizeAmount; a
                // missing prizeAmount gives 0 through optInt.
                setAwardCount(id, awardId, prizeAmount);
            }
        }

        //记录中奖次数
        String ruleType = lotteryInfo.optString("ruleType");
        // Only for ruleType "ManyTimesLotteryRule" with a non-blank hitAwardCount; the value is
        // stored as {"initHitAwardCount":n} under "<id>_initHitAwardCount", and a non-numeric
        // string becomes 0 through optInt.
        if (StringUtils.equals("ManyTimesLotteryRule", ruleType) && StringUtils.isNotBlank(lotteryInfo.optString("hitAwardCount"))) {
            JSONObject jHitCount = new JSONObject();
            jHitCount.put("initHitAwardCount", lotteryInfo.optInt("hitAwardCount"));
            String keyId = id + "_initHitAwardCount";
            pigeon.getFlexObjectFactory().saveContent(keyId, jHitCount.toString());
        }
    }


    /**
     * 添加抽奖
     *
     * @param lottery JSONObject 抽奖信息
     * @return 返回 Lottery ID
     * @throws Exception
     */
    private String addLottery(JSONObject lottery, String merchantId) throws Exception {

        // Keeps a caller-supplied id; otherwise it generates one. The passed JSONObject is changed
        // in place, gaining id and createTime.
        String id = lottery.optString("id");
        if (StringUtils.isBlank(id)) {
            id = getLotteryId();
            lottery.put("id", id);
        }
        // The time pattern plus a literal "Z" suffix; insertIntoList builds its sort key from this
        // value once it is read back as a Lottery.
        String createTime = DateUtil.getStringDate(System.currentTimeMillis(), "yyyy-MM-dd'T'HH:mm:ss.SSS") + "Z";
        lottery.put("createTime", createTime);

        // The content must be saved first because insertIntoList reads the lottery back to build
        // its sort key.
        pigeon.getFlexObjectFactory().saveContent(id, lottery.toString());
        insertIntoList(id, merchantId);
        return id;
    }


    @Override
    public void add2List(String lotteryId, String merchantId) {
        // Any exception from the lookup or the list write is printed and swallowed, so the caller
        // cannot tell whether the entry was added.
        try {
            insertIntoList(lotteryId, merchantId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Key is the creation time in whole seconds (milliseconds / 1000) formatted by
     * getRevertComparableString at width 11, or the raw lottery id when createTime is null.
     */
    private void insertIntoList(String lotteryId, String merchantId) throws Exception {
        String key = lotteryId;
        Lottery lottery = getLottery(lotteryId);
        if (lottery.getCreateTime() != null) {
            key = CommonTools.getRevertComparableString(lottery.getCreateTime().getTime() / 1000, 11);
        }
        pigeon.getListFactory().getList("LotteryList_" + merchantId, true).add(new SortListObject(key, lotteryId));
    }

    @Override
    public ISortList getLotteryList(String merchantId) throws Exception {
        return pigeon.getListFactory().getList("LotteryList_" + merchantId, true);
    }

    @Override
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
        // A Vector is returned; empty ids return at once without touching the store.
        List<JSONObject> result = new Vector<JSONObject>();
        if (ids.size() == 0) {
            return result;
        }

        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);

        // Results follow the order the store returns. With keepNull, blank contents become null
        // placeholders that keep positions aligned: ids [a,b,c] with b blank give [A,null,C],
        // otherwise [A,C].
        for (String s : lists) {
            if (StringUtils.isBlank(s)) {
                if (keepNull) {
                    result.add(null);
                }
            } else {
                result.add(new JSONObject(s));
            }
        }

        return result;

    }

    @Override
    public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception {
        if (sortList.size() == 0) {
            return new Vector<JSONObject>();
        }

        // Ids taken from the entries by Util.getIds are looked up in list order.
        List<String> objIds = Util.getIds(sortList);

        return getListDataByIds(objIds, keepNull);
    }


    @Override
    public void deleteList(String lotteryId, String merchantId) {
        // Rebuilds the key exactly as insertIntoList does; deletion matches only if createTime is
        // unchanged since insertion. Exceptions are printed and swallowed.
        try {
            String key = lotteryId;
            Lottery lottery = getLottery(lotteryId);
            if (lottery.getCreateTime() != null) {
                key = CommonTools.getRevertComparableString(lottery.getCreateTime().getTime() / 1000, 11);
            }
            pigeon.getListFactory().getList("LotteryList_" + merchantId, true).delete(new SortListObject(key, lotteryId));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 生成一个中奖记录，并返回ID
     *
     * @param lotteryId 抽奖ID
     * @param hitAward  HitAward 中奖对象
     * @return 返回 ID
     * @throws Exception
     */
    @Override
    public String addHitAward(String lotteryId, HitAward hitAward) throws Exception {
        // A new id is always generated, replacing any id already on the bean, and a null hitTime
        // defaults to now.
        String id = getHitAwardId();
        hitAward.setId(id);
        Date hitTime = hitAward.getHitTime();
        if (hitTime == null) {
            hitTime = new Date();
            hitAward.setHitTime(hitTime);
        }
        SortListObject sObj = new SortListObject();
        sObj.setObjid(id);
        // Keys have one-second resolution, so hits in the same second share a key and differ only
        // by objid. The same entry then goes into both the lottery-wide list and the user's list,
        // and content is written last.
        sObj.setKey(getKeyRevertTime(hitTime.getTime()));        // time作为key,sortkey规则
        getHitAwardUserList(lotteryId).add(sObj);       //针对一次抽奖的所有中奖信息列表
        getUserHitAwardList(lotteryId, hitAward.getHitUserId()).add(sObj);
        pigeon.getFlexObjectFactory().addContent(hitAward.getId(), Util.beanToJson(hitAward));
        return id;
    }


    @Override
    public String addHitAwardJSON(String lotteryId, JSONObject hitAward) throws Exception {
        // Returns null and writes nothing when lotteryId is blank or hitAward is null.
        if (StringUtils.isBlank(lotteryId) || hitAward == null) {
            return null;
        }
        // Works on a copy made by reparsing, so the caller's object is not modified. Unlike
        // addHitAward, hitTime is always now (epoch milliseconds), ignoring any supplied value.
        JSONObject jHitAward = new JSONObject(hitAward.toString());
        String id = getHitAwardId();
        jHitAward.put("id", id);
        Date hitTime = new Date();
        jHitAward.put("hitTime", hitTime.getTime());
        SortListObject sObj = new SortListObject();
        sObj.setObjid(id);
        sObj.setKey(getKeyRevertTime(hitTime.getTime()));                // time作为key,sortkey规则
        getHitAwardUserList(lotteryId).add(sObj);         //针对一次抽奖的所有中奖信息列表
        // A missing hitUserId gives "", so the list name becomes "<lotteryId>__UserHitAwards".
        getUserHitAwardList(lotteryId, jHitAward.optString("hitUserId")).add(sObj);
        pigeon.getFlexObjectFactory().addContent(jHitAward.optString("id"), jHitAward.toString());
        return id;
    }

    @Override
    public HitAward getHitAward(String hitAwardId) throws Exception {
        // Missing or empty content yields null rather than an exception.
        byte[] bytes = pigeon.getFlexObjectFactory().getBytes(hitAwardId);
        if (bytes == null || bytes.length == 0) {
            return null;
        }

        return (HitAward) Util.bytesToBean(bytes, HitAward.class);
    }

    private String getKeyRevertTime(long dateTime) throws Exception {
        // For example, 1500 ms becomes 1 second before formatting at width 11, the same scheme
        // insertIntoList uses for lottery keys.
        return CommonTools.getRevertComparableString(dateTime / 1000, 11);
    }


    @Override
    public ISortList getHitAwardUserList(String lotteryId) throws Exception {
        // For lottery "Lottery_Awards_42" the list is "Lottery_Awards_42_HitAwardUsers".
        String listName = lotteryId + "_HitAwardUsers";
        return pigeon.getListFactory().getList(listName, true);
    }

    /**
     * 抽奖表总记录数
     *
     * @param lottery_id String
     * @return long
     */
    @Override
    public long getHitAwardUserListSize(String lottery_id) throws Exception {

        ISortList sortList = getHitAwardUserList(lottery_id);

        return sortList.getSize();

    }

    @Override
    public List<JSONObject> getHitAwardUserListWithJSON(String lotteryId, int start, int limit) throws Exception {
        ISortList iSortList = getHitAwardUserList(lotteryId);
        long rowsCount = iSortList.getSize();
        long last;
        // The end is clamped to the list size and then turned into a count: size 25, start 20,
        // limit 10 gives end min(30,25)=25, count 5, so getRange(20, 5).
        if (start + limit > rowsCount) {
            last = rowsCount;
        } else {
            last = start + limit;
        }
        last = last - start;
        int pageCount = (((int) rowsCount + limit - 1) / limit);

        List<SortListObject> list = iSortList.getRange(start, (int) last);  //list.range

        List<JSONObject> result = new Vector<JSONObject>();

        for (SortListObject sobj : list) {
            //根据ID拉取条目；
            String hitAwardId = sobj.getObjid();
            HitAward hitAward = getHitAward(hitAwardId);
            JSONObject jrecord = new JSONObject();
            // "awardId" carries the hit record's own id and "id" carries the user id; the date is
            // formatted by DateUtil.getLongDate.
            jrecord.put("awardId", hitAward.getId());
            jrecord.put("id", hitAward.getHitUserId());
            jrecord.put("date", DateUtil.getLongDate(hitAward.getHitTime()));
            jrecord.put("award", hitAward.getHitAwardName());
            jrecord.put("description", hitAward.getDescription());
            jrecord.put("type", hitAward.getType());
            result.add(jrecord);
        }

        return result;

    }


    @Override
    public ISortList getUserHitAwardList(String lotteryId, String userId) throws Exception {
        // For lottery "Lottery_Awards_42" and user "u7" the list is
        // "Lottery_Awards_42_u7_UserHitAwards".
        String listName = lotteryId + "_" + userId + "_UserHitAwards";
        return pigeon.getListFactory().getList(listName, true);
    }


    @Override
    public Lottery getLottery(String lotteryId) throws Exception {
        // Returns null when the lottery has no stored content.
        byte[] bytes = pigeon.getFlexObjectFactory().getBytes(lotteryId);
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        return (Lottery) Util.bytesToBean(bytes, Lottery.class);
    }

    public String getAwardCountKey(String lotteryId, String awardId) throws Exception {
        // For example, "Lottery_Awards_42_a1_AwardCount"; setAwardCount, updateAwardCount and
        // getAwardCount share this name, so all three address the same counter.
        return lotteryId + "_" + awardId + "_AwardCount";
    }


    @Override
    public boolean setAwardCount(String lotteryId, String awardId, int count) throws Exception {
        String name = getAwardCountKey(lotteryId, awardId);
        return pigeon.getAtom().createAndSet(name, count);
    }

    @Override
    public boolean updateAwardCount(String lotteryId, String awardId, int count) throws Exception {
        String name = getAwardCountKey(lotteryId, awardId);
        // Delegates to the atom's greaterAndInc with Integer.MIN_VALUE and count on the shared
        // counter name and passes its boolean back.
        return pigeon.getAtom().greaterAndInc(name, Integer.MIN_VALUE, count);
    }

    @Override
    public long getAwardCount(String lotteryId, String awardId) {
        try {
            String name = getAwardCountKey(lotteryId, awardId);
            // Any failure reads as 0, so an error cannot be told apart from a zero count.
            return pigeon.getAtom().get(name);
        } catch (Exception e) {
            return 0L;
        }
    }

    @Override
    public JSONObject getObjectByID(String id) throws Exception {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        String s = pigeon.getFlexObjectFactory().getContent(id);
        JSONObject object = null;
        if (StringUtils.isNotBlank(s)) {
            object = new JSONObject(s);
            // Content flagged isDeleted true is reported as null, the same as a blank id or
            // missing content.
            if (object.optBoolean("isDeleted")) {
                object = null;
            }
        }
        return object;
    }

    /**
     * 更新抽奖信息
     *
     * @param JLottery
     * @throws Exception
     */
    @Override
    public void updateLottery(JSONObject JLottery) throws Exception {
        String id = JLottery.optString("id");
        // A blank id saves nothing and does not throw; otherwise the given JSON replaces the whole
        // stored content.
        if (StringUtils.isNotBlank(id)) {

            pigeon.getFlexObjectFactory().saveContent(id, JLottery.toString());
        }
    }


}
