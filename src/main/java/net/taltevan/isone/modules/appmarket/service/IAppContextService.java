/*
 * Declares per-user storage linking a context id to an app id, with lookup, deletion, paged
 * listing by start and count, and a call that sets the user's current template.
 */
package net.taltevan.isone.modules.appmarket.service;

import java.util.List;

import net.taltevan.isone.modules.appmarket.bean.AppContext;

public interface IAppContextService {

    public void setAppContext(String userId, String contextId, String appId) throws Exception;

    public void deleteAppContext(String userId, String contextId) throws Exception;

    public String getAppIdOfContext(String userId, String contextId) throws Exception;

    public List<AppContext> getAllContext(String userId, int start, int count) throws Exception;

    public void setCurrentTemplate(String userId, String templateId) throws Exception;

}
