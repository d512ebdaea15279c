/*
 * Declares the storage and queue operations of the email module: stored emails, the send queue,
 * send logs, sending interfaces and their parameters, timed sending tasks, and the links between
 * tasks and emails. Lists come back as ISortList handles whose SortListObject entries can be
 * turned into JSON records with getListData.
 */
package net.taltevan.isone.modules.email;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * EmailFactory uses getEmailInterfacePigeonList and getEmailInterface to pick the sending
 * implementation, and the interface records it reads carry the isApp, interfaceAPI and values keys
 * used by EmailFactory and EmailInterfaceUtil. Every method declares Exception, so callers handle
 * storage failures themselves.
 */
public interface IEmailService {

    //  得到邮件队列
    public ISortList getEmailList() throws Exception;

    //  批量获取邮件
    public List<JSONObject> getListData(List<SortListObject> sortObjects, boolean withDetail) throws Exception;

    //  批量获取邮箱
    public List<JSONObject> getListDataByIds(List<String> emailids, boolean withDetail) throws Exception;

    // 添加邮件
    public String addEmail(JSONObject emailObject) throws Exception;

    //删除邮件
    public void deleteEmail(String emailId) throws Exception;

    //根据邮件ID得到邮件
    public JSONObject getEmail(String emailId) throws Exception;

    //更新邮件
    public void updateEmail(JSONObject emailObject) throws Exception;

    //将邮件加入发送队列
    public void sendEmailQue(JSONObject sendEmialObject) throws Exception;

    //发送队列中灭一个邮件被发送完毕
    public void deleteSendQue(String sendQueId) throws Exception;

    //根据队列中id得到队列中对象对象
    public JSONObject getSendQue(String sendQueId) throws Exception;

    //返回发送队列对象
    public List<JSONObject> getSendQueList() throws Exception;

    //发送邮件日志记录
    public void sendEmailLog(JSONObject jmailLog) throws Exception;

    //发送邮件日志记录队列
    public ISortList getEmailLogPigeonList() throws Exception;

    //添加邮件服务接口
    public String  addEmailInterface(JSONObject interfaceObject) throws Exception;

    //更新邮件服务接口
    public void updateEmailInterface(JSONObject interfaceObject) throws Exception;

    //删除邮件服务接口
    public void deleteEmailInterface(String interfaceId) throws Exception;

    //根据ID得到邮件服务接口
    public JSONObject getEmailInterface(String interfaceId) throws Exception;

    //邮件服务接口队列
    public ISortList getEmailInterfacePigeonList() throws Exception;

    //添加邮件服务接口参数
    public void addEmailInterfaceParams(String interfaceId, JSONArray jparams) throws Exception;

    //删除邮件服务接口的参数
    public void deleteEmailInterfaceParams(String interfaceId, String innerName) throws Exception;

    //添加邮件发送定时任务
    public String addTask(JSONObject jtask) throws Exception;

    //得到邮件定时任务
    public JSONObject getTask(String taskId) throws Exception;

    //更新邮件发送定时任务
    public void updateTask(JSONObject jTask) throws Exception;

    //得到邮件定时任务队列
    public ISortList getTaskList() throws Exception;

    //将邮件与定时任务相关联
    public void addTaskEmail(JSONObject jTaskEmail) throws Exception;

    //根据邮件定时任务和邮件的相互关系ID得到邮件定时任务和邮件的关系
    public JSONObject getTaskEmail(String taskEmailId) throws Exception;

    //跟新定时任务和邮件的关联信息
    public void updateTaskEmail(JSONObject juTaskEmail) throws Exception;

    //根据任务ID得到与这个任务相对应的邮件列表
    public ISortList getTaskEmailList(String taskId) throws Exception;
}
