/*
 * Uploads product images and records them in the product's "attr_10000" dynamic attribute, and
 * sorts files by name. Both upload methods follow the same path. Each gets the image bytes and
 * sends them to IsoneBaseEngine.fileService.uploadFile. On the first successful upload it fetches
 * the merchant's file column once. It then registers each file with addFile and collects a
 * {fileId, id, existWatermark} entry. The byte variant overwrites the attribute outright, while
 * the URL variant follows the config's doIfImageExist mode and reports the outcome as a code/msg
 * object. Both change the passed jProduct in place and create its DynaAttrs object when absent.
 */
package net.taltevan.isone.modules.product.tools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.filemanagement.bean.FileColumnType;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Declares no instance state and no abstract methods; every member is a package-private static
 * helper.
 */
public abstract class AbstractProductUtil {

    /**
     * Takes images as "base64data,extension" pairs separated by semicolons, e.g. "AAA,jpg;BBB,png"
     * yields two uploads with extensions jpg and png. Returns true and replaces attr_10000 only
     * when at least one upload produced a file id; on false the product's existing images are left
     * as they were.
     */
    static boolean uploadImagesByBytes(JSONObject jProduct, String images, JSONObject jConfig) throws Exception {
        // Default 10. With a limit of 2 the loop stops right after the second successful upload,
        // so later entries are never decoded. A limit of 0 or below still keeps one image, because
        // the check runs after the add.
        int mainImageLimit = jConfig.optInt("mainImageLimit", 10);
        JSONObject jDynaAttrs = jProduct.optJSONObject("DynaAttrs");
        if (jDynaAttrs == null) {
            jDynaAttrs = new JSONObject();
            jProduct.put("DynaAttrs", jDynaAttrs);
        }
        JSONArray jAttrValues = new JSONArray();
        String merchantId = jProduct.optString("merchantId");
        // Resolved on the first successful upload and then reused, so the column lookup runs at
        // most once per call and not at all when every upload fails.
        String fileColumnId = null;
        String[] imageData = images.split("[;]");
        for (int i = 0; i < imageData.length; i++) {
            // Base64 text contains no commas, so a well-formed entry splits into exactly two
            // parts; other shapes, or a blank half, are skipped without error.
            String[] oneImage = imageData[i].split("[,]");
            if (oneImage.length != 2) {
                continue;
            }
            String data = oneImage[0];
            String ext = oneImage[1];
            if (StringUtils.isBlank(data) || StringUtils.isBlank(ext)) {
                continue;
            }
            InputStream fileInputStream = new ByteArrayInputStream(Base64.decodeBase64(data));
            String pigeonFileId = IsoneBaseEngine.fileService.uploadFile(fileInputStream, ext);
            // A blank id means this image is dropped and does not count toward mainImageLimit.
            if (!StringUtils.isBlank(pigeonFileId)) {

                if (fileColumnId == null) {
                    JSONObject jFileColumn =
                            IsoneBaseEngine.fileColumnService.getFileColumnByCurrentTime(merchantId, FileColumnType.localImport.name());
                    fileColumnId = jFileColumn.optString("id");
                }

                JSONObject jUpLoadFile = new JSONObject();
                jUpLoadFile.put("fileId", pigeonFileId);
                jUpLoadFile.put("columnId", fileColumnId);
                jUpLoadFile.put("merchantId", merchantId);

                // The record id returned here is stored as "id", beside the storage id kept as
                // "fileId".
                String fileId = IsoneBaseEngine.fileService.addFile(jUpLoadFile, fileColumnId);
                JSONObject jImageAttr = new JSONObject();
                jImageAttr.put("fileId", pigeonFileId);
                jImageAttr.put("id", fileId);
                jImageAttr.put("existWatermark", "hidden");
                jAttrValues.put(jImageAttr);
                if (jAttrValues.length() >= mainImageLimit) {
                    break;
                }
            }
        }
        // The whole attribute is replaced, not merged, so images already on the product are
        // discarded.
        if (jAttrValues.length() > 0) {
            JSONObject jAttr_10000 = new JSONObject();
            jAttr_10000.put("value", jAttrValues);
            jDynaAttrs.put("attr_10000", jAttr_10000);
            return true;
        }
        return false;
    }

