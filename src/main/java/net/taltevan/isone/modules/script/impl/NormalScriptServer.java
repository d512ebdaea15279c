/*
 * Stores scripts as JSON objects in the pigeon engine and keeps three sorted indexes of their ids:
 * one per merchant and server type, one per merchant, and one global. addScript stamps the bean,
 * draws an id, saves the object and adds the same key/id entry to all three lists. deleteScript
 * marks the stored object deleted and removes that entry by rebuilding the identical key from the
 * stored creation time. Index lists return key/id entries, which getScriptObjList turns into
 * Script beans with one bulk lookup.
 */
package net.taltevan.isone.modules.script.impl;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.script.IScriptServer;
import net.taltevan.isone.modules.script.bean.Script;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.flexobject.FlexObjectEntry;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;

public class NormalScriptServer implements IScriptServer {
    /**
     * Set through setPigeon; every read and write in this class goes through it, so any call
     * before it is set ends in a NullPointerException.
     */
    IPigeonEngine pigeon;

    /**
     * 获取一个新的脚本ID
     * 
     * @param serverType
     * @return
     * @throws Exception
     */
    public String getNewScriptId(String serverType) throws Exception {
        // The generator is keyed by the prefix "script_<serverType>_", so each server type has its
        // own sequence, and the drawn number is appended to that same prefix: type "js" and number
        // 5 give "script_js_5".
        StringBuilder sb = new StringBuilder(64);
        sb.append("script_");
        sb.append(serverType);
        sb.append("_");
        long newId = pigeon.getIdGenerator().getId(sb.toString());
        sb.append(newId);
        return sb.toString();
    }

    private ISortList getList(String merId, String serverType) throws Exception {
        String listName = "script_" + merId + "_" + serverType;
        return pigeon.getListFactory().getList(listName, Boolean.TRUE);
    }

    /**
     * 获取一个商家所有脚本列表索引
     * 
     * @param merId
     * @return
     * @throws Exception
     */
    private ISortList getList(String merId) throws Exception {
        return pigeon.getListFactory().getList("script_" + merId + "_all", Boolean.TRUE);
    }

    /**
     * 获取全局所有脚本列表索引
     * 
     * @return
     * @throws Exception
     */
    private ISortList getAllList() throws Exception {
        return pigeon.getListFactory().getList("script_all", Boolean.TRUE);
    }

    /**
     * The key is built from the time in whole seconds, so scripts created within the same second
     * share a key; deleteScript rebuilds the same key from the stored creation time.
     */
    private String getKey(long useDateTime) {
        //将毫秒转换为秒
        long time = useDateTime / 1000;
        String key = CommonTools.getRevertComparableString(time, 11);
        return key;
    }

    @Override
    public boolean addScript(Script scriptBean) throws Exception {
        // One timestamp feeds both the stored createTime (milliseconds as text) and the index key,
        // which is what lets deleteScript recompute the key later.
        long curTime = System.currentTimeMillis();
        String sCurTime = String.valueOf(curTime);
        scriptBean.setCreateTime(sCurTime);
        //默认为0
        scriptBean.setState("0");
        //serverType
        String serverType = scriptBean.getServerType();
        // The bean already has its createTime and state set when these checks throw, so a rejected
        // bean comes back modified and nothing is stored.
        if (StringUtils.isBlank(serverType)) {
            throw new Exception("serverType is need.");
        }
        //merId
        String merId = scriptBean.getMerId();
        if (StringUtils.isBlank(merId)) {
            throw new Exception("merId is need.");
        }
        String id = this.getNewScriptId(serverType);
        scriptBean.setId(id);
        //save script object
        pigeon.getFlexObjectFactory().addContent(id, Util.beanToJson(scriptBean));
        String key = this.getKey(curTime);
        SortListObject sortListObject = new SortListObject();
        sortListObject.setKey(key);
        sortListObject.setObjid(id);
        //create server list sort
        this.getList(merId, serverType).add(sortListObject);
        //create merId list sort
        this.getList(merId).add(sortListObject);
        //create all list sort
        this.getAllList().add(sortListObject);
        return Boolean.TRUE;
    }

