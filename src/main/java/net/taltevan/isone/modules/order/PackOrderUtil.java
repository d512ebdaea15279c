/*
 * Works out where an order's package sub-orders stand, by reading state codes off package JSON and
 * by asking a remote interaction service. Package references come from OrderRefInfoUtils filtered
 * by RefOrderType.pack, their ids are loaded through IsoneOrderEngine.orderService, and small
 * predicates such as isPackOrderDelete test a single package's process, ship, collect or refund
 * state. The aggregate "all" checks skip deleted packages and return false when none remain, while
 * the "part" checks return true at the first match. Remote calls go through
 * IsoneInteractionEngine.interactionService, keyed by the order alias code and the seller's merId.
 * Every method is static and no state is kept between calls.
 */
package net.taltevan.isone.modules.order;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.RefOrderType;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers only; callers pass the parent order JSON or a single package JSON, and nothing is
 * cached, so each check reloads packages from the order service.
 */
public class PackOrderUtil {

    /**
     * Decides whether the order may still be updated and, for ERP sellers, tries to cancel the
     * remote packages as part of that decision. The returned flag starts false and only the
     * branches below can turn it true.
     */
    public static boolean checkLocalAgainAndCancelERP(JSONObject jOrder, boolean isCancelOrder) throws Exception {
        boolean canBeUpdate = false;
        // A null order, or one whose process state cannot be read, is never updatable.
        if (jOrder == null) {
            return canBeUpdate;
        }
        JSONObject jStates = OrderUtil.getStates(jOrder);
        OrderState processState = OrderUtil.getProcessStateValue(jStates);
        if (processState != null) {
            // Orders in process state p100 skip all package checks; they are updatable only when
            // the pay state is p200, otherwise the flag stays false.
            if (processState.equals(OrderState.p100)) {
                OrderState payState = OrderUtil.getPayStateValue(jStates);
                if (payState == OrderState.p200) {
                    canBeUpdate = true;
                }

            } else {
                // Process states p111 and p112 end the check at once as not updatable, before any
                // package or remote lookup is made.
                if (processState.equals(OrderState.p111)) {
                    return canBeUpdate;
                }
                if (processState.equals(OrderState.p112)) {
                    return canBeUpdate;
                }

                // ERP and non-ERP sellers differ only in what happens when no local package has
                // shipped: ERP sellers need the remote cancel to succeed, others are updatable
                // directly.
                boolean isErp = OrderHelper.checkWorkWithERP(OrderUtil.getSellerId(jOrder));
                if (isErp) {
                    // A locally shipped package blocks the update, and the remote cancel is then
                    // not attempted.
                    if (checkLocalPackOrderHasOutboundOfOrder(jOrder)) {
                        return canBeUpdate;
                    } else {
                    	// The result is whatever the remote cancel reports, so a refused remote
                    	// cancel leaves the order not updatable. Example: seller on ERP, no local
                    	// outbound package, remote returns false, so the method returns false.
                    	canBeUpdate = cancelRemoteAllPackOrderOfOrder(jOrder, isCancelOrder);
                    }
                } else {
                    // For non-ERP sellers only the local package states matter; no remote call is
                    // made on this path.
                    if (!checkLocalPackOrderHasOutboundOfOrder(jOrder)) {
                        canBeUpdate = true;
                    }
                }
            }
        }

        return canBeUpdate;
    }

    /**
     * Asks the remote service to cancel every package of the order, identified by the order alias
     * code and the seller's merId, and returns the service's answer. A null order returns false
     * without a call.
     */
    public static boolean cancelRemoteAllPackOrderOfOrder(JSONObject jOrder, boolean isCancelOrder) throws Exception {
        if (jOrder == null) {
            return false;
        }

        JSONObject jSellerInfo = OrderUtil.getSellerInfo(jOrder);
        String sellId = jSellerInfo.optString("merId");
        String aliasCode = OrderUtil.getOrderAliasCode(jOrder);

        // optJSONObject yields null when the order carries no "orderUpdateContent", so the remote
        // call may receive null here.
        JSONObject jOrderUpdateContent = jOrder.optJSONObject("orderUpdateContent");

        // The boolean cancel flag is sent as the string "1" for true and "0" for false.
        return IsoneInteractionEngine.interactionService.cancelPackage(aliasCode, sellId, isCancelOrder ? "1" : "0", jOrderUpdateContent);
    }
    
