/*
 * Hands out key numbers for an order being updated, inside a pigeon lock named by the order alias
 * plus the suffix. It reads the unused keys stored as a JSON array under that same name. If none
 * are stored or too few remain, it rebuilds the unused set from the full key list minus the keys
 * the order's pay records already carry. The first requestSize keys are returned and the rest are
 * written back, so the next call picks up after them. If too few keys remain even after
 * rebuilding, it throws before anything is saved.
 */
package net.taltevan.isone.modules.order.payreckeypolicy.impl;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.Helper;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.payreckeypolicy.IPayRecKeyGeneratorPolicy;
import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 更新订单时使用的流水号的策略
 */
public class PayRecKeyGeneratorByUpdateOrderImpl implements IPayRecKeyGeneratorPolicy {

    /**
     * Appended to the order alias code to form both the lock name and the stored content key; for
     * example, alias AB100 gives AB100_pr_key_suf.
     */
    public static final String PAY_REC_KEY_SUFFIX = "_pr_key_suf";

    @Override
    public List<String> getKeyNumbers(JSONObject jOrder, int requestSize) throws Exception {

        List<String> requestKeyNumbList = null;
        String orderAliasCode = OrderUtil.getOrderAliasCode(jOrder);
        String orderPayRecNumbKey = getPayRecKey(orderAliasCode);
        //使用 pigeon 锁，防并发
        IPigeonEngine pigeonEngine = IsoneOrderEngine.orderService.getPigeon();
        try {
            // The read, the split and the save all happen between Lock and Unlock on the same key.
            pigeonEngine.getLock().Lock(orderPayRecNumbKey);
            //得到未使用的流水号列表
            List<String> allUnUseKeyNumbList = getUnUseNumberList(jOrder, orderPayRecNumbKey, requestSize);
            //得到所需的流水号列表
            requestKeyNumbList = allUnUseKeyNumbList.subList(0, requestSize);
            //得到新的未使用的流水号列表
            List<String> leftUnUseKeyNumbList = allUnUseKeyNumbList.subList(requestSize, allUnUseKeyNumbList.size());
            //把新的未使用的流水号列表保存到DBFlex
            saveUnUseKeyNumbs(jOrder, leftUnUseKeyNumbList);
        } finally {
            try {
                // Unlock failures are printed and swallowed, so they never replace the result or
                // an exception thrown from the try block.
                pigeonEngine.getLock().Unlock(orderPayRecNumbKey);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return requestKeyNumbList;
    }

    private String getPayRecKey(String aliasCode) {
        return aliasCode + PAY_REC_KEY_SUFFIX;
    }

    //从DBFlex中读取未使用的流水号列表
    private List<String> getUnUseKeyNumbsByDB(String orderPayRecNumbKey) throws Exception {

        // Blank content, whether null, empty or whitespace, returns null, which makes
        // getUnUseNumberList fall back to rebuilding the list from the order.
        String sKeyNumbers = IsoneOrderEngine.orderService.getPigeon().getFlexObjectFactory().getContent(orderPayRecNumbKey);
        if (StringUtils.isBlank(sKeyNumbers)) {
            return null;
        }
        JSONArray jKeyNumbsArray = new JSONArray(sKeyNumbers);
        return Helper.changeJSONArray2List(jKeyNumbsArray);
    }

    //通过订单的已使用序列号列表得到未使用的序列号列表
    private List<String> getUnUserKeyNumbsByOwnOrder(JSONObject jOrder) throws Exception {
        // Each used number is removed from the full key list; used numbers that are not in the
        // list are ignored, and remove drops only the first match.
        List<String> allNumberList = KeyNumberInfo.getAllKeyNumbers();
        List<String> usedNumberList = getUsedNumbers(jOrder);
        for (String keyNumber : usedNumberList) {
            if (allNumberList.contains(keyNumber)) {
                allNumberList.remove(keyNumber);
            }
        }
        return allNumberList;
    }

    private List<String> getUnUseNumberList(JSONObject jOrder, String orderPayRecNumKey, int requestSize) throws Exception {

        //从DBFlex中读取未使用的流水号列表
        List<String> unUseKeyNumbers = getUnUseKeyNumbsByDB(orderPayRecNumKey);

        // The stored list is kept only if it covers the whole request. Otherwise, for example with
        // 2 stored keys and a request for 3, the order-based list replaces it entirely instead of
        // being added to it.
        if (unUseKeyNumbers == null || unUseKeyNumbers.size() < requestSize) {
            //通过订单的已使用序列号列表得到未使用的序列号列表
            unUseKeyNumbers = getUnUserKeyNumbsByOwnOrder(jOrder);
            if (unUseKeyNumbers == null || unUseKeyNumbers.size() < requestSize) {
                throw new Exception("当前订单无法申请到可以应用的序列号。");
            }

        }
        return unUseKeyNumbers;
    }


    /**
     * Returns the key suffixes already used by the order's pay records; a null or empty pay record
     * object yields an empty list.
     */
    private List<String> getUsedNumbers(JSONObject jOrder) throws Exception {

        List<String> usedNumbers = new ArrayList<String>();
        JSONObject jPayRecsInfo = OrderUtil.getPayRecsInfo(jOrder);
        if (jPayRecsInfo == null ||
                jPayRecsInfo.length() == 0) {
            return usedNumbers;
        }

        String orderAliasCode = OrderUtil.getOrderAliasCode(jOrder);
        //去掉前两位后作为支付流水号的前缀
        orderAliasCode = orderAliasCode.substring(2, orderAliasCode.length());
        JSONArray jPayRecIdArray = jPayRecsInfo.names();
        String payRecId = null;
        for (int i = 0, length = jPayRecIdArray.length(); i < length; i++) {
            payRecId = jPayRecIdArray.optString(i);
            if (StringUtils.isBlank(payRecId)) {
                continue;
            }

            // Pay record ids are the names of the pay record object. For example, alias XY7781
            // gives prefix 7781, so id 778105 yields used number 05; ids with any other prefix are
            // skipped.
            if (payRecId.startsWith(orderAliasCode)) {
                usedNumbers.add(payRecId.substring(orderAliasCode.length(), payRecId.length()));
            }
        }

        return usedNumbers;
    }

    /**
     * Overwrites the stored list with the leftover keys, writing an empty JSON array when the
     * request used them all; the alias is read again from the order, so the key matches the one
     * used for the lock.
     */
    private void saveUnUseKeyNumbs(JSONObject jOrder, List<String> leftUnUseKeyNumbList) throws Exception {
        String orderAliasCode = OrderUtil.getOrderAliasCode(jOrder);
        IsoneOrderEngine.orderService.getPigeon().getFlexObjectFactory().saveContent(
                getPayRecKey(orderAliasCode),
                Helper.changeList2JSONArray(leftUnUseKeyNumbList).toString()
        );
    }
}
