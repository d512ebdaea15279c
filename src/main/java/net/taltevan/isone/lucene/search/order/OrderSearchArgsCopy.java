/*
 * Holds the criteria of one order search as a mutable bean. A caller creates it, sets only the
 * criteria it needs, and passes it on; the code that reads it back uses the getters. Identifiers,
 * names, flags and codes are plain Strings that stay null until set. Many criteria come as a
 * single value, a list to include and sometimes a list to exclude, each held in its own field.
 * Time criteria are begin/end pairs that start at the extremes of the long range, and the two pay
 * ranges start at -1. Each accessor only reads or writes one field, and two accessor pairs share
 * the same field.
 */
package net.taltevan.isone.lucene.search.order;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderType;

import org.json.JSONObject;

/**
 * No constructor is declared, so the implicit no-argument one leaves every field at the initial
 * value written below. equals and hashCode are not overridden, so two instances holding the same
 * criteria still compare unequal.
 */
public class OrderSearchArgsCopy {
    /**
     * id and notId are independent fields, and nothing here stops both from being set to the same
     * value at once.
     */
    private String id;
    private String notId;
    /**
     * Like most String criteria in this class, these default to null, which is how a reader can
     * tell a criterion was never given.
     */
    private String merger;
    private String loginId;
    /**
     * The plain and the analyzed alias code are stored separately. Setting one leaves the other
     * unchanged, so a caller that wants both forms must set both.
     */
    private String aliasCode;
    private String aliasCodeAnalyzed;
    private String keyword;
    /**
     * columnId, orderColumnId and orderColumnIds are three distinct fields. The single
     * orderColumnId is never merged into the list, so both may be set together.
     */
    private String columnId;
    private String orderColumnId;
    private List<String> orderColumnIds;
    /**
     * A single type, an exclude list (withoutOrderTypes) and an include list are kept apart. The
     * lists are null, not empty, until set, so a null list and an empty one stay distinguishable.
     */
    private OrderType orderType;
    private List<OrderType> withoutOrderTypes;
    private List<OrderType> orderTypes;
    /**
     * Same single, include and exclude layout as the order types above, but with String values.
     */
    private String orderSource;
    private List<String> orderSources;
    private List<String> withoutOrderSources;
    /**
     * Creator, buyer and seller criteria each have separate id and name fields; giving a name does
     * not fill in the matching id.
     */
    private String creatorId;
    private String creatorName;
    private String creatorPhone;
    private String buyerId;
    private String sellerId;
    private String buyerName;
    private String sellerName;
    /**
     * Region criteria are spread over these four fields plus deliveryReg and deliveryRegionId
     * further down. Each has its own accessor pair, and none copies into another.
     */
    private String deliveryRegion;
    private String deliveryRegionIdItSelf;
    private String deliveryRegionWithSubChild;
    private String regionId;
    private String deliveryWayName;
    private String deliveryWayId;
    /**
     * Exclusion lists of ids that are null until set; the setters keep the caller's list instance.
     */
    private List<String> excludeDelWayId;
    private List<String> excludePaymentId;
    private String productName;
    private String productId;
    private String objId;
    /**
     * skuId and realSkuId are separate fields, and no link is kept between them.
     */
    private String skuId;
    private String realSkuId;
    /**
     * A primitive int, so it starts at 0 and cannot be null; an amount that was never set reads
     * the same as an explicit 0.
     */
    private int productAmount;
    /**
     * String flags, so besides the values callers choose they have a third state, null, meaning
     * unset.
     */
    private String needInvoice;
    private String rejected;
    /**
     * These criteria come as a single value, a single notHas value, and plain, notHas and orHas
     * lists. All five are null until set and are independent of orderState below.
     */
    private OrderStateType2OrderState orderStateType2state;
    private OrderStateType2OrderState notHasOrderStateType2state;
    private List<OrderStateType2OrderState> orderStateType2states;
    private List<OrderStateType2OrderState> notHasOrderStateType2states;
    private List<OrderStateType2OrderState> orHasOrderStateType2states;
    private OrderState orderState;
    /**
     * The defaults Long.MIN_VALUE and Long.MAX_VALUE cover every long, so setting only one bound
     * leaves the other at the widest value. For example, setBeginCreateTime(1000L) alone gives the
     * pair [1000, Long.MAX_VALUE].
     */
    private Long beginCreateTime = Long.MIN_VALUE;
    private Long endCreateTime = Long.MAX_VALUE;
    /**
     * This pair and the create pair above are boxed Long, unlike the other time bounds, so a
     * caller may set them to null. The getters then return null, and unboxing that result into a
     * long throws NullPointerException.
     */
    private Long beginPayTime = Long.MIN_VALUE;
    private Long endPayTime = Long.MAX_VALUE;
    /**
     * Primitive bounds start at the same extremes but can never hold null; passing a null Long
     * into their setters throws NullPointerException during unboxing.
     */
    private long beginConfirmTime = Long.MIN_VALUE;
    private long endConfirmTime = Long.MAX_VALUE;
    private long beginShippedTime = Long.MIN_VALUE;
    private long endShippedTime = Long.MAX_VALUE;
    private long beginSignedTime = Long.MIN_VALUE;
    private long endSignedTime = Long.MAX_VALUE;
    private long beginFinishTime = Long.MIN_VALUE;
    private long endFinishTime = Long.MAX_VALUE;
    private long beginEstDelTime = Long.MIN_VALUE;
    private long endEstDelTime = Long.MAX_VALUE;
    private long beginLastModifyTime = Long.MIN_VALUE;
    private long endLastModifyTime = Long.MAX_VALUE;
    /**
     * This pair puts Begin and End at the end of the name instead of the start, so its accessors
     * are getFastDeliveryTimeBegin and getFastDeliveryTimeEnd; its defaults match the other pairs.
     */
    private long fastDeliveryTimeBegin = Long.MIN_VALUE;
    private long fastDeliveryTimeEnd = Long.MAX_VALUE;
    private long beginDeliveredTime = Long.MIN_VALUE;
    private long endDeliveredTime = Long.MAX_VALUE;
    /**
     * The only collection or map field created up front. getOrderStateRecord therefore returns an
     * empty list rather than null until setOrderStateRecord replaces it.
     */
    private List<JSONObject> orderStateRecord = new ArrayList<JSONObject>();
    /**
     * The pay bounds start at -1 rather than 0, so a bound explicitly set to 0 stays
     * distinguishable from one never set. Nothing here keeps a min at or below its max.
     */
    private long orderPayMax = -1L;
    private long orderPayMin = -1L;
    private long deliveryPayMax = -1L;
    private long deliveryPayMin = -1L;
    private String merchantId;
    private String userId;
    private String refOrderId;
    private String refOrderAliasCode;
    private String purchaserName;
    private String purchaserPhone;
    private String processName;
    private String createUserName;
    private String invoiceHeader;
    private String invoiceType;
    /**
     * deliveryReg is its own field, separate from deliveryRegion, deliveryRegionId and regionId.
     */
    private String deliveryReg;
    /**
     * Both getIsDeliveryPoint/setIsDeliveryPoint and getDeliveryPoint/setDeliveryPoint read and
     * write this field. The last call to either setter decides what both getters return.
     */
    private String isDeliveryPoint;
    private String deliveryRegionId;
    private String deliveryPointId;
    private String deliveryPointCode;
    /**
     * Several is-prefixed fields are reached through accessors that drop the prefix:
     * isGenerateChange, isGenerateCancel, isApplyAfterService, isCps and isPromotion.
     * isDeliveryPoint, isPromotionOrder, isGift and isAppointedService keep the prefix in at least
     * one accessor pair.
     */
    private String isGenerateChange;
    private String isGenerateCancel;
    /**
     * payment and payInterface hold single values. payInterfaceList further down is a separate
     * list, and setting one never touches the other.
     */
    private String payment;
    private String payInterface;
    private String refundment;
    private String refundInterface;
    private String isApplyAfterService;
    private String organization;
    private String mainColumn;
    private String otherColumn;
    /**
     * Extra criteria as String key/value pairs, null until set. The setter stores the caller's map
     * itself, so later changes the caller makes are seen through getOtherParams.
     */
    private Map<String, String> otherParams;
    private String isCps;
    private String tuiKId;
    private String promotionId;
    /**
     * isPromotion and isPromotionOrder are different fields with differently shaped accessors
     * (getPromotion versus getIsPromotionOrder); setting one does not set the other.
     */
    private String isPromotion;
    private String validateCode;
    private String createIP;
    private String promotionUserPhone;
    private String isPromotionOrder;
    private String buyerMobile;
    /**
     * Its accessors are spelled getbShopId and setbShopId, with a lower-case b, matching the field
     * name as written.
     */
    private String bShopId;
    private String productColumnId;
    private List<String> productColumnIds;
    private String needSend;
    private String exOrderSource;
    /**
     * These lists sit beside the single mainColumn and otherColumn values. Each list and each
     * single value is stored apart, so setting a list does not fill in the single value.
     */
    private List<String> mainColumns;
    private List<String> otherColumns;
    private String settlementId;
    private String createSettlement;
    private String hasRejected;
    private String hasShorted;
    private String isGift;
    /**
     * receiverUserId, buyerOrReceiverUserId, buyerId and userId are four separate fields. Setting
     * buyerOrReceiverUserId fills in none of the others.
     */
    private String receiverUserId;
    private String buyerOrReceiverUserId;
    private String receiverCompleted;
    private String relOrderId;
    /**
     * buyerIds and sellerIds sit beside the single buyerId and sellerId fields, and resellerIds
     * has no single counterpart; all three lists are null until set.
     */
    private List<String> buyerIds;
    private List<String> sellerIds;
    private List<String> resellerIds;
    private String userDeleteState;
    private String refundState;
    private String buyerReviewState;
    private String promotionApply;
    private String splitted;
    private String appointedServiceApply;
    private List<String> payInterfaceList;
    private String appointedServiceId;
    private String isAppointedService;
    /**
     * Distinct from productId and from productColumnIds; null until set.
     */
    private List<String> productIds;

