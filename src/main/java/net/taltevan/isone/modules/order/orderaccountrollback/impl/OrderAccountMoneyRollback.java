/*
 * Builds and updates the JSON record for a money rollback of an order, storing amounts as long
 * values and the discount as a string. A caller builds the record with buildRollbackInfo and
 * registers it through the inherited addRollbackInfo, which assigns its id. Later,
 * saveRollbackResult records the amount actually rolled back, and checkRollbackResult compares the
 * needed and done amounts. Persistence goes through the inherited saveRollbackInfo, keyed by the
 * record's id field.
 */
package net.taltevan.isone.modules.order.orderaccountrollback.impl;

import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.orderaccountrollback.IOrderAccountMoneyRollback;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class OrderAccountMoneyRollback extends OrderAccountRollbackService implements IOrderAccountMoneyRollback {

    @Override
    public JSONObject buildRollbackInfo(JSONObject jOrder, String reason, String time, long moneyPrice, String discountRate) throws Exception {
        JSONObject jRollbackInfo = new JSONObject();
        jRollbackInfo.put("orderId", OrderUtil.getOrderId(jOrder));
        jRollbackInfo.put("orderAliasCode", OrderUtil.getOrderAliasCode(jOrder));
        jRollbackInfo.put("buyerId", OrderUtil.getBuyerId(jOrder));
        jRollbackInfo.put("buyerName", OrderUtil.getBuyerName(jOrder));
        jRollbackInfo.put("sellerId", OrderUtil.getSellerId(jOrder));
        jRollbackInfo.put("sellerName", OrderUtil.getSellerName(jOrder));
        jRollbackInfo.put("reason", reason);
        jRollbackInfo.put("needRollbackPrice", moneyPrice);
        // A null discount is stored as an empty string rather than put as null, which would leave
        // the key out of the record.
        jRollbackInfo.put("needRollbackDiscount", discountRate == null ? "" : discountRate);
        jRollbackInfo.put("needRollbackTime", time);
        return jRollbackInfo;
    }

    @Override
    public long getNeedRollbackPrice(JSONObject jRollback) throws Exception {
        if (jRollback == null) {
            throw new IllegalArgumentException("回退对象不允许为空。");
        }
        // optLong yields 0 when the key is absent, so a record without a needed amount reads as 0.
        return jRollback.optLong("needRollbackPrice");
    }

    @Override
    public String getNeedRollbackDiscount(JSONObject jRollback) throws Exception {
        if (jRollback == null) {
            throw new IllegalArgumentException("回退对象不允许为空。");
        }
        return jRollback.optString("needRollbackDiscount");
    }

    @Override
    public long getHadRollbackPrice(JSONObject jRollback) throws Exception {
        if (jRollback == null) {
            throw new IllegalArgumentException("回退对象不允许为空。");
        }
        // Returns 0 until saveRollbackResult has stored a done amount.
        return jRollback.optLong("hadRollbackPrice");
    }

    @Override
    public boolean saveRollbackResult(JSONObject jRollback, String rollbackTime, long rollbackMoneyPrice) throws Exception {
        if (jRollback == null) {
            throw new IllegalArgumentException("回退对象不允许为空。");
        }
        // The id is the key assigned by addRollbackInfo, so a record that was never added has none
        // and saving is refused.
        String rollbackId = jRollback.optString("id");
        if (StringUtils.isBlank(rollbackId)) {
            throw new IllegalArgumentException("回退对象的主键不允许为空。");
        }

        // The done amount replaces any earlier value rather than adding to it, so each call must
        // pass the full amount rolled back so far for checkRollbackResult to match.
        jRollback.put("hadRollbackPrice", rollbackMoneyPrice);

        jRollback.put("hadRollbackTime", rollbackTime);

        saveRollbackInfo(rollbackId, jRollback);

        return Boolean.TRUE;
    }

    @Override
    public boolean checkRollbackResult(JSONObject jRollback) throws Exception {
        long needRollbackPrice = getNeedRollbackPrice(jRollback);
        long hadRollbackPrice = getHadRollbackPrice(jRollback);
        // Exact equality: needed 500 and done 500 passes. Done 300 fails, as does a record with no
        // done amount (read as 0), unless the needed amount is also 0.
        if (needRollbackPrice == hadRollbackPrice) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
}
