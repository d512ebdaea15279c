package net.taltevan.isone.modules.openapi;

import net.taltevan.pigeon.list.ISortList;

public interface IOpenRelationService {
    /**
     * 增加关联
     * @param merchantId
     * @param platformFlag
     * @param shopCode
     * @param type
     * @param objId
     * @throws Exception
     */
    public void add2List(String merchantId, String platformFlag, String shopCode, String type, String objId) throws Exception;

    /**
     * 删除关联
     * @param merchantId
     * @param platformFlag
     * @param shopCode
     * @param type
     * @param objId
     * @throws Exception
     */
    public void deleteFromList(String merchantId, String platformFlag, String shopCode, String type, String objId) throws Exception;

    /**
     * 列出某个local id对应的关系
     * @param merchantId
     * @param platformFlag
     * @param shopCode
     * @param type
     * @return
     * @throws Exception
     */
    public ISortList getList(String merchantId, String platformFlag, String shopCode, String type) throws Exception;
}
