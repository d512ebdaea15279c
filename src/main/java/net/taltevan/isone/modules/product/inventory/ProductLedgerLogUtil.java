/*
 * Writes and reads the per-order stock ledger kept by productLedgerLogService. addLedgerLog saves
 * a new open entry when an order freezes or releases stock. finishLedgerLog closes an entry by
 * setting isOver to "Y" and saving it again through the same addLog call. getOrderFreezeLog and
 * isNewLedgerLog look up an order's entries by orderAliasCode. Entries stay open (isOver "N")
 * until finishLedgerLog is called on them.
 */
package net.taltevan.isone.modules.product.inventory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.price.SkuUtil;
import net.taltevan.pigeon.list.ISortList;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class ProductLedgerLogUtil {

    /**
     * 将Sku的最新库存信息添加到ledgerlog中
     *
     * @param productId
     * @param skuId
     * @param amount    每次冻结占用的库存数量
     * @param type      类型  freeze-锁定库存 release-释放库存
     * @throws Exception
     */
    public static void addLedgerLog(String productId, String skuId, int amount, String type, String orderAliasCode) throws Exception {
        // The sellable count is read after the stock change, so afterAmount is taken directly and
        // beforeAmount is worked back from it.
        JSONObject jSku = SkuUtil.getSkuById(productId, skuId);
        long afterAmount = IsoneModulesEngine.pskuService.getSellableCount(productId, jSku);
        JSONObject jLog = new JSONObject();
        // The sign of the caller's amount is dropped, so only type decides the direction of the
        // before/after arithmetic.
        amount = Math.abs(amount);

        jLog.put("productId", productId);
        jLog.put("skuId", skuId);
        // A release raised the stock, so before = after - amount; any other type is treated as a
        // freeze, so before = after + amount. For example, with after 8 and amount 3, a freeze
        // gives before 11 and a release gives before 5.
        jLog.put("beforeAmount", "release".equals(type) ? (afterAmount - amount) : (afterAmount + amount));
        jLog.put("afterAmount", afterAmount);
        jLog.put("amount", amount);
        jLog.put("type", type);
        jLog.put("isNew", "Y");
        jLog.put("isOver", "N");    //是否结束
        jLog.put("orderAliasCode", orderAliasCode);
        jLog.put("createTime", String.valueOf(System.currentTimeMillis()));
        IsoneModulesEngine.productLedgerLogService.addLog(jLog);
    }

    /**
     * 结束某条记录
     *
     * @param jLog
     * @throws Exception
     */
    public static void finishLedgerLog(JSONObject jLog) throws Exception {
        // A null entry is ignored, so callers can pass a lookup result straight in without
        // checking it.
        if (jLog == null) {
            return;
        }

        jLog.put("isOver", "Y");
        jLog.put("releaseTime", String.valueOf(System.currentTimeMillis()));
        // The same object is saved again with its existing fields plus isOver and releaseTime.
        IsoneModulesEngine.productLedgerLogService.addLog(jLog);
    }

    /**
     * 对多规格的商品获得相应的对应sku库存最后一条的ledger信息
     *
     * @param orderAliasCode
     * @return
     * @throws Exception
     */
    public static Map<String, JSONObject> getOrderFreezeLog(String orderAliasCode) throws Exception {
        // A blank order code returns null rather than an empty map, so callers must handle both
        // cases.
        if (StringUtils.isBlank(orderAliasCode)) {
            return null;
        }

        Map<String, JSONObject> result = new HashMap<String, JSONObject>();
        ISortList sortList = IsoneModulesEngine.productLedgerLogService.getLogListByOrderAliasCode(orderAliasCode);

        if (sortList.getSize() == 0) {
            return result;
        }
        List<String> ids = Util.getIds(sortList.getRange(0, -1));
        List<JSONObject> list = IsoneModulesEngine.productLedgerLogService.getListDataByIds(ids, false);

        for (JSONObject obj : list) {
            String skuId = obj.optString("skuId");
            String productId = obj.optString("productId");
            // The key joins product and SKU with a pipe; for example, product "p1" and SKU "s1"
            // give "p1|s1".
            String key = productId + "|" + skuId;

            String isOver = obj.optString("isOver");
            // Closed entries are left out, so the map holds only stock still frozen for the order.
            if ("Y".equals(isOver)) {
                continue;
            }

            // If several open entries share a key, the one later in the list replaces the earlier
            // one.
            result.put(key, obj);
        }

        return result;
    }

    /**
     * 判断这个订单是否是产生了新纪录
     *
     * @param orderAliasCode
     * @return
     * @throws Exception
     */
    public static boolean isNewLedgerLog(String orderAliasCode) throws Exception {
        if (StringUtils.isBlank(orderAliasCode)) {
            // A blank order code counts as not new; an order with no entries at all counts as new.
            return Boolean.FALSE;
        }
        Map<String, JSONObject> result = new HashMap<String, JSONObject>();
        ISortList sortList = IsoneModulesEngine.productLedgerLogService.getLogListByOrderAliasCode(orderAliasCode);

        if (sortList.getSize() == 0) {
            return Boolean.TRUE;
        }

        // Only the start of the list is loaded, and the decision rests on the isNew flag of the
        // first entry returned.
        List<String> ids = Util.getIds(sortList.getRange(0, 1));
        List<JSONObject> list = IsoneModulesEngine.productLedgerLogService.getListDataByIds(ids, false);

        if (list.size() > 0) {
            JSONObject jLog = list.get(0);
            String isNew = jLog.optString("isNew");

            return "Y".equals(isNew);
        }

        // If the ids resolve to no stored data, the order is treated as new.
        return Boolean.TRUE;
    }
}
