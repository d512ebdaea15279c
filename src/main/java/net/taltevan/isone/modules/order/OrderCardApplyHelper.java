/*
 * Records, for each combination of order, card and kind of card operation, a JSON array of
 * millisecond timestamps with one element per recorded run. The array is stored as text under a
 * key built from the order alias code, the card id and the operation's suffix. setCardDone appends
 * a timestamp and can be told to refuse when a record already exists. hasCardDone, getCarDoneTimes
 * and getCarTimeDoneArray read the same key back through the order service's flex object factory.
 */
package net.taltevan.isone.modules.order;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.pigeon.flexobject.IFlexObjectFactory;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;

/**
 * 订单中卡处理操作辅助类
 */
public class OrderCardApplyHelper {

    /**
     * 卡中记录的订单标识枚举类型
     */
    public static enum Card_Done_Type {
        /**
         * Each constant supplies the suffix that ends the storage key, so the same order and card
         * keep a separate record for each operation kind.
         */
        activate {    // 激活卡
            @Override
            public String getSuffix() {
                return "_actCard";
            }
        },
        apply {   // 使用卡
            @Override
            public String getSuffix() {
                return "_appCard";
            }
        },
        freeze { // 冻结卡
            @Override
            public String getSuffix() {
                return "_fzCard";
            }
        },
        unFreeze { // 解冻卡
            @Override
            public String getSuffix() {
                return "_ufzCard";
            }
        },
        hasRefund {   // 标记退货状态
            @Override
            public String getSuffix() {
                return "_hrCard";
            }
        };

        // 后缀
        public abstract String getSuffix();
    }

    /**
     * 按照订单相关信息构建订单卡操作的相关信息
     */
    private static String buildOrderUseCardRefId(String orderAliasCode, String cardId, Card_Done_Type card_done_type) {
        // Example: alias "A1", card "C9" and apply give "A1_C9_appCard". The suffix already begins
        // with an underscore, so only one separator is appended here, between alias and card.
        StringBuffer sb = new StringBuffer();
        sb.append(orderAliasCode);
        sb.append("_");
        sb.append(cardId);
        sb.append(card_done_type.getSuffix());
        return sb.toString();
    }

    /**
     * 校验输入的参数是否满足条件，如果有不满足的参数则返回false
     * @param orderAliasCode
     * @param cardId
     * @param card_done_type
     * @return true/false，判断是否通过
     */
    private static boolean checkInputParamsValidate(String orderAliasCode, String cardId, Card_Done_Type card_done_type)
            throws IllegalArgumentException {
        // On invalid input every public method returns its empty answer (false, 0 or null) instead
        // of throwing.
        if (card_done_type == null) {
            return Boolean.FALSE;
        }
        if (StringUtils.isBlank(orderAliasCode) || StringUtils.isBlank(cardId)) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    private static IFlexObjectFactory getFlexObjectFactory() throws Exception {
        // The factory is fetched again on each call rather than kept in a field.
        return IsoneOrderEngine.orderService.getPigeon().getFlexObjectFactory();
    }

    /**
     * 判断卡中是否存在特定的订单标识
     * @param orderAliasCode
     * @param cardId
     * @param card_done_type
     * @return 是否包含订单标识
     */
    public static boolean hasCardDone(String orderAliasCode, String cardId, Card_Done_Type card_done_type) throws Exception {
        if (!checkInputParamsValidate(orderAliasCode, cardId, card_done_type)) {
            return Boolean.FALSE;
        }
        String strValue = getFlexObjectFactory().getContent(buildOrderUseCardRefId(orderAliasCode, cardId, card_done_type));
        // Any non-blank stored text counts as done; the text is not parsed here.
        if (StringUtils.isNotBlank(strValue)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * 给卡中添加订单标识
     * @param orderAliasCode
     * @param cardId
     * @param card_done_type
     * @param checkCanRepeat
     * @return 是否添加成功
     */
    public static boolean setCardDone(String orderAliasCode, String cardId, Card_Done_Type card_done_type, boolean checkCanRepeat)
            throws Exception {
        if (!checkInputParamsValidate(orderAliasCode, cardId, card_done_type)) {
            return Boolean.FALSE;
        }
        // With checkCanRepeat false, an existing record makes the call return false without adding
        // a timestamp. With true, each call appends another timestamp.
        if (!checkCanRepeat) {    // 如果不能重复需要判断是否是已经存在标识
            if (hasCardDone(orderAliasCode, cardId, card_done_type)) {
                return Boolean.FALSE;
            }
        }
        String refId = buildOrderUseCardRefId(orderAliasCode, cardId, card_done_type);  // 标识的流水ID信息
        String strValue = getFlexObjectFactory().getContent(refId);
        JSONArray jInfo = null;
        if (StringUtils.isBlank(strValue)) {
            jInfo = new JSONArray();     // 目前不存在对应的记录，需要先创建一个基础的对象
        } else {
            // Existing text is parsed as a JSON array, so the stored value must stay in the format
            // this method writes.
            jInfo = new JSONArray(strValue);
        }
        // Example: two accepted calls leave a two-element array of timestamps, and getCarDoneTimes
        // then returns 2.
        jInfo.put(System.currentTimeMillis());  // 添加一次执行记录，记录该操作的执行时间
        // The whole array is written back under the same key, replacing the previous text.
        getFlexObjectFactory().saveContent(refId, jInfo.toString()); // 将信息记录到数据库中
        return Boolean.TRUE;
    }

    /**
     * 获取卡中复合条件的订单标识的数量
     * @param orderAliasCode
     * @param cardId
     * @param card_done_type
     * @return 包含订单标识的数目
     */
    public static long getCarDoneTimes(String orderAliasCode, String cardId, Card_Done_Type card_done_type) throws Exception {
        if (!checkInputParamsValidate(orderAliasCode, cardId, card_done_type)) {
            return 0L;
        }
        String strValue = getFlexObjectFactory().getContent(buildOrderUseCardRefId(orderAliasCode, cardId, card_done_type));
        if (StringUtils.isNotBlank(strValue)) {
            // The count is the number of stored timestamps, which equals the number of accepted
            // setCardDone calls for this key.
            return new JSONArray(strValue).length();
        }
        return 0L;
    }

    /**
     * 获取卡中复合条件的订单标识的时间数组
     * @param orderAliasCode
     * @param cardId
     * @param card_done_type
     * @return 包含订单标识的时间数组
     */
    public static JSONArray getCarTimeDoneArray(String orderAliasCode, String cardId, Card_Done_Type card_done_type) throws Exception {
        if (!checkInputParamsValidate(orderAliasCode, cardId, card_done_type)) {
            return null;
        }
        String strValue = getFlexObjectFactory().getContent(buildOrderUseCardRefId(orderAliasCode, cardId, card_done_type));
        if (StringUtils.isNotBlank(strValue)) {
            // A fresh array is parsed on each call, so changes to it are not stored.
            return new JSONArray(strValue);
        }
        // Returns null rather than an empty array when nothing is recorded, so callers must check
        // for null.
        return null;
    }

}
