/*
 * Keeps numbered versions of an order's JSON in the pigeon engine. A per-order counter atom under
 * orderId + "_v_" yields version ids such as "A1_v_2". Each version's JSON, with its "version"
 * field set to that id, is saved as content under the id, and the id is added to a sorted list
 * under orderId + "_v_list" with a time-derived key. addOrderVersionInfo stores a version under
 * the counter's current value, and saveOrderVersionInfo under the incremented value.
 */
package net.taltevan.isone.modules.order.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.modules.order.IOrderVersionService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

public class NormalOrderVersionService implements IOrderVersionService {

    /**
     * Suffix of an order's counter key; followed by a number, the same string also forms each
     * version's content id.
     */
    static final String VERSION_KEY = "_v_";
    static final String VERSION_LIST_KEY = "_v_list";
    //创建订单版本对象时，当未获取到set值时，最大的尝试次数。
    static final long TRY_TIMES = 1000;
    //创建订单版本对象时，初始值。
    static final int START_NUM = 1;
    Log log = LogFactory.getLog(NormalOrderVersionService.class);
    /**
     * Injected through setPigeon and never checked for null, so it must be set before any method
     * reaches the store.
     */
    IPigeonEngine pigeon;
    /**
     * Cuts milliseconds to whole seconds before building the sort key, so 1234567 ms and 1234999
     * ms both give 1234 and the same key; versions saved within one second share a key.
     */
    private String getKey(long useDateTime) {
        long time = useDateTime / 1000;
        return CommonTools.getRevertComparableString(time, 11);
    }

    /**
     * 构建订单版本号记录列表（记录表）的键
     *
     * @param orderId
     * @return
     */
    private String buildOrderVersionListKey(String orderId) {
        StringBuffer sb = new StringBuffer();
        sb.append(orderId);
        sb.append(VERSION_LIST_KEY); // xxxxxxxxxx_v_list
        return sb.toString();
    }

    /**
     * "A1" becomes "A1_v_"; a null id is appended as the text "null", so the key is never blank.
     */
    private String buildOrderVersionKey(String orderId) {
        StringBuffer sb = new StringBuffer();
        sb.append(orderId);
        sb.append(VERSION_KEY); // xxxxxxxxxx_v_
        return sb.toString();
    }

    /**
     * Returns only after createOrderVersionAtom has seen createAndSet succeed, then reads the
     * counter's value back.
     */
    @Override
    public long createOrderVersion(String orderId) throws Exception {
        String orderVersionKey = buildOrderVersionKey(orderId);
        createOrderVersionAtom(orderVersionKey);
        return pigeon.getAtom().get(orderVersionKey);
    }

    /**
     * 获取下一个订单版本号
     *
     * @param orderId
     * @return
     */
    public String getNextOrderVersionId(String orderId) throws Exception {
        // Counter moving from 1 to 2 gives "A1_v_2", used as the new version's content id.
        String orderVersionKey = buildOrderVersionKey(orderId);
        StringBuffer sb = new StringBuffer();
        sb.append(orderVersionKey);
        sb.append(getNextOrderVersionValueId(orderVersionKey));
        return sb.toString();
    }

    /**
     * Repeats greaterAndInc with the value just read minus one and a step of 1 (value 3 gives 2
     * and 1) until it returns true. After 1000 false results the next call ends in
     * ArithmeticException. The returned number is a separate read made after the loop.
     */
    public long getNextOrderVersionValueId(String orderVersionKey) throws Exception {
        int i = 0;
        boolean greater = Boolean.FALSE;
        do {
            greater = pigeon.getAtom().greaterAndInc(orderVersionKey, (int) getCurrentOrderVersionId(orderVersionKey) - 1, 1);
            i++;
            if (i > TRY_TIMES) {
                throw new ArithmeticException(
                        "无法正确获取订单版本号，订单版本号KEY为 " + orderVersionKey);
            }
        } while (!greater);
        return pigeon.getAtom().get(orderVersionKey);
    }

    /**
     * Uses -1 as a marker: a failed read is logged and swallowed, and the finally block then calls
     * createOrderVersionAtom and reads again. A blank key leaves -1.
     */
    private long getCurrentOrderVersionId(String orderVersionKey) throws Exception {
        long currentOrderVersionId = -1L;
        try {
            currentOrderVersionId = pigeon.getAtom().get(orderVersionKey);
        } catch (Exception ex) {
            log.error("订单版本键 " + orderVersionKey + " 无法正确获取版本号。", ex.getCause());
        } finally {
            // 未取到版本号时创建版本对象后再读取
            if (currentOrderVersionId < 0) {
                boolean created = createOrderVersionAtom(orderVersionKey);
                if (created) {
                    currentOrderVersionId = pigeon.getAtom().get(orderVersionKey);
                }
            }
        }
        return currentOrderVersionId;
    }

    /**
     * 获取当前版本号
     *
     * @param orderId 订单ID
     * @return
     */
    @Override
    public String getNowOrderVersionId(String orderId) throws Exception {
        // Same format as getNextOrderVersionId, but the counter is not incremented, so the first
        // version reads "A1_v_1".
        String orderVersionKey = buildOrderVersionKey(orderId);
        StringBuffer sb = new StringBuffer();
        sb.append(orderVersionKey);
        sb.append(getCurrentOrderVersionId(orderVersionKey));
        return sb.toString();
    }

