/*
 * Keeps, for each original file, one JSON document of related files in the Pigeon flex-object
 * store, under the key "<fileId>_RelateFiles". Inside that document, entries are grouped by type
 * under "RelateFiles_<type>" and keyed by related-file id. addRelatedFile reads the document, or
 * starts an empty one, inserts the entry and writes the whole document back. addWaterMark renders
 * a watermarked copy, streams it into the Pigeon file system and records it through
 * addRelatedFile. The generateRelatedImages overloads walk the picture attributes of an object's
 * DynaAttrs and put image ids on the resize and watermark queues according to each picture's
 * flags.
 */
package net.taltevan.isone.modules.filemanagement.impl;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageOutputStream;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.filemanagement.IPRelatedFileService;
import net.taltevan.isone.modules.filemanagement.image.ImageUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 使用Pigeon的关联文件或添加水印等逻辑
 */
public class NormalPRelatedFileService implements IPRelatedFileService {
    /**
     * Supplies the ID generator, the flex-object store and the file system. It must be set through
     * setPigeon before any method other than the two key builders is called.
     */
    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    /**
     * Builds the storage key of a file's document, e.g. "f1" gives "f1_RelateFiles".
     * getRelateFiles also writes this key into the document's "id" field.
     */
    public String getRelateFilesId(String oriFileId) throws Exception {
        return oriFileId + "_RelateFiles";
    }

    /**
     * Builds the property name that holds one type's map inside the document, e.g. type "2" gives
     * "RelateFiles_2".
     */
    public String getRelateFileTypeKey(String relatedType) throws Exception {
        return "RelateFiles_" + relatedType;
    }

    /**
     * Takes the next value of Pigeon's "RelatedFile" sequence and prefixes it with "rfile_".
     */
    public String getNewId() throws Exception {
        return "rfile_" + pigeon.getIdGenerator().getId("RelatedFile");
    }


    /**
     * Replaces the stored content with the full serialized document. Nothing already stored is
     * merged, so the caller must pass the complete, freshly read document.
     */
    private void saveRelateFiles(String oriFileId, JSONObject jRelateFiles) throws Exception {
        String id = getRelateFilesId(oriFileId);
        pigeon.getFlexObjectFactory().saveContent(id, jRelateFiles.toString());
    }

