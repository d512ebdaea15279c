/*
 * Keeps a newest-first list of the products a shopper has viewed and turns it back into priced
 * product data. A logged-in user's history is a JSON object with a "viewProducts" array of {id,
 * time} entries, stored by productViewHistoryService. An anonymous visitor's history is the
 * "product_viewhistorys" cookie, holding "id,time" pairs joined by "|". addProductViewHistory
 * writes to whichever store applies; getProductViewHistory reads ids from that same store, then
 * loads, filters and prices the products; removeProductViewHistory clears both stores. The public
 * methods catch Exception and only print it, so callers see no failure.
 */
package net.taltevan.isone.modules.product;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneProductEngine;
import net.taltevan.isone.modules.pricepolicy.PricePolicyHelper;
import net.taltevan.isone.modules.user.LoginSessionUtils;
import net.taltevan.isone.modules.user.cookie.CookieService;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProductViewHistoryUtil {

    /**
     * Caps how much stored history is read. In both write-side trimming loops the check runs after
     * an old entry is appended and tests that entry's old index, so entries up to old index 20 can
     * be kept beside the new one.
     */
    public static int VIEW_HISTORY_MAX = 20;

    /**
     * Records the product named by the "id" request parameter as the newest view; a blank id does
     * nothing. A logged-in user's stored history is loaded, or started with their userId, then
     * rebuilt by addViewProduct and saved. For anyone else the cookie is rewritten by putString.
     */
    public static void addProductViewHistory(HttpServletRequest request, HttpServletResponse response) {
        try {
            String productId = request.getParameter("id");
            if (StringUtils.isBlank(productId)) return;

            String userId = LoginSessionUtils.getFrontendLoginUserId(request);
            if (StringUtils.isNotBlank(userId)) {
                JSONObject jViewHistory = IsoneProductEngine.productViewHistoryService.getViewHistoryProduct(userId);
                if (jViewHistory==null) {
                    jViewHistory = new JSONObject();
                    jViewHistory.put("userId", userId);
                }
                addViewProduct(jViewHistory, productId);                
                IsoneProductEngine.productViewHistoryService.saveViewHistoryProduct(userId, jViewHistory);
            } else {
                if( StringUtils.isNotBlank(productId)) {
                    String cookieName = "product_viewhistorys";
                    String value = CookieService.getCookieValueByName(request, cookieName);
                    value = putString(value, productId);

                    // Six 30-day months: 60*60*24*30*6 = 15,552,000 seconds, 180 days, applied
                    // again on each recorded view.
                    int maxAge = 60*60*24*30*6;
                    CookieService.addCookie(cookieName, value, maxAge, response);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns up to number publishable products from the shopper's history, each priced by the
     * normal price policy. At most 16 ids (8*2) are read, so unpublishable products shrink the
     * result and a number above 16 still yields at most 16 items. No ids, or any exception, gives
     * an empty list.
     */
    public static List<JSONObject> getProductViewHistory(HttpServletRequest request, int number) {
        List<JSONObject> result = new ArrayList<JSONObject> ();
        try {
            String userId = LoginSessionUtils.getFrontendLoginUserId(request);
            List<String> ids;
            if (StringUtils.isNotBlank(userId)) {
                ids = getPigeonProductIds(userId, 8*2);
            }
            else {
                ids = getCookieProductIds(request, 8*2);
            }

            if (ids.size() > 0) {
                List<JSONObject> list = IsoneModulesEngine.productService.getListDataByIds(ids, false);
                for (JSONObject jProduct : list) {
                    String productId = jProduct.optString("objId");

                    // Products that can't be published are skipped and don't count toward number.
                    boolean isCanPublish = ProductUtil.isCanPublish(productId, jProduct);
                    if (!isCanPublish) {
                        continue;
                    }
                    result.add(jProduct);
                    if(result.size()>= number){
                        break;
                    }
                }


                // The price context is built from a fixed JSON spec and turned into a map; the
                // list returned by the pricing call replaces result.
                String priceContext= "{factories:[{factory:RPF},{factory:MF,isBasePrice:true}]}";
                JSONObject jContext = new JSONObject(priceContext);
                Map cxt = jContext.getObjectMap();
                result = PricePolicyHelper.getPriceValueList(result, "", "", cxt, "normalPricePolicy");

                return result;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            result = new ArrayList<JSONObject> ();
        }

        return result;
    }

    /**
     * The cookie is cleared for every caller, while the stored history is deleted only when a user
     * is logged in.
     */
    public static void removeProductViewHistory(HttpServletRequest request, HttpServletResponse response) {
        try {
            CookieService.removeCookie(request, response, "product_viewhistorys");
            String userId = LoginSessionUtils.getFrontendLoginUserId(request);
            if (StringUtils.isNotBlank(userId)) {
                IsoneProductEngine.productViewHistoryService.deleteViewHistoryProduct(userId);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads ids from the first min(number, stored length, VIEW_HISTORY_MAX) entries, which are the
     * newest because writes prepend. For example, 25 stored entries with number 16 give 16 ids,
     * and 10 stored entries give 10. Missing history or a missing array gives an empty list.
     */
    private static List<String> getPigeonProductIds(String userId, int number) throws Exception{
        List<String> ids = new ArrayList<String>();

        JSONObject jViewHistory = IsoneProductEngine.productViewHistoryService.getViewHistoryProduct(userId);
        if (jViewHistory!=null) {
            JSONArray jViewProducts = jViewHistory.optJSONArray("viewProducts");
            if (jViewProducts!=null) {
                int maxView = jViewProducts.length();
                if (maxView>VIEW_HISTORY_MAX) maxView=VIEW_HISTORY_MAX;
                if (number>maxView) number=maxView;

                for (int i=0; i<number; i++) {
                    JSONObject jView = jViewProducts.optJSONObject(i);
                    ids.add(jView.optString("id"));
                }
            }
        }

        return ids;
    }

    /**
     * Copies the anonymous cookie history into stored history for userId, then removes the cookie.
     * When no stored history exists, each non-blank "id,time" cookie entry becomes an {id, time}
     * object, kept in cookie order.
     */
    private static void checkAndUpdateViewHistory(HttpServletRequest request, HttpServletResponse response, String userId) throws Exception{

        String cookieName = "product_viewhistorys";
        String value = CookieService.getCookieValueByName(request, cookieName);
        if (StringUtils.isNotBlank(value)) {
            JSONArray jNewViewProducts = new JSONArray();

            JSONObject jViewHistory = IsoneProductEngine.productViewHistoryService.getViewHistoryProduct(userId);
            if (jViewHistory==null) {
                jViewHistory = new JSONObject();
                String[] objIds = value.split("[|]");
                String currentTime = String.valueOf(System.currentTimeMillis());
                for (String objId : objIds) {
                    if (StringUtils.isBlank(objId)) continue;

                    JSONObject jView = new JSONObject();
                    String[] pid = objId.split("[,]");
                    jView.put("id", pid[0]);
                    // An entry with no time part gets the time of this call, which all such
                    // entries share.
                    if (pid.length == 2) {
                        jView.put("time", pid[1]);
                    }
                    else {
                        jView.put("time", currentTime);
                    }
                    jNewViewProducts.put(jView);
                }
            }
            else {
                JSONArray jViewProducts = jViewHistory.optJSONArray("viewProducts");
                if (jViewProducts!=null) {
                    for (int i=0; i<jViewProducts.length(); i++) {
                        JSONObject jView = jViewProducts.optJSONObject(i);
                    }
                }
            }

            jViewHistory.put("viewProducts", jNewViewProducts);
            IsoneProductEngine.productViewHistoryService.saveViewHistoryProduct(userId, jViewHistory);

            CookieService.removeCookie(request, response, "product_viewhistorys");
        }
    }

    /**
     * Splits the cookie into ids in cookie order (newest first), dropping the time parts and
     * skipping blank segments; for example, "B,300|A,100" gives [B, A].
     */
    private static List<String> getCookieProductIds(HttpServletRequest request, int number) throws Exception{
        List<String> ids = new ArrayList<String>();

        String cookieName = "product_viewhistorys";
        String value = CookieService.getCookieValueByName(request, cookieName);

        if (StringUtils.isNotBlank(value)) {
            String[] objIds = value.split("[|]");
            for (String objId : objIds) {
                if (StringUtils.isBlank(objId)) continue;

                String[] pid = objId.split("[,]");
                ids.add(pid[0]);
            }
        }

        return ids;
    }

    /**
     * Puts a fresh {id, time-now} entry first, then copies the old entries, dropping any earlier
     * entry with the same id so each product appears once. Example: old [A, B, C] plus a view of B
     * gives [B(now), A, C]. The rebuilt array replaces "viewProducts" on the passed object; saving
     * it is left to the caller.
     */
    private static void addViewProduct(JSONObject jViewHistory, String productId) throws Exception {

        JSONArray jViewProducts = jViewHistory.optJSONArray("viewProducts");
        if (jViewProducts==null) jViewProducts = new JSONArray();

        JSONArray jNewViewProducts = new JSONArray();
        JSONObject jLatestView = new JSONObject();
        jLatestView.put("id", productId);
        jLatestView.put("time", String.valueOf(System.currentTimeMillis()));
        jNewViewProducts.put(jLatestView);

        for (int i=0; i<jViewProducts.length(); i++) {
            JSONObject jView = jViewProducts.optJSONObject(i);
            if (jView.optString("id").equals(productId)) continue;

            jNewViewProducts.put(jView);
            if (i>=VIEW_HISTORY_MAX) break;
        }

        jViewHistory.put("viewProducts", jNewViewProducts);
    }

    /**
     * Builds the new cookie value: objId with the current time first, then the old "id,time"
     * entries in order, minus any with the same id. Example: "A,100|B,200" and a view of B at time
     * 300 give "B,300|A,100". Old entries with no time part get the current time.
     */
    private static String putString(String s, String objId) throws Exception{
        if (!StringUtils.isBlank(s)) {
            long currentTime = System.currentTimeMillis();
            StringBuilder result = new StringBuilder(objId + "," + currentTime);
            String[] objIds = s.split("[|]");
            int size = objIds.length;
            for (int i=0; i<size; i++) {
                String[] pid = objIds[i].split("[,]");
                if (objId.equals(pid[0])) continue;

                String s1 = pid[0];
                if (pid.length == 2) {
                    s1 += ("," + pid[1]);
                }
                else {
                    s1 += ("," + currentTime);
                }

                result.append("|")
                        .append(s1);

                if (i>=VIEW_HISTORY_MAX) break;
            }
            s = result.toString();
        }
        else {
            s += (objId + "," + System.currentTimeMillis());
        }

        return s;
    }
}
