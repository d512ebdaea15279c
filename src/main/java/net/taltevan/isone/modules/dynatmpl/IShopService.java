package net.taltevan.isone.modules.dynatmpl;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shop decoration service covering columns, pages, page layouts, themes and global configuration.
 * Most reads have a getShop* counterpart taking a shopId: getShopColumn, getShopPage,
 * getShopPageLayout and the pools. shopRelease is documented as publishing the decoration, and
 * shopOriginal as restoring the original. Column and page saves take either one JSON object or a
 * JSON array, and one saveColumn overload also receives an incremental change object. Every method
 * may throw, so callers must handle failures themselves.
 */
public interface IShopService {
    /**
     * 创建栏目
     *
     * @param shopId   店铺ID
     * @param columnId 栏目ID
     * @return
     */
    public JSONObject createColumn(String shopId, String columnId) throws Exception;


    /**
     * 获取栏目信息
     *
     * @param shopId   店铺ID
     * @param columnId 栏目ID
     * @return
     */
    public JSONObject getColumn(String shopId, String columnId) throws Exception;


    /**
     * 保存栏目信息
     *
     * @param shopId
     * @param column
     * @return
     */
    public boolean saveColumn(String shopId, JSONObject column) throws Exception;


    /**
     * 保存栏目信息
     *
     * @param shopId
     * @param columns
     * @return
     */
    public boolean saveColumn(String shopId, JSONArray columns) throws Exception;


    /**
     * 保存栏目信息
     *
     * @param shopId
     * @param column
     * @return
     */
    public boolean saveColumn(String shopId, JSONObject column, JSONObject incrementalChange) throws Exception;


    /**
     * 获取栏目池
     *
     * @return
     */
    public JSONObject getColumnPool() throws Exception;


    /**
     * 获取栏目池
     *
     * @param shopId
     * @return
     */
    public JSONObject getColumnPool(String shopId) throws Exception;


    /**
     * 获取关联对象
     *
     * @param columnId
     * @return
     */
    public JSONObject getColumnRelationObject(String columnId, JSONObject params) throws Exception;


    /**
     * 获取关联对象
     *
     * @param columnId
     * @param relationId
     * @return
     */
    public JSONObject getColumnRelationObject(String columnId, String relationId) throws Exception;


    /**
     * 添加页面
     *
     * @param shopId
     * @param page
     * @return
     */
    public boolean addPage(String shopId, JSONObject page) throws Exception;


    /**
     * 获取页面
     *
     * @param shopId
     * @param pageId
     * @return
     */
    public JSONObject getPage(String shopId, String pageId) throws Exception;


    /**
     * 保存页面
     *
     * @param shopId
     * @param page
     * @return
     */
    public boolean savePage(String shopId, JSONObject page) throws Exception;


    /**
     * 保存页面
     *
     * @param shopId
     * @param pages
     * @return
     */
    public boolean savePage(String shopId, JSONArray pages) throws Exception;


    /**
     * 删除页面
     *
     * @param shopId
     * @param pageId
     * @return
     */
    public boolean deletePage(String shopId, String pageId) throws Exception;


    /**
     * @return
     */
    public JSONObject getPagePool() throws Exception;


    /**
     * @return
     */
    public JSONObject getPagePool(String shopId) throws Exception;


    /**
     * @param shopId
     * @param pageId
     * @param sortOrder
     * @return
     * @throws Exception
     */
    public boolean savePageSort(String shopId, String pageId, String sortOrder) throws Exception;


    /**
     * 获取数据列表
     *
     * @param shopId
     * @return
     */
    public List<JSONObject> getPageList(String shopId) throws Exception;


    /**
     * 获取列表
     *
     * @param shopId
     * @param columnId
     * @return
     */
    public List<JSONObject> getPageList(String shopId, String columnId) throws Exception;

    /**
     * 获取列表
     *
     * @param groupId
     * @return
     */
    public List<JSONObject> getPageGroup(String shopId, String groupId) throws Exception;


