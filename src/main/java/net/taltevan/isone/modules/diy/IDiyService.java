/*
 * Declares the back-end operations of the diy travel module. These cover storing travel JSON
 * objects and keeping them in sorted lists by column, user, audit state, publish state, departure,
 * destination and recommendation. They also cover queueing travels for search indexing.
 */
package net.taltevan.isone.modules.diy;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

/**
 * diy模块后台功能接口
 */
public interface IDiyService {

    /**
     * Column ids of the audit-state lists for not passed, passed and awaiting audit; the
     * implementation stores a travel's Certify as 2, 1 and 0 for these.
     */
    String noPass = "col_diy_root_005";
    String yesPass = "col_diy_root_004";
    String unaudited = "col_diy_root_003";
    /**
     * Names of the displayable, departure, destination and recommended lists, used as the column
     * part of list names.
     */
    String Displayable = "Displayable";
    String Departure = "Departure";
    String Destination = "Destination";
    String Commend = "Commend";

    /**
     * Certify states in string form: 0 not audited, 1 passed, 2 not passed.
     */
    public  static final    String  CERTIFY_STATE_NOT="0";
    public  static final    String  CERTIFY_STATE_PASS="1";
    public  static final    String  CERTIFY_STATE_NOTPASS="2";

    /**
     * 插入
     */
    String addDiyTravel(JSONObject jTravel) throws Exception;

    /**
     * 删除
     */
    void deleteDiyTravel(String travelId) throws Exception;

    /**
     * 更新
     */
    void updateDiyTravel(JSONObject jTravel) throws Exception;

    /**
     * 更新状态
     */
    void updatePublishDiyTravel(String travelId,int publish) throws Exception;


    /**
     * 取得单个对象
     */
    JSONObject getDiyTravel(String travelId)throws Exception;

    /**
     * 取得所有列表
     */
    ISortList getDiyList() throws Exception;

    /**
     * 取得栏目列表
     */
    ISortList getDiyList(String columnId) throws Exception;

    /**
     * 取得个人列表
     */
    ISortList getDiyList(String columnId, String userId) throws Exception;

    /**
     * 取消审核
     */
    void unPassDiyTravel(String travelId,int certify) throws Exception;
    /**
     * 审核不通过
     */
    void noPassDiyTravel(String travelId,int certify) throws Exception;

    /**
     * 审核通过
     */
    void yesPassDiyTravel(String travelId,int certify) throws Exception;

    /**
     * 取消推荐
     */
    void noCommendDiyTravel(String travelId, int commend) throws Exception;

    /**
     * 推荐
     */
    void yesCommendDiyTravel(String travelId,int commend) throws Exception;

    /**
     * 添加索引任务
     */
    void addIndexingQue(String objId)throws Exception;


    /**
     * Loads the stored objects for the ids in sortList; with keepNull a null stands in for each
     * blank content so positions line up.
     */
    List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception;

    /**
     * Same as getListData but takes plain ids.
     */
    List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception;
}
