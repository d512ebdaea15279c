package net.taltevan.isone.modules.openapi;

import net.taltevan.pigeon.list.ISortList;

public interface IOpenRelationService {
    /**
     * 增加关联
     * @param relationType
     * @param thirdPartyPlatformFlag
     * @param storeId
     * @param localId
     * @param remoteId
     * @throws Exception
     */
    public void add2List(String relationType, String thirdPartyPlatformFlag, String storeId, String localId, String remoteId) throws Exception;

    /**
     * 删除关联
     * @param relationType
     * @param thirdPartyPlatformFlag
     * @param storeId
     * @param localId
     * @param remoteId
     * @throws Exception
     */
    public void deleteFromList(String relationType, String thirdPartyPlatformFlag, String storeId, String localId, String remoteId) throws Exception;

    /**
     * 列出某个local id对应的关系
     * @param relationType
     * @param thirdPartyPlatformFlag
     * @param storeId
     * @param localId
     * @return
     * @throws Exception
     */
    public ISortList getList(String relationType, String thirdPartyPlatformFlag, String storeId, String localId) throws Exception;
}
