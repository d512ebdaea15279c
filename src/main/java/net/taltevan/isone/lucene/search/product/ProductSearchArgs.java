/*
 * Carries the criteria of one product search as plain mutable fields with getters and setters, and
 * plugs them into the shared search client by reporting the product search type and handing out
 * the product query builder. An instance is filled through its setters or built from JSON by
 * getFromJsonString, then passed on as a SearchArgs. The class itself checks no values and builds
 * no query; it only stores what it is given. Numeric bounds start at sentinel values rather than
 * zero: the begin/end times at Long.MAX_VALUE and the low/high bounds at -1. By contrast, price,
 * salesCount and lastModifyTime keep Java's default of 0, and every String, list, collection and
 * map field starts as null.
 */
package net.taltevan.isone.lucene.search.product;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.lucene.search.SearchTypes;

/**
 * Fields are read and written without synchronization, so an instance that is still being filled
 * needs outside coordination before another thread reads it.
 */
public class ProductSearchArgs extends SearchArgs {
    private String id;
    private String name;
    private String merchantId;
    private String columnId;
    private String path;
    private String withoutPath;
    private String organization;
    /**
     * Unlike the low/high bounds further down, these start at 0, so an untouched value cannot be
     * told apart from an explicit 0.
     */
    private long price;
    private long salesCount;
    private String certifyState;
    /**
     * Begin/end times default to Long.MAX_VALUE, so any smaller value a caller sets stays
     * distinguishable from an untouched field. Setting Long.MAX_VALUE explicitly looks exactly
     * like never setting it.
     */
    private long createBeginTime = Long.MAX_VALUE;
    private long createEndTime = Long.MAX_VALUE;
    private long modifyBeginTime = Long.MAX_VALUE;
    private long modifyEndTime = Long.MAX_VALUE;
    private long lastPublishBeginTime = Long.MAX_VALUE;
    private long lastPublishEndTime = Long.MAX_VALUE;
    private long certifyBeginTime = Long.MAX_VALUE;
    private long certifyEndTime = Long.MAX_VALUE;
    /**
     * Low/high bounds default to -1, which keeps an unset bound apart from a set one as long as
     * callers pass only non-negative values. An explicit 0 is stored as a real bound, for example
     * lowTotalPrice 0 with highTotalPrice 500.
     */
    private long lowTotalPrice = -1;
    private long highTotalPrice = -1;
    private long lowIntegralPrice = -1;
    private long highIntegralPrice = -1;
    /**
     * Free-form extra parameters. The setter stores the caller's map itself and the getter returns
     * that same map, so edits on either side change this object's state.
     */
    private Map<String, String> otherParams;
    private String showState;
    private String withoutShowState;
    private String brandId;
    private String keyword;
    /**
     * Flag-like fields such as this one are Strings rather than booleans, so besides any text they
     * can stay null. This class accepts any value, including empty text.
     */
    private String isSpecialPrice;
    private String erpCode;
    private String combiType;
    private String isVirtual;
    /**
     * List fields hold the caller's own list object because the setters assign without copying, so
     * later changes the caller makes to the list are seen here.
     */
    private List<String> columnIds;
    private List<String> withoutColumnIds;
    private List<String> withoutMerchantIds;
    private String isStockout;
    private String brand;
    /**
     * brand, brands, brandId and brandIds are four independent fields; no setter updates any of
     * the others, so a caller can leave them in any combination.
     */
    private Collection<String> brands;
    private String mainColumn;
    private String otherColumn;
    private String productNumber;
    private String supplierId;
    private String createUserKeyword;
    private String modifyUserKeyword;
    private String certifyUserKeyword;
    private String existPicState;
    private String barcode;
    private String isIntegralBuy;
    private String isPreSale;
    private String existsContent;
    private String existsMobileContent;
    private String salesShopId;
    private List<String> merchantIds;
    private long lowCashPrice = -1;
    private long highCashPrice = -1;
    private String regionId;
    /**
     * Starts at 0 rather than at a sentinel like the begin/end times above, and it has no
     * begin/end partner.
     */
    private long lastModifyTime;
    private String deliveryRegionId;
    private List<String> deliveryRegionIds;
    private String deliveryTemplateId;
    private String deliveryTemplateKey;
    private String isExistsDeliveryTemplate;
    private String isRecycleProduct;

    public void setLastModifyTime(long lastModifyTime) {
        this.lastModifyTime = lastModifyTime;
    }

