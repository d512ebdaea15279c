/*
 * Queues stock-update records for the ERP in the pigeon store. saveUpdateStockQue stamps a record
 * with an id built from aliasCode and with the current time, then saves it as flex content. Only
 * after a successful save does it append the id to the updateStockToERPList sorted list, keyed by
 * that time. getUpDateStockObj parses a stored record back by id.
 */
package net.taltevan.thirdinterface.taifu.imp;

import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.thirdinterface.taifu.IERPInventoryQueService;

import org.json.JSONObject;

public class ERPInventoryQueImp implements IERPInventoryQueService {

    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    @Override
    public boolean saveUpdateStockQue(String aliasCode,JSONObject content) throws  Exception{
        // One timestamp serves as both the record's addTime and its list key, so list order
        // matches the stored add times.
        String sCurTime = String.valueOf(System.currentTimeMillis());
        // The id depends only on aliasCode, so repeated updates for the same order reuse one id.
        String id = "upStock_"+aliasCode;
        // This writes into the caller's content object.
        content.put("id",id);
        content.put("addTime",sCurTime);
        boolean addResult = saveObject(id,content);
        if(addResult){
            SortListObject sortListObject = new SortListObject();
            sortListObject.setKey(sCurTime);
            sortListObject.setObjid(id);
            //把id按添加时间加入列表：updateStockToERPList
            ISortList allSortList = getUpdateStockToERPList("updateStockToERPList");
            allSortList.add(sortListObject);
        }
        return addResult;
    }




    /**
     * Any save exception is swallowed and reported only as false, so the caller cannot see the
     * cause.
     */
    @Override
    public boolean saveObject(String id,JSONObject content) throws  Exception{
        try{
            pigeon.getFlexObjectFactory().saveContent(id, content.toString());
            return  true;
        }
        catch (Exception ex){
             return  false;
        }

    }

    @Override
    public ISortList getUpdateStockToERPList(String listType) throws Exception {
        return pigeon.getListFactory().getList(listType,true);
    }

    @Override
    public JSONObject getUpDateStockObj(String id) throws  Exception{
        return  new JSONObject(pigeon.getFlexObjectFactory().getContent(id));
    }
}
