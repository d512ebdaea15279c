/*
 * Imports product images from a directory tree. readData walks every file under realUploadPath
 * joined with origPath, and dealImageFileData treats each file's parent directory name as the
 * product key for merchant m_100. Each image is uploaded, registered as a file record, and
 * appended to the image attribute attr_10000 of the product's head version. The version is then
 * saved and, when its column has an attribute template, used to generate related images.
 * Exceptions are printed per file, so a failure in one file does not stop the rest.
 */
package net.taltevan.isone.modules.interaction.reader.product;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.dynaattr.DynaAttrUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.interaction.common.FileUtils;
import net.taltevan.isone.modules.interaction.reader.IReader;
import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReadProductImagePolicy implements IReader {
    /**
     * Must be set before readData; its file system turns the uploaded fileId into the full URL
     * stored on the image.
     */
    IPigeonEngine pigeon;
    private String origPath;
    private String realUploadPath;
    private JSONObject imageAttrValue;

    @Override
    public void readData() throws Exception {
        try {

            // Both parts come from the setters, and an unset one appears in the path as the text
            // null. For example, /srv/upload and prod give /srv/upload/prod on a Unix separator.
            String path = realUploadPath + File.separator + origPath;
            Collection<String> files = FileUtils.listAll(path);
            for (String filePath : files) {
                try {
                    File file = new File(filePath);
                    dealImageFileData(file);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns early without changes when the directory name maps to no product or the upload
     * yields null. Other failures are printed and swallowed, so callers see no exception.
     */
    public void dealImageFileData(File file) throws Exception {
        // Sort position stored on the file record; it stays 100 unless the file is renamed below.
        int pos = 100;
        String productSkuId = null;
        try {
            String merchantId = "m_100";
            String fileColumnId = "m_100_FileColumnRoot";
            // 获取当前路径了的名称和路径
            String origfileName = file.getName();  //001.jpg
            String fileName = FilenameUtils.getBaseName(origfileName); //001
            String ext = FilenameUtils.getExtension(origfileName); //jpg
            String origfilePath = file.getPath();//c:/upload/001/001.jpg
            File parentFile = file.getParentFile();
            String parentFileName = parentFile.getName(); //001

            //通过商品SPUname找自己规格
            productSkuId = IsoneModulesEngine.pskuService.getProductId(merchantId, parentFileName);
            // Blank means no product matches the directory name, so the file is left untouched.
            if (StringUtils.isBlank(productSkuId)) {
                return;
            }

            //处理文件名称，为一个规格i多个图片做准备
            File newFile = null;
            String baseName = FilenameUtils.getBaseName(origfileName);
            // A base name shorter than the directory name is taken as an image index. In directory
            // 001, 2.jpg becomes 001_2.jpg with pos 2, while 001.jpg keeps its name and pos 100. A
            // short non-numeric name such as a.jpg makes Integer.valueOf throw after the rename,
            // and that file is skipped.
            if (baseName.length() < parentFileName.length()) {
                String newFileName = parentFileName + "_" + baseName;
                String newFilePath = parentFile.getPath() + File.separator + newFileName + "." + ext;
                newFile = new File(newFilePath);
                file.renameTo(newFile);
                pos = Integer.valueOf(baseName);
            }
            if (newFile != null) {
                file = newFile;
            }

            JSONObject fileObject = IsoneBaseEngine.fileService.uploadFile(file, ext);
            if (fileObject == null) {
                return;
            }
            //对于附件，没有缩略图
            String fileId = fileObject.getString("fileId");
            // The suffix is the text after the last dot of the stored id, lowercased. With no dot,
            // lastIndexOf gives -1 and the whole id is used.
            String suffix = fileId.substring(fileId.lastIndexOf(".") + 1, fileId.length()).toLowerCase();
            // Documents and archives get a type icon, with docx sharing the doc icon. Images point
            // at the upload path, and anything else gets a placeholder.
            if (suffix.equals("rar") || suffix.equals("xls") || suffix.equals("doc") || suffix.equals("docx") || suffix.equals("pdf") || suffix.equals("swf") || suffix.equals("txt") || suffix.equals("zip")) {
                if (suffix.equals("docx"))
                    fileObject.put("showImageUrl", "../OurHome/style/workplace/images/doc.jpg");
                else
                    fileObject.put("showImageUrl", "../OurHome/style/workplace/images/" + suffix + ".jpg");
            } else if (suffix.equals("jpg") || suffix.equals("gif") || suffix.equals("png") || suffix.equals("jpeg")) {                    // 确定上传的文件真实存储路径
                fileObject.put("showImageUrl", "../upload" + fileObject.getString("fileId"));
            } else {
                fileObject.put("showImageUrl", "../OurHome/style/workplace/images/null.jpg");
            }

            fileObject.put("columnId", fileColumnId);
            fileObject.put("merchantId", merchantId);
            fileObject.put("fileName", file.getName());
            fileObject.put("tag", "");
            fileObject.put("pos", pos);
            // addFile stores the metadata under the fixed file column and returns the id used to
            // reload the record.
            fileId = IsoneBaseEngine.fileService.addFile(fileObject, fileColumnId);

            //重新获取IFile,增加createTime，由于对IFile更新了columnId,故需要重新获取
            JSONObject jImage = IsoneBaseEngine.fileService.getFile(fileId);

            // Images are always written to the head version and attributed to user u_0.
            String versionId = "head";
            String userId = "u_0";
            JSONObject jVersionProduct = IsoneModulesEngine.productService.getProduct(productSkuId, versionId);

            JSONObject headDynaAttrs = jVersionProduct.optJSONObject("DynaAttrs");


            JSONObject dynaAttrs = new JSONObject();
            JSONObject imageAttrValue = new JSONObject();



            JSONArray imageArray = null;
            // A missing attr_10000, or any exception while reading it, starts a fresh list.
            // Otherwise the new image is appended, so processing the same file twice adds it
            // twice.
            try {
                if (headDynaAttrs.get("attr_10000") == null) {
                    imageArray = new JSONArray();
                }else {
                    JSONObject tempAttr = (JSONObject) headDynaAttrs.get("attr_10000");
                    imageArray = tempAttr.getJSONArray("value");
                }
            } catch (Exception e) {
                imageArray = new JSONArray();
            }

            //删除不必要的属性
            jImage.remove("createTime");
            jImage.remove("dateTime");
            jImage.remove("merchantId");
            jImage.remove("columnId");
            jImage.remove("lastModifyTime");
            jImage.remove("fileName");
            jImage.remove("pos");
            jImage.remove("showImageUrl");
            jImage.remove("tag");

            //额外增加的属性
            jImage.put("addWatermark", Boolean.FALSE);
            jImage.put("changeSize", Boolean.TRUE);
            jImage.put("showWatermark", Boolean.FALSE);

            // The URL is built from the upload's fileId, not from the id returned by addFile.
            String fullUrl = pigeon.getFileSystem().getUrl(fileObject.getString("fileId"));
            jImage.put("value", fullUrl);
            imageArray.put(jImage);

            imageAttrValue.put("value", imageArray);
            imageAttrValue.put("canBeEdit", Boolean.TRUE);

            dynaAttrs.put("attr_10000", imageAttrValue);

            // dynaAttrs holds only attr_10000, so this replaces that attribute in headDynaAttrs
            // with the extended list and leaves the other attributes as loaded.
            Map dynaAttrsMap = dynaAttrs.getObjectMap();
            Iterator it = dynaAttrsMap.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String key = (String) entry.getKey();
                Object value = entry.getValue();
                headDynaAttrs.put(key, value);
            }


            String origProductColumnId = jVersionProduct.optString("columnId");

            // The template depends on the product's column. Without a template the product is
            // still saved, but related images are not generated.
            String templateId = IsoneBaseEngine.columnService.getAttrTemplateId(origProductColumnId);
            JSONObject jTemplate = DynaAttrUtil.getCompleteAttrTemplate(templateId);

            //保存
            IsoneModulesEngine.productService.updateProduct(productSkuId, versionId, jVersionProduct, userId, origProductColumnId, merchantId);
            if (jTemplate != null) {
                IsoneBaseEngine.prelatedFileService.generateRelatedImages(jVersionProduct, jTemplate);
            }
            // Prints the directory name as progress after a successful save.
            System.out.println(parentFileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getOrigPath() {
        return origPath;
    }

    /**
     * Directory, relative to realUploadPath, that readData scans.
     */
    public void setOrigPath(String origPath) {
        this.origPath = origPath;
    }

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    public String getRealUploadPath() {
        return realUploadPath;
    }

    /**
     * Base upload directory; it must be set together with origPath before readData.
     */
    public void setRealUploadPath(String realUploadPath) {
        this.realUploadPath = realUploadPath;
    }
}
