/*
 * Stores and reads, for each original file, a JSON document of related files in the Pigeon
 * flex-object store, keyed "<fileId>_RelateFiles" and grouped by "RelateFiles_<type>".
 * addRelatedFile holds a resource lock on that key while it reads, changes and saves the document.
 * addWaterMark writes a watermarked image into Pigeon and then records it through addRelatedFile.
 * The template overload of generateRelatedImages loads the complete template and hands it to the
 * JSON overload, which queues every picture id for resizing. shouldAddWatermark reads a
 * per-merchant switch from system arguments.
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

import net.taltevan.isone.base.dynaattr.DynaAttrUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.filemanagement.IRelatedFileService;
import net.taltevan.isone.modules.filemanagement.image.ImageUtil;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.resourcelock.IResourceLock;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NormalRelatedFileService implements IRelatedFileService {

    /**
     * Pigeon engine used for ID generation, document storage and file output.
     */
    IPigeonEngine pigeon;
    /**
     * Lock service that addRelatedFile needs. It must be set through setLocker before that method,
     * or addWaterMark, is called.
     */
    IResourceLock locker;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    public void setLocker(IResourceLock locker) {
        this.locker = locker;
    }

    /**
     * Builds the document key, e.g. "f1" gives "f1_RelateFiles". The same key is also used as the
     * lock name.
     */
    public String getRelateFilesId(String oriFileId) throws Exception {
        return oriFileId + "_RelateFiles";
    }

    public String getRelateFileTypeKey(String relatedType) throws Exception {
        return "RelateFiles_" + relatedType;
    }

    public String getNewId() throws Exception {
        // Takes the next value of the "RelatedFile" sequence, prefixed with "rfile_".
        return "rfile_" + pigeon.getIdGenerator().getId("RelatedFile");
    }


    private void saveRelateFiles(String oriFileId, JSONObject jRelateFiles) throws Exception {
        String id = getRelateFilesId(oriFileId);
        // Overwrites the stored document with the full serialized JSON.
        pigeon.getFlexObjectFactory().saveContent(id, jRelateFiles.toString());
    }

    @Override
    public JSONObject getRelateFiles(String oriFileId) throws Exception {
        // Blank or absent content returns an unsaved skeleton holding "id" and "fileId".
        String id = getRelateFilesId(oriFileId);
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if(StringUtils.isBlank(s)) {
            JSONObject jRelateFiles = new JSONObject();
            jRelateFiles.put("id", id);
            jRelateFiles.put("fileId", oriFileId);
            return jRelateFiles;
        }
        return new JSONObject(s);
    }
    
    @Override
    public List<JSONObject> getListDataByIds(List<String> oriFileIds,boolean keepNull) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if (oriFileIds.size() == 0) {
            return result;
        }
        List<String> objIds = new Vector<String>();
        for(String objId:oriFileIds) {
            objIds.add(getRelateFilesId(objId));
        }
        List<String> lists = pigeon.getFlexObjectFactory().getContents(objIds);
        for (String s : lists) {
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
        // The lock is taken on the document key, so additions to the same file do not interleave
        // their read and save steps. The finally block releases the lock even when reading, ID
        // generation or saving throws. An entry without an id gets a generated one written into
        // the caller's object.
        String id = getRelateFilesId(oriFileId);
        locker.Lock(id);
        try {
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
        finally {
            locker.Unlock(id);
        }
    }


    private void setRelatedFile(JSONObject jRelateFiles, String relatedType, String relateFileId, JSONObject jRelateFile) throws Exception {
        if (jRelateFiles == null) {
            return;
        }
        // A missing type map is created and put into the document before the entry, so the entry
        // ends up inside the document.
        JSONObject relateFiles = getRelatedFilesByType(jRelateFiles, relatedType);
        if (relateFiles == null) {
            relateFiles = new JSONObject();
            String key = getRelateFileTypeKey(relatedType);
            jRelateFiles.put(key, relateFiles);
        }
        relateFiles.put(relateFileId, jRelateFile);
    }

    /**
     * Edits only the in-memory document; nothing is saved here.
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
        // Returns null when the key is absent or its value is not an object.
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
                javax.imageio.ImageIO.write(bufferedImage, imageType, imOut);
            } finally {
                imOut.close();
            }
            stream = new ByteArrayInputStream(bs.toByteArray());
            os = pigeon.getFileSystem().openOutputSystem(newFileId);
            byte[] buffer = new byte[2048];
            int n;

            while ((n = stream.read(buffer)) >= 0) { // 将文件写入服务器
                os.write(buffer, 0, n);
            }
            os.flush();
            os.close();

            JSONObject newFileObject = new JSONObject();
            // Size text and entry id, e.g. 300 by 200 gives "300X200". The same size for the same
            // original replaces the older entry.
            String size = width + "X" + height;
            newFileObject.put("id", size);
            newFileObject.put("fileId", newFileId);
            newFileObject.put("size", size);
            newFileObject.put("fileName", origFile.optString("fileName"));
            newFileObject.put("origId", origFile.optString("id"));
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
    public boolean shouldAddWatermark(String merchantId) {
        try {
            if (!StringUtils.isNotBlank(merchantId)) {
                return false;
            }
            String shouldAddWatermark = SysArgumentUtil.getSysArgumentStringValue(merchantId, "c_m_1051", "ShouldAddWatermark");
            if (StringUtils.isNotBlank(shouldAddWatermark) && shouldAddWatermark.equals("true")) {
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void generateRelatedImages(JSONObject jObj, String templateId) throws Exception {
        // Does nothing for a null object or a blank template id. Otherwise it loads the complete
        // template and delegates, and the delegate also returns early if that template is null.
        if (jObj == null || StringUtils.isBlank(templateId)) {
            return;
        }
        JSONObject jTemplate = DynaAttrUtil.getCompleteAttrTemplate(templateId);
        generateRelatedImages(jObj, jTemplate);
    }

    /*
     *  简化上面的方法,直接开始处理参数提供的JSONObject产品数据(上面的方法是通过其中的模板ID,再取具体模板数据,来处理产品数据)
    */
    @Override
    public void generateRelatedImages(JSONObject jObj, JSONObject jTemplate) throws Exception {
        // Walks template groups and attributes, skipping missing arrays and entries that are not
        // objects. Only picture attributes whose value exists in DynaAttrs are handled. The
        // "changeSize" and "addWatermark" flags are not read here: every non-blank picture id goes
        // to the resize queue, and nothing goes to the watermark queue.
        if (jObj == null || jTemplate == null) {
            return;
        }
        JSONObject dynaAttrs = jObj.optJSONObject("DynaAttrs");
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

                    // A single picture is queued only when its "id" is non-blank.
                    String id = attrValues.optString("id");
                    if (!StringUtils.isBlank(id)) {
                        IsoneModulesEngine.changeImageSizeQueService.addQueue(id);
                    }
                } else if (type.equals("attrtype_piclist")) {
                    // Each picture-list element must be an object. An attribute without a "value"
                    // array is skipped.
                    JSONArray values = attrValues.optJSONArray("value");
                    if (values == null) continue;
                    for (int k = 0; k < values.length(); k++) {
                        JSONObject value = values.getJSONObject(k);
                        String id = value.optString("id");
                        if (StringUtils.isBlank(id)) {
                            continue;
                        }
                        IsoneModulesEngine.changeImageSizeQueService.addQueue(id);
                    }
                }
            }
        }

    }

    /*
     * 为产品生成改变尺寸图片，根据product数据生成,而无须再根据模板JSON
     */
    @Override
    public void generateRelatedImages(JSONObject jProduct) throws Exception {
        // Needs no template: it reads only the attribute "attr_10000" from DynaAttrs and queues
        // each listed picture for resizing. The attribute's type is not checked. A null product,
        // or missing DynaAttrs or attribute, returns without queuing anything.
        if (jProduct == null) {
            return;
        }
        JSONObject dynaAttrs = jProduct.optJSONObject("DynaAttrs");
        if (dynaAttrs == null) {
            return;
        }

        JSONObject attrValues = dynaAttrs.optJSONObject("attr_10000");
        if (attrValues == null) {
            return;
        }

        {
            {

                JSONArray values = attrValues.optJSONArray("value");
                for (int k = 0; k < values.length(); k++) {
                    // Each element must be an object; elements with a blank id are skipped.
                    JSONObject value = values.getJSONObject(k);
                    String id = value.optString("id");
                    if (StringUtils.isBlank(id)) {
                        continue;
                    }
                    IsoneModulesEngine.changeImageSizeQueService.addQueue(id);
                }
            }
        }
    }
}
