/*
 * Models an order's status as several independent dimensions, one enum constant per dimension,
 * each backed by its own pair of OrderUtil accessors. Every constant does three jobs: it lists the
 * OrderState values that belong to it, reads the current value from an order JSON, and writes a
 * new value into an order's states JSON. A read passes the whole order through OrderUtil.getStates
 * and then through the dimension's value getter. A write reuses or creates a small state object,
 * puts the target state's name under "state", and passes it to the dimension's setter along with
 * the acting user id. Callers pick the dimension first and then call these methods on it, so the
 * accessors stay out of calling code.
 */
package net.taltevan.isone.modules.order.bean;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.modules.order.OrderUtil;

import org.json.JSONObject;

/**
 * Each constant overrides all four abstract methods below. Adding a dimension means supplying a
 * state list, a description and a getter/setter pair routed to the matching OrderUtil methods. An
 * order can hold a value in every dimension at the same time.
 */
public enum OrderStateType {

    /**
     * The states are listed in the order they are added (p100, p101, p102, p111, p112). The
     * numbers are not contiguous, so code that walks this list must not assume consecutive codes.
     */
    processState() {
        // A new Vector is built on each call, so a caller can change the returned list without
        // affecting later calls or other callers.
        public List<OrderState> getAllOrderStates() throws Exception {
            List<OrderState> orderStates = new Vector<OrderState>();
            orderStates.add(OrderState.p100);
            orderStates.add(OrderState.p101);
            orderStates.add(OrderState.p102);
            orderStates.add(OrderState.p111);
            orderStates.add(OrderState.p112);
            return orderStates;
        }

        public String getDesc() {
            return "处理状态";
        }

        // Reads in two steps. The states section is pulled out of the full order, then the
        // processing value is read from it. This method takes the whole order, while setState
        // below takes the states object directly.
        public OrderState getState(JSONObject jOrder) throws Exception {
            return OrderUtil.getProcessStateValue(OrderUtil.getStates(jOrder));
        }

        // jOrderStates is the states container, not the full order. The existing processing entry
        // is reused when present, so any other keys it holds survive the update.
        public void setState(JSONObject jOrderStates, OrderState toState, String userId) throws Exception {
            JSONObject jState = OrderUtil.getProcessState(jOrderStates);
            // When the order has no processing entry yet, a fresh object is created, so the first
            // write works on an order that has never had this state set.
            if (jState == null) {
                jState = new JSONObject();
            }
            // Stores the enum constant's name rather than an object or code. For example, moving
            // to OrderState.p112 writes "p112" under "state".
            jState.put("state", toState.name());
            OrderUtil.setProcessState(jOrderStates, jState, userId);
        }
    },

    /**
     * Payment dimension with four states, p200 through p203. It reads and writes with the same
     * reuse-or-create pattern as processState, through the pay-specific OrderUtil accessors.
     */
    payState() {
        public List<OrderState> getAllOrderStates() throws Exception {
            List<OrderState> orderStates = new Vector<OrderState>();
            orderStates.add(OrderState.p200);
            orderStates.add(OrderState.p201);
            orderStates.add(OrderState.p202);
            orderStates.add(OrderState.p203);
            return orderStates;
        }

        public String getDesc() {
            return "支付状态";
        }

        public OrderState getState(JSONObject jOrder) throws Exception {
            return OrderUtil.getPayStateValue(OrderUtil.getStates(jOrder));
        }

        public void setState(JSONObject jOrderStates, OrderState toState, String userId) throws Exception {
            // If the payment entry is null, a new object carrying only the "state" key is passed
            // to setPayState.
            JSONObject jState = OrderUtil.getPayState(jOrderStates);
            if (jState == null) {
                jState = new JSONObject();
            }
            jState.put("state", toState.name());
            OrderUtil.setPayState(jOrderStates, jState, userId);
        }
    },

    /**
     * Refund dimension for p300 to p303. Its description string is identical to pkRefundState's,
     * so getDesc alone cannot tell the two apart.
     */
    refundState() {
        public List<OrderState> getAllOrderStates() throws Exception {
            List<OrderState> orderStates = new Vector<OrderState>();
            orderStates.add(OrderState.p300);
            orderStates.add(OrderState.p301);
            orderStates.add(OrderState.p302);
            orderStates.add(OrderState.p303);
            return orderStates;
        }

        public String getDesc() {
            return "退款状态";
        }

        public OrderState getState(JSONObject jOrder) throws Exception {
            return OrderUtil.getRefundStateValue(OrderUtil.getStates(jOrder));
        }

        public void setState(JSONObject jOrderStates, OrderState toState, String userId) throws Exception {
            JSONObject jState = OrderUtil.getRefundState(jOrderStates);
            if (jState == null) {
                jState = new JSONObject();
            }
            jState.put("state", toState.name());
            OrderUtil.setRefundState(jOrderStates, jState, userId);
        }
    },

