/*
 * Carries the criteria for one order search: ids and exclusions, single and list forms of types,
 * sources, columns and states, a begin/end pair for each order time, and min/max pairs for order
 * and delivery pay. getSearchType and getQueryBuilder bind the object to SearchTypes.ORDER and
 * OrderQueryBuilder. The private copyFields routine, used in both directions, moves values between
 * this class and OrderSearchArgsCopy only where a field on each side has the same name and the
 * same erased type. Renaming or retyping a field on one side therefore silently drops it from the
 * transfer, and reference values moved this way are shared, not duplicated.
 */
package net.taltevan.isone.lucene.search.order;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderType;

import org.json.JSONObject;

/**
 * Order search criteria, with the fields and defaults of OrderSearchArgsCopy, the plain holder
 * that export tasks store; get/setOrderSearchArgsCopy move the criteria between the two by field
 * name. Null fields and bounds left at their defaults add no clause in OrderQueryBuilder.
 */
public class OrderSearchArgs extends SearchArgs {
    /**
     * Match and exclusion on the order id are separate fields. Setting notId leaves id as it was,
     * and both may be set together.
     */
    private String id;
    private String notId;
    private String merger;
    private String loginId;
    private String aliasCode;
    private String aliasCodeAnalyzed;
    private String keyword;
    private String columnId;
    private String orderColumnId;
    /**
     * List forms sit beside the single-value forms, such as orderColumnId and orderColumnIds or
     * orderType and orderTypes. Each is its own field, so setting one neither clears nor fills the
     * other.
     */
    private List<String> orderColumnIds;
    private OrderType orderType;
    /**
     * This list and the other exclusion lists (withoutOrderSources, excludeDelWayId,
     * excludePaymentId) start as null, not as empty lists.
     */
    private List<OrderType> withoutOrderTypes;
    private List<OrderType> orderTypes;
    private String orderSource;
    private List<String> orderSources;
    private List<String> withoutOrderSources;
    private String creatorId;
    private String creatorName;
    private String creatorPhone;
    private String buyerId;
    private String sellerId;
    private String buyerName;
    private String sellerName;
    private String regionId;
    private String deliveryWayName;
    private String deliveryWayId;
    private List<String> excludeDelWayId;
    private List<String> excludePaymentId;
    private String productName;
    private String productId;
    private String objId;
    private String skuId;
    private String realSkuId;
    /**
     * Primitive int that starts at 0. Unlike the pay bounds it has no -1 marker, so 0 is both the
     * default and an ordinary value.
     */
    private int productAmount;
    private String needInvoice;
    private String rejected;
    /**
     * State criteria come as a single value, a single negated value and three lists
     * (orderStateType2states, notHasOrderStateType2states, orHasOrderStateType2states). All of
     * them start as null, and each is set on its own.
     */
    private OrderStateType2OrderState orderStateType2state;
    private OrderStateType2OrderState notHasOrderStateType2state;
    private List<OrderStateType2OrderState> orderStateType2states;
    private List<OrderStateType2OrderState> notHasOrderStateType2states;
    private List<OrderStateType2OrderState> orHasOrderStateType2states;
    private OrderState orderState;
    /**
     * The create and pay bounds are boxed Long, while the later time bounds are primitive, so only
     * these four setters accept null. Their defaults make an untouched pair span every long.
     * Example: setBeginCreateTime(1000L) alone leaves the pair at 1000 and Long.MAX_VALUE.
     */
    private Long beginCreateTime = Long.MIN_VALUE;
    private Long endCreateTime = Long.MAX_VALUE;
    private Long beginPayTime = Long.MIN_VALUE;
    private Long endPayTime = Long.MAX_VALUE;
    /**
     * The remaining time bounds are primitive long with the same Long.MIN_VALUE and Long.MAX_VALUE
     * defaults, so they can never be null. No setter checks that a begin is at or before its end.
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
     * This pair puts Begin and End at the end of its names, unlike the beginX/endX pairs. Because
     * copyFields matches exact names, the copy class must spell them the same way.
     */
    private long fastDeliveryTimeBegin = Long.MIN_VALUE;
    private long fastDeliveryTimeEnd = Long.MAX_VALUE;
    private long beginDeliveredTime = Long.MIN_VALUE;
    private long endDeliveredTime = Long.MAX_VALUE;
    /**
     * This is the only field given a fresh empty list per instance, so getOrderStateRecord on a
     * new object returns an empty list rather than null. setOrderStateRecord, or a transfer from a
     * copy, can replace it with any list or with null.
     */
    private List<JSONObject> orderStateRecord = new ArrayList<JSONObject>();
    /**
     * The pay bounds use -1 as unset instead of the MIN/MAX pair of the time bounds, so 0 is a
     * real bound. Example: orderPayMin 0 with orderPayMax at -1 bounds only the bottom. Min and
     * max are never checked against each other.
     */
    private long orderPayMax = -1L;
    private long orderPayMin = -1L;
    private long deliveryPayMax = -1L;
    private long deliveryPayMin = -1L;
    private String merchantId;
    private String purchaserName;
    private String purchaserPhone;
    private String processName;
    private String invoiceHeader;
    private String invoiceType;
    private String deliveryReg;
    private String isDeliveryPoint;
    private String deliveryRegionId;
    private String deliveryPointId;
    private String deliveryPointCode;
    private String isGenerateChange;
    private String isGenerateCancel;
    private String payment;
    private String payInterface;
    private String refundment;
    private String refundInterface;
    private String isApplyAfterService;
    private String organization;
    private String mainColumn;
    private String otherColumn;
    /**
     * Free-form extra criteria by name. The map starts as null, and the map passed to
     * setOtherParams is stored as given, not copied.
     */
    private Map<String, String> otherParams;
    private String isCps;
    private String tuiKId;
    private String promotionId;
    private String isPromotion;
    private String validateCode;
    private String createIP;
    private String promotionUserPhone;
    private String isPromotionOrder;
    private String buyerMobile;
    private String bShopId;
    private String productColumnId;
    private List<String> productColumnIds;
    private String needSend;
    private String exOrderSource;
    private List<String> mainColumns;
    private List<String> otherColumns;
    private String settlementId;
    private String createSettlement;
    private String hasRejected;
    private String hasShorted;
    private String isGift;
    private String receiverUserId;
    private String buyerOrReceiverUserId;
    private String receiverCompleted;
    private String relOrderId;
    /**
     * The buyer, seller and reseller lists start as null. They sit beside the single buyerId and
     * sellerId fields and do not replace them.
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
    private List<String> productIds;

    @Override
    public SearchType getSearchType() {
        return SearchTypes.ORDER;
    }

    /**
     * The builder comes from OrderQueryBuilder.getInstance on each call; this object holds no
     * builder reference.
     */
    @Override
    public QueryBuilder getQueryBuilder() {
        return OrderQueryBuilder.getInstance();
    }

