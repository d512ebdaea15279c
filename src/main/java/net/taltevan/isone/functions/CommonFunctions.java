/*
 * Static helpers that turn JSON file values into sized image paths. Most methods walk an object's
 * "DynaAttrs" map to the entry named by attrId, sometimes go on into its "value" array and one
 * element, and pass the JSON they reach to ImageRelatedFileUtil with a related type, a size and a
 * fallback path. Overloads that take no type pass "1". When a level is missing, the method returns
 * the caller's default path or an empty list. getRelatedUrl instead asks the engine's file
 * service, using a file id.
 */
package net.taltevan.isone.functions;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.filemanagement.ImageRelatedFileUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonFunctions {
    /**
     * Shorthand for the typed lookup with related type "1"; each overload below that omits the
     * type uses the same default.
     */
    public static String getRelatedSizeImage(JSONObject origFileValue, String size, String defaultPath) throws Exception {
        String relatedType = "1";
        return getRelatedSizeImageByType(origFileValue, relatedType, size, defaultPath);
    }

    public static String getRelatedSizeImageByType(JSONObject origFileValue, String relatedType, String size, String defaultPath) throws Exception {
        return ImageRelatedFileUtil.getRelatedSizeImageFullPathByType(origFileValue, relatedType, size, defaultPath);
    }

    /**
     * Treats the given object itself as the file value instead of looking it up under DynaAttrs.
     * Null returns the default unchanged; otherwise the util's result is returned, and the util
     * also gets the default as its fallback.
     */
    public static String getPicListSizeImage4ValueArray(JSONObject jValueArray, String relatedType, String size, String defaultPath) throws Exception {
        if (jValueArray == null) {
            return defaultPath;
        }
        defaultPath = getRelatedSizeImageByType(jValueArray, relatedType, size, defaultPath);

        return defaultPath;
    }

    public static String getPicListSizeImage(JSONObject jObject, String attrId, String size, String defaultPath, int number) throws Exception {
        String relatedType = "1";
        return getPicListSizeImageByType(jObject, attrId, relatedType, size, defaultPath, number);
    }

    /**
     * Walks jObject.DynaAttrs[attrId].value[number], where number is a zero-based index.
     * optJSONObject gives null when the index is out of range or the element is not an object, so
     * asking for number 3 on a two-picture list returns defaultPath.
     */
    public static String getPicListSizeImageByType(JSONObject jObject, String attrId, String relatedType, String size, String defaultPath, int number) throws Exception {
        if (jObject == null) {
            return defaultPath;
        }
        JSONObject attrList = jObject.optJSONObject("DynaAttrs");
        if (attrList == null) {
            return defaultPath;
        }
        JSONObject attrValue = attrList.optJSONObject(attrId);
        if (attrValue != null) {
            JSONArray picList = attrValue.optJSONArray("value");
            if (picList != null) {
                JSONObject jPic = picList.optJSONObject(number);
                if (jPic != null) {
                    defaultPath = getRelatedSizeImageByType(jPic, relatedType, size, defaultPath);
                }
            }
        }
        return defaultPath;
    }

    public static String getPicSizeImage(JSONObject jObject, String attrId, String size, String defaultPath) throws Exception {
        String relatedType = "1";
        return getPicSizeImageByType(jObject, attrId, relatedType, size, defaultPath);
    }

    /**
     * Unlike the list variant, this passes the attribute object itself to the util, not its
     * "value" array or an element of it.
     */
    public static String getPicSizeImageByType(JSONObject jObject, String attrId, String relatedType, String size, String defaultPath) throws Exception {
        if (jObject == null) {
            return defaultPath;
        }
        JSONObject attrList = jObject.optJSONObject("DynaAttrs");
        if (attrList == null) {
            return defaultPath;
        }
        JSONObject attrValue = attrList.optJSONObject(attrId);
        if (attrValue != null) {
            defaultPath = getRelatedSizeImageByType(attrValue, relatedType, size, defaultPath);
        }
        return defaultPath;
    }

    public static List<String> getPicListSizeImages(JSONArray fileValues, String size, String defaultPath) {
        String relatedType = "1";
        return getPicListSizeImagesByType(fileValues, relatedType, size, defaultPath);
    }

    public static List<String> getPicListSizeImagesByType(JSONArray fileValues, String relatedType, String size, String defaultPath) {
        return ImageRelatedFileUtil.getAllRelatedSizeImageFullPathByType(fileValues, relatedType, size, defaultPath);
    }

    /**
     * Does the same DynaAttrs[attrId].value walk as getPicListSizeImageByType, but resolves every
     * element with related type "1". Each missing level returns a new empty Vector, never null.
     */
    public static List<String> getPicListSizeImages(JSONObject jObject, String attrId, String size, String defaultPath) throws Exception {
        if (jObject == null) {
            return new Vector();
        }
        JSONObject attrList = jObject.optJSONObject("DynaAttrs");
        if (attrList == null) {
            return new Vector();
        }
        JSONObject attrValue = attrList.optJSONObject(attrId);
        if (attrValue != null) {
            JSONArray picList = attrValue.optJSONArray("value");
            if (picList != null) {
                return CommonFunctions.getPicListSizeImages(picList, size, defaultPath);
            }
        }
        return new Vector();
    }

    public static List<List> getAllRelatedSizeImageFullPaths(JSONArray fileValues, String sizeSpecs, String defaultPathsSpecs) {
        String relatedType = "1";
        return getAllRelatedSizeImageFullPathsByType(fileValues, relatedType, sizeSpecs, defaultPathsSpecs);
    }

    // sizeSpecs and defaultPathsSpecs are comma-separated lists
    public static List<List> getAllRelatedSizeImageFullPathsByType(JSONArray fileValues, String relatedType, String sizeSpecs, String defaultPathsSpecs) {
        // String.split drops trailing empty strings, so "s,m," gives two sizes; sizes and default
        // paths go to the util as separate arrays.
        String[] sizes = sizeSpecs.split(",");
        String[] defaultPaths = defaultPathsSpecs.split(",");
        return ImageRelatedFileUtil.getAllRelatedSizeImageFullPaths(fileValues, relatedType, sizes, defaultPaths);
    }

    public static List<JSONObject> getBatchPicSizeImage(List<JSONObject> objects, String attrId, String size, String defaultPath) {
        return ImageRelatedFileUtil.getBatchRelatedSizeImageFullPath(objects, attrId, size, defaultPath);
    }

    /**
     * Unlike the methods above, this starts from a file id and goes through the engine's file
     * service, not from a JSON file value.
     */
    public static String getRelatedUrl(String pigeonFiledId, String size, String defaultPath) throws Exception {
        return IsoneBaseEngine.fileService.getRelatedUrl(pigeonFiledId, size, defaultPath);
    }
}