    /**
     * Same remote addressing as the cancel call, but forwards caller-supplied update details
     * instead of the order's own "orderUpdateContent".
     */
    public static boolean updateRemoteAllPackOrderOfOrder(JSONObject jOrder, JSONObject jUpdateDesInfo, boolean isCancelOrder) throws Exception {
        if (jOrder == null) {
            return false;
        }

        JSONObject jSellerInfo = OrderUtil.getSellerInfo(jOrder);
        String sellId = jSellerInfo.optString("merId");
        String aliasCode = OrderUtil.getOrderAliasCode(jOrder);

        // The cancel flag travels as "1" or "0", just as in cancelRemoteAllPackOrderOfOrder.
        return IsoneInteractionEngine.interactionService.modifyPackageInfo(aliasCode, sellId, isCancelOrder ? "1" : "0", jUpdateDesInfo);
    }

    /**
     * Combines the local and remote outbound checks; a null order is treated as having no shipped
     * packages.
     */
    public static boolean checkPackOrderHasOutboundOfOrder(JSONObject jOrder) throws Exception {
        if (jOrder == null) {
            return false;
        }

        // The local check runs first so that the remote call is made only when no local package is
        // found shipped.
        if (checkLocalPackOrderHasOutboundOfOrder(jOrder)) {
            return true;
        }

        // Reached only when the local check found nothing; the remote service's answer decides the
        // result.
        if (checkRemotePackOrderHasOutboundOfOrder(jOrder)) {
            return true;
        }

        return false;
    }


    /**
     * Queries the remote service for the order's packages, addressed by alias code and seller
     * merId, and returns its boolean unchanged. A null order returns false without a call.
     */
    public static boolean checkRemotePackOrderHasOutboundOfOrder(JSONObject jOrder) throws Exception {
        if (jOrder == null) {
            return false;
        }

        JSONObject jSellerInfo = OrderUtil.getSellerInfo(jOrder);
        String sellId = jSellerInfo.optString("merId");
        String aliasCode = OrderUtil.getOrderAliasCode(jOrder);
        return IsoneInteractionEngine.interactionService.checkPackageCancel(aliasCode, sellId);
    }