    @Override
    public JSONObject getRelateFiles(String oriFileId) throws Exception {
        // Blank or absent content yields an unsaved skeleton holding only "id" and "fileId".
        // Callers can add entries to it and save it without a separate create step.
        String id = getRelateFilesId(oriFileId);
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s)) {
            JSONObject jRelateFiles = new JSONObject();
            jRelateFiles.put("id", id);
            jRelateFiles.put("fileId", oriFileId);
            return jRelateFiles;
        }
        return new JSONObject(s);
    }

    @Override
    public List<JSONObject> getListDataByIds(List<String> oriFileIds, boolean keepNull) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if (oriFileIds.size() == 0) {
            return result;
        }
        List<String> objIds = new Vector<String>();
        for (String objId : oriFileIds) {
            objIds.add(getRelateFilesId(objId));
        }
        List<String> lists = pigeon.getFlexObjectFactory().getContents(objIds);
        for (String s : lists) {
            // With keepNull, a blank content still takes a slot as null. Without it, the entry is
            // dropped, so later results move to lower positions.
            if (StringUtils.isBlank(s)) {
                if (keepNull) {
                    result.add(null);
                }
                continue;
            }
            result.add(new JSONObject(s));
        }
        return result;
    }

    @Override
    public String addRelatedFile(String oriFileId, String relatedType, JSONObject jRelateFile) throws Exception {
        JSONObject jRelateFiles = getRelateFiles(oriFileId);
        String relateFileId = jRelateFile.optString("id");
        if (StringUtils.isBlank(relateFileId)) {
            relateFileId = getNewId();
            jRelateFile.put("id", relateFileId);
        }
        setRelatedFile(jRelateFiles, relatedType, relateFileId, jRelateFile);
        saveRelateFiles(oriFileId, jRelateFiles);

        return relateFileId;
    }


    private void setRelatedFile(JSONObject jRelateFiles, String relatedType, String relateFileId, JSONObject jRelateFile) throws Exception {
        if (jRelateFiles == null) {
            return;
        }
        // When the type map is missing, it is created and attached to the parent before the entry
        // goes in. The parent holds that same object, so the later put also lands in the document.
        JSONObject relateFiles = getRelatedFilesByType(jRelateFiles, relatedType);
        if (relateFiles == null) {
            relateFiles = new JSONObject();
            String key = getRelateFileTypeKey(relatedType);
            jRelateFiles.put(key, relateFiles);
        }
        relateFiles.put(relateFileId, jRelateFile);
    }

    /**
     * Changes only the in-memory document, so the caller must save it afterwards. A missing type
     * map or a missing id changes nothing.
     */
    private void removeRelatedFile(JSONObject jRelateFiles, String relatedType, String relateFileId) throws Exception {
        if (jRelateFiles == null) {
            return;
        }
        JSONObject relateFiles = getRelatedFilesByType(jRelateFiles, relatedType);
        if (relateFiles == null) {
            return;
        }
        relateFiles.remove(relateFileId);
    }

    @Override
    public JSONObject getRelatedFilesByType(JSONObject jRelateFiles, String relatedType) throws Exception {
        if (jRelateFiles == null) {
            return null;
        }
        String key = getRelateFileTypeKey(relatedType);
        // Returns null when the type key is absent or holds something other than a JSON object.
        return jRelateFiles.optJSONObject(key);
    }

    /**
     * @deprecated 改变文件图片的大小
     */
    @Override
    @Deprecated
    public void changeSize(JSONObject origFile, Image origImage, String newFileId, String imageType, int width, int height) throws Exception {
        // not implement
    }

    @Override
    public void addWaterMark(JSONObject origFile, Image origImage, Image waterMarkImage, String newFileId, String imageType, int width, int height) throws Exception {
        OutputStream os = null;
        InputStream stream = null;
        try {
            BufferedImage bufferedImage = ImageUtil.addWaterMark(origImage, waterMarkImage, width, height);

            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            ImageOutputStream imOut = ImageIO.createImageOutputStream(bs);
            try {
                // imOut is closed in finally so that its buffered output reaches bs before
                // toByteArray reads it.
                javax.imageio.ImageIO.write(bufferedImage, imageType, imOut);
            } finally {
                imOut.close();
            }
            stream = new ByteArrayInputStream(bs.toByteArray());
            os = pigeon.getFileSystem().openOutputSystem(newFileId);
            byte[] buffer = new byte[2048];
            int n;

            // read returns -1 at the end of the array, which ends the copy loop.
            while ((n = stream.read(buffer)) >= 0) { // 将文件写入服务器
                os.write(buffer, 0, n);
            }
            os.flush();
            os.close();

            JSONObject newFileObject = new JSONObject();
            // The entry id is the size text, e.g. width 300 and height 200 give "300X200". A later
            // watermark of the same size for the same original therefore replaces this entry.
            String size = width + "X" + height;
            newFileObject.put("id", size);
            newFileObject.put("fileId", newFileId);
            newFileObject.put("size", size);
            newFileObject.put("fileName", origFile.optString("fileName"));
            newFileObject.put("origId", origFile.optString("id"));
            // Filed under related type "2", on the original file's "id", with "origId" pointing
            // back to it.
            addRelatedFile(origFile.optString("id"), "2", newFileObject);
        } finally {
            if (os != null) {
                os.close();
            }
            if (stream != null) {
                stream.close();
            }
        }
    }

    @Override
    public void generateRelatedImages(JSONObject obj, String templateId) throws Exception {
        // Returns without doing anything when the object, the template id or the object's
        // DynaAttrs is missing.
        if (obj == null || StringUtils.isBlank(templateId)) {
            return;
        }
        JSONObject dynaAttrs = obj.optJSONObject("DynaAttrs");
        if (dynaAttrs == null) {
            return;
        }
        // Groups come from the template service and each group's attributes from the dyna-attr
        // service. The value for each attribute is then looked up in DynaAttrs by attribute id.
        List<JSONObject> groups = IsoneBaseEngine.attrTemplateService.getAttrGroups(templateId);
        for (int i = 0; i < groups.size(); i++) {
            JSONObject group = groups.get(i);
            // getString throws when a group has no "id", which aborts the remaining groups.
            String groupId = group.getString("id");
            List attrs = IsoneBaseEngine.dynaAttrService.getGroupAttrs(groupId);
            for (int j = 0; j < attrs.size(); j++) {
                JSONObject attr = (JSONObject) attrs.get(j);
                String attrId = attr.optString("id");
                String type = attr.optString("type");
                // Only single pictures and picture lists are processed; every other attribute type
                // is skipped.
                if (!type.equals("attrtype_pic") && !type.equals("attrtype_piclist")) {
                    continue;
                }
                JSONObject attrValues = dynaAttrs.optJSONObject(attrId);
                if (attrValues == null) {
                    continue;
                }
                if (type.equals("attrtype_pic")) {
                    String id = attrValues.optString("id");
                    if (!StringUtils.isBlank(id)) {
                        // Both flags default to false when absent. A picture with both flags set
                        // goes onto both queues, and one with neither flag is not queued.
                        boolean changeSize = attrValues.optBoolean("changeSize");
                        boolean addWatermark = attrValues.optBoolean("addWatermark");
                        if (changeSize) {
                            IsoneModulesEngine.changeImageSizeQueService.addQueue(id);
                        }
                        if (addWatermark) {
                            IsoneModulesEngine.addWatermarkQueService.addQueue(id);
                        }
                    }
                }
                else if (type.equals("attrtype_piclist")) {
                    // A picture-list value without a "value" array is skipped, as in the overload
                    // below; getJSONObject throws on an element that is not an object.
                    JSONArray values = attrValues.optJSONArray("value");
                    if (values == null) continue;
                    for (int k = 0; k < values.length(); k++) {
                        JSONObject value = values.getJSONObject(k);
                        String id = value.optString("id");
                        if (!StringUtils.isBlank(id)) {
                            boolean changeSize = value.optBoolean("changeSize");
                            boolean addWatermark = value.optBoolean("addWatermark");
                            if (changeSize) {
                                IsoneModulesEngine.changeImageSizeQueService.addQueue(id);
                            }
                            if (addWatermark) {
                                IsoneModulesEngine.addWatermarkQueService.addQueue(id);
                            }
                        }
                    }
                }
            }
        }
    }

    // 简化上面的方法,直接开始处理参数提供的JSONObject产品数据(上面的方法是通过其中的模板ID,再取具体模板数据,来处理产品数据)
    @Override
    public void generateRelatedImages(JSONObject obj, JSONObject jTemplate) throws Exception {
        // Reads the groups straight from the given template, shaped as
        // {"groups":[{"attrs":[{"id","type"}]}]}. A missing array, or an entry that is not an
        // object, at any level is skipped rather than thrown on.
        if (obj == null || jTemplate == null) {
            return;
        }
        JSONObject dynaAttrs = obj.optJSONObject("DynaAttrs");
        if (dynaAttrs == null) {
            return;
        }
        JSONArray jGroups = jTemplate.optJSONArray("groups");
        if (jGroups == null) return;
        for (int i = 0; i < jGroups.length(); i++) {
            JSONObject group = jGroups.optJSONObject(i);
            if (group == null) continue;

            JSONArray attrs = group.optJSONArray("attrs");
            if (attrs == null) continue;

            for (int j = 0; j < attrs.length(); j++) {
                JSONObject attr = attrs.optJSONObject(j);
                if (attr == null) continue;

                String attrId = attr.optString("id");
                String type = attr.optString("type");

                // Only single pictures and picture lists are processed; every other attribute type
                // is skipped.
                if (!type.equals("attrtype_pic") && !type.equals("attrtype_piclist")) {
                    continue;
                }

                JSONObject attrValues = dynaAttrs.optJSONObject(attrId);
                if (attrValues == null) {
                    continue;
                }

                if (type.equals("attrtype_pic")) {
                    String id = attrValues.optString("id");
                    if (!StringUtils.isBlank(id)) {
                        // Each flag is queued on its own, so one id can go onto the resize queue,
                        // the watermark queue or both.
                        boolean changeSize = attrValues.optBoolean("changeSize");
                        boolean addWatermark = attrValues.optBoolean("addWatermark");
                        if (changeSize) {
                            IsoneModulesEngine.changeImageSizeQueService.addQueue(id);
                        }
                        if (addWatermark) {
                            IsoneModulesEngine.addWatermarkQueService.addQueue(id);
                        }
                    }
                }
                else if (type.equals("attrtype_piclist")) {
                    JSONArray values = attrValues.optJSONArray("value");
                    if (values == null) continue;
                    for (int k = 0; k < values.length(); k++) {
                        // getJSONObject throws on an element that is not an object, which ends the
                        // whole walk.
                        JSONObject value = values.getJSONObject(k);
                        String id = value.optString("id");
                        if (!StringUtils.isBlank(id)) {
                            boolean changeSize = value.optBoolean("changeSize");
                            boolean addWatermark = value.optBoolean("addWatermark");
                            if (changeSize) {
                                IsoneModulesEngine.changeImageSizeQueService.addQueue(id);
                            }
                            if (addWatermark) {
                                IsoneModulesEngine.addWatermarkQueService.addQueue(id);
                            }
                        }
                    }
                }
            }
        }
    }
}
