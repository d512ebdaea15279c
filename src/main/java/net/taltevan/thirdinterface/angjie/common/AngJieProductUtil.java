/*
 * Converts upstream product records into the nested product shape used on the EC side, and merges
 * dynamic attribute maps. The input is a JSON array of flat objects with c-prefixed keys.
 * changeProductToEcFormat builds one product per source object, with a few plain top-level
 * strings, a title stored as serialized JSON, and a DynaAttrs object whose 21 attr_ entries each
 * wrap a string as {"value": ...}. fillDynaAttrs works on a DynaAttrs object of that shape and
 * takes over entries from a newer one only where the current value is blank. Both methods are
 * static and keep no state between calls.
 */
package net.taltevan.thirdinterface.angjie.common;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AngJieProductUtil {
    /**
     * 将安捷商品信息转换为EC商品格式
     */
    public static JSONArray changeProductToEcFormat(JSONArray products, String merchantId) throws Exception{
        // Output array with one entry per object element of the input, in input order, so it can
        // be shorter than the input.
        JSONArray productsArray = new JSONArray();
        // Any exception in the loop is caught below, including a null products argument failing on
        // length(). The caller then gets the products converted before the failure, or an empty
        // array, rather than an exception.
        try{
            // An empty input array skips the loop and yields an empty output array.
            if(products.length()> 0){
                for(int i=0;i<products.length();i++){
                    // optJSONObject returns null for an element that is not an object; such an
                    // element is skipped, so the items after it are still converted.
                    JSONObject proObj = products.optJSONObject(i);
                    if (proObj == null) {
                        continue;
                    }
                    JSONObject tempProduct=new JSONObject();

                    // Every value is read with optString, so a missing key gives an empty string
                    // instead of an error, and each converted product carries every field,
                    // possibly empty.
                    String ERPSkuId=proObj.optString("cSkuid");
                    String ERPProductId=proObj.optString("cGcode");
                    String title=proObj.optString("cName");//商品名称
                    String barcode=proObj.optString("cBarcode");
                    // Each dynamic attribute is wrapped as an object with a single "value" key,
                    // e.g. cColor "red" becomes {"value":"red"}. fillDynaAttrs reads exactly this
                    // "value" key to decide whether an attribute is empty.
                    JSONObject jBarcode=new JSONObject();
                    jBarcode.put("value",barcode);
                    String category=proObj.optString("cCcode");//品类
                    JSONObject jCategory=new JSONObject();
                    jCategory.put("value",category);
                    String sellUnitName=proObj.optString("cBasicUnit");//单位
                    JSONObject jSellUnitName=new JSONObject();
                    jSellUnitName.put("value",sellUnitName);
                    String pContent=proObj.optString("cContent");
                    JSONObject jPContent=new JSONObject();
                    jPContent.put("value",pContent);
                    String delPVolume=proObj.optString("cDistrContent");
                    JSONObject jDelPVolume=new JSONObject();
                    jDelPVolume.put("value",delPVolume);
                    String model=proObj.optString("cModel");
                    JSONObject jModel=new JSONObject();
                    jModel.put("value",model);
                    String ERPBrandId=proObj.optString("cTrademark");//品牌
                    JSONObject jBrand=new JSONObject();
                    jBrand.put("value",ERPBrandId);
                    String produce=proObj.optString("cProduce");
                    JSONObject jProduce=new JSONObject();
                    jProduce.put("value",produce);
                    String grade=proObj.optString("cGrade");
                    JSONObject jGrade=new JSONObject();
                    jGrade.put("value",grade);
                    String quarter=proObj.optString("cQuarter");
                    JSONObject jQuarter=new JSONObject();
                    jQuarter.put("value",quarter);
                    String status=proObj.optString("cStatus");
                    JSONObject jStatus=new JSONObject();
                    jStatus.put("value",status);
                    String proStatus=proObj.optString("cProStatus");
                    JSONObject jProStatus=new JSONObject();
                    jProStatus.put("value",proStatus);
                    String saleStatus=proObj.optString("cSaleStatus");
                    JSONObject jSaleStatus=new JSONObject();
                    jSaleStatus.put("value",saleStatus);
                    String presentName=proObj.optString("cPresentName");
                    JSONObject jPresentName=new JSONObject();
                    jPresentName.put("value",presentName);
                    String odDay=proObj.optString("cOdDay");
                    JSONObject jOdDay=new JSONObject();
                    jOdDay.put("value",odDay);
                    String width=proObj.optString("cWidth");//宽度
                    JSONObject jWidth=new JSONObject();
                    jWidth.put("value",width);
                    String height=proObj.optString("cHeight");//高度
                    JSONObject jHeight=new JSONObject();
                    jHeight.put("value",height);
                    String color=proObj.optString("cColor");//颜色
                    JSONObject jColor=new JSONObject();
                    jColor.put("value",color);
                    String content=proObj.optString("cInstro");//描述
                    JSONObject jContent=new JSONObject();
                    jContent.put("value",content);
                    String envionment=proObj.optString("cEnvionment");
                    JSONObject jEnvionment=new JSONObject();
                    jEnvionment.put("value",envionment);
                    String eatMethod=proObj.optString("cEatMethod");
                    JSONObject jEatMethod=new JSONObject();
                    jEatMethod.put("value",eatMethod);
                    String size=proObj.optString("cSize");
                    JSONObject jSize=new JSONObject();
                    jSize.put("value",size);
                    String huohao=proObj.optString("cNo");//货号
                    JSONObject jHuohao=new JSONObject();
                    jHuohao.put("value",huohao);
                    String series=proObj.optString("cSeries");
                    JSONObject jSeries=new JSONObject();
                    jSeries.put("value",series);
                    String style=proObj.optString("cStyle");
                    JSONObject jStyle=new JSONObject();
                    jStyle.put("value",style);
                    String extend=proObj.optString("cExtend");
                    JSONObject jExtend=new JSONObject();
                    jExtend.put("value",extend);

                    //标题以JSON字符串形式保存
                    JSONObject jTitle=new JSONObject();
                    // The title is the only field given a "style" member, here an empty object.
                    // The whole object is then stored as a string, so cName "Tea" ends up as text
                    // such as {"value":"Tea","style":{}} rather than as a nested object.
                    JSONObject jTitleStyle=new JSONObject();
                    jTitle.put("value",title);
                    jTitle.put("style",jTitleStyle);

                    // Identifiers, category, unit, brand, item number and description go in as
                    // plain strings, not as {"value": ...} wrappers. The merchantId argument is
                    // copied onto every product unchanged.
                    tempProduct.put("ERPProductId", ERPProductId);
                    tempProduct.put("merchantId", merchantId);
                    tempProduct.put("ERPSkuId", ERPSkuId);
                    tempProduct.put("title", jTitle.toString());
                    tempProduct.put("huohao", huohao);
                    // The category code read from cCcode is stored under the key spelled
                    // ERPCoumnId, so readers must use that exact spelling.
                    tempProduct.put("ERPCoumnId", category);//品类
                    tempProduct.put("sellUnitName", sellUnitName);//单位
                    tempProduct.put("ERPBrandId", ERPBrandId);
                    tempProduct.put("content", content);

                    // DynaAttrs holds the 21 wrapped attributes, the same set of keys that
                    // fillDynaAttrs checks. Key names such as attr_envionment must match
                    // fillDynaAttrs exactly, or an attribute produced here would never be filled
                    // there.
                    JSONObject dynaAttrs = new JSONObject();
                    tempProduct.put("DynaAttrs", dynaAttrs);
                    dynaAttrs.put("attr_barcode", jBarcode);
                    dynaAttrs.put("attr_pContent", jPContent);
                    dynaAttrs.put("attr_delPVolume", jDelPVolume);
                    dynaAttrs.put("attr_model", jModel);
                    dynaAttrs.put("attr_produce", jProduce);
                    dynaAttrs.put("attr_grade", jGrade);
                    dynaAttrs.put("attr_status", jStatus);
                    dynaAttrs.put("attr_proStatus", jProStatus);
                    dynaAttrs.put("attr_saleStatus", jSaleStatus);
                    dynaAttrs.put("attr_presentName", jPresentName);
                    dynaAttrs.put("attr_odDay", jOdDay);
                    dynaAttrs.put("attr_envionment", jEnvionment);
                    dynaAttrs.put("attr_eatMethod", jEatMethod);
                    dynaAttrs.put("attr_series", jSeries);
                    dynaAttrs.put("attr_style", jStyle);
                    dynaAttrs.put("attr_width", jWidth);
                    dynaAttrs.put("attr_height", jHeight);
                    dynaAttrs.put("attr_color", jColor);
                    dynaAttrs.put("attr_size", jSize);
                    dynaAttrs.put("attr_quarter", jQuarter);
                    dynaAttrs.put("attr_extend", jExtend);
                    // Only products that reach this line are added. An exception while building
                    // this element leaves it out, along with all later elements.
                    productsArray.put(tempProduct);
                }
            }

        }catch (Exception e) {
        // The stack trace is only printed, and no error reaches the caller.
        e.printStackTrace();
    }
        return productsArray;
    }


    /**
     * 当前动态属性值为空时，用新的动态属性填充
     */
    public static JSONObject fillDynaAttrs(JSONObject old,JSONObject newAttrs) throws Exception {
        // Mutates old in place and handles each of the 21 keys the same way. An entry is replaced
        // only when old holds an object there whose value is null, empty or whitespace only, per
        // StringUtils.isBlank. A key absent from old, or holding a non-object, is left untouched,
        // so no new attribute is ever added.
        JSONObject jObj = old.optJSONObject("attr_barcode");
        if (jObj != null) {
            String name=jObj.optString("value");
            if (StringUtils.isBlank(name)) {
                // The whole wrapper object from newAttrs is taken, not just its value: with old
                // {"value":" "} and new {"value":"red"}, attr_barcode becomes {"value":"red"}. If
                // newAttrs has no object under the key, optJSONObject gives null, and org.json's
                // put with a null value removes the key from old. A null newAttrs throws only once
                // some old value is blank.
                old.put("attr_barcode", newAttrs.optJSONObject("attr_barcode"));
            }
        }
        jObj = old.optJSONObject("attr_pContent");
        if (jObj != null) {
            String name=jObj.optString("value");
            if (StringUtils.isBlank(name)) {
                old.put("attr_pContent", newAttrs.optJSONObject("attr_pContent"));
            }
        }
        jObj = old.optJSONObject("attr_delPVolume");
        if (jObj != null) {
            String name=jObj.optString("value");
            if (StringUtils.isBlank(name)) {
                old.put("attr_delPVolume", newAttrs.optJSONObject("attr_delPVolume"));
            }
        }
        jObj = old.optJSONObject("attr_model");
        if (jObj != null) {
            String name=jObj.optString("value");
            if (StringUtils.isBlank(name)) {
                old.put("attr_model", newAttrs.optJSONObject("attr_model"));
            }
        }
        jObj = old.optJSONObject("attr_produce");
        if (jObj != null) {
            String name=jObj.optString("value");
            if (StringUtils.isBlank(name)) {
                old.put("attr_produce", newAttrs.optJSONObject("attr_produce"));
            }
        }
        jObj = old.optJSONObject("attr_grade");
        if (jObj != null) {
            String name=jObj.optString("value");
            if (StringUtils.isBlank(name)) {
                old.put("attr_grade", newAttrs.optJSONObject("attr_grade"));
            }
        }
        jObj = old.optJSONObject("attr_status");
        if (jObj != null) {
            String name=jObj.optString("value");
            if (StringUtils.isBlank(name)) {
                old.put("attr_status", newAttrs.optJSONObject("attr_status"));
            }
        }
        jObj = old.optJSONObject("attr_proStatus");
        if (jObj != null) {
            String name=jObj.optString("value");
            if (StringUtils.isBlank(name)) {
                old.put("attr_proStatus", newAttrs.optJSONObject("attr_proStatus"));
            }
        }
        jObj = old.optJSONObject("attr_saleStatus");
        if (jObj != null) {
            String name=jObj.optString("value");
            if (StringUtils.isBlank(name)) {
                old.put("attr_saleStatus", newAttrs.optJSONObject("attr_saleStatus"));
            }
        }
        jObj = old.optJSONObject("attr_presentName");
        if (jObj != null) {
            String name=jObj.optString("value");
            if (StringUtils.isBlank(name)) {
                old.put("attr_presentName", newAttrs.optJSONObject("attr_presentName"));
            }
        }
        jObj = old.optJSONObject("attr_odDay");
        if (jObj != null) {
            String name=jObj.optString("value");
            if (StringUtils.isBlank(name)) {
                old.put("attr_odDay", newAttrs.optJSONObject("attr_odDay"));
            }
        }
        jObj = old.optJSONObject("attr_envionment");
        if (jObj != null) {
            String name=jObj.optString("value");
            if (StringUtils.isBlank(name)) {
                old.put("attr_envionment", newAttrs.optJSONObject("attr_envionment"));
            }
        }
        jObj = old.optJSONObject("attr_eatMethod");
        if (jObj != null) {
            String name=jObj.optString("value");
            if (StringUtils.isBlank(name)) {
                old.put("attr_eatMethod", newAttrs.optJSONObject("attr_eatMethod"));
            }
        }
        jObj = old.optJSONObject("attr_series");
        if (jObj != null) {
            String name=jObj.optString("value");
            if (StringUtils.isBlank(name)) {
                old.put("attr_series", newAttrs.optJSONObject("attr_series"));
            }
        }
        jObj = old.optJSONObject("attr_style");
        if (jObj != null) {
            String name=jObj.optString("value");
            if (StringUtils.isBlank(name)) {
                old.put("attr_style", newAttrs.optJSONObject("attr_style"));
            }
        }
        jObj = old.optJSONObject("attr_width");
        if (jObj != null) {
            String name=jObj.optString("value");
            if (StringUtils.isBlank(name)) {
                old.put("attr_width", newAttrs.optJSONObject("attr_width"));
            }
        }
        jObj = old.optJSONObject("attr_height");
        if (jObj != null) {
            String name=jObj.optString("value");
            if (StringUtils.isBlank(name)) {
                old.put("attr_height", newAttrs.optJSONObject("attr_height"));
            }
        }
        jObj = old.optJSONObject("attr_color");
        if (jObj != null) {
            String name=jObj.optString("value");
            if (StringUtils.isBlank(name)) {
                old.put("attr_color", newAttrs.optJSONObject("attr_color"));
            }
        }
        jObj = old.optJSONObject("attr_size");
        if (jObj != null) {
            String name=jObj.optString("value");
            if (StringUtils.isBlank(name)) {
                old.put("attr_size", newAttrs.optJSONObject("attr_size"));
            }
        }
        jObj = old.optJSONObject("attr_quarter");
        if (jObj != null) {
            String name=jObj.optString("value");
            if (StringUtils.isBlank(name)) {
                old.put("attr_quarter", newAttrs.optJSONObject("attr_quarter"));
            }
        }
        jObj = old.optJSONObject("attr_extend");
        if (jObj != null) {
            String name=jObj.optString("value");
            if (StringUtils.isBlank(name)) {
                old.put("attr_extend", newAttrs.optJSONObject("attr_extend"));
            }
        }
        // The same object passed in is returned, already changed, so callers may use either
        // reference.
        return old;
    }
}
