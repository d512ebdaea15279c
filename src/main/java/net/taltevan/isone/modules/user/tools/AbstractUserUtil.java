/*
 * Shared checks and helpers for adding and editing members: patterns for login id, e-mail and
 * office phone, code checks for gender and marriage, and uploadLogoByUrl. The upload fetches an
 * image, stores it through the file service, records it as a file under a fixed owner and current
 * file column, and only then writes the file id into the member JSON. A false result means no file
 * id was written to the member.
 */
package net.taltevan.isone.modules.user.tools;

import java.io.InputStream;
import java.net.URL;
import java.util.regex.Pattern;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.filemanagement.bean.FileColumnType;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 类描述：抽取会员新增、修改共同的校验和方法
 */
public abstract class AbstractUserUtil {

    /**
     * 以英文字母开头的4-20个字母、数字、下划线的组合
     */
    static Pattern pLogId = Pattern.compile("^[a-zA-Z][a-zA-Z0-9_]{3,19}$");
    /**
     * Accepts a local part of word characters, dots, %, + or -, then @, then a domain label and at
     * least one more dot-separated label. A domain with no dot does not match.
     */
    static Pattern pEmail = Pattern.compile("^[\\w.%+-]+@[\\w-]+(\\.[\\w-]+)+$");
    /**
     * 办公电话，如 020-12345678 或 0752-1234567
     */
    static Pattern pPhone = Pattern.compile("^0\\d{2,3}-\\d{7,8}$");

    /**
     * "0" 男, "1" 女, "2" 保密
     */
    static boolean checkGender(String gender) {
        return "0".equals(gender) || "1".equals(gender) || "2".equals(gender);
    }

    /**
     * Only "0" or "1" pass; null or any other text gives false.
     */
    static boolean checkMarry(String marriage) {
        return "0".equals(marriage) || "1".equals(marriage);
    }

    /**
     * 根据logo的Url地址下载图片上传到鸽子上，并把返回的pigeonFileId写入会员。The extension is taken from
     * the url; only http and https are fetched.
     */
    static boolean uploadLogoByUrl(JSONObject jUser, String logoImage, JSONObject jConfig) throws Exception {
        // A string that cannot be parsed as a URL throws MalformedURLException out of this method.
        URL imageUrl = new URL(logoImage);
        String protocol = imageUrl.getProtocol();
        if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
            return false;
        }
        String path = imageUrl.getPath();
        // The extension is what follows the last dot of the path. For example "/img/logo.png"
        // gives "png", while "/img/logo." and "/img/logo" are rejected before anything is
        // downloaded.
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot == path.length() - 1) {
            return false;
        }
        String ext = path.substring(dot + 1);
        InputStream inputStream = imageUrl.openStream();
        String pigeonFileId;
        try {
            pigeonFileId = IsoneBaseEngine.fileService.uploadFile(inputStream, ext);
        } finally {
            // Closed in finally, so the stream is released even when uploadFile throws.
            inputStream.close();
        }
        // A blank id from the upload returns false before any file record is added or the member
        // is touched.
        if (StringUtils.isBlank(pigeonFileId)) {
            return false;
        }
        //会员图片的owner固定为head_merchant
        String merchantId = "head_merchant";
        JSONObject jFileColumn = IsoneBaseEngine.fileColumnService.getFileColumnByCurrentTime(merchantId, FileColumnType.localImport.name());
        String fileColumnId = jFileColumn.optString("id");
        JSONObject jUpLoadFile = new JSONObject();
        jUpLoadFile.put("fileId", pigeonFileId);
        jUpLoadFile.put("columnId", fileColumnId);
        jUpLoadFile.put("merchantId", merchantId);
        IsoneBaseEngine.fileService.addFile(jUpLoadFile, fileColumnId);
        // Set last, after the file record exists, so a member never gets an id whose record failed
        // to be added.
        jUser.put("pigeonFileId", pigeonFileId);
        return true;
    }
}