    /**
     * Approval dimension with three states, a100, a101 and a102. Its methods are declared in a
     * different order from the constants above, which has no effect on behaviour.
     */
    approvalState() {

        public List<OrderState> getAllOrderStates() throws Exception {
            List<OrderState> orderStates = new Vector<OrderState>();
            orderStates.add(OrderState.a100);
            orderStates.add(OrderState.a101);
            orderStates.add(OrderState.a102);
            return orderStates;
        }

        public OrderState getState(JSONObject jOrder) throws Exception {
            return OrderUtil.getApprovalStateValue(OrderUtil.getStates(jOrder));
        }

        public void setState(JSONObject jOrderStates, OrderState toState, String userId) throws Exception {
            JSONObject jState = OrderUtil.getApprovalState(jOrderStates);
            if (jState == null) {
                jState = new JSONObject();
            }
            // As in the other dimensions, only "state" is written here. The userId goes to
            // setApprovalState, which decides what to do with it.
            jState.put("state", toState.name());
            OrderUtil.setApprovalState(jOrderStates, jState, userId);
        }

        public String getDesc() {
            return "审批状态";
        }
    },

    /**
     * Account dimension covering ac100 through ac104, five states in all, read and written through
     * the account accessors in OrderUtil.
     */
    accountState() {
        public List<OrderState> getAllOrderStates() throws Exception {
            List<OrderState> orderStates = new Vector<OrderState>();
            orderStates.add(OrderState.ac100);
            orderStates.add(OrderState.ac101);
            orderStates.add(OrderState.ac102);
            orderStates.add(OrderState.ac103);
            orderStates.add(OrderState.ac104);
            return orderStates;
        }

        public OrderState getState(JSONObject jOrder) throws Exception {
            return OrderUtil.getAccountStateValue(OrderUtil.getStates(jOrder));
        }

        public void setState(JSONObject jOrderStates, OrderState toState, String userId) throws Exception {
            JSONObject jState = OrderUtil.getAccountState(jOrderStates);
            if (jState == null) {
                jState = new JSONObject();
            }
            jState.put("state", toState.name());
            OrderUtil.setAccountState(jOrderStates, jState, userId);
        }

        public String getDesc() {
            return "对账状态";
        }
    },

    /**
     * Processing dimension for the pk family, separate from processState. It returns the same
     * description text as processState, but its values are pkp100, pkp101, pkp110 and pkp111,
     * which are read and stored through the PK-specific accessors.
     */
    pkProcessState() {
        public List<OrderState> getAllOrderStates() throws Exception {
            List<OrderState> orderStates = new Vector<OrderState>();
            orderStates.add(OrderState.pkp100);
            orderStates.add(OrderState.pkp101);
            orderStates.add(OrderState.pkp110);
            orderStates.add(OrderState.pkp111);
            return orderStates;
        }

        public String getDesc() {
            return "处理状态";
        }

        public OrderState getState(JSONObject jOrder) throws Exception {
            return OrderUtil.getPKProcessStateValue(OrderUtil.getStates(jOrder));
        }

        public void setState(JSONObject jOrderStates, OrderState toState, String userId) throws Exception {
            JSONObject jState = OrderUtil.getPKProcessState(jOrderStates);
            if (jState == null) {
                jState = new JSONObject();
            }
            jState.put("state", toState.name());
            OrderUtil.setPKProcessState(jOrderStates, jState, userId);
        }
    },

    /**
     * Shipping dimension with eight states, pks100 to pks107, added in ascending order.
     */
    pkShipState() {
        public List<OrderState> getAllOrderStates() throws Exception {
            List<OrderState> orderStates = new Vector<OrderState>();
            orderStates.add(OrderState.pks100);
            orderStates.add(OrderState.pks101);
            orderStates.add(OrderState.pks102);
            orderStates.add(OrderState.pks103);
            orderStates.add(OrderState.pks104);
            orderStates.add(OrderState.pks105);
            orderStates.add(OrderState.pks106);

            orderStates.add(OrderState.pks107);
            return orderStates;
        }

        public String getDesc() {
            return "配送状态";
        }

        public OrderState getState(JSONObject jOrder) throws Exception {
            return OrderUtil.getPKShipStateValue(OrderUtil.getStates(jOrder));
        }

        public void setState(JSONObject jOrderStates, OrderState toState, String userId) throws Exception {
            // Reuses the existing shipping entry when there is one. Otherwise a new object is
            // created before the name is written and passed to setPKShipState.
            JSONObject jState = OrderUtil.getPKShipState(jOrderStates);
            if (jState == null) {
                jState = new JSONObject();
            }
            jState.put("state", toState.name());
            OrderUtil.setPKShipState(jOrderStates, jState, userId);
        }
    },
    /**
     * Collection dimension for the pk family, with three states from pkc100 to pkc102.
     */
    pkCollectState() {
        public List<OrderState> getAllOrderStates() throws Exception {
            List<OrderState> orderStates = new Vector<OrderState>();
            orderStates.add(OrderState.pkc100);
            orderStates.add(OrderState.pkc101);
            orderStates.add(OrderState.pkc102);
            return orderStates;
        }

        public String getDesc() {
            return "收款状态";
        }

        public OrderState getState(JSONObject jOrder) throws Exception {
            return OrderUtil.getPKCollectStateValue(OrderUtil.getStates(jOrder));
        }

        public void setState(JSONObject jOrderStates, OrderState toState, String userId) throws Exception {
            JSONObject jState = OrderUtil.getPKCollectState(jOrderStates);
            if (jState == null) {
                jState = new JSONObject();
            }
            jState.put("state", toState.name());
            OrderUtil.setPKCollectState(jOrderStates, jState, userId);
        }
    },

