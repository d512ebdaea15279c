/*
 * Declares per-user private pages and URL mappings: a user maps a URL to a page id, pages are
 * created for a user and listed by start and count, and getPage looks one up by page id alone.
 */
package net.taltevan.isone.modules.appmarket.service;

import java.util.List;

import net.taltevan.isone.modules.appmarket.bean.Page;
import net.taltevan.isone.modules.appmarket.bean.Url2PageMapping;

public interface IPrivatePageService {

    public void setPrivateUrlMapping(String userId, String url, String pageId) throws Exception;

    public void removePrivateUrlMapping(String userId, String url) throws Exception;

    public Url2PageMapping getPrivateUrlMapping(String userId, String url) throws Exception;

    public List<Page> getPrivatePages(String userId, int start, int count) throws Exception;

    public String createPrivatePage(String userId, Page page) throws Exception;

    public void deletePrivatePage(String userId, String pageId) throws Exception;

    public Page getPage(String pageId) throws Exception;


}
