/*
 * Static helpers that load a channel record from the modules engine's channel service and build
 * web paths to its layout and style files. They also read the product category column id stored in
 * the channel's dynamic attribute attr_200. Each path is contextPath, then a channel directory,
 * then sortFileName and layoutFileName; a style path adds a styles folder and styleFileName.
 * getChannel adds these values to the returned JSONObject in place. The single-path getters
 * compute one value each and always use sort/ followed by parentId as the channel directory.
 */
package net.taltevan.isone.functions.channel;

import java.util.List;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.dynaattr.DynaAttrUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class ChannelFunction {

    /**
     * Returns null for a blank id, an unknown channel, a channel without parentId, or a parentId
     * that names no column. Otherwise it returns the channel with channelStyle and layoutPath
     * added, plus productColumnId when the attribute exists.
     */
    public static JSONObject getChannel(String contextPath,String merchantId,String channelId) throws Exception {
        if (StringUtils.isNotBlank(channelId)) {
            JSONObject jChannel = IsoneModulesEngine.channelService.getChannel(channelId);
            if (jChannel == null)
                return null;
            String parentId = jChannel.optString("parentId");
            if(StringUtils.isBlank(parentId)){
                return null;
            }
            JSONObject jParent = IsoneBaseEngine.columnService.getColumn(parentId);
            if (jChannel != null && jParent != null) {
                String channelPath = jParent.optString("channelPath");
                // A parent column without its own channelPath falls back to sort/ plus parentId.
                // For example, contextPath /app, parentId 7, sortFileName a, layoutFileName b and
                // styleFileName c.css give channelStyle /app/sort/7/a/b/styles/c.css and
                // layoutPath /app/sort/7/a/b.
                if(StringUtils.isBlank(channelPath)){
                    channelPath = "sort/"+jChannel.getString("parentId");
                }

                StringBuffer path = new StringBuffer();
                path.append(contextPath+"/" + channelPath + "/");
                path.append(jChannel.optString("sortFileName") + "/" + jChannel.optString("layoutFileName") + "/styles/");
                path.append(jChannel.optString("styleFileName"));
                jChannel.put("channelStyle", path.toString());
                path = new StringBuffer();
                path.append(contextPath+"/" +channelPath + "/");
                path.append(jChannel.optString("sortFileName") + "/" + jChannel.optString("layoutFileName"));
                jChannel.put("layoutPath", path.toString());
                /*处理商品分类*/
                JSONObject jDynaAttrs =jChannel.optJSONObject("DynaAttrs");
                if(jDynaAttrs!=null){
                    // attr_200 holds the product category column id, and
                    // getChannelProductCategoryColumnId reads the same attribute.
                    JSONObject jAttr = DynaAttrUtil.getAttrValue(jDynaAttrs,"attr_200");
                    if(jAttr!=null){
                        jChannel.put("productColumnId",jAttr.optString("value"));
                    }
                }
                return jChannel;
            }
        }

        return null;
    }

    /**
     * 用频道ID获取频道样式路径
     *
     * @param channelId
     * @return
     * @throws Exception
     */
    public static String getChannelStylePath(String contextPath,String merchantId,String channelId) throws Exception {
        if (StringUtils.isBlank(channelId)) {
            return null;
        }
        JSONObject jChannel = IsoneModulesEngine.channelService.getChannel(channelId);
        if (jChannel == null) {
            return null;
        }
        StringBuffer stylePath = new StringBuffer();
        // getString is used here, so a channel without parentId raises a JSONException instead of
        // returning null.
        stylePath.append(contextPath+"/sort/" + jChannel.getString("parentId") + "/");
        stylePath.append(jChannel.optString("sortFileName") + "/" + jChannel.optString("layoutFileName") + "/styles/");
        stylePath.append(jChannel.optString("styleFileName"));
        return stylePath.toString();
    }

    public static String getChannelLayoutPath(String contextPath,String merchantId,String channelId) throws Exception {
        if (StringUtils.isBlank(channelId)) {
            return null;
        }
        JSONObject jChannel = IsoneModulesEngine.channelService.getChannel(channelId);
        if (jChannel == null) {
            return null;
        }
        StringBuffer layoutPath = new StringBuffer();
        layoutPath.append(contextPath+"/sort/" + jChannel.getString("parentId") + "/");
        layoutPath.append(jChannel.optString("sortFileName") + "/" + jChannel.optString("layoutFileName"));
        return layoutPath.toString();
    }

    /**
     * Loads the children of parentId only when no list is passed, scoped to the merchant when
     * merchantId is non-empty. It returns the id of the first column whose innername matches
     * exactly, or null when none match or the list is empty.
     */
    public static String getColumnIdByParentIdAndInnerName(String parentId,String innername,String merchantId,List<JSONObject> columnList) throws  Exception{
        if(columnList == null){
            if (StringUtils.isEmpty(merchantId)) {
                columnList = IsoneBaseEngine.columnService.getAllColumnChildren(parentId);
            } else
                columnList = IsoneBaseEngine.columnService.getAllColumnChildren(merchantId, parentId);
        }
        if (columnList != null && columnList.size() > 0) {
            for(JSONObject jColumn : columnList){
                String inner = jColumn.optString("innername");
                if(innername.equals(inner)){
                    return jColumn.optString("id");
                }
            }
        }
        return null;
    }

    /**
     * Returns null for a blank id, an unknown channel, or a channel without DynaAttrs or attr_200.
     * Otherwise it returns the attribute's value, which may be empty.
     */
    public static String getChannelProductCategoryColumnId(String channelId) throws Exception{
        if(StringUtils.isBlank(channelId)){
            return null;
        }
        String attrValue = null;
        JSONObject jChannel = IsoneModulesEngine.channelService.getChannel(channelId);
        if(jChannel!=null){
            JSONObject jDynaAttrs =jChannel.optJSONObject("DynaAttrs");
            if(jDynaAttrs!=null){
                JSONObject jAttr = DynaAttrUtil.getAttrValue(jDynaAttrs,"attr_200");
                if(jAttr!=null){
                    attrValue = jAttr.optString("value");
                }
            }
        }
        return attrValue;
    }
}
