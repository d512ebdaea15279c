/*
 * Connects a merchant's store to a remote app market and keeps the merchant's installed apps,
 * download queue, per-page data and app logs in the pigeon storage engine. register posts the
 * buyer registration and saves the returned key into the Config stored under "appMarketConfig".
 * getAppMarketUrl then reads that Config to build an encrypted link into the market. Installed
 * apps are tracked twice, in a per-merchant list and a per-merchant-per-type list, which addMyApps
 * and deleteMyApp update together; each app's meta.json decides which event handlers are
 * registered or removed. Uploads are parsed as a multipart stream, with file bytes saved to the
 * pigeon file system and form fields collected as parameters.
 */
package net.taltevan.isone.modules.appmarket.service.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.taltevan.encryption.EncryptUtils;
import net.taltevan.is1.appmarket.bean.App;
import net.taltevan.is1.appmarket.bean.BuyRequest;
import net.taltevan.is1.appmarket.bean.BuyerRegistration;
import net.taltevan.is1.appmarket.bean.FileInfo;
import net.taltevan.isone.commons.HttpClientManager;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.appmarket.Is1AppMarketEngine;
import net.taltevan.isone.modules.appmarket.bean.Config;
import net.taltevan.isone.modules.appmarket.bean.QueEntry;
import net.taltevan.isone.modules.appmarket.service.IAppMarketClientService;
import net.taltevan.isone.modules.appmarket.service.IAppPages;
import net.taltevan.isone.modules.order.ordereventbus.bean.EventHandlerRegistryBean;
import net.taltevan.isone.modules.order.ordereventbus.impl.AdvancedEventBus;
import net.taltevan.isone.modules.payment.applyimpl.AlipayMobile.util.StringUtil;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.isone.session.ISessionService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.saas.SaasPigeonEngine;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NormalAppMarketClientService implements IAppMarketClientService {
    /**
     * Storage engine behind all objects, lists, id generators and files used here; when it is a
     * SaasPigeonEngine, register also records the current merchant as the SaaS account.
     */
    IPigeonEngine pigeon;

    /**
     * Provides the HttpClient that register uses to post the registration form.
     */
    HttpClientManager httpClientManager;

    /**
     * Market endpoint that receives the hex-encoded registration form posted by register.
     */
    String appMarketRegisterUrl;

    /**
     * Path appended to the head merchant's webUrl system argument to form the callback address
     * sent in each buy request.
     */
    String returnUrl;

    /**
     * Holds the per-user "appMarketCtx" value that getAppMarketUrl generates.
     */
    ISessionService sessionService;

    /**
     * Base address of the market's app list; getAppMarketUrl appends the uuid, code, iv and type
     * query parameters to it.
     */
    String appMarketListAppsUrl;

    /**
     * Supplies app records and the contents of an app's program files, looked up by the app's md5.
     */
    IAppPages appPagesService;

    public IAppPages getAppPagesService() {
        return appPagesService;
    }

    public void setAppPagesService(IAppPages appPagesService) {
        this.appPagesService = appPagesService;
    }

    public String getAppMarketListAppsUrl() {
        return appMarketListAppsUrl;
    }

    public void setAppMarketListAppsUrl(String appMarketListAppsUrl) {
        this.appMarketListAppsUrl = appMarketListAppsUrl;
    }

    public String getReturnUrl() {
        return returnUrl;
    }

    public void setReturnUrl(String returnUrl) {
        this.returnUrl = returnUrl;
    }

    public ISessionService getSessionService() {
        return sessionService;
    }

    public void setSessionService(ISessionService sessionService) {
        this.sessionService = sessionService;
    }

    public String getAppMarketRegisterUrl() {
        return appMarketRegisterUrl;
    }

    public void setAppMarketRegisterUrl(String appMarketRegisterUrl) {
        this.appMarketRegisterUrl = appMarketRegisterUrl;
    }

    public HttpClientManager getHttpClientManager() {
        return httpClientManager;
    }

    public void setHttpClientManager(HttpClientManager httpClientManager) {
        this.httpClientManager = httpClientManager;
    }

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    /**
     * Reads the Config saved as JSON under the key "appMarketConfig"; register treats a null
     * result as meaning no config has been saved yet.
     */
    public Config getConfig() throws Exception {
        return CommonTools.getObject("appMarketConfig", Config.class, pigeon.getFlexObjectFactory());
    }


    /**
     * Overwrites the stored config with the bean's JSON, under the same key that getConfig reads.
     */
    public void saveConfig(Config config) throws Exception {
        pigeon.getFlexObjectFactory().saveBytes("appMarketConfig", CommonTools.beanToJson(config));
    }


    /**
     * Registration must succeed before getAppMarketUrl is used, because that method reads the uuid
     * and key stored here.
     */
    public void register(BuyerRegistration buyerRegistration) throws Exception {

        HttpPost post = new HttpPost(appMarketRegisterUrl);
        // The SaaS account id is set before the bean is serialized, so it travels in the posted
        // code and is also copied into the saved Config.
        if (pigeon instanceof SaasPigeonEngine) {
            buyerRegistration.setSaasAccountId(((SaasPigeonEngine) pigeon).getCurrentMerchantId());
        }

        List<NameValuePair> formparams = new ArrayList<NameValuePair>();
        // The registration bean is turned into JSON bytes and hex-encoded, so the form carries
        // only hex digits in a single "code" field.
        String code = Hex.encodeHexString(CommonTools.beanToJson(buyerRegistration));
        formparams.add(new BasicNameValuePair("code", code));

        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, "UTF-8");
        post.setEntity(entity);
        HttpClient client = httpClientManager.getHttpClient();
        // Returns the raw response body, or null when the response carries no entity.
        ResponseHandler<byte[]> handler = new ResponseHandler<byte[]>() {
            @Override
            public byte[] handleResponse(
                    HttpResponse response) throws ClientProtocolException, IOException {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    return EntityUtils.toByteArray(entity);
                } else {
                    return null;
                }
            }
        };

        byte[] bytes = client.execute(post, handler);
        // The body is read as UTF-8, trimmed of surrounding whitespace and parsed as a JSON object
        // with "state" and "msg" fields.
        String hexString = new String(bytes, "utf-8");
        hexString = StringUtils.trim(hexString);
        JSONObject json = new JSONObject(hexString);

        // On state "ok" the "msg" field holds the key. An existing Config is updated in place so
        // its other fields survive; a fresh Config is used only when none was stored.
        if (StringUtils.equals("ok", json.optString("state"))) {
            String key = json.optString("msg");
            Config config = getConfig();
            if (config == null) {
                config = new Config();
            }
            config.setUuid(buyerRegistration.getUuid());
            config.setSaasAccountId(buyerRegistration.getSaasAccountId());
            config.setKey(key);
            saveConfig(config);
        } else {
            // Any other state, including a missing one, aborts with the server's message and
            // leaves the stored Config unchanged.
            throw new Exception(json.optString("msg"));
        }
    }


    /**
     * Builds the market link from the stored Config, so register must have run first; every call
     * also writes a new random return context to the session.
     */
    public String getAppMarketUrl(App.AppType type, String merchantId, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Config config = getConfig();
        BuyRequest buyRequest = new BuyRequest();
        buyRequest.setMerUUID(config.getUuid());
        buyRequest.setRequestTime(System.currentTimeMillis());
        buyRequest.setSaasAccountId(config.getSaasAccountId());
        buyRequest.setMerchantId(merchantId);

        // The callback is the head merchant's webUrl system argument followed by returnUrl; for
        // example, webUrl "abc" and returnUrl "/ret" give "abc/ret".
        JSONObject jSysArgument = IsoneModulesEngine.sysArgumentService.getSysArgument("head_merchant", "col_sysargument");
        String web_url = SysArgumentUtil.getSysArgumentStringValue(jSysArgument.optJSONObject("values"), "webUrl");
        String callBackUrl = web_url + returnUrl;


        buyRequest.setCallBackUrl(callBackUrl);
        // Sixteen random letters and digits from SecureRandom. The same value is kept in the
        // session and sent in the request, so the callback can be compared against it.
        String ctx = RandomStringUtils.random(16, 0, 0, true, true, null, new SecureRandom());
        sessionService.addSessionValue("appMarketCtx", ctx, request, response);
        buyRequest.setReturnCtx(ctx);
        // The IV is eight random letters only, so its UTF-8 form is exactly eight bytes and it can
        // sit in the query string without escaping.
        String iv = RandomStringUtils.random(8, 0, 0, true, false, null, new SecureRandom());
        // The request JSON is encrypted with the registration key and the IV, then hex-encoded;
        // the IV goes along in plain text so the market can decrypt with it.
        byte[] codeBytes = EncryptUtils.encryptDes3(config.getKey().getBytes("utf-8"), CommonTools.beanToJson(buyRequest),
                iv.getBytes("utf-8"));
        String code = Hex.encodeHexString(codeBytes);
        // No values are URL-encoded here: uuid comes from the Config, code is hex, iv is letters
        // and type is the enum's toString.
        return appMarketListAppsUrl + "?uuid=" + config.getUuid() + "&code=" + code + "&iv=" + iv + "&type=" + type;
    }

    /**
     * List of every installed app of a merchant, named "allMyApps_" plus the merchant id, e.g.
     * "allMyApps_m1".
     */
    ISortList getMyAppsList(String merchantId) throws Exception {
        return pigeon.getListFactory().getList("allMyApps_" + merchantId, true);
    }

    /**
     * Per-type list of installed apps; type T and merchant m1 give "allMyApps_T_m1". It must be
     * kept in step with the all-apps list.
     */
    ISortList getMyAppsList(App.AppType type, String merchantId) throws Exception {
        return pigeon.getListFactory().getList("allMyApps_" + type.toString() + "_" + merchantId, true);
    }

    /**
     * Stores the app JSON under its id and lists it in both the all-apps and per-type lists, with
     * the id as both sort key and object id. It then applies the app's meta.json.
     */
    public void addMyApps(String merchantId, App app) throws Exception {
        pigeon.getFlexObjectFactory().saveBytes(app.getId(), CommonTools.beanToJson(app));
        getMyAppsList(merchantId).add(new SortListObject(app.getId(), app.getId()));
        getMyAppsList(app.getAppType(), merchantId).add(new SortListObject(app.getId(), app.getId()));

        // meta.json is looked up by the app's md5; a blank result skips the context and handler
        // steps, and only the app context step below runs.
        String metaString = appPagesService.getProgramContent(app.getMd5(), "meta.json");
        if (StringUtils.isNotBlank(metaString)) {
            JSONObject meta = new JSONObject(metaString);

            // A non-blank "context" in meta.json replaces the app's own ctx before the app context
            // is set below; the app JSON saved above is not rewritten.
            String context = meta.optString("context");
            if (StringUtils.isNotBlank(context)) {
                app.setCtx(context);
            }

            JSONArray eventHandlers = meta.optJSONArray("eventHandlers");
            if (eventHandlers != null) {
                for (int i = 0; i < eventHandlers.length(); i++) {
                    JSONObject jHandler = eventHandlers.getJSONObject(i);
                    EventHandlerRegistryBean registryBean = new EventHandlerRegistryBean();
                    // eventName, pageId and handlerId are required, and org.json throws if any is
                    // absent; description, throwException, priority and type are optional, with
                    // priority defaulting to 0.
                    registryBean.setEventName(jHandler.getString("eventName"));
                    registryBean.setAppId(app.getId());
                    registryBean.setMerchantId(merchantId);
                    registryBean.setPageId(jHandler.getString("pageId"));
                    registryBean.setDescription(jHandler.optString("description"));
                    registryBean.setHandlerId(jHandler.getString("handlerId"));
                    // Handlers default to type "javascript"; a non-blank "type" in the meta entry
                    // overrides it.
                    registryBean.setType("javascript");
                    registryBean.setThrowException(jHandler.optString("throwException"));
                    registryBean.setPriority(jHandler.optInt("priority"));
                    if (StringUtil.isNotBlank(jHandler.optString("type"))) {
                        registryBean.setType(jHandler.optString("type"));
                    }
                    // Registered per merchant and keyed by event name and handler id, the same
                    // pair deleteMyApp uses to unregister the handler.
                    AdvancedEventBus.registerExtendedHandler(merchantId, registryBean.getEventName(), registryBean.getHandlerId(), registryBean);
                }
            }
        }

        if (StringUtils.isNotBlank(app.getCtx())) {
            Is1AppMarketEngine.appContextService.setAppContext(merchantId, app.getId(), app.getCtx());
            Is1AppMarketEngine.appContextService.setAppContext(merchantId, app.getId(), app.getId());
        } else {
            Is1AppMarketEngine.appContextService.setAppContext(merchantId, app.getId(), app.getId());
        }
    }

    /**
     * Counts only this merchant's per-type list.
     */
    @Override
    public long getMyAppsSize(String merchantId, App.AppType type) throws Exception {
        return getMyAppsList(type, merchantId).getSize();
    }

    /**
     * Reads the range (from, num) of the all-apps list and resolves the entry ids to App records
     * through appPagesService.
     */
    @Override
    public List<App> getMyApps(String merchantId, int from, int num) throws Exception {

        return appPagesService.getApps(Util.getIds(getMyAppsList(merchantId).getRange(from, num)));
    }

    @Override
    public List<App> getMyApps(String merchantId, App.AppType type, int from, int num) throws Exception {

        return appPagesService.getApps(Util.getIds(getMyAppsList(type, merchantId).getRange(from, num)));
    }

    /**
     * An app unknown to the engine's app pages makes the method return at once, leaving both lists
     * untouched.
     */
    @Override
    public void deleteMyApp(String merchantId, String appId, App.AppType type) throws Exception {
        App app = Is1AppMarketEngine.appPages.getApp(appId);
        if (app == null) {
            return;
        }

        String metaString = appPagesService.getProgramContent(app.getMd5(), "meta.json");
        if (StringUtils.isNotBlank(metaString)) {
            JSONObject meta = new JSONObject(metaString);

            JSONArray eventHandlers = meta.optJSONArray("eventHandlers");
            if (eventHandlers != null) {
                for (int i = 0; i < eventHandlers.length(); i++) {
                    // Each handler is unregistered in its own try block, so a malformed entry or a
                    // failed unregistration only prints a trace and the remaining handlers are
                    // still removed.
                    try {
                        JSONObject jHandler = eventHandlers.getJSONObject(i);
                        EventHandlerRegistryBean registryBean = new EventHandlerRegistryBean();
                        registryBean.setEventName(jHandler.getString("eventName"));
                        registryBean.setAppId(app.getId());
                        registryBean.setMerchantId(merchantId);
                        registryBean.setPageId(jHandler.getString("pageId"));
                        registryBean.setDescription(jHandler.optString("description"));
                        registryBean.setHandlerId(jHandler.getString("handlerId"));
                        AdvancedEventBus.unRegisterExtendedHandler(merchantId, registryBean.getEventName(), registryBean.getHandlerId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // The SortListObject is built from appId twice, matching how addMyApps inserted it, so the
        // delete finds the same entry in both lists.
        getMyAppsList(type, merchantId).delete(new SortListObject(appId,appId));
        getMyAppsList(merchantId).delete(new SortListObject(appId,appId));
    }

    /**
     * Per-merchant download queue, "downloadAppList_" plus the merchant id; the
     * "downloadAppList_all" list below holds the same entries for all merchants.
     */
    ISortList getDownloadSortList(String merchantId) throws Exception {
        return pigeon.getListFactory().getList("downloadAppList_" + merchantId, true);
    }

    ISortList getAllDownloadSortList() throws Exception {
        return pigeon.getListFactory().getList("downloadAppList_all", true);
    }

    /**
     * Scans both queues and removes every entry whose QueEntry has the given app id; entries whose
     * stored object cannot be loaded are skipped.
     */
    @Override
    public void deleteDownloading(String merchantId, String appId) throws Exception {
        List<SortListObject> sobjs = getDownloadSortList(merchantId).getRange(0, -1);
        for (SortListObject sobj : sobjs) {
            QueEntry entry = CommonTools.getObject(sobj.getObjid(), QueEntry.class, pigeon.getFlexObjectFactory());
            if (entry == null) {
                continue;
            }
            if (StringUtils.equals(entry.getAppId(), appId)) {
                getDownloadSortList(merchantId).delete(new SortListObject(entry.getId(), entry.getId()));
            }
        }
        sobjs = getAllDownloadSortList().getRange(0, -1);
        for (SortListObject sobj : sobjs) {
            QueEntry entry = CommonTools.getObject(sobj.getObjid(), QueEntry.class, pigeon.getFlexObjectFactory());
            if (entry == null) {
                continue;
            }
            if (StringUtils.equals(entry.getAppId(), appId)) {
                getAllDownloadSortList().delete(new SortListObject(entry.getId(), entry.getId()));
            }
        }
    }

    /**
     * Page data without a merchant is stored under appId_pageId_data, e.g. "a1_p1_data"; when
     * nothing is stored the method returns an empty JSONObject.
     */
    public JSONObject getPageData(String appId, String pageId) throws Exception {
        String key = appId + "_" + pageId + "_data";
        String content = pigeon.getFlexObjectFactory().getContent(key);
        if (content == null) {
            return new JSONObject();
        } else {
            return new JSONObject(content);
        }
    }

    /**
     * Null data is ignored. Otherwise the caller's object gets a "lastModified" millisecond
     * timestamp before it is saved, replacing any earlier content.
     */
    public void setPageData(String appId, String pageId, JSONObject data) throws Exception {
        String key = appId + "_" + pageId + "_data";
        if (data != null) {
            data.put("lastModified", System.currentTimeMillis());
            pigeon.getFlexObjectFactory().saveContent(key, data.toString());
        }
    }

    /**
     * Merchant-scoped variant keyed merId_appId_pageId_data, e.g. "m1_a1_p1_data", so it never
     * shares data with the two-part key above.
     */
    @Override
    public JSONObject getPageData(String merId, String appId, String pageId) throws Exception {
        String key = merId + "_" + appId + "_" + pageId + "_data";
        String content = pigeon.getFlexObjectFactory().getContent(key);
        if (content == null) {
            return new JSONObject();
        } else {
            return new JSONObject(content);
        }
    }

    /**
     * Applies the same overwrite and lastModified stamping as the two-part setter, under the
     * merchant-scoped key.
     */
    @Override
    public void setPageData(String merId, String appId, String pageId, JSONObject data) throws Exception {
        String key = merId + "_" + appId + "_" + pageId + "_data";
        if (data != null) {
            data.put("lastModified", System.currentTimeMillis());
            pigeon.getFlexObjectFactory().saveContent(key, data.toString());
        }
    }

    /**
     * Log ids combine merchant, app, page and a number from the "AppLog" id generator, e.g.
     * "m1_a1_p1_" followed by that number.
     */
    public String getNewAppLogId(String m, String appId, String pageId) throws Exception {
        return m + "_" + appId + "_" + pageId+"_"+pigeon.getIdGenerator().getId("AppLog");
    }

    /**
     * Writes the generated id into the caller's data under "id", lists it, and saves the JSON
     * under that same id so getAppLogList can load it back.
     */
    public void addAppLog(String m, String appId, String pageId, JSONObject data) throws Exception {
        String id = getNewAppLogId(m, appId, pageId);
        data.put("id",id);
        long now = System.currentTimeMillis();
        // The sort key is derived from the current time with width 14 by CommonTools, while the
        // object id is the log id.
        SortListObject sobj = new SortListObject(CommonTools.getRevertComparableString(now, 14), id);
        getAppLogSortList(m,appId,pageId).add(sobj);
        pigeon.getFlexObjectFactory().saveContent(id,data.toString());
    }

    /**
     * Returns null, not an empty list, when any of merchant, app or page is blank.
     */
    public List<JSONObject> getAppLogList(String m, String appId, String pageId) throws Exception {
        if(StringUtils.isBlank(appId) ||StringUtils.isBlank(pageId)||StringUtils.isBlank(m)){
            return null;
        }

        ISortList slist = getAppLogSortList(m,appId,pageId);
        // Only the window starting at position 0 with bound 50 is loaded, and entries with blank
        // content are dropped.
        List<SortListObject> list = slist.getRange(0,50);
        return getListData(list,false);
    }

    /**
     * The log list name is merchant, app and page joined by underscores plus "_AppLog", e.g.
     * "m1_a1_p1_AppLog".
     */
    public ISortList getAppLogSortList(String m,String appId, String pageId) throws Exception {
        String listName =  m + "_" + appId + "_" + pageId + "_AppLog";
        return pigeon.getListFactory().getList(listName, true);
    }

    /**
     * Loads all contents in one batch. With keepNull true, a blank content becomes a null element
     * so results line up with ids by index; otherwise it is dropped. An empty id list returns an
     * empty Vector without touching the store.
     */
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if (ids.size() == 0) {
            return result;
        }
        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);

        for (String s : lists) {
            if (StringUtils.isBlank(s)) {
                if (keepNull)
                    result.add(null);
                continue;
            }


            JSONObject jObj = new JSONObject(s);
            if (keepNull) {
                result.add(jObj);
                continue;
            }

            result.add(jObj);
        }
        return result;
    }
    /**
     * Extracts the object ids of the sort entries and delegates to getListDataByIds; an empty
     * input returns an empty Vector.
     */
    public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception {
        if (sortList.size() == 0) {
            return new Vector<JSONObject>();
        }
        List<String> objIds = Util.getIds(sortList);
        return getListDataByIds(objIds, keepNull);
    }

    /**
     * Creates a QueEntry with id "installAppEntry_" plus the next "installAppEntry" number and
     * saves it. The same list entry is then added to both the merchant queue and the all-merchants
     * queue.
     */
    public void addToDownloadList(String merchantId, String appId, String appIconUrl, String appName) throws Exception {
        QueEntry entry = new QueEntry();
        entry.setAppId(appId);
        entry.setMerchantId(merchantId);
        entry.setIconUrl(appIconUrl);
        entry.setAppName(appName);

        String id = "installAppEntry_" + pigeon.getIdGenerator().getId("installAppEntry");
        entry.setId(id);
        pigeon.getFlexObjectFactory().saveBytes(id, CommonTools.beanToJson(entry));
        SortListObject sobj = new SortListObject(id, id);
        getDownloadSortList(merchantId).add(sobj);
        getAllDownloadSortList().add(sobj);
    }

    /**
     * Checks only the merchant's queue, loading each QueEntry and stopping at the first one with a
     * matching app id.
     */
    public boolean isDownloading(String merchantId, String appId) throws Exception {
        List<SortListObject> sobjs = getDownloadSortList(merchantId).getRange(0, -1);
        for (SortListObject sobj : sobjs) {
            QueEntry entry = CommonTools.getObject(sobj.getObjid(), QueEntry.class, pigeon.getFlexObjectFactory());
            if (entry == null) {
                continue;
            }
            if (StringUtils.equals(entry.getAppId(), appId)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Loads every QueEntry in the merchant's queue through CommonTools.getObjects with range 0 to
     * -1.
     */
    public List<QueEntry> getDownloadList(String merchantId) throws Exception {
        return CommonTools.getObjects(getDownloadSortList(merchantId), 0, -1, QueEntry.class, pigeon.getFlexObjectFactory());
    }

    public List<QueEntry> getAllDownloadList() throws Exception {
        return CommonTools.getObjects(getAllDownloadSortList(), 0, -1, QueEntry.class, pigeon.getFlexObjectFactory());
    }

    /**
     * Streams the multipart request part by part. File parts whose extension fails checkFile are
     * skipped, accepted file bytes go to the pigeon file system, and form fields become string
     * parameters.
     */
    @Override
    public FileInfo upload(HttpServletRequest request, String allowExts, long maxSize) throws Exception {
        ServletFileUpload upload = new ServletFileUpload();
        upload.setHeaderEncoding("UTF-8");
        FileItemIterator iter = upload.getItemIterator(request);


        ByteArrayOutputStream os = null;
        InputStream stream = null;
        FileInfo fileInfo = new FileInfo();

        // Each part's streams are closed in the finally block, including when a size check throws.
        while (iter.hasNext()) {
            try {
                FileItemStream item = iter.next();
                if (!item.isFormField()) {
                    stream = item.openStream();
                    String fileName = item.getName();

                    String ext = FilenameUtils.getExtension(fileName);
                    // The extension is taken from the client-supplied file name; for example,
                    // "logo.PNG" gives "PNG".
                    boolean isOK = checkFile(allowExts, ext);
                    if (!isOK) {
                        continue;
                    }

                    int n;
                    int total = 0;
                    os = new ByteArrayOutputStream();

                    byte buffer[] = new byte[2048];
                    // The running total is checked while reading, so an oversized file stops
                    // within one 2048-byte buffer past maxSize instead of being read fully.
                    while ((n = stream.read(buffer)) >= 0) {
                        total += n;
                        if (total > maxSize) {
                            throw new Exception("文件大小超出了最大限制:" + maxSize);
                        }
                        os.write(buffer, 0, n);
                    }

                    if (total > maxSize) {
                        throw new Exception("文件大小超出了最大限制:" + maxSize);
                    }

                    // The MD5 is taken over the full stored bytes. When several files are
                    // accepted, fileInfo keeps only the last one's md5, id and name.
                    byte[] bytes = os.toByteArray();
                    os.close();
                    String md5 = DigestUtils.md5Hex(bytes);
                    String fileId = pigeon.getFileSystem().addBytes(bytes, fileName);

                    JSONObject fileObject = new JSONObject();
                    fileObject.put("fileId", fileId);
                    fileObject.put("fileName", fileName);
                    fileInfo.setMd5(md5);
                    fileInfo.setFileId(fileId);
                    fileInfo.setName(fileName);
                } else {
                    stream = item.openStream();
                    String fieldName = item.getFieldName();

                    int n;
                    os = new ByteArrayOutputStream();

                    byte buffer[] = new byte[2048];
                    int total = 0;
                    while ((n = stream.read(buffer)) >= 0) {
                        os.write(buffer, 0, n);
                        total += n;
                    }

                    if (total > maxSize) {
                        throw new Exception("文件大小超出了最大限制:" + maxSize);
                    }

                    byte[] bytes = os.toByteArray();
                    os.close();

                    String value = new String(bytes, "utf-8");

                    fileInfo.getParameters().put(fieldName, value);

                }
            } finally {
                if (os != null)
                    os.close();
                if (stream != null)
                    stream.close();
            }
        }

        return fileInfo;
    }

    /**
     * A blank spec returns the file's plain URL; otherwise the method returns the file system's
     * related URL for that spec.
     */
    @Override
    public String getUrl(String fileId, String spec) throws Exception {
        if (StringUtils.isBlank(spec)) {
            return pigeon.getFileSystem().getUrl(fileId);
        } else {
            return pigeon.getFileSystem().getRelatedUrl(fileId, spec);
        }
    }

    /**
     * Case-insensitive substring test of the extension against the allowed list; for example,
     * allowed "jpg,png" and ext "PNG" give true.
     */
    boolean checkFile(String allowedExts, String ext) {
        return StringUtils.containsIgnoreCase(allowedExts, ext);
    }

    /**
     * Counts the all-apps list, which spans every type.
     */
    @Override
    public long getMyAppsSize(String merchantId) throws Exception {
        return getMyAppsList(merchantId).getSize();
    }
}
