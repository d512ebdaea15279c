/*
 * Synchronizes brands and columns between the shop and a third-party ERP. Brand codes from the ERP
 * are linked to shop brand ids through two pigeon sorted lists used as maps. TF_thirdBrandList is
 * keyed by brand code and holds the brand id as object id; SC_thirdBrandList is the reverse. Add,
 * update and delete resolve codes through these lists, and searchBrandForTaifu finds a code by
 * name in the ERP database through ThirdConnection. The pigeon engine must be injected through
 * setPigeon before any list method runs.
 */
package net.taltevan.thirdinterface.taifu.imp;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.brand.BrandSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.thirdinterface.taifu.CreateLog;
import net.taltevan.thirdinterface.taifu.IExchangeThirdBrandService;
import net.taltevan.thirdinterface.taifu.bean.ThirdConnection;

import org.json.JSONObject;

public class ExchangeThirdBrandServiceImp implements IExchangeThirdBrandService {

    IPigeonEngine pigeon;

    /**
     * Rejects a brand whose exact name is already in the full-text index and logs the reason.
     * Otherwise it creates the brand as user u_0 and records the code-to-id link. Errors are
     * logged to brandInfo rather than thrown.
     */
    @Override
    public void addBrandByThird(String columnId,String merchantId,String json,String brandCode) throws Exception {
        try {
            String userId = "u_0";
            JSONObject jBrand = new JSONObject(json);
            String name = jBrand.optString("name");
            BrandSearchArgs searchArgs = new BrandSearchArgs();
            searchArgs.setExactName(name);
            SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
            if (searchResult.getTotal()>0)
            {
                CreateLog.saveLog("brandInfo","增加品牌失败，失败原因："+name+ "已存在</br>");
                return;
            }
            // The mapping is written only after addBrand returns the new id, so a failed add
            // records no link.
            String brandId =  IsoneModulesEngine.brandService.addBrand(columnId,merchantId,userId,jBrand);
            //添加品牌映射关系
            relationBrandList(brandCode,brandId);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            CreateLog.saveLog("brandInfo",e.getMessage());
        }
    }

    /**
     * Resolves the shop brand through the code map. If getBrand returns null for the mapped id,
     * the failure is logged and nothing changes.
     */
    @Override
    public void updateBrand(String brandCode,String json ) throws Exception {

       try {
           String userId = "u_0";
           String id = getRelationBrandId(brandCode);
           JSONObject jBrand = IsoneModulesEngine.brandService.getBrand(id);
           if (jBrand == null)
           {
               CreateLog.saveLog("brandInfo","修改品牌失败，失败原因："+"品牌编码为"+brandCode+"对应的品牌对象不存在");
               return;
           }
           JSONObject jTemp = new JSONObject(json);
           String name = jTemp.optString("name");
           //判断品牌名称是否被其他品牌数据已使用
           BrandSearchArgs searchArgs = new BrandSearchArgs();
           searchArgs.setExactName(name);
           SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
           // isHas stays true only when none of the hits is this brand's own id. For example, hits
           // [b1] for id b2 set it true and log; hits [b1, b2] set it false. The check only logs,
           // and the name is still written below.
           if (searchResult.getTotal()>0)
           {
               List<String> ids = searchResult.getLists();
               boolean isHas =  true;
               for(String dataId:ids)
               {
                  if (dataId.equals(id))
                  {
                      isHas = false;
                  }
               }
               if (isHas)
               {
                   CreateLog.saveLog("brandInfo",brandCode+"品牌不存在");
               }
           }
           // Only the name is copied from the incoming JSON; the stored brand's other fields are
           // kept.
           jBrand.put("name",jTemp.optString("name"));
           IsoneModulesEngine.brandService.updateBrand(id,userId,jBrand);
       }
       catch (Exception e)
       {
           e.printStackTrace();
           CreateLog.saveLog("brandInfo","修改品牌失败，失败原因："+e.getMessage());
       }
    }

