/*
 * Publishes local mall products to Taobao through the Taobao SDK, and turns Taobao CSV exports
 * back into local product data. uploadProduct picks add or update by looking up a stored link to a
 * Taobao item id. Both paths map the local category, dynamic attributes and SKUs to Taobao ids
 * through openPlatformService relevance lookups, and rewrite description images to Taobao
 * picture-space URLs. They then send the item request and upload gallery images. The import side
 * parses a tab-separated CSV into JSON keyed by program field names, then rebuilds dynamic
 * attributes, images, SKUs and prices. The remaining methods each wrap one Taobao API call,
 * building a new DefaultTaobaoClient per call.
 */
package net.taltevan.isone.modules.openapi.taobao;

import com.csvreader.CsvReader;
import com.taobao.api.DefaultTaobaoClient;
import com.taobao.api.FileItem;
import com.taobao.api.TaobaoClient;
import com.taobao.api.request.ItemAddRequest;
import com.taobao.api.request.ItemGetRequest;
import com.taobao.api.request.ItemImgUploadRequest;
import com.taobao.api.request.ItemSkuAddRequest;
import com.taobao.api.request.ItemSkuDeleteRequest;
import com.taobao.api.request.ItemSkuGetRequest;
import com.taobao.api.request.ItemSkuUpdateRequest;
import com.taobao.api.request.ItemSkusGetRequest;
import com.taobao.api.request.ItemUpdateDelistingRequest;
import com.taobao.api.request.ItemUpdateListingRequest;
import com.taobao.api.request.ItemUpdateRequest;
import com.taobao.api.request.ItemsInventoryGetRequest;
import com.taobao.api.request.ItemsListGetRequest;
import com.taobao.api.request.ItemsOnsaleGetRequest;
import com.taobao.api.request.PictureUploadRequest;
import com.taobao.api.response.ItemAddResponse;
import com.taobao.api.response.ItemGetResponse;
import com.taobao.api.response.ItemImgUploadResponse;
import com.taobao.api.response.ItemSkuAddResponse;
import com.taobao.api.response.ItemSkuDeleteResponse;
import com.taobao.api.response.ItemSkuGetResponse;
import com.taobao.api.response.ItemSkuUpdateResponse;
import com.taobao.api.response.ItemSkusGetResponse;
import com.taobao.api.response.ItemUpdateDelistingResponse;
import com.taobao.api.response.ItemUpdateListingResponse;
import com.taobao.api.response.ItemUpdateResponse;
import com.taobao.api.response.ItemsInventoryGetResponse;
import com.taobao.api.response.ItemsListGetResponse;
import com.taobao.api.response.ItemsOnsaleGetResponse;
import com.taobao.api.response.PictureUploadResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.filemanagement.bean.FileColumnType;
import net.taltevan.isone.modules.openapi.CommonProductUtil;
import net.taltevan.isone.modules.openapi.OpenAPIUtils;
import net.taltevan.isone.modules.openapi.UnFileUtils;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.price.SkuUtil;
import net.taltevan.isone.modules.product.ProductUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Every member is static and no method keeps state between calls. The only shared data are the
 * public status and type constants at the end, which the add and update requests read when they
 * run.
 */
public class TaobaoProductUtils {

