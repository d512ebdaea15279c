/*
 * Builds one JSON search document per info id for the INFO search type. getDoc walks the id
 * collection given to the constructor, calls getDocument for each id and drops the null results,
 * while getKeys returns that same collection unchanged. getDocument reads the info record and its
 * creator and last modifier through the module services, then copies title, tag, merchant, column,
 * time and state values into fields. buildMultiColumnAll then adds column paths and per-column
 * sort positions. Field names are written here as literals and must match the constants in
 * InfoSearchFields that InfoQueryBuilder queries.
 */
package net.taltevan.isone.lucene.search.info;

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
import net.taltevan.isone.modules.info.InfoUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class InfoDocumentBuilder extends AbstractDocumentBuilder {

	/**
	 * Ids to index; getKeys returns this same collection, so it can hold ids that produced no
	 * document.
	 */
	private Collection<String> ids;

	public InfoDocumentBuilder(Collection<String> ids) {
		this.ids = ids;
	}

	@Override
	public SearchType getSearchType() {
		return SearchTypes.INFO;
	}

	@Override
	public Collection<JSONObject> getDoc() throws Exception {

		List<JSONObject> docs = new ArrayList<JSONObject>();
		// getDocument returns null for blank ids, ids without the "a_" prefix and records not
		// found, so the result can be shorter than ids.
		for (String id : ids) {
			JSONObject doc = getDocument(id);
			if (doc != null) {
				docs.add(doc);
			}
		}
		return docs;
	}

	@Override
	public Collection<String> getKeys() throws Exception {
		return ids;
	}

	private JSONObject getDocument(String id) {
		System.out.println("indexing info : " + id);
		JSONObject doc = null;

		try {
			// Only ids starting with "a_" are indexed; every other id is skipped by getDoc.
			if (StringUtils.isBlank(id) || !id.startsWith("a_")) {
				return null;
			}
			JSONObject headInfo = IsoneModulesEngine.infoService.getInfo(id);
			if (headInfo == null) {
				return null;
			}
			doc = new JSONObject();
			doc.put("id", id);
			
			// The title goes into two fields: title_text, which filterByTitle searches as text,
			// and title_highlight. optString gives "" when the record has no title.
			doc.put("title_text", headInfo.optString("title"));
			doc.put("title_highlight", headInfo.optString("title"));
			
			doc.put("certifyState", InfoUtil.getCertifyState(headInfo));
			
			doc.put("keyword_text",headInfo.optString("tag"));
			
			doc.put("merchantId",  InfoUtil.getMerchantId(headInfo));
			doc.put("columnId_multiValued",InfoUtil.getColumnId(headInfo));
			
			// The creator fields, createUserId included, are written only when the user lookup
			// returns a record, so filterByCreateUserName cannot match an info whose creator is
			// not found.
			String createUserId = headInfo.optString("createUserId");			
			if (StringUtils.isNotBlank(createUserId)) {
				JSONObject jCreateUser = IsoneModulesEngine.memberService.getUser(createUserId);

				if (jCreateUser != null) {
					String createUserLoginId = jCreateUser.optString("loginId");
					String createUserRealName = jCreateUser.optString("realName");

					doc.put("createUserId", createUserId);
					if (StringUtils.isNotBlank(createUserLoginId)) {
						doc.put("createUserLoginId", createUserLoginId);
					}
					if (StringUtils.isNotBlank(createUserRealName)) {
						doc.put("createUserRealName", createUserRealName);
					}
				}
			}
			
			// Same rule as for the creator: nothing is written unless the user lookup returns a
			// record.
			String lastModifyUserId = headInfo.optString("lastModifyUserId");
			if (StringUtils.isNotBlank(lastModifyUserId)) {
				JSONObject jLastModifyUser = IsoneModulesEngine.memberService.getUser(lastModifyUserId);

				if (jLastModifyUser != null) {
					String lastModifyUserLoginId = jLastModifyUser
							.optString("loginId");
					String lastModifyUserRealName = jLastModifyUser
							.optString("realName");

					doc.put("lastModifyUserId", lastModifyUserId);
					if (StringUtils.isNotBlank(lastModifyUserLoginId)) {
						doc.put("lastModifyUserLoginId", lastModifyUserLoginId);
					}
					if (StringUtils.isNotBlank(lastModifyUserRealName)) {
						doc.put("lastModifyUserRealName",lastModifyUserRealName);
					}
				}
			}
			
			// createTime is always written (optLong gives 0 when absent), while lastModifyTime
			// below is written only when positive. Both use DateUtil.getLongDate, the same form
			// InfoQueryBuilder uses for its range bounds.
			long createTime = headInfo.optLong("createTime");
			doc.put("createTime", DateUtil.getLongDate(new java.sql.Timestamp(
					createTime)));

			long lastModifyTime = headInfo.optLong("lastModifyTime");
			if (lastModifyTime > 0) {
				doc.put("lastModifyTime", DateUtil
						.getLongDate(new java.sql.Timestamp(lastModifyTime)));
			}
			
			
			String infoOwnerMerchantId = headInfo.optString("merchantId");
			String infoOriColumnId =  headInfo.optString("columnId");
			// The certify type comes from the raw merchantId and columnId of the record, not from
			// the InfoUtil getters used above. The boolean result is stored as "Y" or "N", the
			// values filterByCanPublish matches.
			String certifyType = InfoUtil.getCertifyType(infoOwnerMerchantId,infoOriColumnId);
			boolean isCanPublish = InfoUtil.isCanPublish(id,headInfo,certifyType);
			String canPublish = null;
			if(isCanPublish){
				canPublish = "Y";
			}else{
				canPublish = "N";
			}
			doc.put("isCanPublish",canPublish);
			
			doc.put("publishState", InfoUtil.getPublishState(headInfo));
			
			buildMultiColumnAll(doc, id, headInfo);
			
			// The spellcheck field holds only the title text.
			StringBuffer spellCheck = new StringBuffer(512);
			spellCheck.append(headInfo.optString("title"));
			doc.put("spellcheck", spellCheck.toString());
			
			buildDynaAttrs(doc,headInfo);
			
		} catch (Exception e) {
			// The exception is only printed; doc may already be partly filled, and it is still
			// returned and indexed.
			e.printStackTrace();
		}
		return doc;
	}

	/**
	 * Collects the path of the primary column, then of each multi column, into jPath, and writes
	 * sort positions for each of these columns. A copy is stored as column_facetColumn before the
	 * virtual column paths are appended. The full list is then stored as column_path.
	 */
	private void buildMultiColumnAll(JSONObject doc, String infoId,
			JSONObject jInfo) throws Exception {
		JSONArray jPath = new JSONArray();
		String merchantId = InfoUtil.getMerchantId(jInfo);
		
		//得到首要栏目拼装成的path
		String columnId = InfoUtil.getColumnId(jInfo);
		// The path is built up to "rootcolumn" with "/" as separator; filterByPath builds its term
		// the same way, so both forms must stay in step.
		String path = IsoneBaseEngine.columnService.getColumnIdPath(columnId,"rootcolumn","/");
		jPath.put(path);
		JSONObject jColumn = IsoneBaseEngine.columnService.getColumn(columnId);
		// The primary column is processed first, so its sort positions win when
		// buildMultiColumnOrder skips keys that are already set.
		this.buildMultiColumnOrder(doc,jColumn,infoId, merchantId);

		ISortList cList = IsoneModulesEngine.infoService.getMultiColumnList(infoId);
		//得到所有附属栏目拼装成的path
		List<SortListObject> list = cList.getRange(0, -1);
		for(SortListObject sobj : list){
			String multiCid = sobj.getObjid();
			path = IsoneBaseEngine.columnService.getColumnIdPath(multiCid,"rootcolumn","/");
			jColumn = IsoneBaseEngine.columnService.getColumn(multiCid);
			this.buildMultiColumnOrder(doc,jColumn,infoId, merchantId);
			jPath.put(path);
		}

		// The copy is taken before buildVirtualColumn appends to jPath, so the facet field holds
		// primary and multi columns only.
		doc.put("column_facetColumn", new JSONArray(jPath.toString()));

		buildVirtualColumn(jPath,infoId);
		// column_path also holds the virtual column paths; filterByPath matches against this
		// field.
		doc.put("column_path", jPath);
		
	}
	
	/**
	 * Appends to jPath the path of each virtual column listed for the info; it writes nothing to
	 * the document itself.
	 */
	private void buildVirtualColumn(JSONArray jPath,String objId) throws Exception{
		ISortList vcList = IsoneModulesEngine.infoService.getVirtualColumnList(objId);
		//得到所有虚拟栏目拼装成的path
		List<SortListObject> list = vcList.getRange(0, -1);
		for(SortListObject sobj : list){
			String multiCid = sobj.getObjid();
			String path = IsoneBaseEngine.columnService.getColumnIdPath(multiCid,"rootcolumn","/");
			jPath.put(path);
		}
		
	}
	
	/**
	 * For each column returned by getColumnPath for this column, writes two padded positions: one
	 * under the "head_merchant" key and one under the info's merchant key. A null column is
	 * skipped.
	 */
	private void buildMultiColumnOrder(JSONObject doc,JSONObject jColumn,String objId,String merchantId) throws Exception{
		if(jColumn == null){
			return;
		}	
		String columnId = jColumn.optString("id");
		// The result of this call is not used.
		jColumn.optString("columntype");
		
		List<JSONObject> columnList = null;

		//得到文章在这个栏目的排序值
		columnList = IsoneBaseEngine.columnService.getColumnPath(columnId,"c_info_10000");

		if(columnList != null){
			for(JSONObject c : columnList){
				if(c == null){
					continue;
				}	
				String tempColumnId = c.optString("id");
				
				String headMerchant_OrderKey = InfoUtil.getSortPosKey("head_merchant",tempColumnId);
				String merchant_OrderKey = InfoUtil.getSortPosKey(merchantId,tempColumnId);
				
				JSONObject jPos = ObjectPosUtil.getAllPos(objId);
				// A key is written only while it is still blank. When the primary and a multi
				// column share a column on their paths, the position from the primary column is
				// kept.
				if(StringUtils.isBlank(doc.optString(headMerchant_OrderKey))){
					int pos = ObjectPosUtil.getObjectPos(jPos,tempColumnId,"head_merchant");
					// The position is stored as the string returned by FullIndexUtils.padInteger,
					// not as a raw int.
					doc.put(headMerchant_OrderKey, FullIndexUtils.padInteger(pos));
				}
				
				if(StringUtils.isBlank(doc.optString(merchant_OrderKey))){
					int pos = ObjectPosUtil.getObjectPos(jPos,tempColumnId,merchantId);
					doc.put(merchant_OrderKey, FullIndexUtils.padInteger(pos));
				}
			}
		}
	}
	

}
