/*
 * Declares one named queue of object ids held in a sort list, with add, delete, peek and emptiness
 * checks. It also declares a SaaS pair: getDirtySaasAccounts lists tenants that queued work, and
 * CheckAndDelete clears such a tenant.
 */
package net.taltevan.isone.modules.queue;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

public interface IQueueService {

    public void addQueue(String value);

    /**
     * pos becomes the entry's key; NormalQueueService's one-argument form passes the current time
     * in milliseconds.
     */
    public void addQueue(String value, String pos) throws Exception;

    public void deleteQueue(SortListObject obj) throws Exception;

    public ISortList getList() throws Exception;

    public boolean isQueEmpty() throws Exception;

    public List<SortListObject> peek(int n) throws Exception;
    /**
     * 用于saas环境，要去处理的任务列表，之后可以用 CheckAndDelete 清理
     * 等同于 peek，只在saas环境特殊
     */
    public List<String> getDirtySaasAccounts(int number) throws Exception;

    /**
     * 用于saas环境，处理完 getDirtySaasAccounts(int) 之后可以用，等同于 delete, 只在saas环境有效
     */
    public boolean CheckAndDelete(String saasAccount) throws Exception;
}
