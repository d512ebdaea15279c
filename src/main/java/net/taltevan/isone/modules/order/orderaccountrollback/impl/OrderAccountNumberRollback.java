/*
 * Builds and updates the JSON record for a rollback of a list of numbers belonging to an order.
 * The needed and done numbers are stored as JSON arrays, each passed through the injected
 * numbersChain filter before storing, and done numbers from repeated saveRollbackResult calls are
 * merged with earlier ones. checkRollbackResult joins both lists with underscores and compares the
 * strings, so it depends on the filter leaving both lists in matching order. numbersChain must be
 * set before buildRollbackInfo or saveRollbackResult is called.
 */
package net.taltevan.isone.modules.order.orderaccountrollback.impl;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.modules.order.Helper;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.orderaccountrollback.INumbersChain;
import net.taltevan.isone.modules.order.orderaccountrollback.IOrderAccountNumberRollback;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class OrderAccountNumberRollback extends OrderAccountRollbackService implements IOrderAccountNumberRollback {

    /**
     * Filter applied to every number list before it is written; TicketIdFilterChain is one
     * implementation, which sorts the list.
     */
    private INumbersChain numbersChain;

    @Override
    public JSONObject buildRollbackInfo(JSONObject jOrder, String reason, String time, List<String> numberList) throws Exception {
        if (numberList == null || numberList.size() == 0) {
            throw new IllegalArgumentException("需要回退的号码列表信息不允许为空。");
        }
        JSONObject jRollbackInfo = new JSONObject();
        jRollbackInfo.put("orderId", OrderUtil.getOrderId(jOrder));
        jRollbackInfo.put("orderAliasCode", OrderUtil.getOrderAliasCode(jOrder));
        jRollbackInfo.put("buyerId", OrderUtil.getBuyerId(jOrder));
        jRollbackInfo.put("buyerName", OrderUtil.getBuyerName(jOrder));
        jRollbackInfo.put("sellerId", OrderUtil.getSellerId(jOrder));
        jRollbackInfo.put("sellerName", OrderUtil.getSellerName(jOrder));
        jRollbackInfo.put("reason", reason);
        // The filter may reorder the caller's list in place, as TicketIdFilterChain does, before
        // it is converted to a JSON array.
        jRollbackInfo.put("needRollbackNumbs", Helper.changeList2JSONArray(numbersChain.filterChain(numberList)));
        jRollbackInfo.put("needRollbackTime", time);
        return jRollbackInfo;
    }

    @Override
    public List<String> getNeedRollbackNumbs(JSONObject jRollback) throws Exception {
        if (jRollback == null) {
            throw new IllegalArgumentException("回退对象不允许为空。");
        }
        JSONArray jRollbackNumbs = jRollback.optJSONArray("needRollbackNumbs");
        // A record without the key yields an empty list rather than null.
        if (jRollbackNumbs == null) {
            return new ArrayList<String>();
        }
        return Helper.changeJSONArray2List(jRollbackNumbs);
    }

    @Override
    public List<String> getHadRollbackNumbs(JSONObject jRollback) throws Exception {
        if (jRollback == null) {
            throw new IllegalArgumentException("回退对象不允许为空。");
        }
        JSONArray jRollbackNumbs = jRollback.optJSONArray("hadRollbackNumbs");
        if (jRollbackNumbs == null) {
            return new ArrayList<String>();
        }
        return Helper.changeJSONArray2List(jRollbackNumbs);
    }

    @Override
    public boolean saveRollbackResult(JSONObject jRollback, String rollbackTime, List<String> numberList) throws Exception {
        if (numberList == null || numberList.size() == 0) {
            throw new IllegalArgumentException("已回退的号码列表信息不允许为空。");
        }
        if (jRollback == null) {
            throw new IllegalArgumentException("回退对象不允许为空。");
        }
        String rollbackId = jRollback.optString("id");
        if (StringUtils.isBlank(rollbackId)) {
            throw new IllegalArgumentException("回退对象的主键不允许为空。");
        }
        // Done numbers accumulate: earlier stored numbers are read back, the new ones appended and
        // the combined list filtered again, e.g. stored [3] plus new [1] becomes [3, 1] before
        // filtering. Duplicates are kept unless the filter removes them.
        JSONArray jOldRollbackNumbs = jRollback.optJSONArray("hadRollbackNumbs");
        if (jOldRollbackNumbs != null && jOldRollbackNumbs.length() > 0) {
            List<String> rollbackNumbList = Helper.changeJSONArray2List(jOldRollbackNumbs);
            rollbackNumbList.addAll(numberList);
            jRollback.put("hadRollbackNumbs", Helper.changeList2JSONArray(numbersChain.filterChain(rollbackNumbList)));
        } else {
            jRollback.put("hadRollbackNumbs", Helper.changeList2JSONArray(numbersChain.filterChain(numberList)));
        }
        jRollback.put("hadRollbackTime", rollbackTime);

        saveRollbackInfo(rollbackId, jRollback);

        return Boolean.TRUE;
    }

    @Override
    public boolean checkRollbackResult(JSONObject jRollback) throws Exception {
        // buildRollbackInfo rejects an empty needed list, so a record with no done numbers
        // normally fails this check. A number saved twice appears twice in the done list and makes
        // the joined strings differ.
        String needRollbackNumbs = Helper.changeList2String(this.getNeedRollbackNumbs(jRollback), "_");
        String hadRollbackNumbs = Helper.changeList2String(this.getHadRollbackNumbs(jRollback), "_");
        if (needRollbackNumbs.equals(hadRollbackNumbs)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    public INumbersChain getNumbersChain() {
        return numbersChain;
    }

    public void setNumbersChain(INumbersChain numbersChain) {
        this.numbersChain = numbersChain;
    }
}
