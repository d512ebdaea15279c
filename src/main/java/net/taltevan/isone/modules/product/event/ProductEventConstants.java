/*
 * Shared string keys for product events. The first group are keys for values such as the product
 * before and after a change, product, merchant and SKU ids, SKU objects, and who made an update,
 * when and from which IP.
 */
package net.taltevan.isone.modules.product.event;

public class ProductEventConstants {
    public static final String OLD_PRODUCT_OBJECT = "old_product_object";
    public static final String PRODUCT_OBJECT = "product_object";
    public static final String PRODUCT_ID = "productId";
    public static final String MERCHANT_ID = "merchantId";
    public static final String SKU_ID = "skuId";
    public static final String SKU_OBJECTS = "sku_objects";
    public static final String PRODUCT_UPDATE_USER_ID = "product_update_userId";
    public static final String PRODUCT_UPDATE_USER_NAME = "product_update_userName";
    public static final String PRODUCT_UPDATE_TIME = "product_update_time";
    public static final String PRODUCT_UPDATE_IP = "product_update_ip";

    /**
     * Event names: before publishing up, before and after product and SKU updates, and a SKU's
     * real amount being updated.
     */
    public static final String PRODUCT_BEFORE_PUBLISH_UP = "productBeforePublishUp";
    public static final String PRODUCT_BEFORE_UPDATE = "productBeforeUpdate";
    public static final String PRODUCT_UPDATED = "productUpdated";
    public static final String SKU_BEFORE_UPDATE = "skuBeforeUpdate";
    public static final String SKU_UPDATED = "skuUpdated";
    public static final String SKU_REAL_AMOUNT_UPDATED = "skuRealAmountUpdated";

}
