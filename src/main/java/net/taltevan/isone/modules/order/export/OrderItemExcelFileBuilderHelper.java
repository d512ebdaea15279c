/*
 * Turns each item of an order into one spreadsheet row for an order-item export. writeRowTitleInf
 * writes the header in row 0, either from the configured export fields (title and width) or from a
 * fixed list of default column names. doWriteOrderRow appends one row per item below the last
 * existing row and hands it to doWriteOneOrderItemRowInfo. That method gathers buyer, price,
 * delivery, promotion, staff and payment data into a map keyed by property name. With export
 * fields configured, each column takes the map value named by that field's "property"; otherwise a
 * fixed column set matching the default header is written. Header and rows branch on the same
 * isConfig and isAppMulMerchant checks, so their columns line up only while those settings stay
 * unchanged between calls.
 */
package net.taltevan.isone.modules.order.export;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.businessruleEx.IsoneBusinessRuleEngineEx;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderItemPriceKey;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.price.SkuUtil;
import net.taltevan.isone.modules.user.MemberGradeUtil;
import net.taltevan.isone.modules.user.UserUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订单条目导出
 */
public class OrderItemExcelFileBuilderHelper extends OrderExcelHelper {

    /**
     * Empty because this helper needs no setup before the header and rows are written.
     */
    @Override
    void init() {
    }

    /**
     * True only when getExportFields returns a non-null array with at least one entry. The header
     * writer and the row writer both branch on this, so the configured layout and the default
     * layout are chosen the same way for both.
     */
    private boolean isConfig() {
        if (getExportFields() != null && getExportFields().length() > 0)
            return true;
        return false;
    }

    @Override
    void writeRowTitleInf(Sheet sheet, CellStyle hssfCellStyle) {
        // A null sheet returns before any row is created, so no header is written.
        if (sheet == null) {
            return;
        }
        // The header always occupies row 0. doWriteOrderRow appends after the sheet's physical row
        // count, so item rows start at row 1 once the header exists.
        Row row = sheet.createRow(0);
        if (isConfig()) {
            // Column index equals the field's position in the export-field array, and the row
            // writer fills cell j from field j the same way.
            for (int i = 0; i < getExportFields().length(); i++) {
                JSONObject obj = getExportFields().optJSONObject(i);
                Cell cell = row.createCell(i);
                cell.setCellStyle(hssfCellStyle);
                cell.setCellValue(obj.optString("title"));
                // Sheet widths are in 1/256 of a character, so a columnWidth of 20 gives 5120. A
                // missing columnWidth keeps the sheet's default width.
                if (obj.has("columnWidth")) {
                    sheet.setColumnWidth(i, obj.optInt("columnWidth") * 256);
                }
            }
        } else {
            String nameOrderStr = "";
            // In multi-merchant mode a leading seller column shifts every default column right by
            // one. doWriteOneOrderItemRowInfo writes the seller name first under the same check.
            if (isAppMulMerchant()) {
                nameOrderStr = "所属商家,";
            }
            nameOrderStr = nameOrderStr + "订单号,订单类型,商品编码,商品ERP编码,商品名称,商品分类,商品数量,单位,会员真实姓名,商品单价,供货价,商品总价,ERP原价,是否赠品,促销规则ID,促销规则名称,线下促销规则ID,处理状态,支付状态";

            // The fixed list yields 19 names, or 20 with the seller column, matching the 19 cells
            // written in the default branch of the row writer. Unlike configured headers, these
            // cells get no style.
            String[] nameOrderSt = nameOrderStr.split(",");
            int orderLength = nameOrderSt.length;
            for (int i = 0; i < orderLength; i++) {
                Cell cell = row.createCell(i);
                cell.setCellValue(new XSSFRichTextString(nameOrderSt[i]));
            }
        }
    }

