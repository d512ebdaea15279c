/*
 * Turns merchant JSON records into display, login, purchase and classification decisions, mostly
 * by reading fields through MerchantValueUtil. isCanBePublish builds on isCanBeShow, which builds
 * on isDeleted. getApplyProcessState maps certify and publish states onto the steps of the
 * application process. Two methods send a list of admin or customer-service ids to an HTTP
 * endpoint and read back who is online. The rest parse map coordinates, look up region names,
 * check that merchant names are unique and classify merchants by column id.
 */
package net.taltevan.isone.modules.merchant;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.functions.sysargument.SysArgumentFunction;
import net.taltevan.isone.im.IsoneIMEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.merchant.tools.MerchantValueUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

public class MerchantUtil {

    /**
     * This is the only instance method. It returns "0" when the argument is missing or its value
     * is blank or whitespace; otherwise it returns the value untrimmed, so " 2 " comes back as " 2
     * ".
     */
    public String getCertifyType() throws Exception {
        String certifyType = "0";
        JSONObject argObj = SysArgumentFunction.getSysArgument("head_merchant", "col_sysargument", "MerchantCertifyType");
        if (argObj != null) {
            String value = argObj.optString("value");
            if (value.trim().length() > 0) {
                certifyType = value;
            }
        }
        return certifyType;
    }

    /**
     * 获取商家等级
     */
    public static JSONObject getMerchantGrade(JSONObject jMerchant) throws Exception {
        // A null merchant gives null rather than an empty grade object.
        if (jMerchant == null) {
            return null;
        }
        JSONObject merchantGrade = new JSONObject();

        JSONObject noversionObj = MerchantValueUtil.getNoversion(jMerchant);
        String merchantGradeId = noversionObj.optString("merchantGradeId");
        JSONObject column = IsoneBaseEngine.columnService.getColumn(merchantGradeId);

        // This fallback name is kept when no column exists for the grade id. gradeValidTime is
        // copied as a string and becomes "" when it is absent.
        String merchantGradeName = "未知";
        if (column != null) {
            merchantGradeName = column.optString("name");
        }

        merchantGrade.put("merchantGradeId", merchantGradeId);
        merchantGrade.put("merchantGradeName", merchantGradeName);
        merchantGrade.put("gradeValidTime", noversionObj.optString("gradeValidTime"));
        return merchantGrade;
    }

    /**
     * 获取商家审核日志的一些信息
     */
    public static JSONObject getCertifyLog(JSONObject jMerchant) throws Exception {
        // Unlike getMerchantGrade, there is no null check here; both values are passed straight
        // from MerchantValueUtil.
        JSONObject certifyLog = new JSONObject();
        certifyLog.put("certifyState", MerchantValueUtil.getCertifyState(jMerchant));
        certifyLog.put("certifyReason", MerchantValueUtil.getCertifyReason(jMerchant));
        return certifyLog;
    }

    /**
     * 获取商家二级域名
     */
    public static String getDomain(JSONObject jMerchant) throws Exception {
        return MerchantValueUtil.getDomain(jMerchant);
    }

    /**
     * 获取商家根管理员账号
     */
    public static String getRootAdmin(JSONObject jMerchant) throws Exception {
        return MerchantValueUtil.getRootAdmin(jMerchant);
    }

    /**
     * 商家是否删除
     */
    public static boolean isDeleted(JSONObject jMerchant) throws Exception {
        return MerchantValueUtil.isDeleted(jMerchant);
    }

    /**
     * 获取后台模板
     */
    @Deprecated
    public static String getMerchantTemplate(JSONObject jMerchant) throws Exception {
        return MerchantValueUtil.getMerchantTemplate(jMerchant);
    }