    public String getPromotionApply() {
        return promotionApply;
    }

    public void setPromotionApply(String promotionApply) {
        this.promotionApply = promotionApply;
    }

    public String getSplitted() {
        return splitted;
    }

    public void setSplitted(String splitted) {
        this.splitted = splitted;
    }

    public String getAppointedServiceApply() {
        return appointedServiceApply;
    }

    public void setAppointedServiceApply(String appointedServiceApply) {
        this.appointedServiceApply = appointedServiceApply;
    }

    /**
     * The only accessor for needSend uses an is prefix yet returns the String. Callers therefore
     * get null, not false, when nothing was set.
     */
    public String isNeedSend() {
        return needSend;
    }

    public void setNeedSend(String needSend) {
        this.needSend = needSend;
    }

    public List<String> getResellerIds() {
        return resellerIds;
    }

    /**
     * Stores the given list itself, not a copy, as every list setter in this class does. Later
     * changes the caller makes to that list show up here, and passing null clears the criterion.
     */
    public void setResellerIds(List<String> resellerIds) {
        this.resellerIds = resellerIds;
    }

    public String getValidateCode() {
        return validateCode;
    }

    public void setValidateCode(String validateCode) {
        this.validateCode = validateCode;
    }

    public String getDeliveryRegionId() {
        return deliveryRegionId;
    }