    @Override
    int doWriteOrderRow(JSONObject jOrder, Sheet sheet, CellStyle hssfCellStyle, int k) throws Exception {
        // When the order has no item array, no rows are added and the row count is unchanged.
        JSONArray jItems = OrderUtil.getItems(jOrder);
        if (jItems != null) {
            int length = jItems.length();
            JSONObject jItem = null;
            for (int i = 0; i < length; i++) {
                jItem = jItems.optJSONObject(i);
                if (jItem != null) {
                    // The new row index is the current physical row count, so each item lands
                    // directly below the last row. For example, with the header and two items
                    // already written, the next item goes to row 3.
                    Row row = sheet.createRow(sheet.getPhysicalNumberOfRows());
                    // A failure while filling one item prints the stack trace and keeps whatever
                    // cells were already set. The loop then continues with the next item.
                    try {
                        doWriteOneOrderItemRowInfo(row, jOrder, jItem);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // k is returned unchanged, because row positions come from the sheet itself rather than
        // from this counter.
        return k;
    }

    /**
     * 输出一个订单条目的行信息
     *
     * @param jOrder     订单信息
     * @param jOrderItem 订单条目信息
     */
    private void doWriteOneOrderItemRowInfo(Row row, JSONObject jOrder, JSONObject jOrderItem) throws Exception {
        String sellerName = OrderUtil.getSellerName(jOrder);
        // 买家信息
        JSONObject jBuyerInfo = OrderUtil.getBuyerInfo(jOrder);
        String buyerUserId = jBuyerInfo.optString("userId");
        String realName = jBuyerInfo.optString("realName");// 会员真实姓名

        String productId = jOrderItem.optString("productId");
        // The newest real SKU id fills the ERP code column. It is also the base SKU id when the
        // item has no combination ratio.
        String realSkuId = OrderItemUtil.getNewestRealSkuId(jOrderItem);
        String productName = jOrderItem.optString("name");

        String sellUnitName = jOrderItem.optString("sellUnitName");
        String amount = jOrderItem.optString("amount");
        String isPresent = jOrderItem.optString("isPresent");
        // This SKU id is used later to look up a combination ratio, which decides the base SKU
        // values.
        String skuId = OrderItemUtil.getSkuId(jOrderItem);

        JSONObject sates = OrderUtil.getStates(jOrder);
        OrderState processState = OrderUtil.getProcessStateValue(sates);
        OrderState payState = OrderUtil.getPayStateValue(sates);

        JSONObject jItemPriceInfo = OrderUtil.getPriceInfo(jOrderItem);
        String itemUnitPrice = OrderPriceUtil.getPriceFormatValue(jItemPriceInfo, OrderItemPriceKey.unitPrice);
        String originalUnitPrice = OrderPriceUtil.getPriceFormatValue(jItemPriceInfo, OrderItemPriceKey.originalUnitPrice);
        String itemTotalPrice = OrderPriceUtil.getPriceFormatValue(jItemPriceInfo, OrderItemPriceKey.totalPrice);

        // 供货价
        String supplyPrice = OrderPriceUtil.getPriceFormatValue(jItemPriceInfo, OrderItemPriceKey.supplyPrice);
        // 纯收入单价
        String taxPrice = OrderPriceUtil.getPriceFormatValue(jItemPriceInfo, OrderItemPriceKey.taxPrice);
        // 纯收入
        String totalTaxPrice = OrderPriceUtil.getPriceFormatValue(jItemPriceInfo, OrderItemPriceKey.totalTaxPrice);
        // A supply price formatted exactly as "0.00" is shown as blank. Any other spelling of zero
        // from getPriceFormatValue would still be printed.
        if (supplyPrice.equals("0.00")) {
            supplyPrice = "";
        }

        // ERP原价
        String erpUnitPrice = OrderPriceUtil.getPriceFormatValue(jItemPriceInfo, OrderItemPriceKey.erpUnitPrice);
        if (erpUnitPrice.equals("0.00")) {
            erpUnitPrice = "";
        }

        String columnPath = "";
        // The product is fetched by id and version. Its category path is built from columnId under
        // the root "c_10000", joined with "/". When the product is not found, the path stays
        // empty.
        JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId,
                jOrderItem.optString("productVersionId"));

        if (jProduct != null) {
            columnPath = IsoneBaseEngine.columnService.getColumnNamePath(jProduct.optString("columnId"), "c_10000", "/");
        }

        // 收货地址
        String idCardFrontPic = "";
        String idCardBackPic = "";
        String userName = "";
        String phone = "";
        String mobile = "";
        String address = "";
        String region = "";
        String deliveryWayName = "";
        String deliveryTime = "";
        String isDeliveryPoint = "";// 是否为自提
        String deliveryPointName = "";// 自提名称

        JSONObject jDeliveryInfo = OrderUtil.getDeliveryInfo(jOrder);
        if (jDeliveryInfo != null) {

            userName = jDeliveryInfo.optString("userName");
            phone = jDeliveryInfo.optString("phone");
            mobile = jDeliveryInfo.optString("mobile");
            address = jDeliveryInfo.optString("address");
            // The region path skips the first level of the "col_region" tree and joins the
            // remaining names with no separator.
            region = IsoneBaseEngine.columnService.getColumnNamePathWithoutFirst(jDeliveryInfo.optString("regionId"),
                    "col_region", "");
            deliveryWayName = jDeliveryInfo.optString("deliveryWayName");
            idCardFrontPic = jDeliveryInfo.optString("idCardFrontPic");
            idCardBackPic = jDeliveryInfo.optString("idCardBackPic");
            // Only non-blank picture paths are expanded to full paths, so a missing picture stays
            // an empty string.
            if (StringUtils.isNotBlank(idCardFrontPic)) {
                idCardFrontPic = IsoneBaseEngine.fileService.getFullPath(idCardFrontPic);
            }
            if (StringUtils.isNotBlank(idCardBackPic)) {
                idCardBackPic = IsoneBaseEngine.fileService.getFullPath(idCardBackPic);
            }
        }

        JSONObject deliveryInfoExt = OrderUtil.getDeliveryInfoExt(jOrder);
        if (deliveryInfoExt != null) {
            deliveryTime = deliveryInfoExt.optString("deliveryTime");
        }

        // Only the value "1" means self-pickup: it gives 是 and the pickup point's name. Any other
        // value, including a missing field, gives 否 and an empty point name.
        isDeliveryPoint = jOrder.optString("isDeliveryPoint");// 是否自提
        if (StringUtils.equals("1", isDeliveryPoint)) {
            JSONObject deliveryPointInfo = OrderUtil.getDeliveryPointInfo(jOrder);
            deliveryPointName = deliveryPointInfo.optString("name");
            isDeliveryPoint = "是";
        } else {
            isDeliveryPoint = "否";
        }

        String groups = "";
        // Member group paths are joined with "<br>", so groups A and B become "A<br>B". The result
        // stays empty when there is no buyer id or the user is not found.
        if (StringUtils.isNotBlank(buyerUserId)) {
            JSONObject jUser = IsoneModulesEngine.memberService.getUser(buyerUserId);
            if (jUser != null) {
                Collection<String> groupPaths = MemberGradeUtil.getShowMemberGroups(jUser);

                for (String groupPath : groupPaths) {
                    if (groups.length() == 0)
                        groups += groupPath;
                    else
                        groups += "<br>" + groupPath;
                }
            }
        }

        JSONObject jLogisticsInfo = OrderUtil.getLogisticsInfo(jOrder);
        // 配送商
        String delMerchantName = jLogisticsInfo.optString("delMerchantName", "");

        //订单来源
        String orderSourceId = jOrder.optString("orderSource");
        String orderSourceName = OrderUtil.getOrderSourceName(orderSourceId);

        // The same rule results feed both promotion-ID helpers, so online and offline IDs are
        // matched against this item's id in the same way.
        JSONArray jRuleResults = jOrder.optJSONArray("ruleResults");
        // 线下促销ID
        String erpPromotionId = getErpPromotionId(jRuleResults, jOrderItem);
        // 线上促销ID
        String promotionId = getPromotionId(jRuleResults, jOrderItem);
        // Names are resolved from the online IDs only, in the same order, so the two columns
        // correspond position by position.
        String promotionName = getPromotionName(promotionId);

        // 是否为组合商品
        JSONObject jRatio = IsoneModulesEngine.pskuService.getSkuRatio(skuId);

        // 导购员相关信息
        String receiverUserId = jOrder.optString("receiverUserId");
        String receiverUserName = "";
        String receiverUserPhone = "";
        String receiverUserLoginId = "";
        // Guide login id, phone and name stay empty unless a receiver id is present and that user
        // is found.
        if (StringUtils.isNotBlank(receiverUserId)) {
            JSONObject jReceiverUser = IsoneModulesEngine.userService.getUser(receiverUserId);
            if (jReceiverUser != null) {
                receiverUserLoginId = jReceiverUser.optString("loginId");
                receiverUserPhone = UserUtil.getMobilePhone(jReceiverUser);
                receiverUserName = jReceiverUser.optString("realName");
            }
        }

        // Column cursor for the default layout. It moves to 1 when the seller cell is written
        // first, so the default columns then start at index 1.
        int i = 0;

        List<String> productExtAttrCodes = new ArrayList<String>();
        // Keys here are the property names that configured export fields refer to. A later put
        // with the same key overwrites an earlier one; item extension attributes are added last,
        // so they can replace built-in keys.
        Map<String, String> values = new HashMap<String, String>();

        values.put("id", net.taltevan.isone.modules.order.OrderUtil.getOrderId(jOrder));
        values.put("orderAliasCode", net.taltevan.isone.modules.order.OrderUtil.getOrderAliasCode(jOrder));
        values.put("orderType", net.taltevan.isone.modules.order.OrderUtil.getOrderType(jOrder).getDesc());
        // The seller cell is written immediately at column 0, matching the extra header column
        // that the default layout adds in multi-merchant mode.
        if (isAppMulMerchant()) {
            row.createCell(i++).setCellValue(new XSSFRichTextString(sellerName));
            values.put("orderMerchant", sellerName);
        }
        values.put("logisticsName", delMerchantName);
        values.put("billNo", jLogisticsInfo.optString("billNo"));
        values.put("createTime", net.taltevan.isone.modules.order.OrderUtil.getOrderCreateTime(jOrder));
        values.put("createDate", net.taltevan.isone.modules.order.OrderUtil.getOrderCreateDate(jOrder));
        values.put("productId", productId);
        values.put("realSkuId", realSkuId);
        values.put("productName", productName);
        values.put("column", columnPath);
        values.put("amount", amount);
        values.put("unit", sellUnitName);
        values.put("buyerUserId", buyerUserId);
        values.put("buyerRealName", realName);
        values.put("originalUnitPrice", originalUnitPrice);
        values.put("unitPrice", itemUnitPrice);
        values.put("supplyPrice", supplyPrice);
        values.put("totalPrice", itemTotalPrice);
        values.put("erpPrice", erpUnitPrice);
        // An item is marked as a present (是) only when isPresent is exactly "1".
        values.put("isPresent", isPresent.equals("1") ? "是" : "否");
        values.put("promotionId", promotionId);
        values.put("promotionName", promotionName);
        values.put("erpPromotionId", erpPromotionId);
        values.put("processState", processState.getDesc());
        values.put("payState", payState.getDesc());
        values.put("productSpec", OrderItemUtil.getItemAttrValues(jOrderItem));
        values.put("receiveName", userName);
        values.put("receiveMobile", mobile);
        values.put("receiveAddress", address);
        values.put("certificate", jOrder.optString("certificate"));
        values.put("idCardFrontPic", idCardFrontPic);
        values.put("idCardBackPic", idCardBackPic);
        values.put("deliveryArea", region);
        values.put("deliveryWay", deliveryWayName);
        values.put("deliveryTime", deliveryTime);
        values.put("isDeliveryPoint", isDeliveryPoint);
        values.put("deliveryPointName", deliveryPointName);
        values.put("wxSellerId", jOrder.optString("wxSellerId"));
        // Rejected and short flags read "1" as 是. The quantities come from the rejectedAmountBak
        // and shortAmountBak fields.
        values.put("rejectState", StringUtils.equals(jOrderItem.optString("rejectState"), "1") ? "是" : "否");
        values.put("shortState", StringUtils.equals(jOrderItem.optString("shortState"), "1") ? "是" : "否");
        values.put("rejectAmount", jOrderItem.optString("rejectedAmountBak"));
        values.put("shortAmount", jOrderItem.optString("shortAmountBak"));
        values.put("taxPrice", taxPrice);
        values.put("totalTaxPrice", totalTaxPrice);
        values.put("isGift", jOrder.optBoolean("isGift") ? "是" : "否");
        values.put("receiverUserId", jOrder.optString("receiverUserId"));
        values.put("receiverUserLoginId", receiverUserLoginId);
        values.put("receiverUserName", receiverUserName);
        values.put("receiverUserPhone", receiverUserPhone);
        values.put("tag", jOrder.optString("tag"));
        values.put("refer", jOrder.optString("refer"));
        values.put("groups", groups);
        values.put("orderSource", orderSourceName);
        values.put("hrtOrderId", jOrder.optString("hrtOrderId"));
        // optLong gives 0 when the field is missing or unparsable, and 0 is treated as not
        // delivered, giving an empty cell.
        long deliveredTime = jOrder.optLong("deliveredTime");
        if (deliveredTime != 0) {
            values.put("deliveredTime", DateUtil.getLongDate(deliveredTime));
        } else {
            values.put("deliveredTime", "");
        }
        String pickUserName = "";
        String pickUserPhone = "";
        //拣货
        String pickUserKey = "ewjEKD_packing_" + OrderUtil.getOrderAliasCode(jOrder);
        try {
            JSONObject jSoonInfoPick = IsoneOrderEngine.orderService.getOrder(pickUserKey);
            if (jSoonInfoPick != null) {
                String objId;
                objId = jSoonInfoPick.optString("userId");
                JSONObject jSoonAdmin = IsoneOrderEngine.orderService.getOrder(objId);
                pickUserName = jSoonAdmin.optString("realName");
                pickUserPhone = jSoonAdmin.optString("phone");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //送货
        String deliveryUserName = "";
        String deliveryUserPhone = "";

        // Delivery staff are resolved the same way as picking staff, using the key
        // "ewjEKD_delivery_" plus the alias code.
        String deliveryUserKey = "ewjEKD_delivery_" + OrderUtil.getOrderAliasCode(jOrder);
        try {
            JSONObject jSoonInfoDelivery = IsoneOrderEngine.orderService.getOrder(deliveryUserKey);
            if (jSoonInfoDelivery != null) {
                String objId;
                objId = jSoonInfoDelivery.optString("userId");
                JSONObject jSoonAdmin = IsoneOrderEngine.orderService.getOrder(objId);
                deliveryUserName = jSoonAdmin.optString("realName");
                deliveryUserPhone = jSoonAdmin.optString("phone");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        values.put("pickUserName", pickUserName);
        values.put("pickUserPhone", pickUserPhone);
        values.put("deliveryUserName", deliveryUserName);
        values.put("deliveryUserPhone", deliveryUserPhone);
        values.put("realPayRecId", getRealPayRecId(jOrder));

        // For a combination SKU, the base SKU id comes from the first SKU matching baseSkuId, and
        // the base amount is amount × ratio; for example, amount "3" with ratio 6 gives "18". A
        // missing ratio reads as 0. A non-integer amount leaves baseSkuAmount unset, and finding
        // no SKU leaves both base keys unset.
        if (jRatio != null && jRatio.length() > 0) {
            String baseSkuId = jRatio.optString("baseSkuId");
            List<JSONObject> skus = SkuUtil.getSkusByIds(productId, baseSkuId);
            if (skus != null && skus.size() > 0) {
                JSONObject jSku = skus.get(0);
                values.put("baseRealSkuId", jSku.optString("skuId"));
                try {
                    int iAmount = Integer.parseInt(amount);

                    int baseSkuAmount = iAmount * jRatio.optInt("ratio");
                    values.put("baseSkuAmount", String.valueOf(baseSkuAmount));

                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Without a ratio, the item is its own base: same real SKU id and same amount.
            values.put("baseRealSkuId", realSkuId);
            values.put("baseSkuAmount", amount);
        }

        //扩展属性值
        JSONObject attrs = OrderItemUtil.getItemAttrs(jOrderItem);
        // Each extension attribute is stored as a string, and a null value becomes "".
        if (attrs != null && attrs.length() > 0) {
            Map<String, Object> map = attrs.getObjectMap();
            for (String key : map.keySet()) {
                values.put(key, map.get(key) == null ? "" : map.get(key).toString());
            }
        }
        if (isConfig()) {
            for (int j = 0; j < getExportFields().length(); j++) {
                JSONObject obj = getExportFields().optJSONObject(j);
                Cell cell = row.createCell(j);
                // The bound compares j with the number of map entries, not with the key. Fields at
                // positions at or beyond that count get an empty cell even when their property is
                // in the map.
                if (j < values.size()) {
                    cell.setCellValue(new XSSFRichTextString(values.get(obj.optString("property"))));
                }
            }
        } else {
            // The default layout writes 19 cells in the same order as the default header names.
            row.createCell(i++).setCellValue(new XSSFRichTextString(net.taltevan.isone.modules.order.OrderUtil.getOrderAliasCode(jOrder)));
            row.createCell(i++).setCellValue(new XSSFRichTextString(net.taltevan.isone.modules.order.OrderUtil.getOrderType(jOrder).getDesc()));

            row.createCell(i++).setCellValue(new XSSFRichTextString(productId));
            row.createCell(i++).setCellValue(new XSSFRichTextString(realSkuId));
            row.createCell(i++).setCellValue(new XSSFRichTextString(productName));
            row.createCell(i++).setCellValue(new XSSFRichTextString(columnPath));
            row.createCell(i++).setCellValue(new XSSFRichTextString(amount));
            row.createCell(i++).setCellValue(new XSSFRichTextString(sellUnitName));
            row.createCell(i++).setCellValue(new XSSFRichTextString(realName));
            row.createCell(i++).setCellValue(new XSSFRichTextString(itemUnitPrice));
            row.createCell(i++).setCellValue(new XSSFRichTextString(supplyPrice));
            row.createCell(i++).setCellValue(new XSSFRichTextString(itemTotalPrice));
            row.createCell(i++).setCellValue(new XSSFRichTextString(erpUnitPrice));
            row.createCell(i++).setCellValue(new XSSFRichTextString(isPresent.equals("1") ? "是" : "否"));
            row.createCell(i++).setCellValue(new XSSFRichTextString(promotionId));
            row.createCell(i++).setCellValue(new XSSFRichTextString(promotionName));
            row.createCell(i++).setCellValue(new XSSFRichTextString(erpPromotionId));
            row.createCell(i++).setCellValue(new XSSFRichTextString(processState.getDesc()));
            row.createCell(i++).setCellValue(new XSSFRichTextString(payState.getDesc()));
        }
    }

    /**
     * 线上促销id
     */
    private String getPromotionId(JSONArray jRuleResults, JSONObject jItem) throws Exception {
        // Collects the ruleId of every rule result whose itemIds list contains this item's id,
        // joined with commas. For example, R1 with itemIds "a,b" and R2 with "b" give "R1,R2" for
        // item b.
        String promotionId = "";

        try {
            if (jRuleResults == null || jItem == null) {
                return promotionId;
            }
            String itemId = OrderItemUtil.getOrderItemId(jItem);
            for (int i = 0; i < jRuleResults.length(); i++) {
                JSONObject jRuleResult = jRuleResults.optJSONObject(i);
                if (jRuleResult == null) {
                    continue;
                }

                String ruleType = jRuleResult.optString("ruleType");
                // Rules of type "php" never count. For "ods" and "pds", a discount of "", "null"
                // or "0" also means the rule is not applied to the item.
                if (ruleType.equals("php")) {//跳过优惠券
                    continue;
                }

                if (ruleType.equals("ods") || ruleType.equals("pds")) {
                    String discount = jRuleResult.optString("discount");
                    if (discount.equals("") || discount.equals("null") || discount.equals("0")) {
                        continue;
                    }
                }


                String itemIds = jRuleResult.optString("itemIds");
                if (StringUtils.isBlank(itemIds)) {
                    continue;
                }

                boolean isMatch = false;
                // Ids are matched by exact string comparison after a plain comma split, with no
                // trimming.
                String[] ids = itemIds.split("[,]");
                for (int j = 0; j < ids.length; j++) {
                    String tempItemId = ids[j];
                    if (tempItemId.equals(itemId)) {
                        isMatch = true;
                        break;
                    }

                }

                if (isMatch) {
                    String ruleId = jRuleResult.optString("ruleId");
                    if (StringUtils.isNotBlank(ruleId)) {
                        // A comma is added only between entries. A ruleId that appears in several
                        // results is repeated.
                        if (promotionId.length() > 0) {
                            promotionId += "," + ruleId;
                        } else {
                            promotionId += ruleId;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // On error the stack trace is printed and the IDs collected so far are returned.
            ex.printStackTrace();
        }
        return promotionId;
    }

    /**
     * Each comma-separated ID is looked up through ruleService. Unknown IDs become 未知, so "R1,R9"
     * with R9 missing yields "<name of R1>,未知", and the positions still line up with the ID
     * column.
     */
    private String getPromotionName(String promotionIds) throws Exception {
        String result = "";
        try {
            if (StringUtils.isNotBlank(promotionIds)) {
                String[] ruleIds = promotionIds.split("[,]");
                for (int i = 0; i < ruleIds.length; i++) {
                    BusinessRule rule = IsoneBusinessRuleEngineEx.ruleService.getRule(ruleIds[i]);
                    String ruleName = "未知";
                    if (rule != null) {
                        ruleName = rule.getName();
                    }
                    if (result.length() == 0) {
                        result += ruleName;
                    } else {
                        result += "," + ruleName;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * An erpPromotionId on the item itself is returned as is. Otherwise the erpPromotionId of each
     * matching rule result is collected, using the same matching as getPromotionId but without the
     * discount filter.
     */
    private String getErpPromotionId(JSONArray jRuleResults, JSONObject jItem) throws Exception {
        String erpPromotionId = jItem.optString("erpPromotionId");
        try {
            if (StringUtils.isNotBlank(erpPromotionId)) {
                return erpPromotionId;
            }

            // Without rule results the value is "", which is the same as the blank item value in
            // this case.
            if (jRuleResults == null) {
                return "";
            }

            String itemId = OrderItemUtil.getOrderItemId(jItem);
            for (int i = 0; i < jRuleResults.length(); i++) {
                JSONObject jRuleResult = jRuleResults.optJSONObject(i);
                if (jRuleResult == null) {
                    continue;
                }

                String ruleType = jRuleResult.optString("ruleType");
                if (ruleType.equals("php")) {
                    continue;
                }

                String itemIds = jRuleResult.optString("itemIds");
                if (StringUtils.isBlank(itemIds)) {
                    continue;
                }

                boolean isMatch = false;
                String[] ids = itemIds.split("[,]");
                for (int j = 0; j < ids.length; j++) {
                    String tempItemId = ids[j];
                    if (tempItemId.equals(itemId)) {
                        isMatch = true;
                        break;
                    }
                }

                if (isMatch) {
                    String ruleId = jRuleResult.optString("erpPromotionId");
                    if (StringUtils.isNotBlank(ruleId)) {
                        if (erpPromotionId.length() > 0) {
                            erpPromotionId += "," + ruleId;
                        } else {
                            erpPromotionId += ruleId;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return erpPromotionId;
    }

    /**
     * 获取真实流水号
     */
    private String getRealPayRecId(JSONObject jOrder) {
        // Only payment records with state "1" and a non-blank realPayRecId are included. Each one
        // is written as id[paymentName] followed by a comma, so two records give
        // "T1[pay1],T2[pay2]," with a trailing comma.
        StringBuffer realPayRecIdBuf = new StringBuffer();
        try {
            JSONArray jPayRecs = OrderUtil.getPayRecArrayInfo(jOrder);
            for (int i = 0; i < jPayRecs.length(); i++) {
                JSONObject jPayRec = jPayRecs.optJSONObject(i);
                if (StringUtils.equals("1", jPayRec.optString("state"))
                        && !StringUtils.isBlank(jPayRec.optString("realPayRecId"))) {
                    realPayRecIdBuf.append(jPayRec.optString("realPayRecId"));
                    realPayRecIdBuf.append("[" + jPayRec.optString("paymentName") + "],");

                }
            }
        } catch (Exception e) {
            // On error the stack trace is printed and the entries appended so far are returned.
            e.printStackTrace();
        }
        return realPayRecIdBuf.toString();
    }
}
