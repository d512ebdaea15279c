/*
 * Describes one present item of the kind RuleResultKeeper collects in its free, low-price and
 * user-selected present lists, covering product and SKU identity, quantity, unit and total prices,
 * weights, pricing-scheme ids, shared discounts and display data. It is a mutable bean on top of
 * GeneralObject, and each accessor only reads or stores its own field, with no validation, copying
 * or derived calculation. Totals such as amount, totalWeight, originTotalPrice and totalDealPrice
 * are therefore not kept in step with number or the unit values, so whoever fills the record sets
 * each of them. Apart from the two shared-discount amounts, reference fields start null and
 * primitives start at false or zero.
 */
package net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean;

import java.math.BigDecimal;
import java.util.List;

import net.taltevan.isone.modules.businessruleEx.rule.bean.GeneralObject;

import org.json.JSONObject;

public class PresentRecord extends GeneralObject  {

    /**
     * Fields have package-private access, so classes in this package can read and write them
     * directly without going through the setters.
     */
    String productId;
    String skuId;
    String productName;
    String realSkuId;
    /**
     * number, price and amount are independent BigDecimal values that start null; doing arithmetic
     * on one read before its setter has run throws NullPointerException.
     */
    BigDecimal number;
    BigDecimal price;
    BigDecimal amount;
    String lowType;
    /**
     * Starts false, so a record whose inventory flag is never set reads as not having enough
     * inventory.
     */
    boolean enoughInventory;
    long addTime;
    String ruleId;
    String icon;
    /**
     * unitWeight and totalWeight are whole-number longs that start at 0; totalWeight is not
     * computed from unitWeight and number, so a caller that changes the quantity has to reset it
     * too.
     */
    long unitWeight;
    long totalWeight;
    boolean isCombiProduct;
    /**
     * Stays null for records whose combi items are never set, even when isCombiProduct is true, so
     * readers need to check for null before iterating.
     */
    List<BuyItem> combiItems;          //套装和组合商品的下属商品
    BigDecimal originUnitPrice;   //产品原价.
    BigDecimal originTotalPrice;   //产品原总价.
    String priceId;         //价格方案id
    String priceVersionId;  //价格版本id
    String priceEntityId;   //上云价格时  用  商品id
    String priceEntityTypeId; //上云价格时  用 entityTypeId : EntityTypeEnum中的ONLINE_PRODUCT;
    String moneyTypeId;  // 价格名称 id
    String moneyTypeName;  // 价格名称 name
    // 限购数量，为0时表示不限购
    int limitCount;
    String productVersionId;

    /**
     * These two start at BigDecimal.ZERO rather than null, so they can be added to straight away;
     * passing null to their setters removes that guarantee.
     */
    BigDecimal sharedItemDiscount=BigDecimal.ZERO;
    BigDecimal sharedOrderDiscount=BigDecimal.ZERO;

    /**
     * 本条Item实际的总成交额.
     * totalDealPrice = number * unitDealPrice
     */
    BigDecimal totalDealPrice;

    /**
     * 本条Item实际的成交额.
     * 对于非套餐商品: unitDealPrice 和 originPrice 相等.
     * 对于套餐商品: 主要用于积分计算和VIP尊享活动等, 与 priceTableItemProccessor 中针对多个items的均摊结果不同.
     */
    BigDecimal unitDealPrice ;

    /**
     * 同totalDealPrice, 用于页面显示，如果单个商品使用积分抵扣，此处展示未抵扣之前的实际成交额(未减可用积分抵扣)
     */
    BigDecimal effectiveTotalDealPrice;

    /**
     * 同unitDealPrice, 用于页面显示，如果单个商品使用积分抵扣，此处展示未抵扣之前的实际成交额(未减可用积分抵扣)
     */
    BigDecimal effectiveUnitDealPrice;

    String brandId;
    String columnId;
    String sellUnitName;
    /**
     * Holds SKU candidates as raw org.json objects; nothing here checks that their content matches
     * skuId or realSkuId.
     */
    List<JSONObject> skus;
    /**
     * Defaults to false; it is a stored flag only and is not derived from the size of skus.
     */
    boolean needChooseSku;

    /*
    "attrName1": "attrVal1",
    ...
    “skuCes": "规格 [ yyyy ], 颜色 [ xxxx ]", ...
     */
    JSONObject attrs;
    /**
     * attrString is a separate text field and is not built from attrs here, so both must be set
     * when the attributes change.
     */
    String attrString;

    /**
     * itemId, itemKey and cartId are independent string keys that only their setters fill; none is
     * generated here.
     */
    String itemId;
    String itemKey;
    String cartId;

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public boolean isEnoughInventory() {
        return enoughInventory;
    }

    public void setEnoughInventory(boolean enoughInventory) {
        this.enoughInventory = enoughInventory;
    }

    public String getItemKey() {
        return itemKey;
    }

