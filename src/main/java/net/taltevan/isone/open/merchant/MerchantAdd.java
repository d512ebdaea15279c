/*
 * Creates a merchant through the open API, with an optional step that turns attributes given by
 * name into the id-keyed dynaAttrs form. exec admits only the head_merchant app and passes a fixed
 * config. addMerchant fills defaults for the creating user and config, runs the name conversion
 * when dynaAttrMode is "attr_name", and hands everything to MerchantAddUtil.addMerchant. The
 * conversion edits the request object in place, so it must run before that final call.
 */
package net.taltevan.isone.open.merchant;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.dynaattr.DynaAttrUtil;
import net.taltevan.isone.modules.merchant.tools.MerchantAddUtil;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MerchantAdd implements IOpenService {
    /**
     * The config built here has no dynaAttrMode, so requests arriving through exec skip the
     * attribute-name conversion.
     */
    @Override
    public JSONObject exec(JSONObject jParamInfo) throws Exception {
        String appMerchantId = jParamInfo.optString("appMerchantId");

        if (!appMerchantId.equals("head_merchant")) {
            return MessageHelper.getMessage("100", "当前应用无此API接口权限");
        }

        //设置商家添加时的配置项目
        JSONObject jConfig = new JSONObject();
        jConfig.put("imageMode", "url");
        jConfig.put("isDoCheckin", true);

        return addMerchant(jParamInfo,jConfig);
    }

    /**
     * A blank creator becomes "u_sys", and a null config gets the same imageMode and isDoCheckin
     * values that exec sets.
     */
    public static JSONObject addMerchant(JSONObject jParamInfo,JSONObject jConfig) throws Exception{

        String createUserId = jParamInfo.optString("createUserId");

        if(StringUtils.isBlank(createUserId)){
            createUserId = "u_sys";
        }

        if(jConfig == null){
            jConfig = new JSONObject();
            jConfig.put("imageMode", "url");
            jConfig.put("isDoCheckin", true);
        }

        //动态属性设置方式
        String dynaAttrMode = jConfig.optString("dynaAttrMode");

        if(dynaAttrMode.equals("attr_name") == true){
           try {
               changeDynaAttributesName(jParamInfo);
           } catch (Exception e) {
               e.printStackTrace();
               // A conversion error, such as an unknown attribute name or a non-numeric decimal
               // value, is returned as code 199 with the exception's message instead of
               // propagating.
               return MessageHelper.getMessage("199", e.getMessage());
           }
        }

        return  MerchantAddUtil.addMerchant(jParamInfo,createUserId,jConfig);
    }

    /**
     * 将商品属性名称及值转为的属性名称及值的形式，dynaAttrs字段值使用的属性ID及属性值ID
     */
    private static void changeDynaAttributesName(JSONObject jMerchantInfo)throws Exception{

        //获取动态属性请求字符串
        String tempAttributes = jMerchantInfo.optString("attributes_name");

        // Blank attributes_name, blank mainColumnId or a missing template returns without touching
        // dynaAttrs, so any dynaAttrs already in the request are kept.
        if(StringUtils.isBlank(tempAttributes)){
            return;
        }
        JSONObject jDynaAttr = new JSONObject();
        // Input looks like "Color:Red,Blue|Weight:2.5": pairs split on "|", then each pair on its
        // first ":" only, so a value may itself contain colons.
        String[] attributes = tempAttributes.split("[|]");
        // Attribute names are resolved against the template of the merchant's main column, read
        // from the same request.
        String columnId = jMerchantInfo.optString("mainColumnId");
        if(StringUtils.isBlank(columnId)){
            return;
        }
        JSONObject jAttrTemplate = DynaAttrUtil.getCompleteAttrTemplateByColumnId(columnId);
        if(jAttrTemplate == null){
            return;
        }

        for(int i=0;i< attributes.length;i++){
            String tempAttr = attributes[i];
            String[] attr = tempAttr.split(":", 2);
            String attrName = attr[0];
            String attrValue = attr[1];
            JSONObject jCompleteAttr = DynaAttrUtil.getAttrByAttrName(jAttrTemplate,attrName,"0");
            if(jCompleteAttr==null){
                throw new Exception("参数attributes_name中的属性名称为【"+attrName+"】在商品分类中不存在，请检查后再试");
            }
            JSONObject jCheckResult = checkStandardValueName(jCompleteAttr,attrName,attrValue);
            if(jCheckResult.optString("code").equals("0") == false){
                throw new Exception(jCheckResult.optString("msg"));
            }
            JSONObject jValue = jCheckResult.optJSONObject("value");
            // Keyed by attribute id; if two pairs resolve to the same attribute, the later one
            // replaces the earlier.
            jDynaAttr.put(jCompleteAttr.optString("id"),jValue);
        }
        // The whole dynaAttrs value is replaced only after every pair has passed, since any
        // failure above throws before this point.
        jMerchantInfo.put("dynaAttrs", jDynaAttr);
    }

    /**
     * Returns code "0" with a value object, or code "100" with a message naming the unmatched
     * value names.
     */
    private static JSONObject checkStandardValueName(JSONObject jCompleteAttr,String attrName,String attrValue)throws Exception{

        JSONObject jResult = new JSONObject();
        String attrType = jCompleteAttr.optString("type");
        JSONObject inheritedConfig = jCompleteAttr.optJSONObject("inheritedConfig");
        JSONArray standardValues = jCompleteAttr.optJSONArray("standardValues");
        // Without standard values the text is stored directly: decimals parsed with
        // Double.parseDouble, pictures as the file id with its full path and 100X100 preview URL,
        // anything else unchanged.
        if(standardValues==null || standardValues.length()==0){
            JSONObject jValue = new JSONObject();
            if (attrType.equals("attrtype_decimal")) {
                jValue.put("value", Double.parseDouble(attrValue));
            }else if(attrType.equals("attrtype_pic")){
                String fullPath = IsoneBaseEngine.fileService.getFullPath(attrValue);
                String relPath = IsoneBaseEngine.fileService.getRelatedUrl(attrValue,"100X100");
                jValue.put("fileId", attrValue);
                jValue.put("value", fullPath);
                jValue.put("previewValue", relPath);
            }else{
                jValue.put("value", attrValue);
            }
            jResult.put("code","0");
            jResult.put("value", jValue);
            return jResult;
        }

        String notExistValueNames = "";
        String valueIds = "";
        boolean isSingleSelection = false;
        if(inheritedConfig!=null&&inheritedConfig.optBoolean("singleSelection")==true) {
            isSingleSelection = true;
        }
        // Each comma-separated name must equal a standard value's name exactly, case and spaces
        // included, and the first match's id is collected. With standards s1 "Red" and s2 "Blue",
        // "Red,Blue" gives "s1,s2", while "Red,Green" fails listing "Green".
        String[] valueNames = attrValue.split(",");
        for (int k = 0; k < valueNames.length; k++) {
            boolean isExist = false;
            String valueName = valueNames[k];
            for (int i = 0; i < standardValues.length(); i++) {
                JSONObject jValue = standardValues.optJSONObject(i);
                String id = jValue.optString("id");
                String name = jValue.optString("name");
                if (valueName.equals(name) == false) {
                    continue;
                }
                if (valueIds.length() == 0) {
                    valueIds = id;
                } else {
                    valueIds += "," + id;
                }
                //标准值存在
                isExist = true;
                break;
            }
            if(isExist == false){
                //标准值不存在
                if(notExistValueNames.length() == 0){
                    notExistValueNames = valueName;
                }else{
                    notExistValueNames += ","+valueName;
                }
            }
        }

        if(notExistValueNames.length() == 0){

            //所有的标准值都存在
            JSONObject jValue = new JSONObject();
            // Single-selection attributes store the ids under valueId, others under valueIds; both
            // hold the same comma-joined string.
            if(isSingleSelection){
                jValue.put("valueId", valueIds);
            }else{
                jValue.put("valueIds", valueIds);
            }

            jResult.put("code","0");
            jResult.put("value", jValue);

        } else {
            jResult.put("code","100");
            jResult.put("msg", "参数attributes_name中的属性名称为【" + attrName + "】的标准值【" + notExistValueNames + "】在属性中未配置，请检查后再试");
        }

        return jResult;
    }

}
