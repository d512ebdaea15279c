/*
 * Imports product data from external platforms into local records: image files, dynamic
 * attributes, SKUs and prices, and attribute ids. uploadProductImages downloads each
 * comma-separated image URL, uploads the bytes, registers each file under the merchant's current
 * file column, and stores the list under attr_10000. generateProductDynaAttrs and
 * generateSkuAndPrice pass the work to the JingDong or Taobao helper based on platformFlag. The
 * two getLocalAttributesForIds overloads turn platform attribute/value id pairs into local ids
 * through getRelevanceCategory. reSetFileRelevance links each img src in an HTML description to
 * itself when no linked address exists yet.
 */
package net.taltevan.isone.modules.openapi;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.openapi.jingdong.JingDongProductUtil;
import net.taltevan.isone.modules.openapi.taobao.TaobaoProductUtils;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class CommonProductUtil {
    public static void uploadProductImages(String platformFlag, String merchantId, String imgUrlList, JSONObject jDynaAttrs)
            throws Exception {
        // A null or blank list returns before any lookup, so jDynaAttrs gets no attr_10000 key.
        if (StringUtils.isBlank(imgUrlList)) {
            return;
        }
        String[] imgUrlStrs = imgUrlList.split(",");

        // The column is looked up once, and its id is written into every file record below.
        JSONObject jFileColumn = IsoneBaseEngine.fileColumnService.getFileColumnByCurrentTime(merchantId, platformFlag);
        String fileColumnId = jFileColumn.optString("id");

        JSONObject attr_img = new JSONObject();//商品图片
        attr_img.put("canBeEdit", true);

        JSONArray attr_c = new JSONArray();
        // Any failure here throws out of the method: a bad URL, an unsupported protocol, a read
        // error or an upload error. Files from earlier URLs stay uploaded, but jDynaAttrs is
        // untouched because attr_10000 is only set after the loop.
        for (int i = 0; i < imgUrlStrs.length; i++) {
            String imgPath = imgUrlStrs[i];
            URL url = new URL(imgPath);
            String protocol = url.getProtocol();
            // For example, "file:/tmp/a.jpg" gives protocol "file" and throws before any stream is
            // opened.
            if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
                throw new MalformedURLException("unsupported image url protocol: " + protocol);
            }
            InputStream fileInputStream = url.openStream();
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            int ch = '0';
            JSONObject fileJSON;
            try {
                // Each image is copied byte by byte into memory, and the whole image is buffered
                // before the upload.
                while ((ch = fileInputStream.read()) != -1) {
                    outputStream.write(ch);
                }
                // The name pattern passed is always "*.jpg", whatever the URL's extension.
                fileJSON = IsoneBaseEngine.fileService.uploadFile(outputStream, "*.jpg");
            } finally {
                outputStream.close();
                fileInputStream.close();
            }

            // Each entry keeps two ids: "fileId" comes from the upload response, and "id" is the
            // record id returned by addFile.
            String pigeonFileId = fileJSON.optString("fileId");
            fileJSON.put("columnId", fileColumnId);
            fileJSON.put("merchantId", merchantId);
            String fileId = IsoneBaseEngine.fileService.addFile(fileJSON, fileColumnId);

            JSONObject attr_d = new JSONObject();
            attr_d.put("fileId", pigeonFileId);
            attr_d.put("id", fileId);
            attr_d.put("existWatermark", "hidden");
            attr_c.put(attr_d);
        }
        // The values keep the order of the URLs, and any earlier attr_10000 value is replaced.
        attr_img.put("value", attr_c);
        jDynaAttrs.put("attr_10000", attr_img);
    }

    /**
     * HTML中的关联图片ID获取图片路径变更存储
     */
    public static void reSetFileRelevance(String htmlContent, String targetPlatform, String shopCode) {
        try {
            // A blank shop code returns before the HTML is parsed.
            if (StringUtils.isBlank(shopCode)) {
                return;
            }
            Document doc = Jsoup.parse(htmlContent);
            // The list holds body itself and every element inside it, in document order.
            Elements elements = doc.body().getAllElements();//标签集合

            for (int i = 0; i < elements.size(); i++) {
                Element element = elements.get(i);
                if (element.nodeName().equals("img")) {
                    String picId = String.valueOf(i);
                    String curPicUrl = element.attributes().get("src");//当前的描述图片


                    if (StringUtils.isNotBlank(curPicUrl)) {
                        //尚无关联地址时，将当前地址关联到其自身
                        String relPicUrl = OpenAPIUtils.getRelevanceFileUrl(curPicUrl, targetPlatform, shopCode);
                        if(StringUtils.isBlank(relPicUrl)){
                            OpenAPIUtils.reSetRelevanceFileUrl(curPicUrl, curPicUrl, targetPlatform, shopCode);
                        }

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //生成商品的动态属性值
    public static void generateProductDynaAttrs(String platformFlag, JSONObject jDynaAttrs,
                                                JSONObject jTempProductInfo) throws Exception {
        // A null platformFlag throws NullPointerException, and a flag that matches neither
        // constant leaves jDynaAttrs unchanged.
        if (platformFlag.equals(OpenAPIUtils.PLATFORM_JINGDONG)) {
            JingDongProductUtil.generateProductDynaAttrs(jDynaAttrs, jTempProductInfo);
        } else if (platformFlag.equals(OpenAPIUtils.PLATFORM_TAOBAO)) {
            TaobaoProductUtils.generateProductDynaAttrs(jDynaAttrs, jTempProductInfo);
        }
    }

    /**
     * productHeadRealSkuId is used only on the Taobao path.
     */
    public static void generateSkuAndPrice(String platformFlag, String productId, String productHeadRealSkuId, JSONObject jPrice,
                                           JSONObject jTempProductInfo) throws Exception {
        if (platformFlag.equals(OpenAPIUtils.PLATFORM_JINGDONG)) {
            JingDongProductUtil.generateSkuAndPrice(productId, jPrice, jTempProductInfo);
        } else if (platformFlag.equals(OpenAPIUtils.PLATFORM_TAOBAO)) {
            TaobaoProductUtils.generateSkuAndPrice(productId, productHeadRealSkuId, jPrice, jTempProductInfo);
        }
    }

    public static void batchDeleteSkusAndPrice(String productId, JSONObject jPrice) throws Exception {
        // Each SKU's values are removed from jPrice before the SKU itself is removed, and jPrice
        // is changed in place.
        List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
        for (JSONObject jSku : skus) {
            String skuId = jSku.optString("id");
            PriceUtil.removeSkuPriceValues(jPrice, skuId);
            IsoneModulesEngine.pskuService.removeSku(productId, skuId);
        }
    }

    public static JSONObject getLocalAttributesForIds(String platformFlag, String attrs, String cid)
            throws Exception {
        JSONObject jAttrs = new JSONObject();
        if (StringUtils.isNotBlank(attrs)) {
            // Each pair is split on ":". A pair with no colon makes values[1] throw
            // ArrayIndexOutOfBoundsException, which fails the whole call.
            String[] tempAttrs = attrs.split(";");
            for (int i = 0; i < tempAttrs.length; i++) {
                // 如:"12732:25291;12936:19191;41670:11913;95984062:65436",如果属性为12732,属性值为25291,第三方的属性id为12732,属性值id为25291
                String oneAttrs = tempAttrs[i];
                String[] values = oneAttrs.split(":");
                String attributeId = values[0];
                String attributeValueId = values[1];

                // An attribute is looked up with an empty valueId. Its value is then looked up
                // within that attribute and cid, because a value id alone does not identify the
                // value.
                JSONObject attributeJSON = IsoneModulesEngine.openPlatformService.getRelevanceCategory("",
                        attributeId, cid, OpenAPIUtils.ATTRIBUTE, platformFlag);
                JSONObject valueJSON = IsoneModulesEngine.openPlatformService.getRelevanceCategory(attributeValueId,
                        attributeId, cid, OpenAPIUtils.PRO_VALUE, platformFlag);

                if (attributeJSON != null && valueJSON != null) {
                    String attrId = attributeJSON.optString("id");
                    String valueId = valueJSON.optString("id");
                    // For "12732:25291", if both lookups succeed, the local attribute id maps to
                    // the local value id. If two pairs resolve to the same local attribute, the
                    // later pair overwrites the earlier one.
                    jAttrs.put(attrId, valueId);
                }
            }
        }
        return jAttrs;
    }

    /**
     * Groups the resolved values by local attribute id. Each element is {attribute, value[], id},
     * and pairs that cannot be fully resolved are dropped.
     */
    public static JSONArray getLocalAttributesForIds(JSONArray array, String platformFlag, String cid) {
        JSONArray newArray = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            String attributeId = object.optString("attributeId");
            String valueId = object.optString("valueId");
            try {
                JSONObject newObject = new JSONObject();
                JSONObject attributeJSON = IsoneModulesEngine.openPlatformService.getRelevanceCategory("",
                        attributeId, cid, OpenAPIUtils.ATTRIBUTE, platformFlag);
                JSONObject valueJSON = IsoneModulesEngine.openPlatformService.getRelevanceCategory(valueId,
                        attributeId, cid, OpenAPIUtils.PRO_VALUE, platformFlag);

                if (attributeJSON != null && valueJSON != null) {
                    String id = attributeJSON.optString("id");
                    JSONArray valueJSONArray = new JSONArray();
                    boolean isExist = false;
                    for (int j = 0; j < newArray.length(); j++) {
                        JSONObject getNewArray = newArray.getJSONObject(j);
                        String getId = getNewArray.optString("id");
                        // When the attribute already has an entry, the value is appended to it and
                        // the entry is moved to the end. For example, with entries A, B, a new
                        // value for A gives B, A.
                        if (getId.equals(id)) {
                            getNewArray.optJSONArray("value").put(valueJSON);
                            newArray.remove(j);
                            newArray.put(getNewArray);
                            isExist = true;
                            break;
                        }
                    }
                    if (!isExist) {
                        valueJSONArray.put(valueJSON);
                        newObject.put("attribute", attributeJSON);
                        newObject.put("value", valueJSONArray);
                        newObject.put("id", id);
                        newArray.put(newObject);
                    }
                }
            } catch (Exception e) {
            }
        }
        return newArray;
    }

    /**
     * Returns the "cid" of the linked platform category, or null when there is no link; optString
     * gives "" if the record has no cid.
     */
    public static String getRelevanceColumnId(String platformFlag, String columnId) throws Exception {
        JSONObject thirdCategory = IsoneModulesEngine.openPlatformService.getLocalRelevance(platformFlag,
                OpenAPIUtils.CATEGORY, columnId);
        if (thirdCategory != null) {
            return thirdCategory.optString("cid");
        } else {
            return null;
        }
    }
}
