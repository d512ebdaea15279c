package net.taltevan.isone.modules.product.bean;

import java.util.List;
import java.util.Map;

/**
 * A product's sales per buy condition, per sku.
 */
public class ProductSales {
    String id;
    String merId;
    String productId;
    Map<String, List<SimpleSkuSales>> conditionPurchaseMap;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMerId() {
        return merId;
    }

    public void setMerId(String merId) {
        this.merId = merId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public Map<String, List<SimpleSkuSales>> getConditionPurchaseMap() {
        return conditionPurchaseMap;
    }

    public void setConditionPurchaseMap(Map<String, List<SimpleSkuSales>> conditionPurchaseMap) {
        this.conditionPurchaseMap = conditionPurchaseMap;
    }
}