    /**
     * Returns a new OrderSearchArgsCopy filled from this object. A copy field with no same-named,
     * same-typed field here keeps whatever its own initializer gave it. Lists, maps and other
     * references end up shared by both objects.
     */
    public OrderSearchArgsCopy getOrderSearchArgsCopy() {
        OrderSearchArgsCopy copy = new OrderSearchArgsCopy();
        // copyFields picks the direction from the runtime classes of its arguments, so the
        // argument order here is what makes data flow from this object into the copy.
        copyFields(this, copy);
        return copy;
    }

    /**
     * Overwrites each matching field here with the copy's value, nulls and unset markers included,
     * so criteria already set are replaced rather than merged. Fields that exist only in this
     * class keep their values. A null copy makes the first matching Field.get throw
     * NullPointerException.
     */
    public void setOrderSearchArgsCopy(OrderSearchArgsCopy copy) {
        copyFields(copy, this);
    }

    /**
     * Walks the copy's declared fields, not this class's, so a field present only in
     * OrderSearchArgs never moves in either direction. getDeclaredFields and getDeclaredField see
     * only fields declared on the class itself. Anything inherited, including state held by
     * SearchArgs, is therefore not transferred.
     */
    private static void copyFields(Object from, Object to) {
        for (Field source : OrderSearchArgsCopy.class.getDeclaredFields()) {
            // Static fields belong to the class rather than to one criteria object, so they are
            // left out.
            if (Modifier.isStatic(source.getModifiers())) {
                continue;
            }
            try {
                // A name missing here throws NoSuchFieldException, which the catch below absorbs,
                // so the loop goes on to the copy's next field.
                Field target = OrderSearchArgs.class.getDeclaredField(source.getName());
                // getType returns the erased class, so List<String> and List<OrderType> compare
                // equal, and such a list moves whatever its element type. A long field against a
                // Long field does not match, so that pair is skipped rather than boxed or unboxed.
                if (!target.getType().equals(source.getType())) {
                    continue;
                }
                // Both fields are private, so access is opened before each read and write.
                source.setAccessible(true);
                target.setAccessible(true);
                // A Field only works on objects of its declaring class, so the field from from's
                // class does the read and the field from to's class does the write. Example: in
                // getOrderSearchArgsCopy, from is this, so read is target; to is the new copy, so
                // write is source.
                Field read = from instanceof OrderSearchArgsCopy ? source : target;
                Field write = to instanceof OrderSearchArgsCopy ? source : target;
                // Plain assignment: primitives are copied, while lists, the map and JSON records
                // become shared. A later change to one object's list therefore shows in the other.
                write.set(to, read.get(from));
            } catch (NoSuchFieldException e) {
                // a criterion that only the copy holds
            } catch (IllegalAccessException e) {
                // An access failure stops the transfer with an unchecked exception, and fields
                // already written before it keep their new values.
                throw new IllegalStateException(e);
            }
        }
    }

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
     * Named like a boolean getter, but returns the String held in needSend.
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
     * Stores the caller's list itself, so later edits to that list change these criteria.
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
     * isDeliveryPoint has a second accessor pair, getDeliveryPoint and setDeliveryPoint. Both
     * pairs read and write this one field, so the last write through either wins.
     */
    public String getIsDeliveryPoint() {
        return isDeliveryPoint;
    }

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