    public void setDeliveryRegionId(String deliveryRegionId) {
        this.deliveryRegionId = deliveryRegionId;
    }


    public String getDeliveryPointId() {
        return deliveryPointId;
    }

    public void setDeliveryPointId(String deliveryPointId) {
        this.deliveryPointId = deliveryPointId;
    }

    public String getDeliveryPointCode() {
        return deliveryPointCode;
    }

    public void setDeliveryPointCode(String deliveryPointCode) {
        this.deliveryPointCode = deliveryPointCode;
    }

    /**
     * Returns the same field as getDeliveryPoint, so the two always agree.
     */
    public String getIsDeliveryPoint() {
        return isDeliveryPoint;
    }

    /**
     * Overwrites whatever setDeliveryPoint stored earlier, and the reverse holds as well.
     */
    public void setIsDeliveryPoint(String isDeliveryPoint) {
        this.isDeliveryPoint = isDeliveryPoint;
    }

    public String getPayment() {
        return payment;
    }

    public void setPayment(String payment) {
        this.payment = payment;
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public String getCreateUserName() {
        return createUserName;
    }

    public void setCreateUserName(String createUserName) {
        this.createUserName = createUserName;
    }

    public String getInvoiceHeader() {
        return invoiceHeader;
    }

    public void setInvoiceHeader(String invoiceHeader) {
        this.invoiceHeader = invoiceHeader;
    }

    public String getDeliveryReg() {
        return deliveryReg;
    }

    public void setDeliveryReg(String deliveryReg) {
        this.deliveryReg = deliveryReg;
    }

    /**
     * Returns -1 while no minimum has been set.
     */
    public long getDeliveryPayMin() {
        return deliveryPayMin;
    }

    /**
     * Accepts any long, including negatives and a value above deliveryPayMax. Passing -1 returns
     * the bound to its unset default.
     */
    public void setDeliveryPayMin(long deliveryPayMin) {
        this.deliveryPayMin = deliveryPayMin;
    }

    public long getDeliveryPayMax() {
        return deliveryPayMax;
    }

    /**
     * The stored value is not compared with deliveryPayMin; for example, min 800 with max 200 is
     * kept as given.
     */
    public void setDeliveryPayMax(long deliveryPayMax) {
        this.deliveryPayMax = deliveryPayMax;
    }

    public String getDeliveryWayName() {
        return deliveryWayName;
    }

    public void setDeliveryWayName(String deliveryWayName) {
        this.deliveryWayName = deliveryWayName;
    }

    public String getAliasCodeAnalyzed() {
        return aliasCodeAnalyzed;
    }

    public void setAliasCodeAnalyzed(String aliasCodeAnalyzed) {
        this.aliasCodeAnalyzed = aliasCodeAnalyzed;
    }

    public String getDeliveryWayId() {
        return deliveryWayId;
    }

    public void setDeliveryWayId(String deliveryWayId) {
        this.deliveryWayId = deliveryWayId;
    }

    /**
     * Second name for getIsDeliveryPoint, reading the same isDeliveryPoint field.
     */
    public String getDeliveryPoint() {
        return isDeliveryPoint;
    }

    /**
     * Writes isDeliveryPoint directly, so it replaces any value given to setIsDeliveryPoint.
     */
    public void setDeliveryPoint(String deliveryPoint) {
        isDeliveryPoint = deliveryPoint;
    }

    public String getRefOrderAliasCode() {
        return refOrderAliasCode;
    }

    public void setRefOrderAliasCode(String refOrderAliasCode) {
        this.refOrderAliasCode = refOrderAliasCode;
    }

    public String getRefOrderId() {
        return refOrderId;
    }

    public void setRefOrderId(String refOrderId) {
        this.refOrderId = refOrderId;
    }

    public String getPurchaserName() {
        return purchaserName;
    }

    public void setPurchaserName(String purchaserName) {
        this.purchaserName = purchaserName;
    }

    public String getPurchaserPhone() {
        return purchaserPhone;
    }

    public void setPurchaserPhone(String purchaserPhone) {
        this.purchaserPhone = purchaserPhone;
    }

    public String getRegionId() {
        return regionId;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    public long getOrderPayMax() {
        return orderPayMax;
    }

    /**
     * For example, setOrderPayMax(500) with no minimum set leaves the pair at min -1 and max 500,
     * stored exactly as given.
     */
    public void setOrderPayMax(long orderPayMax) {
        this.orderPayMax = orderPayMax;
    }

    public long getOrderPayMin() {
        return orderPayMin;
    }

    /**
     * Like the delivery pay bounds, -1 here reads the same as never set.
     */
    public void setOrderPayMin(long orderPayMin) {
        this.orderPayMin = orderPayMin;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAliasCode() {
        return aliasCode;
    }

    public void setAliasCode(String aliasCode) {
        this.aliasCode = aliasCode;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getColumnId() {
        return columnId;
    }

    public void setColumnId(String columnId) {
        this.columnId = columnId;
    }

    public String getOrderColumnId() {
        return orderColumnId;
    }

    public void setOrderColumnId(String orderColumnId) {
        this.orderColumnId = orderColumnId;
    }

    public List<String> getOrderColumnIds() {
        return orderColumnIds;
    }

    public void setOrderColumnIds(List<String> orderColumnIds) {
        this.orderColumnIds = orderColumnIds;
    }

    public OrderType getOrderType() {
        return orderType;
    }

    public void setOrderType(OrderType orderType) {
        this.orderType = orderType;
    }

    public String getOrderSource() {
        return orderSource;
    }

    public void setOrderSource(String orderSource) {
        this.orderSource = orderSource;
    }

    public List<String> getOrderSources() {
        return orderSources;
    }

    public void setOrderSources(List<String> orderSources) {
        this.orderSources = orderSources;
    }

    public List<String> getWithoutOrderSources() {
        return withoutOrderSources;
    }

    public void setWithoutOrderSources(List<String> withoutOrderSources) {
        this.withoutOrderSources = withoutOrderSources;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getBuyerId() {
        return buyerId;
    }

    public void setBuyerId(String buyerId) {
        this.buyerId = buyerId;
    }

    public String getSellerId() {
        return sellerId;
    }

    public void setSellerId(String sellerId) {
        this.sellerId = sellerId;
    }

    public String getDeliveryRegion() {
        return deliveryRegion;
    }

    public void setDeliveryRegion(String deliveryRegion) {
        this.deliveryRegion = deliveryRegion;
    }

    public String getDeliveryRegionIdItSelf() {
        return deliveryRegionIdItSelf;
    }

    public void setDeliveryRegionIdItSelf(String deliveryRegionIdItSelf) {
        this.deliveryRegionIdItSelf = deliveryRegionIdItSelf;
    }

    public String getDeliveryRegionWithSubChild() {
        return deliveryRegionWithSubChild;
    }

    public void setDeliveryRegionWithSubChild(String deliveryRegionWithSubChild) {
        this.deliveryRegionWithSubChild = deliveryRegionWithSubChild;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getObjId() {
        return objId;
    }

    public void setObjId(String objId) {
        this.objId = objId;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getSellerName() {
        return sellerName;
    }

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    public OrderState getOrderState() {
        return orderState;
    }

    public void setOrderState(OrderState orderState) {
        this.orderState = orderState;
    }

    /**
     * Returns Long.MIN_VALUE until a begin time is set, or null if a caller stored null.
     */
    public Long getBeginCreateTime() {
        return beginCreateTime;
    }

    /**
     * The parameter is boxed, so null is stored as is and replaces the MIN_VALUE default; passing
     * Long.MIN_VALUE restores that default.
     */
    public void setBeginCreateTime(Long beginCreateTime) {
        this.beginCreateTime = beginCreateTime;
    }

    public Long getEndCreateTime() {
        return endCreateTime;
    }

    /**
     * Nothing checks that the end is after the begin; for example, begin 2000 with end 1000 is
     * stored unchanged.
     */
    public void setEndCreateTime(Long endCreateTime) {
        this.endCreateTime = endCreateTime;
    }

    public Long getBeginPayTime() {
        return beginPayTime;
    }

    /**
     * Same boxed handling as the create time: null is accepted and later returned by
     * getBeginPayTime.
     */
    public void setBeginPayTime(Long beginPayTime) {
        this.beginPayTime = beginPayTime;
    }

    public Long getEndPayTime() {
        return endPayTime;
    }

    /**
     * Passing Long.MAX_VALUE puts the end back to its unset default.
     */
    public void setEndPayTime(Long endPayTime) {
        this.endPayTime = endPayTime;
    }

    public long getFastDeliveryTimeBegin() {
        return fastDeliveryTimeBegin;
    }

    /**
     * Primitive parameter, so this bound can never become null, unlike the create and pay bounds.
     */
    public void setFastDeliveryTimeBegin(long fastDeliveryTimeBegin) {
        this.fastDeliveryTimeBegin = fastDeliveryTimeBegin;
    }

    public long getFastDeliveryTimeEnd() {
        return fastDeliveryTimeEnd;
    }

    public void setFastDeliveryTimeEnd(long fastDeliveryTimeEnd) {
        this.fastDeliveryTimeEnd = fastDeliveryTimeEnd;
    }

    public String getNeedInvoice() {
        return needInvoice;
    }

    public void setNeedInvoice(String needInvoice) {
        this.needInvoice = needInvoice;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    /**
     * Returns 0 for an amount that was never set.
     */
    public int getProductAmount() {
        return productAmount;
    }

    /**
     * Any int is accepted, including 0 and negatives; no range is enforced here.
     */
    public void setProductAmount(int productAmount) {
        this.productAmount = productAmount;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getCreatorPhone() {
        return creatorPhone;
    }

    public void setCreatorPhone(String creatorPhone) {
        this.creatorPhone = creatorPhone;
    }

    public OrderStateType2OrderState getOrderStateType2state() {
        return orderStateType2state;
    }

    public void setOrderStateType2state(OrderStateType2OrderState orderStateType2state) {
        this.orderStateType2state = orderStateType2state;
    }

    public List<OrderStateType2OrderState> getOrderStateType2states() {
        return orderStateType2states;
    }

    public void setOrderStateType2states(List<OrderStateType2OrderState> orderStateType2states) {
        this.orderStateType2states = orderStateType2states;
    }

    public List<String> getExcludeDelWayId() {
        return excludeDelWayId;
    }

    public void setExcludeDelWayId(List<String> excludeDelWayId) {
        this.excludeDelWayId = excludeDelWayId;
    }

    public List<String> getExcludePaymentId() {
        return excludePaymentId;
    }

    public void setExcludePaymentId(List<String> excludePaymentId) {
        this.excludePaymentId = excludePaymentId;
    }

    /**
     * Reads the isGenerateChange field. The accessor name drops the is, so JavaBeans introspection
     * sees a property called generateChange.
     */
    public String getGenerateChange() {
        return isGenerateChange;
    }

    /**
     * Writes isGenerateChange; the cancel pair below follows the same naming.
     */
    public void setGenerateChange(String generateChange) {
        isGenerateChange = generateChange;
    }

    public String getGenerateCancel() {
        return isGenerateCancel;
    }

    public void setGenerateCancel(String generateCancel) {
        isGenerateCancel = generateCancel;
    }

    public String getSkuId() {
        return skuId;
    }

    public void setSkuId(String skuId) {
        this.skuId = skuId;
    }

    public String getRealSkuId() {
        return realSkuId;
    }

    public void setRealSkuId(String realSkuId) {
        this.realSkuId = realSkuId;
    }

    public long getBeginFinishTime() {
        return beginFinishTime;
    }

    /**
     * The primitive begin/end pairs are all set independently. Moving the begin past the end, for
     * example begin 5000 with end 4000, is stored unchanged.
     */
    public void setBeginFinishTime(long beginFinishTime) {
        this.beginFinishTime = beginFinishTime;
    }

    public long getBeginEstDelTime() {
        return beginEstDelTime;
    }

    /**
     * Only moves the begin of the estimated delivery pair; the end keeps its own value.
     */
    public void setBeginEstDelTime(long beginEstDelTime) {
        this.beginEstDelTime = beginEstDelTime;
    }

    public long getEndEstDelTime() {
        return endEstDelTime;
    }

    public void setEndEstDelTime(long endEstDelTime) {
        this.endEstDelTime = endEstDelTime;
    }

    public long getEndFinishTime() {
        return endFinishTime;
    }

    public void setEndFinishTime(long endFinishTime) {
        this.endFinishTime = endFinishTime;
    }

    public long getBeginConfirmTime() {
        return beginConfirmTime;
    }

    public void setBeginConfirmTime(long beginConfirmTime) {
        this.beginConfirmTime = beginConfirmTime;
    }

    public long getEndConfirmTime() {
        return endConfirmTime;
    }

    /**
     * Passing Long.MAX_VALUE restores the open-ended default for this bound.
     */
    public void setEndConfirmTime(long endConfirmTime) {
        this.endConfirmTime = endConfirmTime;
    }

    public long getBeginShippedTime() {
        return beginShippedTime;
    }

    public void setBeginShippedTime(long beginShippedTime) {
        this.beginShippedTime = beginShippedTime;
    }

    public long getEndShippedTime() {
        return endShippedTime;
    }

    public void setEndShippedTime(long endShippedTime) {
        this.endShippedTime = endShippedTime;
    }

    public long getBeginSignedTime() {
        return beginSignedTime;
    }

    public void setBeginSignedTime(long beginSignedTime) {
        this.beginSignedTime = beginSignedTime;
    }

    public long getEndSignedTime() {
        return endSignedTime;
    }

    public void setEndSignedTime(long endSignedTime) {
        this.endSignedTime = endSignedTime;
    }

    public String getPayInterface() {
        return payInterface;
    }

    public void setPayInterface(String payInterface) {
        this.payInterface = payInterface;
    }

    public String getRefundment() {
        return refundment;
    }

    public void setRefundment(String refundment) {
        this.refundment = refundment;
    }

    public String getRefundInterface() {
        return refundInterface;
    }

    public void setRefundInterface(String refundInterface) {
        this.refundInterface = refundInterface;
    }

    /**
     * Reads isApplyAfterService under a name without the is.
     */
    public String getApplyAfterService() {
        return isApplyAfterService;
    }

    public void setApplyAfterService(String applyAfterService) {
        isApplyAfterService = applyAfterService;
    }

    public List<OrderStateType2OrderState> getNotHasOrderStateType2states() {
        return notHasOrderStateType2states;
    }

    public void setNotHasOrderStateType2states(List<OrderStateType2OrderState> notHasOrderStateType2states) {
        this.notHasOrderStateType2states = notHasOrderStateType2states;
    }

    public OrderStateType2OrderState getNotHasOrderStateType2state() {
        return notHasOrderStateType2state;
    }

    public void setNotHasOrderStateType2state(OrderStateType2OrderState notHasOrderStateType2state) {
        this.notHasOrderStateType2state = notHasOrderStateType2state;
    }

    public List<OrderStateType2OrderState> getOrHasOrderStateType2states() {
        return orHasOrderStateType2states;
    }

    public void setOrHasOrderStateType2states(List<OrderStateType2OrderState> orHasOrderStateType2states) {
        this.orHasOrderStateType2states = orHasOrderStateType2states;
    }

    public List<OrderType> getOrderTypes() {
        return orderTypes;
    }

    public void setOrderTypes(List<OrderType> orderTypes) {
        this.orderTypes = orderTypes;
    }

    public List<OrderType> getWithoutOrderTypes() {
        return withoutOrderTypes;
    }

    public void setWithoutOrderTypes(List<OrderType> withoutOrderTypes) {
        this.withoutOrderTypes = withoutOrderTypes;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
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

    /**
     * Reads isCps; the accessor pair is named getCps and setCps.
     */
    public String getCps() {
        return isCps;
    }

    public void setCps(String cps) {
        isCps = cps;
    }

    public String getTuiKId() {
        return tuiKId;
    }

    public void setTuiKId(String tuiKId) {
        this.tuiKId = tuiKId;
    }

    /**
     * Returns the live list, not a copy, so add or clear calls on the result change this object's
     * criteria directly.
     */
    public List<JSONObject> getOrderStateRecord() {
        return orderStateRecord;
    }

    /**
     * Passing null makes getOrderStateRecord return null from then on, losing the empty-list
     * default set at construction.
     */
    public void setOrderStateRecord(List<JSONObject> orderStateRecord) {
        this.orderStateRecord = orderStateRecord;
    }

    public String getRejected() {
        return rejected;
    }

    public void setRejected(String rejected) {
        this.rejected = rejected;
    }

    /**
     * Returns the map given to setOtherParams, or null if none was given.
     */
    public Map<String, String> getOtherParams() {
        return otherParams;
    }

    /**
     * Keeps the caller's map, so entries added by the caller afterwards are part of this object's
     * criteria.
     */
    public void setOtherParams(Map<String, String> otherParams) {
        this.otherParams = otherParams;
    }

    public String getNotId() {
        return notId;
    }

    public void setNotId(String notId) {
        this.notId = notId;
    }

    public String getMerger() {
        return merger;
    }

    public void setMerger(String merger) {
        this.merger = merger;
    }

    public String getLoginId() {
        return loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public String getPromotionId() {
        return promotionId;
    }

    public void setPromotionId(String promotionId) {
        this.promotionId = promotionId;
    }

    /**
     * Reads isPromotion, not isPromotionOrder.
     */
    public String getPromotion() {
        return isPromotion;
    }

    /**
     * Writes only isPromotion; setIsPromotionOrder is the way to set the other flag.
     */
    public void setPromotion(String promotion) {
        isPromotion = promotion;
    }

    public String getCreateIP() {
        return createIP;
    }

    public void setCreateIP(String createIP) {
        this.createIP = createIP;
    }

    public List<String> getProductIds() {
        return productIds;
    }

    public void setProductIds(List<String> productIds) {
        this.productIds = productIds;
    }

    public String getPromotionUserPhone() {
        return promotionUserPhone;
    }

    public void setPromotionUserPhone(String promotionUserPhone) {
        this.promotionUserPhone = promotionUserPhone;
    }

    /**
     * Unlike getPromotion, this accessor keeps the is in its name.
     */
    public String getIsPromotionOrder() {
        return isPromotionOrder;
    }

    public void setIsPromotionOrder(String isPromotionOrder) {
        this.isPromotionOrder = isPromotionOrder;
    }

    public String getBuyerMobile() {
        return buyerMobile;
    }

    public void setBuyerMobile(String buyerMobile) {
        this.buyerMobile = buyerMobile;
    }

    public String getbShopId() {
        return bShopId;
    }

    public void setbShopId(String bShopId) {
        this.bShopId = bShopId;
    }

    public String getAppointedServiceId() {
        return appointedServiceId;
    }

    public void setAppointedServiceId(String appointedServiceId) {
        this.appointedServiceId = appointedServiceId;
    }

    public String getIsAppointedService() {
        return isAppointedService;
    }

    public void setIsAppointedService(String isAppointedService) {
        this.isAppointedService = isAppointedService;
    }

    public long getBeginLastModifyTime() {
        return beginLastModifyTime;
    }

    /**
     * Same open-ended default as the other primitive bounds; for example, setting only the begin
     * to 1000 leaves the end at Long.MAX_VALUE.
     */
    public void setBeginLastModifyTime(long beginLastModifyTime) {
        this.beginLastModifyTime = beginLastModifyTime;
    }

    public long getEndLastModifyTime() {
        return endLastModifyTime;
    }

    /**
     * No check ties this end to beginLastModifyTime.
     */
    public void setEndLastModifyTime(long endLastModifyTime) {
        this.endLastModifyTime = endLastModifyTime;
    }

    public String getProductColumnId() {
        return productColumnId;
    }

    public void setProductColumnId(String productColumnId) {
        this.productColumnId = productColumnId;
    }

    public List<String> getProductColumnIds() {
        return productColumnIds;
    }

    /**
     * The list is kept by reference and stays separate from the single productColumnId.
     */
    public void setProductColumnIds(List<String> productColumnIds) {
        this.productColumnIds = productColumnIds;
    }

    public String getExOrderSource() {
        return exOrderSource;
    }

    public void setExOrderSource(String exOrderSource) {
        this.exOrderSource = exOrderSource;
    }

    public List<String> getMainColumns() {
        return mainColumns;
    }

    public void setMainColumns(List<String> mainColumns) {
        this.mainColumns = mainColumns;
    }

    public List<String> getOtherColumns() {
        return otherColumns;
    }

    public void setOtherColumns(List<String> otherColumns) {
        this.otherColumns = otherColumns;
    }

    public String getCreateSettlement() {
        return createSettlement;
    }

    public void setCreateSettlement(String createSettlement) {
        this.createSettlement = createSettlement;
    }

    public String getSettlementId() {
        return settlementId;
    }

    public void setSettlementId(String settlementId) {
        this.settlementId = settlementId;
    }

    public String getHasRejected() {
        return hasRejected;
    }

    public void setHasRejected(String hasRejected) {
        this.hasRejected = hasRejected;
    }

    public String getHasShorted() {
        return hasShorted;
    }

    public void setHasShorted(String hasShorted) {
        this.hasShorted = hasShorted;
    }

    public String getIsGift() {
        return isGift;
    }

    public void setIsGift(String isGift) {
        this.isGift = isGift;
    }

    public String getReceiverUserId() {
        return receiverUserId;
    }

    public void setReceiverUserId(String receiverUserId) {
        this.receiverUserId = receiverUserId;
    }

    public String getBuyerOrReceiverUserId() {
        return buyerOrReceiverUserId;
    }

    /**
     * Writes only buyerOrReceiverUserId; buyerId and receiverUserId keep their own values.
     */
    public void setBuyerOrReceiverUserId(String buyerOrReceiverUserId) {
        this.buyerOrReceiverUserId = buyerOrReceiverUserId;
    }

    public String getReceiverCompleted() {
        return receiverCompleted;
    }

    public void setReceiverCompleted(String receiverCompleted) {
        this.receiverCompleted = receiverCompleted;
    }

    public String getRelOrderId() {
        return relOrderId;
    }

    public void setRelOrderId(String relOrderId) {
        this.relOrderId = relOrderId;
    }

    public List<String> getBuyerIds() {
        return buyerIds;
    }

    /**
     * Replaces the whole list; passing null returns the criterion to its unset state.
     */
    public void setBuyerIds(List<String> buyerIds) {
        this.buyerIds = buyerIds;
    }

    public List<String> getSellerIds() {
        return sellerIds;
    }

    public void setSellerIds(List<String> sellerIds) {
        this.sellerIds = sellerIds;
    }

    public List<String> getPayInterfaceList() {
        return payInterfaceList;
    }

    /**
     * Kept apart from the single payInterface value, so both can be set at once.
     */
    public void setPayInterfaceList(List<String> payInterfaceList) {
        this.payInterfaceList = payInterfaceList;
    }

    public String getUserDeleteState() {
        return userDeleteState;
    }

    public void setUserDeleteState(String userDeleteState) {
        this.userDeleteState = userDeleteState;
    }

    public long getBeginDeliveredTime() {
        return beginDeliveredTime;
    }

    /**
     * Starts from Long.MIN_VALUE like the other begin bounds, and passing that value restores the
     * default.
     */
    public void setBeginDeliveredTime(long beginDeliveredTime) {
        this.beginDeliveredTime = beginDeliveredTime;
    }

    public long getEndDeliveredTime() {
        return endDeliveredTime;
    }

    /**
     * Passing Long.MAX_VALUE puts this end back to its unset default.
     */
    public void setEndDeliveredTime(long endDeliveredTime) {
        this.endDeliveredTime = endDeliveredTime;
    }

    public String getRefundState() {
        return refundState;
    }

    public void setRefundState(String refundState) {
        this.refundState = refundState;
    }

    public String getBuyerReviewState() {
        return buyerReviewState;
    }

    /**
     * Stores the String as given; null marks the criterion as unset, as with the other String
     * fields.
     */
    public void setBuyerReviewState(String buyerReviewState) {
        this.buyerReviewState = buyerReviewState;
    }
}
