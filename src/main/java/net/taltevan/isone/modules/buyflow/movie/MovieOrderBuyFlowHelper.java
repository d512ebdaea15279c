/*
 * Turns a movie-ticket purchase request into a stored order. addOrder checks the merchant, the
 * chosen online payment, the pickup mobile, the schedule and the seats. It resolves the cinema,
 * movie and room codes to ids, adds one cart item per seat and saves the shopping cart, then reads
 * the cart back. getBuyOrderOrCart turns that merchant's movie cart into a MovieBuyOrderOrCart,
 * using getBuyItem for each item and statCartOrOrder for the item totals. getOrderFrom then builds
 * the order JSON that the order service stores: item prices, pay records, give cards, seller,
 * buyer, creator and invoice. Money values are stored as longs of the amount times 100, and once
 * the cart has been read back, the merchant's movie cart is removed whatever the outcome.
 */
package net.taltevan.isone.modules.buyflow.movie;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.functions.card.CardFunction;
import net.taltevan.isone.functions.merchant.MerchantFunction;
import net.taltevan.isone.functions.user.MemberFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneMovieEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults.CardRecord;
import net.taltevan.isone.modules.businessruleEx.rule.bean.GeneralObject;
import net.taltevan.isone.modules.buyflow.movie.executeTimeBean.MovieBuyItem;
import net.taltevan.isone.modules.buyflow.movie.executeTimeBean.MovieBuyOrderOrCart;
import net.taltevan.isone.modules.merchant.MerchantUtil;
import net.taltevan.isone.modules.movie.tools.CinemaRoomValueUtil;
import net.taltevan.isone.modules.movie.tools.CinemaValueUtil;
import net.taltevan.isone.modules.movie.tools.MovieValueUtil;
import net.taltevan.isone.modules.movie.ui.GlobalMovieHelper;
import net.taltevan.isone.modules.order.Helper;
import net.taltevan.isone.modules.order.OrderAddHelper;
import net.taltevan.isone.modules.order.OrderCardUtil;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderItemPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.bean.OrderSource;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.payment.PaymentHelper;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.shoppingcart.MovieCartUtil;
import net.taltevan.isone.modules.shoppingcart.ShoppingCartUtil;
import net.taltevan.isone.modules.user.UserUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state; every method is static, and each call works only on its arguments and on the
 * services it looks up.
 */
