/*
 * Contract for present records kept as JSON by id, with their ids held in sorted lists per column
 * or per merchant and column; PresentService implements it, and PresentUtil reaches it through
 * IsoneModulesEngine.presentService.
 */
package net.taltevan.isone.modules.present;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

public interface IPresentService {
  public String getNewId() throws Exception;
  public ISortList getAllList(String columnId)throws Exception;//所有赠品

  public ISortList getAllList(String merchantId,String columnId)throws Exception;
  public List<JSONObject> getListByIDS(List<String> Ids)throws Exception;

  public JSONObject getObjectByID(String ID)throws Exception;
  public String addObject(JSONObject presentJson)throws Exception;
  public void updateObject(JSONObject presentJson,String userId)throws Exception;//赠品更新
  public void deleteObject(String presentID)throws Exception;//赠品删除


  public List<SortListObject>  getSortListObject(String merchantId,String columnId)throws Exception;

    
    
}
