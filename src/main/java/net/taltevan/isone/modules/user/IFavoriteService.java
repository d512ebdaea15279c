package net.taltevan.isone.modules.user;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

/**
 * 管理用户收藏商品的服务接口 <br/>
 * 
 */
public interface IFavoriteService{
	
	String Type_Product ="product";
	String Type_Merchant = "merchant";
	
	/**
	 * 增加喜欢记录，e.g. 用户赞一个新闻，增加一条收藏记录。
	 * @param userId
	 * @param objType
	 * @param objId
	 * @throws Exception
	 */
	void addMemberFavorite(final String userId, final String objType, final String objId) throws Exception;
	
	/**
	 * 取得用户收藏商品的总数<br/>
	 * @param userId
	 * @return 收藏商品总数
	 * @throws Exception
	 */
	long getMemberFavoriteToTalCount(String userId, String objectType) throws Exception;

	/**
	 * 取得用户收藏商品的基本信息的列表<br/>
	 * @param userId
	 * @return ISortList
	 * @throws Exception
	 */
	ISortList getMemberFavoriteList(String userId, String objectType) throws Exception;

	/**
	 * 删除取消指定的收藏商品<br/>
	 * 
	 * @param userId
	 *            用户id
	 * @param objId
	 *            商品id
	 * @throws Exception
	 */
	void deleteMemberFavorite(final String userId,String objectType, final String objId)
			throws Exception;

	
	/**
	 * 分页获取用户收藏商品的详细信息的列表<br/>
	 * 
	 * @param userId
	 *            用户id
	 * @param pageNo
	 *            结果的页码
	 * @param pageSize
	 *            一页的记录数
	 * @return List<JSONObject>
	 * @throws Exception
	 */
	List<JSONObject> getMemberFavoriteListByPage(String userId,String objectType, int pageNo, int pageSize) throws Exception;

	
	/**
	 * 
	 * @param userId
	 * @param objType
	 * @param objId
	 * @return
	 */
	boolean addFavoriteRecords(String userId, String objType, String objId);

	/**
	 * 
	 * @param userId
	 * @param objType
	 * @param objId
	 * @return
	 */
	boolean removeFavoriteRecords(String userId, String objType, String objId);

	/**
	 * 获取指定对象的收藏记录
	 * @param objType
	 * @param objId
	 * @return
	 * @throws Exception
	 */
	ISortList getFavoriteRecords(String objType, String objId) throws Exception;

    /**
     * 获取objId 所属的如果存在喜欢纪录，返回本记录的列表Id ， 否则创建一个新的列表，并返回新创建列表id.
     * @param objType
     * @param objId
     * @return
     */
    String getFavoriteListId(String objType, String objId) throws Exception;


    /**
     * 取得用户收藏商品详细信息的id
     * @param userId
     * @param objType
	 * @param objId
     * @return
     * @throws Exception
     */
    String getFavoriteId(String userId, String objType, String objId) throws Exception ;

    /**
     * 添加收藏
     * @param objType
     * @param objId
     * @param favoriteId
     * @param jFavorite
     * @throws Exception
     */
    void addFavorite(String objType, String objId, String favoriteId, JSONObject jFavorite) throws Exception;
    
    /**
     * 商品详细页/我的收藏
     * 从用户自己的收藏列表中把一个商品删除
     * params : 
     * String		userId			用户id
     * String		product_id		商品id
	 */
	void deleteMemberProductFavorite(String userId, String product_id, String favoriteId) throws Exception;
	
	/**
	 * 获取收藏中指定类型的收藏总数
	 * @param objType
	 * @param objId
	 * @return
	 * @throws Exception
	 */
	long getFavoriteToTalCount(String objType, String objId) throws Exception;
	
	/**
	 * 根据favoriteId获取收藏信息
	 * @param favoriteId
	 * @return
	 * @throws Exception
	 */
	JSONObject getMemberProductFavorite(String favoriteId) throws Exception;
	
	ISortList getMemberFavoritesList(String userId, String objectType) throws Exception ;
	
	List<JSONObject>  getMemberProductFavoriteListByPage(String userId, String objectType, String sortType, String sortOrder,int pageNo, int pageSize) throws Exception;
	
	List<JSONObject> getListDataByIds(List<String> ids,boolean isFull)throws Exception;
	
	JSONObject getTagBuyKey(String tagId)throws Exception;
	
    String getTagBuyId(String tagId)throws Exception;
    
    void saveFavoriteTag(String userId, String favoriteId, String tagId, String comment) throws Exception ;
    
    JSONObject getFavoriteTag(String userId, String favoriteId, String tagId) throws Exception;
    
    List<JSONObject> getFavoriteTagListByPage(String userId, String favoriteId, int pageNo, int pageSize) throws Exception ;
    
    long getFavoriteTagToTalCount(String userId, String favoriteId) throws Exception ;
    
    ISortList getFavoriteTagList(String userId, String favoriteId) throws Exception ;
    
    void addIndexingQue(String objId) throws Exception ;
}
