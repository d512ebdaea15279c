package net.taltevan.isone.modules.domainU;

import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

public interface IUserDomainService {

    public final static String USER_DOMAIN = "userDomain";
    public final static String USER_DOMAIN_LIST = "userDomainList";
	
    IQueueService getQueueService();

    void addDomains(JSONObject jb) throws Exception;

    JSONObject getDomainById(String domainId) throws Exception;

    void deleteUserDomain(String userDomainId) throws Exception;

    /**
     * The key of the user's relation record, whose "id" names the user's domain record.
     */
    public String getRelationCode(String userId);

    public ISortList getList() throws Exception;
    
}
