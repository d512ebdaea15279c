/*
 * Queues, downloads and installs market apps for SaaS merchants, and indexes the pages inside an
 * app's zip. que saves a JSON queue entry under a generated id and adds that id to the shared
 * "allWaitingApps" list. installAll later reads a batch of those entries and calls install for
 * each one. install posts an encrypted download request to the market, decodes the returned App
 * and passes it to installApp, which deploys the package, runs its init script and init page, and
 * registers the app for the merchant. CollectAppInfos scans the zip for page dependencies and
 * saves page and app records, which getPageInfo and getAppInfo read back using the same id scheme.
 */
package net.taltevan.isone.modules.appmarket.service.impl;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.taltevan.encryption.EncryptUtils;
import net.taltevan.is1.appmarket.bean.App;
import net.taltevan.is1.appmarket.bean.DownloadRequest;
import net.taltevan.isone.commons.HttpClientManager;
import net.taltevan.isone.modules.appmarket.Is1AppMarketEngine;
import net.taltevan.isone.modules.appmarket.bean.Config;
import net.taltevan.isone.modules.appmarket.bean.QueEntry;
import net.taltevan.isone.modules.appmarket.service.IAppInstaller;
import net.taltevan.isone.modules.appmarket.service.IAppMarketClientService;
import net.taltevan.isone.modules.appmarket.service.IAppPages;
import net.taltevan.isone.security.Md5Service;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.saas.SaasPigeonEngine;
import net.taltevan.pigeon.util.ClientTools;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.codec.binary.Hex;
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

public class SaasInstaller implements IAppInstaller {
    /**
     * rawPigeon supplies the queue list, the id generator, the flex-object store and the file
     * system; appPigeon is used only as the engine the app init script runs against.
     */
    IPigeonEngine rawPigeon;
    IPigeonEngine appPigeon;
    String appMarketDownloadUrl;
    IAppMarketClientService appMarketClientService;
    HttpClientManager httpClientManager;
    /**
     * Comma-separated library names; setServerLibs also keeps them split into serverLibsArray,
     * which is passed to the init script.
     */
    String serverLibs;
    List serverLibsArray;
    IAppPages pagesService;

    public IPigeonEngine getAppPigeon() {
        return appPigeon;
    }

    public void setAppPigeon(IPigeonEngine appPigeon) {
        this.appPigeon = appPigeon;
    }

    public IAppPages getPagesService() {
        return pagesService;
    }

    public void setPagesService(IAppPages pagesService) {
        this.pagesService = pagesService;
    }

    public String getServerLibs() {
        return serverLibs;
    }

    public void setServerLibs(String serverLibs) {
        this.serverLibs = serverLibs;
        // Arrays.asList over split gives a fixed-size list, e.g. "a,b" becomes [a, b]; serverLibs
        // must be non-null here or split throws.
        serverLibsArray = Arrays.asList(serverLibs.split(","));
    }

    public HttpClientManager getHttpClientManager() {
        return httpClientManager;
    }

    public void setHttpClientManager(HttpClientManager httpClientManager) {
        this.httpClientManager = httpClientManager;
    }

    public IPigeonEngine getRawPigeon() {
        return rawPigeon;
    }

    public void setRawPigeon(IPigeonEngine rawPigeon) {
        this.rawPigeon = rawPigeon;
    }

    public IAppMarketClientService getAppMarketClientService() {
        return appMarketClientService;
    }

    public void setAppMarketClientService(IAppMarketClientService appMarketClientService) {
        this.appMarketClientService = appMarketClientService;
    }

    public String getAppMarketDownloadUrl() {
        return appMarketDownloadUrl;
    }

    public void setAppMarketDownloadUrl(String appMarketDownloadUrl) {
        this.appMarketDownloadUrl = appMarketDownloadUrl;
    }

    ISortList getWaitingAppsList() throws Exception {
        // que and installAll both reach the queue through this one named list, so they share the
        // same entries.
        return rawPigeon.getListFactory().getList("allWaitingApps", true);
    }

