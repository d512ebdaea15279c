/*
 * Enum of column kinds, each computing a count for a merchant id and a column id through its own
 * body of the abstract getCount. Search-based kinds fill a search-args object, scope it by the
 * merchant id's prefix, run IsoneFulltextSearchEngine.searchServices.search and return only the
 * result total. The remaining kinds return the size of a list from IsoneOrderEngine or
 * IsoneModulesEngine services. Exceptions from any service pass straight to the caller.
 */
package net.taltevan.isone.base.column.bean;

import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.lucene.search.order.OrderSearchArgs;
import net.taltevan.isone.lucene.search.product.ProductSearchArgs;
import net.taltevan.isone.lucene.search.retrunproduct.AfterServiceSearchArgs;
import net.taltevan.isone.lucene.search.user.UserSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;

import org.json.JSONObject;

/**
 * Each constant carries its own class body, so the counting rule is chosen by which constant the
 * caller holds.
 */
public enum ColumnType {
    /**
     * 总体订单数
     */
    coltype_m_order
    {
        @Override
        public long getCount(String merchantId, String id) throws Exception {
            // Ids that do not start with "og_" and are one of these two column ids take the stored
            // order list size. An "og_" id always falls through to the search below, even for
            // these column ids.
            if (!merchantId.startsWith("og_") && ("c_o_1000_all".equals(id) ||
                    "c_o_m_1000_all".equals(id))) {
                return IsoneOrderEngine.orderService.getList(merchantId, id).getSize();
            }
            OrderSearchArgs searchArgs = new OrderSearchArgs();
            // Scoping is by prefix: "og_" sets the organization, "m_" sets the merchant. Any other
            // prefix sets neither, so the total covers all indexed orders for the column.
            if (merchantId.startsWith("og_")) {
                searchArgs.setOrganization(merchantId);
            } else if (merchantId.startsWith("m_")) {
                searchArgs.setMerchantId(merchantId);
            }
            searchArgs.setOrderColumnId(id);
            // One hit from offset 0 is requested, but only getTotal is read, so the hit list
            // itself is never used.
            searchArgs.setFetchCount(1);
            searchArgs.setFromPath(0);
            SearchResults searchResult =
                    IsoneFulltextSearchEngine.searchServices.search(searchArgs);
            return searchResult.getTotal();
        }
    },
    /**
     * Same body as coltype_m_order, so both return equal counts for the same arguments.
     */
    coltype_order
    {
        @Override
        public long getCount(String merchantId, String id) throws Exception {
            if (!merchantId.startsWith("og_") && ("c_o_1000_all".equals(id) ||
                    "c_o_m_1000_all".equals(id))) {
                return IsoneOrderEngine.orderService.getList(merchantId, id).getSize();
            }
            OrderSearchArgs searchArgs = new OrderSearchArgs();
            if (merchantId.startsWith("og_")) {
                searchArgs.setOrganization(merchantId);
            } else if (merchantId.startsWith("m_")) {
                searchArgs.setMerchantId(merchantId);
            }
            searchArgs.setOrderColumnId(id);
            searchArgs.setFetchCount(1);
            searchArgs.setFromPath(0);
            SearchResults searchResult =
                    IsoneFulltextSearchEngine.searchServices.search(searchArgs);
            return searchResult.getTotal();
        }
    },
    coltype_m_order_returnProduct
    {
        @Override
        public long getCount(String merchantId, String id) throws Exception{
            long count = 0;
            AfterServiceSearchArgs searchArgs = new AfterServiceSearchArgs();
            // "head_merchant" leaves the merchant unset, so returns from every merchant are
            // counted. The id argument is not used by this kind.
            if (!merchantId.equals("head_merchant")){
                searchArgs.setMerchantId(merchantId);
            }
            searchArgs.setOrderType("returnProduct");
            searchArgs.setFromPath(0);
            // Only the total is read from the result.
            searchArgs.setFetchCount(Integer.MAX_VALUE);
            SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
            count = searchResult.getTotal();
            return count;
        }
    },
    coltype_m_order_barter
    {
        @Override
        public long getCount(String merchantId, String id) throws Exception{
            long count = 0;
            AfterServiceSearchArgs searchArgs = new AfterServiceSearchArgs();
            // Same scoping as the return-product kind; only the order type filter differs.
            if (!merchantId.equals("head_merchant")){
                searchArgs.setMerchantId(merchantId);
            }
            searchArgs.setOrderType("barterProduct");
            searchArgs.setFromPath(0);
            searchArgs.setFetchCount(Integer.MAX_VALUE);
            SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
            count = searchResult.getTotal();
            return count;
        }
    },
    coltype_m_order_refund_return
    {
        @Override
        public long getCount(String merchantId, String id) throws Exception{
            long count = 0;
            // Counts the entries of the refund list for the "return" group of this merchant. The
            // id argument is ignored, as it is in the three kinds below.
            count = IsoneModulesEngine.refundService.getList("return",merchantId).getSize();
            return count;
        }
    },
    coltype_m_order_refund_change
    {
        @Override
        public long getCount(String merchantId, String id) throws Exception{
            long count = 0;
            count = IsoneModulesEngine.refundService.getList("change",merchantId).getSize();
            return count;
        }

    },
    coltype_m_order_refund_cancel
    {
        @Override
        public long getCount(String merchantId, String id) throws Exception{
            long count = 0;
            count = IsoneModulesEngine.refundService.getList("cancel",merchantId).getSize();
            return count;
        }
    },
    coltype_m_order_refund_reason
    {
        @Override
        public long getCount(String merchantId, String id) throws Exception{
            long count = 0;
            count = IsoneModulesEngine.refundService.getList("reason",merchantId).getSize();
            return count;
        }
    },
    coltype_standardProduct
    {
        @Override
        public long getCount(String merchantId, String id) throws Exception{
            long count = 0;
            ProductSearchArgs searchArgs = new ProductSearchArgs();

            // Scope selection: "og_" sets the organization. "supplier_" looks up the supplier
            // record and uses its "id" field; if no record is found, no scope is set. Any other id
            // except "head_merchant" sets the merchant.
            if (merchantId.startsWith("og_")) {
                searchArgs.setOrganization(merchantId);
            } else if(merchantId.startsWith("supplier_")){
                JSONObject jSupplier=IsoneModulesEngine.supplierService.getSupplier(merchantId);
                if(jSupplier!=null){
                    searchArgs.setSupplierId(jSupplier.optString("id"));
                }
            } else if (!merchantId.equals("head_merchant")){
                searchArgs.setMerchantId(merchantId);
            }

            // The column id is used as the product path filter, and the column id "c_20000" also
            // sets the recycle flag to "Y".
            searchArgs.setPath(id);
            if ("c_20000".equals(id)) {
                searchArgs.setIsRecycleProduct("Y");
            }
            searchArgs.setFromPath(0);
            // Fetch count 0 asks for no hits; the count comes only from the total.
            searchArgs.setFetchCount(0);
            SearchResults results=IsoneFulltextSearchEngine.searchServices.search(searchArgs);
            count = results.getTotal();
            return count;
        }
    },
    coltype_user
    {
        @Override
        public long getCount(String merchantId, String id) throws Exception{
            long count = 0;
            // Only "og_" ids count through a user search on the organization path. Every other id,
            // including "m_" ones, returns the size of the whole member list, whatever the
            // merchant.
            if (merchantId.startsWith("og_")) {
                UserSearchArgs searchArgs = new UserSearchArgs();
                searchArgs.setSearchType(SearchTypes.USER);
                searchArgs.setOrganizationPath(merchantId);
                searchArgs.setFetchCount(0);
                SearchResults results=IsoneFulltextSearchEngine.searchServices.search(searchArgs);
                count = results.getTotal();
            } else {
                count = IsoneModulesEngine.memberService.getList().getSize();
            }
            return count;
        }
    };

    /**
     * Every constant overrides this, so adding a constant requires a body.
     */
    public abstract long getCount(String merchantId, String id) throws Exception;
}
