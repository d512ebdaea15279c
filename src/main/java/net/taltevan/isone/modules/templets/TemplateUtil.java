/*
 * Stores per-merchant style overrides for a template layout as one JSON document under a composite
 * key in the pigeon flex object store, and reads them back. Each style key maps to an object
 * holding a simple and a professed value. The add methods read the stored document, set one of the
 * two fields and write the whole document back. getStyleValue prefers the professed value over the
 * simple one. getChannelChildren loads the JSON of the first entries of a column's sorted channel
 * list.
 */
package net.taltevan.isone.modules.templets;

import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 模板相关的数据操作方法
 */
@Deprecated
public class TemplateUtil {

    /**
     * Field name, under each style key, for the value written by addSimpleStyle; getStyleValue
     * falls back to it.
     */
    public static String STYLE_SIMPLE = "simple";       //简单的样式格式

    /**
     * Field name for the value written by addProfessedStyle; getStyleValue returns it whenever it
     * is not blank.
     */
    public static String STYLE_PROFESSED = "professed";     //处理过的样式格式

    /**
     * 获得自定义风格ID
     *
     * @param merchantId 商戶ID
     * @param templateId 模板ID
     * @param layoutId   板块ID
     * @param styleId    样式ID
     * @return
     * @throws Exception
     */
    public static String getTemplateCustomStyleId(String merchantId, String templateId, String layoutId, String styleId) throws Exception {
        // Example: merchant m1, template t2, layout l3, style s4 give "m1_t2_l3_s4_TemplateStyle".
        // A null part becomes the text "null" through string concatenation.
        String id = merchantId + "_" + templateId + "_" + layoutId + "_" + styleId + "_TemplateStyle";
        return id;
    }

    /**
     * 将模板样式风格的自定义数据存储起来
     *
     * @param merchantId           商戶ID
     * @param templateId           模板ID
     * @param layoutId             板块ID
     * @param styleId              样式ID
     * @param jTemplateCustomStyle 模板自定义风格
     */
    private static void saveTemplateCustomStyle(String merchantId, String templateId, String layoutId, String styleId, JSONObject jTemplateCustomStyle) throws Exception {
        String id = getTemplateCustomStyleId(merchantId, templateId, layoutId, styleId);
        // Replaces the whole stored document, so callers must pass the full merged object, not
        // just the changed style.
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(id, jTemplateCustomStyle.toString());
    }

    /**
     * 获得模板样式风格
     *
     * @param merchantId 商戶ID
     * @param templateId 模板ID
     * @param layoutId   板块ID
     * @param styleId    样式ID
     * @return
     */
    public static JSONObject getTemplateCustomStyle(String merchantId, String templateId, String layoutId, String styleId) {
        try {
            String id = getTemplateCustomStyleId(merchantId, templateId, layoutId, styleId);
            String s = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(id);
            // A blank or missing stored string means no overrides and gives null, not an empty
            // object.
            if (!StringUtils.isNotBlank(s)) {
                return null;
            }

            return new JSONObject(s);
        } catch (Exception e) {
            // Lookup and parse errors are printed and end in a null result, the same as when no
            // data is stored.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Same lookup as getTemplateCustomStyle, but exceptions propagate, so the add methods stop
     * without saving when the stored text is not valid JSON.
     */
    private static JSONObject readTemplateCustomStyle(String merchantId, String templateId, String layoutId, String styleId) throws Exception {
        String id = getTemplateCustomStyleId(merchantId, templateId, layoutId, styleId);
        String s = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(id);
        if (!StringUtils.isNotBlank(s)) {
            return null;
        }
        return new JSONObject(s);
    }

    /**
     * 增加简单的样式格式
     *
     * @param merchantId 商戶ID
     * @param templateId 模板ID
     * @param layoutId   板块ID
     * @param styleId    样式ID
     * @param key        样式类型
     * @param value      样式值
     */
    public static boolean addSimpleStyle(String merchantId, String templateId, String layoutId, String styleId, String key, String value) {
        try {
            JSONObject jCustomStyle = readTemplateCustomStyle(merchantId, templateId, layoutId, styleId);
            // getStyle runs before a null document is replaced; it returns null for a null
            // document, which leads into the branch that creates a new style.
            JSONObject jStyle = getStyle(jCustomStyle, key);
            if (jCustomStyle == null) {
                jCustomStyle = new JSONObject();
            }

            if (jStyle == null) {
                jStyle = new JSONObject();
                // put stores the reference, so the value set on jStyle below still ends up in the
                // saved document.
                jCustomStyle.put(key, jStyle);
            }
            // Only the simple field is replaced; an existing professed value under the same key is
            // kept and still wins in getStyleValue.
            jStyle.put(STYLE_SIMPLE, value);

            //存储样式
            saveTemplateCustomStyle(merchantId, templateId, layoutId, styleId, jCustomStyle);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 增加处理过的样式风格
     *
     * @param merchantId 商戶ID
     * @param templateId 模板ID
     * @param layoutId   板块ID
     * @param styleId    样式ID
     * @param key        样式类型
     * @param value      样式值
     */
    public static boolean addProfessedStyle(String merchantId, String templateId, String layoutId, String styleId, String key, String value) {
        try {
            JSONObject jCustomStyle = readTemplateCustomStyle(merchantId, templateId, layoutId, styleId);
            JSONObject jStyle = getStyle(jCustomStyle, key);
            if (jCustomStyle == null) {
                jCustomStyle = new JSONObject();
            }

            if (jStyle == null) {
                jStyle = new JSONObject();
                jCustomStyle.put(key, jStyle);
            }
            // Mirrors addSimpleStyle but sets the professed field, leaving any simple value in
            // place.
            jStyle.put(STYLE_PROFESSED, value);

            //存储样式
            saveTemplateCustomStyle(merchantId, templateId, layoutId, styleId, jCustomStyle);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 获得Style
     *
     * @param customStyle
     * @param key
     * @return
     */
    public static JSONObject getStyle(JSONObject customStyle, String key) {
        if (customStyle == null) {
            return null;
        }
        // optJSONObject gives null when the key is absent or its value is not a JSON object.
        return customStyle.optJSONObject(key);
    }

    /**
     * 获得Style值
     *
     * @param customStyle
     * @param key
     * @return
     */
    public static String getStyleValue(JSONObject customStyle, String key) {

        // The empty string, not null, is returned for a missing document or key.
        String value = "";
        try {
            if (customStyle == null) {
                return value;
            }

            JSONObject jStyle = customStyle.optJSONObject(key);
            if (jStyle == null) {
                return value;
            }

            String professedValue = jStyle.optString(STYLE_PROFESSED);
            // Example: {"color":{"professed":" ","simple":"red"}} gives "red", because a blank
            // professed value falls through to simple; if simple is missing too, optString yields
            // "".
            if (StringUtils.isNotBlank(professedValue)) {
                value = professedValue;

            } else {
                String simpleValue = jStyle.optString(STYLE_SIMPLE);
                value = simpleValue;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * 获得某个板块下的子板块
     *
     * @param mid
     * @param parentId
     * @param size
     * @return
     * @throws Exception
     */
    public static List<JSONObject> getChannelChildren(String mid, String parentId, int size) throws Exception {

        // The list is looked up by merchant and parent id through the channel service, while the
        // JSON is loaded through the user service from the same entries.
        ISortList isLists = IsoneModulesEngine.channelService.getList(mid, parentId);

        List<SortListObject> list = isLists.getRange(0, size);

        return IsoneModulesEngine.userService.getListData(list, false);
    }
}