    @Override
    public void que(String appId,String iconUrl,String appName, String saasAccountId, String merchantId) throws Exception {
        QueEntry entry = new QueEntry();
        entry.setAppId(appId);
        entry.setSaasAccountId(saasAccountId);
        entry.setMerchantId(merchantId);
        // Ids take the form "waitingApps_" followed by the generator's next value for the
        // "waitingApps" sequence.
        String id = "waitingApps_" + rawPigeon.getIdGenerator().getId("waitingApps");
        entry.setId(id);
        // The entry body is stored under its id before the id is listed, so installAll can load it
        // from the list object's objid; iconUrl and appName are not stored.
        rawPigeon.getFlexObjectFactory().saveBytes(id, CommonTools.beanToJson(entry));
        // The sort key is built from the current time in milliseconds, and the value is the entry
        // id.
        SortListObject sobj = new SortListObject(CommonTools.getComparableString(System.currentTimeMillis(), 13), id);
        getWaitingAppsList().add(sobj);
    }

    @Override
    public void installApp(App app, String saasAccountId ,String merchantId) throws Exception {

        try {
            // Any existing record of this app for the merchant is removed first; a failure is
            // printed and ignored so that a first-time install still goes ahead.
            appMarketClientService.deleteMyApp(merchantId,app.getId(), App.AppType.independentApp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String url = null;
        if(StringUtils.startsWith(app.getZipFileId(),"file://")){
            url = app.getZipFileId();
        }else{
            url = rawPigeon.getFileSystem().getInternalUrl(app.getZipFileId());
        }
        // The package goes to pagesService before the script and meta.json steps below, which
        // refer to the app by its md5.
        pagesService.installApp(app,url);

        List<String> idList = new ArrayList<String>();
        idList.add(saasAccountId);
        // The same extra map, including a single outParams map, is passed to both the init script
        // and the init page.
        HashMap extra = new HashMap();
        extra.put("system", "mall");
        extra.put("pagesService",pagesService);
        extra.put("outParams",new HashMap());
        extra.put("appMd5",app.getMd5());
        extra.put("appId",app.getId());
        // The init script runs only when appPigeon is a SaasPigeonEngine, and the current merchant
        // is set to saasAccountId, not merchantId, before it runs.
        if (appPigeon instanceof SaasPigeonEngine) {
            ((SaasPigeonEngine)appPigeon).setCurrentMerchantId(saasAccountId);
            List<String> errs = new ArrayList<String>();
            ClientTools.executePigeonScript20(app.getInitScript(),errs,serverLibsArray,appPigeon,extra);
        }

        // meta.json is optional: a null result skips the init page, and so does a blank initPage
        // value.
        String metaString = pagesService.getProgramContent(app.getMd5(),"meta.json");
        if(metaString!=null){
            JSONObject jsonMeta = new JSONObject(metaString);
            String initPage = jsonMeta.optString("initPage");
            if(StringUtils.isNotBlank(initPage)) {
                Is1AppMarketEngine.pageExecutor.doScriptUrl(app.getId(), initPage, null, null,null, null, extra);
            }
        }

        // Registration happens last, so an exception from any earlier step leaves the app
        // unregistered for the merchant after its old record was deleted.
        appMarketClientService.addMyApps(merchantId, app);
    }

    @Override
    public void install(String appId, String saasAccountId, String merchantId) throws Exception {
        // The global engine must be a SaasPigeonEngine, or this cast throws ClassCastException;
        // the current merchant is then set to saasAccountId.
        SaasPigeonEngine pigeon = (SaasPigeonEngine) StaticPigeonEngine.pigeon;
        pigeon.setCurrentMerchantId(saasAccountId);
        Config config = appMarketClientService.getConfig();
        HttpPost post = new HttpPost(this.appMarketDownloadUrl);
        List <NameValuePair> formparams = new ArrayList <NameValuePair>();
        DownloadRequest downloadRequest = new DownloadRequest();

        downloadRequest.setAppId(appId);
        // The request carries the app id, the installation uuid and the current time; it is
        // serialized to JSON and encrypted with the config key.
        downloadRequest.setUuid(config.getUuid());
        downloadRequest.setDownloadTime(System.currentTimeMillis());
        byte[] bytes = CommonTools.beanToJson(downloadRequest) ;
        // A fresh 8-letter random iv is generated for each request and is sent unencrypted next to
        // the hex-encoded ciphertext, together with the uuid.
        String iv = RandomStringUtils.randomAlphabetic(8);
        byte[] codeBytes = EncryptUtils.encryptDes3(config.getKey().getBytes("utf-8"),bytes,iv.getBytes("utf-8"));
        String code = Hex.encodeHexString(codeBytes);
        formparams.add(new BasicNameValuePair("code",  code));
        formparams.add(new BasicNameValuePair("iv", iv));
        formparams.add(new BasicNameValuePair("uuid", config.getUuid()));
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, "UTF-8");
        post.setEntity(entity);

        HttpClient client = httpClientManager.getHttpClient();
        // The handler returns the raw response body, or null when the response has no entity.
        ResponseHandler<byte[]> handler = new ResponseHandler<byte[]>() {
            public byte[] handleResponse(
                    final HttpResponse response) throws ClientProtocolException, IOException {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    return EntityUtils.toByteArray(entity);
                } else {
                    return null;
                }
            }
        };
        byte[] bytesResult = client.execute(post,handler);
        // The body is trimmed and parsed as a JSON object. When state is "ok", msg holds the App
        // as a JSON string; otherwise msg becomes the exception message.
        String hexString = new String(bytesResult,"utf-8");
        hexString = StringUtils.trim(hexString);
        JSONObject json = new JSONObject(hexString);
        if (StringUtils.equals("ok",json.optString("state"))) {
            String appString = json.optString("msg");
            // The App is decoded from the msg text and installed right away under the same account
            // and merchant.
            App app = CommonTools.bytesToBean(appString.getBytes("utf-8"),App.class);
            installApp(app,saasAccountId,merchantId);
        } else {
            throw new Exception(json.optString("msg"));
        }
    }