    public long getDeliveryPayMin() {
        return deliveryPayMin;
    }

    public void setDeliveryPayMin(long deliveryPayMin) {
        this.deliveryPayMin = deliveryPayMin;
    }

    public long getDeliveryPayMax() {
        return deliveryPayMax;
    }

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
     * Reads the same field as getIsDeliveryPoint; only the accessor name differs.
     */
    public String getDeliveryPoint() {
        return isDeliveryPoint;
    }

    public void setDeliveryPoint(String deliveryPoint) {
        isDeliveryPoint = deliveryPoint;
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

    /**
     * Returns -1 while the bound is unset, and that value means unset rather than an amount.
     */
    public long getOrderPayMax() {
        return orderPayMax;
    }

    public void setOrderPayMax(long orderPayMax) {
        this.orderPayMax = orderPayMax;
    }

    public long getOrderPayMin() {
        return orderPayMin;
    }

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

    /**
     * Holds a single OrderType, null by default. It is independent of the orderTypes list and of
     * the withoutOrderTypes exclusion.
     */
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
     * Returns the boxed value, which is null after setBeginCreateTime(null); unboxing it then
     * throws NullPointerException.
     */
    public Long getBeginCreateTime() {
        return beginCreateTime;
    }

    public void setBeginCreateTime(Long beginCreateTime) {
        this.beginCreateTime = beginCreateTime;
    }

    public Long getEndCreateTime() {
        return endCreateTime;
    }

    public void setEndCreateTime(Long endCreateTime) {
        this.endCreateTime = endCreateTime;
    }

    public Long getBeginPayTime() {
        return beginPayTime;
    }

    public void setBeginPayTime(Long beginPayTime) {
        this.beginPayTime = beginPayTime;
    }

    public Long getEndPayTime() {
        return endPayTime;
    }

    /**
     * Accepts null as well as a number; passing Long.MAX_VALUE restores the untouched default.
     */
    public void setEndPayTime(Long endPayTime) {
        this.endPayTime = endPayTime;
    }

    public long getFastDeliveryTimeBegin() {
        return fastDeliveryTimeBegin;
    }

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

    public int getProductAmount() {
        return productAmount;
    }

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
     * The accessor drops the is prefix that the field isGenerateChange keeps. Because copyFields
     * goes by field name, the copy must also name its field isGenerateChange for this criterion to
     * move.
     */
    public String getGenerateChange() {
        return isGenerateChange;
    }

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

    public void setBeginFinishTime(long beginFinishTime) {
        this.beginFinishTime = beginFinishTime;
    }

    public long getBeginEstDelTime() {
        return beginEstDelTime;
    }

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
     * Same split as getGenerateChange: the accessor drops the is prefix of the field
     * isApplyAfterService.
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
     * Accessor pair over isCps; copyFields matches the field name isCps, not the property name
     * cps.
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
     * Returns the live list, so a caller that adds to it changes this object's criteria. After a
     * transfer from a copy, that same list also belongs to the copy.
     */
    public List<JSONObject> getOrderStateRecord() {
        return orderStateRecord;
    }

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
     * Returns the stored map itself, null unless set; entries added through it change this object
     * directly.
     */
    public Map<String, String> getOtherParams() {
        return otherParams;
    }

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
     * Accessor pair over isPromotion, which is separate from isPromotionOrder and promotionId;
     * those have their own accessors.
     */
    public String getPromotion() {
        return isPromotion;
    }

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

    /**
     * Keeps the lower-case b of the field bShopId after get and set.
     */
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

    /**
     * The last-modify bounds follow the MIN/MAX default of the other primitive time pairs, so an
     * untouched pair spans every long.
     */
    public long getBeginLastModifyTime() {
        return beginLastModifyTime;
    }

    public void setBeginLastModifyTime(long beginLastModifyTime) {
        this.beginLastModifyTime = beginLastModifyTime;
    }

    public long getEndLastModifyTime() {
        return endLastModifyTime;
    }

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

    /**
     * Stores the caller's list by reference, like the other list setters; a null argument returns
     * the criterion to its null default.
     */
    public List<String> getBuyerIds() {
        return buyerIds;
    }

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

    public void setPayInterfaceList(List<String> payInterfaceList) {
        this.payInterfaceList = payInterfaceList;
    }

    public String getUserDeleteState() {
        return userDeleteState;
    }

    public void setUserDeleteState(String userDeleteState) {
        this.userDeleteState = userDeleteState;
    }

    /**
     * Start of the delivered-time pair, Long.MIN_VALUE while untouched. Setting Long.MIN_VALUE
     * again restores that state, and no check ties it to endDeliveredTime.
     */
    public long getBeginDeliveredTime() {
        return beginDeliveredTime;
    }

    public void setBeginDeliveredTime(long beginDeliveredTime) {
        this.beginDeliveredTime = beginDeliveredTime;
    }

    public long getEndDeliveredTime() {
        return endDeliveredTime;
    }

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

    public void setBuyerReviewState(String buyerReviewState) {
        this.buyerReviewState = buyerReviewState;
    }
}
