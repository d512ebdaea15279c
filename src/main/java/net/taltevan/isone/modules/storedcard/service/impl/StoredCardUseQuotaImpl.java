/*
 * Tracks a per-card, per-day running total named "useQuota", kept as a JSON record in the pigeon
 * flex object store under the id "sCardUseQuota_" plus the card number. updateMemCardUseQuota
 * holds a pigeon lock on that id while it reads, adds to and rewrites the record; it also enters
 * each newly created record into one shared sort list. A record's day is stored as a yyyyMMdd
 * number, and a record from an earlier day counts as expired. getMemCardUseQuota reads without the
 * lock and returns the configured default when the record is missing or expired.
 */
package net.taltevan.isone.modules.storedcard.service.impl;

import java.text.SimpleDateFormat;

import net.taltevan.isone.modules.storedcard.service.IMemberCardUseQuota;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 会员卡消费限额
 */
public class StoredCardUseQuotaImpl implements IMemberCardUseQuota {

    /**
     * Supplies storage, locks and lists; setPigeon must be called before any other method, since
     * every method dereferences it.
     */
    IPigeonEngine pigeon;


    /**
     * 根据卡号拼接消费限额ID
     */
    @Override
    public String getUseQuotaId(String cardNumber) {
        // For card "1001" this gives "sCardUseQuota_1001"; the same string serves as storage key,
        // lock name and list entry.
        return "sCardUseQuota_" + cardNumber;
    }

    
    /**
     * @param cardNumber 卡号
     * @param limit      限额
     */
    @Override
    public String updateMemCardUseQuota(String cardNumber, double limit) throws Exception {
        String id = getUseQuotaId(cardNumber);
        // Holding the lock across read, add and save keeps two concurrent updates for one card
        // from overwriting each other's addition; the finally block always releases it.
        pigeon.getLock().Lock(id);
        try {
            double defaultQuota = getDefaultQuota();//默认限额
            long formatTime = getFormatTime();//当前时间(yyyyMMdd)
            String useQuota = pigeon.getFlexObjectFactory().getContent(id);//获取缓存是否有限额
            if (StringUtils.isBlank(useQuota)) {
                //创建限额并添加消费金额累计
                JSONObject jUseQuota = new JSONObject();
                jUseQuota.put("objId", cardNumber);
                // A new record starts from the default plus this amount, e.g. default 3000 and
                // limit 50 store 3050.
                jUseQuota.put("useQuota", (defaultQuota + limit));
                jUseQuota.put("useTime", formatTime);
                pigeon.getFlexObjectFactory().saveContent(id, jUseQuota.toString());
                //添加到会员储值卡使用限额的索引列表
                addToMemCardUseQuotaList(id, id);
            } else {
                //更新会员储值卡消费限额
                JSONObject jUseQuota = new JSONObject(useQuota);
                double amount = jUseQuota.optDouble("useQuota");//会员储值卡使用限额
                long useTime = jUseQuota.optLong("useTime");//使用限额的时间
                // Same day accumulates, e.g. stored 3050 plus limit 20 gives 3070; an older day
                // restarts from default plus limit, giving 3020.
                if (formatTime == useTime) {//当前时间=使用限额的时间
                    jUseQuota.put("useQuota", (amount + limit));
                } else {
                    jUseQuota.put("useQuota", (defaultQuota + limit));
                }
                // The day is refreshed on every write, so the next call compares against today.
                jUseQuota.put("useTime", formatTime);
                pigeon.getFlexObjectFactory().saveContent(id, jUseQuota.toString());
            }
        } finally {
            pigeon.getLock().Unlock(id);
        }
        // Returns the record id, not the new total.
        return id;
    }


    /**
     * 获取会员卡消费限额
     *
     * @param cardNumber
     * @throws Exception
     */
    @Override
    public double getMemCardUseQuota(String cardNumber) throws Exception {
        String id = getUseQuotaId(cardNumber);
        String useQuota = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(useQuota)) {
            return getDefaultQuota();//获取配置默认限额
        }

        long formatTime = getFormatTime();//当前时间(yyyyMMdd)
        JSONObject jUseQuota = new JSONObject(useQuota);
        double amount = jUseQuota.optDouble("useQuota");
        long useTime = jUseQuota.optLong("useTime");
        // An expired record is not rewritten here; the default is returned and the stale record
        // stays until the next update.
        if (formatTime == useTime) {//当前时间=使用限额的时间
            return amount;
        }
        return getDefaultQuota();//当前时间!=使用限额的时间，返回默认值
    }

    /**
     * 添加会员储值卡消费限额到列表
     *
     * @param objId
     * @throws Exception
     */
    private void addToMemCardUseQuotaList(String objId, String key) throws Exception {
        SortListObject sobj = new SortListObject();
        sobj.setObjid(objId);
        sobj.setKey(key);
        getMemberCardUseQuotaList().add(sobj);
    }


    /**
     * 得到储值卡消费限额的索引列表
     *
     * @return
     * @throws Exception
     */
    @Override
    public ISortList getMemberCardUseQuotaList() throws Exception {
        // One fixed list name is shared by all cards.
        String listName = "sCardUseQuotaList_";
        return pigeon.getListFactory().getList(listName, true);
    }


    //获取会员卡默认限额
    private double getDefaultQuota() throws Exception {
        // Used only when no "initSCardQuota" object is stored.
        double defaultQuota = 3000.00d;
        String initQuota = pigeon.getFlexObjectFactory().getContent("initSCardQuota");
        if (StringUtils.isNotBlank(initQuota)) {
            JSONObject jInitQuota = new JSONObject(initQuota);
            // If the stored object lacks the key, org.json's optDouble yields NaN instead of
            // keeping 3000.
            defaultQuota = jInitQuota.optDouble("initSCardQuota");
        }
        return defaultQuota;
    }

    //获取当前日期(yyyyMMdd)
    private long getFormatTime() {
        long currTime = System.currentTimeMillis();
        // A new formatter per call, in the JVM's default time zone; the eight-digit result parsed
        // as a long lets days be compared with ==.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String sTime = sdf.format(currTime);
        return Long.parseLong(sTime);
    }


    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }
}
