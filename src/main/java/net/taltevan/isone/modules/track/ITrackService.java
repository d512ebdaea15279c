/*
 * Contract for page-view tracking: issuing page ids and visitor uuids, storing and loading pages
 * and visitor records, remembering each visitor's last page, and keeping a paged set of unclosed
 * pages. It also covers sending a single page out through sendToDss and flushing all unclosed
 * pages that way.
 */
package net.taltevan.isone.modules.track;

import java.util.List;

import net.taltevan.isone.modules.track.bean.Page;
import net.taltevan.isone.modules.track.bean.UUIDInfo;

public interface ITrackService {


    public String getPageId() throws Exception;

    public void save(Page p) throws Exception;

    public Page getPage(String id) throws Exception;

    public Page getLastPage(String uuid) throws Exception;

    public void setLastPage(String uuid, Page p) throws Exception;

    public void addToUnClosedPages(Page p) throws Exception;

    public List<Page> getUnclosedPages(int pos, int num) throws Exception;

    public long getUnClosedPagesCount() throws Exception;

    public void removeFromUnClosedPages(Page p) throws Exception;

    public String getNewUUID() throws Exception;

    public UUIDInfo getUUID(String uuid) throws Exception;

    public void saveUUID(String uuid, UUIDInfo uuidInfo) throws Exception;

    public void sendToDss(Page p) throws Exception;

    public void sendUnClosedPages() throws Exception;

}
