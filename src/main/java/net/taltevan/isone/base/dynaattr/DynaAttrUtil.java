/*
 * Builds and queries dynamic-attribute templates held as JSON trees of groups, attributes and
 * standard values. getCompleteAttrTemplate assembles a template from stored content plus service
 * lookups and caches the result for one hour under the template id with a "_cache1" suffix. The
 * other helpers walk that groups/attrs tree to pick inventory (sales), important or same-style
 * attributes, or to find an attribute or standard value. getProductPropertyAttrs merges a
 * product's custom standard values and per-value overrides into the template attributes.
 * getAttrStringAndFillSku uses those attributes to write value names onto a SKU.
 */
package net.taltevan.isone.base.dynaattr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.product.ProductUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DynaAttrUtil {

    /**
     * Depth-first expansion of the cartesian product of attribute values. For entry i, each
     * comma-separated value id extends the partial combination. The code then either recurses into
     * entry i+1 or, at the last entry, appends the finished combination to attrAndStandardValue.
     */
    private static void recursiveList(int i, JSONObject attrAndStandard, JSONArray attrSvList, JSONArray attrAndStandardValue) throws Exception {
        JSONObject attrSv = attrSvList.getJSONObject(i);
        String attrId = attrSv.optString("attrId");
        String[] valueIds = attrSv.optString("value").split(",");
        for (int j = 0; j < valueIds.length; j++) {
            // The toString/parse round trip gives each branch its own object, so sibling values
            // never overwrite each other's keys.
            JSONObject attrAndStandardCopy = new JSONObject(attrAndStandard.toString());
            attrAndStandardCopy.put(attrId, valueIds[j]);
            if (i + 1 < attrSvList.length()) {
                recursiveList(i + 1, attrAndStandardCopy, attrSvList, attrAndStandardValue);
            } else {
                attrAndStandardValue.put(attrAndStandardCopy);
            }
        }
    }

    /**
     * 获取属性和属性标准值的所有组合形式
     *
     * @param attrSvList
     * @return
     * @throws Exception
     */
    public static JSONArray getAttrAndStandardValueList(JSONArray attrSvList)
            throws Exception {
        // Example: [{attrId:"a",value:"1,2"},{attrId:"b",value:"x"}] gives
        // [{a:"1",b:"x"},{a:"2",b:"x"}]. An empty input gives an empty array. A blank or missing
        // "value" splits into one empty string, so that attribute still contributes one
        // combination with an empty value id.
        JSONArray attrAndStandardValue = new JSONArray();
        if (attrSvList.length() != 0) {
            JSONObject jObj = attrSvList.getJSONObject(0);
            String attrId = jObj.optString("attrId");
            String[] valueIds = jObj.optString("value").split(",");
            for (int j = 0; j < valueIds.length; j++) {
                JSONObject attrAndStandard = new JSONObject();
                attrAndStandard.put(attrId, valueIds[j]);
                // With a single entry there is nothing to recurse into, so each one-key object is
                // appended directly.
                if (1 < attrSvList.length()) {
                    recursiveList(1, attrAndStandard, attrSvList, attrAndStandardValue);
                } else {
                    attrAndStandardValue.put(attrAndStandard);
                }
            }
        }
        return attrAndStandardValue;
    }

    public static JSONObject getAttrValue(JSONObject jDynaAttrs, String attrId) throws Exception {
        if (jDynaAttrs == null) {
            return null;
        }
        // Returns null for a null map, or when attrId has no JSON object value.
        JSONObject jAttr = jDynaAttrs.optJSONObject(attrId);
        return jAttr;
    }

    private static Object lock = new Object();


    public static JSONObject getCompleteAttrTemplate(String templateId) throws Exception {
        if (StringUtils.isBlank(templateId)) {
            return null;
        }
        JSONObject jtemplate = null;
        //第一级缓存
        jtemplate = CommonTools.getObject(templateId + "_cache1", StaticPigeonEngine.pigeon.getFlexObjectFactory());
        // The cached copy is reused only while less than one hour (3,600,000 ms) has passed since
        // its "_genTime". Example: a copy generated 59 minutes ago is returned as is, while one
        // generated 61 minutes ago falls through to a rebuild.
        if (jtemplate != null) {
            long l = jtemplate.getLong("_genTime");
            if ((System.currentTimeMillis() - l) < 1000 * 60 * 60) {
                return jtemplate;
            }
        }

        // On a cache miss or expiry, the base template is read under the bare template id. Without
        // it nothing is built and null is returned.
        jtemplate = CommonTools.getObject(templateId, StaticPigeonEngine.pigeon.getFlexObjectFactory());
        if (jtemplate == null) {
            return null;
        }

        // Enriches the template in place: each group gets its "attrs" list. Each attribute then
        // gets its inherited standard values and config, both looked up by the (group id,
        // attribute id) pair. The config is stored only when the standard value list is non-null.
        List<JSONObject> groups = IsoneBaseEngine.attrTemplateService.getAttrGroups(templateId);
        if (groups != null) {
            jtemplate.put("groups", groups);
            for (JSONObject jgroup : groups) {
                List<JSONObject> attrs = IsoneBaseEngine.dynaAttrService.getGroupAttrs(jgroup.getString("id"));
                if (attrs != null) {
                    jgroup.put("attrs", attrs);
                    for (JSONObject jattr : attrs) {
                        List<JSONObject> standardvalues = IsoneBaseEngine.standardValueService.getInheritedStandardValues(jgroup.getString("id"), jattr.getString("id"));
                        JSONObject inheritedConfig = IsoneBaseEngine.standardValueService.getInheritedConfig(jgroup.getString("id"), jattr.getString("id"));
                        if (standardvalues != null) {
                            jattr.put("standardValues", standardvalues);
                            jattr.put("inheritedConfig", inheritedConfig);
                        }

                    }
                }
            }
        }
        //加入第一级缓存
        jtemplate.put("_genTime", System.currentTimeMillis());
        // Writes the whole enriched tree back under the "_cache1" key, so calls within the next
        // hour skip every service lookup. reFlushCompleteAttrTemplate clears this entry.
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(templateId + "_cache1", jtemplate.toString());
        return jtemplate;
    }

      /**
       * Resolves the column's template id through the column service and delegates to
       * getCompleteAttrTemplate, so it shares the same one-hour cache.
       */
      public static JSONObject getCompleteAttrTemplateByColumnId(String columnId) throws Exception {
        if (StringUtils.isBlank(columnId)) {
            return  null;
        }
        String templateId = IsoneBaseEngine.columnService.getAttrTemplateId(columnId);
        return getCompleteAttrTemplate(templateId);
       }
       /**
     *
     * @param templateId 属性模板的id
     *
     */

    public static void reFlushCompleteAttrTemplate(String templateId) throws Exception {
        //刷新第一级缓存
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(templateId + "_cache1", null);

    }


    /**
     * 根据商品和属性模板整理某一个sku的属性值
     *
     * @param jProduct   商品
     * @param jAttrsConfigs   属性配置
     * @param jSku  销售属性
     *
     * @throws Exception
     */
    public static String getAttrStringAndFillSku(
                                                  JSONObject jProduct,
                                                  JSONArray jAttrsConfigs,
                                                  JSONObject jSku) throws Exception {

        // When no configs are passed, the product's inventory attributes are computed through
        // getProductPropertyAttrs, which in turn reads the template cache.
        if (jAttrsConfigs == null) {
            jAttrsConfigs = DynaAttrUtil.getProductInventoryPropertyAttrs(jProduct);
        }


        // A SKU without an "attrs" object is left untouched and null is returned.
        JSONObject jAttrs = jSku.optJSONObject("attrs");
        if (jAttrs != null) {
            String attrString = "";
            for (int i = 0; i < jAttrsConfigs.length(); i++) {
                JSONObject jConfig = jAttrsConfigs.getJSONObject(i);
                JSONArray standardValues=(JSONArray)jConfig.opt("standardValues");
                 String attrId=jConfig.optString("id");
                String valueId = jAttrs.optString(attrId);
                // For each configured attribute, the SKU's chosen value id is matched by id
                // against the attribute's standard values. Each match writes the value name onto
                // the SKU under the attribute id and appends the name plus a space to the result,
                // in config order. Example: color and size configs with SKU attrs
                // {color:"sv1",size:"sv9"}, naming "Red" and "L", give "Red L " with a trailing
                // space.
                if (StringUtils.isNotBlank(valueId) && standardValues != null) {
                    for(int j=0;j<standardValues.length();j++){
                    JSONObject jsv = standardValues.optJSONObject(j);
                        if(jsv!=null && StringUtils.equals(valueId,jsv.optString("id"))){
                        jSku.put(attrId, jsv.optString("name"));
                        attrString += jsv.optString("name") + " ";
                    }
                 }

                 }
            }
            // attrString is stored on the SKU as well, even when it stays empty because no value
            // matched.
            jSku.put("attrString", attrString);
            return attrString;
          }
        return null;

    }

     public static JSONArray getProductInventoryPropertyAttrs(JSONObject jProduct) throws Exception {
         // Selects attributes flagged isInventoryProperty.
         return getProductPropertyAttrs(jProduct,"inventory");
    }

     public static JSONArray getProductImportantPropertyAttrs(JSONObject jProduct) throws Exception {
         // Selects attributes flagged important.
         return getProductPropertyAttrs(jProduct,"important");
    }


        /**
        * 获取商品的属性配置，此处的配置会考虑一些产品特殊的配置，比如说开启自定义属性值
        * @param jProduct
        * @return
        * @throws Exception
        */
        private static JSONArray getProductPropertyAttrs(JSONObject jProduct,String propertyType) throws Exception {



            String oriProductColumnId = jProduct.optString("columnId");
            JSONObject dynaAttrs =jProduct.optJSONObject("DynaAttrs");
            String productId=jProduct.optString("objId");
          JSONArray jAttrs = new JSONArray();
          // With no columnId, or no template for the column, the result is an empty array.
          if (StringUtils.isNotBlank(oriProductColumnId)) {
                String templateId = IsoneBaseEngine.columnService.getAttrTemplateId(oriProductColumnId);
                JSONObject jTemplate =getCompleteAttrTemplate(templateId);
                if (jTemplate != null) {
                    JSONArray jGroups = jTemplate.optJSONArray("groups");
                    for (int i = 0; i < jGroups.length(); i++) {
                        JSONObject group = jGroups.optJSONObject(i);
                        if (group != null) {
                            JSONArray attrs = group.optJSONArray("attrs");
                            JSONArray  inventoryPropertyAttrs =null;
                            // Any propertyType other than "important" or "inventory" leaves the
                            // filtered list null, so the group contributes nothing.
                            if(propertyType.equals("important")){
                             inventoryPropertyAttrs = getImportantPropertyAttrs(attrs);
                            }else if(propertyType.equals("inventory")){
                             inventoryPropertyAttrs = getInventoryPropertyAttrs(attrs);
                            }

                            if (inventoryPropertyAttrs != null) {
                                for (int j = 0; j < inventoryPropertyAttrs.length(); j++) {
                                    JSONObject jattr = inventoryPropertyAttrs.optJSONObject(j);
                                    if (jattr != null) {
                                        String attrId = jattr.getString("id");
                                        // The attribute is appended first and then modified in
                                        // place, so the entry in jAttrs carries every later
                                        // change. The same object also stays in the template's
                                        // groups tree.
                                        jAttrs.put(jattr);
                                        JSONObject jconfig = null;
                                        JSONArray slValues = null;
                                        jconfig = jattr.optJSONObject("inheritedConfig");
                                        slValues = jattr.optJSONArray("standardValues");
                                        // productSlValues holds the custom standard values the
                                        // product defines for this attribute. attrValue is the
                                        // product's stored entry for the attribute; it is null
                                        // when the product has no DynaAttrs or no entry for this
                                        // id.
                                        JSONArray productSlValues = ProductUtil.getCustomStandardValues(jProduct, jattr.getString("id"));
                                          JSONObject attrValue = dynaAttrs == null ? null : dynaAttrs.optJSONObject(attrId);
                                        // Per-value overrides: for a template standard value with
                                        // id X, an object found at attrValue["X_value"] is copied
                                        // onto that standard value under the same key. Example:
                                        // attrValue {"sv1_value":{...}} attaches that object to
                                        // standard value sv1.
                                        if(slValues!=null &&  attrValue!=null){
                                          for (int k = 0; k <  slValues.length(); k++) {
                                            JSONObject slValue = slValues.optJSONObject(k);
                                            String slId=slValue.optString("id");
                                            JSONObject slReplace =attrValue.optJSONObject(slId+"_value");
                                            if(slReplace!=null){
                                                slValue.put(slId+"_value",slReplace);
                                            }
                                        }
                                        }
                                      // The product's own values get the same override treatment.
                                      // They are appended to the template list or, when the
                                      // template has none, become the list.
                                      if (productSlValues != null) {
                                              if (slValues != null) {
                                                  for (int k = 0; k < productSlValues.length(); k++) {
                                                      JSONObject jProductItem = productSlValues.optJSONObject(k);
                                                      String slId=jProductItem.optString("id");
                                                        if(attrValue!=null){
                                                      JSONObject slReplace =attrValue.optJSONObject(slId+"_value");
                                                      if(slReplace!=null){
                                                       jProductItem.put(slId+"_value",slReplace);
                                                      }
                                                        }
                                                      // Appending here extends the attribute's own
                                                      // standardValues array, not a copy.
                                                      slValues.put(jProductItem);
                                                  }
                                              } else {
                                                  for (int k = 0; k < productSlValues.length(); k++) {
                                                       JSONObject jProductItem = productSlValues.optJSONObject(k);
                                                        String slId=jProductItem.optString("id");
                                                        if(attrValue!=null){
                                                      JSONObject slReplace =attrValue.optJSONObject(slId+"_value");
                                                      if(slReplace!=null){
                                                       jProductItem.put(slId+"_value",slReplace);
                                                      }
                                                        }


                                                  }
                                                  slValues = productSlValues;
                                              }
                                          }

                                        // The merged values are copied into a new array that
                                        // replaces "standardValues". When there are no values at
                                        // all, null is put for that key.
                                        JSONArray jAllValues = null;
                                        if (slValues != null) {
                                            jAllValues = new JSONArray();
                                            for (int k = 0; k < slValues.length(); k++) {
                                                JSONObject jvalue = slValues.optJSONObject(k);
                                                jAllValues.put(jvalue);
                                            }
                                        }
                                        jattr.put("standardValues", jAllValues);
                                        //标准值配置一律改为多选
                                        if (jconfig != null) {
                                            jconfig.put("singleSelection", false);
                                        }
                                        // The config is exposed as "standardValuesConfig". Every
                                        // returned attribute is marked as an inventory property
                                        // and tagged with the product and column ids, whichever
                                        // propertyType was requested.
                                        jattr.put("standardValuesConfig", jconfig);
                                        jattr.put("isInventoryProperty", true);
                                        jattr.put("productId",productId);
                                        jattr.put("columnId",oriProductColumnId);
                                    }
                                }
                            }

                        }

                    }
                }
            }
            return jAttrs;

        }

    /**
     *
     * @param attrs 属性数组
     * @return 所有的销售属性的列表
     * @throws Exception
     */
    public static JSONArray getInventoryPropertyAttrs(JSONArray attrs) throws Exception {
        // Null input gives null, while an empty array gives an empty result. Only objects whose
        // isInventoryProperty is true are kept; a missing flag counts as false.
        if (attrs == null) {
            return null;
        }
        JSONArray result = new JSONArray();
        for (int i = 0; i < attrs.length(); i++) {
            JSONObject attr = attrs.optJSONObject(i);
            if (attr != null) {
                boolean isInventoryProperty = attr.optBoolean("isInventoryProperty");
                if (isInventoryProperty) {
                    result.put(attr);
                }
            }
        }
        return result;
    }

          public static JSONArray getInventoryProperties(JSONObject jAttrTemplate) throws Exception {

           // Applies the same inventory filter across every group of a whole template, in group
           // order and then attribute order. A null template gives an empty array.
           JSONArray  result=new JSONArray();
       if (jAttrTemplate != null) {
          JSONArray jGroups = jAttrTemplate.optJSONArray("groups");
              for (int i = 0; i < jGroups.length(); i++) {
                  JSONObject group = jGroups.optJSONObject(i);
                  JSONArray attrs = group.optJSONArray("attrs");
                  for (int j = 0; j < attrs.length(); j++) {
                  JSONObject jattr = attrs.optJSONObject(j);
                  if (jattr != null) {
                         boolean isInventory = jattr.optBoolean("isInventoryProperty");
                         if (isInventory) {
                             result.put(jattr);
                         }
                     }
                 }

              }
          }
          return result;
    }


    /**
     *
     * @param attrs 属性数组
     * @return 所有的重点属性的列表
     * @throws Exception
     */
    public static JSONArray getImportantPropertyAttrs(JSONArray attrs) throws Exception {
        // Keeps attributes whose "important" flag is true; null input gives null and a missing
        // flag counts as false.
        if (attrs == null) {
            return null;
        }
        JSONArray result = new JSONArray();
        for (int i = 0; i < attrs.length(); i++) {
            JSONObject attr = attrs.optJSONObject(i);
            if (attr != null) {
                boolean isImportant = attr.optBoolean("important");
                if (isImportant) {
                    result.put(attr);
                }
            }
        }
        return result;
    }



  /**
      * 把文本类型的产品属性值拼成"名称:值"的字符串，以^分隔
      *
      * @param jDynaAttr
      */
    public static String generateAttrValueToString(JSONObject jDynaAttr) {
        StringBuffer result = new StringBuffer();
         if (jDynaAttr == null) {
             return "";
         }
        try {
            boolean isFirst = true;
            // Iterates the product's attribute map, where each value is expected to be a JSON
            // object. Empty objects, and attribute ids the attribute service does not know, are
            // skipped.
            Map dynaAttrsMap = jDynaAttr.getObjectMap();
            for(Iterator it=dynaAttrsMap.entrySet().iterator();it.hasNext();) {
                Map.Entry entry=(Map.Entry)it.next();
                String attrId = (String) entry.getKey();
                JSONObject attrValue = (JSONObject) entry.getValue();
                if (attrValue.length() == 0) {
                    continue;
                } else {
                    JSONObject attr = IsoneBaseEngine.dynaAttrService.getAttr(attrId);
                    if (attr == null) {
                        continue;
                    } else {

                        String name = attr.optString("name");
                        String type = attr.optString("type");

                        // Only text attributes produce output; the other listed types fall into
                        // empty branches and add nothing.
                        if (type.equals("attrtype_text")) {
                            String value = "";
                            // When "value" is absent or null, the text comes from standard values.
                            // Each id in the comma-separated "valueIds" is looked up and its name
                            // appended with a trailing comma; unknown ids are dropped. Otherwise a
                            // single "valueId" is looked up, and the whole attribute is skipped if
                            // it is not found. Example: valueIds "a,b" naming Red and Blue give
                            // "Red,Blue,".
                            if (attrValue.isNull("value")) {
                                String valueIds = attrValue.optString("valueIds");
                                String valueId = attrValue.optString("valueId");
                                if (StringUtils.isNotBlank(valueIds)) {
                                    String[] standardValueId = valueIds.split(",");
                                    StringBuffer standardValue = new StringBuffer();
                                    for (int i = 0; i < standardValueId.length; i++) {
                                        JSONObject sdValue = IsoneBaseEngine.standardValueService.getValue(standardValueId[i]);
                                        if (sdValue != null) {
                                            standardValue.append(sdValue.optString("name")).append(",");
                                        }
                                    }
                                    value = standardValue.toString();
                                } else if (StringUtils.isNotBlank(valueId)) {
                                    JSONObject sdValue = IsoneBaseEngine.standardValueService.getValue(valueId);
                                    if (sdValue == null) {
                                        continue;
                                    } else {
                                        value = sdValue.optString("name");
                                    }
                                }
                            } else {
                                value = attrValue.optString("value");
                            }
                            // Blank values are left out, and "^" is placed only between emitted
                            // pairs, giving output shaped like "Color:Red^Size:L".
                            if (value.trim().length() > 0) {
                                if(!isFirst){
                                    result.append("^");
                                }
                                isFirst = false;
                                result.append(name).append(":").append(value);
                            }
                        } else if (type.equals("attrtype_decimal")) {


                        } else if (type.equals("attrtype_pic")) {

                        } else if (type.equals("attrtype_piclist")) {

                        } else if (type.equals("attrtype_filelist")) {

                        } else if (type.equals("attrtype_date")) {

                        } else if (type.equals("attrtype_date_range")) {

                        } else if (type.equals("attrtype_decimal_range")) {


                        } else if (type.equals("attrtype_singlecolumn")){

                        }

                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends the walk, and whatever was built so far is still returned.
            e.printStackTrace();
        }
        return result.toString();
    }


         /**
          * Linear search of every group's attributes for the first whose id equals attrId. Returns
          * null when nothing matches or the template is null.
          */
         public static JSONObject getCompleteAttr(JSONObject jTemplate,String attrId) throws Exception {
        if ( jTemplate != null ) {
              JSONArray jGroups = jTemplate.optJSONArray("groups");
              for (int i = 0; i < jGroups.length(); i++) {
                  JSONObject group = jGroups.optJSONObject(i);
                  JSONArray attrs = group.optJSONArray("attrs");
                  for (int j = 0; j < attrs.length(); j++) {
                  JSONObject jattr = attrs.optJSONObject(j);
                  if (jattr != null) {
                      String id = jattr.optString("id");
                      if(id.equals(attrId)){
                      return jattr;
                      }
                  }
                }
              }

          }
          return null;
    }


     public static JSONObject getAttrByAttrName(JSONObject jTemplate,String attrName,String attrType) throws Exception {
         if ( jTemplate != null ) {
              JSONArray jGroups = jTemplate.optJSONArray("groups");
              for (int i = 0; i < jGroups.length(); i++) {
                  JSONObject group = jGroups.optJSONObject(i);
                  JSONArray attrs = group.optJSONArray("attrs");
                  for (int j = 0; j < attrs.length(); j++) {
                  JSONObject jattr = attrs.optJSONObject(j);
                  if (jattr != null) {
                        // attrType "1" limits the name search to inventory attributes and "2" to
                        // same-style attributes; any other value searches all of them.
                        if(attrType.equals("1")){
                          boolean isInventory = jattr.optBoolean("isInventoryProperty");
                           if (!isInventory) {
                               continue;
                           }
                      }else if(attrType.equals("2")){
                          boolean isSameStyle = jattr.optBoolean("isSameStyleProperty");
                           if (!isSameStyle) {
                               continue;
                           }
                      }
                       String name = jattr.optString("name");
                       if(name.equals(attrName)){
                           // The first name match is tagged with its group id under "attrGroupId",
                           // which changes the template object itself.
                           jattr.put("attrGroupId",group.optString("id"));
                      return jattr;
                      }
                  }
                }
              }

          }
          return null;
    }

      public static String getAttrIdByAttrName(JSONObject jTemplate,String attrName,String attrType) throws Exception {
           JSONObject jAttr = getAttrByAttrName(jTemplate,attrName,attrType);
           if(jAttr!=null){
           return jAttr.optString("id");
           }

         // An empty string rather than null signals that no attribute matched.
         return "";
    }



    public static JSONObject getCompleteStandardValue( JSONObject jAttr,String standardValueId) throws Exception {
        // Finds the standard value with the given id in the attribute's standardValues. Returns
        // null for a null attribute, a blank id, a missing list or no match.
        if ( jAttr != null && !StringUtils.isBlank(standardValueId) ) {
           JSONArray slValues = jAttr.optJSONArray("standardValues");
            if(slValues==null){
            return null;
            }
           for(int i=0;i<slValues.length();i++){
                JSONObject jStandard = slValues.getJSONObject(i);
                if(jStandard!=null){
                    String id = jStandard.optString("id");
                      if(id.equals(standardValueId)){
                      return jStandard;
                      }
                }
           }
        }
          return null;
    }



    public static void listSort(List<JSONObject> list) throws Exception {
        // Sorts in place by ascending "pos", a missing pos counting as 0. Equal positions keep
        // their order because Collections.sort is stable.
        Collections.sort(list, new Comparator() {

            public int compare(Object o1, Object o2) {
                JSONObject j1 = (JSONObject) o1;
                JSONObject j2 = (JSONObject) o2;
                return j1.optInt("pos") - j2.optInt("pos");
            }
        });
    }

    public static List<JSONObject> arraySort(JSONArray jsonArray,String objId) throws Exception {
         List<JSONObject> list = new ArrayList<JSONObject>();
          if(jsonArray ==null){
          return list;
          }
         for (int i = 0; i < jsonArray.length(); i++) {
           JSONObject jStand = jsonArray.optJSONObject(i);
            if(jStand !=null ){
              // Each value's position for objId comes from the standard value service and is
              // written into the object as "pos" before sorting. Null entries are dropped, and a
              // null array gives an empty list.
              int pos=IsoneBaseEngine.standardValueService.getPos(jStand.optString("id"),objId);
              jStand.put("pos",pos);
              list.add(jStand);
            }
         }
        listSort(list);
        return list;
    }

    /**
     * 设置属性的默认标准值
     * @param headSku
     * @param jAttr
     * @param jAllStandardValues
     * @throws Exception
     */
    public static void setDefaultAttrStandardValue(JSONObject headSku,JSONObject jAttr,JSONArray jAllStandardValues) throws Exception{
        // Does nothing unless both the SKU and the list are present and the SKU's isShow is "1".
        // Otherwise one default value with id "sv_default" and pos "1" is appended to the caller's
        // list.
        if (headSku==null || jAllStandardValues==null) {
            return;
        }

        String isShow=headSku.optString("isShow");
        if(!isShow.equals("1")){
        return;
        }

        String type=jAttr.getString("type");
        JSONObject defaultSV=new JSONObject();
        defaultSV.put("id","sv_default");
        defaultSV.put("name","默认");
        defaultSV.put("pos","1");
        // Text attributes get a text default and picture attributes an image path; other types get
        // a default with no "value".
        if(type.equals("attrtype_text")){
            defaultSV.put("value","默认");
        }else  if(type.equals("attrtype_pic")){
          defaultSV.put("value","/upload/color/transparent.gif");
        }
         jAllStandardValues.put(defaultSV);



    }
    /**
     * 更新模板名称
     * @param templateId
     * @param templateName
     * @return JSONObject 更新后的模板对象
     * @throws Exception
     */
    public static JSONObject updateTemplateName(String templateId,String templateName) throws Exception {
        // Both id and name must be non-blank; otherwise null is returned without calling the
        // template service.
        if (StringUtils.isBlank(templateId) ||  StringUtils.isBlank(templateName)) {
            return null;
        }
        return IsoneBaseEngine.attrTemplateService.updateTemplate(templateId, templateName);
    }

     public static String getSameStyleAttrId(JSONObject jAttrTemplate){
         // Returns the id of the first same-style attribute, or an empty string when there is none
         // or an exception occurs.
         try {
             JSONObject jAttr = getSameStyleAttr(jAttrTemplate);
             if (jAttr == null) {
                 return "";
             }
               return  jAttr.optString("id");
           } catch (Exception e) {
              e.printStackTrace();
         }
          return "";
    }

    public static JSONObject getSameStyleAttr(JSONObject jAttrTemplate){
         try {

             // Scans groups and their attributes in order and returns the first one flagged
             // isSameStyleProperty. A null template gives null, and so does an exception, which is
             // printed.
             if(jAttrTemplate!=null){
                 JSONArray jGroups = jAttrTemplate.optJSONArray("groups");
              for (int i = 0; i < jGroups.length(); i++) {
                  JSONObject group = jGroups.optJSONObject(i);
                  JSONArray attrs = group.optJSONArray("attrs");
                  for (int j = 0; j < attrs.length(); j++) {
                  JSONObject jattr = attrs.optJSONObject(j);
                  if (jattr != null) {
                         boolean isSameStyle = jattr.optBoolean("isSameStyleProperty");
                         if (isSameStyle) {
                             return jattr;
                         }
                     }
                 }

              }
             }
      } catch (Exception e) {
        e.printStackTrace();
         }
          return null;
    }


}
