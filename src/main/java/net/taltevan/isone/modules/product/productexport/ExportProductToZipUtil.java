/*
 * Packs one page of products into a zip archive. It fetches the records and downloads each
 * product's listed images, plus every image in an img tag of its HTML content, into a per-export
 * folder. Each image is named by the MD5 of its URL, and the content's image URLs are rewritten to
 * those local names. The records are then written one JSON object per line into a sibling .json
 * file, the folder and file are zipped, the zip is optionally uploaded, and the temporary folder
 * and file are removed. A digest map made once per export stops any image from being downloaded
 * twice across all records, and each stage's elapsed time is stored under "execTimes" in the
 * result.
 */
package net.taltevan.isone.modules.product.productexport;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Zip;
import org.apache.tools.ant.types.FileSet;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 *  Desc: 导出商品关键类
 */
public class ExportProductToZipUtil {
    
    /**
     * 导出商品信息
     * @param merchantId
     * @param columnId
     * @param jConfig
     * @param jSearchParams
     * @param page -- 导出商品页码
     * @param limit -- 导出商品个数
     * @return
     * @throws Exception
     */
    public static JSONObject doExportProduct(String merchantId, String columnId, JSONObject jConfig, JSONObject jSearchParams, int page, int limit)throws Exception{
        JSONObject jResult = new JSONObject();
        // rootDir and subDir are declared outside the try so the catch block can find and remove
        // whatever temporary files were already created.
        String rootDir = null;
        String subDir = null;
        try {
            long beginTime = System.currentTimeMillis();
            // Records are fetched before any folder name is generated, so a failure here leaves
            // subDir null and the catch has nothing to clean up.
            List<JSONObject> recordList = ExportProductToZipHelper.getProducts(merchantId,columnId, jSearchParams, page, limit);
            long endGetProductTime = System.currentTimeMillis();
            //设置获取商品耗时
            setExecTime(jResult, "totalGetProductTime", "获取商品总耗时", beginTime, endGetProductTime);
            
            //获取临时文件夹路径
            subDir = getNewFolder();
            rootDir = jConfig.optString("rootDir");
            // With rootDir "/tmp/export" and subDir "p42", images go into /tmp/export/p42, the
            // records into /tmp/export/p42.json and the archive into /tmp/export/p42.zip.
            String imageDir = rootDir + "/" + subDir;
            String fileFullName = imageDir + ".json";
            
            // Keys are MD5 digests of image URLs and values the URL first seen for that digest.
            // Only the presence of a key is checked, and it is what skips repeat downloads across
            // products and between the desktop and mobile content.
            Map<String, String> tempMap = new ConcurrentHashMapExt<String, String>();
            //导出图片和商品列表json文件
            for(JSONObject jRecord : recordList){
                //导出商品主图到指定文件夹
                exportProductImage(jRecord, imageDir, tempMap, jConfig);
                //处理文本内容图片，并替换掉原引导内容图片
                String content = jRecord.optString("content");
                if(StringUtils.isNotBlank(content)){
                    // Each returned entry still holds the original src as "url". String.replace
                    // swaps every occurrence of it for the local file name, so repeated uses of
                    // one image are all rewritten before "url" is dropped from the entry.
                    JSONArray jContentImages = exportContentImage(content, imageDir, tempMap, jConfig);
                    for(int i = 0; i < jContentImages.length(); i++){
                        JSONObject jPic = jContentImages.optJSONObject(i);
                        String imageUrl = jPic.optString("url");
                        String imageKey = jPic.optString("key");
                        content = content.replace(imageUrl, imageKey);
                        jPic.remove("url");
                    }
                    jRecord.put("content", content);
                    jRecord.put("contentImages", jContentImages);
                }

                //处理手机端文本内容图片，并替换掉原引导内容图片
                String mobileContent = jRecord.optString("mobileContent");
                if(StringUtils.isNotBlank(mobileContent)){
                    // Same rewrite as for the desktop content, using the shared map, so an image
                    // already fetched for the desktop content is not downloaded again.
                    JSONArray jContentImages = exportContentImage(mobileContent, imageDir, tempMap, jConfig);
                    for (int i = 0; i < jContentImages.length(); i++) {
                        JSONObject jPic = jContentImages.optJSONObject(i);
                        String imageUrl = jPic.optString("url");
                        String imageKey = jPic.optString("key");
                        mobileContent = mobileContent.replace(imageUrl, imageKey);
                        jPic.remove("url");
                    }
                    jRecord.put("mobileContent", mobileContent);
                    jRecord.put("mobileContentImages", jContentImages);
                }
            }
            long endExportImagesTime = System.currentTimeMillis();
            //设置导出商品图片耗时
            setExecTime(jResult, "totalExportImagesTime", "导出商品图片总耗时", endGetProductTime, endExportImagesTime);
            //数据输出到json文件
            exportJsonDataFile(fileFullName, recordList);
            long endCreateJsonDataTime = System.currentTimeMillis();
            //设置生成json文件耗时
            setExecTime(jResult, "totalCreateJsonDataTime", "生成JSON数据文件总耗时", endExportImagesTime, endCreateJsonDataTime);

            // optBoolean yields false when the key is absent, in which case the zip stays on local
            // disk and no fileId is returned.
            boolean isUploadZipToFileSystem = jConfig.optBoolean("isUploadZipToFileSystem");
            String toZipFileName = rootDir + "/" + subDir + ".zip";
            //压缩到zip包中
            JSONObject jZipFile = zipCompress(toZipFileName, rootDir, subDir, subDir + ".json", isUploadZipToFileSystem);
            long endZipTime = System.currentTimeMillis();
            //设置生成zip包耗时
            setExecTime(jResult, "totalCreateZipTime", "生成zip包总耗时", endCreateJsonDataTime, endZipTime);
            //删除临时文件夹和文件
            deleteTempFiles(rootDir,subDir);
            long endTime = System.currentTimeMillis();
            //设置删除临时文件夹和文件耗时
            setExecTime(jResult, "totalDelTempFileTime", "删除临时文件总耗时", endZipTime, endTime);
            //设置总耗时
            setExecTime(jResult,"totalExportTime", "总耗时", beginTime, endTime);

            jResult.put("code","0");
            jResult.put("msg","导出商品顺利完成");
            // An uploaded zip is reported by fileId and the file service's internal path,
            // otherwise by its local path.
            if(jZipFile != null){
                jResult.put("fileId",jZipFile.optString("fileId"));
                jResult.put("fullPath", IsoneBaseEngine.fileService.getInternalPath(jZipFile.optString("fileId")));
            } else {
                jResult.put("fullPath", toZipFileName);
            }

        }catch (Exception e){
            e.printStackTrace();
            // subDir is non-null only once getNewFolder has returned, which is when temporary
            // files can exist.
            if(subDir != null){
                deleteTempFiles(rootDir, subDir);
            }
            jResult.put("code","999");
            jResult.put("msg","导出商品出现异常，异常信息为：" + e.getMessage());
        }

        return jResult;
    }
    
