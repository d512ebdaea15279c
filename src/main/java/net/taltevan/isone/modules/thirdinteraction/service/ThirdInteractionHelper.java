/*
 * Builds the two bean types handed to a third party from stored records: userInfoHandle turns a
 * member's JSON into a UserInfoBean, and orderInfoHandle turns an order's JSON into an
 * OrderInfoBean. Each method reads the record by id and copies fields across. Along the way it
 * translates codes such as gender, region path, payment type, invoice choice, delivery time and
 * pay state into the values the beans carry. Both methods return null instead of a bean when the
 * id is blank or no record is found. The two private helpers serve only the order path: one sums
 * selected pay records and the other renders the order lines as XML text.
 */
package net.taltevan.isone.modules.thirdinteraction.service;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.functions.order.OrderFunction;
import net.taltevan.isone.functions.user.MemberFunction;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.thirdinteraction.bean.executeTimeBean.OrderInfoBean;
import net.taltevan.isone.modules.thirdinteraction.bean.executeTimeBean.UserInfoBean;
import net.taltevan.isone.modules.user.MemberGradeUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ThirdInteractionHelper {

    public static UserInfoBean userInfoHandle(String objId) throws Exception {

        if (StringUtils.isBlank(objId)) {
            return null;
        }

        JSONObject jUser = MemberFunction.getUser(objId);

        if (jUser == null) {
            return null;
        }

        // Only an explicit "0" skips the user; a missing checkedphoneStatus reads as an empty
        // string, so the bean is still built.
        if ("0".equals(jUser.optString("checkedphoneStatus"))) {
            //如果手机号码未验证，则不需要生成
            return null;
        }

        UserInfoBean userInfoBean = new UserInfoBean();
        userInfoBean.setAstrTaobao(jUser.optString("loginId"));

        userInfoBean.setAstrCustomerName(jUser.optString("nickName"));

        userInfoBean.setAstrEMail(jUser.optString("email"));
        userInfoBean.setAstrPostCode(jUser.optString("postalCode"));
        //性别
        String sex = jUser.optString("gender");
        // Gender codes shift up by one, so "0" becomes "1" and "1" becomes "2"; any other value
        // leaves the sex field unset.
        if ("0".equals(sex)) {
            userInfoBean.setAstrSex("1");
        } else if ("1".equals(sex)) {
            userInfoBean.setAstrSex("2");
        }
        //地区
        String regionId = jUser.optString("region");
        if (StringUtils.isNotBlank(regionId)) {
            // The region id resolves to a dash-joined name path whose segments fill country,
            // province and city in that order. A path "A-B" sets only country A and province B,
            // segments after the third are ignored, and an empty path splits into one empty
            // segment, which sets an empty country.
            String regionPath = IsoneBaseEngine.columnService.getColumnNamePathWithoutFirst(regionId, "col_region", "-");
            String[] paths = regionPath.split("-");
            if (paths.length == 1) {
                userInfoBean.setAstrCountry(paths[0]);
            } else if (paths.length == 2) {
                userInfoBean.setAstrCountry(paths[0]);
                userInfoBean.setAstrProvince(paths[1]);
            } else if (paths.length >= 3) {
                userInfoBean.setAstrCountry(paths[0]);
                userInfoBean.setAstrProvince(paths[1]);
                userInfoBean.setAstrCity(paths[2]);
            }
        }

        // The presence check uses the string form, but the value is then read as a long, so a
        // non-numeric birthday becomes 0 before formatting.
        if (StringUtils.isNotBlank(jUser.optString("birthday"))) {
            String birthday = DateUtil.getShortDate(jUser.optLong("birthday"));
            userInfoBean.setAstrBirthday(birthday);
        }

        userInfoBean.setAstrTel1(jUser.optString("mobilPhone"));
        userInfoBean.setAstrTel2(jUser.optString("officePhone"));
        userInfoBean.setAstrAddress(jUser.optString("address"));
        String groups = MemberGradeUtil.getMemberAllGroupName(jUser,null);

        userInfoBean.setAstrCustomerLevel(groups);

        return userInfoBean;
    }

    public static OrderInfoBean orderInfoHandle(String objId) throws Exception {


        if (StringUtils.isBlank(objId)) {
            return null;
        }

        JSONObject jOrder = OrderFunction.getOrder(objId);

        if (jOrder == null) {
            return null;
        }
        OrderInfoBean orderInfoBean = new OrderInfoBean();
        orderInfoBean.setAstrWebOrderNo(jOrder.optString("aliasCode"));

        //基本信息
        JSONObject jBuyerInfo = OrderUtil.getBuyerInfo(jOrder);
        orderInfoBean.setAstrTaobao(jBuyerInfo.optString("loginId"));
        //配送信息
        JSONObject jDeliveryInfo = OrderUtil.getDeliveryInfo(jOrder);
        orderInfoBean.setAstrTel1(jDeliveryInfo.optString("mobile"));
        orderInfoBean.setAstrTel2(jDeliveryInfo.optString("phone"));
        orderInfoBean.setAstrSHR(jDeliveryInfo.optString("userName"));
        orderInfoBean.setAstrAddress(jDeliveryInfo.optString("address"));

        String regionId = jDeliveryInfo.optString("regionId");
        // Unlike the user path, a one-segment path sets nothing here and two segments give
        // province and city. From three segments on, the first one is skipped, so "A-B-C" gives
        // province B and city C.
        if (StringUtils.isNotBlank(regionId)) {
            String regionPath = IsoneBaseEngine.columnService.getColumnNamePathWithoutFirst(regionId, "col_region", "-");
            String[] paths = regionPath.split("-");
            if (paths.length == 2) {
                orderInfoBean.setAstrProvince(paths[0]);
                orderInfoBean.setAstrCity(paths[1]);

            } else if (paths.length >= 3) {
                orderInfoBean.setAstrProvince(paths[1]);
                orderInfoBean.setAstrCity(paths[2]);
            }
        }
        //hardcode
        orderInfoBean.setAstrHoldFlag("0");
        //hardcode
        orderInfoBean.setAstrOrderSource("2");
        //hardcode
        orderInfoBean.setAstrOrderPriority("2");
        //订购总箱数 hard code
        orderInfoBean.setAstrPSCount("1");
        //货到付款标识，由支付方式决定
        String payType = jOrder.optString("payType");

        // Only payType "300" and "301" set the cash-on-delivery flag, to "0" and "1" respectively;
        // any other type leaves it unset.
        if ("300".equals(payType)) {
            orderInfoBean.setAstrCODFlag("0");
        } else if ("301".equals(payType)) {
            orderInfoBean.setAstrCODFlag("1");
        }
        String giftPrice = PriceUtil.getMoneyValue(getTotalGiftFee(jOrder));
        orderInfoBean.setAstrGiftFee(giftPrice);

        JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
        // Read before the invoice check because it becomes the invoice amount when an invoice is
        // requested.
        String orderTotalPrice = jPriceInfo.optString("fTotalOrderNeedPayPrice");

        //发票信息
        JSONObject jInvoiceInfo = OrderUtil.getInvoiceInfo(jOrder);
        String needInvoice = jInvoiceInfo.optString("needInvoiceKey");
        // Only the exact value "yes" requests an invoice; otherwise the flag is "0" and the
        // header, content and amount stay unset.
        if ("yes".equals(needInvoice)) {
            orderInfoBean.setAstrInvoiceFlag("1");
            orderInfoBean.setAstrInvoiceHeader(jInvoiceInfo.optString("invoiceTitle"));
            orderInfoBean.setAstrInvoiceContent(jInvoiceInfo.optString("invoiceContent"));
            orderInfoBean.setAstrInvoiceAmount(orderTotalPrice);
        } else {
            orderInfoBean.setAstrInvoiceFlag("0");
        }
        //收货信息扩展
        JSONObject jDeliveryInfoExt = OrderUtil.getDeliveryInfoExt(jOrder);
        orderInfoBean.setAstrNotes(jDeliveryInfoExt.optString("description"));

        // Starts empty, so an unknown or missing deliveryTimeKey leaves an empty special mark
        // rather than null.
        String specialMark = "";
        String timeKey = jDeliveryInfoExt.optString("deliveryTimeKey");
        if ("asap".equals(timeKey)) {
            specialMark = "尽快发货";
        } else if ("m2f".equals(timeKey)) {
            specialMark = "周一到周五送货";
        } else if ("s2s".equals(timeKey)) {
            specialMark = "周六周日送货";
        } else if ("everyday".equals(timeKey)) {
            specialMark = "工作日、周末及假日均可送货";
        }


        orderInfoBean.setAstrSpecialMark(specialMark);

        //支付状态
        JSONObject jStates = OrderUtil.getStates(jOrder);
        // The pay state enum is compared by its name; "p201" gives pay flag "1" and every other
        // state gives "0".
        String payState = OrderUtil.getPayStateValue(jStates).name();
        if ("p201".equals(payState)) {
            orderInfoBean.setAstrPayFlag("1");
        } else {
            orderInfoBean.setAstrPayFlag("0");
        }

        //商品号+数量
        orderInfoBean.setAstrOrderLnListXML(getOrderItems(jOrder));

        return orderInfoBean;
    }

    /**
     * Sums payMoneyAmount over pay records whose payInterfaceId is "payi_2". Any exception,
     * including one from a null record, is rethrown as a RuntimeException.
     */
    private static long getTotalGiftFee(JSONObject jOrder) {
        JSONArray jPayRecArray = null;
        long totalFree = 0;
        try {
            jPayRecArray = OrderUtil.getPayRecArrayInfo(jOrder);
            for (int i = 0; i < jPayRecArray.length(); i++) {
                JSONObject jPayRec = jPayRecArray.optJSONObject(i);
                if ("payi_2".equals(jPayRec.optString("payInterfaceId"))) {
                    // optLong yields 0 for a missing amount, so such records add nothing; two
                    // matching records of 500 and 300 give a total of 800.
                    totalFree += jPayRec.optLong("payMoneyAmount");
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return totalFree;
    }

    /**
     * Builds one numbered TableN element per item. For example, two items give
     * <NewDataSet><Table1>…</Table1><Table2>…</Table2></NewDataSet>. Values are appended as they
     * are. If an exception occurs, it is rethrown as a RuntimeException.
     */
    private static String getOrderItems(JSONObject jOrder) {
        StringBuffer orderItemsBuf = new StringBuffer("");
        try {
            JSONArray jOrderItems = OrderUtil.getItems(jOrder);
            orderItemsBuf.append("<NewDataSet>");
            for (int i = 0; i < jOrderItems.length(); i++) {
                JSONObject jItem = jOrderItems.optJSONObject(i);
                // Element names are numbered from 1, so the first item is Table1; an order without
                // items yields the NewDataSet element with nothing inside it.
                orderItemsBuf.append("<Table" + (i + 1) + ">");
                orderItemsBuf.append("<LnItemID>");
                orderItemsBuf.append(jItem.optString("itemId"));
                orderItemsBuf.append("</LnItemID>");
                orderItemsBuf.append("<LnItemQty>");
                orderItemsBuf.append(jItem.optString("amount"));
                orderItemsBuf.append("</LnItemQty>");
                orderItemsBuf.append("</Table" + (i + 1) + ">");

            }
            orderItemsBuf.append("</NewDataSet>");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return orderItemsBuf.toString();
    }
}