public class MovieOrderBuyFlowHelper {
    /**
     * 将前台POST上来的购物车JSONObject转换为MovieBuyOrderOrCart对象
     *
     * @param jCart        前台POST上来的JSONObject（单个购物车）。前台请求的内容为一个JSON字符串
     * @param buyerUserId  后台查询出来的当前登录用户ID
     * @return <code>MovieBuyOrderOrCart</code>对象
     */
    public static MovieBuyOrderOrCart getBuyOrderOrCart(JSONObject jCart, String buyerUserId) throws Exception {
        // A null cart gives back a bare object with none of its fields taken from JSON.
        MovieBuyOrderOrCart oc = new MovieBuyOrderOrCart();
        if (jCart == null)
            return oc;
        List<MovieBuyItem> items = new Vector<MovieBuyItem>();
        oc.setCartType(jCart.optString("cartType"));
        // cartType must be the exact name of an OrderType constant, such as the movie name written
        // by addOrder; any other text, including a missing key (empty string), makes Enum.valueOf
        // throw.
        oc.setOrderType(OrderType.valueOf(oc.getCartType()));
        oc.setMerchantId(jCart.optString("merchantId"));
        oc.setCartKey(jCart.optString("key"));
        oc.setBuyerId(buyerUserId);
        JSONObject jsonItems = jCart.optJSONObject("items");
        // Without an items object the cart still gets an empty list, so statCartOrOrder and
        // getOrderFrom can loop over it.
        if (jsonItems != null) {
            Map itemsMap = jsonItems.getObjectMap();
            for (Iterator it = itemsMap.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry) it.next();
                String itemKey = (String) entry.getKey();
                JSONObject jsonItem = (JSONObject) entry.getValue();
                // Writes the cart key into each item's JSON as cartId, which changes the passed
                // cart object itself.
                jsonItem.put("cartId", oc.getCartKey());
                MovieBuyItem item = getBuyItem(jsonItem);
                item.setItemKey(itemKey);
                items.add(item);
            }
            // Sorting by item key makes the item order independent of map iteration. The
            // comparison is on strings, so key "10" sorts before key "9".
            Collections.sort(items, new Comparator<MovieBuyItem>() {
                public int compare(MovieBuyItem o1, MovieBuyItem o2) {
                    return o1.getItemKey().compareTo(o2.getItemKey());
                }
            });
            oc.setBuyItems(items);
        } else {
            oc.setBuyItems(items);
        }
        String useDepositAmount = jCart.optString("useDepositAmount");
        // A deposit amount that is blank or fails Util.isNumb falls back to zero, so later calls
        // to doubleValue and multiply never see null.
        if (StringUtils.isNotBlank(useDepositAmount) && Util.isNumb(useDepositAmount)) {
            oc.setUseDepositAmount(new BigDecimal(useDepositAmount));
        } else {
            oc.setUseDepositAmount(BigDecimal.ZERO);
        }
        String usePointAmount = jCart.optString("usePointAmount");
        // Points and barcode amounts must parse as doubles; zero or negative values become zero.
        // For example "12.50" is kept as 12.50 and "-3" becomes 0.
        if (StringUtils.isNotBlank(usePointAmount) && Double.parseDouble(usePointAmount) > 0) {
            oc.setUsePointAmount(new BigDecimal(usePointAmount));
        } else {
            oc.setUsePointAmount(BigDecimal.ZERO);
        }
        String barcodePayAmount = jCart.optString("barcodePayAmount");
        if (StringUtils.isNotBlank(barcodePayAmount) && Double.parseDouble(barcodePayAmount) > 0) {
            oc.setBarcodePayAmount(new BigDecimal(barcodePayAmount));
        } else {
            oc.setBarcodePayAmount(BigDecimal.ZERO);
        }
        // Runs after the items and pay amounts are set, so each item gets its total (unit price
        // times number) before getOrderFrom calls calculateDealPrice.
        statCartOrOrder(oc);
        JSONObject invoiceInfo = jCart.optJSONObject("invoiceInfo");
        if (invoiceInfo != null) {
            String invoiceTitleType = invoiceInfo.optString("invoiceTitleType");
            if (StringUtils.isNotBlank(invoiceTitleType)) {
                // For a personal invoice ("个人") with a blank title, the buyer's userName in the
                // invoice block becomes the title.
                if (invoiceTitleType.equals("个人")) {
                    if (StringUtils.isBlank(invoiceInfo.optString("invoiceTitle"))) {
                        invoiceInfo.put("invoiceTitle", invoiceInfo.optString("userName"));
                    }
                }
            }
            // Kept as a map; getOrderFrom later reads invoice, invoiceKey, invoiceTitle,
            // invoiceContent, invoiceAddress and invoiceType from it as strings.
            oc.setInvoiceInfo(invoiceInfo.getObjectMap());
        }
        final JSONObject merchant = MerchantFunction.getMerchant(oc.getMerchantId());
        // If the merchant lookup returns null, the merchant name stays unset, and the object is
        // still returned.
        if (merchant != null) {
            oc.setMerchantName(merchant.optString("name_cn"));
        }
        return oc;
    }

    /**
     * The order of steps matters here. calculateDealPrice runs first, so every deal, discount and
     * pay amount read below is already derived. The pay records are built before redoOrderPayType.
     * Give cards are frozen before their remaining amounts are summed, and the price info is
     * attached only after that sum and the ticket pay price are set.
     */
    public static JSONObject getOrderFrom(MovieBuyOrderOrCart oc) throws Exception {
        //标准化各种价格、Point相关的数值
        oc.calculateDealPrice();
        JSONObject jOrder = new JSONObject();
        JSONArray items = new JSONArray();
        // The head merchant's default money type is used as both source and target currency, and
        // items whose own money type is null fall back to it.
        JSONObject moneyTypes = PriceUtil.getDefaultMoneyType("head_merchant");
        String targetMoneyTypeName = moneyTypes.optString("code");
        String targetMoneyTypeId = moneyTypes.optString("id");
        String moneyTypeName = targetMoneyTypeName;
        String moneyTypeId = targetMoneyTypeId;
        JSONObject jUser = MemberFunction.getUser(oc.getBuyerId());
        String creatorRealName = UserUtil.getRealName(jUser);
        jOrder.put("moneyTypeId", moneyTypeId);
        jOrder.put("moneyTypeName", moneyTypeName);
        jOrder.put("targetMoneyTypeId", targetMoneyTypeId);
        jOrder.put("targetMoneyTypeName", targetMoneyTypeName);
        // The RMB-to-points rate is stored on the order so that the point amounts below can be
        // read against it.
        String sRate = OrderHelper.getRateOfRMB2INTEGRAL();
        OrderUtil.setRMB2INTEGRALRateInfo(jOrder, sRate);
        {
            List<MovieBuyItem> buyItems = oc.getBuyItems();
            for (MovieBuyItem item : buyItems) {
                JSONObject jItem = new JSONObject();
                String name = getItemName(item);
                jItem.put("name", name);
                jItem.put("title", name);
                jItem.put("moneyTypeId", item.getMoneyTypeId() == null ? moneyTypeId : item.getMoneyTypeId());
                jItem.put("moneyTypeName", item.getMoneyTypeName() == null ? moneyTypeName : item.getMoneyTypeName());
                // The item amount is the number of seats; addOrder always writes "1", since each
                // seat is its own item.
                jItem.put("amount", item.getNumber());

                jItem.put("cinemaId", item.getCinemaId());
                jItem.put("cinemaCode", item.getCinemaCode());
                jItem.put("cinemaName", item.getCinemaName());

                jItem.put("movieId", item.getMovieId());
                jItem.put("movieCode", item.getMovieCode());
                jItem.put("movieName", item.getMovieName());

                jItem.put("language", item.getLanguage());
                jItem.put("edition", item.getEdition());

                jItem.put("roomId", item.getRoomId());
                jItem.put("roomCode", item.getRoomCode());
                jItem.put("roomName", item.getRoomName());

                jItem.put("arrangeId", item.getArrangeId());
                jItem.put("arrangeCode", item.getArrangeCode());
                jItem.put("playDate", item.getPlayDate());
                jItem.put("playTime", item.getPlayTime());
                jItem.put("seatNum", item.getSeatNum());

                // The item price values are multiplied by 100 and cut by longValue, so 35.50 is
                // stored as 3550 and 12.345 as 1234. Original unit price, unit deal price and
                // total deal price must all be set.
                JSONObject jOrderItemPriceInfo = OrderItemUtil.getItemPriceInfo(jItem);
                final BigDecimal d100 = new BigDecimal(100);
                //设置原价单价
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.originalUnitPrice, item.getOriginalUnitPrice().multiply(d100).longValue());
                //设置优惠后单价
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.unitPrice, item.getUnitDealPrice().multiply(d100).longValue());
                //设置支付总额
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.totalPrice, item.getTotalDealPrice().multiply(d100).longValue());
                //设置市场价
                if (item.getMarketUnitPrice() != null && item.getMarketUnitPrice().compareTo(BigDecimal.ZERO) > 0) {
                    // The market price is written only when it is present and positive; otherwise
                    // the key is left out.
                    OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.marketPrice, item.getMarketUnitPrice().multiply(d100).longValue());
                }
                //设置赠送单品积分
                if (item.getTotalPoints() != null && item.getTotalPoints().compareTo(BigDecimal.ZERO) > 0) {
                    // Both point keys are written only when the total points are positive; the
                    // unit points are then read as well and must not be null.
                    OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.giveProductIntegral, item.getUnitPoints().multiply(d100).longValue());
                    OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.totalGiveProductIntegral, item.getTotalPoints().multiply(d100).longValue());
                }
                // The item is added to the array only after its price info has been filled in.
                items.put(jItem);
            }
        }
        OrderUtil.setItemsInfo(jOrder, items);
        // The delivery block is filled with fixed values (a country-level region and address, an
        // empty address id, phone and postal code); only the name and the mobile come from the
        // buyer.
        JSONObject deliveryInfo = new JSONObject();
        deliveryInfo.put("addressId", "");
        deliveryInfo.put("userName", creatorRealName);
        deliveryInfo.put("regionId", "c_region_1602");
        deliveryInfo.put("regionPath", "中国");
        deliveryInfo.put("mobile", oc.getBuyerMobile());
        deliveryInfo.put("phone", "");
        deliveryInfo.put("postalCode", "");
        deliveryInfo.put("address", "中国");
        OrderUtil.setDeliveryInfo(jOrder, deliveryInfo, oc.getBuyerId());

        //处理配送时间信息，放入订单中
        JSONObject deliveryInfoExt = new JSONObject();
        // The delivery time key is always empty, and its description is taken from OrderHelper for
        // that empty key.
        final String deliveryTime = "";
        deliveryInfoExt.put("deliveryTime", OrderHelper.getDeliveryTimeDesc(deliveryTime));
        deliveryInfoExt.put("deliveryTimeKey", deliveryTime);
        String description = oc.getDescription();
        if (description == null)
            description = "";
        deliveryInfoExt.put("description", description);
        OrderUtil.setDeliveryInfoExt(jOrder, deliveryInfoExt, oc.getBuyerId());

        //处理金额、积分信息，放入订单中
        JSONObject jOrderPriceInfo = new JSONObject();
        // The points used are passed in as hundredths and turned into their money value for
        // integralPayPrice, while the points pay record below gets the raw points amount times
        // 100.
        long integralPayMoneyAmount = OrderAddHelper.getIntegralMoneyAmount(PriceUtil.multiply100(oc.getUsePointAmount())
                .longValue());
        OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.cardPayPrice, PriceUtil.multiply100(oc.getUseDepositAmount()).longValue());
        OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.integralPayPrice, integralPayMoneyAmount);
        OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.integralGivePrice, PriceUtil.multiply100(oc.getTotalGivePoints()).longValue());
        OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.barcodePayPrice, PriceUtil.multiply100(oc.getBarcodePayAmount()).longValue());
        //商品总额
        OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalProductPrice, oc.getTotalPayPrice().multiply(new BigDecimal(100)).longValue());
        //订单实付
        OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderRealPrice, PriceUtil.multiply100(oc.getFinalPayAmount()).longValue());
        //订单应付
        OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, PriceUtil.multiply100(oc.getFinalNeedPayAmount()).longValue());
        //订单所支付（刨除礼品卡等等）
        OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderPayPrice, PriceUtil.multiply100(oc.getAlreadyPaidAmount()).longValue());
        //订单总原价
        OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderPrice, PriceUtil.multiply100(oc.getTotalOrderPriceWithoutDiscount()).longValue());
        //订单的总优惠
        OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderPreferPrice, PriceUtil.multiply100(oc.getTotalDiscountIncludeDeliveryFeeDiscount()).longValue());
        //商品优惠
        OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.orderPreferPrice, PriceUtil.multiply100(oc.getTotalProductDiscount()).longValue());

        List<String> cardIdLists = new Vector<String>();
        List<String> cardNumberLists = new Vector<String>();
        // One timestamp is shared by every pay record built in this call.
        String currentTime = String.valueOf(System.currentTimeMillis());
        List<JSONObject> payments = PaymentHelper.getMerchantAllPaymentsByOrderType(oc.getMerchantId(), oc.getOrderType());
        // This payType is only a starting value; redoOrderPayType recomputes it once the pay
        // records have been set.
        jOrder.put("payType", "300");
        JSONArray jsonArray = new JSONArray();
        // Pay records are added in this order: points, e-wallet, ticket cards, barcode, then the
        // online remainder. The points, ticket and barcode branches throw with a message when the
        // merchant has no such payment, and that message reaches addOrder's code 100 result.
        if (oc.getUsePointAmount().doubleValue() > 0) {
            JSONObject jIntegralPayment = OrderHelper.getIntegralPayment(payments);
            if (jIntegralPayment == null) {
                throw new Exception("商家没有配置支持积分支付方式！");
            }
            JSONObject jPayInfo_one = OrderAddHelper.buildOrderPaidPayRecInfo(jIntegralPayment, PriceUtil.multiply100(oc.getUsePointAmount()).longValue(), targetMoneyTypeId, targetMoneyTypeName, oc
                    .getBuyerId(), creatorRealName + "下单支付", currentTime);
            jsonArray.put(jPayInfo_one);
        }
        if (oc.getUseDepositAmount().doubleValue() > 0) {
            JSONObject jEWalletPayment = OrderHelper.getEWalletPayment(payments);
            JSONObject jPayInfo_one = OrderAddHelper.buildOrderPaidPayRecInfo(jEWalletPayment, PriceUtil.multiply100(oc.getUseDepositAmount()).longValue(), targetMoneyTypeId, targetMoneyTypeName, oc
                    .getBuyerId(), creatorRealName + "下单支付", currentTime);
            jsonArray.put(jPayInfo_one);
        }
        if (oc.getTotalUseCardAmount().doubleValue() > 0) {
            JSONObject jTicketPayment = OrderHelper.getTicketPayment(payments);
            if (jTicketPayment == null) {
                throw new Exception("商家没有配置支持购物券的支付方式！");
            }
            JSONObject jPayInfo_one = OrderAddHelper.buildOrderPaidPayRecInfo(jTicketPayment, PriceUtil.multiply100(oc.getTotalUseCardAmount()).longValue(), targetMoneyTypeId, targetMoneyTypeName, oc
                    .getBuyerId(), creatorRealName + "下单支付", currentTime);
            OrderAddHelper.decorateOrderTicketPayRecInfo(jPayInfo_one, cardIdLists, cardNumberLists);
            jsonArray.put(jPayInfo_one);
            // ticketPayPrice is set only when cards are used, so the key is missing from orders
            // without card payment.
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.ticketPayPrice, PriceUtil.multiply100(oc.getTotalUseCardAmount()).longValue());
        }
        if (oc.getBarcodePayAmount().doubleValue() > 0) {
            JSONObject jBarcodePayment = OrderHelper.getBarcodePayment(payments);
            if (jBarcodePayment == null) {
                throw new Exception("商家没有配置支持条形码支付方式！");
            }
            JSONObject jPayInfo_one = OrderAddHelper.buildOrderPaidPayRecInfo(jBarcodePayment, PriceUtil.multiply100(oc.getBarcodePayAmount()).longValue(), targetMoneyTypeId, targetMoneyTypeName, oc
                    .getBuyerId(), creatorRealName + "下单支付", currentTime);
            jsonArray.put(jPayInfo_one);
        }
        String selectedPaymentId = "";
        // An explicit payment id on oc wins; otherwise the buyer's saved trade info supplies it.
        // addOrder always sets it from the request.
        if (StringUtils.isBlank(oc.getSelectedPaymentId())) {
            JSONObject jUserTradeInfo = MemberFunction
                    .getTradeInfoByUserId(oc.getBuyerId());
            if (jUserTradeInfo != null) {
                selectedPaymentId = jUserTradeInfo.optString("selectedPaymentId");
            }
        } else {
            selectedPaymentId = oc.getSelectedPaymentId();
        }
        final JSONObject jPayment = IsoneModulesEngine.merchantPaymentService.getMerchantPayment(selectedPaymentId);
        String payInterface_Id = jPayment.optString("payInterfaceId");
        // The online pay record is added only when something is left to pay. For 70.00 due,
        // moneyAmount and needPayMoneyAmount are 7000, payMoneyAmount is 0 and the state is "0",
        // because nothing has been paid yet.
        if (oc.getFinalNeedPayAmount().compareTo(BigDecimal.ZERO) > 0) {
            JSONObject jPayInfo_two = new JSONObject();
            jPayInfo_two.put("paymentId", selectedPaymentId);
            jPayInfo_two.put("paymentName", jPayment.optString("paymentName"));
            jPayInfo_two.put("payInterfaceId", payInterface_Id);
            jPayInfo_two.put("lastModifyTime", currentTime);
            jPayInfo_two.put("lastModifyUserId", oc.getBuyerId());
            OrderPriceUtil.setPriceLongValue(jPayInfo_two, OrderPayPriceKey.moneyAmount, PriceUtil.multiply100(oc.getFinalNeedPayAmount()).longValue());
            OrderPriceUtil.setPriceLongValue(jPayInfo_two, OrderPayPriceKey.payMoneyAmount, 0L);
            OrderPriceUtil.setPriceLongValue(jPayInfo_two, OrderPayPriceKey.needPayMoneyAmount, PriceUtil.multiply100(oc.getFinalNeedPayAmount()).longValue());
            jPayInfo_two.put("state", "0");
            jPayInfo_two.put("stateName", OrderHelper.getPayRecStateName("0"));
            jsonArray.put(jPayInfo_two);
        }

        OrderUtil.setPayRecArrayInfo(jOrder, jsonArray);
        //设置order的payType属性
        OrderHelper.redoOrderPayType(jOrder);

        // The chosen payment id and name are written back onto oc, so callers holding the object
        // can see which one was used.
        oc.setSelectedPaymentId(selectedPaymentId);
        oc.setSelectedPaymentName(jPayment.optString("paymentName"));
        //记录优惠券，实物券，二维码类
        List<String> allGiveCards = new ArrayList<String>();
        // For each give-card rule, cards are frozen batch by batch, and each batch is asked only
        // for the count still missing. With amount 3, if batch A gives 2, then batch B is asked
        // for 1, and any later batch is asked for 0.
        for (CardRecord cardRec : oc.getAllGiveCards()) {
            List<String> result = new ArrayList<String>();
            for (GeneralObject objBatch : cardRec.getAvailableBatches()) {
                List<String> cardIds = CardFunction.getRandomFreezeCard(objBatch.getId(), cardRec.getAmount() - result.size());
                result.addAll(cardIds);
            }
            allGiveCards.addAll(result);
        }
        OrderCardUtil.setGiveCouponsCardInfo(jOrder, Helper.changeList2JSONArray(allGiveCards));
        //记录预计获得优惠券总额
        BigDecimal totalGiveCardAmount = BigDecimal.ZERO;
        // Every frozen card's remainAmount is summed into ticketGivePrice; a card whose
        // remainAmount is not numeric makes BigDecimal throw.
        for (String cardId : allGiveCards) {
            JSONObject jCard = IsoneModulesEngine.cardService.getCard(cardId);
            BigDecimal cardAmount = new BigDecimal(jCard.optString("remainAmount"));
            totalGiveCardAmount = totalGiveCardAmount.add(cardAmount);
        }
        OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.ticketGivePrice, PriceUtil.multiply100(totalGiveCardAmount).longValue());
        // Attaches the price info only now, after ticketPayPrice and ticketGivePrice have been
        // written into it.
        OrderUtil.setPriceInfo(jOrder, jOrderPriceInfo);
        JSONObject jSellerInfo = new JSONObject();

        final JSONObject sellerMerchant = IsoneModulesEngine.merchantService.getMerchant(oc.getMerchantId());
        jSellerInfo.put("merId", oc.getMerchantId());
        jSellerInfo.put("merName", sellerMerchant.opt("name_cn"));
        OrderUtil.setSellerInfo(jOrder, jSellerInfo, oc.getBuyerId());

        //设置买家信息
        JSONObject buyerInfo = new JSONObject();
        buyerInfo.put("userId", oc.getBuyerId());
        buyerInfo.put("realName", creatorRealName);
        buyerInfo.put("loginId", jUser.optString("loginId"));
        OrderUtil.setBuyerInfo(jOrder, buyerInfo, oc.getBuyerId());

        String creatorLoginId = jUser.optString("loginId");
        // The order id is taken from the order service for this order type just before it is set
        // on the order; the order type string is the cart type and the source is always front.
        String orderId = IsoneOrderEngine.orderService.getNewId(oc.getOrderType());
        jOrder.put("id", orderId);
        jOrder.put("merchantId", oc.getMerchantId());
        jOrder.put("orderType", oc.getCartType());
        jOrder.put("orderSource", OrderSource.front.name());
        JSONObject jCreateUserInfo = new JSONObject();
        jCreateUserInfo.put("userId", oc.getBuyerId());
        jCreateUserInfo.put("loginId", creatorLoginId);
        jCreateUserInfo.put("realName", creatorRealName);
        OrderUtil.setCreatorInfo(jOrder, jCreateUserInfo, oc.getBuyerId());

        //处理发票信息
        Map<String, String> invoiceParams = oc.getInvoiceInfo();
        if (invoiceParams != null) {
            String invoice = invoiceParams.get("invoice");
            String invoiceKey = invoiceParams.get("invoiceKey");
            String invoiceTitle = invoiceParams.get("invoiceTitle");
            String invoiceContent = invoiceParams.get("invoiceContent");
            String invoiceAddress = invoiceParams.get("invoiceAddress");
            String invoiceType = invoiceParams.get("invoiceType");
            String needInvoice = "不需要";
            String needInvoiceKey = "no";
            // An invoice counts as needed when title, content and address are all non-blank, or
            // when invoiceKey is "yes".
            if ((!StringUtils.isBlank(invoiceTitle)) && (!StringUtils.isBlank(invoiceContent)) && (!StringUtils.isBlank(invoiceAddress))) {
                needInvoice = "需要";
                needInvoiceKey = "yes";
            }
            if(!StringUtils.isBlank(invoiceKey)){
                if(invoiceKey.equals("yes")){
                    needInvoice = "需要";
                    needInvoiceKey = "yes";
                }
            }
            // The invoice block is written only when "invoice" is non-blank or invoiceKey is
            // "yes". So an invoice value without a title yields a block marked "不需要"/no.
            if (StringUtils.isNotBlank(invoice) || ((!StringUtils.isBlank(invoiceKey)) && (invoiceKey.equals("yes")))) {
                JSONObject invoiceInfo = new JSONObject();
                invoiceInfo.put("invoiceType", invoiceType);
                // Only the exact text "普通发票" maps to com; any other type, including null, maps to
                // vat.
                if ("普通发票".equals(invoiceType)) {
                    invoiceInfo.put("invoiceTypeKey", "com");
                } else {
                    invoiceInfo.put("invoiceTypeKey", "vat");
                }
                invoiceInfo.put("needInvoice", needInvoice);
                invoiceInfo.put("needInvoiceKey", needInvoiceKey);
                invoiceInfo.put("invoiceTitle", invoiceTitle);
                invoiceInfo.put("invoiceContent", invoiceContent);
                invoiceInfo.put("invoicePostAddress", invoiceAddress);
                OrderUtil.setInvoiceInfo(jOrder, invoiceInfo, oc.getBuyerId());
            }
        }
        return jOrder;
    }

    /**
     * Builds the item name shown on the order from cinema, room, movie, date, time and seat.
     * seatNum must have the form row:column with a colon, for example "5:12" gives "5排12座";
     * without a colon, seat[1] does not exist and the call throws.
     */
    private static String getItemName(MovieBuyItem buyItem) throws Exception {
        String playDate = buyItem.getPlayDate();
        String playTime = buyItem.getPlayTime();
        String cinemaName = buyItem.getCinemaName();
        String roomName = buyItem.getRoomName();
        String movieName = buyItem.getMovieName();
        String seatNum = buyItem.getSeatNum();
        String[] seat = seatNum.split(":");
        StringBuilder name = new StringBuilder();
        name.append("影院：").append(cinemaName);
        name.append(" 影厅：").append(roomName);
        name.append(" 电影：").append(movieName);
        name.append(" 日期：").append(playDate);
        name.append(" 场次：").append(playTime);
        name.append(" 座位：").append(seat[0] + "排" + seat[1] + "座");
        return name.toString();
    }

    /**
     * Copies the item fields by key. A blank amount or price leaves that value unset, and
     * non-numeric text makes the BigDecimal constructor throw NumberFormatException. Absent string
     * keys become empty strings through optString.
     */
    public static MovieBuyItem getBuyItem(JSONObject jsonItem) throws JSONException {
        MovieBuyItem item = new MovieBuyItem();
        item.setCinemaId(jsonItem.optString("cinemaId"));
        item.setCinemaCode(jsonItem.optString("cinemaCode"));
        item.setCinemaName(jsonItem.optString("cinemaName"));
        item.setMovieId(jsonItem.optString("movieId"));
        item.setMovieCode(jsonItem.optString("movieCode"));
        item.setMovieName(jsonItem.optString("movieName"));
        item.setLanguage(jsonItem.optString("language"));
        item.setEdition(jsonItem.optString("edition"));
        item.setRoomId(jsonItem.optString("roomId"));
        item.setRoomCode(jsonItem.optString("roomCode"));
        item.setRoomName(jsonItem.optString("roomName"));
        item.setArrangeId(jsonItem.optString("arrangeId"));
        item.setArrangeCode(jsonItem.optString("arrangeCode"));
        item.setPlayDate(jsonItem.optString("playDate"));
        item.setPlayTime(jsonItem.optString("playTime"));
        item.setSeatNum(jsonItem.optString("seatNum"));
        String amount = jsonItem.optString("amount");
        if (StringUtils.isNotBlank(amount)) {
            item.setNumber(new BigDecimal(amount));
        }
        String unitPrice = jsonItem.optString("unitPrice");
        if (StringUtils.isNotBlank(unitPrice)) {
            item.setUnitPrice(new BigDecimal(unitPrice));
        }
        String marketPrice = jsonItem.optString("marketPrice");
        if (StringUtils.isNotBlank(marketPrice)) {
            item.setMarketUnitPrice(new BigDecimal(marketPrice));
        }
        String oriPrice = jsonItem.optString("oriPrice");
        if (StringUtils.isNotBlank(oriPrice)) {
            item.setOriginalUnitPrice(new BigDecimal(oriPrice));
        }
        item.setItemId(jsonItem.optString("itemId"));
        return item;
    }

    /**
     * Marks every item as published and sets its total to unit price times number. For example 2 ×
     * 35.00 gives 70.00, so both values must be set on every item.
     */
    public static void statCartOrOrder(MovieBuyOrderOrCart oc) throws Exception {
        for (MovieBuyItem item : oc.getBuyItems()) {
            item.setPublishState(true);
            final BigDecimal totalPrice = item.getUnitPrice().multiply(item.getNumber());
            item.setTotalPrice(totalPrice);
        }
    }

    /**
     * Returns a JSON result instead of throwing for expected failures. Code "0" means success and
     * carries orderId; codes 11 to 30 are checks that stop before any order is built (15 is used
     * for two different cases); "100" carries the message of any exception raised while building
     * or storing the order.
     */
    public static JSONObject addOrder(final String merchantId, final String userId, final HttpServletRequest request, HttpServletResponse response) throws Exception {
        final JSONObject jResult = new JSONObject();
        if (StringUtils.isBlank(merchantId)) {
            jResult.put("code", "11");
            jResult.put("msg", "操作被终止，原因是：商家ID为空");
            return jResult;
        }
        //Start::校验商家是否存在
        final JSONObject merchant = MerchantFunction.getMerchant(merchantId);


        //End::校验商家是否存在
        if (null == merchant) {
            jResult.put("code", "12");
            jResult.put("msg", "操作被终止，原因是：商家不存在");
            return jResult;
        }
        //Start::查看商家是否被冻结
        if (!MerchantUtil.isCanBeShow(merchant)) {
            jResult.put("code", "13");
            jResult.put("msg", "操作被终止，原因是：商家已被冻结");
            return jResult;
        }
        //End::查看商家是否被冻结
        //支付方式验证开始
        String selectedPaymentId = request.getParameter("payment");
        if (StringUtils.isBlank(selectedPaymentId)) {
            jResult.put("code", "14");
            jResult.put("msg", "操作被终止，原因是：支付方式ID为空");
            return jResult;
        }
        final JSONObject jSelectedPayment = IsoneModulesEngine.merchantPaymentService.getMerchantPayment(selectedPaymentId);
        if (jSelectedPayment == null) {
            jResult.put("code", "15");
            jResult.put("msg", "操作被终止，原因是：所选的支付方式不存在");
            return jResult;
        }
        // The pay interface is taken from the payment itself when embedded there, otherwise it is
        // looked up by payInterfaceId.
        JSONObject jPayInterface = jSelectedPayment.optJSONObject("payInterface");
        if (jPayInterface == null) {
            jPayInterface = IsoneModulesEngine.payInterfaceService.getPayInterface(jSelectedPayment.optString("payInterfaceId"));
        }
        final String isPayOnLine = jPayInterface.optString("isPayOnLine");
        // Only payments whose interface marks isPayOnLine as "Y" are accepted.
        if (!isPayOnLine.equals("Y")) {
            jResult.put("code", "15");
            jResult.put("msg", "操作被终止，原因是：暂不支持所选的支付方式");
            return jResult;
        }
        //支付方式验证结束
        //取票手机号码验证
        String mobile = request.getParameter("mobile");
        if (StringUtils.isBlank(mobile)) {
            jResult.put("code", "16");
            jResult.put("msg", "操作被终止，原因是：取票手机号为空");
            return jResult;
        }
        //获取购物车数据
        JSONObject jShoppingCart = IsoneOrderEngine.shoppingCart.getShoppingCart(request, response, true);
        String arrangeCode = request.getParameter("mpid");
        if (StringUtils.isBlank(arrangeCode)) {
            jResult.put("code", "17");
            jResult.put("msg", "操作被终止，原因是：排期ID为空或者排期不存在");
            return jResult;
        }
        // Loads the seat and schedule info for the mpid schedule code. A non-blank "code" field in
        // the reply is treated as an error (code 19), while a normal reply carries cinema, movie,
        // room, playtime, language, edition and prices.
        JSONObject jopiseatInfos = GlobalMovieHelper.getOpiSeatInfoListByMpId(merchantId, arrangeCode);
        if (jopiseatInfos == null) {
            jResult.put("code", "18");
            jResult.put("msg", "操作被终止，原因是：排期ID为空或者排期不存在");
            return jResult;
        }
        if (StringUtils.isNotBlank(jopiseatInfos.optString("code"))) {
            jResult.put("code", "19");
            jResult.put("msg", "操作被终止，原因是：排期ID为空或者排期不存在");
            return jResult;
        }
        String seatList = request.getParameter("sitseat");
        if (StringUtils.isBlank(seatList)) {
            jResult.put("code", "20");
            jResult.put("msg", "操作被终止，原因是：座位信息为空");
            return jResult;
        }
        String cinemaCode = jopiseatInfos.optString("cinemaid");
        // External codes are mapped to internal ids per merchant; a blank id means the code has
        // not been linked, which differs from the id lookup below that returns null.
        String cinemaId = IsoneMovieEngine.code2CinemaService.getCinemaIdByCinemaCode(merchantId, cinemaCode);
        if (StringUtils.isBlank(cinemaId)) {
            jResult.put("code", "21");
            jResult.put("msg", "操作被终止，原因是：影院编码为【" + cinemaCode + "】的影院不存在，可能是影院未对接成功，请先对接");
            return jResult;
        }
        final JSONObject jCinema = IsoneModulesEngine.cinemaService.getCinema(cinemaId);
        if (jCinema == null) {
            jResult.put("code", "22");
            jResult.put("msg", "操作被终止，原因是：影院ID为【" + cinemaId + "】的影院不存在");
            return jResult;
        }
        String cinemaName = CinemaValueUtil.getName(jCinema);
        String movieCode = jopiseatInfos.optString("movieid");
        // Movies take two steps: code to merchant movie id, then merchant movie id to movie id;
        // only the final id is checked.
        String mMovieId = IsoneMovieEngine.code2MovieService.getMovieIdByMovieCode(merchantId, movieCode);
        String movieId = IsoneMovieEngine.merchantMovieService.getMovieId(merchantId, mMovieId);
        if (StringUtils.isBlank(movieId)) {
            jResult.put("code", "23");
            jResult.put("msg", "操作被终止，原因是：电影编码为【" + movieCode + "】的电影不存在，可能是电影未对接成功，请先对接");
            return jResult;
        }
        final JSONObject jMovie = IsoneModulesEngine.movieService.getMovie(movieId);
        if (jMovie == null) {
            jResult.put("code", "24");
            jResult.put("msg", "操作被终止，原因是：电影ID为【" + movieId + "】的电影不存在");
            return jResult;
        }
        String movieName = MovieValueUtil.getName_cn(jMovie);
        String roomCode = jopiseatInfos.optString("roomid");
        String roomId = IsoneMovieEngine.code2CinemaService.getRoomIdByRoomCode(merchantId, roomCode);
        if (StringUtils.isBlank(roomId)) {
            jResult.put("code", "25");
            jResult.put("msg", "操作被终止，原因是：影厅编码为【" + roomCode + "】的影厅不存在，可能是影厅未对接成功，请先对接");
            return jResult;
        }
        final JSONObject jRoom = IsoneMovieEngine.cinemaRoomService.getRoom(roomId);
        if (jRoom == null) {
            jResult.put("code", "26");
            jResult.put("msg", "操作被终止，原因是：影厅ID为【" + roomId + "】的影厅不存在");
            return jResult;
        }
        String roomName = CinemaRoomValueUtil.getName(jRoom);
        String date = "";
        String time = "";
        String playtime = jopiseatInfos.optString("playtime");
        // The play time is split into a short date and an HH:mm time. A blank play time leaves
        // both empty, and the items are still built.
        if (StringUtils.isNotBlank(playtime)) {
            Timestamp timestamp = DateUtil.getLongDate(playtime);
            date = DateUtil.getShortDate(timestamp);
            time = DateUtil.getStringDate(timestamp, "HH:mm");
        }
        String language = jopiseatInfos.optString("language");
        String edition = jopiseatInfos.optString("edition");
        if (StringUtils.isBlank(language)) {
            jResult.put("code", "27");
            jResult.put("msg", "操作被终止，原因是：获取语言失败");
            return jResult;
        }
        if (StringUtils.isBlank(edition)) {
            jResult.put("code", "28");
            jResult.put("msg", "操作被终止，原因是：获取版本失败");
            return jResult;
        }
        // realPayPrice is required; a blank price falls back to gewaprice. In the items, price
        // becomes marketPrice, realPayPrice becomes unitPrice and gewaprice becomes oriPrice.
        String gewaprice = jopiseatInfos.optString("gewaprice");
        String realPayPrice = jopiseatInfos.optString("realPayPrice");
        String price = jopiseatInfos.optString("price");
        if (StringUtils.isBlank(realPayPrice)) {
            jResult.put("code", "29");
            jResult.put("msg", "操作被终止，原因是：获取电影价格失败");
            return jResult;
        }
        if(StringUtils.isBlank(price)){
            price = gewaprice;
        }
        OrderType orderType = OrderType.movie;
        String orderTypeId = orderType.name();
        boolean isUpdated = false;
        // Seats are separated by ';', each seat becoming one item of amount 1. "5:12;5:13" yields
        // two items, and each seat must itself be row:column for getItemName.
        String[] seatNums = seatList.split(";");
        for (int i=0;i<seatNums.length;i++) {
            String seatNum = seatNums[i];
            JSONObject jItem = new JSONObject();
            jItem.put("merchantId", merchantId);
            jItem.put("cartType", orderType.name());
            jItem.put("cinemaId", cinemaId);
            jItem.put("cinemaCode", cinemaCode);
            jItem.put("cinemaName", cinemaName);
            jItem.put("movieId", movieId);
            jItem.put("movieCode", movieCode);
            jItem.put("movieName", movieName);
            jItem.put("roomId", roomId);
            jItem.put("roomCode", roomCode);
            jItem.put("roomName", roomName);
            jItem.put("arrangeId", arrangeCode);
            jItem.put("arrangeCode", arrangeCode);
            jItem.put("playDate", date);
            jItem.put("playTime", time);
            jItem.put("seatNum", seatNum);
            jItem.put("amount", "1");
            jItem.put("marketPrice", price);
            jItem.put("unitPrice", realPayPrice);
            jItem.put("oriPrice", gewaprice);
            jItem.put("language", language);
            jItem.put("edition", edition);
            // The add counts as a success if at least one seat is accepted, so the error below
            // comes only when no seat was added.
            boolean addOk = MovieCartUtil.addItem(jShoppingCart, jItem);
            if (addOk) {
                isUpdated = true;
            }
        }
        if (!isUpdated) {
            jResult.put("code", "30");
            jResult.put("msg", "操作被终止，原因是：加入购物车失败");
            return jResult;
        }
        // The cart is saved before it is read back, so the re-read at 672 sees the new seats.
        IsoneOrderEngine.shoppingCart.updateShoppingCart(jShoppingCart);
        String strDescription = request.getParameter("description");
        if (StringUtils.isBlank(strDescription)) {
            strDescription = "";
        }
        final JSONObject jNewShoppingCart = IsoneOrderEngine.shoppingCart.getShoppingCart(request, response, false);
        try {
            final JSONObject jCarts = ShoppingCartUtil.getAllCarts(jNewShoppingCart);
            // Picks the merchant's cart for the movie type, whose cartType is the movie name that
            // getBuyOrderOrCart passes to OrderType.valueOf.
            final JSONObject jCart = ShoppingCartUtil.getCart(jCarts, merchantId, orderTypeId);
            MovieBuyOrderOrCart oc = getBuyOrderOrCart(jCart, userId);
            // Mobile, payment and description come from the request and are set before
            // getOrderFrom reads them.
            oc.setBuyerMobile(mobile);
            oc.setSelectedPaymentId(selectedPaymentId);
            oc.setDescription(strDescription);
            final JSONObject jOrder = getOrderFrom(oc);
            String orderId = IsoneOrderEngine.orderService.addOrder(jOrder, orderType, userId);
            jResult.put("code", "0");
            jResult.put("orderId", orderId);
            jResult.put("msg", "添加订单成功");
            return jResult;
        } catch (Exception ex) {
            ex.printStackTrace();
            jResult.put("code", "100");
            jResult.put("msg", "操作出现异常：" + ex.getMessage());
            return jResult;
        } finally {
            MovieCartUtil.removeSmallCart(jNewShoppingCart, merchantId, orderTypeId);
            IsoneOrderEngine.shoppingCart.updateShoppingCart(jNewShoppingCart);
        }
    }
}
