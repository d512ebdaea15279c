/*
 * Fills a shop JSON with API connection settings taken from the head_merchant system arguments,
 * checks those settings are complete, and builds an HTML list of a local product's third-party
 * shop links. setShopAuth is the shared step: getCompleteShop and checkAndSetShopAuth call it
 * before dataUrl, appKey and appSecret are read. getProductToSalePlatformList reads the product's
 * relevance object, whose keys join a platform flag and a shop code, and looks up each shop by
 * code. For PLATFORM_TAOBAO entries it also asks TaobaoProductUtils for the item's detail URL.
 */
package net.taltevan.isone.modules.openapi;

import com.taobao.api.response.ItemGetResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.openapi.taobao.TaobaoProductUtils;
import net.taltevan.isone.modules.payment.applyimpl.AlipayMobile.util.StringUtil;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class PlatformShopUtil {

    /**
     * The shop is read by id and completed by setShopAuth; setShopAuth returns at once on null, so
     * a null from the service is returned as null.
     */
    public static JSONObject getCompleteShop(String shopId) throws Exception {
        JSONObject jShop = IsoneModulesEngine.openPlatformShopService.getShop(shopId);
        setShopAuth(jShop);
        return jShop;
    }

    /**
     * 设置店铺的app参数，参数不完整时记录日志并返回true
     */
    public static boolean checkAndSetShopAuth(JSONObject jShop, JSONObject jLog) throws Exception {
        // access_token is not written by setShopAuth, so it must already be in the shop JSON. Note
        // the inverted result: true means incomplete. Blank here means null, empty or whitespace
        // only.
        setShopAuth(jShop);
        String dataUrl = jShop.optString("dataUrl");
        String appKey = jShop.optString("appKey");
        String appSecret = jShop.optString("appSecret");
        String access_token = jShop.optString("access_token");
        if (StringUtils.isBlank(dataUrl) || StringUtils.isBlank(appKey) || StringUtils.isBlank(appSecret) || StringUtils.isBlank(access_token)) {
            // Logging is optional; with a null jLog the method still returns true.
            if (jLog != null) {
                String logInfo = "目标店铺对应的App参数未填写完整，上传被终止";
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
            }
            return true;
        }
        return false;
    }

    /**
     * 需要租借使用系统的app，判断条件：isDefault=Y,表示使用系统的app
     * @param jShop
     * @return
     */
    public static boolean isUseSystemDefaultApp(JSONObject jShop) {
        // Only the exact value "Y" selects the system app; "y", "N" or a missing key all give
        // false.
        String isDefault = jShop.optString("isDefault");
        if (isDefault != null && isDefault.equals("Y")) { //需要租借使用系统的app
            return true;
        } else {
            return false; //无需租借使用系统的app
        }
    }

    /**
     * 根据店铺所属平台，从系统参数中设置dataUrl；使用系统app时同时设置appKey和appSecret
     * @param jShop
     * @throws Exception
     */
    public static void setShopAuth(JSONObject jShop) throws Exception {
        if (jShop == null) {
            return;
        }
        // One system-argument object supplies the URL and key settings for every platform branch
        // below.
        JSONObject jSysArgument = IsoneModulesEngine.sysArgumentService.getSysArgument("head_merchant", "col_sysargument_interaction");
        // A missing platformFlag reads as an empty string, so it matches neither flag and falls to
        // the top* settings in the last branch.
        String platformFlag=jShop.optString("platformFlag");

        // With the system app, the shop's own appKey and appSecret are overwritten; otherwise they
        // are kept and only dataUrl is replaced.
        if (isUseSystemDefaultApp(jShop)) { //需要租借使用系统的app，那么以下三行改为系统提供的数据
            if(platformFlag.equals(OpenAPIUtils.PLATFORM_JINGDONG)){
                jShop.put("dataUrl", SysArgumentUtil.getStringValue(jSysArgument, "jdUrl"));
                jShop.put("appKey", SysArgumentUtil.getStringValue(jSysArgument, "jdAppKey"));
                jShop.put("appSecret", SysArgumentUtil.getStringValue(jSysArgument, "jdAppSecret"));
            }else if(platformFlag.equals(OpenAPIUtils.PLATFORM_ISONE)){
                jShop.put("dataUrl", SysArgumentUtil.getStringValue(jSysArgument, "is1Url"));
                jShop.put("appKey", SysArgumentUtil.getStringValue(jSysArgument, "is1AppKey"));
                jShop.put("appSecret", SysArgumentUtil.getStringValue(jSysArgument, "is1AppSecret"));
            }else {
                // Any flag other than PLATFORM_JINGDONG and PLATFORM_ISONE gets the top* settings.
                jShop.put("dataUrl", SysArgumentUtil.getStringValue(jSysArgument, "topUrl"));
                jShop.put("appKey", SysArgumentUtil.getStringValue(jSysArgument, "topAppkey"));
                jShop.put("appSecret", SysArgumentUtil.getStringValue(jSysArgument, "topSecret"));
            }
        } else {  //无需租借使用系统的app，则改为数据库中得值

            if(platformFlag.equals(OpenAPIUtils.PLATFORM_JINGDONG)){
                jShop.put("dataUrl", SysArgumentUtil.getStringValue(jSysArgument, "jdUrl"));
            }else if(platformFlag.equals(OpenAPIUtils.PLATFORM_ISONE)){
                jShop.put("dataUrl", SysArgumentUtil.getStringValue(jSysArgument, "is1Url"));
            }else {
                jShop.put("dataUrl", SysArgumentUtil.getStringValue(jSysArgument, "topUrl"));
            }
        }

    }

    public static String getProductToSalePlatformList(String productId,String merchantId)  throws Exception{
        StringBuffer msg=new StringBuffer();
        List<JSONObject> salePlatformList=new ArrayList<JSONObject>();
        try {
            JSONObject jRelevanceProductObj=OpenAPIUtils.getRelevanceProductIdObject(productId,OpenAPIUtils.PLATFORM_LocalMall);
            // A product with no relevance object gets the same message as one whose shops all fail
            // to resolve.
            if(jRelevanceProductObj==null){
                msg.append("该商品未绑定第三方店铺");
                return msg.toString();
            }
            String url;
            String topAppkey;
            String topSecret;
            Iterator it=jRelevanceProductObj.keys();
            String key;
            while (it.hasNext()) {
                key=(String) it.next();
                String platformFlag="";
                // The checks run in order, so a key containing more than one flag is treated as
                // PLATFORM_TAOBAO first. The flag is taken as the key's leading characters of that
                // flag's length; if the flag sits later in the key, the result matches no branch
                // below and the link stays "#".
                if(key.indexOf(OpenAPIUtils.PLATFORM_TAOBAO)>-1){
                    platformFlag=key.substring(0,OpenAPIUtils.PLATFORM_TAOBAO.length());
                }else if(key.indexOf(OpenAPIUtils.PLATFORM_JINGDONG)>-1){
                    platformFlag=key.substring(0,OpenAPIUtils.PLATFORM_JINGDONG.length());
                }else if(key.indexOf(OpenAPIUtils.PLATFORM_PAIPAI)>-1){
                    platformFlag=key.substring(0,OpenAPIUtils.PLATFORM_PAIPAI.length());
                }

                // Keys with no known platform flag are skipped.
                if(StringUtil.isBlank(platformFlag)){
                    continue;
                }

                // One character after the flag is skipped as a separator. For a key of the form
                // flag, separator, code, only the code is left.
                String shopCode=key.substring(platformFlag.length()+1);
                JSONObject jShop= IsoneModulesEngine.openPlatformShopService.getShopAndAuthByShopCode(merchantId,shopCode);
                // Shops not found for this merchant are left out of the list.
                if(jShop==null){
                    continue;
                }
                url= jShop.optString("dataUrl");
                topAppkey= jShop.optString("appKey");
                topSecret=jShop.optString("appSecret");
                String access_token=jShop.optString("access_token");
                String relevanceProductId= jRelevanceProductObj.optString(key);
                String productUrl="#";

                //查询淘宝商品获取商品url
                if(platformFlag.equals(OpenAPIUtils.PLATFORM_TAOBAO)){
                    // A non-numeric id throws here; the outer catch then returns the error text
                    // instead of any list.
                    long taobaoProductId= Long.parseLong(relevanceProductId);
                    ItemGetResponse taobaoProductInfo=TaobaoProductUtils.getTaobaoProductInfo(url,topAppkey,topSecret,access_token,taobaoProductId);
                    // The detail URL is used only when the call succeeded without an error code;
                    // otherwise the link stays "#".
                    if(taobaoProductInfo!=null&&taobaoProductInfo.getErrorCode()==null){
                        productUrl=taobaoProductInfo.getItem().getDetailUrl();
                    }
                }else if(platformFlag.equals(OpenAPIUtils.PLATFORM_JINGDONG)||platformFlag.equals(OpenAPIUtils.PLATFORM_PAIPAI)){
                    //获取jd商品的详细页面
                };
                JSONObject shopObje=new JSONObject();
                shopObje.put("flag",platformFlag);
                shopObje.put("shopCode",shopCode);
                shopObje.put("shopName",jShop.optString("shopName"));
                shopObje.put("relevanceProductId",relevanceProductId);
                shopObje.put("url",productUrl);
                salePlatformList.add(shopObje);
            }
            // If every key was skipped, the same "not bound" message is returned as when no
            // relevance object exists.
            if(salePlatformList.size()>0){
                msg.append("<ul>");
                JSONObject obj;
                for (int i=0;i<salePlatformList.size();i++){
                    obj=salePlatformList.get(i);
                    // The URL and shop name are HTML-escaped before they go into the link markup.
                    msg.append("<li><a  href=\""+StringEscapeUtils.escapeHtml(obj.optString("url"))+"\" target='_blank'>"+StringEscapeUtils.escapeHtml(obj.optString("shopName"))+"</a></li>");
                }
                msg.append("</ul>");
            }else{
                msg.append("该商品未绑定第三方店铺");
            }

        }catch (Exception ex){
            ex.printStackTrace();
            // Errors come back as message text rather than an exception, so callers cannot tell
            // them apart by type.
            return "系统异常"+ex.getMessage();
        }
        return msg.toString();
    }
}