    /**
     * 创建订单版本对象
     *
     * @param orderVersionKey
     * @return
     */
    private boolean createOrderVersionAtom(String orderVersionKey) throws Exception {
        // A blank key returns false without touching the store; otherwise createAndSet is retried
        // until true, so a normal return is true. After 1000 false results the next attempt
        // throws.
        boolean create = Boolean.FALSE;
        if (StringUtils.isBlank(orderVersionKey)) {
            return create;
        }
        int i = 0;
        do {
            create = pigeon.getAtom().createAndSet(orderVersionKey, START_NUM);
            i++;
            if (i > TRY_TIMES) {
                throw new RuntimeException("订单版本对象创建失败，订单号为：" + orderVersionKey);
            }
        } while (!create);
        return create;
    }

    /**
     * 添加订单信息
     *
     * @param orderId 订单Id
     * @param jOrder  待添加的订单信息
     * @return
     */
    @Override
    public boolean addOrderVersionInfo(String orderId, JSONObject jOrder) throws Exception {
        String nowOrderVersionId;
        ISortList sortList;
        SortListObject sortListObject;
        if (jOrder == null) {
            return Boolean.FALSE;
        }
        String orderVersionKey = buildOrderVersionKey(orderId);
        // True here unless it throws, because the counter key is never blank.
        boolean create = createOrderVersionAtom(orderVersionKey);
        if (create) {
            nowOrderVersionId = getNowOrderVersionId(orderId);
            // The caller's JSONObject is changed in place before it is serialized.
            jOrder.put("version", nowOrderVersionId); //记录订单版本号
            pigeon.getFlexObjectFactory().saveContent(nowOrderVersionId, jOrder.toString());
            //订单版本记录
            String nowOrderVersionListId = buildOrderVersionListKey(orderId);
            sortList = pigeon.getListFactory().getList(nowOrderVersionListId, Boolean.TRUE);
            sortListObject = new SortListObject();
            sortListObject.setObjid(nowOrderVersionId);
            // 时间倒序排序，日期越靠后KEY值越小
            sortListObject.setKey(getKey(System.currentTimeMillis()));
            sortList.add(sortListObject);
        }
        return create;
    }

    /**
     * 更新订单版本信息
     *
     * @param orderId 订单Id
     * @param jOrder  待添加的订单信息
     * @return
     */
    @Override
    public boolean saveOrderVersionInfo(String orderId, JSONObject jOrder) throws Exception {
        // Null input returns before the counter is advanced.
        if (jOrder == null) {
            return Boolean.FALSE;
        }
        String nextOrderVersionId;
        String orderVersionListId;
        ISortList sortList;
        SortListObject sortListObject;
        nextOrderVersionId = getNextOrderVersionId(orderId);
        jOrder.put("version", nextOrderVersionId);
        pigeon.getFlexObjectFactory().saveContent(nextOrderVersionId, jOrder.toString());

        orderVersionListId = buildOrderVersionListKey(orderId);

        sortList = pigeon.getListFactory().getList(orderVersionListId, Boolean.TRUE);
        sortListObject = new SortListObject();
        sortListObject.setObjid(nextOrderVersionId);
        // 时间倒序排序，日期越靠后KEY值越小
        sortListObject.setKey(getKey(System.currentTimeMillis()));
        sortList.add(sortListObject);
        return Boolean.TRUE;
    }

    /**
     * 查询指定版本信息
     *
     * @param orderVersionId 版本ID
     * @return
     */
    @Override
    public JSONObject getOrderVersionInfo(String orderVersionId) throws Exception {
        JSONObject jOrder;
        String orderVersionStr;
        // Blank id or blank stored content both give null; non-blank content that is not valid
        // JSON makes the JSONObject constructor throw.
        if (StringUtils.isBlank(orderVersionId)) {
            return null;
        }
        orderVersionStr = pigeon.getFlexObjectFactory().getContent(orderVersionId);
        if (StringUtils.isBlank(orderVersionStr)) {
            return null;
        } else {
            jOrder = new JSONObject(orderVersionStr);
        }
        return jOrder;
    }

    /**
     * 查询订单所有的版本信息
     *
     * @param orderId 订单Id
     * @return
     */
    @Override
    public List<JSONObject> getAllOrderVersionInfoByOrderId(String orderId) throws Exception {
        String nowOrderVersionListId;
        ISortList sortList;
        List<SortListObject> sortObjectList;
        List<JSONObject> result;
        // Reads the list with range 0 to -1 and passes FALSE, so versions with blank content are
        // left out, not returned as null.
        nowOrderVersionListId = buildOrderVersionListKey(orderId);
        sortList = pigeon.getListFactory().getList(nowOrderVersionListId, Boolean.TRUE);
        sortObjectList = sortList.getRange(0, -1);
        result = getListData(sortObjectList, Boolean.FALSE);
        return result;
    }

    /**
     * Keeps the non-blank object ids in list order and loads them in one call; null or empty input
     * gives an empty Vector.
     */
    public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception {
        if (sortList == null || sortList.size() == 0) {
            return new Vector<JSONObject>();
        }
        List<String> objIds = new Vector<String>();
        String objId = null;
        for (SortListObject sobj : sortList) {
            objId = sobj.getObjid();
            if (StringUtils.isBlank(objId)) {
                continue;
            }
            objIds.add(objId);
        }
        return getListDataByIds(objIds, keepNull);
    }

    /**
     * One getContents call; blank strings become null entries only when keepNull is true,
     * otherwise they are dropped and the result can be shorter than ids.
     */
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if (ids == null || ids.size() == 0) {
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

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }
}