    /**
     * 设置耗时
     * @param jResult -- 返回json
     * @param key
     * @param name
     * @param beginTime -- 开始时间
     * @param endTime -- 结束时间
     * @throws Exception
     */
    private static void setExecTime(JSONObject jResult, String key, String name, long beginTime, long endTime)throws Exception{
        // The "execTimes" object is created on the first call and reused afterwards. Each key
        // holds text such as "总耗时:350毫秒" for begin 1000 and end 1350, and a repeated key
        // overwrites the earlier entry.
        JSONObject jExecTime = jResult.optJSONObject("execTimes");
        if(jExecTime == null){
            jExecTime = new JSONObject();
            jResult.put("execTimes", jExecTime);
        }
        jExecTime.put(key, name + ":" + (endTime - beginTime) + "毫秒");
    }
    
    /**
     * 导出数据json文件
     * @param fileFullName -- 文件全路径
     * @param recordList -- 数据集合
     * @throws Exception
     */
    private static void exportJsonDataFile(String fileFullName, List<JSONObject> recordList)throws Exception{
        BufferedWriter bufferedWriter = null;
        try {
            // The file is opened in append mode with UTF-8 encoding, so text is added after any
            // existing content of the same file rather than replacing it.
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileFullName,true), "UTF-8"));
            for(int i = 0; i < recordList.size() ; i++){
                JSONObject jRecord = recordList.get(i);
                bufferedWriter.write(jRecord.toString());
                // Writes a line break between records but none after the last, so three records
                // give two line breaks.
                if(i != recordList.size() - 1){
                    bufferedWriter.newLine();
                }
            }
            bufferedWriter.flush();
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrown so doExportProduct reports code "999" instead of zipping an incomplete data
            // file.
            throw e;
        }finally{
            if(bufferedWriter != null){
                bufferedWriter.close();
            }
        }
    }
    
    /**
     * 导出指定图片到目录下
     * @param imageUrl -- 图片路径
     * @param toDir -- 导出目录
     * @param toFileName -- 指定文件名
     * @param jConfig -- 配置
     * @throws Exception
     */
    private static void exportImage(String imageUrl,String toDir, String toFileName, JSONObject jConfig)throws Exception{
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            String contentImageDefaultUrl = jConfig.optString("contentImageDefaultUrl");
            // A URL without an http or https scheme is treated as relative and prefixed with the
            // configured base, e.g. "/img/a.jpg" becomes contentImageDefaultUrl + "/img/a.jpg".
            // Callers compute the file name from the unprefixed URL.
            if (!imageUrl.startsWith("http://") && !imageUrl.startsWith("https://")) {
                imageUrl = contentImageDefaultUrl + imageUrl;
            }
            inputStream = new URL(imageUrl).openStream();
            File newFileDir = new File(toDir);
            // The export folder is created on the first download, so an export that writes no
            // image never creates it.
            if(!newFileDir.exists()) {
                newFileDir.mkdirs();
            }
            File newFile = new File(toDir + "/" + toFileName);
            outputStream = new FileOutputStream(newFile);
            byte[] buffer = new byte[2048];
            int n;
            // Copies in 2048-byte chunks until read returns -1 at end of stream.
            while ((n = inputStream.read(buffer)) >= 0) {
                outputStream.write(buffer, 0, n);
            }
        }catch (IOException e){
            System.out.println("...........................................imageUrl=" + imageUrl);
            e.printStackTrace();
        }finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
        }

    }
    
    /**
     * 导出商品引导图
     * @param jRecord -- 商品json对象
     * @param imageDir -- 导出目录
     * @param tempMap -- 存放图片缓存
     * @param jConfig -- 配置
     * @throws Exception
     */
    private static void exportProductImage(JSONObject jRecord, String imageDir, Map<String, String> tempMap, JSONObject jConfig)throws Exception{
        // Products without an "images" array are skipped.
        JSONArray jImages = jRecord.optJSONArray("images");
        if(jImages == null){
            return;
        }
        for(int i = 0; i < jImages.length(); i++){
            JSONObject jPic = jImages.optJSONObject(i);
            String imageType = jPic.optString("type");
            String url = jPic.optString("url");
            String md5key = getImageNameByUrl(url);
            // With type "jpg" the name is the 32-character hex digest followed by ".jpg", and that
            // same name becomes the entry's "key".
            String toFileName = md5key + "." + imageType;
            jPic.put("key", toFileName);
            // The remote URL is removed from the record before download, so the exported record
            // refers to the image only by its local name.
            jPic.remove("url");
            String tempUrl = tempMap.get(md5key);
            if(tempUrl == null){
                tempMap.put(md5key, url);
                //真正导出图片的地方
                exportImage(url, imageDir, toFileName, jConfig);
            }
        }
    }
    
    /**
     * 导出商品详情图片（只导出商品详情中除引导图以外的图片）
     * @param content -- 商品详情文本内容
     * @param imageDir -- 导出目录
     * @param tempMap -- 存放图片缓存
     * @param jConfig -- 配置
     * @return
     * @throws Exception
     */
    private static JSONArray exportContentImage(String content,String imageDir, Map<String, String> tempMap, JSONObject jConfig)throws Exception{
        JSONArray jContentImage = new JSONArray();

        Document doc = Jsoup.parse(content);
        // getAllElements returns the body and all its descendants in document order, and the name
        // check keeps only img tags.
        Elements elements = doc.body().getAllElements();
        for(int i = 0; i < elements.size(); i++){
            Element element = elements.get(i);
            if(element.nodeName().equals("img")){
                String picUrl = element.attributes().get("src");
                if(StringUtils.isNotBlank(picUrl)){
                    String imageSize = getImageSizeByUrl(picUrl);
                    String imageType = StringUtils.substringAfterLast(picUrl, ".");
                    String oriUrl = picUrl.replace("_" + imageSize, "");
                    String md5key = getImageNameByUrl(oriUrl);
                    String toFileName = md5key + "." + imageType;
                    String tempUrl = tempMap.get(md5key);
                    if(tempUrl == null){
                        tempMap.put(md5key, oriUrl);
                        //真正导出图片的地方
                        exportImage(oriUrl, imageDir, toFileName, jConfig);
                    }
                    // The entry keeps the sized src under "url" for the caller's text replacement,
                    // and records the size so the variant can still be identified after the URL is
                    // removed.
                    JSONObject jSmallPic = new JSONObject();
                    jSmallPic.put("type", imageType);
                    jSmallPic.put("key", toFileName);
                    jSmallPic.put("url", picUrl);
                    jSmallPic.put("size", imageSize);
                    jContentImage.put(jSmallPic);
                }
            }
        }
        return jContentImage;
    }
    
    private static String getImageSizeByUrl(String url)throws Exception{
        // Returns the text after the last underscore up to the next dot, e.g. "abc_200x200.jpg"
        // gives "200x200", and "" when the URL has no underscore.
        String endS = StringUtils.substringAfterLast(url, "_");
        if(StringUtils.isBlank(endS)){
            return "";
        }
        return StringUtils.substringBefore(endS, ".");
        
    }
    
    /**
     * 压缩成zip文件
     * @param toZipFullName
     * @param zipDir
     * @param includeDir
     * @param includeFile
     * @return -- 是否上传zip包到文件平台，返回fileId信息
     * @throws Exception
     */
    private static JSONObject zipCompress(String toZipFullName, String zipDir, String includeDir, String includeFile, boolean isUploadZipToFileSystem) throws Exception {
        File zipFile = new File(toZipFullName);
        File srcZipDir = new File(zipDir);
        // The archive is built relative to this directory, so its absence is reported as an error
        // before Ant runs.
        if(!srcZipDir.exists())
        {
             throw new RuntimeException(zipDir + "不存在！");
         }
        Project prj = new Project();
        Zip zip = new Zip();
        zip.setProject(prj);
        zip.setDestFile(zipFile);
        FileSet fileDirSet = new FileSet();
        fileDirSet.setProject(prj);
        fileDirSet.setDir(srcZipDir);
        // Each setIncludes call adds to the pattern list rather than replacing it, so the folder,
        // the data file and the folder's files are all included.
        fileDirSet.setIncludes(includeDir);
        fileDirSet.setIncludes(includeFile);
        fileDirSet.setIncludes(includeDir + "/*.*");
        zip.addFileset(fileDirSet);
        zip.execute();
        if(isUploadZipToFileSystem){
            // The returned object supplies the "fileId" that doExportProduct reads.
            return IsoneBaseEngine.fileService.uploadFile(zipFile, "zip");
        }
        return null;
    }

    
    /**
     * 删除文件夹
     * @param rootDir
     * @param subDir
     */
    private static void deleteTempFiles(String rootDir, String subDir){
        // Removes the image folder recursively and the data file, both named as in
        // doExportProduct; the zip is left in place.
        File dirFile = new File(rootDir + "/" + subDir);
        deleteDir(dirFile);
        File dataFile = new File(rootDir + "/" + subDir + ".json");
        if(dataFile.exists()){
            dataFile.delete();
        }
    }
    
    private static boolean deleteDir(File dir) {
        // Deletes children depth-first, because File.delete removes a directory only when it is
        // empty. It stops at the first child that cannot be deleted and returns false.
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }
    
    private static String getNewFolder()throws Exception{
        // The folder name is "p" followed by an id drawn under the name "ExportProductZipDir", and
        // it also names the .json and .zip files.
        String id = "p" + StaticPigeonEngine.pigeon.getIdGenerator().getId("ExportProductZipDir");
        return id;
    }

    private static String getImageNameByUrl(String url)throws Exception{
        // Yields a 32-character lowercase hex digest, so equal URLs always give equal file names,
        // which the duplicate checks rely on.
        return  DigestUtils.md5Hex(url);
    }
}