    public void setItemKey(String itemKey) {
        this.itemKey = itemKey;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getCartId() {
        return cartId;
    }

    public void setCartId(String cartId) {
        this.cartId = cartId;
    }

    public JSONObject getAttrs() {
        return attrs;
    }

    public void setAttrs(JSONObject attrs) {
        this.attrs = attrs;
    }

    public String getAttrString() {
        return attrString;
    }

    public void setAttrString(String attrString) {
        this.attrString = attrString;
    }

    public boolean isNeedChooseSku() {
        return needChooseSku;
    }

    public void setNeedChooseSku(boolean needChooseSku) {
        this.needChooseSku = needChooseSku;
    }

    public List<JSONObject> getSkus() {
        return skus;
    }

    public void setSkus(List<JSONObject> skus) {
        this.skus = skus;
    }

    public String getSellUnitName() {
        return sellUnitName;
    }

    public void setSellUnitName(String sellUnitName) {
        this.sellUnitName = sellUnitName;
    }

    public String getBrandId() {
        return brandId;
    }

    public void setBrandId(String brandId) {
        this.brandId = brandId;
    }

    public String getColumnId() {
        return columnId;
    }

    public void setColumnId(String columnId) {
        this.columnId = columnId;
    }

    public String getRealSkuId() {
        return realSkuId;
    }

    public void setRealSkuId(String realSkuId) {
        this.realSkuId = realSkuId;
    }

    public String getProductVersionId() {
        return productVersionId;
    }

    public void setProductVersionId(String productVersionId) {
        this.productVersionId = productVersionId;
    }


    public BigDecimal getTotalDealPrice() {
        return totalDealPrice;
    }

    public void setTotalDealPrice(BigDecimal totalDealPrice) {
        this.totalDealPrice = totalDealPrice;
    }

    public BigDecimal getUnitDealPrice() {
        return unitDealPrice;
    }

    public void setUnitDealPrice(BigDecimal unitDealPrice) {
        this.unitDealPrice = unitDealPrice;
    }

    public BigDecimal getEffectiveTotalDealPrice() {
        return effectiveTotalDealPrice;
    }

    public void setEffectiveTotalDealPrice(BigDecimal effectiveTotalDealPrice) {
        this.effectiveTotalDealPrice = effectiveTotalDealPrice;
    }

    public BigDecimal getEffectiveUnitDealPrice() {
        return effectiveUnitDealPrice;
    }

    public void setEffectiveUnitDealPrice(BigDecimal effectiveUnitDealPrice) {
        this.effectiveUnitDealPrice = effectiveUnitDealPrice;
    }

    public BigDecimal getSharedItemDiscount() {
        return sharedItemDiscount;
    }

    /**
     * Replaces the current share outright; the new value is not added to the previous one.
     */
    public void setSharedItemDiscount(BigDecimal sharedItemDiscount) {
        this.sharedItemDiscount = sharedItemDiscount;
    }

    public BigDecimal getSharedOrderDiscount() {
        return sharedOrderDiscount;
    }

    public void setSharedOrderDiscount(BigDecimal sharedOrderDiscount) {
        this.sharedOrderDiscount = sharedOrderDiscount;
    }

    public String getPriceEntityId() {
        return priceEntityId;
    }

    public void setPriceEntityId(String priceEntityId) {
        this.priceEntityId = priceEntityId;
    }

    public String getPriceEntityTypeId() {
        return priceEntityTypeId;
    }

    public void setPriceEntityTypeId(String priceEntityTypeId) {
        this.priceEntityTypeId = priceEntityTypeId;
    }

    public String getMoneyTypeId() {
        return moneyTypeId;
    }

    public void setMoneyTypeId(String moneyTypeId) {
        this.moneyTypeId = moneyTypeId;
    }

    public String getMoneyTypeName() {
        return moneyTypeName;
    }

    public void setMoneyTypeName(String moneyTypeName) {
        this.moneyTypeName = moneyTypeName;
    }

    public int getLimitCount() {
        return limitCount;
    }

    public void setLimitCount(int limitCount) {
        this.limitCount = limitCount;
    }

    public String getPriceVersionId() {
        return priceVersionId;
    }

    public void setPriceVersionId(String priceVersionId) {
        this.priceVersionId = priceVersionId;
    }

    public String getPriceId() {
        return priceId;
    }

    public void setPriceId(String priceId) {
        this.priceId = priceId;
    }


    public BigDecimal getOriginUnitPrice() {
        return originUnitPrice;
    }

    public void setOriginUnitPrice(BigDecimal originUnitPrice) {
        this.originUnitPrice = originUnitPrice;
    }

    public BigDecimal getOriginTotalPrice() {
        return originTotalPrice;
    }

    public void setOriginTotalPrice(BigDecimal originTotalPrice) {
        this.originTotalPrice = originTotalPrice;
    }

    public List<BuyItem> getCombiItems() {
        return combiItems;
    }

    /**
     * Keeps the caller's list instance, so later changes to that list show through getCombiItems,
     * and the reverse.
     */
    public void setCombiItems(List<BuyItem> combiItems) {
        this.combiItems = combiItems;
    }

    /**
     * The getter and setter follow the JavaBean boolean form for a property named combiProduct, so
     * bean-mapping tools that go by accessors see that name rather than isCombiProduct.
     */
    public boolean isCombiProduct() {
        return isCombiProduct;
    }

    public void setCombiProduct(boolean combiProduct) {
        isCombiProduct = combiProduct;
    }

    public long getAddTime() {
        return addTime;
    }

    public void setAddTime(long addTime) {
        this.addTime = addTime;
    }

    public long getUnitWeight() {
        return unitWeight;
    }

    public void setUnitWeight(long unitWeight) {
        this.unitWeight = unitWeight;
    }

    public long getTotalWeight() {
        return totalWeight;
    }

    public void setTotalWeight(long totalWeight) {
        this.totalWeight = totalWeight;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getSkuId() {
        return skuId;
    }

    public void setSkuId(String skuId) {
        this.skuId = skuId;
    }

    public BigDecimal getNumber() {
        return number;
    }

    /**
     * Only stores the quantity; amount, totalWeight, originTotalPrice and totalDealPrice keep
     * their old values. For example, changing number from 2 to 3 while totalDealPrice is 20 leaves
     * totalDealPrice at 20 until it is set again.
     */
    public void setNumber(BigDecimal number) {
        this.number = number;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getLowType() {
        return lowType;
    }

    public void setLowType(String lowType) {
        this.lowType = lowType;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }
}
