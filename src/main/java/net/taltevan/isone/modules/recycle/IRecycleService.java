/*
 * Declares a per-merchant recycle bin split by object type. Each recycle_ constant is a type key,
 * and getRecycleList returns the bin for a merchant and type. add2RecycleList files a deleted
 * object into its bin, and getObject loads a stored object as JSON.
 */
package net.taltevan.isone.modules.recycle;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

public interface IRecycleService {

    /**
     * NormalRecycleService puts these values into list names, and its add2RecycleList files only
     * the product, merchant, info, member and organization types.
     */
    public final static String OBJTYPE_COLUMNID_PRODUCT =  "recycle_1000";              //产品
    public final static String OBJTYPE_COLUMNID_MERCHANT =  "recycle_1001";             //商户
    public final static String OBJTYPE_COLUMNID_INFO =  "recycle_1002";                 //资讯
    public final static String OBJTYPE_COLUMNID_MEMBER =  "recycle_1003";               //会员

    public final static String OBJTYPE_COLUMNID_ADMIN =  "recycle_1004";                //管理员
    public final static String OBJTYPE_COLUMNID_HOTEL =  "recycle_1005";                //酒店商户
    public final static String OBJTYPE_COLUMNID_ORGANIZATION =  "recycle_1006";         //酒店商户组织
    public final static String OBJTYPE_COLUMNID_FREEGROUP =  "recycle_1007";            //酒店团券

    public final static String OBJTYPE_COLUMNID_STANDARDPRODUCT =  "recycle_1008";
    public final static String OBJTYPE_COLUMNID_COLUMN =  "recycle_1009";

    public ISortList getRecycleList(String merchantId, String objTypeColumnId) throws Exception;//回收站根据类型区分

    public JSONObject getObject(String id) throws Exception;

    /**
     * Declares no checked exception, so implementations must handle failures themselves.
     */
    public void add2RecycleList(String objId, String merchantId, String objTypeColumnId);
}