    /**
     * Picks the add path when the stored Taobao item id is blank or "0", and the update path
     * otherwise. Before updating, it writes the id into the caller's jProduct under
     * taobaoProductId, because updateProductToTaobao reads it from there. Any exception is printed
     * and the method returns null. Callers therefore see either null or a result object carrying
     * uploadType and code.
     */
    public static JSONObject uploadProduct(String shopCode, String url, String appkey, String secret, String sessionKey, JSONObject jProduct) throws Exception {
        try {
            String productId = jProduct.optString("objId");
            String taobaoProductId = IsoneModulesEngine.openPlatformService.getRelevanceProductId(productId, OpenAPIUtils.PLATFORM_LocalMall, OpenAPIUtils.PLATFORM_TAOBAO, shopCode);
            // A stored "0" counts as "not yet published", the same as a missing link.
            if (StringUtils.isBlank(taobaoProductId) || taobaoProductId.equals("0")) {
                return addProductToTaobao(shopCode, url, appkey, secret, sessionKey, jProduct);
            } else {
                // This mutates the caller's JSON. It must happen before the update call, which
                // takes the item id only from jProduct.
                jProduct.put("taobaoProductId", taobaoProductId);
                return updateProductToTaobao(shopCode, url, appkey, secret, sessionKey, jProduct);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }


    /**
     * Creates a new Taobao item from the local product. The result always has uploadType "add" and
     * a code. The code is "-1" when the category has no Taobao mapping, and the platform's error
     * code when Taobao rejects the request, with msg, subCode and subMsg copied in. It is "0" on
     * success and "-2" when any exception is caught. On success the new item id is linked to the
     * local product, so the next uploadProduct call takes the update path.
     */
    public static JSONObject addProductToTaobao(String shopCode, String url, String appkey, String secret, String sessionKey, JSONObject jProduct) throws Exception {
        JSONObject result = new JSONObject();
        result.put("uploadType", "add");
        try {
            String productId = jProduct.optString("objId");
            String priceId = jProduct.optString("priceId");
            String title = jProduct.optString("name");
            String desc = jProduct.optString("content");
            String locationState = jProduct.optString("locationState");
            String locationCity = jProduct.optString("locationCity");

            // ProductUtil.isCanPublish decides whether the new item goes straight on sale or into
            // the warehouse (instock).
            boolean isSellOnlineState = ProductUtil.isCanPublish(productId, jProduct);

            // Maps the local column to a Taobao category id. With no mapping, the method returns
            // before any picture upload or API call is made.
            String cidStr = CommonProductUtil.getRelevanceColumnId(OpenAPIUtils.PLATFORM_TAOBAO, jProduct.optString("columnId"));
            if (StringUtils.isBlank(cidStr)) {
                result.put("code", "-1");
                result.put("msg", "类目未关联");
                return result;
            }
            // A non-numeric mapped id throws NumberFormatException here. The outer catch turns
            // that into code "-2".
            long cid = Long.parseLong(cidStr);
            JSONObject jDynaAttrs = jProduct.optJSONObject("DynaAttrs");
            // Gives a "pid:vid;pid:vid" string of item properties. Local attributes or values
            // without a Taobao mapping are left out.
            String props = generateTaobaoAttrs(jDynaAttrs);
            // Gives four comma-separated lists whose nth entries all describe the same non-head
            // SKU. It also gives the head SKU's outer id, price and the total sellable count used
            // at item level.
            JSONObject jSkuAndPrice = generateSkuAndPrice(jProduct, productId, priceId);
            String taobaoAttrs = jSkuAndPrice.optString("taobaoAttrs");
            String taobaoSkuIds = jSkuAndPrice.optString("taobaoSkuIds");
            String taobaoPrices = jSkuAndPrice.optString("taobaoPrices");
            String taobaoCounts = jSkuAndPrice.optString("taobaoCounts");

            String headSkuId = jSkuAndPrice.optString("headSkuId");
            long headSkuCount = jSkuAndPrice.optLong("headSkuCount");
            String headPrice = jSkuAndPrice.optString("headPrice");
            // Runs before the item request, so the description sent to Taobao already points at
            // Taobao-hosted images. Uploads and link records made here stay even if the add call
            // is later rejected.
            desc = getContentTransformHtml(desc, url, appkey, secret, sessionKey, shopCode);
            // Uses fixed placeholder text when the content is empty or the conversion produced
            // nothing, so the request always carries a description.
            if (StringUtils.isBlank(desc)) {
                desc = "对不起，暂无描述";
            }


            TaobaoClient client = new DefaultTaobaoClient(url, appkey, secret);
            ItemAddRequest req = new ItemAddRequest();
            // Item-level quantity is the total across all SKUs from SkuUtil.getTotalSellableCount,
            // not the head SKU's own stock. The outer id is the head SKU's skuId.
            req.setNum(headSkuCount);
            req.setOuterId(headSkuId);
            req.setPrice(headPrice);
            req.setType(PUBLISH_TYPE_FIXED);
            req.setStuffStatus(STUFF_STATE_NEW);
            req.setTitle(title);
            req.setDesc(desc);
            req.setLocationState(locationState);
            req.setLocationCity(locationCity);
            if (isSellOnlineState) {
                req.setApproveStatus(PRODUCT_STATE_ONSALE);
            } else {
                req.setApproveStatus(PRODUCT_STATE_INSTOCK);
            }
            req.setCid(cid);
            req.setProps(props);
            // The four SKU fields are sent only when at least one non-head SKU was found. A
            // product with only a head SKU is created as a single-price item using headPrice and
            // headSkuCount.
            if (StringUtils.isNotBlank(taobaoAttrs)) {
                req.setSkuProperties(taobaoAttrs);
                req.setSkuOuterIds(taobaoSkuIds);
                req.setSkuPrices(taobaoPrices);
                req.setSkuQuantities(taobaoCounts);
            }
            // Passing sessionKey makes the call act for the seller who authorized that session.
            ItemAddResponse response = client.execute(req, sessionKey);

            // A non-blank message is treated as failure and the platform's error fields are
            // returned as-is. A rejected add leaves no link record.
            if (StringUtils.isNotBlank(response.getMsg())) {
                result.put("code", response.getErrorCode());
                result.put("msg", response.getMsg());
                result.put("subCode", response.getSubCode());
                result.put("subMsg", response.getSubMsg());
                return result;
            }


            // numIid is the Taobao item id. It is what the later image uploads and the stored link
            // both need.
            long num_iid = response.getItem().getNumIid();

            // Gallery images can only be attached once the item exists. A failed picture upload
            // inside is only printed and does not change the success code.
            uploadProductAttrPic(num_iid, jDynaAttrs, shopCode, url, appkey, secret, sessionKey);
            OpenAPIUtils.reSetRelevanceProductId(productId, OpenAPIUtils.PLATFORM_LocalMall, String.valueOf(num_iid), OpenAPIUtils.PLATFORM_TAOBAO, shopCode);

            result.put("code", "0");
            result.put("msg", "");
            return result;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reached only through the catch block, so "-2" means an exception was thrown somewhere
        // above.
        result.put("code", "-2");
        result.put("msg", "系统出现异常，请稍后重试");
        return result;
    }

    /**
     * Updates an existing Taobao item whose id the caller put into jProduct under taobaoProductId.
     * It sends title, properties, total quantity, head outer id, category and approve status. The
     * description is sent only when non-blank. The result uses the same codes as
     * addProductToTaobao, with uploadType "update". It also has one special message for the
     * security-authorization sub code.
     */
    public static JSONObject updateProductToTaobao(String shopCode, String url, String appkey, String secret, String sessionKey, JSONObject jProduct) throws Exception {
        JSONObject result = new JSONObject();
        result.put("uploadType", "update");
        try {
            String taobaoProductId = jProduct.optString("taobaoProductId");
            String productId = jProduct.optString("objId");
            String priceId = jProduct.optString("priceId");
            String title = jProduct.optString("name");
            String desc = jProduct.optString("content");


            boolean isSellOnlineState = ProductUtil.isCanPublish(productId, jProduct);

            String cidStr = CommonProductUtil.getRelevanceColumnId(OpenAPIUtils.PLATFORM_TAOBAO, jProduct.optString("columnId"));
            if (StringUtils.isBlank(cidStr)) {
                result.put("code", "-1");
                result.put("msg", "类目未关联");
                return result;
            }
            // As in the add path, a non-numeric mapping is caught and reported as "-2".
            long cid = Long.parseLong(cidStr);

            JSONObject jDynaAttrs = jProduct.optJSONObject("DynaAttrs");
            String props = generateTaobaoAttrs(jDynaAttrs);
            JSONObject jSkuAndPrice = generateSkuAndPrice(jProduct, productId, priceId);
            String taobaoAttrs = jSkuAndPrice.optString("taobaoAttrs");
            String taobaoSkuIds = jSkuAndPrice.optString("taobaoSkuIds");
            String taobaoPrices = jSkuAndPrice.optString("taobaoPrices");
            String taobaoCounts = jSkuAndPrice.optString("taobaoCounts");

            String headSkuId = jSkuAndPrice.optString("headSkuId");
            long headSkuCount = jSkuAndPrice.optLong("headSkuCount");
            String headPrice = jSkuAndPrice.optString("headPrice");
            desc = getContentTransformHtml(desc, url, appkey, secret, sessionKey, shopCode);

            TaobaoClient client = new DefaultTaobaoClient(url, appkey, secret);
            ItemUpdateRequest req = new ItemUpdateRequest();
            // Through uploadProduct the id is non-blank and not "0". A direct caller passing a
            // blank or non-numeric id gets NumberFormatException, reported as "-2".
            req.setNumIid(Long.parseLong(taobaoProductId));
            req.setTitle(title);
            // An empty conversion result leaves the item's current description on Taobao
            // unchanged.
            if (StringUtils.isNotBlank(desc)) {
                req.setDesc(desc);
            }


            req.setProps(props);
            req.setNum(headSkuCount);
            req.setOuterId(headSkuId);
            req.setCid(cid);
            if (isSellOnlineState) {
                req.setApproveStatus(PRODUCT_STATE_ONSALE);
            } else {
                req.setApproveStatus(PRODUCT_STATE_INSTOCK);
            }


            ItemUpdateResponse response = client.execute(req, sessionKey);


            // A non-blank message means failure. The error code and sub fields are copied before
            // msg is chosen.
            if (StringUtils.isNotBlank(response.getMsg())) {

                result.put("code", response.getErrorCode());
                result.put("subCode", response.getSubCode());
                result.put("subMsg", response.getSubMsg());
                // For this sub code, msg becomes a readable hint that the app lacks permission to
                // change prices and should raise its security level, in place of the platform
                // message.
                if ("isv.w2-security-authorize-invalid".equals(response.getSubCode())) {
                    result.put("msg", "更新商品信息时，没有足够的修改价格权限，请升级应用安全等级");
                    return result;
                }
                result.put("msg", response.getMsg());

                return result;
            }

            long num_iid = response.getItem().getNumIid();

            // Gallery pictures are uploaded again on every successful update, each run marking the
            // first one as the major image. The link record is not rewritten because it already
            // exists.
            uploadProductAttrPic(num_iid, jDynaAttrs, shopCode, url, appkey, secret, sessionKey);
            result.put("code", "0");
            result.put("msg", "");
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        result.put("code", "-2");
        result.put("msg", "系统出现异常，请稍后重试");
        return result;
    }

    /**
     * 发布商品信息时，上传商品图片
     *
     *
     * @param num_iid
     * @param jDynaAttrs
     * @param shopCode
     * @param url
     * @param appkey
     * @param secret
     * @param sessionKey
     * @throws Exception
     */
    private static void uploadProductAttrPic(long num_iid, JSONObject jDynaAttrs, String shopCode, String url, String appkey, String secret, String sessionKey) throws Exception {

        // Returns silently when there are no dynamic attributes or no attr_10000 entry, so
        // products without images still publish.
        if (jDynaAttrs == null) return;
        JSONObject jPicAttr = jDynaAttrs.optJSONObject("attr_10000");
        if (jPicAttr == null) return;
        // Each entry is expected to hold a fileId, as written by uploadProductImages. The fileId
        // is turned into a full URL and the file is downloaded over HTTP(S).
        JSONArray jvalue = jPicAttr.optJSONArray("value");

        boolean isFirstPic = false;
        // Only index 0 is flagged as the major picture, so the local image order decides the
        // Taobao main image.
        for (int i = 0; i < jvalue.length(); i++) {
            if (i == 0) {
                isFirstPic = true;
            } else {
                isFirstPic = false;
            }
            JSONObject picObject = jvalue.optJSONObject(i);
            String fileId = picObject.optString("fileId");
            String newFullPath = IsoneBaseEngine.fileService.getFullPath(fileId);
            // A full path that is not a valid URL throws MalformedURLException here. Inside the
            // add and update calls that ends as code "-2".
            URL urlObj = new URL(newFullPath);
            uploadProductPic(url, appkey, secret, sessionKey, num_iid, urlObj, isFirstPic);
            // Stops after index 4, so at most five pictures are sent. For example, seven stored
            // images upload indexes 0 to 4 and skip the last two.
            if (i >= 4) break;
        }

    }

    /**
     * 单件商品上传新图片，首次上传图片时应该设置为主图
     *
     * @param url
     * @param appkey
     * @param secret
     * @param sessionKey
     * @param num_iid
     * @param urlObj
     * @param isFirstPic
     */
    public static void uploadProductPic(String url, String appkey, String secret, String sessionKey, long num_iid, URL urlObj, boolean isFirstPic) {
        try {
            // Takes the text after the last "/" of URL.getFile() as the upload name. getFile
            // includes any query, so "/img/a.jpg?v=2" gives "a.jpg?v=2".
            int i = urlObj.getFile().lastIndexOf("/");
            String fileName = urlObj.getFile().substring(i + 1);

            TaobaoClient client = new DefaultTaobaoClient(url, appkey, secret);
            ItemImgUploadRequest req = new ItemImgUploadRequest();
            req.setNumIid(num_iid);
            // The whole image is read into memory by getContent before the request is built.
            FileItem fItem = new FileItem(fileName, getContent(urlObj));
            req.setImage(fItem);
            req.setIsMajor(isFirstPic);
            // The response is not inspected. Only exceptions are printed, so callers get no signal
            // that an upload was rejected.
            ItemImgUploadResponse response = client.execute(req, sessionKey);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * 获取html的内容，然后把图片上传到淘宝服务器，并关联淘宝url，返回转换后的文档
     *
     * @param content
     * @param url
     * @param appkey
     * @param secret
     * @param sessionKey
     * @return
     */
    private static String getContentTransformHtml(String content, String url, String appkey, String secret, String sessionKey, String shopCode) throws Exception {
        // The description is parsed as a full document. body().getAllElements() lists the body
        // itself first, then every descendant in document order, so index 0 is always the body.
        JSONObject jImg = new JSONObject();


        Document doc = Jsoup.parse(content);
        Elements elements = doc.body().getAllElements();


        for (int i = 0; i < elements.size(); i++) {
            Element element = elements.get(i);
            // Only img tags are processed. Other elements, such as background images in styles,
            // keep their URLs.
            if (element.nodeName().equals("img")) {
                String temp = String.valueOf(i);
                jImg.put(temp, element.attributes().get("src"));

                String curPicUrl = element.attributes().get("src");

                if (StringUtils.isNotBlank(curPicUrl)) {
                    // Reuses an earlier upload for the same source URL and shop, so a picture is
                    // sent to Taobao once per shop and not on every publish.
                    String relPicUrl = OpenAPIUtils.getRelevanceFileUrl(curPicUrl, OpenAPIUtils.PLATFORM_TAOBAO, shopCode);
                    if (StringUtils.isNotBlank(relPicUrl)) {
                        elements.get(i).attributes().put("src", relPicUrl);
                    } else {
                        URL urlObj;
                        try {
                            // A src that is not an absolute URL, such as "/img/a.jpg", is skipped
                            // and left unchanged.
                            urlObj = new URL(curPicUrl);
                        } catch (MalformedURLException e) {
                            continue;
                        }
                        // Picture category 0 is passed to uploadPic as the picture-space category
                        // id.
                        String picPath = uploadPic(url, appkey, secret, sessionKey, 0, urlObj);
                        // uploadPic returns "" on any failure. The src then stays as it was and no
                        // link is saved, so the next publish tries the upload again.
                        if (StringUtils.isNotBlank(picPath)) {
                            elements.get(i).attributes().put("src", picPath);
                            OpenAPIUtils.reSetRelevanceFileUrl(curPicUrl, picPath, OpenAPIUtils.PLATFORM_TAOBAO, shopCode);
                        }
                    }
                }

            }
        }


        // Returns the inner HTML of body without the body tag itself, ready to send as the Taobao
        // description.
        return elements.get(0).html();
    }

    /**
     * 上传新的图片到淘宝图片空间，并返回淘宝的URL
     *
     * @param url
     * @param appkey
     * @param secret
     * @param sessionKey
     * @param piceCategoryId
     * @param urlObj
     * @return
     */
    private static String uploadPic(String url, String appkey, String secret, String sessionKey, long piceCategoryId, URL urlObj) {


        // Uploads one image into the seller's Taobao picture space and returns its Taobao path.
        // The file name, taken the same way as in uploadProductPic, is used both as the upload
        // name and the picture title. Any exception, including a missing picture in the response,
        // is printed and "" is returned.
        try {
            int i = urlObj.getFile().lastIndexOf("/");
            String fileName = urlObj.getFile().substring(i + 1);

            TaobaoClient client = new DefaultTaobaoClient(url, appkey, secret);
            PictureUploadRequest req = new PictureUploadRequest();
            byte[] picContent = getContent(urlObj);
            FileItem fItem = new FileItem(fileName, picContent);
            req.setImg(fItem);
            req.setPictureCategoryId(piceCategoryId);
            req.setImageInputTitle(fileName);
            PictureUploadResponse response = client.execute(req, sessionKey);
            // If the response has no picture object, this throws and the catch returns "".
            return response.getPicture().getPicturePath();


        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Downloads the whole resource into a byte array, reading one byte at a time until read()
     * returns -1. IOExceptions propagate to the caller. Both streams are closed in finally even
     * when reading fails.
     */
    private static byte[] getContent(URL url) throws IOException {
        byte[] content = null;
        InputStream in = null;
        ByteArrayOutputStream out = null;
        try {
            in = openHttpStream(url);
            out = new ByteArrayOutputStream();

            int ch;
            while ((ch = in.read()) != -1) {

                out.write(ch);

            }
            content = out.toByteArray();


        } finally {
            // Closing the ByteArrayOutputStream has no effect on its data. Closing the input
            // stream releases the connection.
            if (out != null) out.close();
            if (in != null) in.close();

        }

        return content;
    }

    /**
     * Opens only http or https URLs. Any other scheme, for example "file:/tmp/a.jpg" with protocol
     * "file", is rejected with MalformedURLException before any stream is opened. The scheme check
     * ignores case.
     */
    private static InputStream openHttpStream(URL url) throws IOException {
        String protocol = url.getProtocol();
        if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
            throw new MalformedURLException("unsupported protocol: " + protocol);
        }
        // URL.openStream uses the JDK's default connection settings, with no explicit timeouts set
        // here.
        return url.openStream();
    }

    /**
     * 当没有找到图片关联时,重新设置图片关联
     *
     * @param shopCode
     */
    public static void reSetFileRelevance(String htmlContent, String shopCode) {
        // Walks the images in the given HTML for one shop. It calls reSetRelevanceFileUrl only for
        // sources that have no Taobao mapping yet; mapped sources are left alone. A blank shopCode
        // returns before parsing. All exceptions are printed and swallowed.
        try {

            if (StringUtils.isBlank(shopCode)) return;
            Document doc = Jsoup.parse(htmlContent);
            Elements elements = doc.body().getAllElements();

            for (int i = 0; i < elements.size(); i++) {
                Element element = elements.get(i);
                if (element.nodeName().equals("img")) {
                    String temp = String.valueOf(i);

                    String curPicUrl = element.attributes().get("src");
                    // Images without a src attribute are skipped.
                    if (StringUtils.isNotBlank(curPicUrl)) {
                        String relPicUrl = OpenAPIUtils.getRelevanceFileUrl(curPicUrl, OpenAPIUtils.PLATFORM_TAOBAO, shopCode);
                        if (StringUtils.isBlank(relPicUrl)) {
                            OpenAPIUtils.reSetRelevanceFileUrl(curPicUrl, relPicUrl, OpenAPIUtils.PLATFORM_TAOBAO, shopCode);
                        }
                    }

                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /*
    * 下载html中的图片并上传到本地文件服务器，替换图片地址
    * */
    public static String getHtmlContent(String htmlContent, String path) {
        // Copies every img in the HTML into local file storage and points its src at the stored
        // copy. Each image is downloaded to a temporary file, read into memory and uploaded
        // through fileService as "*.jpg", then the temporary file is deleted. Any exception aborts
        // the rest and returns the original htmlContent unchanged. Files uploaded before the
        // failure stay in storage.
        try {
            Document doc = Jsoup.parse(htmlContent);
            Elements elements = doc.body().getAllElements();
            long time = System.currentTimeMillis();
            // The temporary directory is named after the current day in yyyy-MM-dd form, so each
            // run writes to that day's folder.
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            String dayDir = format.format(new Date(time));

            for (int i = 0; i < elements.size(); i++) {
                Element element = elements.get(i);
                if (element.nodeName().equals("img")) {
                    // The element index is used both as the temporary file name prefix and to find
                    // the element again. Integer.parseInt(key) always equals i.
                    String key = String.valueOf(i);
                    String src = element.attributes().get("src");
                    // A blank, relative or non-HTTP src throws here and aborts the whole
                    // conversion, which returns the untouched input.
                    File file = downPic(src, key, dayDir, path);
                    FileInputStream fileInputStream = new FileInputStream(file);

                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    int ch = '0';
                    JSONObject fileJSON;
                    try {
                        while ((ch = fileInputStream.read()) != -1) {
                            outputStream.write(ch);
                        }
                        fileJSON = IsoneBaseEngine.fileService.uploadFile(outputStream, "*.jpg");
                    } finally {
                        outputStream.close();
                        fileInputStream.close();
                    }
                    String fi = fileJSON.optString("fileId");
                    String newFullPath = IsoneBaseEngine.fileService.getFullPath(fi);
                    elements.get(Integer.parseInt(key)).attributes().put("src", newFullPath);
                    // The temporary file is deleted only after a successful upload. If the upload
                    // throws, the file stays on disk.
                    file.delete();
                }
            }


            // Unlike getContentTransformHtml, toString() includes the surrounding body tag in the
            // returned HTML.
            return elements.get(0).toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return htmlContent;
    }

    /**
     * Saves the image at src into path + "temp-img/<day>/" and returns the file. path is
     * concatenated directly, so it needs a trailing separator: "/data/" gives
     * "/data/temp-img/<day>/", while "/data" gives "/datatemp-img/<day>/". Missing directories are
     * created first.
     */
    public static File downPic(String src, String key, String dayDir, String path) throws Exception {
        URL url = new URL(src);

        String dirPath = path + "temp-img/" + dayDir + "/";
        File dirfile = new File(dirPath);
        if (!dirfile.exists()) {
            dirfile.mkdirs();
        }
        // The key plus the current milliseconds keeps names apart between images of the same call.
        // For example, key "3" gives "3_<millis>.jpg".
        String filePath = dirPath + "/" + key + "_" + System.currentTimeMillis() + ".jpg";

        File file = new File(filePath);
        // The stream is opened before the FileOutputStream, so a rejected scheme or failed
        // connection leaves no file on disk.
        InputStream is = openHttpStream(url);
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(file);


            byte[] buff = new byte[2048];
            while (true) {
                int readed = is.read(buff);
                if (readed == -1) {
                    break;
                }
                // Writes only the bytes actually read. A short final read of, say, 300 bytes
                // copies those 300 into an exact-size array, not the whole 2048-byte buffer.
                byte[] temp = new byte[readed];
                System.arraycopy(buff, 0, temp, 0, readed);
                os.write(temp);
            }
        } finally {
            is.close();
            if (os != null) os.close();
        }
        return file;
    }

    /**
     * Builds the Taobao props string in two passes. First every dynamic attribute is flattened
     * into "localAttr:localValue" pairs, with comma-separated multi-values split into separate
     * pairs. Then each pair is mapped to a Taobao pid and vid, and pairs missing either mapping
     * are dropped. For example, {"a1":{"valueId":"v1"},"a2":{"valueIds":"v2,v3"}} flattens to
     * "a1:v1;a2:v2;a2:v3" and, if all are mapped, becomes "p1:x1;p2:x2;p2:x3". null input gives
     * "".
     */
    private static String generateTaobaoAttrs(JSONObject jDynaAttrs) throws Exception {
        StringBuffer result = new StringBuffer();
        if (jDynaAttrs == null) return result.toString();

        //商品属性(生成新格式)

        Iterator iterator = jDynaAttrs.sortedKeys();
        StringBuffer buffer = new StringBuffer();
        while (iterator.hasNext()) {
            String key = iterator.next() + "";
            JSONObject valueJSON = jDynaAttrs.optJSONObject(key);
            String value = valueJSON.optString("valueId");
            // Single-select attributes store "valueId" and multi-select ones store "valueIds",
            // matching what generateProductDynaAttrs writes.
            if (StringUtils.isBlank(value)) {
                value = valueJSON.optString("valueIds");
            }
            String[] strings = value.split("[,]");
            for (String str : strings) {
                if (buffer.length() <= 0) {
                    buffer.append(key + ":" + str);
                } else {
                    buffer.append(";" + key + ":" + str);
                }
            }

        }
        String[] attrsAndValue = buffer.toString().split("[;]");


        for (String singleAttr : attrsAndValue) {
            String[] splitAttr = singleAttr.split("[:]");
            // Entries without a value are dropped here. The image entry attr_10000 has neither
            // key, so it flattens to "attr_10000:". split(":") drops the trailing empty part and
            // gives one element, so the entry is skipped.
            if (splitAttr.length > 1) {
                String attr = splitAttr[0];
                String value = splitAttr[1];
                JSONObject taobaoAttr = IsoneModulesEngine.openPlatformService.getLocalRelevance(OpenAPIUtils.PLATFORM_TAOBAO, OpenAPIUtils.ATTRIBUTE, attr);
                if (taobaoAttr != null) {
                    String id = taobaoAttr.optString("pid");
                    JSONObject taobaoAttrValue = IsoneModulesEngine.openPlatformService.getLocalRelevance(OpenAPIUtils.PLATFORM_TAOBAO, OpenAPIUtils.PRO_VALUE, value);
                    if (taobaoAttrValue != null) {
                        String valueId = taobaoAttrValue.optString("vid");
                        if (result.length() > 0) {
                            result.append(";" + id + ":" + valueId);
                        } else {
                            result.append(id + ":" + valueId);
                        }
                    }

                }

            }

        }


        return result.toString();

    }


    /**
     * Parses the CSV "sku_attribute" column into SKU objects with price, count, realSkuId and
     * attrs. A segment with more than two colon parts, "price:count:realSkuId:attr:value", starts
     * a SKU; a two-part "attr:value" segment adds a property to the current one. For example,
     * "10:5:s1:p1:v1;p2:v2;12:3:s2:p1:v3;p2:v2" gives type "2" and two SKUs, with attrs
     * "p1:v1;p2:v2" and "p1:v3;p2:v2". A blank input, or a type other than 1, 2 or 3, gives an
     * empty array.
     */
    public static JSONArray calcSkuAttribute(String sku_attribute) throws Exception {
        JSONArray result = new JSONArray();
        if (StringUtils.isNotBlank(sku_attribute)) {
            String[] s = sku_attribute.split(";");
            String type = calcSkuAttributeType(s);
            JSONObject jSku = new JSONObject();
            StringBuffer attrs = new StringBuffer();

            int sLength = s.length;
            // Type "1" treats every segment as a complete one-property SKU. For example,
            // "10:5:s1:p1:v1;12:3:s2:p1:v2" yields two SKUs.
            if (type.equals("1")) {
                for (int i = 0; i < sLength; i++) {
                    String temp = s[i];
                    // An empty segment in the middle, as in "a;;b", stops parsing and returns the
                    // SKUs collected so far. A trailing ";" produces no empty segment, because
                    // split drops trailing empty strings.
                    if (temp.equals("")) return result;
                    String[] ss = temp.split(":");
                    jSku = new JSONObject();
                    attrs = new StringBuffer();
                    jSku.put("price", ss[0]);
                    jSku.put("count", ss[1]);
                    jSku.put("realSkuId", ss[2]);
                    attrs.append(ss[3]).append(":").append(ss[4]);
                    jSku.put("attrs", attrs);
                    result.put(jSku);
                }
            } else if (type.equals("2") || type.equals("3")) {
                //处理两个及以上属性组合，2个属性类型的，第二个属性只有一种商品属性值
                for (int i = 0; i < sLength; i++) {
                    String temp = s[i];

                    if (temp.equals("")) return result;
                    String[] ss = temp.split(":");
                    if (ss.length > 2) {
                        //一个商品具有两个以上属性
                        if (i != 0) {
                            jSku.put("attrs", attrs);
                            result.put(jSku);
                        }
                        jSku = new JSONObject();
                        attrs = new StringBuffer();
                        jSku.put("price", ss[0]);
                        jSku.put("count", ss[1]);
                        jSku.put("realSkuId", ss[2]);
                        attrs.append(ss[3]).append(":").append(ss[4]);
                    } else {
                        //一个商品具有两个以上属性类型,每一个属性类型有多个属性值(属性值要合并后保留)
                        attrs.append(";").append(ss[0]).append(":").append(ss[1]);
                        // The last SKU has no following start segment to flush it, so it is added
                        // here when the final segment is reached.
                        if (i == sLength - 1) {
                            jSku.put("attrs", attrs);
                            result.put(jSku);
                        }
                    }
                }

            }
        }
        return result;

    }

    /**
     * Classifies the layout by the colon-part counts of the first up to three segments. One
     * segment, or two with equal counts, gives "1". Two with different counts gives "2". With
     * three or more: counts 5,5,5 give "1", 5,2,5 give "2", and 5,2,2 give "3". calcSkuAttribute
     * handles "2" and "3" the same way.
     */
    private static String calcSkuAttributeType(String[] s) throws Exception {
        String type = "";
        if (s.length == 1) {
            type = "1";
        } else if (s.length == 2) {
            String[] s1 = s[0].split(":");
            String[] s2 = s[1].split(":");
            if (s1.length == s2.length) {
                //只有一种类型属性，有两个或两个以上的值
                type = "1";
            } else {

                // 有两种类型,却至少有一种只有一个值
                type = "2";
            }

        } else if (s.length > 2) {


            String[] s1 = s[0].split(":");
            String[] s2 = s[1].split(":");
            String[] s3 = s[2].split(":");
            if (s1.length == s2.length) {
                if (s2.length == s3.length) {

                    //只有一种属性类型，只有一种属性值
                    type = "1";
                }

            } else {
                if (s2.length != s3.length) {
                    // 有两种属性类型，只有一种属性值
                    type = "2";
                } else {
                    // 有三种属性类型，有三种属性值
                    type = "3";
                }
            }
        }
        return type;
    }


    /**
     * Creates the local SKUs for an imported row. First comes a head SKU using productRealSkuId
     * when given, with buy-once count 1 and safety stock 0. Then one SKU is added per parsed
     * sku_attribute entry. Each SKU gets a price for user group c_101 in the head merchant's
     * default money type, converted with PriceUtil.multiply100 into the unitPrice value. Prices
     * are written into jPrice through PriceUtil.setPriceValue.
     */
    public static void generateSkuAndPrice(String productId, String productRealSkuId, JSONObject jPrice, JSONObject jTempProductInfo) throws Exception {
        String sku_attribute = jTempProductInfo.optString("sku_attribute");
        String amount = jTempProductInfo.optString("amount");
        Double doubleMemberPrice = jTempProductInfo.optDouble("price");


        long longMemberPrice = PriceUtil.multiply100(doubleMemberPrice);
        String moneyTypeId = PriceUtil.getDefaultMoneyTypeId("head_merchant");
        JSONArray jSkuAttribute = calcSkuAttribute(sku_attribute);
        int intCount = 0;
        // The head SKU holds the row's "amount" as stock only when there are no SKU rows;
        // otherwise its stock is 0 and each SKU carries its own count. A blank or non-numeric
        // amount throws NumberFormatException.
        if (jSkuAttribute.length() == 0) {
            intCount = Integer.parseInt(amount);
        }
        JSONObject headSku = new JSONObject();
        headSku.put("isHead", true);
        headSku.put("inheritDefault", "1");
        headSku.put("isShow", "1");
        if (StringUtils.isNotBlank(productRealSkuId)) {
            headSku.put("skuId", productRealSkuId);
        }
        // addSku returns the local SKU id. Every following setter and the price entry are keyed by
        // that id.
        String skuId = IsoneModulesEngine.pskuService.addSku(productId, headSku);
        int onceMustBuyCount = 1;
        IsoneModulesEngine.pskuService.setOnceMustBuyCount(productId, skuId, onceMustBuyCount);
        IsoneModulesEngine.pskuService.setSellableCount(productId, skuId, intCount);
        int securitySellableCount = 0;
        IsoneModulesEngine.pskuService.setSecuritySellableCount(productId, skuId, securitySellableCount);
        JSONObject priceValue = new JSONObject();
        priceValue.put("skuId", skuId);
        priceValue.put("entityTypeId", "entitytype_usergroup");
        priceValue.put("entityId", "c_101");
        priceValue.put("unitPrice", longMemberPrice);
        priceValue.put("moneyTypeId", moneyTypeId);
        priceValue.put("payable", "Y");
        priceValue.put("isSpecialPrice", "N");
        priceValue.put("direction", "0");
        PriceUtil.setPriceValue(jPrice, priceValue, skuId, "entitytype_usergroup", "c_101");
        if (jSkuAttribute.length() >= 0) {
            // The row's Taobao category is passed to getLocalAttributesForIds so it can map Taobao
            // property and value ids back to local attributes.
            String cid = jTempProductInfo.optString("category");
            for (int k = 0; k < jSkuAttribute.length(); k++) {
                JSONObject jTempSku = jSkuAttribute.optJSONObject(k);
                String realSkuId = jTempSku.optString("realSkuId");
                String attrs = jTempSku.optString("attrs");
                String sellableCount = jTempSku.optString("count");
                Double doublePrice = jTempSku.optDouble("price");
                long longPrice = PriceUtil.multiply100(doublePrice);


                JSONObject jAttrs = CommonProductUtil.getLocalAttributesForIds(attrs, OpenAPIUtils.PLATFORM_TAOBAO, cid);
                JSONObject jSku = new JSONObject();
                jSku.put("skuId", realSkuId);
                jSku.put("attrs", jAttrs);
                jSku.put("inheritDefault", "1");
                jSku.put("isShow", "1");
                String skuId1 = IsoneModulesEngine.pskuService.addSku(productId, jSku);

                // A non-numeric count throws and stops the loop. SKUs already added for this
                // product stay in place.
                IsoneModulesEngine.pskuService.setSellableCount(productId, skuId1, Integer.parseInt(sellableCount));

                JSONObject jPriceValue = new JSONObject();
                jPriceValue.put("skuId", skuId1);
                jPriceValue.put("unitPrice", longPrice);
                jPriceValue.put("entityTypeId", "entitytype_usergroup");
                jPriceValue.put("entityId", "c_101");
                jPriceValue.put("moneyTypeId", moneyTypeId);
                jPriceValue.put("payable", "Y");
                jPriceValue.put("isSpecialPrice", "N");
                jPriceValue.put("direction", "0");
                jPrice= PriceUtil.setPriceValue(jPrice, jPriceValue, skuId1, "entitytype_usergroup", "c_101");

            }
        }


    }


    /**
     * Converts the CSV "attribute" column, "taobaoAttr:taobaoValue;...", into local dynamic
     * attributes keyed by local attribute id. Values are mapped through getLocalAttributesForIds
     * for the row's category. Multi-select attributes get a comma-joined "valueIds"; single-select
     * ones get "valueId", which is the pair of keys generateTaobaoAttrs reads. For example, a
     * multi-select attribute with local values 11 and 12 becomes {"valueIds":"11,12"}.
     */
    public static void generateProductDynaAttrs(JSONObject jDynaAttrs, JSONObject jTempProductInfo) throws Exception {
        String attribute = jTempProductInfo.optString("attribute");
        JSONArray array = new JSONArray();
        if (StringUtils.isNotBlank(attribute)) {
            String[] strings = attribute.split("[;]");
            for (String str : strings) {
                // A segment without ":" leaves units with one element, so units[1] throws and the
                // import of this row fails.
                String[] units = str.split("[:]");
                JSONObject newKV = new JSONObject();
                newKV.put("attributeId", units[0]);
                newKV.put("valueId", units[1]);
                array.put(newKV);
            }
        }

        String cid = jTempProductInfo.optString("category");
        JSONArray resultLocal = CommonProductUtil.getLocalAttributesForIds(array, OpenAPIUtils.PLATFORM_TAOBAO, cid);
        for (int j = 0; j < resultLocal.length(); j++) {
            JSONObject single = resultLocal.optJSONObject(j);
            JSONObject attributeResult = single.getJSONObject("attribute");
            JSONArray valueResult = single.optJSONArray("value");
            String attributeId = attributeResult.optString("id");
            String valueIds = "";
            // Joins the local value ids with commas and no leading comma. For example, ids 11, 12,
            // 13 give "11,12,13".
            for (int k = 0; k < valueResult.length(); k++) {
                JSONObject valueResultJSON = valueResult.optJSONObject(k);
                String valueId = valueResultJSON.optString("id");
                if (StringUtils.isBlank(valueIds)) {
                    valueIds = valueId;
                } else {
                    valueIds = valueIds + "," + valueId;
                }
            }
            boolean isSingleSelection = attributeResult.optBoolean("singleSelection");

            JSONObject attr_a = new JSONObject();
            if (!isSingleSelection) {
                attr_a.put("valueIds", valueIds);
            } else {
                attr_a.put("valueId", valueIds);
            }
            jDynaAttrs.put(attributeId, attr_a);
        }
    }


    /**
     * Imports the row's "newImg" pictures. Each name from getImgs is looked up in map to find a
     * local file path. The file is read into memory, uploaded as "*.jpg" and registered in the
     * merchant's taobao file column. The list of {fileId, id} entries is stored under attr_10000,
     * in CSV order, so the first picture later becomes the major image. A blank newImg leaves
     * jDynaAttrs untouched.
     */
    public static void uploadProductImages(String merchantId, Map<String, String> map, JSONObject jTempProductInfo, JSONObject jDynaAttrs) throws Exception {
        //预览图片
        String newImg = jTempProductInfo.optString("newImg");
        if (StringUtils.isBlank(newImg)) return;
        String fileColumnId = null;
        JSONObject attr_img = new JSONObject();
        attr_img.put("canBeEdit", true);
        JSONArray attr_c = new JSONArray();
        String[] stringImg = getImgs(newImg);

        for (String imgStr : stringImg) {
            // A name with no entry in map gives a null path, and new File(null) throws
            // NullPointerException.
            String imgPath = map.get(imgStr);

            File file = new File(imgPath);
            FileInputStream fileInputStream = new FileInputStream(file);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            int ch = '0';
            JSONObject fileJSON;
            try {
                while ((ch = fileInputStream.read()) != -1) {
                    outputStream.write(ch);
                }
                fileJSON = IsoneBaseEngine.fileService.uploadFile(outputStream, "*.jpg");
            } finally {
                outputStream.close();
                fileInputStream.close();
            }
            // The file column is looked up once per call, and only when there is at least one
            // picture. All pictures of the row share it.
            if (fileColumnId == null) {
                JSONObject jFileColumn = IsoneBaseEngine.fileColumnService.getFileColumnByCurrentTime(merchantId, FileColumnType.taobao.name());
                fileColumnId = jFileColumn.optString("id");
            }

            // Both ids are kept: fileId from the storage upload, which uploadProductAttrPic turns
            // into a URL, and id from the file record created by addFile.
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
        attr_img.put("value", attr_c);


        jDynaAttrs.put("attr_10000", attr_img);
    }


    /**
     * Keeps the part before the first ":" of each ";"-separated entry and appends
     * UnFileUtils.TAOBAO_IMG. For example, "abc:1:0:0:;def:1:1:0:" gives {"abc" + TAOBAO_IMG,
     * "def" + TAOBAO_IMG}. Blank input returns null.
     */
    public static String[] getImgs(String newImg) {
        if (StringUtils.isNotBlank(newImg)) {
            String[] strings = newImg.split("[;]");
            String[] newImgs = new String[strings.length];
            for (int i = 0; i < strings.length; i++) {
                try {
                    newImgs[i] = strings[i].split("[:]")[0] + UnFileUtils.TAOBAO_IMG;
                } catch (Exception ex) {
                    continue;
                }
            }
            return newImgs;
        }
        return null;
    }

    /**
     * Builds the SKU data for a Taobao item from every local SKU and the product's price record.
     * The head SKU supplies the outer id and the item-level price. Each non-head SKU adds one
     * entry, in list order, to four comma-separated lists: props, outer ids, prices and counts.
     * For example, non-head SKUs k1 and k2 with stock 3 and 0 give taobaoSkuIds "k1,k2" and
     * taobaoCounts "3,0". Prices default to "0" when no price entry is found.
     */
    public static JSONObject generateSkuAndPrice(JSONObject jProduct, String productId, String priceId) throws Exception {
        JSONObject result = new JSONObject();
        List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
        JSONObject jPrice = IsoneModulesEngine.priceService.getPrice(priceId);
        String moneyTypeId = PriceUtil.getDefaultMoneyTypeId("head_merchant");
        StringBuffer taobaoAttrs = new StringBuffer();
        StringBuffer taobaoSkuIds = new StringBuffer();
        StringBuffer taobaoPrices = new StringBuffer();
        StringBuffer taobaoCounts = new StringBuffer();

        // The item quantity is the total sellable count across all SKUs, worked out by SkuUtil
        // with the product's merchantId.
        long headSkuCount = SkuUtil.getTotalSellableCount(productId, jProduct.optString("merchantId"), skus);
        String headPrice = "0";
        JSONObject headSku = SkuUtil.getHeadSku(skus);
        // The head SKU's price is looked up with no fallback, because headSku is passed as null.
        JSONObject headPriceValue = getPriceValue(jPrice, headSku, null, moneyTypeId);

        if (headPriceValue != null) {
            long unitPrice = headPriceValue.optLong("unitPrice");
            headPrice = PriceUtil.getMoneyValue(unitPrice);
        }

        for (JSONObject jSku : skus) {
            boolean isHead = jSku.optBoolean("isHead");
            if (isHead) {
                continue;
            }
            JSONObject jAttrs = jSku.optJSONObject("attrs");

            StringBuffer tempAttrs = new StringBuffer();

            // Pairs within one SKU are joined with ";" and SKUs are separated by ",". For example,
            // two SKUs give "p1:x1;p2:y1,p1:x2;p2:y1". A SKU with no mapped pairs still adds an
            // empty entry, keeping the four lists aligned.
            Map attrsMap = jAttrs.getObjectMap();
            Iterator it = attrsMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String attrId = (String) entry.getKey();
                // Both key and value are cast to String, so a non-string attribute value would
                // throw ClassCastException.
                String valueId = (String) entry.getValue();
                JSONObject jTaobaoAttr = IsoneModulesEngine.openPlatformService.getLocalRelevance(OpenAPIUtils.PLATFORM_TAOBAO, OpenAPIUtils.ATTRIBUTE, attrId);
                // Unmapped attributes or values are skipped silently, so that SKU is sent with
                // fewer properties.
                if (jTaobaoAttr == null) continue;
                JSONObject jTaobaoAttrValue = IsoneModulesEngine.openPlatformService.getLocalRelevance(OpenAPIUtils.PLATFORM_TAOBAO, OpenAPIUtils.PRO_VALUE, valueId);
                if (jTaobaoAttrValue == null) continue;
                String taobaoAttrId = jTaobaoAttr.optString("pid");
                String taobaoValueId = jTaobaoAttrValue.optString("vid");
                if (tempAttrs.length() > 0) {
                    tempAttrs.append(";").append(taobaoAttrId).append(":").append(taobaoValueId);
                } else {
                    tempAttrs.append(taobaoAttrId).append(":").append(taobaoValueId);
                }

            }
            if (taobaoAttrs.length() > 0) {
                taobaoAttrs.append(",").append(tempAttrs);
            } else {
                taobaoAttrs.append(tempAttrs);
            }


            String price = "0";
            // When a SKU has no own price and inheritDefault is "1", the head SKU's price is used.
            JSONObject priceValue = getPriceValue(jPrice, jSku, headSku, moneyTypeId);
            if (priceValue != null) {
                long unitPrice = priceValue.optLong("unitPrice");
                price = PriceUtil.getMoneyValue(unitPrice);
            }

            if (taobaoPrices.length() > 0) {
                taobaoPrices.append(",").append(price);
            } else {
                taobaoPrices.append(price);
            }
            long sellableCount = IsoneModulesEngine.pskuService.getSellableCount(jProduct, jSku);
            if (taobaoCounts.length() > 0) {
                taobaoCounts.append(",").append(sellableCount);
            } else {
                taobaoCounts.append(sellableCount);
            }

            if (taobaoSkuIds.length() > 0) {
                taobaoSkuIds.append(",").append(jSku.optString("skuId"));
            } else {
                taobaoSkuIds.append(jSku.optString("skuId"));
            }

        }

        result.put("taobaoAttrs", taobaoAttrs.toString());
        result.put("taobaoSkuIds", taobaoSkuIds.toString());
        result.put("taobaoPrices", taobaoPrices.toString());
        result.put("taobaoCounts", taobaoCounts.toString());
        result.put("headSkuId", headSku.optString("skuId"));
        result.put("headSkuCount", headSkuCount);
        result.put("headPrice", headPrice);
        return result;
    }

    /**
     * Looks up the unit-price entry for the SKU's "id" for user group c_101, in the given money
     * type, with direction "0". If none exists, headSku is given and the SKU's inheritDefault is
     * "1", the head SKU's entry is returned. Otherwise the result may be null, which callers
     * handle by pricing at "0".
     */
    public static JSONObject getPriceValue(JSONObject jPrice, JSONObject jSku, JSONObject headSku, String moneyTypeId) throws Exception {

        String skuId = jSku.optString("id");
        String inheritDefault = jSku.optString("inheritDefault");

        JSONObject priceValue = PriceUtil.getPriceValue(jPrice, skuId, "entitytype_usergroup", "c_101", moneyTypeId, "0");


        if (priceValue == null && headSku != null && inheritDefault.equals("1")) {
            String headSkuId = headSku.optString("id");
            priceValue = PriceUtil.getPriceValue(jPrice, headSkuId, "entitytype_usergroup", "c_101", moneyTypeId, "0");
        }

        return priceValue;
    }


    /**
     *得到商品SKU属性，唯一性编码获取商品SKU信息
     *
     *
     * @param url
     * @param appkey
     * @param secret
     * @param skuId
     * @param num_iid
     * @return
     * @throws Exception
     */
    public static ItemSkuGetResponse getTaobaoProductSKU(String url, String appkey, String secret, long skuId, long num_iid) throws Exception {

        // Runs without a session key, and exceptions propagate to the caller.
        TaobaoClient client = new DefaultTaobaoClient(url, appkey, secret);
        ItemSkuGetRequest req = new ItemSkuGetRequest();
        req.setFields("sku_id,num_iid,properties,quantity,price,outer_id,created,modified,status");
        req.setSkuId(skuId);
        req.setNumIid(num_iid);
        return client.execute(req);
    }




    /**
     * The default delimiter and charset are used for reading the Taobao CSV export. In the JDK,
     * "unicode" is an alias of UTF-16, which reads a byte-order mark if one is present.
     */
    public static char taobaoCsvDefaultDelimiter = '\t';
    public static String taobaoCsvDefaultCharset = "unicode";

    /**
     * 解析CSV文件
     * @param inputStream
     * @param delimiter
     * @param charset
     * @return
     * @throws Exception
     */

    public static JSONArray getCsvResolve(InputStream inputStream, char delimiter, String charset) throws Exception {
        // Reads the whole CSV into memory, then turns each record into a JSON object keyed by the
        // field names from getTaobaoCellName. Columns whose header text has no mapping are left
        // out.
        ArrayList<String[]> csvList = new ArrayList<String[]>();
        CsvReader reader = new CsvReader(inputStream, delimiter, Charset.forName(charset));
        reader.readHeaders(); // 读取表头
        String[] headValues = reader.getValues();
        // If the first line has exactly two cells, it is treated as a preamble. Headers are read
        // twice more, so the third line becomes the header row and records start on the fourth.
        if (headValues.length == 2) {
            reader.readHeaders();
            reader.readHeaders();
        }
        String[] cvsName = reader.getHeaders();
        while (reader.readRecord()) {
            String[] strings = reader.getValues();
            csvList.add(strings);
        }
        reader.close();
        JSONArray jsonArray = new JSONArray();

        for (int row = 0; row < csvList.size(); row++) {
            JSONObject jsonObject = new JSONObject();
            String[] cell = csvList.get(row);

            // Cells past the last header are ignored. A short row simply lacks the keys of its
            // missing trailing columns.
            for (int j = 0; j < cell.length && j <= cvsName.length - 1; j++) {
                String keyName = getTaobaoCellName(cvsName[j]);
                if (StringUtils.isNotBlank(keyName)) {
                    jsonObject.put(keyName, cell[j]);
                }

            }
            jsonArray.put(jsonObject);

        }

        return jsonArray;
    }


    /**
     * 中文列表名称与程序字段一一对应
     * @param key
     * @return
     */
    private static String getTaobaoCellName(String key) {
        // Matches the exact header text of known Taobao export columns and returns the program
        // field name. Unknown headers return "", which getCsvResolve skips.
        String name = "";
        if (key.equals("宝贝名称")) {
            name = "name";
            return name;
        }
        if (key.equals("宝贝类目")) {
            name = "category";
            return name;
        }
        if (key.equals("新旧程度")) {
            name = "newold";
            return name;
        }
        if (key.equals("省")) {
            name = "province";
            return name;
        }
        if (key.equals("城市")) {
            name = "town";
            return name;
        }
        if (key.equals("宝贝价格")) {
            name = "price";
            return name;
        }
        if (key.equals("宝贝数量")) {
            name = "amount";
            return name;
        }
        if (key.equals("宝贝描述")) {
            name = "describe";
            return name;
        }
        if (key.equals("宝贝属性")) {
            name = "attribute";
            return name;
        }

        if (key.equals("销售属性组合")) {
            name = "sku_attribute";
            return name;
        }
        if (key.equals("团购价")) {
            name = "tuanPrice";
            return name;
        }
        if (key.equals("最小团购件数")) {
            name = "tuanMinAmount";
            return name;
        }
        if (key.equals("新图片")) {
            name = "newImg";
            return name;
        }
        if (key.equals("用户输入ID串")) {
            name = "userInputId";
            return name;
        }
        if (key.equals("商家编码")) {
            name = "m_code";
            return name;
        }
        if (key.equals("数字ID")) {
            name = "taobaoProductId";
            return name;
        }
        if (key.equals("放入仓库")) {
            name = "publishState";
            return name;
        }
        if (key.equals("有效期")) {
            name = "validPublishDay";
            return name;
        }

        return name;
    }


    /**
     * 获取在仓库里的商品列表
     *
     * @param url
     * @param appkey
     * @param secret
     * @param sessionKey
     * @param pageNo
     * @return
     */

    public static ItemsInventoryGetResponse getTaobaoWarehouseProductList(String url, String appkey, String secret, String sessionKey, long pageNo) {
        // Fetches one page of warehouse (instock) items, 20 per page, with the listed fields. Any
        // exception is printed and null is returned, so callers must check for null before reading
        // items.
        try {
            TaobaoClient client = new DefaultTaobaoClient(url, appkey, secret);
            ItemsInventoryGetRequest req = new ItemsInventoryGetRequest();
            req.setFields("approve_status,num_iid,title,nick,type,cid,pic_url,num,props,valid_thru,list_time,price,has_discount,has_invoice,has_warranty,has_showcase,modified,delist_time,postage_id,seller_cids,outer_id");
            req.setPageNo(pageNo);


            req.setPageSize(20L);
            return client.execute(req, sessionKey);
        } catch (Exception ex) {

            ex.printStackTrace();
        }


        return null;
    }

    /**
     * 获取在销售的商品列表
     * @param url
     * @param appkey
     * @param secret
     * @param sessionKey
     * @param pageNo
     * @return
     */

    public static ItemsOnsaleGetResponse getTaobaoSellingProductList(String url, String appkey, String secret, String sessionKey, long pageNo) {


        // Fetches one page of on-sale items, 20 per page, with the same field list as the
        // warehouse listing. null is returned on exception.
        try {
            TaobaoClient client = new DefaultTaobaoClient(url, appkey, secret);
            ItemsOnsaleGetRequest req = new ItemsOnsaleGetRequest();
            req.setPageNo(pageNo);
            req.setPageSize(20L);
            req.setFields("approve_status,num_iid,title,nick,type,cid,pic_url,num,props,valid_thru,list_time,price,has_discount,has_invoice,has_warranty,has_showcase,modified,delist_time,postage_id,seller_cids,outer_id");


            return client.execute(req, sessionKey);
        } catch (Exception ex) {

            ex.printStackTrace();
        }


        return null;
    }


    /**
     * 获取商品列表详细信息
     *
     * @param url
     * @param appkey
     * @param secret
     * @param sessionKey
     * @param num_iids
     * @return
     */
    public static ItemsListGetResponse getTaobaoProductInfoList(String url, String appkey, String secret, String sessionKey, String num_iids) {


        try {
            // Requests full details, including SKUs, images and description, for the items whose
            // ids are in num_iids. null is returned on exception.
            String fields = "approve_status,num_iid,title,nick,type,desc,sku.sku_id,sku.properties,sku.quantity,sku.price,sku.outer_id,props_name,created,is_fenxiao,property_alias,template_id,food_security,cid,seller_cids,props,pic_url,num,stuff_status,location,price,post_fee,express_fee,ems_fee,freight_payer,product_id,item_img.id,item_img.url,item_img.position,prop_imgs,outer_id,is_virtual,valid_thru";

            TaobaoClient client = new DefaultTaobaoClient(url, appkey, secret);
            ItemsListGetRequest req = new ItemsListGetRequest();
            req.setFields(fields);
            req.setNumIids(num_iids.toString());
            return client.execute(req, sessionKey);
        } catch (Exception ex) {

            ex.printStackTrace();
        }


        return null;
    }


    /**
     * 下架商品
     *
     * @param url
     * @param appkey
     * @param secret
     * @param sessionKey
     * @param num_iid
     * @return
     * @throws Exception
     */

    public static ItemUpdateDelistingResponse publishDownTaobaoProduct(String url, String appkey, String secret, String sessionKey, long num_iid) throws Exception {
        // Takes the item off sale. The method declares Exception, but every exception is caught
        // here and null is returned.
        try {
            TaobaoClient client = new DefaultTaobaoClient(url, appkey, secret);
            ItemUpdateDelistingRequest req = new ItemUpdateDelistingRequest();
            req.setNumIid(num_iid);
            return client.execute(req, sessionKey);
        } catch (Exception ex) {

            ex.printStackTrace();
        }


        return null;
    }


    /**
     * 上架商品
     *
     * @param url
     * @param appkey
     * @param secret
     * @param sessionKey
     * @param num_iid
     * @param num
     * @return
     * @throws Exception
     */
    public static ItemUpdateListingResponse publishUpTaobaoProduct(String url, String appkey, String secret, String sessionKey, long num_iid, long num) throws Exception {
        // Puts the item on sale with num as its quantity. null is returned on exception.
        try {
            TaobaoClient client = new DefaultTaobaoClient(url, appkey, secret);
            ItemUpdateListingRequest req = new ItemUpdateListingRequest();
            req.setNumIid(num_iid);
            req.setNum(num);
            return client.execute(req, sessionKey);
        } catch (Exception ex) {

            ex.printStackTrace();
        }


        return null;
    }

    /**
     * 获取SKU信息
     *
     * @param url
     * @param appkey
     * @param secret
     * @param num_iids
     * @return
     */
    public static ItemSkusGetResponse getTaobaoSkuInfo(String url, String appkey, String secret, String num_iids) {


        // Fetches SKUs for the items in num_iids without a session key. null is returned on
        // exception.
        try {
            TaobaoClient client = new DefaultTaobaoClient(url, appkey, secret);
            ItemSkusGetRequest req = new ItemSkusGetRequest();
            req.setFields("sku_id,num_iid,properties,quantity,price,outer_id");
            req.setNumIids(num_iids);
            return client.execute(req);
        } catch (Exception ex) {

            ex.printStackTrace();
        }


        return null;
    }

    /**
     * 新建商品SKU属性及SKU价格和数量
     *
     * @param url
     * @param appkey
     * @param secret
     * @param sessionKey
     * @param num_iid
     * @param properties
     * @param quantity
     * @param price
     * @param outerId
     * @return
     */
    public static ItemSkuAddResponse addTaobaoSkuInfo(String url, String appkey, String secret, String sessionKey, long num_iid, String properties, long quantity, String price, String outerId) {


        // Adds one SKU to an item. properties uses the "pid:vid;pid:vid" form that
        // generateSkuAndPrice builds. null is returned on exception.
        try {
            TaobaoClient client = new DefaultTaobaoClient(url, appkey, secret);
            ItemSkuAddRequest req = new ItemSkuAddRequest();
            req.setNumIid(num_iid);
            req.setProperties(properties);
            req.setQuantity(quantity);
            req.setPrice(price);
            req.setOuterId(outerId);
            return client.execute(req, sessionKey);
        } catch (Exception ex) {

            ex.printStackTrace();
        }


        return null;
    }

    /**
     * 更新商品SKU的属性或数量
     *
     * @param url
     * @param appkey
     * @param secret
     * @param sessionKey
     * @param num_iid
     * @param properties
     * @param quantity
     * @param price
     * @param outerId
     * @return
     */
    public static ItemSkuUpdateResponse updateTaobaoSkuInfo(String url, String appkey, String secret, String sessionKey, long num_iid, String properties, long quantity, String price, String outerId) {


        // Updates the SKU that properties identifies on the item, setting its quantity, price and
        // outer id. null is returned on exception.
        try {
            TaobaoClient client = new DefaultTaobaoClient(url, appkey, secret);
            ItemSkuUpdateRequest req = new ItemSkuUpdateRequest();
            req.setNumIid(num_iid);
            req.setProperties(properties);
            req.setQuantity(quantity);
            req.setPrice(price);
            req.setOuterId(outerId);
            return client.execute(req, sessionKey);
        } catch (Exception ex) {

            ex.printStackTrace();
        }


        return null;
    }

    /**
     * 删除商品SKU
     *
     * @param url
     * @param appkey
     * @param secret
     * @param sessionKey
     * @param num_iid
     * @param properties
     * @return
     */
    public static ItemSkuDeleteResponse delTaobaoSkuInfo(String url, String appkey, String secret, String sessionKey, long num_iid, String properties) {


        // Deletes the SKU that properties identifies on the item. null is returned on exception.
        try {
            TaobaoClient client = new DefaultTaobaoClient(url, appkey, secret);
            ItemSkuDeleteRequest req = new ItemSkuDeleteRequest();
            req.setNumIid(num_iid);
            req.setProperties(properties);
            return client.execute(req, sessionKey);
        } catch (Exception ex) {

            ex.printStackTrace();
        }


        return null;
    }


    public static ItemGetResponse getTaobaoProductInfo(String url, String appkey, String secret, String sessionKey, long num_iid) throws Exception {
        try {
            // Uses the same fields as getTaobaoProductInfoList plus detail_url, for a single item.
            // null is returned on exception.
            String fields = "approve_status,num_iid,title,nick,type,desc,sku.sku_id,sku.properties,sku.quantity,sku.price,sku.outer_id,props_name," +
                    "created,is_fenxiao,property_alias,template_id,food_security,cid,seller_cids,props,pic_url,num,stuff_status,location,price," +
                    "post_fee,express_fee,ems_fee,freight_payer,product_id,item_img.id,item_img.url,item_img.position,prop_imgs,outer_id,is_virtual,valid_thru," +
                    "detail_url";

            TaobaoClient client = new DefaultTaobaoClient(url, appkey, secret);
            ItemGetRequest req = new ItemGetRequest();
            req.setFields(fields);
            req.setNumIid(num_iid);
            return client.execute(req, sessionKey);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }


    /**
     * These constants are public static but not final. The add and update requests read them each
     * time they run, so changing one changes what gets sent.
     */
    public static String PRODUCT_STATE_ONSALE = "onsale";    //出售中
    public static String PRODUCT_STATE_INSTOCK = "instock";  //仓库中
    public static String PUBLISH_TYPE_FIXED = "fixed"; //一口价（固定价格）
    public static String PUBLISH_TYPE_AUCTION = "auction"; //拍卖
    public static String STUFF_STATE_NEW = "new";  //全新
    public static String STUFF_STATE_SECOND = "second";  //二手
    public static String STUFF_STATE_UNUSED = "unused";  //闲置
}