    @Override
    public boolean deleteScript(String scriptId) throws Exception {
        Script script = this.getScript(scriptId);
        if (null == script) {
            return Boolean.FALSE;
        }
        // Deletion is soft: the object stays in storage with the delete flag set, and only its
        // index entries are removed.
        script.setDelete(Boolean.TRUE);
        //update to store
        pigeon.getFlexObjectFactory().saveBytes(scriptId, Util.beanToJson(script));
        String createTime = script.getCreateTime();
        String merId = script.getMerId();
        String serverType = script.getServerType();
        // Relies on createTime holding the millisecond string set by addScript; a non-numeric
        // value makes Long.parseLong throw NumberFormatException after the delete flag is already
        // saved.
        String key = this.getKey(Long.parseLong(createTime));
        //delete index
        SortListObject sortListObject = new SortListObject();
        sortListObject.setKey(key);
        sortListObject.setObjid(scriptId);
        this.getList(merId, serverType).delete(sortListObject);
        this.getList(merId).delete(sortListObject);
        this.getAllList().delete(sortListObject);
        return Boolean.TRUE;
    }

    @Override
    public boolean updateScript(Script scriptBean) throws Exception {
        if (null == scriptBean) {
            return Boolean.FALSE;
        }
        // Overwrites the whole stored object with this bean and leaves the indexes untouched, so
        // changing merId, serverType or createTime here does not move or rekey the index entries.
        scriptBean.setModifyTime(String.valueOf(System.currentTimeMillis()));
        pigeon.getFlexObjectFactory().saveBytes(scriptBean.getId(), Util.beanToJson(scriptBean));
        return Boolean.TRUE;
    }

    @Override
    public Script getScript(String scriptId) throws Exception {
        if (StringUtils.isBlank(scriptId)) {
            return null;
        }
        byte[] bytes = pigeon.getFlexObjectFactory().getBytes(scriptId);
        if (null == bytes) {
            return null;
        }
        return (Script) Util.bytesToBean(bytes, Script.class);
    }

    @Override
    public ISortList getScriptList(String merId, String serverType) throws Exception {
        return this.getList(merId, serverType);
    }

    @Override
    public ISortList getScriptList(String merId) throws Exception {
        return this.getList(merId);
    }

    @Override
    public ISortList getAllScriptList() throws Exception {
        return this.getAllList();
    }

    @Override
    public List<Script> getScriptObjList(List<SortListObject> sortListObjectList) throws Exception {
        // Null or empty input gives an empty list; null entries are skipped, and the rest are
        // resolved in one bulk lookup by their object ids.
        if (null == sortListObjectList || sortListObjectList.size() == 0) {
            return new ArrayList<Script>();
        }
        List<String> scriptIdList = new ArrayList<String>(sortListObjectList.size());
        for (SortListObject sortListObject : sortListObjectList) {
            if (null == sortListObject) {
                continue;
            }
            scriptIdList.add(sortListObject.getObjid());
        }
        return this.getScriptObjListByIds(scriptIdList);
    }

    @Override
    public List<Script> getScriptObjListByIds(List<String> scriptIdList) throws Exception {
        List<FlexObjectEntry> flexObjects = pigeon.getFlexObjectFactory().getFlexObjects(scriptIdList);
        if (null == flexObjects || flexObjects.size() == 0) {
            return new ArrayList<Script>();
        }
        List<Script> scriptList = new ArrayList<Script>(flexObjects.size());
        Script script = null;
        for (FlexObjectEntry flexObjectEntry : flexObjects) {
            // Missing or empty entries are dropped, so the result can be shorter than the id list
            // and its positions need not line up with it.
            if (null == flexObjectEntry || FlexObjectEntry.isEmpty(flexObjectEntry)) {
                continue;
            }
            script = (Script) Util.bytesToBean(flexObjectEntry.getBytes(), Script.class);
            scriptList.add(script);
        }
        return scriptList;
    }

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }
}
