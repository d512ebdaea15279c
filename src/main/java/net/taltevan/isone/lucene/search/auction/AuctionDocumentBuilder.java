/*
 * Turns a collection of auction ids into JSON search documents for the auction search type. getDoc
 * walks the ids given to the constructor, builds each one through getDocument and drops any id
 * that yields null, while getKeys hands back the same collection. getDocument loads the auction,
 * its merchant and, when set, its product from the module services. It copies and defaults the
 * auction's fields, pads the prices, formats the times and joins several values into one
 * pipe-separated keyword_text. buildOrganization then adds the merchant's column path and each of
 * its prefixes as a multi-valued field.
 */
package net.taltevan.isone.lucene.search.auction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.search.AbstractDocumentBuilder;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.lucene.util.FullIndexUtils;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.auction.AuctionUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuctionDocumentBuilder extends AbstractDocumentBuilder {

    /**
     * Holds the caller's collection by reference, as the constructor assigns it directly, so
     * getDoc and getKeys both see any later change the caller makes to it.
     */
    private Collection<String> ids;

    @Override
    public SearchType getSearchType() {
        return SearchTypes.AUCTION;
    }

    public AuctionDocumentBuilder(Collection<String> _ids) {
        this.ids = _ids;
    }

    /**
     * Documents follow the iteration order of ids, and skipped ids leave no gap, so this list can
     * be shorter than the one getKeys returns.
     */
    public List<JSONObject> getDoc() throws Exception {
        List<JSONObject> docs = new ArrayList<JSONObject>();
        for (String id : ids) {
            JSONObject doc = getDocument(id);
            if (doc != null)
                docs.add(doc);
        }
        return docs;
    }

    public Collection<String> getKeys() throws Exception {
        return ids;
    }

    /**
     * Returns null for ids without the "auc_" prefix, or whose auction or merchant is not found.
     * Exceptions are printed, not thrown, and also return null.
     */
    private JSONObject getDocument(String id) {
        JSONObject doc = null;
        try {
            if (StringUtils.isBlank(id) || !id.startsWith("auc_")) {
                return null;
            }

            JSONObject jAuction = IsoneModulesEngine.auctionService.getAuction(id);
            if (jAuction == null) {
                return null;
            }

            String merchantId = jAuction.optString("merchantId");
            JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
            if (jMerchant == null) {
                return null;
            }

            StringBuilder keyword = new StringBuilder(512);
            doc = new JSONObject();

           //0. id
            doc.put("id", id);
            // keyword gathers the id, the merchant's name_cn, the title and, when a productId is
            // set, the product name and the productId, each followed by "|".
            keyword.append(id).append("|");

            //1. merchantId
            doc.put("merchantId", jAuction.optString("merchantId"));
            if (null != jMerchant) {
                keyword.append(jMerchant.optString("name_cn")).append("|");
            }

            //2. title_text
            doc.put("title_text", jAuction.optString("title"));
            keyword.append(jAuction.optString("title")).append("|");

            //3.columnId
            doc.put("columnId", jAuction.optString("columnId"));

            //4. auctionState
            String auctionState = AuctionUtil.getAuctionStateByDay(jAuction);
            // This value from AuctionUtil stands only when buyTime does not split into two parts;
            // otherwise the clock comparison below replaces it.
            doc.put("auctionState", auctionState);

            //5. publishState
            String publishState = jAuction.optString("publishState");
            if (StringUtils.isBlank(publishState)) {
                // Blank values default here ("0" for publishState, "false" for isDelete), so every
                // built document carries both fields and is not excluded by a query that rejects
                // isDelete "true".
                publishState = "0";
            }
            doc.put("publishState", publishState);

            String isDelete = jAuction.optString("isDelete");
            if (StringUtils.isBlank(isDelete)) {
                isDelete = "false";
            }
            doc.put("isDelete", isDelete);

            //6 buyTimeBegin buyTimeEnd 开始时间，结束时间  auctionState 拍卖状态

            String buytimeStr = jAuction.optString("buyTime");
            // buyTime is read as "start-end" in milliseconds. Any other shape omits both buyTime
            // fields and keeps the state from AuctionUtil. A non-numeric part throws, and no
            // document is returned.
            String[] buytime = buytimeStr.split("-");
            if (buytime.length == 2) {

                long Start = Long.parseLong(buytime[0]);
                long Last = Long.parseLong(buytime[1]);

                if (Start > 0)
                    doc.put("buyTimeBegin", DateUtil.getLongDate(Start));

                if (Last > 0)
                    doc.put("buyTimeEnd", DateUtil.getLongDate(Last));


                // The state is judged against the clock at indexing time, for example buyTime
                // "1000-2000" gives "1" at 900, "0" at 1500 and "-1" at 2500, so it only changes
                // when the document is rebuilt.
                long lastModifyTime = System.currentTimeMillis();
                if (lastModifyTime > 0) {
                    //未开始
                    if (lastModifyTime < Start)
                        doc.put("auctionState", "1");
                        //正在拍卖
                    else if (lastModifyTime >= Start && lastModifyTime <= Last)
                        doc.put("auctionState", "0");
                        //其他为结束
                    else
                        doc.put("auctionState", "-1");

                }

            }

            //7.lastModifyPublishStateTime

            long lastModifyPublishStateTime = jAuction.optLong("lastModifyPublishStateTime");
            if (lastModifyPublishStateTime > 0)
                doc.put("lastModifyPublishStateTime", DateUtil.getLongDate(lastModifyPublishStateTime));


            //8.createTime
            long createTime = jAuction.optLong("createTime");
            if (createTime > 0)
                doc.put("createTime", DateUtil.getLongDate(createTime));

            //9.lastModifyTime
            long lastModifyTime = jAuction.optLong("lastModifyTime");
            if (lastModifyTime > 0)
                doc.put("lastModifyTime", DateUtil.getLongDate(lastModifyTime));


            //10 startPrice 起始价格

            long startPrice = jAuction.optLong("startPrice");
            // A missing price reads as 0 through optLong, and both prices are padded so the string
            // range filters in AuctionQueryBuilder can compare them with bounds padded the same
            // way.
            doc.put("startPrice", FullIndexUtils.padInteger(startPrice));


            //11 cappedPrice 最高价格
            long cappedPrice = jAuction.optLong("cappedPrice");
            doc.put("cappedPrice", FullIndexUtils.padInteger(cappedPrice));

            //12 productId 商品
            String productId = jAuction.optString("productId");
            if (StringUtils.isNotBlank(productId)) {
                doc.put("productId", productId);

                JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
                if (null != jProduct) {
                    keyword.append(jProduct.optString("name")).append("|");
                }
                keyword.append(productId).append("|");
            }

            doc.put("keyword_text", keyword);
            buildOrganization(doc, jMerchant);
        } catch (Exception e) {

            // Any exception, such as a non-numeric buyTime part or a failing service call, is
            // printed and the id yields no document.
            e.printStackTrace();
            doc = null;
        }

        return doc;
    }

    /**
     * Adds nothing when the merchant has no columnId; otherwise the path runs from "rootcolumn" to
     * that column, joined with "/".
     */
    private void buildOrganization(JSONObject doc, JSONObject jMerchant)
            throws Exception {
        String columnId = jMerchant.optString("columnId");
        if (StringUtils.isBlank(columnId)) {
            return;
        }
        addPathField(doc, "organizationPath_multiValued", IsoneBaseEngine.columnService.getColumnIdPath(columnId, "rootcolumn", "/"));
    }


    private void addPathField(JSONObject doc, String fieldName, String path) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(path);
        // Each "/" found closes one prefix, and fromIndex++ steps past it, so "a/b/c" gives
        // ["a/b/c", "a", "a/b"]; a leading "/" adds an empty prefix.
        for (int fromIndex = 0; fromIndex >= 0; fromIndex++) {
            fromIndex = path.indexOf("/", fromIndex);
            if (fromIndex < 0) {
                break;
            }
            String subpath = path.substring(0, fromIndex);
            jsonArray.put(subpath);
        }
        doc.put(fieldName, jsonArray);
    }

}
