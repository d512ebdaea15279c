/*
 * Turns product ledger log ids into flat JSON documents for the search index. getDoc walks the ids
 * given to the constructor and calls getDocument for each one. getDocument loads the log, then the
 * product named by its productId, then the first sku from SkuUtil, and copies fields from all
 * three into one JSONObject keyed by the ProductLedgerLogSearchFields names that the query builder
 * later searches. getKeys hands back the same id collection, so the keys can include ids that
 * produced no document.
 */
package net.taltevan.isone.lucene.search.productledgerlog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.search.AbstractDocumentBuilder;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.price.SkuUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class ProductLedgerLogDocumentBuilder extends AbstractDocumentBuilder {

    /**
     * Kept exactly as passed in: getDoc iterates it and getKeys returns the same reference.
     */
    private Collection<String> ids;

    @Override
    public SearchType getSearchType() {

        return SearchTypes.PRODUCTlEDGERLOG;
    }

    /**
     * There is no null check, so a null collection makes getDoc throw NullPointerException in its
     * loop.
     */
    public ProductLedgerLogDocumentBuilder(Collection<String> ids) {

        this.ids = ids;

    }

    @Override
    public List<JSONObject> getDoc() throws Exception {

        List<JSONObject> docs = new ArrayList<JSONObject>();

        for (String id : ids) {

            JSONObject doc = getDocument(id);

            // getDocument returns null for skipped ids, so the list can be shorter than
            // the ids given.
            if (doc != null) {
                docs.add(doc);
            }

        }

        return docs;
    }

    @Override
    public Collection<String> getKeys() throws Exception {

        return ids;
    }

    /**
     * Returns null for a blank id, an id without the "pll_" prefix, a missing or empty log, a
     * missing product, or no sku. Exceptions are printed and rethrown unchecked.
     */
    private JSONObject getDocument(String id) {

        // Printed before the id is checked, so skipped ids are logged too.
        System.out.println("indexing product ledger log: " + id);

        JSONObject doc = null;

        try {

            // 获得数据
            if (!StringUtils.isBlank(id) && id.startsWith("pll_")) {

                JSONObject jLog = IsoneModulesEngine.productLedgerLogService.getLog(id);

                // A log with no keys (length 0) is treated the same as a missing log.
                if (jLog != null && jLog.length() != 0) {

                    // 1、获得产品总信息
                    String productId = jLog.optString("productId");

                    JSONObject headProduct = IsoneModulesEngine.productService.getProduct(productId);

                    if (headProduct == null) {
                        return null;
                    }

                    // 2、获得产品sku信息
                    String skuId = jLog.optString("skuId");

                    // Only the first element of the returned list is used, even if several skus
                    // come back.
                    List<JSONObject> skus = SkuUtil.getSkusByIds(productId, skuId);

                    if (skus == null || skus.size() == 0) {
                        return null;
                    }

                    JSONObject jSku = skus.get(0);

                    if (jSku == null) {
                        return null;
                    }

                    // erpCode comes from the sku's own "skuId" field, while the SKU_ID field below
                    // takes skuId from the log.
                    String erpCode = jSku.optString("skuId");
                    String barcode = jSku.optString("barcode");

                    // 3、获得产品其他信息
                    String merchantId = headProduct.optString("merchantId");
                    String title = headProduct.optString("title");
                    String columnId = headProduct.optString("columnId");

                    String isOver = jLog.optString("isOver");
                    String isNew = jLog.optString("isNew");

                    String orderAliasCode = jLog.optString("orderAliasCode");
                    String type = jLog.optString("type");
                    long createTime = jLog.optLong("createTime");
                    long releaseTime = jLog.optLong("releaseTime");

                    // Joins six values with "|" for full-text search: productId p1, skuId s1,
                    // erpCode E1, barcode 690, title Tea and orderAliasCode O9 give
                    // "p1|s1|E1|690|Tea|O9". An absent value becomes an empty string, which leaves
                    // two pipes side by side.
                    StringBuilder sb = new StringBuilder();
                    sb.append(productId).append("|").append(skuId).append("|").append(erpCode).append("|")
                            .append(barcode).append("|").append(title).append("|").append(orderAliasCode);

                    doc = new JSONObject();

                    // The key "id" is the same string as Keyword.ID, so filterById in the query
                    // builder matches on this value.
                    doc.put("id", jLog.optString("id"));
                    doc.put(ProductLedgerLogSearchFields.Indexed.KEYWORD, sb.toString());
                    doc.put(ProductLedgerLogSearchFields.Keyword.BARCODE, barcode);
                    doc.put(ProductLedgerLogSearchFields.Keyword.ERP_CODE, erpCode);
                    doc.put(ProductLedgerLogSearchFields.Keyword.COLUMN_ID, columnId);
                    doc.put(ProductLedgerLogSearchFields.Keyword.NAME, title);
                    doc.put(ProductLedgerLogSearchFields.Keyword.PRODUCT_ID, productId);
                    doc.put(ProductLedgerLogSearchFields.Keyword.SKU_ID, skuId);
                    doc.put(ProductLedgerLogSearchFields.Keyword.ORDER_ALIAS_CODE, orderAliasCode);
                    doc.put(ProductLedgerLogSearchFields.Keyword.TYPE, type);
                    doc.put(ProductLedgerLogSearchFields.Keyword.MERCHANTID, merchantId);

                    // Always written, even when the log has no createTime and optLong yields 0. It
                    // is formatted by DateUtil.getLongDate, the same formatter the query builder
                    // uses for its range bounds.
                    doc.put(ProductLedgerLogSearchFields.Numeric.CREATE_TIME, DateUtil.getLongDate(createTime));

                    doc.put(ProductLedgerLogSearchFields.Keyword.IS_OVER, isOver);
                    doc.put(ProductLedgerLogSearchFields.Keyword.IS_NEW, isNew);

                    // Unlike createTime, releaseTime is left out of the document when it is 0 or
                    // absent.
                    if (releaseTime > 0) {
                        doc.put(ProductLedgerLogSearchFields.Numeric.RELEASE_TIME, DateUtil.getLongDate(releaseTime));
                    }

                }

            }

        } catch (Exception e) {
            // getDoc does not catch this, so one failing id aborts the whole batch.
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        return doc;
    }

}
