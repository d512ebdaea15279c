/*
 * Declares the operations for reading, creating, ordering, soft-deleting and configuring
 * organization records held as JSON objects, along with the per-parent child lists that order
 * them. Callers reach an implementation through the shared modules engine, and the package's
 * utilities and filters build on it.
 */
package net.taltevan.isone.modules.organization;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

public interface IOrganizationService {
    public JSONObject getOrganization(String organizationId) throws Exception;

    /**
     * The flag decides whether a record marked as deleted is still returned or hidden as null.
     */
    public JSONObject getOrganization(String organizationId, boolean checkDeleteState) throws Exception;

    public ISortList getChildren(String organizationId) throws Exception;
    public List<JSONObject> getAllOrganizationChildren(String organizationId) throws Exception;

    /**
     * Returns the id the record was stored under, which is generated when the incoming object has
     * none.
     */
    public String addToOrganization(String parentId, JSONObject organization, String userId) throws Exception;

    public void updatePos(String organizationId, int pos, String parentId) throws Exception;
    

    public void saveOrganization(JSONObject jOrganization) throws Exception;

    public void deleteOrganization(String organizationId, String userId) throws Exception;

    public String getNewId() throws Exception;

    /**
     * With keepNull set, a record with no content adds a null entry instead of being skipped.
     */
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception;

    public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception;

    public boolean setTemplate2Organization(String organizationId, String templateId, String styleId) throws Exception;

    public JSONObject getTemplateByOrganizationId(String organizationId) throws Exception;

    public JSONObject getTemplateByOrganization(JSONObject jOrganization) throws Exception;

    /**
     * True when the organization's child list has at least one entry.
     */
    public boolean isExistChildren(String organizationId) throws Exception;

    public List<JSONObject> getAllOrganizationChildrenByMerchant(String organizationId,String userId,String merchantId) throws Exception;

    public List<JSONObject> getOrganizationInIdsFilter(List<String> idList, String merchantId) throws Exception;

    public boolean updateOrganizationWorkspaceRange(String organizationId, String rangeSetId) throws Exception;

    public boolean updateOrganizationInfoBusinessRange(String organizationId, String rangeSetId) throws Exception;
}