    /**
     * Downloads images listed as {url, type} objects. Mode "0" (the default) refuses with code
     * "112" when the product already has images. Mode "1" replaces them, "2" puts the new images
     * before the existing ones, and "3" appends the new ones after. Returns code "0" on success or
     * "100" when no image was uploaded.
     */
    static JSONObject uploadImagesByUrl(JSONObject jProduct, JSONArray imageUrls, JSONObject jConfig) throws Exception {
        JSONObject jResult = new JSONObject();
        int mainImageLimit = jConfig.optInt("mainImageLimit", 10);
        String doIfImageExist = jConfig.optString("doIfImageExist", "0");
        JSONObject jDynaAttrs = jProduct.optJSONObject("DynaAttrs");
        if (jDynaAttrs == null) {
            jDynaAttrs = new JSONObject();
            jProduct.put("DynaAttrs", jDynaAttrs);
        }
        // Read from the product but only stored back after at least one upload succeeds; the early
        // returns leave attr_10000 as found.
        JSONObject jAttr_10000 = jDynaAttrs.optJSONObject("attr_10000");
        if (jAttr_10000 == null) {
            jAttr_10000 = new JSONObject();
        }

        JSONArray jAttrValues = jAttr_10000.optJSONArray("value");
        if (jAttrValues == null) {
            jAttrValues = new JSONArray();
        }
        // This refusal happens before any download, so nothing is fetched or registered.
        if (jAttrValues.length() > 0 && doIfImageExist.equals("0")) {
            jResult.put("code", "112");
            jResult.put("msg", "商品已经存在图片");
            return jResult;
        }
        JSONArray jNewImages = new JSONArray();

        String merchantId = jProduct.optString("merchantId");
        String fileColumnId = null;
        for (int i = 0; i < imageUrls.length(); i++) {
            JSONObject jImage = imageUrls.optJSONObject(i);
            String url = jImage.optString("url");
            String type = jImage.optString("type");
            if (StringUtils.isBlank(url) || StringUtils.isBlank(type)) {
                continue;
            }
            // A malformed url throws MalformedURLException out of the method and abandons the
            // remaining images. Only http and https are fetched; other schemes are skipped.
            URL imageUrl = new URL(url);
            String protocol = imageUrl.getProtocol();
            if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
                continue;
            }
            // A connection failure here propagates as an exception. Once the stream is open,
            // finally closes it even if uploadFile throws.
            InputStream inputStream = imageUrl.openStream();
            String pigeonFileId;
            try {
                pigeonFileId = IsoneBaseEngine.fileService.uploadFile(inputStream, type);
            } finally {
                inputStream.close();
            }
            if (!StringUtils.isBlank(pigeonFileId)) {

                if (fileColumnId == null) {
                    JSONObject jFileColumn =
                            IsoneBaseEngine.fileColumnService.getFileColumnByCurrentTime(merchantId, FileColumnType.localImport.name());
                    fileColumnId = jFileColumn.optString("id");
                }

                JSONObject jUpLoadFile = new JSONObject();
                jUpLoadFile.put("fileId", pigeonFileId);
                jUpLoadFile.put("columnId", fileColumnId);
                jUpLoadFile.put("merchantId", merchantId);

                String fileId = IsoneBaseEngine.fileService.addFile(jUpLoadFile, fileColumnId);
                JSONObject jImageAttr = new JSONObject();
                jImageAttr.put("fileId", pigeonFileId);
                jImageAttr.put("id", fileId);
                jImageAttr.put("existWatermark", "hidden");
                jNewImages.put(jImageAttr);
                if (jNewImages.length() >= mainImageLimit) {
                    break;
                }
            }
        }
        if (jNewImages.length() > 0) {
            // Mode "0" gets here only when the product had no images, so it acts the same as "1".
            if (doIfImageExist.equals("0") || doIfImageExist.equals("1")) {
                jAttr_10000.put("value", jNewImages);
            } else if (doIfImageExist.equals("2")) {
                for (int i = 0; i < jAttrValues.length(); i++) {
                    jNewImages.put(jAttrValues.optJSONObject(i));
                }
                jAttr_10000.put("value", jNewImages);
            } else if (doIfImageExist.equals("3")) {
                for (int i = 0; i < jNewImages.length(); i++) {
                    jAttrValues.put(jNewImages.optJSONObject(i));
                }
                jAttr_10000.put("value", jAttrValues);
            }
            // For a mode outside "0" to "3", no branch sets "value", so the attribute is stored as
            // read (or empty if just created) while the result still reports code "0".
            jDynaAttrs.put("attr_10000", jAttr_10000);
            jResult.put("code", "0");
            jResult.put("msg", "图片上传成功");
            return jResult;
        } else {
            jResult.put("code", "100");
            jResult.put("msg", "其他原因（可能是图片名称或者图片格式不正确）");
            return jResult;
        }

    }

    /**
     * Sorts by file name alone with String.compareTo, which is case-sensitive and
     * character-by-character. So "img10.jpg" sorts before "img2.jpg", and uppercase names come
     * before lowercase ones.
     */
    static List<File> getSortFiles(File[] files) throws Exception {
        List<File> records = new ArrayList<File>();
        for (int i = 0; i < files.length; i++) {
            records.add(files[i]);
        }
        Collections.sort(records, new Comparator<File>() {
            public int compare(File o1, File o2) {
                String fileName1 = o1.getName();
                String fileName2 = o2.getName();
                return fileName1.compareTo(fileName2);
            }
        });
        return records;
    }
}
