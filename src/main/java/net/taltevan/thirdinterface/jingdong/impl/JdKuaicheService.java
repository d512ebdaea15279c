/*
 * Calls the JD open-platform Kuaiche advertising API through the SDK client and turns each typed
 * response into an org.json JSONObject with snake_case keys. Each method that calls the API takes
 * the same path: it gets a client from JdUtils.jdclient(), fills one request object from its
 * arguments, executes it, and copies response fields into nested JSON objects and arrays. Optional
 * arguments are set on the request only when they hold a non-default value. The result always
 * carries "code": the API's own code on success ("0") or failure (with "error" holding the API
 * message), or "-111" with an "error" text when an exception is thrown. The class keeps no fields,
 * so no call depends on an earlier one.
 */
package net.taltevan.thirdinterface.jingdong.impl;

import com.jd.open.api.sdk.JdClient;
import com.jd.open.api.sdk.domain.kuaiche.AccountJosService.AccountVO;
import com.jd.open.api.sdk.domain.kuaiche.AccountJosService.IncomeExpenseVO;
import com.jd.open.api.sdk.domain.kuaiche.AccountJosService.PageInfo;
import com.jd.open.api.sdk.domain.kuaiche.ZnJosPlanService.KeywordVO;
import com.jd.open.api.sdk.request.kuaiche.KuaicheAccountGetRequest;
import com.jd.open.api.sdk.request.kuaiche.KuaicheAccountIncomexpenseSearchRequest;
import com.jd.open.api.sdk.request.kuaiche.KuaicheGoodsGetRequest;
import com.jd.open.api.sdk.request.kuaiche.KuaicheZnBidRankGetRequest;
import com.jd.open.api.sdk.request.kuaiche.KuaicheZnKeywordgroupListSearchRequest;
import com.jd.open.api.sdk.request.kuaiche.KuaicheZnMaterialLabelsSearchRequest;
import com.jd.open.api.sdk.request.kuaiche.KuaicheZnPlanDetailGetRequest;
import com.jd.open.api.sdk.request.kuaiche.KuaicheZnPlanListSearchRequest;
import com.jd.open.api.sdk.request.kuaiche.KuaicheZnPlanSearchCreateRequest;
import com.jd.open.api.sdk.request.kuaiche.KuaicheZnPlanSearchKeywordAddRequest;
import com.jd.open.api.sdk.request.kuaiche.KuaicheZnPlanSearchKeywordDeleteRequest;
import com.jd.open.api.sdk.request.kuaiche.KuaicheZnPlanSearchKeywordGetRequest;
import com.jd.open.api.sdk.request.kuaiche.KuaicheZnPlanSearchKeywordUpdateRequest;
import com.jd.open.api.sdk.request.kuaiche.KuaicheZnPlanSearchModifyRequest;
import com.jd.open.api.sdk.request.kuaiche.KuaicheZnSpaceInfoSearchRequest;
import com.jd.open.api.sdk.request.kuaiche.KuaicheZnSpacePageByTypeSearchRequest;
import com.jd.open.api.sdk.response.kuaiche.CommodityInfo;
import com.jd.open.api.sdk.response.kuaiche.CommoditySpu;
import com.jd.open.api.sdk.response.kuaiche.JosGoodsInfo;
import com.jd.open.api.sdk.response.kuaiche.JosSkuInfo;
import com.jd.open.api.sdk.response.kuaiche.KeywordGroup;
import com.jd.open.api.sdk.response.kuaiche.KeywordQueryVO;
import com.jd.open.api.sdk.response.kuaiche.KuaicheAccountGetResponse;
import com.jd.open.api.sdk.response.kuaiche.KuaicheAccountIncomexpenseSearchResponse;
import com.jd.open.api.sdk.response.kuaiche.KuaicheGoodsGetResponse;
import com.jd.open.api.sdk.response.kuaiche.KuaicheZnBidRankGetResponse;
import com.jd.open.api.sdk.response.kuaiche.KuaicheZnKeywordgroupListSearchResponse;
import com.jd.open.api.sdk.response.kuaiche.KuaicheZnMaterialLabelsSearchResponse;
import com.jd.open.api.sdk.response.kuaiche.KuaicheZnPlanDetailGetResponse;
import com.jd.open.api.sdk.response.kuaiche.KuaicheZnPlanListSearchResponse;
import com.jd.open.api.sdk.response.kuaiche.KuaicheZnPlanSearchCreateResponse;
import com.jd.open.api.sdk.response.kuaiche.KuaicheZnPlanSearchKeywordAddResponse;
import com.jd.open.api.sdk.response.kuaiche.KuaicheZnPlanSearchKeywordDeleteResponse;
import com.jd.open.api.sdk.response.kuaiche.KuaicheZnPlanSearchKeywordGetResponse;
import com.jd.open.api.sdk.response.kuaiche.KuaicheZnPlanSearchKeywordUpdateResponse;
import com.jd.open.api.sdk.response.kuaiche.KuaicheZnPlanSearchModifyResponse;
import com.jd.open.api.sdk.response.kuaiche.KuaicheZnSpaceInfoSearchResponse;
import com.jd.open.api.sdk.response.kuaiche.KuaicheZnSpacePageByTypeSearchResponse;
import com.jd.open.api.sdk.response.kuaiche.MaterialLabelVO;
import com.jd.open.api.sdk.response.kuaiche.MaterialLableJO;
import com.jd.open.api.sdk.response.kuaiche.PlanDetailInfo;
import com.jd.open.api.sdk.response.kuaiche.PlanMainInfo;
import com.jd.open.api.sdk.response.kuaiche.QueryPlanReturnInfo;
import com.jd.open.api.sdk.response.kuaiche.RankReturnJO;
import com.jd.open.api.sdk.response.kuaiche.ResultStatus;
import com.jd.open.api.sdk.response.kuaiche.SelectedKeywordInfo;
import com.jd.open.api.sdk.response.kuaiche.SpaceInfo;
import com.jd.open.api.sdk.response.kuaiche.SpacePageInfo;

