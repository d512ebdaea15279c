/*
 * Declares standard product handling that mirrors IProductService: add, update and delete,
 * overloaded getters, a checkout/checkin cycle, sorted lists by merchant and column id, positions
 * and an indexing queue. All ids here are standard product ids.
 */
package net.taltevan.isone.modules.product;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

public interface IStandardProductService {
    /**
     * Unlike IProductService.addProduct, this also takes a remark.
     */
    public String addStandardProduct(JSONObject jproduct, String merchantId, String userId, String operation, String remark)
            throws Exception;

    public void deleteStandardProduct(String standardProductId, String merchantId, String userId, String remark)
            throws Exception;

    /**
     * The update takes no merchantId and no operation.
     */
    public void updateStandardProduct(String standardProductId, JSONObject content, String userId) throws Exception;

    public JSONObject getStandardProduct(String standardProductId) throws Exception;

    public JSONObject getStandardProduct(String standardProductId, boolean ignoreOfferStatus) throws Exception;

    public JSONObject getStandardProduct(String standardProductId, String userId) throws Exception;

    public boolean checkout(String standardProductId, String userId, String remarks) throws Exception;

    public boolean checkin(String standardProductId, String userId) throws Exception;

    public boolean isCheckedOut(String standardProductId) throws Exception;

    public JSONObject getCheckoutCopy(String standardProductId) throws Exception;

    /**
     * Batch read of checkout or head copies for many ids in one call.
     */
    public List<JSONObject> getCheckoutOrHeadCopies(List<String> standardProductIds) throws Exception;

    public ISortList getList(String merchantId, String columnId) throws Exception;

    public void updatePos(String standardProductId, int position, String merchantId, String columnId) throws Exception;

    /**
     * Unlike IProductService.getAllVersions, this one also takes merchantId, columnId and userId.
     */
    public ISortList getAllVersions(String productIdWithoutVersion, String merchantId, String columnId, String userId) throws Exception;

    public void addIndexingQue(String standardProductId) throws Exception;
}