    public long getLastModifyTime() {
        return lastModifyTime;
    }

    /**
     * Declared among the methods; field order has no effect on behavior. Like the other low/high
     * pairs, -1 marks a bound that has not been set.
     */
    private long lowIntegralBuyPrice = -1;
    private long highIntegralBuyPrice = -1;

    /**
     * Typed as Collection rather than List, so any collection type can be passed, and this class
     * promises neither order nor uniqueness of its elements.
     */
    private Collection<String> brandIds;
    
    public String getRegionId() {
        return regionId;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    /**
     * Passes this class's fully qualified name and the raw JSON to Util.getObjectFromJson, then
     * casts the result; the cast assumes that object is a ProductSearchArgs. Because the method
     * declares throws Exception, whatever the parse throws reaches the caller unchanged.
     */
    public static ProductSearchArgs getFromJsonString(String jsonString) throws Exception {
        return (ProductSearchArgs) Util.getObjectFromJson(ProductSearchArgs.class.getName(), jsonString);
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    /**
     * The accessor names drop the field's is prefix, so under JavaBeans naming the property is
     * stockout rather than isStockout. Tools that bind by accessor name see stockout.
     */
    public String getStockout() {
        return isStockout;
    }

    public void setStockout(String stockout) {
        isStockout = stockout;
    }

    public List<String> getWithoutColumnIds() {
        return withoutColumnIds;
    }

    public void setWithoutColumnIds(List<String> withoutColumnIds) {
        this.withoutColumnIds = withoutColumnIds;
    }

    public List<String> getWithoutMerchantIds() {
        return withoutMerchantIds;
    }

    public void setWithoutMerchantIds(List<String> withoutMerchantIds) {
        this.withoutMerchantIds = withoutMerchantIds;
    }

    public List<String> getColumnIds() {
        return columnIds;
    }

    public void setColumnIds(List<String> columnIds) {
        this.columnIds = columnIds;
    }

    /**
     * Same naming pattern as getStockout: the bean property is virtual while the field is
     * isVirtual.
     */
    public String getVirtual() {
        return isVirtual;
    }

    public void setVirtual(String virtual) {
        isVirtual = virtual;
    }

    public String getCombiType() {
        return combiType;
    }

    public void setCombiType(String combiType) {
        this.combiType = combiType;
    }

    /**
     * Range bounds for sales count and score, with -1 marking an unset bound. This differs from
     * the single salesCount field, which defaults to 0.
     */
    private long lowSalesCount = -1;
    private long highSalesCount = -1;
    private long lowScore = -1;
    private long highScore = -1;
    private String publishState;

    public Collection<String> getBrandIds() {
        return brandIds;
    }

    public void setBrandIds(Collection<String> brandIds) {
        this.brandIds = brandIds;
    }

    public long getHighSalesCount() {
        return highSalesCount;
    }

    public void setHighSalesCount(long highSalesCount) {
        this.highSalesCount = highSalesCount;
    }

    public long getLowSalesCount() {
        return lowSalesCount;
    }

    public void setLowSalesCount(long lowSalesCount) {
        this.lowSalesCount = lowSalesCount;
    }

    public String getBrandId() {
        return brandId;
    }

    public void setBrandId(String brandId) {
        this.brandId = brandId;
    }

    public String getShowState() {
        return showState;
    }

    public void setShowState(String showState) {
        this.showState = showState;
    }

    public long getCreateBeginTime() {
        return createBeginTime;
    }

    /**
     * Nothing ties a begin time to its end time, so a begin later than the end is stored as given.
     * The same holds for every begin/end and low/high pair in this class.
     */
    public void setCreateBeginTime(long createBeginTime) {
        this.createBeginTime = createBeginTime;
    }

    public long getCreateEndTime() {
        return createEndTime;
    }

    public void setCreateEndTime(long createEndTime) {
        this.createEndTime = createEndTime;
    }

    public long getModifyBeginTime() {
        return modifyBeginTime;
    }

    public void setModifyBeginTime(long modifyBeginTime) {
        this.modifyBeginTime = modifyBeginTime;
    }

    public long getModifyEndTime() {
        return modifyEndTime;
    }

    public void setModifyEndTime(long modifyEndTime) {
        this.modifyEndTime = modifyEndTime;
    }

    public long getLastPublishBeginTime() {
        return lastPublishBeginTime;
    }

    public void setLastPublishBeginTime(long lastPublishBeginTime) {
        this.lastPublishBeginTime = lastPublishBeginTime;
    }

    public long getLastPublishEndTime() {
        return lastPublishEndTime;
    }

    public void setLastPublishEndTime(long lastPublishEndTime) {
        this.lastPublishEndTime = lastPublishEndTime;
    }

    public long getCertifyBeginTime() {
        return certifyBeginTime;
    }

    public void setCertifyBeginTime(long certifyBeginTime) {
        this.certifyBeginTime = certifyBeginTime;
    }

    public long getCertifyEndTime() {
        return certifyEndTime;
    }

    public void setCertifyEndTime(long certifyEndTime) {
        this.certifyEndTime = certifyEndTime;
    }

    public long getPrice() {
        return price;
    }

    public void setPrice(long price) {
        this.price = price;
    }

    public long getSalesCount() {
        return salesCount;
    }

    public void setSalesCount(long salesCount) {
        this.salesCount = salesCount;
    }

    public String getCertifyState() {
        return certifyState;
    }

    public void setCertifyState(String certifyState) {
        this.certifyState = certifyState;
    }

    public String getPublishState() {
        return publishState;
    }

    public void setPublishState(String publishState) {
        this.publishState = publishState;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }


    public String getWithoutPath() {
        return withoutPath;
    }

    public void setWithoutPath(String withoutPath) {
        this.withoutPath = withoutPath;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public long getLowTotalPrice() {
        return lowTotalPrice;
    }

    public void setLowTotalPrice(long lowTotalPrice) {
        this.lowTotalPrice = lowTotalPrice;
    }

    public long getHighTotalPrice() {
        return highTotalPrice;
    }

    public void setHighTotalPrice(long highTotalPrice) {
        this.highTotalPrice = highTotalPrice;
    }

    /**
     * Fixed for every instance: the result depends on no field, so it is the same whatever
     * criteria are set.
     */
    @Override
    public SearchType getSearchType() {
        return SearchTypes.PRODUCT;
    }

    @Override
    public QueryBuilder getQueryBuilder() {
        return ProductQueryBuilder.getInstance();
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getColumnId() {
        return columnId;
    }

    public void setColumnId(String columnId) {
        this.columnId = columnId;
    }

    public Map<String, String> getOtherParams() {
        return otherParams;
    }

    public void setOtherParams(Map<String, String> otherParams) {
        this.otherParams = otherParams;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    /**
     * Bean property name is specialPrice, not isSpecialPrice, following the same pattern as
     * getStockout and getVirtual.
     */
    public String getSpecialPrice() {
        return isSpecialPrice;
    }

    public void setSpecialPrice(String specialPrice) {
        isSpecialPrice = specialPrice;
    }

    public String getErpCode() {
        return erpCode;
    }

    public void setErpCode(String erpCode) {
        this.erpCode = erpCode;
    }

    public long getLowScore() {
        return lowScore;
    }

    public void setLowScore(long lowScore) {
        this.lowScore = lowScore;
    }

    public long getHighScore() {
        return highScore;
    }

    public void setHighScore(long highScore) {
        this.highScore = highScore;
    }

    public String getWithoutShowState() {
        return withoutShowState;
    }

    public void setWithoutShowState(String withoutShowState) {
        this.withoutShowState = withoutShowState;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getMainColumn() {
        return mainColumn;
    }

    public void setMainColumn(String mainColumn) {
        this.mainColumn = mainColumn;
    }

    public String getOtherColumn() {
        return otherColumn;
    }

    public void setOtherColumn(String otherColumn) {
        this.otherColumn = otherColumn;
    }

    public String getProductNumber() {
        return productNumber;
    }

    public void setProductNumber(String productNumber) {
        this.productNumber = productNumber;
    }

    public String getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(String supplierId) {
        this.supplierId = supplierId;
    }

    public long getLowIntegralPrice() {
        return lowIntegralPrice;
    }

    public void setLowIntegralPrice(long lowIntegralPrice) {
        this.lowIntegralPrice = lowIntegralPrice;
    }

    public long getHighIntegralPrice() {
        return highIntegralPrice;
    }

    public void setHighIntegralPrice(long highIntegralPrice) {
        this.highIntegralPrice = highIntegralPrice;
    }

    public String getCreateUserKeyword() {
        return createUserKeyword;
    }

    public void setCreateUserKeyword(String createUserKeyword) {
        this.createUserKeyword = createUserKeyword;
    }

    public String getModifyUserKeyword() {
        return modifyUserKeyword;
    }

    public void setModifyUserKeyword(String modifyUserKeyword) {
        this.modifyUserKeyword = modifyUserKeyword;
    }

    public String getCertifyUserKeyword() {
        return certifyUserKeyword;
    }

    public void setCertifyUserKeyword(String certifyUserKeyword) {
        this.certifyUserKeyword = certifyUserKeyword;
    }

    public String getExistPicState() {
        return existPicState;
    }

    public void setExistPicState(String existPicState) {
        this.existPicState = existPicState;
    }

    public String getIsIntegralBuy() {
        return isIntegralBuy;
    }

    public void setIsIntegralBuy(String isIntegralBuy) {
        this.isIntegralBuy = isIntegralBuy;
    }

    public long getLowCashPrice() {
        return lowCashPrice;
    }

    public void setLowCashPrice(long lowCashPrice) {
        this.lowCashPrice = lowCashPrice;
    }

    public long getHighCashPrice() {
        return highCashPrice;
    }

    public void setHighCashPrice(long highCashPrice) {
        this.highCashPrice = highCashPrice;
    }

    public long getLowIntegralBuyPrice() {
        return lowIntegralBuyPrice;
    }

    public void setLowIntegralBuyPrice(long lowIntegralBuyPrice) {
        this.lowIntegralBuyPrice = lowIntegralBuyPrice;
    }

    public long getHighIntegralBuyPrice() {
        return highIntegralBuyPrice;
    }

    public void setHighIntegralBuyPrice(long highIntegralBuyPrice) {
        this.highIntegralBuyPrice = highIntegralBuyPrice;
    }

    public String getIsPreSale() {
        return isPreSale;
    }

    public void setIsPreSale(String isPreSale) {
        this.isPreSale = isPreSale;
    }

    public String getExistsContent() {
        return existsContent;
    }

    public void setExistsContent(String existsContent) {
        this.existsContent = existsContent;
    }

    public String getExistsMobileContent() {
        return existsMobileContent;
    }

    public void setExistsMobileContent(String existsMobileContent) {
        this.existsMobileContent = existsMobileContent;
    }

    /**
     * Returns the stored collection itself, so a caller that modifies it changes this object's
     * brands.
     */
    public Collection<String> getBrands() {
        return brands;
    }

    public void setBrands(Collection<String> brands) {
        this.brands = brands;
    }

    public String getSalesShopId() {
        return salesShopId;
    }

    public void setSalesShopId(String salesShopId) {
        this.salesShopId = salesShopId;
    }

    public List<String> getMerchantIds() {
        return merchantIds;
    }

    /**
     * The list is kept apart from the single merchantId and from withoutMerchantIds; setting one
     * leaves the others as they were.
     */
    public void setMerchantIds(List<String> merchantIds) {
        this.merchantIds = merchantIds;
    }

    public String getDeliveryRegionId() {
        return deliveryRegionId;
    }

    public void setDeliveryRegionId(String deliveryRegionId) {
        this.deliveryRegionId = deliveryRegionId;
    }

    public List<String> getDeliveryRegionIds() {
        return deliveryRegionIds;
    }

    /**
     * Kept alongside the single deliveryRegionId as a separate field; setting either one leaves
     * the other unchanged.
     */
    public void setDeliveryRegionIds(List<String> deliveryRegionIds) {
        this.deliveryRegionIds = deliveryRegionIds;
    }

    public String getDeliveryTemplateId() {
        return deliveryTemplateId;
    }

    public void setDeliveryTemplateId(String deliveryTemplateId) {
        this.deliveryTemplateId = deliveryTemplateId;
    }

    public String getDeliveryTemplateKey() {
        return deliveryTemplateKey;
    }

    public void setDeliveryTemplateKey(String deliveryTemplateKey) {
        this.deliveryTemplateKey = deliveryTemplateKey;
    }

    public String getIsExistsDeliveryTemplate() {
        return isExistsDeliveryTemplate;
    }

    public void setExistsDeliveryTemplate(String isExistsDeliveryTemplate) {
        this.isExistsDeliveryTemplate = isExistsDeliveryTemplate;
    }

    public String getIsRecycleProduct() {
        return isRecycleProduct;
    }

    public void setIsRecycleProduct(String isRecycleProduct) {
        this.isRecycleProduct = isRecycleProduct;
    }
}
