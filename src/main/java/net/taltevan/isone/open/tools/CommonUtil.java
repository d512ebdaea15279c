/*
 * Static helpers for the open API layer: splitting comma-separated ids, rewriting img src values
 * in HTML to platform-hosted copies, and reading stored rate-limit settings. For images,
 * uploadHtmlContentImages first asks OpenAPIUtils for a stored mapping of each source URL. Only
 * when there is no mapping does it call uploadPic, which checks the URL with isRemoteHttpUrl,
 * downloads it, stores it through IsoneBaseEngine's file services and returns the hosted path,
 * which is then recorded as the new mapping.
 */
package net.taltevan.isone.open.tools;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.openapi.OpenAPIUtils;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class CommonUtil {

    /**
     * 逗号分隔的id转换为列表，最多取20个
     *
     * @Param objIds
     * @return List<String>
     **/
    public static List<String> id2List(String objIds) throws Exception {
        // Entries are kept untrimmed, duplicates stay and blank pieces are skipped. Example:
        // "a,,b, ,c" yields [a, b, c], while " d" would be kept with its space. A null argument
        // throws at split.
        List<String> ids = new ArrayList<String>();
        String[] idList = objIds.split("[,]");

        for (String id : idList) {
            if (!StringUtils.isBlank(id)) {
                ids.add(id);
                // Returns as soon as the twentieth id is added, so later entries are never
                // examined.
                if (ids.size() >= 20) {
                    return ids;
                }
            }
        }
        return ids;
    }

    /**
     * 根据图片URL 获取对应第三方平台的图片Url
     *
     * @Param targetPlatform 目标平台
     * @Param htmlContent
     * @return String
     **/
    public static String uploadHtmlContentImages(String merchantId, String targetPlatform, String htmlContent) throws Exception {
        if (StringUtils.isBlank(htmlContent)) {
            return "";
        }
        Document doc = Jsoup.parse(htmlContent);
        // getAllElements on the body includes the body element itself at index 0. The loop
        // therefore also visits it, and the final return serializes the whole body, tags included.
        Elements elements = doc.body().getAllElements();

        for (int i = 0; i < elements.size(); i++) {
            Element element = elements.get(i);
            if (element.nodeName().equals("img")) {
                String picUrl = element.attributes().get("src");
                if (StringUtils.isNotBlank(picUrl)) {
                    // A non-blank stored mapping for this URL and platform is reused without
                    // downloading anything.
                    String relPicUrl = OpenAPIUtils.getRelevanceFileUrl(picUrl, targetPlatform, "");
                    if (StringUtils.isBlank(relPicUrl)) {
                        relPicUrl = uploadPic(merchantId, targetPlatform, null, picUrl);
                        if (StringUtils.isNotBlank(relPicUrl)) {
                            OpenAPIUtils.reSetRelevanceFileUrl(picUrl, relPicUrl, targetPlatform, "");
                        } else {
                            // When the upload fails, the original URL is written back unchanged
                            // and no mapping is stored, so the next call tries the upload again.
                            relPicUrl = picUrl;
                        }
                    }
                    elements.get(i).attributes().put("src", relPicUrl);
                }
            }
        }
        return elements.get(0).toString();
    }

    /**
     * 下载图片并上传到文件服务，返回完整路径，失败返回空串
     **/
    private static String uploadPic(String merchantId, String targetPlatform, String fileColumnId, String picUrl) throws Exception {
        InputStream fileInputStream = null;
        try {

            String imageType = StringUtils.substringAfterLast(picUrl, ".");
            URL url = new URL(picUrl);
            // A rejected URL returns "" before any connection is opened.
            if (!isRemoteHttpUrl(url)) {
                return "";
            }
            fileInputStream = url.openStream();
            String pigeonFileId = IsoneBaseEngine.fileService.uploadFile(fileInputStream, "*." + imageType);
            if (StringUtils.isBlank(pigeonFileId)) {
                return "";
            }
            // The call in uploadHtmlContentImages passes null, so the column is looked up on each
            // upload; a missing id becomes "" through optString.
            if (fileColumnId == null) {
                JSONObject jFileColumn = IsoneBaseEngine.fileColumnService.getFileColumnByCurrentTime(merchantId, targetPlatform);
                fileColumnId = jFileColumn.optString("id");
            }
            JSONObject jUpLoadFile = new JSONObject();
            jUpLoadFile.put("fileId", pigeonFileId);
            jUpLoadFile.put("columnId", fileColumnId);
            jUpLoadFile.put("merchantId", merchantId);
            IsoneBaseEngine.fileService.addFile(jUpLoadFile, fileColumnId);
            return IsoneBaseEngine.fileService.getFullPath(pigeonFileId);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileInputStream != null) {
                fileInputStream.close();
            }
        }
        return "";
    }

    private static boolean isRemoteHttpUrl(URL url) throws Exception {
        String protocol = url.getProtocol();
        if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
            return false;
        }
        String host = url.getHost();
        if (StringUtils.isBlank(host)) {
            return false;
        }
        for (InetAddress address : InetAddress.getAllByName(host)) {
            if (address.isLoopbackAddress() || address.isAnyLocalAddress() || address.isLinkLocalAddress()
                    || address.isSiteLocalAddress()) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取open api接口流量限制
     *
     * @return JSONObject
     **/
    public static JSONObject getLimitArgs() throws Exception {
        // Returns null when the stored text is blank; malformed text throws from the JSONObject
        // constructor.
        String s = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent("OpenAPI_LimitArgs_100");
        if (StringUtils.isBlank(s)) {
            return null;
        }
        return new JSONObject(s);
    }
}