    /**
     * Refund dimension for the pk family, pkr100 to pkr103. It is kept apart from refundState
     * because it uses the getPKRefundState and setPKRefundState accessors.
     */
    pkRefundState() {
        public List<OrderState> getAllOrderStates() throws Exception {
            List<OrderState> orderStates = new Vector<OrderState>();
            orderStates.add(OrderState.pkr100);
            orderStates.add(OrderState.pkr101);
            orderStates.add(OrderState.pkr102);
            orderStates.add(OrderState.pkr103);
            return orderStates;
        }

        public String getDesc() {
            return "退款状态";
        }

        public OrderState getState(JSONObject jOrder) throws Exception {
            return OrderUtil.getPKRefundStateValue(OrderUtil.getStates(jOrder));
        }

        public void setState(JSONObject jOrderStates, OrderState toState, String userId) throws Exception {
            JSONObject jState = OrderUtil.getPKRefundState(jOrderStates);
            if (jState == null) {
                jState = new JSONObject();
            }
            jState.put("state", toState.name());
            OrderUtil.setPKRefundState(jOrderStates, jState, userId);
        }
    },
    /**
     * After-service dimension. Its list starts with OrderState.p1, whose prefix differs from the
     * other two entries, pref100 and pref101, so membership cannot be inferred from the name
     * prefix.
     */
    afterServiceState() {
        public List<OrderState> getAllOrderStates() throws Exception {
            List<OrderState> orderStates = new Vector<OrderState>();
            orderStates.add(OrderState.p1);
            orderStates.add(OrderState.pref100);
            orderStates.add(OrderState.pref101);
            return orderStates;
        }

        public String getDesc() {
            return "售后状态";
        }
        public OrderState getState(JSONObject jOrder) throws Exception {
            return OrderUtil.getAfterServiceStateValue(OrderUtil.getStates(jOrder));
        }

        public void setState(JSONObject jOrderStates, OrderState toState, String userId) throws Exception {
            // Like every setState here, a missing after-service entry is replaced by a new object
            // before the name is written, so a null entry never reaches setAfterServiceState.
            JSONObject jState = OrderUtil.getAfterServiceState(jOrderStates);
            if (jState == null) {
                jState = new JSONObject();
            }
            jState.put("state", toState.name());
            OrderUtil.setAfterServiceState(jOrderStates, jState, userId);
        }
    },
    /**
     * Smallest dimension, with only two states, br100 and br101.
     */
    buyerReviewState() {//买家评论状态
        public List<OrderState> getAllOrderStates() throws Exception {
            List<OrderState> orderStates = new Vector<OrderState>();
            orderStates.add(OrderState.br100);
            orderStates.add(OrderState.br101);
            return orderStates;
        }

        public OrderState getState(JSONObject jOrder) throws Exception {
            return OrderUtil.getBuyerReviewStateValue(OrderUtil.getStates(jOrder));
        }

        public void setState(JSONObject jOrderStates, OrderState toState, String userId) throws Exception {
            JSONObject jState = OrderUtil.getBuyerReviewState(jOrderStates);
            if (jState == null) {
                jState = new JSONObject();
            }
            jState.put("state", toState.name());
            OrderUtil.setBuyerReviewState(jOrderStates, jState, userId);
        }

        public String getDesc() {
            return "买家评论状态";
        }
    };

    /**
     * Returns the OrderState values that belong to this dimension, in the order each constant adds
     * them.
     */
    public abstract List<OrderState> getAllOrderStates() throws Exception;

    /**
     * Takes the full order JSON and returns the value this dimension currently holds, as resolved
     * by the matching OrderUtil value getter.
     */
    public abstract OrderState getState(JSONObject jOrder) throws Exception;

    /**
     * Takes the states container (not the full order), records toState's name under "state" and
     * forwards userId to the dimension's OrderUtil setter.
     */
    public abstract void setState(JSONObject jOrderStates, OrderState toState, String userId) throws Exception;

    /**
     * Human-readable label for the dimension. Labels are not unique: processState and
     * pkProcessState share one, as do refundState and pkRefundState.
     */
    public abstract String getDesc();
}
