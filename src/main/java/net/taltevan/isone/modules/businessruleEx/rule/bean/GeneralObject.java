package net.taltevan.isone.modules.businessruleEx.rule.bean;

import java.util.List;

/**
 * An id with its display name, as rules and plans refer to products, categories, groups and card
 * batches. For a product, skuIds narrows it to those skus.
 */
public class GeneralObject {
    String id;
    String name;
    List<String> skuIds;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getSkuIds() {
        return skuIds;
    }

    public void setSkuIds(List<String> skuIds) {
        this.skuIds = skuIds;
    }
}
