/*
 * Edits and orders the list of included products kept inside a free group part JSON object.
 * addIncludeProducts feeds each element of an array to addIncludeProduct. addIncludeProduct copies
 * a fixed set of fields into a new entry unless the same product id and sku id pair is already
 * present, creating the list when the part has none. The sortIncludeProducts overloads share one
 * private comparator that orders entries by their numeric pos value. One overload returns a new
 * sorted array; the other writes the sorted array back into the part.
 */
package net.taltevan.isone.modules.freegroup.tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FreeGroupPartUtil {

    /**
     * A null part, a null array or an empty array does nothing.
     */
    public static void addIncludeProducts(JSONObject jPart, JSONArray jSmallProducts) throws Exception {
        if (jPart == null || jSmallProducts == null || jSmallProducts.length() == 0)
            return;
        for (int i = 0; i < jSmallProducts.length(); i++) {
            addIncludeProduct(jPart, jSmallProducts.optJSONObject(i));
        }
    }

    /**
     * jSmallProduct must not be null, since optString is called on it directly; addIncludeProducts
     * passes optJSONObject results, which are null for elements that are not objects.
     */
    public static void addIncludeProduct(JSONObject jPart, JSONObject jSmallProduct) throws Exception {
        if (jPart == null)
            return;

        String productId = jSmallProduct.optString(FreeGroupPartValueUtil.Keys.PRODUCT_ID_KEY);
        String skuId = jSmallProduct.optString(FreeGroupPartValueUtil.Keys.SKUID_KEY);

        // The duplicate check compares both productId and skuId, so the same product with a
        // different sku is still added.
        if (isExistProduct(jPart, productId, skuId))
            return;

        JSONArray jIncludeProducts = FreeGroupPartValueUtil.getIncludeProducts(jPart);

        // A part without an includeProducts array gets a fresh one before the first entry is
        // appended.
        if (jIncludeProducts == null) {
            jIncludeProducts = new JSONArray();
            FreeGroupPartValueUtil.setIncludeProducts(jPart, jIncludeProducts);
        }

        JSONObject jProduct = new JSONObject();
        jProduct.put(FreeGroupPartValueUtil.Keys.PRODUCT_ID_KEY, productId);
        // pos is copied as a string. The sort reads it back with optInt, so "2" sorts as 2.
        jProduct.put(FreeGroupPartValueUtil.Keys.PRODUCT_NAME_KEY, jSmallProduct.optString(FreeGroupPartValueUtil.Keys.PRODUCT_NAME_KEY));
        jProduct.put(FreeGroupPartValueUtil.Keys.PRODUCT_POS_KEY, jSmallProduct.optString(FreeGroupPartValueUtil.Keys.PRODUCT_POS_KEY));

        jProduct.put(FreeGroupPartValueUtil.Keys.SKUID_KEY, jSmallProduct.optString(FreeGroupPartValueUtil.Keys.SKUID_KEY));
        jProduct.put(FreeGroupPartValueUtil.Keys.REALSKUID_KEY, jSmallProduct.optString(FreeGroupPartValueUtil.Keys.REALSKUID_KEY));

        jIncludeProducts.put(jProduct);

    }

    /**
     * Matches only when both the id and the skuId strings are equal. A null part, or a part
     * without the array, returns false.
     */
    public static boolean isExistProduct(JSONObject jPart, String productId, String skuId)
            throws Exception {
        if (jPart != null) {
            JSONArray jIncludeProducts = FreeGroupPartValueUtil.getIncludeProducts(jPart);
            if (jIncludeProducts != null) {
                for (int i = 0; i < jIncludeProducts.length(); i++) {
                    JSONObject jProduct = jIncludeProducts.optJSONObject(i);
                    if (jProduct.optString(FreeGroupPartValueUtil.Keys.PRODUCT_ID_KEY).equals(productId) && jProduct.optString(
                            FreeGroupPartValueUtil.Keys.SKUID_KEY).equals(
                            skuId))
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Leaves the input array in place and returns a new array in sorted order; null comes back as
     * null.
     */
    public static JSONArray sortIncludeProducts(JSONArray jIncludeProducts) throws Exception {
        if (jIncludeProducts == null)
            return jIncludeProducts;

        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < jIncludeProducts.length(); i++) {
            list.add(jIncludeProducts.optJSONObject(i));
        }
        sortIncludeProducts(list);

        JSONArray result = new JSONArray();
        for (JSONObject jProduct : list) {
            result.put(jProduct);
        }
        return result;
    }

    /**
     * Replaces the part's includeProducts with a newly built sorted array. A null part, or a part
     * with no array, is left unchanged.
     */
    public static void sortIncludeProducts(JSONObject jPart) throws Exception {
        if (jPart == null)
            return;
        JSONArray jIncludeProducts = FreeGroupPartValueUtil.getIncludeProducts(jPart);
        if (jIncludeProducts == null)
            return;

        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < jIncludeProducts.length(); i++) {
            list.add(jIncludeProducts.optJSONObject(i));
        }
        sortIncludeProducts(list);

        JSONArray result = new JSONArray();
        for (JSONObject jProduct : list) {
            result.put(jProduct);
        }
        FreeGroupPartValueUtil.setIncludeProducts(jPart, result);
    }


    /**
     * A missing or non-numeric pos reads as 0. Collections.sort is stable, so entries with equal
     * pos keep their relative order. For example, pos values "3", "1", "1" become 1, 1, 3.
     */
    private static void sortIncludeProducts(List<JSONObject> products) throws Exception {
        Collections.sort(products, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                int p1 = o1.optInt(FreeGroupPartValueUtil.Keys.PRODUCT_POS_KEY);
                int p2 = o2.optInt(FreeGroupPartValueUtil.Keys.PRODUCT_POS_KEY);

                return p1 - p2;
            }
        });
    }

}