    /**
     * Loads each referenced package one at a time and stops at the first one that counts as
     * shipped, skipping cancelled (pkp111) and deleted (pkp120) packages. No references, or
     * references without an id, give false.
     */
    public static boolean checkLocalPackOrderHasOutboundOfOrder(JSONObject jOrder) throws Exception {
        boolean hasOutbound = false;
        // Only references of type pack are returned here; other reference types on the order are
        // never inspected by this loop.
        JSONArray jPackOrderArray = OrderRefInfoUtils.getOrderRefInfoArrayByOrderType(jOrder, RefOrderType.pack);
        if (jPackOrderArray != null) {
            int packOrderLength = jPackOrderArray.length();
            JSONObject jOrderRefInfo = null;
            JSONObject jPackOrder = null;
            String orderId = null;
            for (int i = 0; i < packOrderLength; i++) {
                jPackOrder = jPackOrderArray.optJSONObject(i);
                if (jPackOrder != null) {
                    jOrderRefInfo = jPackOrderArray.optJSONObject(i);
                    if (jOrderRefInfo != null) {
                        orderId = jOrderRefInfo.optString("id");
                    }
                    if (StringUtils.isNotBlank(orderId)) {
                        // The reference entry holds only the id, so the full package is fetched to
                        // read its states.
                        jPackOrder = IsoneOrderEngine.orderService.getOrder(orderId);
                        //判断包裹是否已经发货
                        if (isPackOrderCancel(jPackOrder) || isPackOrderDelete(jPackOrder)) {
                            //如果包裹已经为报废，删除或者是初始创建，则不进行处理，下一轮循环
                        } else {
                            // isPackOrderOutbound also reports true when a package has no states,
                            // so such a package stops the loop as shipped.
                            boolean isNotInit = isPackOrderOutbound(jPackOrder);
                            if (isNotInit) {
                                hasOutbound = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return hasOutbound;
    }

    /**
     * True only when the package ship state is pks105; a package without states is reported false.
     */
    public static boolean isPackOrderSigned(JSONObject jPackOrder) throws Exception {
        JSONObject jPackOrderStates = OrderUtil.getStates(jPackOrder);
        if (jPackOrderStates == null) {
            return false;
        }
        OrderState packOrderShipState = OrderUtil.getPKShipStateValue(jPackOrderStates);
        if (packOrderShipState == OrderState.pks105) {
            return true;
        }
        return false;
    }

    /**
     * True only for ship state pks107; missing states give false.
     */
    public static boolean isPackOrderRejected(JSONObject jPackOrder) throws Exception {
        JSONObject jPackOrderStates = OrderUtil.getStates(jPackOrder);
        if (jPackOrderStates == null) {
            return false;
        }
        OrderState packOrderShipState = OrderUtil.getPKShipStateValue(jPackOrderStates);
        if (packOrderShipState == OrderState.pks107) { //用户拒收
            return true;
        }
        return false;
    }


    /**
     * True for ship states pks103, pks104 and pks106; any other ship state, or missing states,
     * gives false.
     */
    public static boolean isPackOrderShipping(JSONObject jPackOrder) throws Exception {
        JSONObject jPackOrderStates = OrderUtil.getStates(jPackOrder);
        if (jPackOrderStates == null) {
            return false;
        }
        OrderState packOrderShipState = OrderUtil.getPKShipStateValue(jPackOrderStates);
        if (packOrderShipState == OrderState.pks103
                || packOrderShipState == OrderState.pks104
                || packOrderShipState == OrderState.pks106) {
            return true;
        }
        return false;
    }

    /**
     * A package counts as deleted when its package process state is pkp120. Nearly every aggregate
     * check below skips such packages before counting.
     */
    public static boolean isPackOrderDelete(JSONObject jPackOrder) throws Exception {
        JSONObject jPackOrderStates = OrderUtil.getStates(jPackOrder);
        if (jPackOrderStates != null) {
            OrderState packOrderProState = OrderUtil.getPKProcessStateValue(jPackOrderStates);
            if (packOrderProState == OrderState.pkp120) {
                return true;
            }
        }
        return false;
    }

    /**
     * A package counts as cancelled when its package process state is pkp111; missing states give
     * false.
     */
    public static boolean isPackOrderCancel(JSONObject jPackOrder) throws Exception {
        JSONObject jPackOrderStates = OrderUtil.getStates(jPackOrder);
        if (jPackOrderStates != null) {
            OrderState packOrderProState = OrderUtil.getPKProcessStateValue(jPackOrderStates);
            if (packOrderProState == OrderState.pkp111) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collect states pkc101 and pkc102 both count as paid; anything else, or missing states, is
     * unpaid.
     */
    public static boolean isPackOrderPaid(JSONObject jPackOrder) throws Exception {
        JSONObject jPackOrderStates = OrderUtil.getStates(jPackOrder);
        if (jPackOrderStates != null) {
            OrderState packOrderCollState = OrderUtil.getPKCollectStateValue(jPackOrderStates);
            if (packOrderCollState == OrderState.pkc101
                    || packOrderCollState == OrderState.pkc102) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only refund state pkr103 counts here; pkr102 is handled by isPackOrderPartRefunded and
     * pkr101 by isPackOrderWaitRefunded.
     */
    public static boolean isPackOrderRefunded(JSONObject jPackOrder) throws Exception {
        JSONObject jPackOrderStates = OrderUtil.getStates(jPackOrder);
        if (jPackOrderStates != null) {
            OrderState packOrderRefundState = OrderUtil.getPKRefundStateValue(jPackOrderStates);
            if (packOrderRefundState == OrderState.pkr103) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only for refund state pkr102; missing states give false.
     */
    public static boolean isPackOrderPartRefunded(JSONObject jPackOrder) throws Exception {
        JSONObject jPackOrderStates = OrderUtil.getStates(jPackOrder);
        if (jPackOrderStates != null) {
            OrderState packOrderRefundState = OrderUtil.getPKRefundStateValue(jPackOrderStates);
            if (packOrderRefundState == OrderState.pkr102) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only for refund state pkr101; missing states give false.
     */
    public static boolean isPackOrderWaitRefunded(JSONObject jPackOrder) throws Exception {
        JSONObject jPackOrderStates = OrderUtil.getStates(jPackOrder);
        if (jPackOrderStates != null) {
            OrderState packOrderRefundState = OrderUtil.getPKRefundStateValue(jPackOrderStates);
            if (packOrderRefundState == OrderState.pkr101) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only for package process state pkp110; missing states give false.
     */
    public static boolean isPackOrderFinished(JSONObject jPackOrder) throws Exception {
        JSONObject jPackOrderStates = OrderUtil.getStates(jPackOrder);
        if (jPackOrderStates != null) {
            OrderState packOrderProState = OrderUtil.getPKProcessStateValue(jPackOrderStates);
            if (packOrderProState == OrderState.pkp110) {
                return true;
            }
        }
        return false;
    }

    /**
     * Works by exclusion: ship states p1, pks100, pks101 and pks102 mean not shipped, and every
     * other ship state counts as shipped.
     */
    public static boolean isPackOrderOutbound(JSONObject jPackOrder) throws Exception {
        JSONObject jPackOrderStates = OrderUtil.getStates(jPackOrder);
        if (jPackOrderStates != null) {
            OrderState packOrderShipState = OrderUtil.getPKShipStateValue(jPackOrderStates);
            if (packOrderShipState == OrderState.p1) {
                return false;
            }
            if (packOrderShipState == OrderState.pks100) {
                return false;
            }
            if (packOrderShipState == OrderState.pks101) {
                return false;
            }
            if (packOrderShipState == OrderState.pks102) {
                return false;
            }
        }
        // Reached for any ship state outside the four excluded ones and also when the package has
        // no states at all, so missing states are read as shipped.
        return true;
    }

    /**
     * Reads the package's "hasRelease" flag; only the exact string "1" counts as released.
     */
    public static boolean isPackOrderAlreadyReleaseInv(JSONObject jPackOrder) throws Exception {
        // getString from org.json throws JSONException when the key is absent, so a package
        // without "hasRelease" raises an exception here instead of returning false.
        String hasRelease = jPackOrder.getString("hasRelease");
        if (StringUtils.isNotBlank(hasRelease) && hasRelease.equals("1")) {
            return true;
        }
        return false;
    }

    /**
     * 检查订单中的包裹是否全部已经释放库存
     */
    public static boolean checkLocalPackOrderIsAllReleaseInv(JSONObject jOrder) throws Exception {
        // Starts false so an order without pack references reports false; it turns true only once
        // at least one reference exists.
        boolean isAllRelease = false;
        JSONArray jPackOrderRefArray = OrderRefInfoUtils.getOrderRefInfoArrayByOrderType(jOrder, RefOrderType.pack);
        if (jPackOrderRefArray != null && jPackOrderRefArray.length() > 0) {
            isAllRelease = true;
            int validCounts = 0;
            int packOrderLength = jPackOrderRefArray.length();
            JSONObject jOrderRefInfo = null;
            JSONObject jPackOrder = null;
            String orderId = null;
            for (int i = 0; i < packOrderLength; i++) {
                jOrderRefInfo = jPackOrderRefArray.optJSONObject(i);
                if (jOrderRefInfo == null) {
                    continue;
                }
                if (jOrderRefInfo != null) {
                    orderId = jOrderRefInfo.optString("id");
                }

                if (StringUtils.isNotBlank(orderId)) {
                    jPackOrder = IsoneOrderEngine.orderService.getOrder(orderId);

                    // Deleted packages neither count toward validCounts nor block the result.
                    // Example: three packages, one deleted and two with hasRelease "1", give
                    // validCounts 2 and true.
                    if (!isPackOrderDelete(jPackOrder)) {
                        validCounts++;
                        if (!isPackOrderAlreadyReleaseInv(jPackOrder)) {
                            isAllRelease = false;
                            break;
                        }
                    }
                }
            }
            // When every package was deleted, or no reference had an id, validCounts stays 0 and
            // the result is forced to false so an empty set is not reported as all released.
            if (isAllRelease && validCounts == 0) {
                isAllRelease = false;
            }
            return isAllRelease;
        }
        return isAllRelease;
    }

    /**
     * Asks the remote service whether packages exist for the order, addressed by alias code and
     * seller merId; a null order returns false without a call.
     */
    public static boolean checkRemotePackOrderIsExist(JSONObject jOrder) throws Exception {
        if (jOrder == null) {
            return false;
        }
        JSONObject jSellerInfo = OrderUtil.getSellerInfo(jOrder);
        String sellId = jSellerInfo.optString("merId");
        String aliasCode = OrderUtil.getOrderAliasCode(jOrder);
        return IsoneInteractionEngine.interactionService.checkOrderPackageIsExist(aliasCode, sellId);
    }

    /**
     * True only when every non-deleted package is paid (pkc101 or pkc102) and at least one such
     * package exists. Ids are gathered first and loaded in a single getOrders call.
     */
    public static boolean checkLocalPackOrderIsAllPaid(JSONObject jOrder) throws Exception {
        boolean isAllPaid = false;
        JSONArray jPackOrderRefArray = OrderRefInfoUtils.getOrderRefInfoArrayByOrderType(jOrder, RefOrderType.pack);
        if (jPackOrderRefArray != null && jPackOrderRefArray.length() > 0) {
            isAllPaid = true;
            int validCounts = 0;
            int packOrderLength = jPackOrderRefArray.length();
            JSONObject jOrderRefInfo = null;
            String packOrderId = null;
            // Blank ids are dropped here, so the loaded list can be shorter than the reference
            // array.
            List<String> packOrderIdList = new Vector<String>();
            for (int i = 0; i < packOrderLength; i++) {
                jOrderRefInfo = jPackOrderRefArray.optJSONObject(i);
                if (jOrderRefInfo == null) {
                    continue;
                }
                if (jOrderRefInfo != null) {
                    packOrderId = jOrderRefInfo.optString("id");
                }
                if (StringUtils.isNotBlank(packOrderId)) {
                    packOrderIdList.add(packOrderId);
                }
            }
            // The checks below iterate the list returned by the service, so only packages it
            // actually returns are judged.
            List<JSONObject> jPackOrderList = IsoneOrderEngine.orderService.getOrders(packOrderIdList);

            // Deleted packages are skipped before counting; the first unpaid one ends the loop
            // with false.
            for (JSONObject jPObject : jPackOrderList) {
            	if(isPackOrderDelete(jPObject)) {
            		continue;
            	}
            	else {
            		validCounts++;
            	}
            	
            	if(!isPackOrderPaid(jPObject)) {
            		isAllPaid = false;
            		break;
            	}
            }
            
            // Example: two references, both deleted, leave validCounts at 0, so the result becomes
            // false rather than vacuously true.
            if (isAllPaid && validCounts == 0) {
                isAllPaid = false;
            }
            return isAllPaid;
        }
        return isAllPaid;
    }

    /**
     * True as soon as any non-deleted package is paid; a fully paid order also returns true, and
     * an order without pack references returns false.
     */
    public static boolean checkLocalPackOrderIsPartPaid(JSONObject jOrder) throws Exception {
        boolean isPartPaid = false;
        JSONArray jPackOrderRefArray = OrderRefInfoUtils.getOrderRefInfoArrayByOrderType(jOrder, RefOrderType.pack);
        if (jPackOrderRefArray != null && jPackOrderRefArray.length() > 0) {
            int packOrderLength = jPackOrderRefArray.length();
            JSONObject jOrderRefInfo = null;
            String packOrderId = null;
            List<String> packOrderIdList = new Vector<String>();
            for (int i = 0; i < packOrderLength; i++) {
                jOrderRefInfo = jPackOrderRefArray.optJSONObject(i);
                if (jOrderRefInfo == null) {
                    continue;
                }
                if (jOrderRefInfo != null) {
                    packOrderId = jOrderRefInfo.optString("id");
                }
                if (StringUtils.isNotBlank(packOrderId)) {
                    packOrderIdList.add(packOrderId);
                }
            }
            List<JSONObject> jPackOrderList = IsoneOrderEngine.orderService.getOrders(packOrderIdList);
            // Returns directly at the first paid, non-deleted package instead of scanning the
            // rest.
            for (JSONObject jPackOrder : jPackOrderList) {
                if (!isPackOrderDelete(jPackOrder)) {
                    if (isPackOrderPaid(jPackOrder)) {
                        isPartPaid = true;
                        return isPartPaid;
                    }
                }
            }
        }
        return isPartPaid;
    }

    /**
     * True only when every non-deleted package has refund state pkr103 and at least one such
     * package exists; pkr102 or pkr101 make it false.
     */
    public static boolean checkLocalPackOrderIsAllRefunded(JSONObject jOrder) throws Exception {
        boolean isAllRefunded = false;
        JSONArray jPackOrderRefArray = OrderRefInfoUtils.getOrderRefInfoArrayByOrderType(jOrder, RefOrderType.pack);
        if (jPackOrderRefArray != null && jPackOrderRefArray.length() > 0) {
            isAllRefunded = true;
            int validCounts = 0;
            int packOrderLength = jPackOrderRefArray.length();
            JSONObject jOrderRefInfo = null;
            String packOrderId = null;
            List<String> packOrderIdList = new Vector<String>();
            for (int i = 0; i < packOrderLength; i++) {
                jOrderRefInfo = jPackOrderRefArray.optJSONObject(i);
                if (jOrderRefInfo == null) {
                    continue;
                }
                if (jOrderRefInfo != null) {
                    packOrderId = jOrderRefInfo.optString("id");
                }
                if (StringUtils.isNotBlank(packOrderId)) {
                    packOrderIdList.add(packOrderId);
                }
            }
            List<JSONObject> jPackOrderList = IsoneOrderEngine.orderService.getOrders(packOrderIdList);

            // Deleted packages are skipped; the first one not in pkr103 ends the loop with false.
            for (JSONObject jPObject : jPackOrderList) {
            	if(isPackOrderDelete(jPObject)) {
            		continue;
            	}
            	else {
            		validCounts++;
            	}
            	
            	if(!isPackOrderRefunded(jPObject)) {
            		isAllRefunded = false;
            		break;
            	}
            }
            
            // An order whose packages are all deleted reports false instead of all refunded.
            if (isAllRefunded && validCounts == 0) {
                isAllRefunded = false;
            }
            return isAllRefunded;
        }
        return isAllRefunded;
    }


    /**
     * True only when every non-deleted package has refund state pkr101 and at least one such
     * package exists; the local flag is named isAllPaid but tracks that refund state.
     */
    public static boolean checkLocalPackOrderIsWaitRefunded(JSONObject jOrder) throws Exception {
        boolean isAllPaid = false;
        JSONArray jPackOrderRefArray = OrderRefInfoUtils.getOrderRefInfoArrayByOrderType(jOrder, RefOrderType.pack);
        if (jPackOrderRefArray != null && jPackOrderRefArray.length() > 0) {
            isAllPaid = true;
            int validCounts = 0;
            int packOrderLength = jPackOrderRefArray.length();
            JSONObject jOrderRefInfo = null;
            String packOrderId = null;
            List<String> packOrderIdList = new Vector<String>();
            for (int i = 0; i < packOrderLength; i++) {
                jOrderRefInfo = jPackOrderRefArray.optJSONObject(i);
                if (jOrderRefInfo == null) {
                    continue;
                }
                if (jOrderRefInfo != null) {
                    packOrderId = jOrderRefInfo.optString("id");
                }
                if (StringUtils.isNotBlank(packOrderId)) {
                    packOrderIdList.add(packOrderId);
                }
            }
            List<JSONObject> jPackOrderList = IsoneOrderEngine.orderService.getOrders(packOrderIdList);

            for (JSONObject jPObject : jPackOrderList) {
            	if(isPackOrderDelete(jPObject)) {
            		continue;
            	}
            	else {
            		validCounts++;
            	}
            	
            	// The first package not in pkr101 stops the scan with false, so a package that
            	// already reached pkr102 or pkr103 also yields false.
            	if(!isPackOrderWaitRefunded(jPObject)) {
            		isAllPaid = false;
            		break;
            	}
            }
            
            if (isAllPaid && validCounts == 0) {
                isAllPaid = false;
            }
            return isAllPaid;
        }
        return isAllPaid;
    }


    /**
     * True when any non-deleted package is in pkr103 or pkr102, so an order whose packages are all
     * fully refunded also passes; no pack references gives false.
     */
    public static boolean checkLocalPackOrderIsPartRefunded(JSONObject jOrder) throws Exception {
        boolean isPartPaid = false;
        JSONArray jPackOrderRefArray = OrderRefInfoUtils.getOrderRefInfoArrayByOrderType(jOrder, RefOrderType.pack);
        if (jPackOrderRefArray != null && jPackOrderRefArray.length() > 0) {
            int packOrderLength = jPackOrderRefArray.length();
            JSONObject jOrderRefInfo = null;
            String packOrderId = null;
            List<String> packOrderIdList = new Vector<String>();
            for (int i = 0; i < packOrderLength; i++) {
                jOrderRefInfo = jPackOrderRefArray.optJSONObject(i);
                if (jOrderRefInfo == null) {
                    continue;
                }
                if (jOrderRefInfo != null) {
                    packOrderId = jOrderRefInfo.optString("id");
                }
                if (StringUtils.isNotBlank(packOrderId)) {
                    packOrderIdList.add(packOrderId);
                }
            }
            List<JSONObject> jPackOrderList = IsoneOrderEngine.orderService.getOrders(packOrderIdList);
            for (JSONObject jPackOrder : jPackOrderList) {
                if (!isPackOrderDelete(jPackOrder)) {
                    // The full-refund state is tested first, then the partial one; either returns
                    // true at once.
                    if (isPackOrderRefunded(jPackOrder)) {
                        isPartPaid = true;
                        return isPartPaid;
                    } else if (isPackOrderPartRefunded(jPackOrder)) {
                        isPartPaid = true;
                        return isPartPaid;
                    }
                }
            }
        }
        return isPartPaid;
    }


    /**
     * True only when every package that is neither deleted nor cancelled has process state pkp110,
     * and at least one such package exists.
     */
    public static boolean checkLocalPackOrderIsAllFinished(JSONObject jOrder) throws Exception {
        boolean isAllFinished = false;
        JSONArray jPackOrderRefArray = OrderRefInfoUtils.getOrderRefInfoArrayByOrderType(jOrder, RefOrderType.pack);
        if (jPackOrderRefArray != null && jPackOrderRefArray.length() > 0) {
            isAllFinished = true;
            int validCounts = 0;
            int packOrderLength = jPackOrderRefArray.length();
            JSONObject jOrderRefInfo = null;
            String packOrderId = null;
            List<String> packOrderIdList = new Vector<String>();
            for (int i = 0; i < packOrderLength; i++) {
                jOrderRefInfo = jPackOrderRefArray.optJSONObject(i);
                if (jOrderRefInfo == null) {
                    continue;
                }
                if (jOrderRefInfo != null) {
                    packOrderId = jOrderRefInfo.optString("id");
                }
                if (StringUtils.isNotBlank(packOrderId)) {
                    packOrderIdList.add(packOrderId);
                }
            }
            List<JSONObject> jPackOrderList = IsoneOrderEngine.orderService.getOrders(packOrderIdList);
            
            for (JSONObject jPObject : jPackOrderList) {
            	// Unlike the other "all" checks, cancelled packages are skipped too, so one
            	// cancelled package among finished ones does not block the result. Example:
            	// packages pkp110, pkp111 and pkp110 give validCounts 2 and true.
            	if(isPackOrderDelete(jPObject) || isPackOrderCancel(jPObject)) {
            		continue;
            	}
            	else {
            		validCounts++;
            	}
            	
            	if(!isPackOrderFinished(jPObject)) {
            		isAllFinished = false;
            		break;
            	}
            }
            
            // If every package was deleted or cancelled, validCounts is 0 and the result becomes
            // false.
            if (isAllFinished && validCounts == 0) {
                isAllFinished = false;
            }
            return isAllFinished;
        }
        return isAllFinished;
    }

    /**
     * True only when every non-deleted package is cancelled (pkp111) and at least one such package
     * exists.
     */
    public static boolean checkLocalPackOrderIsAllCancel(JSONObject jOrder) throws Exception {
        boolean isAllCanceled = false;
        JSONArray jPackOrderRefArray = OrderRefInfoUtils.getOrderRefInfoArrayByOrderType(jOrder, RefOrderType.pack);
        if (jPackOrderRefArray != null && jPackOrderRefArray.length() > 0) {
            isAllCanceled = true;
            int validCounts = 0;
            int packOrderLength = jPackOrderRefArray.length();
            JSONObject jOrderRefInfo = null;
            String packOrderId = null;
            List<String> packOrderIdList = new Vector<String>();
            for (int i = 0; i < packOrderLength; i++) {
                jOrderRefInfo = jPackOrderRefArray.optJSONObject(i);
                if (jOrderRefInfo == null) {
                    continue;
                }
                if (jOrderRefInfo != null) {
                    packOrderId = jOrderRefInfo.optString("id");
                }
                if (StringUtils.isNotBlank(packOrderId)) {
                    packOrderIdList.add(packOrderId);
                }
            }
            List<JSONObject> jPackOrderList = IsoneOrderEngine.orderService.getOrders(packOrderIdList);
            
            for (JSONObject jPObject : jPackOrderList) {
            	if(isPackOrderDelete(jPObject)) {
            		continue;
            	}
            	else {
            		validCounts++;
            	}
            	
            	// The first non-deleted package that is not cancelled ends the loop with false.
            	if(!isPackOrderCancel(jPObject)) {
            		isAllCanceled = false;
            		break;
            	}
            }
            
            if (isAllCanceled && validCounts == 0) {
                isAllCanceled = false;
            }
            return isAllCanceled;
        }
        return isAllCanceled;
    }

    /**
     * Compares the order's total item amount with the sum over its non-deleted packages; true only
     * when the two match, and false when the order has no pack references.
     */
    public static boolean checkLocalPackOrderItemAmountEqual(JSONObject jOrder) throws Exception {
        boolean isEqual = false;
        JSONArray jPackOrderRefArray = OrderRefInfoUtils.getOrderRefInfoArrayByOrderType(jOrder, RefOrderType.pack);
        if (jPackOrderRefArray != null && jPackOrderRefArray.length() > 0) {
            isEqual = true;
            JSONObject jOrderRefInfo = null;
            String packOrderId = null;
            List<String> packOrderIdList = new Vector<String>();
            int packOrderLength = jPackOrderRefArray.length();
            for (int i = 0; i < packOrderLength; i++) {
                jOrderRefInfo = jPackOrderRefArray.optJSONObject(i);
                if (jOrderRefInfo == null) {
                    continue;
                }
                if (jOrderRefInfo != null) {
                    packOrderId = jOrderRefInfo.optString("id");
                }
                if (!StringUtils.isBlank(packOrderId)) {
                    packOrderIdList.add(packOrderId);
                }
            }
            List<JSONObject> jPackOrderList = IsoneOrderEngine.orderService.getOrders(packOrderIdList);
            // The same helper is applied to the order and to each package, so both sides are
            // counted in the same way.
            long orderItemAmount = OrderHelper.getTotalItemAmount(jOrder);
            long allPackOrderItemAmount = 0;
            for (JSONObject jPObject : jPackOrderList) {
            	// Deleted packages contribute nothing to the sum. Example: order total 5, packages
            	// 2, 3 and a deleted 4, sum 5, result true.
            	if(isPackOrderDelete(jPObject)) {
            		continue;
            	}
            	else {
            		allPackOrderItemAmount += OrderHelper.getTotalItemAmount(jPObject);
            	}
            }
            
            // isEqual is always true at this point, so the result depends only on the two totals
            // being equal.
            if (isEqual && orderItemAmount != allPackOrderItemAmount) {
                isEqual = false;
            }
        }
        return isEqual;
    }
    
    /**
     * Loads the order by id and delegates, so the result follows getPackOrderListByOrder for
     * whatever getOrder returns.
     */
    public static JSONArray getPackOrderListByOrderId(String orderId) throws Exception {
    	JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
    	return getPackOrderListByOrder(jOrder);
    }

    /**
     * Returns the non-deleted packages of the order as a new JSONArray; cancelled packages stay in
     * the result. Every empty case, whether no references, no usable ids or nothing loaded, yields
     * an empty array instead of null.
     */
    public static JSONArray getPackOrderListByOrder(JSONObject jOrder) throws Exception {
        JSONArray jPackOrderArray = OrderRefInfoUtils.getOrderRefInfoArrayByOrderType(jOrder, RefOrderType.pack);
        if (jPackOrderArray != null && jPackOrderArray.length() != 0) {
            int packOrderLength = jPackOrderArray.length();
            List<String> packOrderIds = new Vector<String>();
            JSONObject jOrderRefInfo = null;
            String packOrderId = null;
            for (int i = 0; i < packOrderLength; i++) {
                jOrderRefInfo = jPackOrderArray.optJSONObject(i);
                if (jOrderRefInfo == null) {
                    continue;
                }
                if (jOrderRefInfo != null) {
                    packOrderId = jOrderRefInfo.optString("id");
                }
                if (StringUtils.isBlank(packOrderId)) {
                    continue;
                }
                packOrderIds.add(packOrderId);
            }
            // Returns early so the service is not queried with an empty id list.
            if (packOrderIds.size() == 0) {
                return new JSONArray();
            }

            // The second argument false is passed through to the service unchanged; its meaning is
            // not decided here.
            List<JSONObject> objLists = IsoneOrderEngine.orderService.getListDataByIds(packOrderIds, false);
            if (objLists == null || objLists.size() == 0) {
                return new JSONArray();
            }
            JSONArray jRetPackOrders = new JSONArray();
            for (JSONObject jObj : objLists) {
                if (jObj == null) {
                    continue;
                }
                // Null entries and deleted packages are filtered out here; this is the only
                // filtering the method does.
                if (isPackOrderDelete(jObj)) {
                    continue;
                }
                jRetPackOrders.put(jObj);
            }
            return jRetPackOrders;
        } else {
            return new JSONArray();
        }
    }
    
    /**
     * Returns every loaded package, deleted and cancelled included; empty cases return a fresh
     * empty Vector rather than null.
     */
    public static List<JSONObject> getAllPackOrderListByOrder(JSONObject jOrder) throws Exception {
    	List<JSONObject> allPackOrderList = new Vector<JSONObject>();
    	
        JSONArray jPackOrderArray = OrderRefInfoUtils.getOrderRefInfoArrayByOrderType(jOrder, RefOrderType.pack);
        if (jPackOrderArray != null && jPackOrderArray.length() != 0) {
            int packOrderLength = jPackOrderArray.length();
            List<String> packOrderIds = new Vector<String>();
            JSONObject jOrderRefInfo = null;
            String packOrderId = null;
            for (int i = 0; i < packOrderLength; i++) {
                jOrderRefInfo = jPackOrderArray.optJSONObject(i);
                if (jOrderRefInfo == null) {
                    continue;
                }
                if (jOrderRefInfo != null) {
                    packOrderId = jOrderRefInfo.optString("id");
                }
                if (StringUtils.isBlank(packOrderId)) {
                    continue;
                }
                packOrderIds.add(packOrderId);
            }
            if (packOrderIds.size() == 0) {
                return allPackOrderList;
            }

            List<JSONObject> objLists = IsoneOrderEngine.orderService.getListDataByIds(packOrderIds, false);
            if (objLists == null || objLists.size() == 0) {
                return allPackOrderList;
            }
            
            // The list from getListDataByIds is returned by reference, with no filtering applied.
            allPackOrderList = objLists;
            
        }
        return allPackOrderList;
    }
    
    /**
     * Builds on getAllPackOrderListByOrder and keeps only packages that are neither cancelled nor
     * deleted, in the order the service returned them.
     */
    public static List<JSONObject> getAllValidPackOrderListByOrder(JSONObject jOrder) throws Exception {
    	List<JSONObject> allValidPackOrderList = new Vector<JSONObject>();
    	List<JSONObject> allPackOrderList = getAllPackOrderListByOrder(jOrder);
    	
        for (JSONObject jObj : allPackOrderList) {
            // Cancelled (pkp111) and deleted (pkp120) packages are both dropped, unlike
            // getPackOrderListByOrder, which drops only deleted ones.
            if (isPackOrderCancel(jObj) || isPackOrderDelete(jObj)) {
                continue;
            }
            allValidPackOrderList.add(jObj);
        }
            
    	return allValidPackOrderList;
    }
}
