/*
 * Static helpers that read display values from user records held as JSONObjects and build
 * user-facing summaries from the order, product, search and member services. Name helpers fall
 * back from realName to nickName to loginId to id. The masking variants cut the result to a short
 * prefix plus "***". Order helpers load orders, turn each one into a flat JSON row and page the
 * rows into a map with lists, rowCount, page and pageCount. Lookup helpers resolve ids to names in
 * dictionary objects whose entries sit under a "values" key. The class holds no fields; only
 * setLastLoginLog changes an input, by writing into the user object.
 */
package net.taltevan.isone.modules.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.discovery.search.client.query.SortField;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.SearchUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.order.OrderSearchArgs;
import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.log.ObjectLogHelper;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class UserUtil {

    /**
     * 获取真实姓名
     *
     * @param jUser
     */
    public static String getRealName(JSONObject jUser, boolean doFilterName) {
        // Chooses between the masked name, which getFilterRealName cuts to a prefix plus "***",
        // and the full name with its nickName and loginId fallbacks.
        if (doFilterName) {
            return UserUtil.getFilterRealName(jUser);
        } else {
            return UserUtil.getRealName(jUser);
        }
    }

    /**
     * 获取昵称
     *
     * @param jUser
     */
    public static String getNickName(JSONObject jUser, boolean doFilterName) {
        // Same switch for nicknames; the masked branch keeps the fallback chain but starts from
        // nickName instead of realName.
        if (doFilterName) {
            return UserUtil.getFilterNickName(jUser);
        } else {
            return UserUtil.getNickName(jUser);
        }
    }

    /**
     * 获取登陆号
     *
     * @param jUser
     */
    public static String getLoginId(JSONObject jUser, boolean doFilterName) {
        // Unlike the one-argument getLoginId, the unmasked branch reads only loginId and never
        // falls back to id. A null jUser throws here when doFilterName is false, but yields ""
        // when it is true, because getFilterLoginId catches the failure.
        String loginId = "";
        if (doFilterName) {
            loginId = UserUtil.getFilterLoginId(jUser);
        } else {
            loginId = jUser.optString("loginId");
        }
        return loginId;
    }

    /**
     * 获取登陆号
     *
     * @param jUser
     */
    public static String getFilterLoginId(JSONObject jUser) {
        // Masks by length: one or two characters keep the first, three or four keep the first two,
        // and longer values keep the first two plus the second-to-last. So "ab" gives "a***",
        // "abcd" gives "ab***" and "abcdef" gives "ab***e". A blank loginId is returned unmasked.
        String loginId = "";
        try {
            loginId = jUser.optString("loginId");
            if (StringUtils.isBlank(loginId)) {
                return loginId;
            }
            int length = loginId.length();
            if (length <= 2) {
                return loginId.substring(0, 1) + "***";
            }
            if (length <= 4) {
                return loginId.substring(0, 2) + "***";
            }
            return loginId.substring(0, 2) + "***" + loginId.substring(length - 2, length - 1);
        } catch (Exception e) {
            System.out.println("getFilterRealName Exception......loginId=" + loginId);
            e.printStackTrace();
        }
        return loginId;
    }

    /**
     * 获取真实姓名
     *
     * @param jUser
     */
    public static String getFilterRealName(JSONObject jUser) {
        // Applies the same length rules as getFilterLoginId to getRealName's result, so "abcdefg"
        // gives "ab***f". An empty result makes substring throw, and the catch then returns the
        // empty string unmasked.
        String realName = "none";
        try {
            // getRealName returns "none" for a null user, so that case masks to "no***" rather
            // than failing.
            realName = getRealName(jUser);
            int length = realName.length();
            if (length <= 2) {
                return realName.substring(0, 1) + "***";
            }
            if (length <= 4) {
                return realName.substring(0, 2) + "***";
            }
            return realName.substring(0, 2) + "***" + realName.substring(length - 2, length - 1);
        } catch (Exception e) {
            System.out.println("getFilterRealName Exception......realName=" + realName);
            e.printStackTrace();
        }
        return realName;
    }

    /**
     * 获取昵称
     *
     * @param jUser
     */
    public static String getFilterNickName(JSONObject jUser) {
        String nickName = "none";
        try {
            // Mirrors getFilterRealName but starts from getNickName, so realName is never
            // consulted. A null user also masks "none" to "no***".
            nickName = getNickName(jUser);
            int length = nickName.length();
            if (length <= 2) {
                return nickName.substring(0, 1) + "***";
            }
            if (length <= 4) {
                return nickName.substring(0, 2) + "***";
            }
            return nickName.substring(0, 2) + "***" + nickName.substring(length - 2, length - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nickName;
    }

    /**
     * 获取真实姓名
     *
     * @param jUser
     */
    public static String getRealName(JSONObject jUser) {
        // Falls back in order: realName, then nickName, then getLoginId, which itself falls back
        // to id. Blank means empty or whitespace only, so a realName of spaces is skipped.
        String realName = "none";
        try {
            if (jUser == null) {
                return realName;
            }
            realName = jUser.optString("realName");
            if (StringUtils.isBlank(realName)) {
                realName = jUser.optString("nickName");
            }
            if (!StringUtils.isBlank(realName)) {
                return realName;
            }
            // getLoginId declares Exception, hence the surrounding catch. If loginId and id are
            // both blank, that blank string becomes the result, not "none".
            return getLoginId(jUser);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return realName;
    }

    /**
     * 昵称
     *
     * @param jUser
     */
    public static String getNickName(JSONObject jUser) {
        // Tries only nickName before the loginId and id fallback; realName is ignored here.
        String realName = "none";
        try {
            if (jUser == null) {
                return realName;
            }
            realName = jUser.optString("nickName");
            if (!StringUtils.isBlank(realName)) {
                return realName;
            }
            return getLoginId(jUser);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return realName;
    }

    /**
     * 获取登陆号
     *
     * @param jUser
     * @throws Exception
     */
    public static String getLoginId(JSONObject jUser) throws Exception {
        // Returns "none" for a missing user but "" when both loginId and id are blank, so callers
        // can see two different empty markers.
        if (jUser == null) {
            return "none";
        }
        String loginId = "";
        loginId = jUser.optString("loginId");
        if (StringUtils.isBlank(loginId)) {
            loginId = jUser.optString("id");
        }
        return loginId;
    }

    /**
     * 获取手机号
     *
     * @param jUser
     * @throws Exception
     */
    public static String getMobilePhone(JSONObject jUser) throws Exception {
        if (jUser == null) {
            return "";
        }
        // Reads the key spelled mobilPhone, the same key getFilterUser copies.
        return jUser.optString("mobilPhone");
    }

    /**
     * 获取最近登陆日志
     *
     * @param jUser
     * @throws Exception
     */
    public static JSONObject getLastLoginLog(JSONObject jUser) throws Exception {
        if (jUser == null) {
            return null;
        }
        // Returns null both for a null user and for a user without the nested object.
        return jUser.optJSONObject("lastLoginLog");
    }

    /**
     * 设置登陆日志
     *
     * @param jUser
     * @throws Exception
     */
    public static boolean setLastLoginLog(JSONObject jUser, HttpServletRequest request) throws Exception {
        if (jUser == null) {
            return false;
        }

        // The nested object keeps two pairs: now* for the current login and last* for the login
        // before it.
        JSONObject lastLoginLog = jUser.optJSONObject("lastLoginLog");

        // The time is stored as a string of epoch milliseconds.
        String nowTime = String.valueOf(System.currentTimeMillis());
        String ip = Util.getClientIP(request);

        // On a first login both pairs get the current time and IP. Later logins first shift the
        // stored now* values into last* and then overwrite now*, so after logins at T1 and T2,
        // last holds T1 and now holds T2.
        if (lastLoginLog == null) {
            lastLoginLog = new JSONObject();
            lastLoginLog.put("lastLoginTime", nowTime);
            lastLoginLog.put("lastLoginIP", ip);
            jUser.put("lastLoginLog", lastLoginLog);
        } else {
            lastLoginLog.put("lastLoginTime", lastLoginLog.optString("nowLoginTime"));
            lastLoginLog.put("lastLoginIP", lastLoginLog.optString("nowLoginIP"));
        }
        lastLoginLog.put("nowLoginTime", nowTime);
        lastLoginLog.put("nowLoginIP", ip);

        // The MSIE test must come first because Internet Explorer user agents also contain
        // Mozilla. An agent with neither token keeps its raw header text, and a missing header
        // gets a fixed placeholder label.
        String userAgent = request.getHeader("User-Agent");
        if (userAgent != null) {
            if (userAgent.indexOf("MSIE") != -1) {
                userAgent = "IE浏览器";
            } else if (userAgent.indexOf("Mozilla") != -1) {
                userAgent = "火狐浏览器";
            }
        } else {
            userAgent = "未知";
        }

        // Besides changing jUser in place, each call writes one login entry through
        // ObjectLogHelper, keyed by the user's id. This method does not store jUser itself.
        JSONObject objectLog = new JSONObject();
        objectLog.put("loginId", jUser.optString("loginId"));
        objectLog.put("loginTime", nowTime);
        objectLog.put("loginIp", ip);
        objectLog.put("loginBrowser", userAgent);
        ObjectLogHelper.addLog("objectLog", jUser.optString("id"), "ObjLogType_userMember_memberlogin", objectLog);

        return true;
    }

    /**
     * 获取行业名
     *
     * @param industryId
     * @throws Exception
     */
    public static String getIndustryName(String industryId) throws Exception {
        // Looks the id up through userService and returns the record's value field, or "" when no
        // record is found.
        JSONObject jIndustry = IsoneModulesEngine.userService.getIndustry(industryId);
        if (jIndustry == null) {
            return "";
        }
        return jIndustry.optString("value");
    }

    /**
     * 获取收入名
     *
     * @param incomeId
     * @throws Exception
     */
    public static String getIncomeName(String incomeId) throws Exception {
        JSONObject jIncome = IsoneModulesEngine.userService.getIndustry(incomeId);
        if (jIncome == null) {
            return "";
        }
        return jIncome.optString("value");
    }

    /**
     * 获取学历名
     *
     * @param educationId
     * @throws Exception
     */
    public static String getEducationName(String educationId) throws Exception {
        JSONObject jEducation = IsoneModulesEngine.userService.getIndustry(educationId);
        if (jEducation == null) {
            return "";
        }
        return jEducation.optString("value");
    }

    /**
     * 用户订单列表
     *
     * @param userId
     * @param str_start
     * @param str_limit
     * @return
     * @throws Exception
     */
    public static ConcurrentHashMapExt getUserOrders(String userId, String str_start, String str_limit)
            throws Exception {

        // 返回结果
        ConcurrentHashMapExt model = new ConcurrentHashMapExt();
        // Any exception below is printed and swallowed. model then holds only the keys put before
        // the failure, which here means none, since all puts come at the end.
        try {
            // 页码
            int page = 0;
            // 每页规定返回对象数目
            int limit = 10;

            // Unparseable or null inputs keep the defaults: page 0 and limit 10.
            try {
                page = Integer.parseInt(str_start);
            } catch (NumberFormatException e) {
            }

            try {
                limit = Integer.parseInt(str_limit);
            } catch (NumberFormatException e) {
            }

            int rowCount = 0;
            // page is one-based: page 3 with limit 10 gives start 20. Page 0 or 1 gives start 0,
            // negative values are clamped to 0 as well.
            int start = (page - 1) * limit;
            if (start < 0) {
                start = 0;
            }
            OrderSearchArgs searchArgs = new OrderSearchArgs();
            searchArgs.setBuyerId(userId);
            searchArgs.setOrderType(OrderType.common);
            searchArgs.setFetchCount(limit);
            searchArgs.setFromPath(start);
            // Sorting on id as a string in reverse gives descending order by character comparison,
            // not numeric order.
            SortField[] sortFields = new SortField[1];
            boolean reverse = true;
            sortFields[0] = new SortField("id", SortField.Type.STRING, reverse);
            searchArgs.setSortFields(sortFields);

            // The search yields only matching ids and the total match count; the full orders are
            // then loaded by those ids.
            SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);

            rowCount = searchResult.getTotal();

            List<String> ids = searchResult.getLists();

            List<JSONObject> jOrderList = IsoneOrderEngine.orderService.getListDataByIds(ids, false);

            // Each order becomes a flat row holding only display fields.
            List<JSONObject> result = new Vector<JSONObject>();
            for (JSONObject jOrder : jOrderList) {
                JSONObject jItem = new JSONObject();
                String orderId = jOrder.optString("id");

                jItem.put("id", orderId);

                jItem.put("aliasCode", jOrder.optString("aliasCode"));// 添加别名
                jItem.put("createTime", jOrder.optString("createTime"));

                JSONObject jBuyerInfo = OrderUtil.getBuyerInfo(jOrder);
                // Without buyer info the row simply lacks loginId and buyerName.
                if (jBuyerInfo != null) {
                    String loginId = jBuyerInfo.optString("loginId");
                    jItem.put("loginId", loginId);
                    jItem.put("buyerName", jBuyerInfo.optString("realName"));// 添加名称
                }

                // 订单处理过程
                JSONObject states = OrderUtil.getStates(jOrder);

                OrderState processState = OrderUtil.getProcessStateValue(states);

                OrderState payState = OrderUtil.getPayStateValue(states);

                // The state label joins the pay and process descriptions. When the process state
                // is p112, only the process description is shown.
                String currentStateName = payState.getDesc() + "、" + processState.getDesc();
                if (processState == OrderState.p112) {
                    currentStateName = processState.getDesc();
                }
                jItem.put("states", currentStateName);

                // 价格信息
                JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);

                long totalPrice = 0;
                long totalDeliveryPrice = 0;
                // Prices are read as longs and converted by PriceUtil.getMoneyValue. Missing price
                // info shows both fields as the converted value of 0.
                if (jPriceInfo != null) {
                    totalPrice = jPriceInfo.optLong("totalOrderPayPrice");
                    totalDeliveryPrice = jPriceInfo.optLong("totalDeliveryPrice");
                }

                jItem.put("totalPrice", PriceUtil.getMoneyValue(totalPrice));
                jItem.put("deliveryPrice", PriceUtil.getMoneyValue(totalDeliveryPrice));

                // The money type table is fetched again for every order in the loop.
                JSONObject moneyTypes = IsoneModulesEngine.priceService.getMoneyTypes();
                String moneyTypeName = PriceUtil.getMoneyTypeName(moneyTypes, jOrder.optString("moneyTypeId"), "code");
                jItem.put("moneyTypeName", moneyTypeName);

                // The placeholder applies only when the pay info object is absent; an object
                // without paymentName yields "". The delivery name below works the same way.
                String paymentName = "未知";
                JSONObject jPayInfo = OrderUtil.getPayRecsInfo(jOrder);
                if (jPayInfo != null) {
                    paymentName = jPayInfo.optString("paymentName");
                }
                jItem.put("paymentName", paymentName);

                String deliveryRuleName = "未知";
                JSONObject jDeliveryInfo_result = OrderUtil.getDeliveryInfo(jOrder);
                if (jDeliveryInfo_result != null) {
                    deliveryRuleName = jDeliveryInfo_result.optString("deliveryRuleName");
                }
                jItem.put("deliveryMode", deliveryRuleName);
                result.add(jItem);
            }

            // Ceiling division: 25 rows with limit 10 give (25 + 9) / 10 = 3 pages. A limit of 0
            // throws here, and the catch returns model empty.
            int pageCount = (rowCount + limit - 1) / limit;

            model.put("lists", result);
            model.put("rowCount", rowCount);
            // page stores the row offset start, not the page number that was passed in.
            model.put("page", start);
            model.put("pageCount", pageCount);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return model;
    }

    /**
     * 用户成功总消费
     *
     * @param userId
     * @return
     * @throws Exception
     */
    public static JSONObject getOrdersPrice(String userId) throws Exception {

        try {
            long totalOrderPayPrice = 0;
            long totalCount = 0;
            // Fetches the user's list under fixed list and state keys and loads every entry at
            // once, with no paging.
            ISortList isList = IsoneOrderEngine.orderService.getList(userId, "c_o_u_1000", "112");
            totalCount = isList.getSize();

            // getSize is cast to int for getRange; the same count is also the divisor for the
            // average.
            List<SortListObject> list = isList.getRange(0, (int) totalCount);
            List<JSONObject> result = IsoneOrderEngine.orderService.getListData(list, false);

            for (JSONObject jOrder : result) {

                // 价格信息
                JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
                // An order without price info throws here, and the outer catch then makes the
                // whole method return null.
                totalOrderPayPrice += jPriceInfo.optLong("totalOrderPayPrice");
            }

            long averagePrice = 0;
            if (totalCount != 0) {
                // Integer division truncates before money conversion: 1000 over 3 orders gives
                // 333. With no orders the average stays 0.
                averagePrice = totalOrderPayPrice / totalCount;
            }

            JSONObject jitem = new JSONObject();
            jitem.put("totalPrice", PriceUtil.getMoneyValue(totalOrderPayPrice));
            // totalCount is stored as a plain string, while both prices go through getMoneyValue.
            jitem.put("totalCount", String.valueOf(totalCount));
            jitem.put("averagePrice", PriceUtil.getMoneyValue(averagePrice));

            return jitem;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 用户成功购买的尚品列表
     *
     * @param userId
     * @param str_start
     * @param str_limit
     * @return
     * @throws Exception
     */
    public static ConcurrentHashMapExt getUserProductList(String userId, String str_start, String str_limit)
            throws Exception {

        // 返回结果
        ConcurrentHashMapExt model = new ConcurrentHashMapExt();

        try {
            // A blank userId returns the empty model without calling the order service.
            if (StringUtils.isBlank(userId)) {
                return model;
            }

            // Loads all of the user's orders under the same fixed keys as getOrdersPrice; paging
            // is applied only after aggregation.
            ISortList isList = IsoneOrderEngine.orderService.getList(userId, "c_o_u_1000", "112");

            List<SortListObject> list = isList.getRange(0, (int) isList.getSize());
            List<JSONObject> result = IsoneOrderEngine.orderService.getListData(list, false);

            // 页码
            int start = 0;
            try {
                // start is the page number minus one, and it is later multiplied by limit to give
                // the first row index: "3" with limit 20 gives rows 40 to 59.
                start = Integer.parseInt(str_start) - 1;
                if (start < 0) {
                    start = 0;
                }
            } catch (NumberFormatException e) {
            }

            // 每页规定返回对象数目
            int limit = 20;
            // A missing or unparseable limit keeps 20.
            try {
                limit = Integer.parseInt(str_limit);
            } catch (NumberFormatException e) {
            }

            // <尚品id,尚品的数量>Map
            Map<String, Integer> hashMap = new ConcurrentHashMapExt<String, Integer>();

            // Sums amount per productId across every item of every order, so two orders holding 2
            // and 3 of one product give 5. Items without a productId are skipped, and a missing
            // amount counts as 0.
            for (JSONObject jOrder : result) {

                JSONArray items = OrderUtil.getItems(jOrder);

                for (int j = 0; j < items.length(); j++) {

                    JSONObject item = items.optJSONObject(j);
                    String productId = item.optString("productId");

                    if (StringUtils.isBlank(productId)) {
                        continue;
                    }
                    int count = item.optInt("amount");

                    if (hashMap.containsKey(productId)) {
                        int tempCount = hashMap.get(productId);
                        count += tempCount;
                        hashMap.put(productId, count);
                    } else {
                        hashMap.put(productId, count);
                    }
                }

            }

            List<JSONObject> vec = new ArrayList<JSONObject>();

            // Each product is looked up by id for its name, and an unknown product keeps an empty
            // title. Row order follows the map's iteration order.
            Iterator it = hashMap.entrySet().iterator();
            while (it.hasNext()) {

                Map.Entry entry = (Map.Entry) it.next();

                String pid = (String) entry.getKey();
                int amount = (Integer) entry.getValue();
                String title = "";
                JSONObject jProduct = IsoneModulesEngine.productService.getProduct(pid);
                if (jProduct != null) {
                    title = jProduct.optString("name");
                }

                JSONObject obj = new JSONObject();
                obj.put("id", pid);
                obj.put("title", title);
                obj.put("amount", amount);

                vec.add(obj);
            }

            // rowCount counts distinct products, not orders or units.
            int rowCount = vec.size();

            List<JSONObject> subResult;
            int last = 0;
            if (rowCount > 0) {
                // start is zero-based here, so start 2 with limit 20 gives curPage 40. With 45
                // products that page covers rows 40 to 44.
                int curPage = start * limit;

                // last is capped at rowCount. A start past the end makes curPage exceed last;
                // subList then throws and the catch returns the model empty.
                if ((curPage + limit) > rowCount) {
                    last = rowCount;
                } else {

                    last = curPage + limit;
                }
                // subList returns a view backed by vec, not a copy.
                subResult = vec.subList(curPage, last);

            } else {
                subResult = vec;
            }

            // Same ceiling division as getUserOrders: 45 products with limit 20 give 3 pages.
            int pageCount = (rowCount + limit - 1) / limit;

            model.put("lists", subResult);
            model.put("rowCount", rowCount);
            // page stores the zero-based page index, whereas getUserOrders stores a row offset.
            model.put("page", start);
            model.put("pageCount", pageCount);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return model;
    }

    /**
     * 获取会员卡信息
     *
     * @param userId
     * @return
     * @throws Exception
     */
    public static JSONObject getUserCardInfo(String userId) throws Exception {
        // Delegates directly, so exceptions from the interaction service reach the caller.
        return IsoneInteractionEngine.interactionService.getCardInfoByUserId(userId);
    }

    /**
     * 获取会员卡的等级名
     *
     * @param cardNo
     * @return
     */
    public static String getCardTypeLevelName(String cardNo) {
        // Any lookup failure becomes an empty level name instead of an exception.
        try {
            return IsoneInteractionEngine.interactionService.getCardTypeLevelName(cardNo);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 判断是否为此商户的管理员
     *
     * @param userId
     * @param merchantId
     * @return
     */
    public static boolean isMerchantAdmin(String userId, String merchantId) throws Exception {
        // Scans the merchant's admin list and returns true on the first entry whose object id
        // equals userId; otherwise returns false.
        ISortList adminIsList = IsoneModulesEngine.merchantAccountService.getAdmin2MerchantList(merchantId);
        List<SortListObject> sortLists = adminIsList.getRange(0, -1);
        for (SortListObject sobj : sortLists) {
            String objId = sobj.getObjid();
            if (objId.equals(userId)) {
                return true;
            }
        }
        return false;
    }

    public static boolean checkUserTypeByUserId(String userId, String userType) {
        // The comparison ignores case. A missing user gives "", which matches only an empty
        // userType.
        String checkUserType = getUserTypeByUserId(userId);
        return StringUtils.equalsIgnoreCase(checkUserType, userType);
    }

    public static String getUserTypeByUserId(String userId) {
        String userType = "";
        try {
            // Returns "" for a missing user or on error. When columnId is absent or JSON null, a
            // fixed default column id is used instead.
            JSONObject userObject = IsoneModulesEngine.userService.getUser(userId);
            if (userObject != null) {
                if (!userObject.isNull("columnId")) {
                    userType = userObject.optString("columnId");
                } else {
                    userType = "col_m_user001_00";// 默认用户列表
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userType;
    }

    /**
     * 获取VALUE中ID
     */
    private static String getRelationId(JSONObject jValues, String name_cn) {
        if (jValues != null) {
            // Linear scan that returns the key of the first entry whose name_cn equals the given
            // name. With duplicate names the winner depends on the map's iteration order, and
            // every value must be a JSONObject or the cast throws.
            Map valueMap = jValues.getObjectMap();
            Iterator it = valueMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String educationId = (String) entry.getKey();
                JSONObject jValue = (JSONObject) entry.getValue();
                if (jValue.optString("name_cn").equals(name_cn)) {
                    return educationId;// 返回ID
                }
            }
        }
        return "";
    }

    /**
     * 通过ID获取学历name
     */
    public static String getEducation(JSONObject jEducations, String id) {
        // Reads values.<id>.name_cn and returns "" at the first missing level.
        if (jEducations == null || StringUtils.isBlank(id)) {
            return "";
        }
        JSONObject jValues = jEducations.optJSONObject("values");
        if (jValues == null) {
            return "";
        }
        JSONObject jValue = jValues.optJSONObject(id);
        if (jValue == null) {
            return "";
        }
        return jValue.optString("name_cn");
    }

    public static String getEducationId(JSONObject jEducations, String name_cn) {
        // Reverse of getEducation: maps a name to its id through getRelationId, with "" when
        // nothing matches.
        if (jEducations == null || StringUtils.isBlank(name_cn)) {
            return "";
        }
        JSONObject jValues = jEducations.optJSONObject("values");
        return getRelationId(jValues, name_cn);
    }

    /**
     * 通过ID获取学历name
     */
    public static String getEducation(String id) {
        // Fetches the education dictionary from memberService on every call.
        JSONObject jEducations = IsoneModulesEngine.memberService.getEducations();
        return getEducation(jEducations, id);
    }

    /**
     * 通过ID获取行业name
     */

    public static String getIndustry(JSONObject jIndustrys, String id) {
        // Same values.<id>.name_cn walk as getEducation, applied to the industry dictionary.
        if (jIndustrys == null || StringUtils.isBlank(id)) {
            return "";
        }
        JSONObject jValues = jIndustrys.optJSONObject("values");
        if (jValues == null) {
            return "";
        }
        JSONObject jValue = jValues.optJSONObject(id);
        if (jValue == null) {
            return "";
        }
        return jValue.optString("name_cn");
    }

    public static String getIndustryId(JSONObject jIndustrys, String name_cn) {
        // Name-to-id lookup for industries, with "" for blank input or no match.
        if (jIndustrys == null || StringUtils.isBlank(name_cn)) {
            return "";
        }
        JSONObject jValues = jIndustrys.optJSONObject("values");
        return getRelationId(jValues, name_cn);
    }

    /**
     * 通过ID获取行业name
     */
    public static String getIndustry(String id) {
        // Fetches the industry dictionary from memberService on every call.
        JSONObject jIndustrys = IsoneModulesEngine.memberService.getIndustrys();
        return getIndustry(jIndustrys, id);
    }

    /**
     * 通过ID获取收入name
     */

    public static String getIncome(JSONObject jIncomes, String id) {
        // Same values.<id>.name_cn walk, applied to the income dictionary.
        if (jIncomes == null || StringUtils.isBlank(id)) {
            return "";
        }
        JSONObject jValues = jIncomes.optJSONObject("values");
        if (jValues == null) {
            return "";
        }
        JSONObject jValue = jValues.optJSONObject(id);
        if (jValue == null) {
            return "";
        }
        return jValue.optString("name_cn");
    }

    public static String getIncomeId(JSONObject jIncomes, String name_cn) {
        // Name-to-id lookup for incomes, with "" for blank input or no match.
        if (jIncomes == null || StringUtils.isBlank(name_cn)) {
            return "";
        }
        JSONObject jValues = jIncomes.optJSONObject("values");
        return getRelationId(jValues, name_cn);
    }

    /**
     * 通过ID获取收入name
     */
    public static String getIncome(String id) {
        // Fetches the income dictionary from memberService on every call.
        JSONObject jIncomes = IsoneModulesEngine.memberService.getIncomes();
        return getIncome(jIncomes, id);
    }

    /**
     * 获取性别中文名
     *
     * @param gender
     * @return result
     */
    public static String getGenderName(String gender) {
        // Maps "0" and "1" to fixed labels; any other value keeps the default label. gender must
        // not be null, since equals is called on it.
        String result = "保密";
        if (gender.equals("0")) {
            result = "男";
        } else if (gender.equals("1")) {
            result = "女";
        }
        return result;
    }

    /**
     * 获取婚姻中文
     *
     * @param marriage
     * @return result
     */
    public static String getMarriageName(String marriage) {
        // Same mapping pattern as getGenderName; marriage must not be null.
        String result = "保密";
        if (marriage.equals("0")) {
            result = "未婚";
        } else if (marriage.equals("1")) {
            result = "已婚";
        }
        return result;
    }

    /**
     * 判断是否删除了用户 true表示删除 false为没有删除
     *
     * @param jUser
     */
    public static boolean isDeleted(JSONObject jUser) {
        if (jUser != null) {
            // optBoolean gives false for a missing key, so a null user or one without the flag
            // counts as not deleted.
            boolean isDeleted = jUser.optBoolean("isDeleted");
            if (isDeleted) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断是否可用 true可用
     *
     * @param jUser
     * @throws Exception
     */
    public static boolean isEnable(JSONObject jUser) throws Exception {
        if (jUser != null) {
            // Only the exact string "1" counts as enabled; a missing key or null user gives false.
            String isEnable = jUser.optString("isEnable");
            if (isEnable.equals("1")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取用户来源
     *
     * @param jSourceConfig
     * @param jUser
     * @throws Exception
     */
    public static String[] getUserSource(JSONObject jSourceConfig, JSONObject jUser) throws Exception {
        // Result slots hold, in order, the channel name, the source name and the entrance name.
        String[] result = new String[]{"", "", ""};

        if (jSourceConfig == null || jUser == null) {
            return result;
        }

        String source = jUser.optString("source");
        String isOnline = jUser.optString("source_isOnline");
        String entrance = jUser.optString("source_entrance");

        JSONObject jOnline = jSourceConfig.optJSONObject("online");
        JSONObject jOffline = jSourceConfig.optJSONObject("offline");
        if (jOnline == null || jOffline == null) {
            return result;
        }

        JSONObject jOnlineValues = jOnline.optJSONObject("values");
        JSONObject jOfflineValues = jOffline.optJSONObject("values");

        // Blank fields default to online and to source sys, so a user with no source data resolves
        // through the online sys entry.
        if (StringUtils.isBlank(isOnline)) {
            isOnline = "1";
        }

        if (StringUtils.isBlank(source)) {
            source = "sys";
        }

        if (isOnline.equals("1")) {
            result[0] = jOnline.optString("name");

            JSONObject jSource = jOnlineValues.optJSONObject(source);
            if (jSource != null) {
                result[1] = jSource.optString("name");

                JSONObject jEntrance = jSource.optJSONObject("entrance");
                if (jEntrance != null) {
                    // The user's entrance value is itself a key into the source's entrance object.
                    result[2] = jEntrance.optString(entrance);
                }
            }
        } else {
            // Offline sources have no entrance lookup, so on this branch slot 2 always ends up as
            // the default label.
            result[0] = jOffline.optString("name");

            JSONObject jSource = jOfflineValues.optJSONObject(source);
            if (jSource != null) {
                result[1] = jSource.optString("name");
            }
        }

        // Reached only after both branch objects exist; the early returns leave all three slots
        // empty instead.
        if (StringUtils.isBlank(result[2])) {
            result[2] = "默认";
        }

        return result;
    }

    /**
     * 获取用户来源ID
     *
     * @param jSourceConfig
     * @param jUser
     * @throws Exception
     */
    public static String[] getUserSourceId(JSONObject jSourceConfig, JSONObject jUser) throws Exception {
        // Runs the same steps as getUserSource and fills the slots from the same name fields.
        String[] result = new String[]{"", "", ""};

        if (jSourceConfig == null || jUser == null) {
            return result;
        }

        String source = jUser.optString("source");
        String isOnline = jUser.optString("source_isOnline");
        String entrance = jUser.optString("source_entrance");

        JSONObject jOnline = jSourceConfig.optJSONObject("online");
        JSONObject jOffline = jSourceConfig.optJSONObject("offline");
        if (jOnline == null || jOffline == null) {
            return result;
        }

        JSONObject jOnlineValues = jOnline.optJSONObject("values");
        JSONObject jOfflineValues = jOffline.optJSONObject("values");

        if (StringUtils.isBlank(isOnline)) {
            isOnline = "1";
        }

        if (StringUtils.isBlank(source)) {
            source = "sys";
        }

        if (isOnline.equals("1")) {
            result[0] = jOnline.optString("name");

            JSONObject jSource = jOnlineValues.optJSONObject(source);
            if (jSource != null) {
                result[1] = jSource.optString("name");

                JSONObject jEntrance = jSource.optJSONObject("entrance");
                if (jEntrance != null) {
                    result[2] = jEntrance.optString(entrance);
                }
            }
        } else {
            result[0] = jOffline.optString("name");

            JSONObject jSource = jOfflineValues.optJSONObject(source);
            if (jSource != null) {
                result[1] = jSource.optString("name");
            }
        }

        if (StringUtils.isBlank(result[2])) {
            result[2] = "默认";
        }

        return result;
    }

    /**
     * 过滤用户信息
     */
    public static JSONObject getFilterUser(JSONObject jUser) throws Exception {
        // Builds a new object with six fields copied as strings; absent fields become "" and all
        // other fields are dropped.
        if (null == jUser) {
            return null;
        }

        String id = jUser.optString("id");
        String loginId = jUser.optString("loginId");
        String mobilPhone = jUser.optString("mobilPhone");
        String userCardBindStatus = jUser.optString("userCardBindStatus");
        String email = jUser.optString("email");
        String realName = jUser.optString("realName");

        JSONObject jNewUser = new JSONObject();
        jNewUser.put("id", id);
        jNewUser.put("loginId", loginId);
        jNewUser.put("mobilPhone", mobilPhone);
        jNewUser.put("userCardBindStatus", userCardBindStatus);
        jNewUser.put("email", email);
        jNewUser.put("realName", realName);

        return jNewUser;
    }

    /**
     * 获取用户的parent user
     */
    public static JSONObject getUserParent(JSONObject jUser) throws Exception {
        if (jUser != null) {
            try {
                String parentId = jUser.optString("parentId");
                // The double negation is a blank check, so a missing parentId gives null.
                if (!StringUtils.isNotBlank(parentId)) {
                    return null;
                }
                // Ids starting with u_ are fetched as user ids; any other value goes through
                // getUserByKey.
                if (parentId.startsWith("u_")) {
                    return IsoneModulesEngine.memberService.getUser(parentId);
                } else {
                    return IsoneModulesEngine.memberService.getUserByKey(parentId);
                }
            } catch (Exception e) {
                // Lookup errors are printed and the method returns null, the same result as having
                // no parent.
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 获取身份证类型名称
     */
    public static String getIdentityTypeName(JSONArray jIdentityTypes, String identityType) throws Exception {
        // Returns the name of the first entry whose id matches, or "" when none does.
        for (int i = 0; i < jIdentityTypes.length(); i++) {
            JSONObject jType = jIdentityTypes.optJSONObject(i);
            if (jType.optString("id").equals(identityType)) {
                return jType.optString("name");
            }
        }
        return "";
    }

    /**
     * 查找身份证类型集合
     */
    public static JSONArray getIdentityTypes() throws Exception {
        try {
            // Returns the values array of a stored object. A missing object, a missing array or an
            // error all give an empty array, so callers can loop without a null check.
            JSONObject jTypes = CommonTools.getObject("GlobalIdentityTypes_100", StaticPigeonEngine.pigeon.getFlexObjectFactory());
            if (jTypes != null) {
                JSONArray jValues = jTypes.optJSONArray("values");
                if (jValues != null) {
                    return jValues;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONArray();
    }

    /**
     * 会员一段时间最近购买过的相关商户（这个方法是通过solr）
     *
     * @param userId 会员id
     * @return 有购买行为的商户列表
     * @throws Exception
     */
    public static List<String> getHasBuyRelatedMerchantListByUserId(String userId, int day) throws Exception {
        List<String> merchantIds = new ArrayList<String>();
        try {
            long curTime = System.currentTimeMillis();//当前时间
            // The 1000L literal makes the product long, so 90 days gives 7,776,000,000 ms without
            // int overflow.
            long numberTime = day * 1000L * 60 * 60 * 24;
            long beginPayTime = curTime - numberTime;
            // fPayTime is the lower bound of the payTime range; the upper bound is left open.
            String fPayTime = DateUtil.getLongDate(beginPayTime);
            String searchType = "ORDER";
            //用Map存
            Map<String, String> params = new HashMap<String, String>();
            // The filter limits matches to this buyer's orders paid since the cutoff. Faceting on
            // sellerId counts those matches per seller, and the JSON writer makes the response
            // parseable below.
            params.put("fq", "buyerId:" + userId + " AND payTime:[\"" + fPayTime + "\" TO *]");
            params.put("q", "*");
            params.put("facet.field", "sellerId");
            params.put("facet", "true");
            params.put("wt", "json");
            String s = SearchUtil.search(searchType, params);

            // A response that is not JSON throws here and ends in the catch with an empty list.
            JSONObject jResponse = new JSONObject(s);
            JSONObject facet_counts = jResponse.optJSONObject("facet_counts");
            int size;
            if (facet_counts != null) {
                JSONObject facet_fields = facet_counts.optJSONObject("facet_fields");
                if (facet_fields != null) {
                    // 商户id与购买次数交替排列
                    JSONArray sellerIds = facet_fields.optJSONArray("sellerId");
                    if (sellerIds != null) {
                        size = sellerIds.length();
                        // Caps the scan at 200 array entries, which is 100 seller and count pairs.
                        if (size > 200) {
                            size = 200;
                        }
                        // Steps by two so that i is a seller id and i + 1 its count; sellers with
                        // a count of 0 are skipped.
                        for (int i = 0; i < size; i = i + 2) {
                            int count = sellerIds.optInt(i + 1);
                            if (count > 0) {
                                merchantIds.add(sellerIds.optString(i));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Errors are printed, and the ids already collected are still returned.
            e.printStackTrace();
        }
        return merchantIds;
    }

    /**
     * 会员最近90天购买过的相关商户（这个方法是通过solr）
     *
     * @param userId 用户id
     * @return 商户id列表
     * @throws Exception
     */
    public static JSONArray getHasBuyRelatedMerchantList(String userId) throws Exception {
        // Uses a fixed 90-day window and copies the ids into a JSONArray in the same order.
        List<String> list = getHasBuyRelatedMerchantListByUserId(userId, 90);
        JSONArray result = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            result.put(list.get(i));
        }
        return result;
    }

    /**
     * 会员一段时间最近购买过的相关商户（这个方法是通过solr）
     *
     * @param userId 用户id
     * @return 商户id列表
     * @throws Exception
     */
    public static JSONArray getHasBuyRelatedMerchantList(String userId, int day) throws Exception {
        // Same conversion as the 90-day variant, but with a day count chosen by the caller.
        List<String> list = getHasBuyRelatedMerchantListByUserId(userId, day);
        JSONArray result = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            result.put(list.get(i));
        }
        return result;
    }

}