    /**
     * 该商家是否应该出现(商家及商品列表显示)
     * 目前是认证通过且开启的商家
     */
    public static boolean isCanBeShow(JSONObject headMerchant) throws Exception {
        // The checks run in order. The ids head_merchant and m_100 pass before any state is read.
        // A deleted merchant, or enable state "N", then fails. Certify state "3" passes. State "1"
        // passes unless the merchant's virtual columns include col_merchant_certify_notPass. Every
        // other state fails. For example, certify "1", enable "Y" and virtual columns [a,
        // col_merchant_certify_notPass] give false.
        if (headMerchant == null) {
            return false;
        }
        String merchantId = MerchantValueUtil.getMerchantId(headMerchant);
        if (merchantId.equals("head_merchant") || merchantId.equals("m_100")) {
            return true;
        }
        String certifyState = MerchantValueUtil.getCertifyState(headMerchant);
        String enableState = MerchantValueUtil.getEnableState(headMerchant);
        boolean isDeleted = isDeleted(headMerchant);
        if (isDeleted) {
            return false;
        }
        if (enableState.equals("N")) {
            return false;
        }
        if (certifyState.equals("3")) {
            return true;
        } else if (certifyState.equals("1")) {
            ISortList vcList = IsoneModulesEngine.merchantService.getVirtualColumnList(merchantId);
            List<SortListObject> list = vcList.getRange(0, -1);
            // One matching virtual column is enough to reject; an empty list lets a certify-"1"
            // merchant show.
            for (SortListObject sobj : list) {
                String virtualColumnId = sobj.getObjid();
                if (virtualColumnId.equals("col_merchant_certify_notPass")) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * 如果该商家应该出现，是否可以预览
     */
    public static boolean isCanBePublish(JSONObject headMerchant) throws Exception {
        // Publish state "0" hides even a merchant that could be shown. Any other value, including
        // "", defers to isCanBeShow.
        if (headMerchant == null) {
            return false;
        }
        String publishState = MerchantValueUtil.getPublishState(headMerchant);
        if (publishState.equals("0")) {
            return false;
        } else {
            return isCanBeShow(headMerchant);
        }
    }

    /**
     * 商品是否可以购买，或者添加购物车
     */
    public static boolean isProductCanBeBuy(JSONObject jMerchant) throws Exception {
        // Only the exact state "1" allows buying; any other value, including "", returns false.
        String buyState = MerchantValueUtil.getProductCanBuyState(jMerchant);
        if (buyState.equals("1")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 商家或总店是否可以登录后台
     */
    public static boolean isCanLoginBackEnd(JSONObject jMerchant) throws Exception {
        // This uses the same deleted and "N" checks as isCanBeShow but skips the id bypass and the
        // certify checks. So a merchant that is enabled but not yet certified can still log in.
        if (jMerchant == null) {
            return false;
        }
        String enableState = MerchantValueUtil.getEnableState(jMerchant);
        boolean isDeleted = isDeleted(jMerchant);
        if (isDeleted) {
            return false;
        }
        if (enableState.equals("N")) {
            return false;
        }
        return true;
    }


    /**
     * The method collects the merchant's admin ids and builds
     * {"mt":"qs","jsa":[{"name":id},...],"t":millis}. It URL-encodes that JSON as the p parameter
     * of a GET to getUrl and parses the response as a JSON array. It keeps the "name" of each
     * entry whose "online" equals "y". If any step throws, it returns whatever names were gathered
     * so far, often an empty list.
     */
    public static List<String> getOnlineAdmins(String getUrl, String merchantId) {
        List<String> admins = new Vector<String>();
        org.apache.http.client.HttpClient httpclient = null;
        try {
            ISortList isortList = IsoneModulesEngine.merchantAccountService.getAdmin2MerchantList(merchantId);
            // Requests the range from 0 to the list size, cast to int, so that all admins of the
            // merchant are sent.
            List<SortListObject> lists = isortList.getRange(0, (int) isortList.getSize());
            JSONArray jsa = new JSONArray();
            for (SortListObject sortListObject : lists) {
                String userId = sortListObject.getObjid();
                JSONObject jso2 = new JSONObject();
                jso2.put("name", userId);
                jsa.put(jso2);
            }

            httpclient = new org.apache.http.impl.client.DefaultHttpClient();
            JSONObject jso = new JSONObject();
            jso.put("mt", "qs");
            jso.put("jsa", jsa);
            jso.put("t", System.currentTimeMillis());
            String paramString = java.net.URLEncoder.encode(jso.toString(), "UTF-8");
            HttpGet httpget = new HttpGet(getUrl + "?p=" + paramString);

            org.apache.http.HttpResponse httpResponse = httpclient.execute(httpget);
            org.apache.http.HttpEntity entity = httpResponse.getEntity();
            String strOnline = org.apache.http.util.EntityUtils.toString(entity);
            if (StringUtils.isNotBlank(strOnline)) {
                JSONArray onlines = new JSONArray(strOnline.trim());
                for (int i = 0; i < onlines.length(); i++) {
                    JSONObject jOnline = onlines.optJSONObject(i);
                    String isOnline = jOnline.optString("online");
                    if (StringUtils.isNotBlank(isOnline) && isOnline.equals("y")) {
                        admins.add(jOnline.optString("name"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (httpclient != null) {
                // A new client is created on every call, so its connection manager is shut down
                // here whether the request succeeded or not.
                httpclient.getConnectionManager().shutdown();
            }
        }

        return admins;
    }

    /**
     * Builds the same request as getOnlineAdmins, but takes the ids from the merchant's service
     * list and adds each one's "nick". Every response object is returned whole without checking
     * "online", so callers must filter. Elements that are not objects are added as null.
     */
    public static List<Object> getOnlineChats(String getUrl, String merchantId) {
        List<Object> chats = new Vector<Object>();
        org.apache.http.client.HttpClient httpclient = null;
        try {
            ISortList isortList = IsoneIMEngine.serviceSservice.getServiceList(merchantId);
            List<SortListObject> lists = isortList.getRange(0, (int) isortList.getSize());
            List<JSONObject> jObject = IsoneIMEngine.serviceSservice.getListData(lists, false);
            JSONArray jsa = new JSONArray();
            for (JSONObject json : jObject) {
                String userId = json.optString("id");
                String name = json.optString("name");

                JSONObject jso2 = new JSONObject();
                jso2.put("name", userId);
                jso2.put("nick", name);
                jsa.put(jso2);
            }

            httpclient = new org.apache.http.impl.client.DefaultHttpClient();
            JSONObject jso = new JSONObject();
            jso.put("mt", "qs");
            jso.put("jsa", jsa);
            jso.put("t", System.currentTimeMillis());
            String paramString = java.net.URLEncoder.encode(jso.toString(), "UTF-8");
            HttpGet httpget = new HttpGet(getUrl + "?p=" + paramString);

            org.apache.http.HttpResponse httpResponse = httpclient.execute(httpget);
            org.apache.http.HttpEntity entity = httpResponse.getEntity();
            String strOnline = org.apache.http.util.EntityUtils.toString(entity);

            if (StringUtils.isNotBlank(strOnline)) {
                JSONArray onlines = new JSONArray(strOnline.trim());
                for (int i = 0; i < onlines.length(); i++) {
                    JSONObject jOnline = onlines.optJSONObject(i);
                    chats.add(jOnline);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (httpclient != null) {
                httpclient.getConnectionManager().shutdown();
            }
        }

        return chats;
    }

    public static JSONObject getMapInfo(JSONObject jMerchant) {
        if (jMerchant == null) {
            return null;
        }
        // Returns null when the merchant is null, and also when "mapInfo" is absent or not an
        // object.
        return jMerchant.optJSONObject("mapInfo");
    }

    /**
     * x,y两个坐标，只会有一个"(,)"符号，不能兼容多个
     */
    public static String[] getMapCoordinates(JSONObject jMapInfo) {
        // Strips every "(" and ")" and then splits on commas, so "(120.1,30.2)" becomes
        // ["120.1","30.2"]. A missing mapCoordinate yields [""], a one-element array, and extra
        // commas yield more than two parts.
        if (jMapInfo == null) {
            return null;
        }
        String mapCoordinate = jMapInfo.optString("mapCoordinate");
        mapCoordinate = mapCoordinate.replace("(", "");
        mapCoordinate = mapCoordinate.replace(")", "");
        return mapCoordinate.split(",");
    }

    /**
     * Reads the region record by id and returns its "fullname" with every "/" replaced by a space,
     * so "A/B/C" becomes "A B C". A blank id or blank content returns the "暂无公布" text, while
     * content that is not valid JSON throws.
     */
    public static String getMerchantRegion(String regionId) throws Exception {
        if (StringUtils.isNotBlank(regionId)) {
            String s = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(regionId);
            if (StringUtils.isNotBlank(s)) {
                String fullname = new JSONObject(s).optString("fullname");
                return fullname.replace("/", " ");
            }
        }
        return "暂无公布";
    }

    /**
     * input must not be null.
     */
    public static boolean endWith(String input, String suffix) {
        return input.endsWith(suffix);
    }

    public static boolean checkMerchantName(String merchantName) throws Exception {
        // With no merchant id to exclude, any existing holder of the name counts as a clash.
        return checkMerchantName(merchantName, null);
    }

    /**
     * Returns true only when the name already belongs to another merchant. If the match is
     * merchantId itself, it returns false, so a merchant keeping its own name passes. For a name
     * held by m_5: checking with m_5 gives false, while checking with m_6 or null gives true.
     */
    public static boolean checkMerchantName(String merchantName, String merchantId) throws Exception {
        boolean isExist = false;
        String matchMerchantId = IsoneModulesEngine.code2MerchantService.getMerchantIdByNameCn(merchantName);
        if (StringUtils.isNotBlank(matchMerchantId)) {
            if (StringUtils.isNotBlank(merchantId) && merchantId.equals(matchMerchantId)) {
                isExist = false;
            } else {
                isExist = true;
            }
        }
        return isExist;
    }

    /**
     * 获取商家的申请过程（商家自己的页面中展示）
     * <p/>
     * 密码设置成功：1，注册信息：2，申请入驻：3，等待审核：4，申请失败：5
     */
    public static String getApplyProcessState(JSONObject jMerchant) throws Exception {
        // A null merchant maps to "1". Certify "0" or "1" maps to "2", and "2" maps to "5".
        // Certify "3" maps to "4" when the publish state is "1" and to "3" otherwise. Any other
        // certify state falls back to "1".
        if (jMerchant == null) {
            return "1";
        }
        String certifyState = MerchantValueUtil.getCertifyState(jMerchant);
        if (certifyState.equals("0") || certifyState.equals("1")) {
            return "2";
        } else if (certifyState.equals("2")) {
            return "5";
        } else if (certifyState.equals("3")) {
            String publishState = MerchantValueUtil.getPublishState(jMerchant);
            if (publishState.equals("1")) {
                return "4";
            } else {
                return "3";
            }
        } else {
            return "1";
        }
    }


    /**
     * Returns true when the main column is c_cross_border_merchant or the comma-separated
     * otherColumn contains exactly c_cross_border_102. Ids are not trimmed, so "a,
     * c_cross_border_102" does not match. jMerchant must be non-null.
     */
    public static boolean isCrossBorder(JSONObject jMerchant) throws Exception {
        String mainColumnId = MerchantValueUtil.getMerchantMainColumnId(jMerchant);
        if (StringUtils.equals(mainColumnId, "c_cross_border_merchant")) {
            return true;
        }
        String otherColumn = jMerchant.optString("otherColumn");
        if (StringUtils.isNotBlank(otherColumn)) {
            String[] ids = otherColumn.split(",");
            for (int i = 0; i < ids.length; i++) {
                String id = ids[i];
                if (id.equals("c_cross_border_102")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks only otherColumn for c_cross_border_101 and ignores the main column, so a merchant
     * can be both cross-border and direct-mail.
     */
    public static boolean isCrossDirectMail(JSONObject jMerchant) throws Exception {
        String otherColumn = jMerchant.optString("otherColumn");
        if (StringUtils.isNotBlank(otherColumn)) {
            String[] ids = otherColumn.split(",");
            for (int i = 0; i < ids.length; i++) {
                String id = ids[i];
                if (id.equals("c_cross_border_101")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 如果merchant的maincolumn是c_fast_delivery_merchant，那么就是快速配送商家
     *
     * @return true or false
     */
    public static boolean isFastDelivery(JSONObject jMerchant) throws Exception {
        // StringUtils.equals is null-safe, so a null main column id simply gives false here and in
        // isB2bMerchant.
        String mainColumnId = MerchantValueUtil.getMerchantMainColumnId(jMerchant);
        if (StringUtils.equals(mainColumnId, "c_fast_delivery_merchant")) {
            return true;
        }
        return false;
    }

    /**
     * 如果merchant的maincolumn是c_b2b_merchant，那么就是B2B商家
     */
    public static boolean isB2bMerchant(JSONObject jMerchant) throws Exception {
        String mainColumnId = MerchantValueUtil.getMerchantMainColumnId(jMerchant);
        if (StringUtils.equals(mainColumnId, "c_b2b_merchant")) {
            return true;
        }
        return false;
    }


}
