/*
 * Declares the lookups a UI calls: a user's workspaces, and columns or organizations with their
 * allowed actions. Note that getColumnAndActions takes columnId first and merchantId before
 * userId.
 */
package net.taltevan.userinterface;

import java.util.List;

import org.json.JSONObject;

public interface IWorkspaceService {
    List getWorkspaces(String userId, String merchantId) throws Exception;
    List getColumnsAndActions(String workspaceId, String columnId, String langTag, String userId, String merchantId) throws Exception;
    List getOrganizationsAndActions(String workspaceId, String organizationId, String langTag, String userId, String merchantId) throws Exception;
    JSONObject getColumnAndActions(String columnId, String workspaceId, String langTag, String merchantId, String userId) throws Exception;
}
