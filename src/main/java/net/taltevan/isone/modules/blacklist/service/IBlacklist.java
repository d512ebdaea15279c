package net.taltevan.isone.modules.blacklist.service;

import java.util.List;

import net.taltevan.isone.modules.blacklist.bean.Blacklist;
import net.taltevan.pigeon.list.ISortList;

/**
 * Blacklist store per merchant. Ids built by getId are the keys that getBlacklistObj and
 * getBlacklistObjById read back.
 */
public interface IBlacklist {

    /**
     * 构造黑名单的ID
     *
     * @param objId
     * @param merchantId
     * @return
     */
    String getId(String objId, String merchantId);

    /**
     * 获取商家的黑名单列表
     *
     * @param merchantId
     * @return
     */
    ISortList getBlacklists(String merchantId) throws Exception;

    /**
     * 把对象加入到黑名单内
     *
     * @param blacklist
     * @return
     */
    String addBlacklistObj(Blacklist blacklist) throws Exception;

    /**
     * 从黑名单中根据objId获得对象
     *
     * @param objId
     * @param merchantId
     * @return
     */
    Blacklist getBlacklistObj(String objId, String merchantId) throws Exception;

    /**
     * 根据id获得blacklist
     *
     * @param id
     * @return
     */
    Blacklist getBlacklistObjById(String id) throws Exception;

    /**
     * 从黑名单内移除对象
     *
     * @param objId
     */
    void removeObjFromBlacklist(String objId) throws Exception;
    
    /**
     * Loads entries for many ids in one call. In AbstractBlacklist, ids with no stored object are
     * left out, so the result can be shorter than ids and positions need not match.
     */
    List<Blacklist> getBlacklistByIds(List<String> ids) throws Exception;
}