    @Override
    public void installAll() throws Exception {
        ISortList list = getWaitingAppsList();
        // Only one batch, getRange(0,200), is handled per call; any remaining entries wait for a
        // later call.
        List<SortListObject> sobjs = list.getRange(0,200);
        if (sobjs.size() == 0) {
            return;
        }
        for( SortListObject obj : sobjs) {
            QueEntry entry = CommonTools.getObject(obj.getObjid(),QueEntry.class,rawPigeon.getFlexObjectFactory());
            try {
                install(entry.getAppId(),entry.getSaasAccountId(),entry.getMerchantId());
                // The list entry is deleted whether the install succeeds or fails, so a failed app
                // is not retried from the queue; the error is only printed.
                list.delete(obj);
            } catch (Exception e) {
                list.delete(obj);
                e.printStackTrace();
            }
            // The downloading marker for this merchant and app is cleared after every attempt,
            // through the static client service rather than the injected field.
            Is1AppMarketEngine.appMarketClientService.deleteDownloading(entry.getMerchantId(), entry.getAppId());
        }
    }

    @Override
    public void installApps(String appIds, String merchantId) throws Exception {
        // A blank input does nothing. Otherwise the comma-separated ids are looked up in
        // pagesService, and each app found is only added to the merchant's list, without running
        // installApp.
        if(StringUtils.isBlank(appIds)){
            return;
        }

        String[] appIdArr = appIds.split(",") ;
        for(String appId:appIdArr){
            App app = pagesService.getApp(appId);
            if(app!=null) {
                appMarketClientService.addMyApps(merchantId, app);
            }
        }

    }

