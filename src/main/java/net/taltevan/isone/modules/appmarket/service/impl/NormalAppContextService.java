/*
 * Maps each merchant's URL contexts to app ids. Each mapping is stored as a JSON bean under an
 * MD5-derived key in the pigeon flex object store, and that key is also added to a per-merchant
 * sorted list. setAppContext and deleteAppContext keep the store and the list in step: single
 * lookups read the store directly, while paging walks the list. setCurrentTemplate rebinds the
 * root context "/" and then runs the app's post-template event script, if it has one.
 */
package net.taltevan.isone.modules.appmarket.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.taltevan.is1.appmarket.bean.App;
import net.taltevan.isone.modules.appmarket.bean.AppContext;
import net.taltevan.isone.modules.appmarket.service.IAppContextService;
import net.taltevan.isone.modules.appmarket.service.IAppPages;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.ClientTools;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;

public class NormalAppContextService implements IAppContextService {
    IPigeonEngine pigeon;

    IAppPages appPages;
    String serverLibs;
    /**
     * Filled only by setServerLibs, which splits on commas, so "a.js,b.js" becomes [a.js, b.js].
     */
    List serverLibsArray;

    public void setServerLibs(String libs) {
        this.serverLibs = libs;
        serverLibsArray = Arrays.asList(libs.split(","));
    }

    public String getServerLibs() {
        return this.serverLibs;
    }

    public IAppPages getAppPages() {
        return appPages;
    }

    public void setAppPages(IAppPages appPages) {
        this.appPages = appPages;
    }

    // A context is either the root "/" or 1 to 32 letters, digits or underscores
    Pattern validCtxPattern = Pattern.compile("[0-9a-zA-Z_]{1,32}|/");

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    /**
     * The same merchant and context always hash to the same key, so saving again overwrites the
     * earlier binding. For example, merchant "m1" with ctx "/" hashes "m1_/".
     */
    String getCtxKey(String merchantId, String ctx) {
        String md5 = DigestUtils.md5Hex(merchantId + "_" + ctx);
        return "ctx_" + md5;
    }

    ISortList getCtxList(String merchantId) throws Exception {
        return pigeon.getListFactory().getList("allCtx_" + merchantId, true);
    }

    public void setAppContext(String merchantId, String appId, String ctx) throws Exception {
        // Checked before anything is written, so a rejected context leaves both the store and the
        // list untouched.
        if (!validCtxPattern.matcher(ctx).matches()) {
            throw new Exception("invalid ctx");
        }
        AppContext appContext = new AppContext();
        appContext.setAppId(appId);
        appContext.setCtx(ctx);
        String key = getCtxKey(merchantId, ctx);
        pigeon.getFlexObjectFactory().saveBytes(key, CommonTools.beanToJson(appContext));
        // Both fields hold the key, so deleteAppContext can build an equal object to remove the
        // entry.
        getCtxList(merchantId).add(new SortListObject(key, key));
    }

    public void deleteAppContext(String merchantId, String ctx) throws Exception {
        String key = getCtxKey(merchantId, ctx);
        pigeon.getFlexObjectFactory().deleteContent(key);
        getCtxList(merchantId).delete(new SortListObject(key, key));
    }

    public String getAppIdOfContext(String merchantId, String context) throws Exception {
        String key = getCtxKey(merchantId, context);
        AppContext appCtx = CommonTools.getObject(key, AppContext.class, pigeon.getFlexObjectFactory());
        // No saved bytes for the key means the context is unbound.
        if (appCtx == null) {
            return null;
        } else {
            return appCtx.getAppId();
        }
    }

    public List<AppContext> getAllContext(String merchantId, int from, int number) throws Exception {
        // The list's order decides the page, and each listed key is loaded as an AppContext.
        return CommonTools.getObjects(getCtxList(merchantId), from, number, AppContext.class, pigeon.getFlexObjectFactory());
    }

    public void setCurrentTemplate(String merchantId, String appId) throws Exception {
        // Clears the previous root binding from both the store and the list before the new one is
        // written.
        deleteAppContext(merchantId, "/");
        setAppContext(merchantId, appId, "/");
        App app = this.appPages.getApp(appId);
        // An unknown app keeps the new root binding but runs no script.
        if (app != null) {
            String script = this.appPages.getProgramContent(app.getMd5(), "events/onAfterSetCurrentTemplate.jsx");
            if (StringUtils.isNotBlank(script)) {
                List<String> errs = new ArrayList<String>();
                Map extra = new HashMap<String, String>();
                // The script receives the merchant id only through this map.
                extra.put("merchantId", merchantId);
                ClientTools.executePigeonScript20(script, errs, this.serverLibsArray, this.pigeon, extra);
                // The root binding is already saved at this point, so it stays in place even when
                // this exception is thrown.
                if (!errs.isEmpty()) {
                    throw new Exception("onAfterSetCurrentTemplate script errors: " + errs);
                }
            }
        }
    }
}