    /**
     * 获取排版
     *
     * @param shopId
     * @param pageId
     * @return
     */
    public JSONArray getPageLayout(String shopId, String pageId) throws Exception;


    /**
     * 保存排版布局
     *
     * @param shopId
     * @param pageId
     * @param layout
     * @return
     */
    public boolean savePageLayout(String shopId, String pageId, JSONArray layout) throws Exception;


    /**
     * 获取栏目
     *
     * @param shopId
     * @param columnId
     * @return
     */
    public JSONObject getShopColumn(String shopId, String columnId) throws Exception;

    /**
     * 获取栏目全集
     *
     * @param shopId
     * @return
     */
    public JSONObject getShopColumnPool(String shopId) throws Exception;


    /**
     * 获取关联对象
     *
     * @param shopId
     * @param columnId
     * @return
     */
    public JSONObject getShopColumnRelationObject(String shopId, String columnId) throws Exception;


    /**
     * 获取页面
     *
     * @param shopId
     * @param pageId
     * @return
     */
    public JSONObject getShopPage(String shopId, String pageId) throws Exception;


    /**
     * 获取页面全集
     *
     * @param shopId
     * @return
     */
    public JSONObject getShopPagePool(String shopId) throws Exception;


    /**
     * 获取页面列表
     *
     * @param shopId
     * @param columnId
     * @return
     */
    public List<JSONObject> getShopPageList(String shopId, String columnId) throws Exception;


    /**
     * 获取排版
     *
     * @param shopId
     * @param pageId
     * @return
     */
    public JSONArray getShopPageLayout(String shopId, String pageId) throws Exception;


    /**
     * 装修发布
     *
     * @param shopId
     * @return
     */
    public boolean shopRelease(String shopId) throws Exception;


    /**
     * 恢复原始
     *
     * @param shopId
     * @return
     */
    public boolean shopOriginal(String shopId) throws Exception;


    /**
     * 获取shopId的配置文件
     *
     * @param shopId
     * @return
     */
    public JSONObject getShopGlobalConfig(String shopId) throws Exception;


    /**
     * 获取系统配置文件
     *
     * @return
     */
    public JSONObject getSysGlobalConfig() throws Exception;


    /**
     * 获取栏目页面加载的配置文件
     *
     * @return
     */
    public JSONObject getColumnListConfig() throws Exception;


    /**
     * 获取全局配置文件
     *
     * @param configName
     * @return
     */
    public JSONObject getGlobalConfig(String configName) throws Exception;


    /**
     * 保存全局配置文件
     *
     * @param shopId
     * @param configName
     * @param value
     * @return
     */
    public boolean setGlobalConfig(String shopId, String configName, String value) throws Exception;


    /**
     * 保存全局配置文件
     *
     * @param shopId
     * @param configName
     * @param value
     * @return
     */
    public boolean setGlobalConfig(String shopId, String configName, JSONObject value) throws Exception;


    /**
     * 获取布局管理配置
     *
     * @param page
     * @return
     */
    public JSONObject getLayoutMgtConfigByPage(JSONObject page) throws Exception;


    /**
     * 选择主题
     *
     * @param themeId
     * @return
     */
    public JSONObject getShopTheme(String themeId) throws Exception;


    /**
     * 应用主题
     *
     * @param shopId  店铺ID
     * @param themeId 主题ID
     * @return
     */
    public boolean applyShopTheme(String shopId, String themeId) throws Exception;

    /**
     * Returns the sort list holding all shop themes. Its entries are meant to be passed to
     * getShopThemeListData.
     */
    public ISortList getShopThemeAllList() throws Exception;


    /**
     * Turns the given sort list entries into theme JSON objects. The needPage flag is passed
     * through as the caller chooses.
     */
    public List<JSONObject> getShopThemeListData(List<SortListObject> objs, boolean needPage) throws Exception;
}
