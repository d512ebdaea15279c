/*
 * Declares the operations for storing SaaS merchant records under a mid: paged listing, add,
 * update, soft delete and restore, counts, filtered search and queuing ids for search indexing.
 */
package net.taltevan.isone.modules.saasMerchant;

import java.util.List;
import java.util.Map;

import net.taltevan.isone.modules.saasMerchant.bean.SaasMerchant;
import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

public interface ISaasMerchantService {

    List<SaasMerchant> getSaasMs(String mid, int from, int number) throws Exception;

    ISortList getSaasList(String mid) throws Exception;

    /**
     * userId is resolved to a login id, and records are matched by comparing createUserId with
     * that login id, not with userId itself.
     */
    List<SaasMerchant> getSaasMsByUserId(String mid, String userId, int from, int number) throws Exception;

    String addSaasM(String mid, SaasMerchant saasM) throws Exception;

    void deleteSaasM(String mid, String saasMId) throws Exception;

    void updateSaasM(String mid, SaasMerchant saasM) throws Exception;

    SaasMerchant getSaasM(String mid, String saasMId) throws Exception;

    JSONObject getJSONSaasM(String saasMId) throws Exception;

    List<SaasMerchant> getDeletedSaasMs(String mid, int from, int number) throws Exception;

    long getDeletedSaasMCount(String mid) throws Exception;

    long getSaasMCount(String mid) throws Exception;

    long getSaasMCountByUserId(String mid, String userId) throws Exception;

    void restoreSaasM(String mid, String saasMId) throws Exception;

    /**
     * Reads the keys mid, createUserId and certifyState from the map. A blank mid yields null
     * rather than an empty list.
     */
    List<SaasMerchant> searchSaasMByMap(Map searchMap) throws Exception;

    public void addIndexingQue(String objId) throws Exception;

    public List<SaasMerchant> getListDataByIds(List<String> objIds, boolean keepNull) throws Exception;
}
