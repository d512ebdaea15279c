/*
 * Open-API service that lists brands one page at a time. The page of ids comes from the full-text
 * search engine, sorted on id as a string, and the matching records come from brandService. exec
 * applies no appMerchantId check, unlike the other brand services. getBrands checks the paging
 * arguments, then runs the search and loads records for the returned ids. Each record is cut down
 * to the fields chosen through getReturnColumns.
 */
package net.taltevan.isone.open.brand;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.discovery.search.client.query.SortField;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.brand.BrandSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.isone.openapi.app.tools.RequestParamsUtil;

import org.json.JSONObject;

/**
 * @Title: BrandSearch
 * @Description: 品牌搜索
 * @see net.taltevan.isone.open.brand.BrandSearch
 */
public class BrandSearch extends AbstractBrandGet implements IOpenService {
	@Override
	public JSONObject exec(JSONObject jParamInfo) throws Exception{
		String appMerchantId= jParamInfo.optString("appMerchantId");
		return getBrands(jParamInfo);
	}
	/**
	 * 获取品牌列表
	 *
	 * @param jSearchArgs
	 *
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getBrands(JSONObject jSearchArgs) throws Exception {
		JSONObject jResult = new JSONObject();

		String merchantId = jSearchArgs.optString("merchantId");//商家ID
		String fields = jSearchArgs.optString("fields");//返回字段
		String page = jSearchArgs.optString("page");//页码
		String page_size = jSearchArgs.optString("page_size");//每页记录数

		// page may range up to 1000000 here, against 1000 in the account log search. page_size
		// stays 1..100.
		if(!RequestParamsUtil.checkNumber(page, 1,1000000)){
			return MessageHelper.getMessage("101","page参数为空或者不合法");
		}
		if (!RequestParamsUtil.checkNumber(page_size, 1, 100)) {
			return MessageHelper.getMessage("102","page_size参数为空或者不合法");
		}

		int intPage = Integer.parseInt(page);//页码
		int intLimit = Integer.parseInt(page_size);//每页记录数

		if (intPage == 0) {
			intPage = 1;
		}

		if (intLimit == 0) {
			intLimit = 10;
		}

		// Zero-based offset, e.g. page 2 with page_size 50 gives start 50.
		int start = (intPage - 1) * intLimit;

		BrandSearchArgs searchArgs = new BrandSearchArgs();
		// Sorts on the id field as a string with the flag set to true, so pages follow a fixed
		// order between calls.
		searchArgs.setSortFields(new SortField[]{new SortField("id", SortField.Type.STRING, true)});
		searchArgs.setFromPath(start);
		searchArgs.setFetchCount(intLimit);

		SearchResults results = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
		// total is the search engine's total match count, not the size of this page.
		int totalCount = results.getTotal();
		List<String> ids = results.getLists();

		JSONObject jReturnColumns = getReturnColumns(fields);
		// Records come back in the order the service returns them; each is then cut down to the
		// requested columns.
		List<JSONObject> orderLists = IsoneModulesEngine.brandService.getListDataByIds(ids, false);
		List<JSONObject> recordList = new ArrayList<JSONObject>();
		for (JSONObject jBrand : orderLists) {
			recordList.add(getSmallBrand(jBrand, jReturnColumns));
		}

		jResult.put("code", "0");
		// The brand list goes under the key "orders", so callers must read it from there.
		jResult.put("orders", recordList);
		jResult.put("total", totalCount);
		return jResult;
	}

}