    /**
     * Reads the page text line by line, trimming each line. Each line yields at most one
     * dependency, from the first rule that matches, in this order: //#import, $.include, $.inc,
     * #inc, #importUrl, $.importUrl. Because "$.include" contains "$.inc", the include test must
     * come first.
     */
    List<Dependency> getDependencies(String appId, byte[] bytes) throws IOException {
        List<Dependency> result = new ArrayList<Dependency>();
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in,"UTF-8"));
        String line = bufferedReader.readLine();
        while (line != null) {
            line = line.trim();
            // "//#import @page" points to a page in the same app. "//#import $app:page" points to
            // another app, e.g. "$shop:cart.jsx" gives app "shop" and page "cart.jsx". Any other
            // text is a server library under the app id "_serverLibs".
            if (line.startsWith("//#import")) {
                String rl = line.substring("//#import".length());
                rl = rl.trim();
                Dependency d = new Dependency();
                if (rl.startsWith("@")) {
                    d.setAppId(appId);
                    String pageId = rl.substring(1);
                    d.setPageId(pageId);
                    d.setType("@");
                    result.add(d);
                } else if (rl.startsWith("$")) {
                    String el = rl.substring(1);
                    String[] parts = el.split(":");
                    // A "$" import with no ':' splits into fewer than two parts and is dropped.
                    if (parts.length >= 2) {
                        String dAppId = parts[0];
                        String dPageId = parts[1];
                        d.setAppId(dAppId);
                        d.setPageId(dPageId);
                        d.setType("$");
                        result.add(d);
                    }
                } else {
                    d.setAppId("_serverLibs");
                    d.setPageId(rl);
                    d.setType("serverLibs");
                    result.add(d);
                }
            } else if (line.contains("$.include")) {
                Dependency d = new Dependency();
                int pos = line.indexOf("$.include");
                if (pos > -1) {
                    int posBegin = line.indexOf("(", pos);
                    if (posBegin > -1) {
                        int posEnd = line.indexOf(")", posBegin);
                        if (posEnd > -1) {
                            String paramsLine = line.substring(posBegin + 1, posEnd);
                            String[] params = paramsLine.split(",");
                            if (params.length >= 4) {
                                String rappId = params[0];
                                String pageId = params[3];
                                d.setAppId(rappId);
                                d.setPageId(pageId);
                                d.setType("$.include");
                                result.add(d);
                            }
                        }
                    }
                }
            } else if (line.contains("$.inc")) {
                Dependency d = new Dependency();
                int pos = line.indexOf("$.inc");
                if (pos > -1) {
                    int posBegin = line.indexOf("(", pos);
                    if (posBegin > -1) {
                        int posEnd = line.indexOf(")", posBegin);
                        if (posEnd > -1) {
                            String paramsLine = line.substring(posBegin + 1, posEnd);
                            String[] params = paramsLine.split(",");
                            if (params.length >= 1) {
                                String pageId = params[0];
                                d.setAppId(appId);
                                d.setPageId(pageId);
                                d.setType("$.inc");
                                result.add(d);
                            }
                        }
                    }
                }
            } else if (line.contains("#inc")) {
                Dependency d = new Dependency();
                int pos = line.indexOf("#inc");
                if (pos > -1) {
                    int posBegin = line.indexOf("(", pos);
                    if (posBegin > -1) {
                        int posEnd = line.indexOf(")", posBegin);
                        if (posEnd > -1) {
                            String paramsLine = line.substring(posBegin + 1, posEnd);
                            String[] params = paramsLine.split(",");
                            if (params.length >= 1) {
                                String pageId = params[0];
                                d.setAppId(appId);
                                d.setPageId(pageId);
                                d.setType("#inc");
                                result.add(d);
                            }
                        }
                    }
                }
            } else if (line.contains("#importUrl")) {
                Dependency d = new Dependency();
                int pos = line.indexOf("#importUrl");
                if (pos > -1) {
                    int posBegin = line.indexOf("(", pos);
                    if (posBegin > -1) {
                        int posEnd = line.indexOf(")", posBegin);
                        if (posEnd > -1) {
                            String paramsLine = line.substring(posBegin + 1, posEnd);
                            String[] params = paramsLine.split(",");
                            if (params.length >= 1) {
                                String pageId = params[0];
                                d.setAppId(appId);
                                d.setPageId(pageId);
                                d.setType("#importUrl");
                                result.add(d);
                            }
                        }
                    }
                }
            } else if (line.contains("$.importUrl")) {
                Dependency d = new Dependency();
                int pos = line.indexOf("$.importUrl");
                if (pos > -1) {
                    int posBegin = line.indexOf("(", pos);
                    if (posBegin > -1) {
                        int posEnd = line.indexOf(")", posBegin);
                        if (posEnd > -1) {
                            String paramsLine = line.substring(posBegin + 1, posEnd);
                            String[] params = paramsLine.split(",");
                            if (params.length >= 1) {
                                String pageId = params[0];
                                d.setAppId(appId);
                                d.setPageId(pageId);
                                d.setType("$.importUrl");
                                result.add(d);
                            }
                        }
                    }
                }
            }

            line = bufferedReader.readLine();
        }
        return result;
    }

    @Override
    public void CollectAppInfos(App app) throws Exception {

        String url = rawPigeon.getFileSystem().getInternalUrl(app.getZipFileId());
        InputStream inputStream = new URL(url).openStream();
        ZipInputStream zis = new ZipInputStream(
                                    new BufferedInputStream(inputStream));

        List<String> newPages = new ArrayList<String>();
        List<JSONObject> pageInfos = new  ArrayList<JSONObject>();
        HashSet<String> pageIds = new HashSet<String>();
        try {
        ZipEntry entry = zis.getNextEntry();
        while(entry != null) {
            // Only entries ending in .jsx, .jsxp, .htm or .html are read; getNextEntry skips the
            // data of any other entry.
            if(StringUtils.endsWithAny(entry.getName(), new String[]{".jsx", ".jsxp", ".htm", ".html"})) {
                pageIds.add(entry.getName());

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                int n = 0;
                // read returns -1 at the end of the current entry, so bos holds just this page's
                // bytes.
                while ((n = zis.read(buffer)) != -1) {
                    bos.write(buffer, 0, n);
                }
                byte[] bytes = bos.toByteArray();
                List<Dependency> dependencies = getDependencies(app.getId(), bytes);
                JSONObject jPageInfo = new JSONObject();
                // The page record id is "pageInfo_" + appId + "_" + the md5 hex of the entry path.
                // getPageInfo rebuilds the same id, so callers must pass the exact zip entry path.
                String md5 = Md5Service.md5Hex(entry.getName());
                jPageInfo.put("id", "pageInfo_" + app.getId() + "_" + md5);
                jPageInfo.put("appId", app.getId());
                jPageInfo.put("pageId", entry.getName());
                JSONArray jdeps = new JSONArray();
                for (Dependency dep : dependencies) {
                    // The JSONObject bean constructor builds each dependency object from the
                    // Dependency getters.
                    JSONObject jdep = new JSONObject(dep);
                    jdeps.put(jdep);
                }
                jPageInfo.put("dependencies", jdeps);
                // Each page record is saved as soon as its entry is parsed, so a failure later in
                // the zip leaves the earlier page records saved.
                rawPigeon.getFlexObjectFactory().saveContent(jPageInfo.getString("id"), jPageInfo.toString());
                pageInfos.add(jPageInfo);
            }

            entry = zis.getNextEntry();
        }
        } finally {
            zis.close();
        }

        // Collects the distinct app ids of all dependencies. This can include this app's own id
        // and "_serverLibs".
        HashSet<String> depApps = new HashSet<String>();
        for (JSONObject jPageInfo : pageInfos) {
            JSONArray jdeps = jPageInfo.optJSONArray("dependencies");
            for (int i=0;i<jdeps.length();i++) {
                JSONObject jdep = jdeps.getJSONObject(i);
                String appId = jdep.optString("appId");
                depApps.add(appId);
            }
        }
        JSONArray jappDeps = new JSONArray();
        for (String appId : depApps ) {
            jappDeps.put(appId);
        }
        JSONArray jpageIds = new JSONArray();
        for (String pageId : pageIds) {
            jpageIds.put(pageId);
        }
        // Because both arrays come from HashSets, they contain no duplicates and their order is
        // unspecified.
        JSONObject jappInfo = new JSONObject();
        jappInfo.put("id","appInfo_" + app.getId());
        jappInfo.put("dependedApps", jappDeps);
        jappInfo.put("pageIds",jpageIds);
        rawPigeon.getFlexObjectFactory().saveContent(jappInfo.getString("id"), jappInfo.toString());
    }

     @Override
    public JSONObject getAppInfo(String appId) throws Exception {
        String id = "appInfo_" + appId;
        // A missing or blank stored value returns null instead of throwing.
        String s = rawPigeon.getFlexObjectFactory().getConstant(id);
        if(StringUtils.isNotBlank(s)){
            return new JSONObject(s);
        }else{
            return  null;
        }

    }

    @Override
    public JSONObject getPageInfo(String appId, String pageId) throws Exception {

        // The id is hashed the same way CollectAppInfos does, so it matches only the page's exact
        // zip entry path.
        String md5 = Md5Service.md5Hex(pageId);
        String id = "pageInfo_" + appId + "_" + md5;
        String s = rawPigeon.getFlexObjectFactory().getConstant(id);
        if(StringUtils.isBlank(s)){
            return null;
        }
        return new JSONObject(s);
    }
}
