/*
 * Stores a merchant's private pages and the URL mappings that point at them, keeping both sides in
 * step. Pages are saved as JSON under their generated id and listed in one sorted list per
 * merchant. A URL mapping is saved under a hash of merchant id and URL and records the page id,
 * page type id and page type, while the page itself carries the URL back. Setting a mapping writes
 * the mapping first and then the page; removing a mapping or deleting a page blanks the page's URL
 * and deletes the mapping key. Both collaborators must be injected through the setters before any
 * other method runs.
 */
package net.taltevan.isone.modules.appmarket.service.impl;

import java.util.List;

import net.taltevan.isone.modules.appmarket.bean.Page;
import net.taltevan.isone.modules.appmarket.bean.PageType;
import net.taltevan.isone.modules.appmarket.bean.Url2PageMapping;
import net.taltevan.isone.modules.appmarket.service.IAppPages;
import net.taltevan.isone.modules.appmarket.service.IPrivatePageService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.codec.digest.DigestUtils;

public class NormalPrivatePageService implements IPrivatePageService {

    /**
     * Engine that holds page JSON, mapping JSON, the per-merchant lists and the id counter.
     */
    IPigeonEngine privatePigeon;

    /**
     * Consulted only to resolve a page's type when a URL mapping is set.
     */
    IAppPages pagesService;

    public IPigeonEngine getPrivatePigeon() {
        return privatePigeon;
    }

    public void setPrivatePigeon(IPigeonEngine privatePigeon) {
        this.privatePigeon = privatePigeon;
    }

    public IAppPages getPagesService() {
        return pagesService;
    }

    public void setPagesService(IAppPages pagesService) {
        this.pagesService = pagesService;
    }

    ISortList getPrivatePageList(String merchantId) throws Exception {
        // One list per merchant, named by prefix, so merchant "m1" uses "pages_private_m1".
        return privatePigeon.getListFactory().getList("pages_private_" + merchantId, true);
    }

    String getKey(String merchantId, String url) {
        // Hashing gives a fixed-length key whatever the URL's length; merchant "m1" and url
        // "/shop" hash "m1_/shop" to 32 hex characters after the prefix. The same pair always
        // yields the same key, so set, get and remove all reach one entry.
        String md5 = DigestUtils.md5Hex(merchantId + "_" + url);
        return "urlMapping_" + md5;
    }

    @Override
    public void setPrivateUrlMapping(String merchantId, String url, String pageId) throws Exception {
        // The page must already be stored, normally by createPrivatePage; if it is absent an
        // exception is thrown before anything is written.
        Page page = CommonTools.getObject(pageId, Page.class, privatePigeon.getFlexObjectFactory());
        if (null == page)
            throw new Exception("error, page not found.pageId=" + pageId);
        Url2PageMapping mapping = new Url2PageMapping();
        mapping.setPageId(pageId);
        mapping.setPageTypeId(page.getPageTypeId());
        // A missing page type also aborts before any save, so no half-written mapping is left
        // behind.
        PageType pageType = pagesService.getPageType(page.getAppId(), page.getPageTypeId());
        if (null == pageType)
            throw new Exception("pageType不存在，pageTypeId=" + page.getPageTypeId());
        mapping.setPageType(pageType);
        // Saving to the same key replaces any earlier mapping for this merchant and URL.
        privatePigeon.getFlexObjectFactory().saveBytes(getKey(merchantId, url), CommonTools.beanToJson(mapping));
        // The page is rewritten with the URL so getPage reports where it is reachable.
        page.setUrl(url);
        privatePigeon.getFlexObjectFactory().saveBytes(pageId, CommonTools.beanToJson(page));

    }

    @Override
    public void removePrivateUrlMapping(String merchantId, String url) throws Exception {
        Url2PageMapping mapping = getPrivateUrlMapping(merchantId, url);
        if (null != mapping) {
            // The page's URL is blanked so it no longer claims the removed address.
            Page page = this.getPage(mapping.getPageId());
            page.setUrl("");
            privatePigeon.getFlexObjectFactory().saveBytes(mapping.getPageId(), CommonTools.beanToJson(page));
        }
        // The mapping key is deleted even when no mapping was found.
        privatePigeon.getFlexObjectFactory().deleteContent(getKey(merchantId, url));
    }

    @Override
    public Url2PageMapping getPrivateUrlMapping(String merchantId, String url) throws Exception {
        return CommonTools.getObject(getKey(merchantId, url), Url2PageMapping.class, privatePigeon.getFlexObjectFactory());
    }

    @Override
    public List<Page> getPrivatePages(String merchantId, int from, int num) throws Exception {
        return CommonTools.getObjects(getPrivatePageList(merchantId), from, num, Page.class, privatePigeon.getFlexObjectFactory());

    }

    @Override
    public String createPrivatePage(String merchantId, Page page) throws Exception {
        // Ids come from the engine's "privatePage" counter, so a counter value of 7 gives
        // "privatePage_7"; any id already on the incoming page is overwritten.
        String id = "privatePage_" + privatePigeon.getIdGenerator().getId("privatePage");
        page.setId(id);
        privatePigeon.getFlexObjectFactory().saveBytes(id, CommonTools.beanToJson(page));
        // The id fills both fields of the list entry; deletePrivatePage builds the same pair to
        // remove it.
        this.getPrivatePageList(merchantId).add(new SortListObject(id, id));
        return id;
    }

    @Override
    public void deletePrivatePage(String merchantId, String pageId) throws Exception {
        Page page = this.getPage(pageId);
        // The mapping is found from the page's own merchant id and URL, not from the merchantId
        // argument.
        this.removePrivateUrlMapping(page.getMerchantId(), page.getUrl());
        privatePigeon.getFlexObjectFactory().deleteContent(pageId);
        this.getPrivatePageList(merchantId).delete(new SortListObject(pageId, pageId));
    }

    @Override
    public Page getPage(String pageId) throws Exception {
        return CommonTools.getObject(pageId, Page.class, privatePigeon.getFlexObjectFactory());
    }


}
