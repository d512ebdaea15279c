/*
 * Builds a list of recommended products for a column with a fulltext product search. The search
 * covers only entries with publish state "1" under the column path, and only one merchant's
 * entries when a merchant id is given. The product records for the returned ids are then loaded,
 * priced under the normal price policy for the user and merchant, and given full image paths at
 * the requested size. A blank column id skips all of this and yields an empty list.
 */
package net.taltevan.isone.functions.combination;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.discovery.search.client.query.SortField;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.product.ProductSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.filemanagement.ImageRelatedFileUtil;
import net.taltevan.isone.modules.pricepolicy.PricePolicyHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class CombinationFunctions {

    //获得细分栏目推荐商品
    public static List<JSONObject> getCombinationProducts(String columnId, String userId, String merchantId, Map cxt, String imageSize, int number) throws Exception {
        List<JSONObject> columnProducts = new Vector<JSONObject>();
        // A blank columnId returns the empty Vector above without calling the search engine.
        if (StringUtils.isNotBlank(columnId)) {
            int start = 0;
            int facet = 3;
            ProductSearchArgs productSearchArgs = new ProductSearchArgs();
            productSearchArgs.setPublishState("1");
            if (StringUtils.isNotBlank(merchantId)) {
                productSearchArgs.setMerchantId(merchantId);
            }
            productSearchArgs.getFacetFields().add("brandId");
            productSearchArgs.getFacetFields().add("merchantId");
            // The facet level is fixed at 3, so this requests the field column_facetColumn3.
            productSearchArgs.getFacetFields().add("column_facetColumn" + facet);
            productSearchArgs.setFetchCount(number);
            productSearchArgs.setFromPath(start);
            productSearchArgs.setPath(columnId);

            //排序字段
            String orderKey = columnId + "_PosOrder";
            SortField[] sortFields = new SortField[2];
            sortFields[0] = new SortField(orderKey, SortField.Type.LONG, false);
            sortFields[1] = new SortField("createTime", SortField.Type.STRING, true);
            productSearchArgs.setSortFields(sortFields);

            SearchResults result = IsoneFulltextSearchEngine.searchServices.search(productSearchArgs);
            List<String> productIds = result.getLists();
            List<String> versioneIds = new Vector<String>();
            versioneIds.addAll(productIds);

            // Each later step takes the list the previous one returned, so prices are added to the
            // loaded products and images to the priced ones.
            columnProducts = IsoneModulesEngine.productService.getListDataByIds(versioneIds, true);
            columnProducts = PricePolicyHelper.getPriceValueList(columnProducts, userId, merchantId, cxt, "normalPricePolicy");
            columnProducts = ImageRelatedFileUtil.getProductsFirstRelatedSizeImageFullPath(columnProducts, imageSize, "");
        }
        return columnProducts;
    }

}
