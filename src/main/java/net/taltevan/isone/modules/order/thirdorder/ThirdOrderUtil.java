/*
 * Turns an externally supplied order into a platform order. It checks the consignee fields,
 * resolves the province/city/district names to a single region column, finds or creates the buyer
 * member, prices each line item from the seller's SKU catalogue, and hands the assembled JSON
 * order to the order service. addOrder drives the whole flow and calls loadOrderAttr and
 * getRegionId; getRegionId in turn calls getquId once per region level. The static orderAttr array
 * is refilled by loadOrderAttr on every addOrder call and is read later in that same call to map
 * the channel name to a dynamic attribute value. Failures leave addOrder as a ThirdOrderException
 * carrying an ExceptionCode, so callers can tell validation, member, item, payment, channel and
 * stock errors apart.
 */
package net.taltevan.isone.modules.order.thirdorder;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.dynaattr.DynaAttrUtil;
import net.taltevan.isone.commons.DigestUtil;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.column.ColumnSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.openapi.CommonOrderUtil;
import net.taltevan.isone.modules.order.OrderExceptionInfoHelper;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderItemObjectType;
import net.taltevan.isone.modules.order.bean.OrderItemPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.bean.OrderSource;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.order.thirdorder.bean.ThirdOrder;
import net.taltevan.isone.modules.order.thirdorder.bean.ThirdOrderItem;
import net.taltevan.isone.modules.order.thirdorder.exception.ExceptionCode;
import net.taltevan.isone.modules.order.thirdorder.exception.ThirdOrderException;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.price.SkuUtil;
import net.taltevan.isone.modules.pricepolicy.PricePolicyHelper;
import net.taltevan.isone.modules.shoppingcart.bean.CartType;
import net.taltevan.isone.modules.user.UserUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ThirdOrderUtil {

    // 订单渠道属性的标准值
    static JSONArray orderAttr = new JSONArray();

    /**
     * Refreshes orderAttr with the standardValues array of attribute attr_order_001, taken from
     * template attrTemplate_order_001, by scanning each group's attrs until the first attribute
     * with that id. If no attribute matches, orderAttr keeps whatever it held before (initially an
     * empty array). If an exception is thrown, for example when groups is missing and jGroups is
     * null, the stack trace is printed and orderAttr is likewise kept. In both cases channel
     * matching in addOrder then works against the old values.
     */
    static void loadOrderAttr() {
        try{
            JSONObject jTemplate = DynaAttrUtil.getCompleteAttrTemplate("attrTemplate_order_001");
            JSONArray jGroups = jTemplate.optJSONArray("groups");
            for (int i = 0; i < jGroups.length(); i++) {
                JSONObject group = jGroups.optJSONObject(i);
                JSONArray attrs = group.optJSONArray("attrs");
                for (int j = 0; j < attrs.length(); j++) {
                    JSONObject jattr = attrs.optJSONObject(j);
                    String attrId = jattr.optString("id");
                    if ("attr_order_001".equals(attrId)) {
                        JSONArray slValues = jattr.optJSONArray("standardValues");
                        // Replaces the shared static array outright rather than merging, so values
                        // from an earlier load are dropped.
                        orderAttr = slValues;
                        return;
                    }
                }
            }
            return ;
        }catch (Exception e){
            e.printStackTrace();
            return ;
        }
    }

    /**
     * Validates thirdOrder, builds the order JSON section by section and returns the id assigned
     * by orderService.addOrder. All work runs under one try, so any exception that is not a
     * ThirdOrderException, including a NullPointerException from missing data, is rethrown as
     * EXCEPTION_OTHER with its message. Side effects made before the final insert, such as
     * creating a member, are not undone when a later step throws.
     */
    public static String addOrder(ThirdOrder thirdOrder) throws ThirdOrderException {
        String orderId = "";

        try {
            OrderSource orderSource = thirdOrder.getOrderSource();
            String sellerMerId = thirdOrder.getSellerMerId();
            String loginId = thirdOrder.getLoginId();
            String name = thirdOrder.getName();
            String mobile = thirdOrder.getMobile();
            String phone = thirdOrder.getPhone();
            String sheng = thirdOrder.getSheng();
            String shi = thirdOrder.getShi();
            String qu = thirdOrder.getQu();
            String address = thirdOrder.getAddress();
            String totalOrderPriceStr = thirdOrder.getTotalOrderPrice();
            String totalDeliveryPriceStr = thirdOrder.getTotalDeliveryPrice();
            String payId = thirdOrder.getPayId();
            String invoiceTypeKey = thirdOrder.getInvoiceTypeKey();
            String invoiceTitle = thirdOrder.getInvoiceTitle();
            String invoiceContent = thirdOrder.getInvoiceContent();
            String channelSource = thirdOrder.getChannelSource();
            List<ThirdOrderItem> thirdOrderItems = thirdOrder.getThirdOrderItems();

            // Reloaded on every call so the channel check further down sees the current template
            // values; being static, the array is shared by all callers of this class.
            loadOrderAttr();

            String regionId = "";

            // Checks run in this order and stop at the first failure, so the caller sees one
            // ExceptionCode at a time.
            if(StringUtils.isBlank(name)){
                throw new ThirdOrderException("收货人姓名不能为空",ExceptionCode.EXCEPTION_NAME);
            }
            // Only one contact number is required; either may be blank as long as the other is
            // not.
            if(StringUtils.isBlank(mobile) && StringUtils.isBlank(phone)){
                throw new ThirdOrderException("收货人电话或手机必须填一个",ExceptionCode.EXCEPTION_MOBILE_OR_PHONE);
            }
            //地区
            if(StringUtils.isBlank(sheng) && StringUtils.isBlank(shi) && StringUtils.isBlank(qu)){
                throw new ThirdOrderException("收货地区必须填写",ExceptionCode.EXCEPTION_SHENG_SHI_QU);
            }else{
                // Region resolution runs during validation, before any member is created, so an
                // unknown or ambiguous region rejects the order with no member side effects. Blank
                // levels are skipped, so a district name alone is enough when it is unique.
                regionId = getRegionId(sheng,shi,qu);
            }
            if(StringUtils.isBlank(address)){
                throw new ThirdOrderException("收货人地址不能为空",ExceptionCode.EXCEPTION_ADDRESS);
            }
            // Only presence is checked here; the value is matched against the seller's payments
            // much later, after the buyer has been resolved or created.
            if(StringUtils.isBlank(payId)){
                throw new ThirdOrderException("支付方式id不能为空",ExceptionCode.EXCEPTION_PAYID);
            }
            //验证用户
            JSONObject jUser = null;
            // Without a loginId a new member is registered for the consignee; any failure in that
            // block, whatever its cause, becomes EXCEPTION_CREATE_USER.
            if(StringUtils.isBlank(loginId)){
                try{
                    loginId = "import_"+CommonOrderUtil.converterToPinYin(name);
                    jUser = new JSONObject();
                    String ran = "";
                    String passran = "";
                    String passwordsha  = "";
                    ran = String.valueOf(new SecureRandom().nextDouble());
                    // The password source is a zero-padded six-digit number followed by the text
                    // of a random double; for example, nextInt returning 42 puts 000042 in front.
                    // Only its SHA digest and the double part are stored on the user.
                    passran =  String.format("%06d", new SecureRandom().nextInt(1000000)) + ran;
                    passwordsha = DigestUtil.digestString(passran, "SHA");
                    jUser.put("passwordhash",passwordsha);
                    jUser.put("random",ran);
                    jUser.put("isAdmin","0");
                    jUser.put("loginId",loginId);
                    jUser.put("gender","2");
                    jUser.put("isEnable","1");
                    jUser.put("logo","../upload/user_none_100.gif");
                    // The member is added as user u_0, then gets a member field and the group
                    // c_101; these three calls are separate, so one that fails leaves the earlier
                    // ones in place.
                    String newUserId = IsoneModulesEngine.memberService.addUser(jUser, "u_0");
                    IsoneModulesEngine.memberService.addMemberField(loginId, newUserId);
                    IsoneModulesEngine.memberService.updateMemberGroup(jUser, "c_101", "c_101");
                }catch (Exception e){
                    throw new ThirdOrderException("创建会员出错",ExceptionCode.EXCEPTION_CREATE_USER);
                }
            }else{
                // An existing loginId must resolve to a member; an unknown one stops the order
                // with EXCEPTION_FIND_USER.
                jUser = IsoneModulesEngine.memberService.getUserByKey(loginId);
                if (null == jUser) {
                    throw new ThirdOrderException("没有找到会员",ExceptionCode.EXCEPTION_FIND_USER);
                }
            }

            OrderType orderType = OrderType.common;
            // u_0 is the creator and also the acting user passed to every OrderUtil setter and to
            // orderService.addOrder.
            String userId = "u_0";
            JSONObject jOrder = new JSONObject();

            // Initial pay type; it is set again from the chosen pay interface further down, before
            // redoOrderPayType is applied.
            String payType = "300";
            jOrder.put("payType", payType);
            jOrder.put("merchantId", sellerMerId);
            jOrder.put("sellerMerchantId", sellerMerId);
            jOrder.put("orderType", orderType.name());
            jOrder.put("orderSource", orderSource.name());

            // 制单人信息
            JSONObject createUser = IsoneModulesEngine.memberService.getUser(userId);
            String creatorRealName = UserUtil.getRealName(createUser);
            String creatorLoginId = createUser.optString("loginId");

            JSONObject jCreateUserInfo = new JSONObject();
            jCreateUserInfo.put("userId", userId);
            jCreateUserInfo.put("loginId", creatorLoginId);
            jCreateUserInfo.put("realName", creatorRealName);
            OrderUtil.setCreatorInfo(jOrder, jCreateUserInfo, userId);

            //买家信息
            String buyerUserId = jUser.optString("id");
            JSONObject jBuyerUser = IsoneModulesEngine.memberService.getUser(buyerUserId);
            String buyerRealName = UserUtil.getRealName(jBuyerUser);
            String buyerLoginId = jBuyerUser.optString("loginId");
            JSONObject jBuyerInfo = new JSONObject();
            jBuyerInfo.put("userId", buyerUserId);
            jBuyerInfo.put("loginId", buyerLoginId);
            jBuyerInfo.put("realName", buyerRealName);
            OrderUtil.setBuyerInfo(jOrder, jBuyerInfo, userId);

            // 卖家信息
            JSONObject sellerMerchant = IsoneModulesEngine.merchantService.getMerchant(sellerMerId);
            JSONObject jSellerInfo = new JSONObject();
            jSellerInfo.put("merId", sellerMerId);
            jSellerInfo.put("merName", sellerMerchant.opt("name_cn"));
            OrderUtil.setSellerInfo(jOrder, jSellerInfo, userId);

            // 货币信息
            String moneyTypeId = "";
            String moneyTypeName = "";
            String targetMoneyTypeId = "";
            String targetMoneyTypeName = "";
            // Starts from the head merchant's default currency; each priced item overwrites
            // moneyTypeId and moneyTypeName below, so these defaults reach the order only when
            // there are no items.
            JSONObject moneyTypes = PriceUtil.getDefaultMoneyType("head_merchant");
            targetMoneyTypeName = moneyTypes.optString("code");
            targetMoneyTypeId = moneyTypes.optString("id");
            moneyTypeName = targetMoneyTypeName;
            moneyTypeId = targetMoneyTypeId;
            // 获取人名币对积分的汇率
            String sRate = OrderHelper.getRateOfRMB2INTEGRAL();
            OrderUtil.setRMB2INTEGRALRateInfo(jOrder, sRate);

            JSONArray items = new JSONArray();
            long totalProductPrice = 0;
            long totalProductSavedPrice = 0;
            long totalProductSinglePreferPrice = 0;
            long totalProductDelPreferPrice = 0;
            // Two price factories in this order: MF, marked as the base price, then RPF. The
            // positions matter, because prices.get(0) is read as the market price and
            // prices.get(1) supplies the ids recorded on the item.
            String priceContext = "{factories:[{factory:\"MF\",isBasePrice:true},{factory:\"RPF\"}]}";
            List<JSONObject> prices = null;
            JSONArray factories = null;
            Map cxt = null;
            long unitPrice = 0;
            long totalPrice = 0;
            long savedPrice = 0;
            long totalSavedPrice = 0;
            // singlePreferPrice and singleDelPreferPrice are never reassigned below, so every
            // preference total built from them stays 0.
            long singlePreferPrice = 0;
            long singleDelPreferPrice = 0;
            long totalProductGivePrice = 0;
            long oneProductGivePrice = 0;
            long oneProductTotalGivePrice = 0;
            long lAmount = 0;
            String priceId = null;
            String priceVersionId = null;
            String entityTypeId = null;
            String entityId = null;
            String productName = null;
            String productTitle = null;
            JSONObject jContext = null;
            JSONObject priceListObj = null;
            JSONObject jOrderItemPriceInfo = null;
            JSONObject realPayPriceValue = null;
            JSONObject item = null;
            JSONObject jProduct = null;
            JSONObject attrs = new JSONObject();
            String factory = null;
            JSONObject configs = null;
            JSONObject dynaAttrs = null;

            // Items are priced one by one; the first failing item aborts the method, so no order
            // is sent.
            for(ThirdOrderItem thirdOrderItem:thirdOrderItems){
                item = new JSONObject();
                String realSkuId = thirdOrderItem.getSkuId();//物料编码
                try{

                    // The quantity is truncated toward zero, for example "3.7" becomes "3". A null
                    // or non-numeric amount throws, and the item fails with EXCEPTION_REALSKUID.
                    String amount = String.valueOf((int)Double.parseDouble(thirdOrderItem.getAmount()));//订购数量
                    // Unit and total price are taken from the caller and not compared with the
                    // catalogue price; totalPrice is what feeds the order's product total.
                    unitPrice = PriceUtil.multiply100(thirdOrderItem.getUnitPrice());//单价
                    totalPrice = PriceUtil.multiply100(thirdOrderItem.getTotalPrice());//总价
                    // The caller's material code is mapped, per seller, to the catalogue productId
                    // and skuId; realSkuId is kept on the item alongside them.
                    JSONObject realSkuId2ProductIdObject = IsoneModulesEngine.pskuService.getRealSkuId2ProductIdObject(sellerMerId, realSkuId);
                    String productId = realSkuId2ProductIdObject.optString("productId");
                    String skuId = realSkuId2ProductIdObject.optString("skuId");
                    jProduct = IsoneModulesEngine.productService.getProduct(productId);
                    JSONObject jProductSku = IsoneModulesEngine.pskuService.getProductSku(productId);
                    JSONObject jSku = IsoneModulesEngine.pskuService.getSku(jProductSku, skuId);

                    if (null != jSku) {
                        attrs = jSku.optJSONObject("attrs");
                        productName = jProduct.optString("name");
                        productTitle = jProduct.optString("title");
                        // A fresh context is built per item, carrying the SKU's attrs, and passed
                        // to the price policy as a Map; factories is read back from that same map.
                        jContext = new JSONObject(priceContext);
                        jContext.put("attrs", attrs);
                        cxt = jContext.getObjectMap();
                        prices = PricePolicyHelper.getPriceValueList(productId, buyerUserId, sellerMerId, Integer.parseInt(amount),
                                cxt, "normalPricePolicy");

                        factories = (JSONArray) cxt.get("factories");
                        priceListObj = new JSONObject();
                        // Pairs each factory config with the price at the same index and keys it
                        // by factory name, for example {MF: prices[0], RPF: prices[1]}. Null
                        // configs or prices are skipped, so that key is simply left out.
                        for (int x = 0; x < factories.length(); x++) {
                            configs = factories.optJSONObject(x);
                            if (null == configs) {
                                continue;
                            }
                            JSONObject priceValueTemp = prices.get(x);
                            if (null == priceValueTemp) {
                                continue;
                            }
                            factory = configs.optString("factory");
                            priceListObj.put(factory, priceValueTemp);
                        }

                        // The RPF price supplies the priceId, version, currency and entity ids for
                        // the item; its amounts are not used, the caller's prices are.
                        realPayPriceValue = prices.get(1);
                        // Saved amounts are reset for each item and stay 0 here.
                        savedPrice = 0;
                        totalSavedPrice = 0;

                        priceId = realPayPriceValue.optString("priceId");
                        priceVersionId = realPayPriceValue.optString("priceVersionId");
                        moneyTypeId = realPayPriceValue.optString("moneyTypeId");
                        moneyTypeName = realPayPriceValue.optString("moneyTypeName");
                        entityTypeId = realPayPriceValue.optString("entityTypeId");
                        entityId = realPayPriceValue.optString("entityId");

                        jSku.put("jProduct", jProduct);
                        item.put("merchantId", jProduct.optString("merchantId"));
                        item.put("cartType", CartType.common.name());
                        item.put("productVersionId", jProduct.optString("_v"));
                        item.put("attrsValue", SkuUtil.getAttrsValueBySku(jSku));

                        item.put("amount", amount);
                        item.put("productId", productId);
                        item.put("skuId", skuId);
                        item.put("realSkuId", realSkuId);
                        item.put("attrs", attrs);
                        item.put("name", productName);
                        item.put("title", productTitle);
                        item.put("moneyTypeId", moneyTypeId);
                        item.put("moneyTypeName", moneyTypeName);
                        OrderItemUtil.setItemBrand(item, jProduct.optString("brandColumnId"));
                        OrderItemUtil.setItemCategory(item, jProduct.optString("columnId"));
                        // Imported items are never gifts: every present flag is 0 and there is no
                        // parent item.
                        item.put("isPresent", "0");
                        item.put("parentItemId", "");
                        item.put("isProductPresent", 0);
                        item.put("isCategoryPresent", 0);
                        item.put("isOrderPresent", 0);

                        // The sell unit is copied from the product's dynamic attribute attr_1501
                        // only when that attribute exists.
                        dynaAttrs = jProduct.optJSONObject("DynaAttrs");
                        if (null != dynaAttrs) {
                            JSONObject jSellUnit = dynaAttrs.optJSONObject("attr_1501");
                            if (null != jSellUnit) {
                                item.put("sellUnit", jSellUnit.optString("value"));
                            }
                        }

                        String combType = jProduct.optString("combiType");

                        // combiType "1" marks a combined product, which is flagged virtual. Any
                        // other value, including blank, makes a common item whose object amount is
                        // the SKU's once-must-buy count.
                        if (StringUtils.isNotBlank(combType) && combType.equals("1")) {
                            OrderItemUtil.setItemObjectType(item, OrderItemObjectType.combine);
                            OrderItemUtil.setItemVirtualFlag(item, Boolean.TRUE);
                        } else {
                            OrderItemUtil.setItemObjectType(item, OrderItemObjectType.common);
                            OrderItemUtil.setItemObjectAmount(
                                    item,
                                    IsoneModulesEngine.pskuService.getOnceMustBuyCount(productId,
                                            item.optString("skuId")));
                        }

                        jOrderItemPriceInfo = OrderItemUtil.getItemPriceInfo(item);

                        jOrderItemPriceInfo.put("priceId", priceId);
                        jOrderItemPriceInfo.put("priceVersionId", priceVersionId);
                        jOrderItemPriceInfo.put("entityTypeId", entityTypeId);
                        jOrderItemPriceInfo.put("entityId", entityId);
                        // Original and current unit price both get the caller's unit price, so the
                        // item shows no discount.
                        OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.originalUnitPrice,
                                unitPrice);
                        OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.unitPrice, unitPrice);
                        OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.totalPrice, totalPrice);
                        OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.savedPrice, savedPrice);
                        OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.totalSavedPrice,
                                totalSavedPrice);
                        // The market price is the MF unit price; if it cannot be read, the item is
                        // rejected with a message about a missing market price.
                        try{
                            OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.marketPrice,
                                    prices.get(0).optLong("unitPrice"));
                        }catch (Exception e){
                            e.printStackTrace();
                            throw new ThirdOrderException("物料编码"+realSkuId+"验证失败，失败原因：该物料没有设置市场价",ExceptionCode.EXCEPTION_REALSKUID);
                        }

                        item.put("curPrices", priceListObj);

                        // Only the caller's totalPrice adds a non-zero amount; the other three
                        // totals remain 0 because their inputs never change.
                        totalProductPrice += totalPrice;
                        totalProductSavedPrice += totalSavedPrice;
                        totalProductSinglePreferPrice += singlePreferPrice;
                        totalProductDelPreferPrice += singleDelPreferPrice;
                    }else{
                        // Unknown SKU. Like the market price failure, this is caught by the
                        // handler just below and wrapped again, so the final message is the
                        // material-code prefix followed by this text.
                        throw new ThirdOrderException("物料"+realSkuId+"没有找到sku",ExceptionCode.EXCEPTION_REALSKUID);
                    }


                    items.put(item);
                }catch (Exception e){
                    e.printStackTrace();
                    throw new ThirdOrderException("物料编码"+realSkuId+"验证失败，失败原因："+e.getMessage(),ExceptionCode.EXCEPTION_REALSKUID);
                }
            }

            OrderUtil.setItemsInfo(jOrder, items);

            // The order currency is that of the last priced item, or the head merchant default
            // when there are no items; source and target currency are set to the same value.
            jOrder.put("moneyTypeId", moneyTypeId);
            jOrder.put("moneyTypeName", moneyTypeName);
            jOrder.put("tarMoneyTypeId", moneyTypeId);
            jOrder.put("tarMoneyTypeName", moneyTypeName);

            //收货人信息
            JSONObject deliveryInfo = new JSONObject();

            String regionPath = IsoneBaseEngine.columnService.getColumnNamePathWithoutFirst(regionId,
                    "col_region", "-");

            deliveryInfo.put("userName",name);
            deliveryInfo.put("regionId",regionId);
            deliveryInfo.put("regionPath",regionPath);
            deliveryInfo.put("mobile",mobile);
            deliveryInfo.put("phone",phone);
            deliveryInfo.put("address",address);

            //总价格
            long totalOrderPrice = PriceUtil.multiply100(totalOrderPriceStr);//总金额
            long totalDeliveryPrice = PriceUtil.multiply100(totalDeliveryPriceStr);//总配送费

            jOrder.put("isDeliveryPoint", "0");
            deliveryInfo.put("totalDeliveryPrice", totalDeliveryPrice);

            OrderUtil.setDeliveryInfo(jOrder, deliveryInfo, userId);

            // An invoice is added only when a type is given. Exactly 普通发票 gives a common invoice
            // with key com; any other non-blank text gives a VAT invoice with key vat. Either key
            // replaces the initial key yes, and the delivery address doubles as the invoice post
            // address.
            if(StringUtils.isNotBlank(invoiceTypeKey)){
                //发票信息
                JSONObject invoiceInfo = new JSONObject();
                invoiceInfo.put("needInvoice", "需要");
                invoiceInfo.put("needInvoiceKey", "yes");
                if (invoiceTypeKey.equals("普通发票")) {
                    invoiceInfo.put("invoiceType", "普通");
                    invoiceInfo.put("needInvoiceKey", "com");
                } else {
                    invoiceInfo.put("invoiceType", "增值");
                    invoiceInfo.put("needInvoiceKey", "vat");
                }
                invoiceInfo.put("invoiceTitle", invoiceTitle);
                invoiceInfo.put("invoiceContent", invoiceContent);
                invoiceInfo.put("invoicePostAddress", address);

                OrderUtil.setInvoiceInfo(jOrder, invoiceInfo, userId);
            }
            // 设置订单价格信息
            JSONObject jOrderPriceInfo = new JSONObject();

            long deliveryProductPreferPrice = totalProductDelPreferPrice;
            long deliveryCategoryPreferPrice = 0;
            long productPreferPrice = totalProductSinglePreferPrice;
            long categoryPreferPrice = 0;
            long orderPreferPrice = 0;

            long ticketPayPrice = 0;
            // 配送费优惠不超过配送费
            deliveryProductPreferPrice = totalDeliveryPrice >= deliveryProductPreferPrice ? deliveryProductPreferPrice : totalDeliveryPrice;

            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalProductPrice, totalProductPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalDeliveryPrice, totalDeliveryPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.productPreferPrice, productPreferPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.categoryPreferPrice, categoryPreferPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.orderPreferPrice, orderPreferPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.deliveryProductPreferPrice,
                    deliveryProductPreferPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.deliveryCategoryPreferPrice,
                    deliveryCategoryPreferPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.cardPayPrice, 0);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.ticketPayPrice, ticketPayPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.integralPayPrice, 0);

            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.cardGivePrice, 0);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.ticketGivePrice, 0);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.integralGivePrice, totalProductGivePrice);
            // With every preference term 0, totalOrderRealPrice equals totalOrderPrice, and
            // totalOrderNeedPayPrice (real minus paid) is 0. This matches the pay record below,
            // which settles the full amount.
            long totalOrderPreferPrice = categoryPreferPrice + orderPreferPrice + totalProductSinglePreferPrice
                    + deliveryCategoryPreferPrice + deliveryProductPreferPrice;
            long totalOrderRealPrice = totalOrderPrice - totalOrderPreferPrice;
            long totalOrderPayPrice = totalOrderPrice;
            long totalOrderNeedPayPrice = totalOrderRealPrice - totalOrderPayPrice;

            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderPrice, totalOrderPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderRealPrice, totalOrderRealPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderNeedPayPrice,
                    totalOrderNeedPayPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderSavedPrice,
                    totalProductSavedPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderPreferPrice,
                    totalOrderPreferPrice);
            // 设置价格信息
            OrderUtil.setPriceInfo(jOrder, jOrderPriceInfo);

            String currentTime = String.valueOf(System.currentTimeMillis());
            jOrder.put("payType", "300");

            JSONArray jPayRecArray = new JSONArray();
            String paymentId = "";
            List<JSONObject> payments = IsoneModulesEngine.merchantPaymentService.getMerchantPayments(sellerMerId);
            // Picks the first of the seller's payments whose payInterfaceId equals the caller's
            // payId; no match rejects the order with EXCEPTION_PAYID.
            for(JSONObject payment:payments){
                if(payment.optString("payInterfaceId").equals(payId)){
                    paymentId = payment.optString("id");
                    break;
                }
            }
            if(StringUtils.isBlank(paymentId)){
                throw new ThirdOrderException("支付方式不正确",ExceptionCode.EXCEPTION_PAYID);
            }
            JSONObject jPayment = IsoneModulesEngine.merchantPaymentService.getMerchantPayment(paymentId);
            String payInterfaceId = jPayment.optString("payInterfaceId");

            // For interfaces payi_2, payi_4 and payi_5, the recorded payment becomes the seller's
            // payi_1 payment, or payi_0 when there is none. payInterfaceId still holds the
            // originally matched interface.
            if (payInterfaceId.equals("payi_2") || payInterfaceId.equals("payi_4") || payInterfaceId.equals("payi_5")) {
                if (null == payments || payments.size() == 0) {
                    payments = IsoneModulesEngine.merchantPaymentService.getMerchantSimplePayments(sellerMerId);
                }
                jPayment = OrderHelper.getTargetPayment(payments, "payi_1");
                if (null == jPayment || jPayment.length() == 0) {
                    jPayment = OrderHelper.getTargetPayment(payments, "payi_0");
                }
            }

            // The pay interface decides the pay type: isPayOnLine N gives 301, anything else 300.
            // An interface that cannot be loaded rejects the order.
            if (StringUtils.isNotBlank(payInterfaceId)) {
                JSONObject jPayInterface = IsoneModulesEngine.payInterfaceService.getPayInterface(payInterfaceId);
                if(null==jPayInterface){
                    throw new ThirdOrderException("支付方式不正确",ExceptionCode.EXCEPTION_PAYID);
                }
                if (jPayInterface.optString("isPayOnLine").equals("N")) {
                    jOrder.put("payType", "301");
                } else {
                    jOrder.put("payType", "300");
                }
            }

            // A single pay record in state 1 covers the whole order total, with nothing left to
            // pay.
            JSONObject jPayInfo_two = new JSONObject();
            jPayInfo_two.put("paymentId", jPayment.optString("id"));
            jPayInfo_two.put("paymentName", jPayment.optString("paymentName"));
            jPayInfo_two.put("payInterfaceId", payInterfaceId);
            jPayInfo_two.put("state", "1");
            jPayInfo_two.put("stateName", OrderHelper.getPayRecStateName("1"));
            jPayInfo_two.put("lastModifyTime", currentTime);
            jPayInfo_two.put("lastModifyUserId", userId);

            OrderPriceUtil.setPriceLongValue(jPayInfo_two, OrderPayPriceKey.moneyAmount, totalOrderPrice);
            OrderPriceUtil.setPriceLongValue(jPayInfo_two, OrderPayPriceKey.payMoneyAmount, totalOrderPrice);
            OrderPriceUtil.setPriceLongValue(jPayInfo_two, OrderPayPriceKey.needPayMoneyAmount, 0);

            jPayRecArray.put(jPayInfo_two);

            //动态属性
            JSONObject DynaAttrs = new JSONObject();
            // The first standard value whose name equals channelSource supplies the valueId for
            // attr_order_001. A null or blank channel leaves DynaAttrs empty and is accepted; a
            // non-blank channel with no match throws EXCEPTION_CHANNELSOURCE.
            for(int i=0; i<orderAttr.length(); i++){
                JSONObject attr = orderAttr.optJSONObject(i);
                if(channelSource != null && channelSource.equals(attr.optString("name"))){
                    JSONObject jAttrs = new JSONObject();
                    jAttrs.put("valueId", attr.optString("id"));
                    DynaAttrs.put("attr_order_001", jAttrs);
                    break;
                }
            }
            if(StringUtils.isNotBlank(channelSource) && DynaAttrs.length()==0){
                throw new ThirdOrderException("渠道错误",ExceptionCode.EXCEPTION_CHANNELSOURCE);
            }

            OrderUtil.setDynaAttrs(jOrder, DynaAttrs);

            // 设置支付记录信息
            OrderUtil.setPayRecArrayInfo(jOrder, jPayRecArray);

            OrderHelper.redoOrderPayType(jOrder);
            // Errors from the order service are mapped. A message starting with { is parsed as a
            // structured exception, and type OERT300 becomes EXCEPTION_STOCK; every other message
            // is passed on as EXCEPTION_OTHER.
            try {
                orderId = IsoneOrderEngine.orderService.addOrder(jOrder, orderType, userId);
            } catch (Exception e) {
                String msg = e.getMessage();
                // 如果是抛出的JSON对象异常，则判断是否用户自定义的异常 OERT
                if (StringUtils.isNotBlank(msg) && msg.startsWith("{")) {
                    JSONObject jExceptionResult = OrderExceptionInfoHelper.getExceptionInfo(msg);
                    if ("OERT300".equals(jExceptionResult.optString("type"))) {
                        throw new ThirdOrderException("库存不足",ExceptionCode.EXCEPTION_STOCK);
                    } else {
                        throw new ThirdOrderException(msg,ExceptionCode.EXCEPTION_OTHER);
                    }
                }else{
                    throw new ThirdOrderException(msg,ExceptionCode.EXCEPTION_OTHER);
                }
            }
            return orderId;
        } catch (Exception e) {
            // ThirdOrderExceptions from the steps above pass through unchanged. Anything else,
            // such as a NullPointerException from a null item list or a missing merchant, is
            // wrapped as EXCEPTION_OTHER.
            if(e instanceof ThirdOrderException){
                throw (ThirdOrderException)e;
            }else{
                e.printStackTrace();
                throw new ThirdOrderException(e.getMessage(),ExceptionCode.EXCEPTION_OTHER);
            }
        }
    }

    /**
     * Resolves the names level by level (province, then city within those matches, then district
     * within those) and requires exactly one final id. Example: with only shi and qu given, the
     * sheng step returns the empty start list, shi is searched with no parent, and qu is searched
     * under every city found. Two cities with a same-named district give two ids and the ambiguity
     * error.
     */
    static String getRegionId(String sheng,String shi,String qu) throws Exception{
        List<String> regionIds = getquId(qu, getquId(shi, getquId(sheng, new ArrayList<String>())));
        if(regionIds.size()>1){
            throw new ThirdOrderException("该地区有多个匹配",ExceptionCode.EXCEPTION_SHENG_SHI_QU);
        }
        if(regionIds.size()==0){
            throw new ThirdOrderException("该地区没有匹配",ExceptionCode.EXCEPTION_SHENG_SHI_QU);
        }
        return regionIds.get(0);
    }

    /**
     * Returns parentIds unchanged for a blank name, so that level is skipped. Otherwise it
     * searches RegionMgt columns with this name, once per parent id with the parent filter set and
     * the results concatenated, or once without a parent filter when parentIds is empty. An empty
     * list from the levels above, whether they were blank or matched nothing, therefore lifts the
     * parent restriction.
     */
    static List<String> getquId(String name,List<String> parentIds) throws Exception{
        List<String> ids = new ArrayList<String>();
        if(StringUtils.isBlank(name)){
            return parentIds;
        }

        SearchResults searchResult = null;
        ColumnSearchArgs searchArgs = new ColumnSearchArgs();
        searchArgs.setColumnType("coltype_RegionMgt");
        if(StringUtils.isNotBlank(name)){
            searchArgs.setName(name);
            // The fetch count is unbounded so that every same-named region comes back, which
            // getRegionId needs in order to detect ambiguity.
            searchArgs.setFetchCount(Integer.MAX_VALUE);
            searchArgs.setFromPath(0);
            if(parentIds.size()>0){
                for(String parentId:parentIds){
                    // The same args object is reused; each iteration only swaps the parent id
                    // before searching.
                    searchArgs.setParentId(parentId);
                    searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
                    ids.addAll(searchResult.getLists());
                }
            }else{
                searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
                ids.addAll(searchResult.getLists());
            }
        }
        return ids;
    }

}