    /**
     * Deletes the shop brand and then both map entries. Unlike add and update, failures are
     * rethrown as a new Exception carrying only the message.
     */
    @Override
    public void deleteBrand(String columnId,String merchantId,String brandCode) throws Exception {
        try {
          String id = getRelationBrandId(brandCode);
          String userId = "u_0";
          // The map entries are removed only after deleteBrand returns, so a failed delete leaves
          // the links in place.
          IsoneModulesEngine.brandService.deleteBrand(id,columnId,merchantId,userId);
          deleteRelationBrandId(brandCode,id);
        }
        catch (Exception e)
        {
          e.printStackTrace();
          throw new Exception(e.getMessage());
        }
    }

    /**
     * Returns the first child column of parentId whose name equals newChildrenName exactly. It
     * returns null when there are no children, no match, or an error.
     */
    @Override
    public JSONObject checkChild(String parentId,String newChildrenName) throws Exception {
        try {
            ISortList isList = IsoneBaseEngine.columnService.getChildren(parentId);
            long size = isList.getSize();
            if (size == 0)
            {
                return null;
            }
            List<SortListObject> list = isList.getRange(0,-1);
            List<JSONObject> listData = IsoneBaseEngine.columnService.getListData(list,false);
            for (int i=0; i<listData.size();i++)
            {
                JSONObject column = listData.get(i);
                String name = column.optString("name");
                if (name.equals(newChildrenName))
                {
                    return column;
                }
            }
            return null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the new column by copying the parent's JSON. It then overrides id, parentId, display
     * flags, name, merchant, creator and time, and drops the removed keys so they are not
     * inherited. Returns the new id, or "" if any step throws.
     */
    @Override
    public String addErpColumn(String parentId,String columnName,String workspace,String merchantId) throws Exception {
       try{
           String userId = "u_0";
           JSONObject newColumn = IsoneBaseEngine.columnService.getColumn(parentId);
           newColumn.remove("DynaAttrs");
           String newId = IsoneBaseEngine.columnService.getNewColumnId();
           newColumn.put("id",newId);
           newColumn.put("parentId",parentId);
           newColumn.put("isBlankLink","1");
           newColumn.put("isShow","1");
           newColumn.remove("attrTemplateId");
           newColumn.remove("realUrl");
           newColumn.remove("previewUrl");
           newColumn.put("name",columnName);
           newColumn.put("merchantId",merchantId);
           newColumn.put("creator",userId);
           newColumn.put("createTime",System.currentTimeMillis());
           IsoneBaseEngine.columnService.addToColumn(parentId, newColumn);
           return  newId;
       }
       catch (Exception e)
       {
           e.printStackTrace();
           return "";
       }
    }

    /**
     * The same sort entry, keyed by the current time, goes into both exchangeThirdErrorLog and the
     * list named by type, so an error can be found through either. The content itself is stored
     * under id last.
     */
    @Override
    public void saveLogs(String type, String id, String content) throws Exception {
        //保存日志到总列表和分类列表
        ISortList list = pigeon.getListFactory().getList("exchangeThirdErrorLog",true);
        ISortList listchild = pigeon.getListFactory().getList(type,true);
        SortListObject sort = new SortListObject();
        sort.setKey(String.valueOf(System.currentTimeMillis()));
        sort.setObjid(id);
        list.add(sort);
        listchild.add(sort);
        pigeon.getFlexObjectFactory().saveContent(id,content);
    }

    /**
     * Unlike the exact-name checks above, this uses setName and takes the first hit's id. It
     * returns "" when nothing matches.
     */
    @Override
    public String searchBrand(String brandName) throws Exception {
        String brandId = "";
        BrandSearchArgs searchArgs = new BrandSearchArgs();
        searchArgs.setName(brandName);
        SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
        if (searchResult.getTotal()>0) {
            List<String> ids = searchResult.getLists();
            brandId = ids.get(0);
        }
        return  brandId;
    }


    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    /**
     * Returns "" when the code has no entry in TF_thirdBrandList.
     */
    @Override
    public String getRelationBrandId(String brandCode) throws Exception{
        ISortList iSortList = pigeon.getListFactory().getList("TF_thirdBrandList",true);
        String brandId = "";
        SortListObject brandSortObject =  iSortList.getSortListObject(brandCode);
        if(brandSortObject != null){
            brandId = brandSortObject.getObjid();
        }
        return brandId;
    }

    /**
     * Writes the pair in both directions. Both lists must change together for getRelationBrandId
     * and getRelationBrandCode to agree.
     */
    @Override
    public void relationBrandList(String brandCode,String brandId)throws Exception{
        ISortList iSortList_Tf = pigeon.getListFactory().getList("TF_thirdBrandList",true);
        SortListObject sortListObject_Tf = new SortListObject();
        sortListObject_Tf.setKey(brandCode);
        sortListObject_Tf.setObjid(brandId);
        iSortList_Tf.add(sortListObject_Tf);

        ISortList iSortList_Sc = pigeon.getListFactory().getList("SC_thirdBrandList",true);
        SortListObject sortListObject_Sc = new SortListObject();
        sortListObject_Sc.setKey(brandId);
        sortListObject_Sc.setObjid(brandCode);
        iSortList_Sc.add(sortListObject_Sc);
    }

    /**
     * Each side is deleted on its own and a missing entry is skipped, so a half-written pair can
     * still be cleared.
     */
    @Override
    public void deleteRelationBrandId(String brandCode, String brandId) throws Exception{
        ISortList iSortList_TF = pigeon.getListFactory().getList("TF_thirdBrandList",true);
        SortListObject brandSortObject_TF =  iSortList_TF.getSortListObject(brandCode);
        if (brandSortObject_TF != null) {
            iSortList_TF.delete(brandSortObject_TF);
        }

        ISortList iSortList_SC = pigeon.getListFactory().getList("SC_thirdBrandList",true);
        SortListObject brandSortObject_SC =  iSortList_SC.getSortListObject(brandId);
        if (brandSortObject_SC != null) {
            iSortList_SC.delete(brandSortObject_SC);
        }
    }

    /**
     * Reverse lookup through SC_thirdBrandList; returns "" when the id is unmapped.
     */
    @Override
    public String getRelationBrandCode(String brandId) throws Exception {
        ISortList iSortList = pigeon.getListFactory().getList("SC_thirdBrandList",true);
        String brandCode = "";
        SortListObject brandSortObject =  iSortList.getSortListObject(brandId);
        if(brandSortObject != null){
            brandCode = brandSortObject.getObjid();
        }
        return brandCode;
    }

    /**
     * Finds the ERP brand code by exact c_name in tb_trademark, then maps it to a shop brand id
     * through TF_thirdBrandList. Any failure, including a null connection from ThirdConnection,
     * returns "".
     */
    @Override
    public String searchBrandForTaifu(String brandName) throws Exception {
       String brandId = "";
       String brandCode = "";
       Connection conn = null;
       PreparedStatement stmt = null;
       try
       {
         conn = ThirdConnection.getConnection();
        stmt = conn.prepareStatement("select * from tb_trademark where c_name=?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
        stmt.setString(1, brandName);
        ResultSet rsRemark = stmt.executeQuery();
        // When several rows match, the loop keeps the last row's code. For example, rows with
        // c_tcode A then B leave brandCode as B.
        boolean statsHas = rsRemark.next();
        while(statsHas )
        {
          brandCode = rsRemark.getString("c_tcode");
          statsHas =  rsRemark.next();
        }
         ISortList brandSortList = pigeon.getListFactory().getList("TF_thirdBrandList", true);
         SortListObject sortListObject = brandSortList.getSortListObject(brandCode);
         if (sortListObject != null) {
          brandId = sortListObject.getObjid();
         }
        return  brandId;

       }
       catch (Exception ex)
       {
           ex.printStackTrace();
           return "";
       }
       finally
       {
           // Closing the statement also closes its result set.
           if (stmt != null) { try { stmt.close(); } catch (Exception e) { e.printStackTrace(); } }
           // The connection is closed after the statement that was prepared on it.
           if (conn != null) { try { conn.close(); } catch (Exception e) { e.printStackTrace(); } }
       }
    }


}
