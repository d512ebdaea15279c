/*
 * Defines the fixed string codes that the product module stores and compares: ids for the category
 * root, custom category and special merchant column, delivery flow kinds, front-end purchase
 * modes, inventory management kinds, and certification, publish and display states. It also holds
 * the column id for the "other" brand. Each value is a public static final String, so callers
 * compare them with equals against stored field values.
 */
package net.taltevan.isone.modules.product;

public class ProductConstants {

    /**
     * Holds only static constants and no state; the shown code reads these fields and never
     * creates an instance of the class.
     */
    public final static String COLUMNID_CATEGORY_ROOT = "c_10000";
    
    public static final String COLUMNID_PRODUCT_CUSTOMCATEGORY = "c_30000";

    /**
     * 特别的栏目结点定义
     */
    public static final String COLUMNID_MERCHNATCUSTOMCOLUMN = "c_9999";
    
    /**
	 * 商品发货类型
	 */
	public static final String BuyFlow_Default = "normal";
	public static final String BuyFlow_VirtualCard = "virtualCard";
	/**
	 * 前端购买方式
	 */
	public static final String Frontend_NORMAL_ADD2CART = "normal_add2cart";
	public static final String Frontend_NORMAL_ADD2CART_BATCH = "normal_add2cart_batch";
	public static final String Frontend_NORMAL_AT_ONCE = "normal_at_once";
	public static final String Frontend_GROUP_AT_ONCE = "group_at_once";
	public static final String Frontend_PANIC_AT_ONCE = "panic_at_once";
	public static final String Frontend_RESERVE_AT_ONCE = "reserve_at_once";
	public static final String Frontend_TRIAL_AT_ONCE = "trial_at_once";
	public static final String Frontend_VIRTUAL_AT_ONCE = "virtual_at_once";
	public static final String Frontend_VIRTUAL_AT_ONCE_BATCH = "virtual_at_once_batch";
	public static final String Frontend_PANIC_ADD_ORDER = "panic_add_order";
	/**
     * 库存管理类型
     */
    public static final String INVENTORY_DEFAULT = "default";
    public static final String INVENTORY_LOCAL = "local";
    public static final String INVENTORY_ERP = "erp";
    public static final String INVENTORY_ERP_ANGJIE = "erp_angjie";
    /**
     * 商品认证状态 0未认证 1通过 2不通过
     */
    public static final String CERTIFY_STATE_NOT = "0";
    public static final String CERTIFY_STATE_PASS = "1";
    public static final String CERTIFY_STATE_NOTPASS = "2";
    /**
     * 商品发布状态 1已发布 0为未发布
     */
    public static final String PUBLISH_STATE_Y = "1";
    public static final String PUBLISH_STATE_N = "0";
    
    /**
     * 商品显示类型 s-系统设置，m-商户设置
     */
    public static final String SHOW_STATE_SYSTEM = "s";
    public static final String SHOW_STATE_MERCHANT = "m";
    
    
    /**
     * 其他品牌
     */
    public static final String COLUMN_BRAND_OTHER = "c_brand_other";

}
