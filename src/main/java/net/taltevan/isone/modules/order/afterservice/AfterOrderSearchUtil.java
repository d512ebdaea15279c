/*
 * Runs a paged full-text search for return and exchange documents and turns the hits into list
 * records. Optional filters from the JSON arguments are copied into AfterServiceSearchArgs only
 * when they are non-blank. The search returns ids and a total count, and the refund service then
 * loads the full documents. Each document is flattened into a record, labelled as an exchange for
 * type "barterProduct" and as a return otherwise. The result carries the records with the page
 * count, the current page and the total.
 */
package net.taltevan.isone.modules.order.afterservice;

import java.util.List;

import net.taltevan.discovery.search.client.query.SortField;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.retrunproduct.AfterServiceSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.order.afterservice.tools.CommonValueUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AfterOrderSearchUtil {

    /**
     * 获取退换货单列表
     * @param jSearchArgs
     * @return
     * @throws Exception
     */
    public static JSONObject getRefundOrders(JSONObject jSearchArgs) throws Exception {
        JSONObject jResult = new JSONObject();
        String merchantId = jSearchArgs.optString("merchantId");
        String buyerUserId= jSearchArgs.optString("buyerUserId");
        String searchOrderType = jSearchArgs.optString("orderType");
        String aliasCode = jSearchArgs.optString("aliasCode");
        String orderAliasCode = jSearchArgs.optString("orderAliasCode");
        String processState = jSearchArgs.optString("processState");
        String keyword = jSearchArgs.optString("keyword");
        String beginCreateTime = jSearchArgs.optString("beginCreateTime");
        String endCreateTime = jSearchArgs.optString("endCreateTime");
        int page = jSearchArgs.optInt("page");
        int limit = jSearchArgs.optInt("limit");
        // Missing or zero paging values default to page 1 and 10 per page; for example page 3 with
        // limit 10 gives start = 20.
        if(page == 0){
            page = 1;
        }
        if(limit == 0){
            limit = 10;
        }
        int start = (page - 1) * limit ;

        AfterServiceSearchArgs searchArgs=new AfterServiceSearchArgs();
        // The value "head_merchant" sets no merchant filter, so the search spans all merchants.
        if (StringUtils.isNotBlank(merchantId) && !merchantId.equals("head_merchant")){
            searchArgs.setMerchantId(merchantId);
        }
        if (StringUtils.isNotBlank(searchOrderType)){
            searchArgs.setOrderType(searchOrderType);
        }
        if (StringUtils.isNotBlank(buyerUserId)){
            searchArgs.setBuyerUserId(buyerUserId);
        }
        if (StringUtils.isNotBlank(aliasCode)){
            searchArgs.setAliasCode(aliasCode);
        }
        if (StringUtils.isNotBlank(orderAliasCode)){
            searchArgs.setOrderAliasCode(orderAliasCode);
        }
        if (StringUtils.isNotBlank(keyword)){
            searchArgs.setKeyword(keyword);
        }
        if (StringUtils.isNotBlank(processState)){
            searchArgs.setApproveState(processState);
        }
        if(StringUtils.isNotBlank(beginCreateTime)){
            // Times must be numeric strings; any other text makes Long.parseLong throw
            // NumberFormatException.
            long time = Long.parseLong(beginCreateTime);
            searchArgs.setBeginCreateTime(time);
        }
        if(StringUtils.isNotBlank(endCreateTime)){
            long time = Long.parseLong(endCreateTime);
            searchArgs.setEndCreateTime(time);
        }
        SortField[]sortFields=new SortField[1];
        sortFields[0]=new SortField("createTime", SortField.Type.STRING, true);
        searchArgs.setSortFields(sortFields);
        // The offset and count restrict the search to the requested page, so only one page of ids
        // is loaded.
        searchArgs.setFromPath(start);
        searchArgs.setFetchCount(limit);

        SearchResults results = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
        int totalCount= results.getTotal();
        List<String>ids= results.getLists();
        // Ceiling division: 25 hits with limit 10 give (25 + 9) / 10 = 3 pages, and 0 hits give 0.
        int pageCount = (totalCount + limit - 1) /limit;
        // Ids from the index are resolved to full documents here; the record fields below are read
        // from these documents, not from the index.
        List<JSONObject> returnOrderLists = IsoneModulesEngine.refundService.getListDataByIds(ids,false);
        JSONArray recordList = new JSONArray();
        JSONObject record = null;
        for(JSONObject jAfterOrder : returnOrderLists){
            String orderType = CommonValueUtil.getOrderType(jAfterOrder);
            record = new JSONObject();
            record.put("id", CommonValueUtil.getId(jAfterOrder));
            record.put("orderType" ,CommonValueUtil.getOrderType(jAfterOrder));
            record.put("aliasCode", jAfterOrder.optString("aliasCode"));
            record.put("orderId", CommonValueUtil.getOrderId(jAfterOrder));
            record.put("orderAliasCode", CommonValueUtil.getOrderAliasCode(jAfterOrder));
            record.put("merchantId", CommonValueUtil.getMerchantId(jAfterOrder));
            record.put("createUserId", CommonValueUtil.getCreateUserId(jAfterOrder));
            record.put("createUserName", CommonValueUtil.getCreateUserName(jAfterOrder));
            record.put("createTime", CommonValueUtil.getCreateTime(jAfterOrder));
            record.put("formatCreateTime", CommonValueUtil.getFormatCreateTime(jAfterOrder));
            record.put("processState", CommonValueUtil.getApproveStateValue(jAfterOrder));
            // The type chooses which helper computes totalProcessState, so any non-exchange type
            // is computed with the return-order rules.
            if(orderType.equals("barterProduct")){
                record.put("orderTypeName", "换货");
                record.put("totalProcessState", BarterOrderUtil.getTotalProcessState(jAfterOrder));
            }else{
                record.put("orderTypeName", "退货");
                record.put("totalProcessState", ReturnOrderUtil.getTotalProcessState(jAfterOrder));
            }
            recordList.put(record);
        }
        jResult.put("recordList", recordList);
        jResult.put("pageCount",pageCount);
        jResult.put("curPage", page);
        jResult.put("totalCount", totalCount);
        return jResult;
    }

}
