package net.taltevan.thirdinterface.gewara.util;

import java.util.Map;

import net.taltevan.isone.commons.GraphicsUtils;
import net.taltevan.isone.commons.HttpUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * Calls to the Gewara partner interface and the settings of the docking: gewaraMerchantId (the
 * merchant the cinemas and movies are imported into) and gewaraLimitCityId (one city to import
 * alone), stored beside gewaraUrl, gewaraAppkey and gewaraSecretcode.
 */
public class GewaraUtils {

    /**
     * Posts the parameters as a form to url and reads the JSON reply.
     */
    public static JSONObject execute(String url, Map<String, String> params) throws Exception {
        String reply = HttpUtil.post(url, params);
        return new JSONObject(reply);
    }

    public static String getMerchantId() {
        return SysArgumentUtil.getSysArgumentStringValue("head_merchant", "col_sysargument_interaction", "gewaraMerchantId");
    }

    public static String getLimitCityId() {
        return SysArgumentUtil.getSysArgumentStringValue("head_merchant", "col_sysargument_interaction", "gewaraLimitCityId");
    }

    /**
     * Fetches the logo at logoUrl into the file system and sets its file id as logoFileId of
     * jObject. A blank URL leaves jObject unchanged; a failed fetch is printed and leaves it
     * unchanged too, so the record is still added without the logo.
     */
    public static void uploadLogo(String merchantId, String logoUrl, JSONObject jObject) {
        if (StringUtils.isBlank(logoUrl)) {
            return;
        }
        try {
            String fileId = Util.uploadByUrl(logoUrl, GraphicsUtils.getFileNameFromUrl(logoUrl), new JSONObject());
            if (StringUtils.isNotBlank(fileId)) {
                jObject.put("logoFileId", fileId);
            }
        } catch (Exception e) {
            System.out.println("gewara logo of merchant " + merchantId + " not fetched: " + logoUrl);
            e.printStackTrace();
        }
    }
}
