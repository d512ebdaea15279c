/*
 * Creates, stores and updates user-to-product appraisals, together with follow-up appraisals and
 * replies, all kept as JSON documents. Each write method checks its input and loads or builds the
 * appraisal JSON. It saves the result through `pigeon`'s flex object factory under the appraisal
 * id, then queues the top-level appraisal id for indexing. Ids come from `getAppraiseId`, so an
 * order item, or a user and product pair, maps to exactly one appraisal key. Every public
 * operation answers with a JSON result: "state" "0" on success, a numbered code with a message on
 * rejection, or "error" with the exception message. The order-based add, reply and certify methods
 * hold a lock on the id until their `finally` block.
 */
package net.taltevan.isone.modules.credit.appraise.impl;

import net.taltevan.isone.commons.TextUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.credit.AppraiseUtil;
import net.taltevan.isone.modules.credit.CreditConstants;
import net.taltevan.isone.modules.credit.appraise.IProductAppraiseService;
import net.taltevan.isone.modules.credit.appraise.ReplyAppraiseUtil;
import net.taltevan.isone.modules.credit.appraise.events.ProductAppraiseEventHelper;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NormalProductAppraiseService extends AbstractAppraiseService implements IProductAppraiseService {
    /**
     * Adds an appraisal that is not tied to an order. It checks the star, then the product, then
     * the user, and returns codes 1, 6 or 7 before anything is stored. The id comes from product
     * and user, so it is one per user per product: product p1 and user u1 give
     * "appr_u2p_orderId_0_p1_skuId_0_u1". Unlike the order-based overload, this method takes no
     * lock and does not look for an existing appraisal under that id.
     */
    @Override
    public JSONObject addAppraise(String userId, String productId, JSONObject jTempAppraiseInfo) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            if (!checkAppraiseContent(jTempAppraiseInfo)) { // 检查评论的内容是否合法
                jResult.put("state", "1");
                jResult.put("msg", "评价的信息不合法，操作终止");
                return jResult;
            }

            JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
            if (jProduct == null) {
                jResult.put("state", "6");
                jResult.put("msg", "评价商品不存在，操作终止");
                return jResult;
            }
            // The seller is taken from the product's merchant rather than from an order, because
            // no order exists on this path.
            String sellerId = ProductValueUtil.getMerchantId(jProduct);

            JSONObject jUser = IsoneModulesEngine.userService.getUser(userId);
            if (jUser == null) {
                jResult.put("state", "7");
                jResult.put("msg", "会员不存在，操作终止");
                return jResult;
            }

            // The creation time here is always the current time; a "createTime" in the input is
            // not consulted, unlike the order-based overload.
            long curTime = System.currentTimeMillis();

            JSONObject jAppraise = new JSONObject();
            String apprId = getAppraiseId(productId, userId);
            jAppraise.put("id", apprId);
            AppraiseUtil.setAppraiseType(jAppraise, "U2P");
            jAppraise.put("merchantId", sellerId);
            jAppraise.put("createUserId", userId);
            jAppraise.put("createTime", String.valueOf(curTime)); // 使用系统当前时间
            jAppraise.put("process", false);
            jAppraise.put("appraiseObjId", productId);

            // This fills "appraiseInfo", "hasPic", "isEffect" and "isScore". It reads the same
            // "star" that `checkAppraiseContent` accepted above.
            setAppraiseInfo(jAppraise, jTempAppraiseInfo);

            // The whole appraisal is persisted as one JSON string keyed by `apprId`.
            pigeon.getFlexObjectFactory().saveContent(apprId, jAppraise.toString());

            // The appraisal is registered twice: once in the shared "u2p_all" list and once in a
            // list keyed by the product id.
            addAppraise2List("u2p_all", jAppraise);
            addAppraise2List(productId, jAppraise);

            // The after-add event and the indexing queue are both given only the id, and both run
            // after the save.
            ProductAppraiseEventHelper.addProductAppraiseAfterEvent(apprId);

            addIndexingQue(apprId);

            jResult.put("state", "0");
            jResult.put("id", apprId);

        } catch (Exception e) {
            // Any exception in the steps above becomes state "error", so callers get a result
            // object rather than a thrown exception from this block.
            e.printStackTrace();
            jResult.put("state", "error");
            jResult.put("msg", "系统异常：" + e.getMessage());
        }
        return jResult;
    }

    /**
     * Adds an appraisal for one order item. The lock id is the same string as the appraisal id
     * built below, so concurrent calls for the same order, product and sku run one at a time
     * around the duplicate check and the save. Rejection codes: 1 invalid content, 2 no order, 3
     * item not in order, 4 not the buyer, 5 already appraised, 6 no seller, 7 no buyer.
     */
    @Override
    public JSONObject addAppraise(String orderId, String userId, String productId, String skuId, JSONObject jTempAppraiseInfo) throws Exception {
        JSONObject jResult = new JSONObject();
        String lockId = getAppraiseId(orderId, productId, skuId);
        lock.Lock(lockId);
        try {
            if (!checkAppraiseContent(jTempAppraiseInfo)) { // 检查评论的内容是否合法
                jResult.put("state", "1");
                jResult.put("msg", "评价的信息不合法，操作终止");
                return jResult;
            }
            JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
            if (jOrder == null) {
                jResult.put("state", "2");
                jResult.put("msg", "订单不存在，操作终止");
                return jResult;
            }

            JSONObject jOrderItem = getOrderItem(jOrder, productId, skuId);
            if (jOrderItem == null) {
                jResult.put("state", "3");
                jResult.put("msg", "订单不存在评价的商品，操作终止");
                return jResult;
            }

            String buyerId = OrderUtil.getBuyerId(jOrder);
            // A null `userId` skips the buyer check. The stored author is always the order's
            // buyer, never the caller's `userId`.
            if (userId != null) {
                if (!buyerId.equals(userId)) {
                    jResult.put("state", "4");
                    jResult.put("msg", "当前评论人不是订单的买家，无权评论");
                    return jResult;
                }
            }
            String apprId = getAppraiseId(orderId, productId, skuId);
            // An appraisal already stored under this order item's id blocks a second one with
            // state 5.
            JSONObject jAppraise = getAppraise(apprId);
            if (jAppraise != null) {
                jResult.put("state", "5");
                jResult.put("msg", "该商品已经评价过，不能重复评论");
                return jResult;
            }
            String sellerId = OrderUtil.getSellerId(jOrder);
            JSONObject jSeller = IsoneModulesEngine.merchantService.getMerchant(sellerId);
            if (jSeller == null) {
                jResult.put("state", "6");
                jResult.put("msg", "商家不存在，操作终止");
                return jResult;
            }

            JSONObject jBuyer = IsoneModulesEngine.userService.getUser(buyerId);
            if (jBuyer == null) {
                jResult.put("state", "7");
                jResult.put("msg", "会员不存在，操作终止");
                return jResult;
            }

            long curTime = System.currentTimeMillis();
            // A supplied time is used only when it is positive and earlier than now. With now
            // 1000, a supplied 900 gives 900; 1200, or a missing value (which `optLong` reads as
            // 0), keeps 1000.
            long createTime = jTempAppraiseInfo.optLong("createTime");
            if (createTime > 0 && createTime < curTime) { // 小于当前时间，才能用来设置评论的创建时间
                curTime = createTime;
            }
            jAppraise = new JSONObject();
            jAppraise.put("id", apprId);
            AppraiseUtil.setAppraiseType(jAppraise, "U2P");
            jAppraise.put("merchantId", sellerId);
            jAppraise.put("createUserId", buyerId);
            jAppraise.put("createTime", String.valueOf(curTime));
            jAppraise.put("process", false);
            jAppraise.put("appraiseObjId", productId);

            // Order details go in first, then `setAppraiseInfo` adds the appraisal content.
            setOrderInfo(jAppraise, jOrder, jOrderItem);
            setAppraiseInfo(jAppraise, jTempAppraiseInfo);

            pigeon.getFlexObjectFactory().saveContent(apprId, jAppraise.toString());

            addAppraise2List("u2p_all", jAppraise);
            addAppraise2List(productId, jAppraise);

            ProductAppraiseEventHelper.addProductAppraiseAfterEvent(apprId);
            addIndexingQue(apprId);

            jResult.put("state", "0");
            jResult.put("id", apprId);

        } catch (Exception e) {
            e.printStackTrace();
            jResult.put("state", "error");
            jResult.put("msg", "系统异常：" + e.getMessage());
        } finally {
            // The lock is released on every path, including each early return above and the
            // exception path.
            lock.Unlock(lockId);
        }
        return jResult;
    }

    /**
     * Adds the single follow-up allowed for an appraisal; its id comes from
     * `getRelAppraiseId(apprId)`. Merchant, product, order info and anonymity are copied from the
     * original. The follow-up is not added to the "u2p_all" or product lists, and no add event is
     * fired.
     */
    @Override
    public JSONObject addRelAppraise(String apprId, String userId, JSONObject jTempAppraiseInfo) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            JSONObject jOriAppraise = getAppraise(apprId);
            if (jOriAppraise == null) {
                jResult.put("state", "1");
                jResult.put("msg", "追加的原评价不存在");
                return jResult;
            }

            String relApprId = getRelAppraiseId(apprId);
            JSONObject jRelAppraise = getAppraise(relApprId);
            if (jRelAppraise != null) {
                jResult.put("state", "2");
                jResult.put("msg", "已经追加过评价");
                return jResult;
            }
            // A null `userId` skips the author check, and that same `userId` is stored as the
            // follow-up's "createUserId".
            if (userId != null && !userId.equals(jOriAppraise.optString("createUserId"))) {
                jResult.put("state", "3");
                jResult.put("msg", "当前评论人不是原评价的作者，无权追加");
                return jResult;
            }
            String sellerId = jOriAppraise.optString("merchantId");
            String productId = jOriAppraise.optString("appraiseObjId");

            long curTime = System.currentTimeMillis();
            long createTime = jTempAppraiseInfo.optLong("createTime");
            if (createTime > 0 && createTime < curTime) { // 小于当前时间，才能用来设置评论的创建时间
                curTime = createTime;
            }

            // This overwrites the caller's "isAnonymity" in the passed object before
            // `setAppraiseInfo` reads it, so the follow-up always matches the original's
            // anonymity.
            jTempAppraiseInfo.put("isAnonymity", AppraiseUtil.isAnonymity(jOriAppraise)); // 保持与原评论一致

            JSONObject jAppraise = new JSONObject();
            jAppraise.put("id", relApprId);
            // "parentId" marks this record as a follow-up; the reply and certify methods use it to
            // pick which id to index.
            jAppraise.put("parentId", apprId);
            AppraiseUtil.setAppraiseType(jAppraise, "U2P");
            jAppraise.put("merchantId", sellerId);
            jAppraise.put("createUserId", userId);
            jAppraise.put("createTime", String.valueOf(curTime));
            jAppraise.put("process", false);
            jAppraise.put("appraiseObjId", productId);

            jAppraise.put("orderInfo", jOriAppraise.optJSONObject("orderInfo")); // 复制原始评价的订单信息
            setAppraiseInfo(jAppraise, jTempAppraiseInfo);

            pigeon.getFlexObjectFactory().saveContent(relApprId, jAppraise.toString());

            // The original's id is queued rather than `relApprId`, in line with the other methods,
            // which index the parent of a follow-up.
            addIndexingQue(apprId);

            jResult.put("state", "0");
            jResult.put("id", relApprId);
        } catch (Exception e) {
            e.printStackTrace();
            jResult.put("state", "error");
            jResult.put("msg", "系统异常：" + e.getMessage());
        }
        return jResult;
    }

    /**
     * Appends a reply to an appraisal or to a follow-up. It resaves the whole appraisal document
     * with the reply embedded, then queues indexing. The reply comment is script-filtered the same
     * way appraisal comments are. Anonymity defaults to false when the input leaves it out.
     */
    @Override
    public JSONObject addAppraiseReply(String apprId, String userId, JSONObject jTempReplyAppraise) throws Exception {
        JSONObject jResult = new JSONObject();
        lock.Lock(apprId);
        try {
            if (StringUtils.isBlank(apprId) || StringUtils.isBlank(userId) || jTempReplyAppraise == null) {
                jResult.put("state", "1");
                jResult.put("msg", "参数错误，操作终止");
                return jResult;
            }
            JSONObject jAppraise = getAppraise(apprId);
            if (jAppraise == null) {
                jResult.put("state", "2");
                jResult.put("msg", "评价不存在，操作终止");
                return jResult;
            }
            long curTime = System.currentTimeMillis();
            JSONObject jReply = new JSONObject();
            jReply.put("id", getNewReplyId());
            jReply.put("createUserId", userId);
            jReply.put("createTime", String.valueOf(curTime));
            jReply.put("comment", TextUtil.filterScript(jTempReplyAppraise.optString("comment")));
            jReply.put("isAnonymity", jTempReplyAppraise.optBoolean("isAnonymity", false));
            ReplyAppraiseUtil.addReply(jAppraise, jReply);

            pigeon.getFlexObjectFactory().saveContent(apprId, jAppraise.toString());

            // `optString` returns "" when "parentId" is absent, so top-level appraisals index
            // themselves and follow-ups index their parent.
            String parentId = jAppraise.optString("parentId");
            if (StringUtils.isNotBlank(parentId)) {
                addIndexingQue(parentId);
            } else {
                addIndexingQue(apprId);
            }
            jResult.put("state", "0");
        } catch (Exception e) {
            e.printStackTrace();
            jResult.put("state", "error");
            jResult.put("msg", "系统异常：" + e.getMessage());
        } finally {
            lock.Unlock(apprId);
        }
        return jResult;
    }

    /**
     * Deletes a reply, but refuses with state 3 when a reply with that id exists and belongs to
     * another user. If no reply matches `replyId`, the loop finds nothing, the removal and save
     * still run, and the state is "0".
     */
    @Override
    public JSONObject deleteAppraiseReply(String apprId, String userId, String replyId) throws Exception {
        JSONObject jResult = new JSONObject();
        lock.Lock(apprId);
        try {
            if (StringUtils.isBlank(apprId) || StringUtils.isBlank(userId) || replyId == null) {
                jResult.put("state", "1");
                jResult.put("msg", "参数错误，操作终止");
                return jResult;
            }
            JSONObject jAppraise = getAppraise(apprId);
            if (jAppraise == null) {
                jResult.put("state", "2");
                jResult.put("msg", "评价不存在，操作终止");
                return jResult;
            }
            JSONArray replies = ReplyAppraiseUtil.getReplies(jAppraise);
            for (int k = 0; k < replies.length(); k++) {
                JSONObject jReply = replies.optJSONObject(k);
                if (replyId.equals(jReply.optString("id")) && !userId.equals(jReply.optString("createUserId"))) {
                    jResult.put("state", "3");
                    jResult.put("msg", "当前用户不是回复的作者，无权删除");
                    return jResult;
                }
            }
            ReplyAppraiseUtil.removeReply(jAppraise, replyId);

            pigeon.getFlexObjectFactory().saveContent(apprId, jAppraise.toString());

            String parentId = jAppraise.optString("parentId");
            if (StringUtils.isNotBlank(parentId)) {
                addIndexingQue(parentId);
            } else {
                addIndexingQue(apprId);
            }

            jResult.put("state", "0");
        } catch (Exception e) {
            e.printStackTrace();
            jResult.put("state", "error");
            jResult.put("msg", "系统异常：" + e.getMessage());
        } finally {
            lock.Unlock(apprId);
        }
        return jResult;
    }

    /**
     * Sets an appraisal's certification state, recording `userId` as the actor along with the
     * reason. The certify event fires only after the save; reply certification does not fire it.
     */
    @Override
    public JSONObject updateAppraiseCertifyState(String apprId, String userId, String toCertifySate, String reason) throws Exception {
        JSONObject jResult = new JSONObject();
        lock.Lock(apprId);
        try {
            if (StringUtils.isBlank(apprId) || StringUtils.isBlank(userId) || StringUtils.isBlank(toCertifySate)) {
                jResult.put("state", "1");
                jResult.put("msg", "参数错误，操作终止");
                return jResult;
            }
            JSONObject jAppraise = getAppraise(apprId);
            if (jAppraise == null) {
                jResult.put("state", "2");
                jResult.put("msg", "评价不存在，操作终止");
                return jResult;
            }

            // 更新评论
            AppraiseUtil.setCertifyState(jAppraise, userId, toCertifySate, reason);
            pigeon.getFlexObjectFactory().saveContent(apprId, jAppraise.toString());
            ProductAppraiseEventHelper.certifyProductAppraiseAfterEvent(apprId);

            String parentId = jAppraise.optString("parentId");
            if (StringUtils.isNotBlank(parentId)) {
                addIndexingQue(parentId);
            } else {
                addIndexingQue(apprId);
            }

            jResult.put("state", "0");
        } catch (Exception e) {
            e.printStackTrace();
            jResult.put("state", "error");
            jResult.put("msg", "系统异常：" + e.getMessage());
        } finally {
            lock.Unlock(apprId);
        }
        return jResult;
    }

    /**
     * Sets the certification state of one embedded reply. The change lives in the parent appraisal
     * document, so the whole document is saved again. No event is fired on this path.
     */
    @Override
    public JSONObject updateAppraiseReplyCertifyState(String apprId, String userId, String replyId, String toCertifySate, String reason) throws Exception {
        JSONObject jResult = new JSONObject();
        lock.Lock(apprId);
        try {
            if (StringUtils.isBlank(apprId) || StringUtils.isBlank(userId) || StringUtils.isBlank(replyId) || StringUtils.isBlank(toCertifySate)) {
                jResult.put("state", "1");
                jResult.put("msg", "参数错误，操作终止");
                return jResult;
            }

            JSONObject jAppraise = getAppraise(apprId);
            if (jAppraise == null) {
                jResult.put("state", "2");
                jResult.put("msg", "评价不存在，操作终止");
                return jResult;
            }

            // 更新评价回复
            ReplyAppraiseUtil.setCertifyState(jAppraise, userId, replyId, toCertifySate, reason);
            pigeon.getFlexObjectFactory().saveContent(apprId, jAppraise.toString());

            String parentId = jAppraise.optString("parentId");
            if (StringUtils.isNotBlank(parentId)) {
                addIndexingQue(parentId);
            } else {
                addIndexingQue(apprId);
            }

            jResult.put("state", "0");
        } catch (Exception e) {
            e.printStackTrace();
            jResult.put("state", "error");
            jResult.put("msg", "系统异常：" + e.getMessage());
        } finally {
            lock.Unlock(apprId);
        }
        return jResult;
    }

    /**
     * Finds the order line matching both product and sku; callers treat a null result as "item not
     * in order".
     */
    public JSONObject getOrderItem(JSONObject jOrder, String productId, String skuId) throws Exception {
        JSONArray items = OrderUtil.getItems(jOrder);
        return OrderUtil.getItem(items, productId, skuId);
    }

    /**
     * The only checks here are that input is present and that "star" passes
     * `AppraiseUtil.validateStar`. Comment text and images are not validated at this point.
     */
    private boolean checkAppraiseContent(JSONObject jTempAppraiseInfo) throws Exception {
        if (jTempAppraiseInfo == null) {
            return false;
        }
        String star = jTempAppraiseInfo.optString("star");
        if (!AppraiseUtil.validateStar(star)) {
            return false;
        }
        return true;
    }

    /**
     * Builds "appraiseInfo" from the raw input. "star" is stored as a string but parsed as an
     * integer to set the modify flag.
     */
    private void setAppraiseInfo(JSONObject jAppraise, JSONObject jTempAppraiseInfo) throws Exception {
        JSONObject ju2p = new JSONObject();
        String star = jTempAppraiseInfo.optString("star");
        ju2p.put("star", star);
        // Ratings below 4 stay editable: "3" gives `isCanModify` true, while "4" or "5" give
        // false.
        if (Integer.parseInt(star) < 4) {
            ju2p.put("isCanModify", true);
        } else {
            ju2p.put("isCanModify", false);
        }

        String filterContent = TextUtil.filterScript(jTempAppraiseInfo.optString("comment"));
        ju2p.put("comment", filterContent);
        ju2p.put("isAnonymity", jTempAppraiseInfo.optBoolean("isAnonymity", false));
        // Every new appraisal starts uncertified, whatever the input says.
        ju2p.put("certifyState", CreditConstants.CERTIFY_STATE_NOT);

        JSONArray images = jTempAppraiseInfo.optJSONArray("images");
        // "hasPic" is written only when at least one image is sent; otherwise the field is left
        // absent rather than set to a "no" value.
        if (images != null && images.length() > 0) {
            jAppraise.put("hasPic", CreditConstants.HAS_PICTURES_YES); // 是否包含评价的晒图
            ju2p.put("images", images);
        }

        JSONArray imageDescs = jTempAppraiseInfo.optJSONArray("imageDescs");
        // Image descriptions are stored whenever the array is present, even when it is empty or
        // there are no images.
        if (imageDescs != null) {
            ju2p.put("imageDescs", imageDescs);
        }
        // Both flags always start false on a new appraisal or follow-up.
        jAppraise.put("isEffect", false);
        jAppraise.put("isScore", false);
        jAppraise.put("appraiseInfo", ju2p);
    }

    /**
     * Looks up an order-item appraisal by rebuilding its id.
     */
    @Override
    public JSONObject getAppraise(String orderId, String productId, String skuId) throws Exception {
        String apprId = getAppraiseId(orderId, productId, skuId);
        return getAppraise(apprId);
    }

    /**
     * Looks up the orderless appraisal for a user and product; its id is built with the
     * placeholder order and sku.
     */
    @Override
    public JSONObject getAppraise(String productId, String userId) throws Exception {
        String apprId = getAppraiseId(productId, userId);
        return getAppraise(apprId);
    }

    /**
     * Passes a null user, so the id has no user suffix: order o1, product p1, sku s1 give
     * "appr_u2p_o1_p1_s1".
     */
    @Override
    public String getAppraiseId(String orderId, String productId, String skuId) throws Exception {
        return getAppraiseId(orderId, productId, skuId, null);
    }

    /**
     * The fixed "orderId_0" and "skuId_0" placeholders keep orderless ids in the same "appr_u2p_"
     * format as order-item ids.
     */
    public String getAppraiseId(String productId, String userId) throws Exception {
        return getAppraiseId("orderId_0", productId, "skuId_0", userId);
    }

    /**
     * The user id is appended only when it is non-null; otherwise the id ends at the sku part.
     */
    public String getAppraiseId(String orderId, String productId, String skuId, String userId) throws Exception {
        if (userId == null) {
            return "appr_u2p_" + orderId + "_" + productId + "_" + skuId;
        } else {
            return "appr_u2p_" + orderId + "_" + productId + "_" + skuId + "_" + userId;
        }
    }

    /**
     * Product list names append "_appraise2productList" to the product id: p1 gives
     * "p1_appraise2productList".
     */
    @Override
    public String getListName(String productId) throws Exception {
        return productId + "_appraise2productList";
    }
}
