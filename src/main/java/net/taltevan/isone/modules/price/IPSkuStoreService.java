/*
 * Contract for SKU store records held as JSON: created from a context object with a SKU id and
 * product id, and listed per SKU as a sort list, a size, or a page of range records starting at
 * startPos.
 */
package net.taltevan.isone.modules.price;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

public interface IPSkuStoreService {

    // 新增
    String addSkuStore(JSONObject scpContext, String skuid, String productId) throws Exception;

    // 编辑
    boolean updateSkuStore(JSONObject scpContext) throws Exception;

    // 查看一条信息
    JSONObject getSkuStore(String id) throws Exception;

    // 删除
    boolean deleteSkuStore(String id) throws Exception;

    // 取得SkuStore List
    ISortList getSkuStoreList(String skuId) throws Exception;

    // 取得SkuStore总数
    long getSkuStoreListSize(String skuId) throws Exception;

    List<JSONObject> getSkuStores(String skuId, int startPos, int range) throws Exception;

}
