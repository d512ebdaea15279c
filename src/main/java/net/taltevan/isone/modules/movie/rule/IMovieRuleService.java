package net.taltevan.isone.modules.movie.rule;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

/**
 * Ticket rules kept per merchant. Search results from MovieRuleSearchUtil become rule records
 * through getListDataByIds. addIndexingQue queues a rule for the full-text index that search
 * reads.
 */
public interface IMovieRuleService {

    /**
     * 新增电影票务规则
     * @param merchantId
     * @param operator
     * @param jMovieRule
     * @return
     * @throws Exception
     */
    public String addMovieRule(String merchantId, String operator, JSONObject jMovieRule) throws Exception;

    /**
     * 更新电影票务规则
     * @param merchantId
     * @param jMovieRule
     * @throws Exception
     */
    public void updateMovieRule(String merchantId, JSONObject jMovieRule) throws Exception;

    /**
     * 获取电影票务规则
     * @param id
     * @return
     * @throws Exception
     */
    public JSONObject getMovieRule(String id) throws Exception;

    /**
     * 获取电影票务规则列表
     * @param merchantId
     * @return
     * @throws Exception
     */
    public ISortList getMovieRuleList(String merchantId) throws Exception;

    /**
     * 通过IDs获取电影票务规则列表
     * @param ids
     * @param includeDeleted
     * @return
     * @throws Exception
     */
    public List<JSONObject> getListDataByIds(List<String> ids, boolean includeDeleted) throws Exception;

    /**
     * 获取电影票务规则列表
     * @param sortListObject
     * @param includeDeleted
     * @return
     * @throws Exception
     */
    public List<JSONObject> getListData(List<SortListObject> sortListObject, boolean includeDeleted) throws Exception;

    /**
     * 删除电影票务规则
     * @param operator
     * @param ruleId
     * @throws Exception
     */
    public void deleteMovieRule(String operator, String ruleId) throws Exception;

    /**
     * 发送电影票务规则检索队列
     * @param id
     * @throws Exception
     */
    public void addIndexingQue(String id) throws Exception;

}