import java.util.List;

import net.taltevan.thirdinterface.jingdong.IJdKuaicheService;
import net.taltevan.thirdinterface.jingdong.util.JdUtils;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements IJdKuaicheService with self-contained methods. Each method that reaches the API wraps
 * the whole call in catch (Exception) and reports failures inside the returned JSON. The throws
 * Exception clauses come from the interface; callers still get a result object for any Exception
 * raised inside the try.
 */
public class JdKuaicheService implements IJdKuaicheService{
	/**
	 * Sends plan_info unchanged as the plan definition. On code "0" it reports the plan id, status
	 * code and status message under "plan". "plan" is missing when the response has no result
	 * status, so callers should decide success from "code" rather than from the presence of
	 * "plan".
	 */
	@Override
	public JSONObject kuaicheSearchCreate(String plan_info) throws Exception {
		JSONObject jResult =new JSONObject();
		try {
			// The client is fetched on every call, so no connection or credential state lives in
			// this class.
			JdClient client = JdUtils.jdclient();
			KuaicheZnPlanSearchCreateRequest request=new KuaicheZnPlanSearchCreateRequest();
	        request.setPlanInfo(plan_info);
			KuaicheZnPlanSearchCreateResponse response=client.execute(request);
		    String code=response.getCode();
		    // Comparing as "0".equals(code) keeps a null code from throwing. A null code falls
		    // into the else branch and is reported with the SDK message like any other failure.
		    if("0".equals(code)){
		    	jResult.put("code", code);
		    	ResultStatus resultStatus=response.getResultStatus();
		    	if(resultStatus!=null){
		    		JSONObject json=new JSONObject();
		    		json.put("plan_id", resultStatus.getPlanId());
		    		json.put("code", resultStatus.getCode());
		    		json.put("message", resultStatus.getMessage());
		    		// The nested object is attached only after all three fields are copied, so a
		    		// failure while copying never leaves a partly filled "plan".
		    		jResult.put("plan", json);
		    	}
		    }else{
		    	// The failing API code is returned as-is, not normalised, and the SDK's message
		    	// text goes into "error".
		    	jResult.put("code", code);
		    	jResult.put("error", response.getMsg());
		    }
		} catch (Exception e) {
			// This overwrites "code" even if "0" was already stored. Because nested payloads are
			// attached last in the try, an exception leaves only "code" and "error" in the result.
			jResult.put("code", "-111");
			// The error text is a fixed prefix followed by the exception message. A null message
			// shows up as the literal text "null" because of string concatenation.
			jResult.put("error", "出现异常信息:" + e.getMessage());
			// The stack trace goes to standard error; nothing else records the failure.
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Mirrors kuaicheSearchCreate step for step but with the modify request, and returns the same
	 * "plan" shape (plan_id, code, message). Callers can parse create and modify results with the
	 * same code.
	 */
	@Override
	public JSONObject kuaicheSearchModify(String plan_info) throws Exception {
		JSONObject jResult =new JSONObject();
		try {
			JdClient client = JdUtils.jdclient();
			KuaicheZnPlanSearchModifyRequest request=new KuaicheZnPlanSearchModifyRequest();
	        request.setPlanInfo(plan_info);
			KuaicheZnPlanSearchModifyResponse response=client.execute(request);
		    String code=response.getCode();
		    if("0".equals(code)){
		    	jResult.put("code", code);
		    	ResultStatus resultStatus=response.getResultStatus();
		    	if(resultStatus!=null){
		    		JSONObject json=new JSONObject();
		    		json.put("plan_id", resultStatus.getPlanId());
		    		json.put("code", resultStatus.getCode());
		    		json.put("message", resultStatus.getMessage());
		    		jResult.put("plan", json);
		    	}
		    }else{
		    	jResult.put("code", code);
		    	jResult.put("error", response.getMsg());
		    }
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Lists keyword groups for one category id, with optional sorting and paging. An int argument
	 * of 0 or a blank sort_field is left off the request. For example, page_size 0 leaves the page
	 * size unset, while page_size 20 sets it. The test is != 0, so a negative value such as -1 is
	 * still sent; kuaichePlanListSearch instead requires > 0.
	 */
	@Override
	public JSONObject kuaicheSearchList(Long third_category_id, String sort_field, int sort_type,
			int page_size, int page_index) throws Exception {
		JSONObject jResult =new JSONObject();
		try {
			JdClient client = JdUtils.jdclient();
			KuaicheZnKeywordgroupListSearchRequest request=new KuaicheZnKeywordgroupListSearchRequest();
			request.setThirdCategoryId(third_category_id);
			// StringUtils.isNotBlank treats null, "" and whitespace-only strings alike, so none of
			// them sets a sort field.
			if(StringUtils.isNotBlank(sort_field))
				request.setSortField(sort_field);
			if(sort_type!=0)
				request.setSortType(sort_type);
			if(page_size!=0)
				request.setPageSize(page_size);
			if(page_index!=0)
				request.setPageIndex(page_index);
			KuaicheZnKeywordgroupListSearchResponse response=client.execute(request);
		    String code=response.getCode();
		    if("0".equals(code)){
		    	jResult.put("code", code);
		    	KeywordQueryVO keywordQueryVO=response.getReturnInfo();
		    	if(keywordQueryVO!=null){
		    		JSONObject json=new JSONObject();
		    		// The echoed category, sort and paging values are read back from the response,
		    		// not copied from the arguments.
		    		json.put("third_category_id", keywordQueryVO.getThirdCategoryid());
		    		json.put("sort_field", keywordQueryVO.getSortField());
		    		json.put("sort_type", keywordQueryVO.getSortType());
		    		json.put("total_number", keywordQueryVO.getTotalNumber());
		    		json.put("page_size", keywordQueryVO.getPageSize());
		    		json.put("page_index", keywordQueryVO.getPageIndex());
		    		JSONArray jsonArray=new JSONArray();
		    		List<KeywordGroup> list= keywordQueryVO.getKeywordData();
		            // Null entries are skipped, so keywordList can be shorter than the returned
		            // list. total_number is passed through and is not recounted from the entries
		            // kept.
		            for(KeywordGroup keywordGroup:list){
		            	if(keywordGroup==null)
		            		continue;
		            	JSONObject jsonObject=new JSONObject();
		            	jsonObject.put("wgroup_id", keywordGroup.getWgroupId());
		            	jsonObject.put("name", keywordGroup.getName());
		            	jsonObject.put("search_num", keywordGroup.getSearchNum());
		            	jsonObject.put("base_price", keywordGroup.getBasePrice());
		            	jsonObject.put("avg_price", keywordGroup.getAvgPrice());
		            	jsonObject.put("week_ctr", keywordGroup.getWeekCtr());
		            	jsonArray.put(jsonObject);
		            }
		    		// The array is nested inside "keywordgroup", not placed at top level.
		    		json.put("keywordList", jsonArray);
		    		jResult.put("keywordgroup", json);
		    	}
		    }else{
		    	jResult.put("code", code);
		    	jResult.put("error", response.getMsg());
		    }
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Lists the ad spaces of one page id. Unlike the plan methods, the array goes directly at top
	 * level under "spaceInfoList". Each entry carries the space's size, traffic, style, type and
	 * status as returned.
	 */
	@Override
	public JSONObject kuaicheSpaceInfoSearch(Long page_id) throws Exception {
		JSONObject jResult =new JSONObject();
		try {
			JdClient client = JdUtils.jdclient();
			KuaicheZnSpaceInfoSearchRequest request=new KuaicheZnSpaceInfoSearchRequest();
			request.setPageId(page_id);
			KuaicheZnSpaceInfoSearchResponse response=client.execute(request);
		    String code=response.getCode();
		    if("0".equals(code)){
		    	jResult.put("code", code);
		    	JSONArray jsonArray=new JSONArray();
		    	List<SpaceInfo> list=response.getSpaceInfoList();
		    	// Null entries are dropped. An empty list, or one holding only nulls, still
		    	// produces an empty "spaceInfoList" array on a "0" result.
		    	for(SpaceInfo spaceInfo:list){
		    		if(spaceInfo==null)
		    			continue;
		    		JSONObject jsonObject=new JSONObject();
		    		jsonObject.put("id", spaceInfo.getId());
		    		jsonObject.put("name", spaceInfo.getName());
		    		jsonObject.put("detail", spaceInfo.getDetail());
		    		jsonObject.put("page_id", spaceInfo.getPageId());
		    		jsonObject.put("width", spaceInfo.getWidth());
		    		jsonObject.put("height", spaceInfo.getHeight());
		    		jsonObject.put("traffic", spaceInfo.getTraffic());
		    		jsonObject.put("style", spaceInfo.getStyle());
		    		jsonObject.put("type", spaceInfo.getType());
		    		jsonObject.put("status", spaceInfo.getStatus());
		    		jsonArray.put(jsonObject);
		    	}
		    	jResult.put("spaceInfoList", jsonArray);
		    }else{
		    	jResult.put("code", code);
		    	jResult.put("error", response.getMsg());
		    }
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Lists space pages of the given type. type is always sent, including 0, since there is no
	 * omission check here.
	 */
	@Override
	public JSONObject kuaicheSpacePageSearch(int type) throws Exception {
		JSONObject jResult =new JSONObject();
		try {
			JdClient client = JdUtils.jdclient();
			KuaicheZnSpacePageByTypeSearchRequest request=new KuaicheZnSpacePageByTypeSearchRequest();
			request.setType(type);
			KuaicheZnSpacePageByTypeSearchResponse response=client.execute(request);
		    String code=response.getCode();
		    if("0".equals(code)){
		    	jResult.put("code", code);
		    	JSONArray jsonArray=new JSONArray();
		    	List<SpacePageInfo> list=response.getSpacePageInfoList();
		    	for(SpacePageInfo spacePageInfo:list){
		    		if(spacePageInfo==null)
		    			continue;
		    		JSONObject jsonObject=new JSONObject();
		    		jsonObject.put("id", spacePageInfo.getId());
		    		jsonObject.put("available", spacePageInfo.getAvailable());
		    		jsonObject.put("category_name", spacePageInfo.getCategoryName());
		    		jsonObject.put("parent_id", spacePageInfo.getParentId());
		    		jsonObject.put("url", spacePageInfo.getUrl());
		    		jsonObject.put("type", spacePageInfo.getType());
		    		jsonArray.put(jsonObject);
		    	}
		    	// The key is "spaceInfoList", the same key kuaicheSpaceInfoSearch uses, but here
		    	// the entries are page records (id, available, category_name, parent_id, url,
		    	// type). Callers must know which method produced the result to read the entries
		    	// correctly.
		    	jResult.put("spaceInfoList", jsonArray);
		    }else{
		    	jResult.put("code", code);
		    	jResult.put("error", response.getMsg());
		    }
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Fetches every material label with an empty request. Each label's id, name, buyout price and
	 * CPC price are copied without conversion into "materialLabelList".
	 */
	@Override
	public JSONObject kuaicheMaterialLabelsSearch() throws Exception {
		JSONObject jResult =new JSONObject();
		try {
			JdClient client = JdUtils.jdclient();
			KuaicheZnMaterialLabelsSearchRequest request=new KuaicheZnMaterialLabelsSearchRequest();
			KuaicheZnMaterialLabelsSearchResponse response=client.execute(request);
		    String code=response.getCode();
		    if("0".equals(code)){
		    	jResult.put("code", code);
		    	JSONArray jsonArray=new JSONArray();
		    	List<MaterialLableJO> list=response.getMaterialLabelList();
		    	for(MaterialLableJO materialLableJO:list){
		    		if(materialLableJO==null)
		    			continue;
		    		JSONObject jsonObject=new JSONObject();
		    		jsonObject.put("id", materialLableJO.getId());
		    		jsonObject.put("label_name", materialLableJO.getLabelName());
		    		jsonObject.put("buyout_price", materialLableJO.getBuyoutPrice());
		    		jsonObject.put("cpc_price", materialLableJO.getCpcPrice());
		    		jsonArray.put(jsonObject);
		    	}
		    	jResult.put("materialLabelList", jsonArray);
		    }else{
		    	jResult.put("code", code);
		    	jResult.put("error", response.getMsg());
		    }
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Looks up goods data for one SKU id string. Scalar fields are copied directly, three list
	 * fields are flattened into comma-joined strings, and similar SKUs become a JSON array, all
	 * under "josGoodsInfo".
	 */
	@Override
	public JSONObject getKuaicheGoods(String sku_id) throws Exception {
		JSONObject jResult =new JSONObject();
		try {
			JdClient client = JdUtils.jdclient();
			KuaicheGoodsGetRequest request=new KuaicheGoodsGetRequest();
	        request.setSkuId(sku_id);
			KuaicheGoodsGetResponse response=client.execute(request);
		    String code=response.getCode();
		    if("0".equals(code)){
		    	jResult.put("code", code);
		    	JosGoodsInfo josGoodsInfo=response.getResult();
		    	if(josGoodsInfo!=null){
					JSONObject json = new JSONObject();
					json.put("code", josGoodsInfo.getCode());
					json.put("wp_name", josGoodsInfo.getWpName());
					json.put("image_url", josGoodsInfo.getImageUrl());
					json.put("w_name", josGoodsInfo.getWName());
					json.put("wp_id", josGoodsInfo.getWpId());
					// Each joined string ends with a trailing comma. Class names ["A","B"] become
					// "A,B,", ids [3,7] become "3,7,", and an empty list gives "". Consumers must
					// allow for that trailing separator.
					String classnames="";
					List<String> listc=josGoodsInfo.getClassNames();
					for(int i=0;i<listc.size();i++){
						classnames+=listc.get(i)+",";
					}
					json.put("class_names", classnames);
					String classids="";
					// Integer ids are appended by string concatenation, so a null element would
					// appear as the text "null" in class_ids.
					List<Integer> listi=josGoodsInfo.getClassIds();
					for(int i=0;i<listi.size();i++){
						classids+=listi.get(i)+",";
					}
					json.put("class_ids", classids);
					String image_urls="";
					List<String> listim=josGoodsInfo.getImageUrls();
					for(int i=0;i<listim.size();i++){
						image_urls+=listim.get(i)+",";
					}
					json.put("image_urls", image_urls);
					JSONArray jsonArray=new JSONArray();
					// Only sku_id and sku_url are kept for each similar SKU; null entries are
					// skipped.
					List<JosSkuInfo> list=josGoodsInfo.getSkuSimilars();
					for(JosSkuInfo josSkuInfo:list){
			    		if(josSkuInfo==null)
			    			continue;
			    		JSONObject jsonObject=new JSONObject();
			    		jsonObject.put("sku_id", josSkuInfo.getSkuId());
			    		jsonObject.put("sku_url", josSkuInfo.getSkuUrl());
			    		jsonArray.put(jsonObject);
			    	}
					json.put("skuList", jsonArray);
					jResult.put("josGoodsInfo", json);
		    	}
		    }else{
		    	jResult.put("code", code);
		    	jResult.put("error", response.getMsg());
		    }
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	@Override
	public JSONObject kuaicheScheduleAvailableSearch(String space_id) throws Exception {
		return new JSONObject();
	}

	/**
	 * Asks for the bid rank of a plan given as JSON. plan_json is always sent. cid and kwg_id use
	 * 0 to mean omitted, and a blank plan_date is left off. cid and kwg_id are unboxed for the !=
	 * 0 test, so callers should pass 0, not null, to omit them.
	 */
	@Override
	public JSONObject getKuaicheBidRank(String plan_json,Long cid,Long kwg_id,String plan_date) throws Exception {
		JSONObject jResult =new JSONObject();
		try {
			JdClient client = JdUtils.jdclient();
			KuaicheZnBidRankGetRequest request=new KuaicheZnBidRankGetRequest();
			request.setPlanJson(plan_json);
			if(cid!=0)
				request.setCid(cid);
			if(kwg_id!=0)
				request.setKwgId(kwg_id);
			if(StringUtils.isNotBlank(plan_date))
				request.setPlanDate(plan_date);
			KuaicheZnBidRankGetResponse response=client.execute(request);
		    String code=response.getCode();
		    if("0".equals(code)){
		    	jResult.put("code", code);
		    	RankReturnJO rankReturnJO=response.getRankReturn();
		    	if(rankReturnJO!=null){
		    		JSONObject json=new JSONObject();
		    		// "response" is copied from the SDK field of the same name, next to the rank,
		    		// its description and the plan date the rank applies to.
		    		json.put("response", rankReturnJO.getResponse());
		    		json.put("rank", rankReturnJO.getRank());
		    		json.put("description", rankReturnJO.getDescription());
		    		json.put("plan_date", rankReturnJO.getPlanDate());
		    		jResult.put("rankInfo", json);
		    	}
		    }else{
		    	jResult.put("code", code);
		    	jResult.put("error", response.getMsg());
		    }
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Reads the keywords attached to one plan. Each keyword's plan id, group id, name and price go
	 * into the top-level array "keywordsInfoList", with null entries skipped.
	 */
	@Override
	public JSONObject getKuaichePlanKeywordSearch(Long plan_id) throws Exception {
		JSONObject jResult =new JSONObject();
		try {
			JdClient client = JdUtils.jdclient();
			KuaicheZnPlanSearchKeywordGetRequest request=new KuaicheZnPlanSearchKeywordGetRequest();
	        request.setPlanId(plan_id);
			KuaicheZnPlanSearchKeywordGetResponse response=client.execute(request);
		    String code=response.getCode();
		    if("0".equals(code)){
		    	jResult.put("code", code);
		    	JSONArray jsonArray=new JSONArray();
		    	List<KeywordVO> list=response.getKeywordsInfo();
		    	for(KeywordVO keywordVO:list){
		    		if(keywordVO==null)
		    			continue;
		    		JSONObject json=new JSONObject();
		    		json.put("plan_id", keywordVO.getPlanId());
		    		json.put("wgroup_id", keywordVO.getWgroupId());
		    		json.put("name", keywordVO.getName());
		    		json.put("price", keywordVO.getPrice());
		    		jsonArray.put(json);
		    	}
		    	jResult.put("keywordsInfoList", jsonArray);
		    }else{
		    	jResult.put("code", code);
		    	jResult.put("error", response.getMsg());
		    }
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Builds the fullest nested result in the class. "planDetailInfo" holds the plan's scalar
	 * fields plus "materialList" (each material with its "material_spu" array, "showDays" string
	 * and optional "material_label"), "keywordList", and the optional "space_page_vo" and
	 * "space_vo" objects.
	 */
	@Override
	public JSONObject getKuaichePlanDetail(Long plan_id) throws Exception {
		JSONObject jResult =new JSONObject();
		try {
			JdClient client = JdUtils.jdclient();
			KuaicheZnPlanDetailGetRequest request=new KuaicheZnPlanDetailGetRequest();
			request.setPlanId(plan_id);
			KuaicheZnPlanDetailGetResponse response=client.execute(request);
		    String code=response.getCode();
		    if("0".equals(code)){
		    	jResult.put("code", code);
		    	PlanDetailInfo planDetailInfo=response.getPlanDetailInfo();
		    	if(planDetailInfo!=null){
		    		JSONObject jsonObject=new JSONObject();
		    		jsonObject.put("id", planDetailInfo.getId());
		    		jsonObject.put("name", planDetailInfo.getName());
		    		jsonObject.put("space_id", planDetailInfo.getSpaceId());
		    		jsonObject.put("type", planDetailInfo.getType());
		    		jsonObject.put("budget", planDetailInfo.getBudget());
		    		jsonObject.put("total_budget", planDetailInfo.getTotalBudget());
		    		jsonObject.put("mode", planDetailInfo.getMode());
		    		jsonObject.put("status", planDetailInfo.getStatus());
		    		jsonObject.put("allow_split", planDetailInfo.getAllowSplit());
		    		jsonObject.put("schedule_start", planDetailInfo.getScheduleStart());
		    		jsonObject.put("schedule_end", planDetailInfo.getScheduleEnd());
		    		jsonObject.put("insert_time", planDetailInfo.getInsertTime());
		    		jsonObject.put("update_time", planDetailInfo.getUpdateTime());
		    		jsonObject.put("submit_time", planDetailInfo.getSubmitTime());
		    		jsonObject.put("show_day", planDetailInfo.getShowDay());
		    		jsonObject.put("show_type", planDetailInfo.getShowType());
		    		// One JSON object is built per material and added only after all its nested
		    		// parts are filled.
		    		JSONArray jsonArrayc=new JSONArray();
			    	List<CommodityInfo> listc=planDetailInfo.getMaterialList();
			    	for(CommodityInfo commodityInfo:listc){
			    		if(commodityInfo==null)
			    			continue;
			    		JSONObject json=new JSONObject();
			    		json.put("sku_id", commodityInfo.getSkuId());
			    		json.put("title", commodityInfo.getTitle());
			    		json.put("original_title", commodityInfo.getOriginalTitle());
			    		json.put("material_url", commodityInfo.getMaterialUrl());
			    		json.put("target_url", commodityInfo.getTargetUrl());
			    		json.put("price", commodityInfo.getPrice());
			    		JSONArray jsonArraycom=new JSONArray();
			    		List<CommoditySpu> listcom=commodityInfo.getMaterialSpu();
			    		// The SPU loop is nested inside the material loop, so its entries belong
			    		// to the current material only. Null SPUs are skipped.
			    		for(CommoditySpu commoditySpu:listcom){
			    			if(commoditySpu==null)
			    				continue;
			    			JSONObject jsoncom=new JSONObject();
			    			jsoncom.put("material_id", commoditySpu.getMaterialId());
			    			jsoncom.put("sku_id", commoditySpu.getSkuId());
			    			jsoncom.put("image_url", commoditySpu.getImageUrl());
			    			jsonArraycom.put(jsoncom);
			    		}
			    		json.put("material_spu", jsonArraycom);
			    		json.put("id", commodityInfo.getId());
			    		json.put("plan_id", commodityInfo.getPlanId());
			    		json.put("space_id", commodityInfo.getSpaceId());
			    		json.put("review_status", commodityInfo.getReviewStatus());
			    		json.put("review_mark", commodityInfo.getReviewMark());
			    		// Days are joined the same way as in getKuaicheGoods; [1,2,3] becomes
			    		// "1,2,3,". The key is camelCase "showDays", unlike the snake_case keys
			    		// around it.
			    		String showDays="";
						List<Integer> lists=commodityInfo.getShowDays();
						for(int i=0;i<lists.size();i++){
							showDays+=lists.get(i)+",";
						}
						json.put("showDays", showDays);
						MaterialLabelVO materialLabelVO=commodityInfo.getMaterialLabel();
						// "material_label" is present only when the SDK supplies a label, so
						// consumers must test for the key before reading it.
						if(materialLabelVO!=null){
							JSONObject jsonm=new JSONObject();
							jsonm.put("id", materialLabelVO.getId());
							jsonm.put("label_buyoutPrice", materialLabelVO.getLabelBuyoutPrice());
							jsonm.put("label_cpcPrice", materialLabelVO.getLabelCpcPrice());
							jsonm.put("label_name", materialLabelVO.getLabelName());
							json.put("material_label", jsonm);
						}
						jsonArrayc.put(json);
			    	}
			    	jsonObject.put("materialList", jsonArrayc);
			    	JSONArray jsonArrays=new JSONArray();
			    	// This lists is a separate variable from the Integer list above, which is
			    	// scoped to the material loop body.
			    	List<SelectedKeywordInfo> lists=planDetailInfo.getKeywordList();
			    	for(SelectedKeywordInfo selectedKeywordInfo:lists){
			    		if(selectedKeywordInfo==null)
			    			continue;
			    		JSONObject json=new JSONObject();
			    		json.put("id", selectedKeywordInfo.getId());
			    		json.put("plan_id", selectedKeywordInfo.getPlanId());
			    		json.put("name", selectedKeywordInfo.getName());
			    		json.put("wgroup_id", selectedKeywordInfo.getWgroupId());
			    		json.put("price", selectedKeywordInfo.getPrice());
			    		jsonArrays.put(json);
			    	}
			    	jsonObject.put("keywordList", jsonArrays);
			    	// "space_page_vo" copies the same six fields that kuaicheSpacePageSearch
			    	// produces for each page and is omitted when the plan has no page info.
			    	SpacePageInfo spacePageInfo=planDetailInfo.getSpacePageVo();
			    	if(spacePageInfo!=null){
			    		JSONObject jsonsp=new JSONObject();
			    		jsonsp.put("id", spacePageInfo.getId());
			    		jsonsp.put("available", spacePageInfo.getAvailable());
			    		jsonsp.put("category_name", spacePageInfo.getCategoryName());
			    		jsonsp.put("parent_id", spacePageInfo.getParentId());
			    		jsonsp.put("url", spacePageInfo.getUrl());
			    		jsonsp.put("type", spacePageInfo.getType());
			    		jsonObject.put("space_page_vo", jsonsp);
			    	}
			    	// "space_vo" copies the same fields as kuaicheSpaceInfoSearch except status,
			    	// and is omitted when absent.
			    	SpaceInfo spaceInfo=planDetailInfo.getSpaceVo();
			    	if(spaceInfo!=null){
			    		JSONObject jsonsi=new JSONObject();
			    		jsonsi.put("id", spaceInfo.getId());
			    		jsonsi.put("name", spaceInfo.getName());
			    		jsonsi.put("detail", spaceInfo.getDetail());
			    		jsonsi.put("page_id", spaceInfo.getPageId());
			    		jsonsi.put("width", spaceInfo.getWidth());
			    		jsonsi.put("height", spaceInfo.getHeight());
			    		jsonsi.put("traffic", spaceInfo.getTraffic());
			    		jsonsi.put("style", spaceInfo.getStyle());
			    		jsonsi.put("type", spaceInfo.getType());
			    		jsonObject.put("space_vo", jsonsi);
			    	}
			    	// The whole detail object is attached only after every nested list is built.
			    	jResult.put("planDetailInfo", jsonObject);
		    	}
		    }else{
		    	jResult.put("code", code);
		    	jResult.put("error", response.getMsg());
		    }
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Searches plans with all filters optional. Ints are sent only when > 0, so 0 and negatives
	 * are both omitted; for example, status -1 is not sent. Strings are sent only when not blank.
	 * begin and end are filtered the same way as the paging values.
	 */
	@Override
	public JSONObject kuaichePlanListSearch(String plan_name,String mode,int status,String is_query_by_status,
			int begin,int end,int page_size,int page_index) throws Exception {
		JSONObject jResult =new JSONObject();
		try {
			JdClient client = JdUtils.jdclient();
			KuaicheZnPlanListSearchRequest request=new KuaicheZnPlanListSearchRequest();
			if(StringUtils.isNotBlank(plan_name))
				request.setPlanName(plan_name);
			if(StringUtils.isNotBlank(mode))
				request.setMode(mode);
			if(status>0)
				request.setStatus(status);
			if(StringUtils.isNotBlank(is_query_by_status))
				request.setIsQueryByStatus(is_query_by_status);
			if(begin>0)
				request.setBegin(begin);
			if(end>0)
				request.setEnd(end);
			if(page_size>0)
				request.setPageSize(page_size);
			if(page_index>0)
				request.setPageIndex(page_index);
			KuaicheZnPlanListSearchResponse response=client.execute(request);
		    String code=response.getCode();
		    if("0".equals(code)){
		    	jResult.put("code", code);
		    	QueryPlanReturnInfo queryPlanReturnInfo=response.getPlanListInfo();
		    	if(queryPlanReturnInfo!=null){
		    		JSONObject jsonObject=new JSONObject();
		    		// total_number comes from the API. planList can hold fewer entries because of
		    		// paging and skipped nulls.
		    		jsonObject.put("total_number", queryPlanReturnInfo.getTotalNumber());
		    		JSONArray jsonArray=new JSONArray();
			    	List<PlanMainInfo> list=queryPlanReturnInfo.getPlanList();
			    	for(PlanMainInfo planMainInfo:list){
			    		if(planMainInfo==null)
			    			continue;
			    		JSONObject json=new JSONObject();
			    		json.put("id", planMainInfo.getId());
			    		json.put("name", planMainInfo.getName());
			    		json.put("space_id", planMainInfo.getSpaceId());
			    		json.put("type", planMainInfo.getType());
			    		json.put("budget", planMainInfo.getBudget());
			    		json.put("total_budget", planMainInfo.getTotalBudget());
			    		json.put("mode", planMainInfo.getMode());
			    		json.put("status", planMainInfo.getStatus());
			    		json.put("status_name", planMainInfo.getStatusName());
			    		json.put("allow_split", planMainInfo.getAllowSplit());
			    		json.put("schedule_start", planMainInfo.getScheduleStart());
			    		json.put("schedule_end", planMainInfo.getScheduleEnd());
			    		json.put("insert_time", planMainInfo.getInsertTime());
			    		json.put("update_time", planMainInfo.getUpdateTime());
			    		json.put("submit_time", planMainInfo.getSubmitTime());
			    		json.put("show_type", planMainInfo.getShowType());
			    		json.put("bid_status", planMainInfo.getBidStatus());
			    		// bid_status, status_name and ad_space_name appear only in list entries,
			    		// not in getKuaichePlanDetail's output.
			    		json.put("ad_space_name", planMainInfo.getAdSpaceName());
			    		jsonArray.put(json);
			    	}
					jsonObject.put("planList", jsonArray);
					jResult.put("planListInfo", jsonObject);
		    	}
		    }else{
		    	jResult.put("code", code);
		    	jResult.put("error", response.getMsg());
		    }
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Sends a keyword price update for one plan. plan_id is a primitive long, so it is always set,
	 * and keyword_price is forwarded as a string without parsing.
	 */
	@Override
	public JSONObject updateKuaichePlanSearchKeyword(long plan_id, String keyword_price) throws Exception {
		JSONObject jResult =new JSONObject();
		try {
			JdClient client = JdUtils.jdclient();
			KuaicheZnPlanSearchKeywordUpdateRequest request=new KuaicheZnPlanSearchKeywordUpdateRequest();
	        request.setPlanId(plan_id);
	        request.setKeywordPrice(keyword_price);
			KuaicheZnPlanSearchKeywordUpdateResponse response=client.execute(request);
		    String code=response.getCode();
		    if("0".equals(code)){
		    	jResult.put("code", code);
		    	ResultStatus resultStatus=response.getResultStatus();
		    	if(resultStatus!=null){
		    		JSONObject jsonObject=new JSONObject();
		    		// The result keys are spelled "result_messag" and "result_code"; the add and
		    		// delete methods use the same spellings, and callers must read these exact
		    		// names.
		    		jsonObject.put("result_messag", resultStatus.getMessage());
		    		jsonObject.put("result_code", resultStatus.getCode());
		    		jResult.put("result", jsonObject);
		    	}
		    }else{
		    	jResult.put("code", code);
		    	jResult.put("error", response.getMsg());
		    }
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Same flow and result shape as updateKuaichePlanSearchKeyword, but with the keyword add
	 * request.
	 */
	@Override
	public JSONObject addKuaichePlanSearchKeyword(long plan_id, String keyword_price) throws Exception {
		JSONObject jResult =new JSONObject();
		try {
			JdClient client = JdUtils.jdclient();
			KuaicheZnPlanSearchKeywordAddRequest request=new KuaicheZnPlanSearchKeywordAddRequest();
	        request.setPlanId(plan_id);
	        request.setKeywordPrice(keyword_price);
			KuaicheZnPlanSearchKeywordAddResponse response=client.execute(request);
		    String code=response.getCode();
		    if("0".equals(code)){
		    	jResult.put("code", code);
		    	ResultStatus resultStatus=response.getResultStatus();
		    	if(resultStatus!=null){
		    		JSONObject jsonObject=new JSONObject();
		    		jsonObject.put("result_messag", resultStatus.getMessage());
		    		jsonObject.put("result_code", resultStatus.getCode());
		    		jResult.put("result", jsonObject);
		    	}
		    }else{
		    	jResult.put("code", code);
		    	jResult.put("error", response.getMsg());
		    }
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Same flow and result shape as the add and update methods. The second argument is forwarded
	 * to setKeywordIds.
	 */
	@Override
	public JSONObject deleteKuaichePlanSearchKeyword(long plan_id, String keyword_price) throws Exception {
		JSONObject jResult =new JSONObject();
		try {
			JdClient client = JdUtils.jdclient();
			KuaicheZnPlanSearchKeywordDeleteRequest request=new KuaicheZnPlanSearchKeywordDeleteRequest();
	        request.setPlanId(plan_id);
	        request.setKeywordIds(keyword_price);
			KuaicheZnPlanSearchKeywordDeleteResponse response=client.execute(request);
		    String code=response.getCode();
		    if("0".equals(code)){
		    	jResult.put("code", code);
		    	ResultStatus resultStatus=response.getResultStatus();
		    	if(resultStatus!=null){
		    		JSONObject jsonObject=new JSONObject();
		    		jsonObject.put("result_messag", resultStatus.getMessage());
		    		jsonObject.put("result_code", resultStatus.getCode());
		    		jResult.put("result", jsonObject);
		    	}
		    }else{
		    	jResult.put("code", code);
		    	jResult.put("error", response.getMsg());
		    }
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Reads the advertiser account with an empty request. The total, available and frozen amounts
	 * are copied as the SDK returns them; no sums or checks are made between them.
	 */
	@Override
	public JSONObject getKuaicheAccount() throws Exception {
		JSONObject jResult =new JSONObject();
		try {
			JdClient client = JdUtils.jdclient();
			KuaicheAccountGetRequest request=new KuaicheAccountGetRequest();
			KuaicheAccountGetResponse response=client.execute(request);
		    String code=response.getCode();
		    if("0".equals(code)){
		    	jResult.put("code", code);
		    	AccountVO accountVO=response.getAccount();
		    	if(accountVO!=null){
		    		JSONObject jsonObject=new JSONObject();
		    		jsonObject.put("total_amount", accountVO.getTotalAmount());
		    		jsonObject.put("available_amount", accountVO.getAvailableAmount());
		    		jsonObject.put("freeze_amount", accountVO.getFreezeAmount());
		    		jResult.put("account", jsonObject);
		    	}
		    }else{
		    	jResult.put("code", code);
		    	jResult.put("error", response.getMsg());
		    }
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Pages through the account's income and expense records. in_out_type, type, page_size and
	 * page_index are set only when > 0, while check_type is always set, even when 0 or negative.
	 * For example, arguments (0, 0, 1, 0, 0) send only check_type 1.
	 */
	@Override
	public JSONObject kuaicheAccountIncomexpenseSearch(long in_out_type, long type,
			long check_type, long page_index, long page_size) throws Exception {
		JSONObject jResult =new JSONObject();
		try {
			JdClient client = JdUtils.jdclient();
			KuaicheAccountIncomexpenseSearchRequest request=new KuaicheAccountIncomexpenseSearchRequest();
	        if(in_out_type>0)
	        	request.setInOutType(in_out_type);
	        if(type>0)
	        	request.setType(type);
	        request.setCheckType(check_type);
	        if(page_size>0)
	        	request.setPageSize(page_size);
	        if(page_index>0)
	        	request.setPageIndex(page_index);
			KuaicheAccountIncomexpenseSearchResponse response=client.execute(request);
		    String code=response.getCode();
		    if("0".equals(code)){
		    	jResult.put("code", code);
		    	PageInfo pageInfo=response.getPageInfo();
		    	if(pageInfo!=null){
		    		JSONObject jsonObject=new JSONObject();
		    		// Paging values come from the response; page_total is passed through
		    		// unchanged.
		    		jsonObject.put("page_index", pageInfo.getPageIndex());
		    		jsonObject.put("page_total", pageInfo.getPageTotal());
		    		jsonObject.put("page_size", pageInfo.getPageSize());
		    		JSONArray jsonArray=new JSONArray();
			    	List<IncomeExpenseVO> list=pageInfo.getDatas();
			    	// Each record keeps its serial number, creation time, amount, direction,
			    	// remark and display date. Null records are skipped, so "datas" can be shorter
			    	// than the page size.
			    	for(IncomeExpenseVO incomeExpenseVO:list){
			    		if(incomeExpenseVO==null)
			    			continue;
			    		JSONObject json=new JSONObject();
			    		json.put("swift_number", incomeExpenseVO.getSwiftNumber());
			    		// The key is spelled "creat_time", following the SDK getter, and callers
			    		// must use that exact name.
			    		json.put("creat_time", incomeExpenseVO.getCreatTime());
			    		json.put("amount", incomeExpenseVO.getAmount());
			    		json.put("in_out_type", incomeExpenseVO.getInOutType());
			    		json.put("remark", incomeExpenseVO.getRemark());
			    		json.put("show_date", incomeExpenseVO.getShowDate());
			    		jsonArray.put(json);
			    	}
					jsonObject.put("datas", jsonArray);
					jResult.put("pageInfo", jsonObject);
		    	}
		    }else{
		    	jResult.put("code", code);
		    	jResult.put("error", response.getMsg());
		    }
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

}
