/*
 * Builds JSON search documents for panic-buy records, one per ID supplied at construction. getDoc
 * calls getDocument for each ID. That method loads the panic buy, then its product and merchant,
 * and gives up with null when any of them is missing. It then fills plain fields and a "|"-joined
 * keyword text, and adds column paths, ordering positions and organization paths. Any exception
 * inside getDocument drops that one document rather than the whole batch. The output depends on
 * live services and on the clock when the document is built.
 */
package net.taltevan.isone.lucene.search.panicBuy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.search.AbstractDocumentBuilder;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.lucene.util.FullIndexUtils;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.common.ObjectPosUtil;
import net.taltevan.isone.modules.panicbuy.PanicBuyUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PanicBuyDocumentBuilder extends AbstractDocumentBuilder {
	
	@Override
	public SearchType getSearchType() {
		return SearchTypes.PANICBUY;
	}
	/**
	 * Held as given; getKeys returns this same collection even when some IDs produced no document.
	 */
	private Collection<String> ids;
	
	public PanicBuyDocumentBuilder(Collection<String> ids){
		this.ids = ids;
	}
	
	@Override
	public Collection<JSONObject> getDoc() throws Exception{
		List<JSONObject> docs = new ArrayList<JSONObject>();
		for(String id:ids){
			JSONObject doc = this.getDocument(id);
			// Skipped IDs make the result shorter than ids, so callers cannot pair documents to
			// keys by position.
			if(doc!=null){
				docs.add(doc);
			}
		}
		return docs;
	}

	@Override
	public Collection<String> getKeys() throws Exception {
		return ids;
	}
	/**
	 * 构造抢购索引文档
	 * @param id
	 * @return
	 */
	private JSONObject getDocument(String id) {
		JSONObject doc = null;
		try {
			if(StringUtils.isBlank(id))
				return null;
			JSONObject jPanicBuy = IsoneModulesEngine.panicBuyService.getPanicBuy(id);
			if(jPanicBuy == null)
				return null;
			// 商品
			String productId = jPanicBuy.optString("productId");
			JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
			//如果因为商品被删除而产生的索引将不在进行下一步的索引
			if(jProduct==null){
				return null;
			}
			// 商家
			String merchantId = jPanicBuy.optString("merchantId");
			JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
			//如果因为商家被删除而产生的索引将不在进行下一步的索引
			if(jMerchant==null){
				return null;
			}
			
			// Pieces are appended with "|" separators in a fixed order: id, merchant name, title,
			// product ID, product name, then the brand when one is found.
			StringBuilder keyword = new StringBuilder(512);
			
			doc = new JSONObject();
			// 抢购
			doc.put("id", id);
			keyword.append(id);
			
			doc.put("merchantId", jPanicBuy.optString("merchantId"));
			keyword.append("|").append(jMerchant.optString("name_cn"));
			
			long price = jPanicBuy.optLong("price");
			doc.put("price",  FullIndexUtils.padInteger(price));
			
			String panicbuyState = PanicBuyUtil.getPanicBuyState(jPanicBuy);
			doc.put("panicbuyState", panicbuyState);
			
			doc.put("title_text", jPanicBuy.optString("title"));
			keyword.append("|").append(jPanicBuy.optString("title"));
			
			doc.put("merchantName_text", jMerchant.optString("name_cn"));
			
			doc.put("columnId", jPanicBuy.optString("columnId"));
			
			String buytimeStr = jPanicBuy.optString("buyTime");
			// Only a value that splits into exactly two parts is used. For example, "1000-2000"
			// yields buyTimeBegin and buyTimeEnd, and a zero or negative bound is left out. A
			// non-numeric part throws, which the outer catch turns into a null document.
			String[] buytime = buytimeStr.split("-");
			if(buytime.length ==2){
				long Start = Long.parseLong(buytime[0]);
				long Last = Long.parseLong(buytime[1]);
				if(Start > 0 )
					doc.put("buyTimeBegin", DateUtil.getLongDate(Start));
				if(Last > 0 )
					doc.put("buyTimeEnd", DateUtil.getLongDate(Last));
			}	

			// 发布状态
			String publishState = jPanicBuy.optString("publishState");
			if (StringUtils.isBlank(publishState))
			{
				// A missing publishState is indexed as "0", so every document carries a value for
				// this field.
				publishState = "0";
			}
			doc.put("publishState", publishState);

			// 修改发布状态的时间
			long lastModifyPublishStateTime = jPanicBuy.optLong("lastModifyPublishStateTime");
			if (lastModifyPublishStateTime > 0)
			{
				doc.put("lastModifyPublishStateTime", DateUtil.getLongDate(lastModifyPublishStateTime));
			}

			long createTime = jPanicBuy.optLong("createTime");
			if (createTime > 0)
			{
				doc.put("createTime", DateUtil.getLongDate(createTime));
			}

			long lastModifyTime = jPanicBuy.optLong("lastModifyTime");
			if(lastModifyTime>0){
				doc.put("lastModifyTime",DateUtil.getLongDate(lastModifyTime));
			}

			JSONArray jShowState = new JSONArray() ;
			String isShowPhone = jPanicBuy.optString("isShowPhone");
			// "2" is stored as both "0" and "1", so the document matches a filter on either value.
			// Any other value is stored as a single element.
			if(StringUtils.equals("2", isShowPhone)){
				jShowState.put("0");
				jShowState.put("1");
			}else{
				jShowState.put(isShowPhone);
			}
			doc.put("isShowPhone_multiValued",jShowState);

			boolean recommend = jPanicBuy.optBoolean("recommend");
			doc.put("recommend",recommend);

			String skuId = jPanicBuy.optString("skuId");
			if(StringUtils.isNotBlank(skuId)){
				doc.put("skuId", skuId);
			}

			doc.put("productId", productId);
			keyword.append("|").append(productId);
			keyword.append("|").append(jProduct.optString("name"));
			String productColumnId = jProduct.optString("columnId");
			
			// 多栏目索引
			this.buildMultiColumn(doc, productId, productColumnId, jPanicBuy);

			//品牌ID
			String brandId = jProduct.optString("brandColumnId");
			if(StringUtils.isNotBlank(brandId)){
				doc.put("brandId", brandId);
				String brandName = "";
				// "c_brand_other" takes the product's own otherBrandName instead of a column
				// lookup. In both cases the brand field and keyword part are added only when the
				// name is non-blank.
				if(brandId.equals("c_brand_other")){
					brandName = jProduct.optString("otherBrandName");
				}else{
					JSONObject jBrand = IsoneBaseEngine.columnService.getColumn(brandId);
					if(null != jBrand){
						brandName = jBrand.optString("name");
					}
				}
				if(StringUtils.isNotBlank(brandName)){
					doc.put("brand", brandName);
					keyword.append("|").append(brandName);
				}
			}
			
			doc.put("keyword_text", keyword);
			
			// buildPos catches its own exceptions, so a failure there still yields a document
			// without position fields. A failure in buildOrganization instead discards the
			// document.
			this.buildPos(doc, jPanicBuy);
			
			this.buildOrganization(doc,jMerchant);
			
		} catch (Exception e) {
			e.printStackTrace();
			doc = null;
		}
		return doc;
	}

	/**
	 * Writes all_sequence for every panic buy. When buyTime has two parts, it also writes exactly
	 * one of expired_sequence, future_sequence or current_sequence, chosen against the current
	 * time. For example, start 1000, end 2000 and now 1500 gives current_sequence. end equal to
	 * now is not expired, and start equal to now counts as current. Positions come from
	 * ObjectPosUtil, keyed by prefix plus ID, column and merchant, and a blank result falls back
	 * to "100". The category is fixed when the document is built and does not change until the
	 * document is rebuilt.
	 */
	private void buildPos(JSONObject doc,	JSONObject jPanicBuy){
		try {
			String id = jPanicBuy.optString("id");
			String merchantId = jPanicBuy.optString("merchantId");
			String columnId = jPanicBuy.optString("columnId");
			String buyTimeStr = jPanicBuy.optString("buyTime");
			String[] buyTime = buyTimeStr.split("-");
			if(buyTime.length ==2){
				long start =Long.parseLong(buyTime[0]);
				long last = Long.parseLong(buyTime[1]);
				long currTime = System.currentTimeMillis();
				if(last < currTime){
					String objId = "expired_sequence_" + id;
					String posVal = ObjectPosUtil.getObjectKey(objId,  columnId, merchantId);
					if (StringUtils.isBlank(posVal))
						posVal = "100";
					doc.put("expired_sequence", FullIndexUtils.padInteger(posVal));
				}else if(start > currTime){
					String objId = "future_sequence_" + id;
					String posVal = ObjectPosUtil.getObjectKey(objId,  columnId, merchantId);
					if (StringUtils.isBlank(posVal))
						posVal = "100";
					doc.put("future_sequence", FullIndexUtils.padInteger(posVal));
				}else{
					String objId = "current_sequence_" + id;
					String posVal = ObjectPosUtil.getObjectKey(objId,  columnId, merchantId);
					if (StringUtils.isBlank(posVal))
						posVal = "100";
					doc.put("current_sequence", FullIndexUtils.padInteger(posVal));
				}
			}
			String objId = "all_sequence_" + id;
			String posVal = ObjectPosUtil.getObjectKey(objId,  columnId, merchantId);
			if (StringUtils.isBlank(posVal))
				posVal = "100";
			doc.put("all_sequence", FullIndexUtils.padInteger(posVal));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * 
	 * @param doc
	 * @param jMerchant
	 * @throws Exception 
	 */
	private void buildOrganization(JSONObject doc,JSONObject jMerchant) throws Exception{
		// A merchant with no columnId gets no organizationPath_multiValued field.
		String columnId = jMerchant.optString("columnId");
		if(StringUtils.isBlank(columnId))
			return;
		this.addPathField(doc, "organizationPath_multiValued", IsoneBaseEngine.columnService.getColumnIdPath(columnId, "rootcolumn", "/"));
	}
	
	
	/**
	 * 多栏目索引-特价商品\分店特价商品
	 * @param doc
	 * @param objId 商品ID
	 * @param productColumnId 商品栏目ID
	 * @param jPanicBuy 特价
	 * @throws Exception
	 */
	private void buildMultiColumn(JSONObject doc, String objId, String productColumnId, 
			JSONObject jPanicBuy) throws Exception{
		// The panic buy's own column path, rooted at "col_m_Promotional_001", is expanded into
		// ancestors by addPathField. The product column and its related columns then go into
		// jPath.
		String columnId = jPanicBuy.optString("columnId");
		// 特价商品或分店特价商品的栏目
		if(StringUtils.isNotBlank(columnId)){
			this.addPathField(doc, "path_multiValued", 
					IsoneBaseEngine.columnService.getColumnIdPath(columnId, "col_m_Promotional_001", "/"));
		}
		
		// 商品栏目
		JSONArray jPath = new JSONArray();
		columnId = productColumnId;
		String path = IsoneBaseEngine.columnService.getColumnIdPath(columnId, "rootcolumn", "/");		
		jPath.put(path);
		
		IsoneBaseEngine.columnService.getColumn(columnId);
		// 关联栏目
		ISortList cList = IsoneModulesEngine.productService.getMultiColumnList(objId);
		List<SortListObject> list = cList.getRange(0, -1);
		for(SortListObject sobj:list){
			String multiCid = sobj.getObjid();
			path = IsoneBaseEngine.columnService.getColumnIdPath(multiCid, "rootcolumn", "/");
			jPath.put(path);
		}
		// The copy is made through toString because jPath is appended to afterwards.
		// column_facetColumn therefore excludes virtual columns, while column_path includes them.
		doc.put("column_facetColumn", new JSONArray(jPath.toString()));
			
		//虚拟栏目，与实时栏目同样对待
		this.buildVirtualColumn(jPath, objId);
		doc.put("column_path", jPath);
	}
	
	/**
	 * 构造虚拟栏目
	 * @param jPath
	 * @param objId
	 * @throws Exception
	 */
	private void buildVirtualColumn(JSONArray jPath,String objId) throws Exception{
		// Appends each virtual column's root path directly into the caller's jPath array.
		ISortList vcList = IsoneModulesEngine.productService.getVirtualColumnList(objId);
		List<SortListObject> list = vcList.getRange(0, -1);
		for(SortListObject sobj:list){
			String multiCid = sobj.getObjid();
			String path = IsoneBaseEngine.columnService.getColumnIdPath(multiCid, "rootcolumn", "/");	
			jPath.put(path);
		}
	}	
	
	/**
	 * 由5位位置和11位逆序秒数(以"_"连接)构成排序键
	 * @param pos
	 * @param dateTime
	 * @return
	 * @throws Exception
	 */
	private String getOrderBy(int pos, long dateTime) throws Exception {
		// Integer division drops the milliseconds, so 1500 ms becomes 1 second.
		dateTime = dateTime/1000; //剔除毫秒数
		String key = CommonTools.getComparableString(pos, 5) + "_" + CommonTools.getRevertComparableString(dateTime, 11);
		return key;
	}
	
	/**
	 * 向JSON对象添加树形类型的Path字段
	 * @param doc
	 * @param fieldName
	 * @param path
	 * @throws JSONException
	 */
	private void addPathField(JSONObject doc,String fieldName,String path) throws JSONException{
		// Stores the full path plus every prefix that ends before a "/". For example, "a/b/c"
		// gives ["a/b/c", "a", "a/b"]. The search finds "/" at 1 and then at 3, and stops when
		// indexOf returns -1. fromIndex++ moves the next search past the slash just found, and a
		// path without "/" yields only itself.
		JSONArray jsonArray = new JSONArray();
		jsonArray.put(path);
		for (int fromIndex = 0; fromIndex >= 0;fromIndex++) {
			fromIndex = path.indexOf("/", fromIndex);
			if (fromIndex < 0) {
				break;
			}
			String subpath = path.substring(0, fromIndex);
			jsonArray.put(subpath);
		}
		doc.put(fieldName, jsonArray);		
	}	
	
}
