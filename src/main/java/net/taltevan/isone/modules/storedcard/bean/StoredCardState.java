/*
 * Constant sets for stored-card fields. Each 0/1 enum pairs an int key with a Chinese label and
 * offers get(int) to map a stored key back to its constant. TYPE holds the single object type.
 * TRANSACTIONTYPE names card transactions by enum constant, each with a description.
 */
package net.taltevan.isone.modules.storedcard.bean;

/**
 * 统一储值卡-enumeration state information
 *
 **/
public class StoredCardState {


    /**
     * 类型
     */
    public static enum TYPE {
        /**
         * The only constant; its name is used as an object type label.
         */
        objType_storedCard
    }

    /**
     * 状态
     */
    public static enum STATE {
        ENABLE(0, "可用"), DISABLE(1, "禁用");

        private STATE(int key, String value) {
            this.key = key;
            this.value = value;
        }

        public int key;

        public String value;

        /**
         * Scans every constant in order and returns the first one whose key matches. For example,
         * get(1) gives DISABLE, while an unknown key such as 2 gives null rather than throwing.
         */
        public static STATE get(int key) {
            STATE[] values = STATE.values();
            for (STATE object : values) {
                if (object.key == key) {
                    return object;
                }
            }
            return null;
        }
    }

    /**
     * 是否激活
     */
    public static enum ACTIVATED {
        NO(0, "未激活"), YES(1, "已激活");

        private ACTIVATED(int key, String value) {
            this.key = key;
            this.value = value;
        }

        public int key;

        public String value;

        /**
         * Maps a stored key back to its constant: get(0) gives NO and get(1) gives YES. Any other
         * key returns null, which callers must handle.
         */
        public static ACTIVATED get(int key) {
            ACTIVATED[] values = ACTIVATED.values();
            for (ACTIVATED object : values) {
                if (object.key == key) {
                    return object;
                }
            }
            return null;
        }
    }

    /**
     * 是否作废
     */
    public static enum INVALID {
        NO(0, "未作废"), YES(1, "已作废");

        private INVALID(int key, String value) {
            this.key = key;
            this.value = value;
        }

        public int key;

        public String value;

        /**
         * The same linear lookup as the other enums, returning null for keys outside 0 and 1.
         */
        public static INVALID get(int key) {
            INVALID[] values = INVALID.values();
            for (INVALID object : values) {
                if (object.key == key) {
                    return object;
                }
            }
            return null;
        }
    }

    /**
     * 是否冻结
     */
    public static enum FROZEN {
        NO(0, "未冻结"), YES(1, "已冻结");

        private FROZEN(int key, String value) {
            this.key = key;
            this.value = value;
        }

        public int key;

        public String value;

        /**
         * The same linear lookup as the other enums, returning null for keys outside 0 and 1.
         */
        public static FROZEN get(int key) {
            FROZEN[] values = FROZEN.values();
            for (FROZEN object : values) {
                if (object.key == key) {
                    return object;
                }
            }
            return null;
        }
    }

    /**
     * 是否分配
     */
    public static enum DISTRIBUTION {
        NO(0, "未分配"), YES(1, "已分配");

        private DISTRIBUTION(int key, String value) {
            this.key = key;
            this.value = value;
        }

        public int key;

        public String value;

        /**
         * The same linear lookup as the other enums, returning null for keys outside 0 and 1.
         */
        public static DISTRIBUTION get(int key) {
            DISTRIBUTION[] values = DISTRIBUTION.values();
            for (DISTRIBUTION object : values) {
                if (object.key == key) {
                    return object;
                }
            }
            return null;
        }
    }

    /**
     * Unlike the other enums these constants carry no numeric key, so lookup goes by constant name
     * through the built-in valueOf, which throws on an unknown name.
     */
    public static enum TRANSACTIONTYPE {
        shopping("下单使用"),
        shoppingRollBack("下单回滚"),
        orderCancel("取消订单退回"),
        orderRefund("退款退还"),
        otherUse("其它"),
        recharge("在线充值"),
        rechargeRollback("充值回滚"),
        makeUpCard("补办卡转余额");


        private TRANSACTIONTYPE(String description) {
            this.description = description;
        }

        public String description;

        public String getDescription() {
            return description;
        }
    }


}
