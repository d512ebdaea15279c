package net.taltevan.isone.modules.product.bean;

import java.util.Map;

/**
 * A merchant's total sales per buy condition.
 */
public class MerProductSales {
    String id;
    String merId;
    Map<String, Long> conditionSalesMap;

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

    public Map<String, Long> getConditionSalesMap() {
        return conditionSalesMap;
    }

    public void setConditionSalesMap(Map<String, Long> conditionSalesMap) {
        this.conditionSalesMap = conditionSalesMap;
    }
}
