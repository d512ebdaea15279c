/*
 * Stores interaction logs in the pigeon engine: each log is saved as a JSON flex object under an
 * id prefixed "TLog_" and indexed in a sorted list named after its objType. The list key is
 * derived from the log's creation time in seconds, so adding and deleting must build the same key
 * from the same stored createTime. Adding writes the content first and then the list entry, while
 * deleting reloads the log, removes the list entry and then the content. The pigeon field must be
 * set through setPigeon before any other call.
 */
package net.taltevan.isone.modules.thirdinteraction.service.impl;

import java.util.Date;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.thirdinteraction.bean.InteractionLog;
import net.taltevan.isone.modules.thirdinteraction.service.ICallThirdService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.flexobject.FlexObjectEntry;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;

public class NormalCallThirdService implements ICallThirdService {
    IPigeonEngine pigeon;

    public String getNewId() throws Exception {
        // The counter name "thirdInteractionLog" feeds the generated part, and the TLog_ prefix is
        // what getInteractionLog later requires.
        String id = "TLog_" + pigeon.getIdGenerator().getId("thirdInteractionLog");
        return id;
    }


    void addToInteractionLogList(InteractionLog log) throws Exception {
        SortListObject sobj = new SortListObject();
        sobj.setObjid(log.getId());
        //按创建时间（秒）倒序排列
        sobj.setKey(CommonTools.getRevertComparableString((log.getCreateTime().getTime() / 1000), 10));
        getInteractionLogList(log.getObjType()).add(sobj);
    }

    /**
     * 添加日志对象
     *
     * @param log
     * @return 成功则返回对象ID，失败则抛异常
     * @throws Exception
     */
    @Override
    public String addInteractionLog(InteractionLog log) throws Exception {
        if (StringUtils.isBlank(log.getId())) {
            log.setId(getNewId());
        }

        // Must be set before addToInteractionLogList, which derives the list key from it.
        if (log.getCreateTime() == null) {
            log.setCreateTime(new Date());
        }

        pigeon.getFlexObjectFactory().addContent(log.getId(), Util.beanToJson(log));

        addToInteractionLogList(log);
        return log.getId();
    }

    /**
     * 读取日志对象
     *
     * @param id 日志对象ID
     * @return
     * @throws Exception
     */
    @Override
    public InteractionLog getInteractionLog(String id) throws Exception {
        if (StringUtils.isBlank(id)) {
            return null;
        }

        // Ids lacking the prefix are rejected without any store lookup.
        if (!id.startsWith("TLog_")) {
            return null;
        }

        byte[] bytes = pigeon.getFlexObjectFactory().getBytes(id);

        if ((bytes == null) || (bytes.length == 0)) {
            return null;
        }

        return (InteractionLog) Util.bytesToBean(bytes, InteractionLog.class);
    }


    void deleteFromInteractionLogList(InteractionLog log) throws Exception {
        SortListObject sobj = new SortListObject();
        sobj.setObjid(log.getId());
        sobj.setKey(CommonTools.getRevertComparableString((log.getCreateTime().getTime() / 1000), 10));

        getInteractionLogList(log.getObjType()).delete(sobj);
    }


    /**
     * 删除日志对象
     *
     * @param id 日志对象ID
     * @throws Exception
     */
    @Override
    public void deleteInteractionLog(String id) throws Exception {
        // The stored log supplies the objType and createTime needed to rebuild the list key; an
        // unknown id returns quietly.
        InteractionLog log = getInteractionLog(id);

        if (log == null) {
            return;
        }

        deleteFromInteractionLogList(log);
        pigeon.getFlexObjectFactory().deleteContent(log.getId());
    }

    /**
     * 获取日志对象列表
     *
     * @param objType 对象类型。目前支持"objType_user"或"objType_order"
     * @return
     * @throws Exception
     */
    @Override
    public ISortList getInteractionLogList(String objType) throws Exception {
        String listName = "interactionLog_" + objType;
        return pigeon.getListFactory().getList(listName, true);
    }

    /**
     * 根据日志对象ID，批量获取日志对象
     *
     * @param ids 日志对象ID
     * @return
     * @throws Exception
     */
    @Override
    public List<InteractionLog> getInteractionLogByIds(List<String> ids) throws Exception {

        // Empty entries are skipped, so the result may be shorter than ids and its positions need
        // not line up with them.
        List<FlexObjectEntry> flexObjects = pigeon.getFlexObjectFactory().getFlexObjects(ids);

        Vector<InteractionLog> result = new Vector<>();

        for (int i = 0; i < flexObjects.size(); i++) {
            FlexObjectEntry flexObject = flexObjects.get(i);
            if (FlexObjectEntry.isEmpty(flexObject)) {
                continue;
            }
            InteractionLog log = (InteractionLog) Util.bytesToBean(flexObject.getBytes(), InteractionLog.class);
            result.add(log);
        }


        return result;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }
}
