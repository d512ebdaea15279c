package net.taltevan.isone.modules.thirdinteraction.service;

import java.util.List;

import net.taltevan.isone.modules.thirdinteraction.bean.InteractionLog;
import net.taltevan.pigeon.list.ISortList;

/**
 * 服务于第三方接口
 */
public interface ICallThirdService {

    /**
     * Accepted objType values for InteractionLog. Each value selects its own sorted log list, so a
     * log is listed only under the type it was added with.
     */
    public static final String OBJTYPE_USER = "objType_user";
    public static final String OBJTYPE_ORDER = "objType_order";

    /**
     * 添加日志对象
     *
     * @param log
     * @return 成功则返回对象ID，失败则抛异常
     * @throws Exception
     */
    public String addInteractionLog(InteractionLog log) throws Exception;

    /**
     * 读取日志对象
     *
     * @param id 日志对象ID
     * @return
     * @throws Exception
     */
    public InteractionLog getInteractionLog(String id) throws Exception;

    /**
     * 删除日志对象
     *
     * @param id 日志对象ID
     * @throws Exception
     */
    public void deleteInteractionLog(String id) throws Exception;

    /**
     * 获取日志对象列表
     *
     * @param objType 对象类型。目前支持"objType_user"或"objType_order"
     * @return
     * @throws Exception
     */
    public ISortList getInteractionLogList(String objType) throws Exception;

    /**
     * 根据日志对象ID，批量获取日志对象
     *
     * @param ids 日志对象ID
     * @return
     * @throws Exception
     */
    public List<InteractionLog> getInteractionLogByIds(List<String> ids) throws Exception;

}
