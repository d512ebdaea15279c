/*
 * Contract for storing card batches per merchant: add, update, delete and fetch as JSON, sorted
 * lists per merchant and per card type, lists used during card generation and card number codes,
 * and bulk loading by id.
 */
package net.taltevan.isone.modules.card;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

public interface ICardBatchService {
    public void addIndexingQue(String id) throws Exception;

    public void addCardBatch(JSONObject jCardBatch, String merchantId)
            throws Exception;

    public void updateCardBatch(JSONObject jCardBatch)
            throws Exception;

    public void deleteCardBatch(String id, String merchantId)
            throws Exception;

    public JSONObject getCardBatch(String id) throws Exception;

    public ISortList getList(String merchantId) throws Exception;

    public ISortList getBatchListByTypeId(String cardTypeId) throws Exception;

    public ISortList getNotGenerateCardList(String id) throws Exception;

    public void removeGenerateCardList(String id, String cardBatchId) throws Exception;

    public ISortList getCardNumCodeList(String id) throws Exception;

    /**
     * CrossUseCardUtil passes search hit ids with unique false.
     */
    public List<JSONObject> getListDataByIds(List<String> ids,boolean unique) throws Exception ;

}
