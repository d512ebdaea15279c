/*
 * Wraps remote open-platform queries and keeps local link tables in the pigeon engine's stores.
 * Remote lookups go through OpenAPIUtils, which returns JSON text that is parsed into a JSONArray
 * or JSONObject. Most lookups throw an exception first when a required argument is blank. The
 * relevance methods link a remote category, attribute or attribute value to a local id using three
 * stored items: a flex-object entry mapping a composite key to the local id, a second entry under
 * the key plus "_info" holding the remote JSON, and a sorted list named after flag and the local
 * id that records the keys. Product, order and file links are each kept as one JSON object per
 * origin, which is read, changed and written back whole.
 */
package net.taltevan.isone.modules.openapi.impl;

import java.util.List;

import net.taltevan.isone.modules.openapi.IOpenPlatformService;
import net.taltevan.isone.modules.openapi.OpenAPIUtils;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NormalOpenPlatformService implements IOpenPlatformService {

	/**
	 * Storage engine that provides the flex-object key/value store and the sorted lists; it is set
	 * only through setPigeon and is used by every storage method without a null check.
	 */
	IPigeonEngine pigeon;

	/**
	 * Returns the platform list as a JSON array parsed from the text OpenAPIUtils returns; text
	 * that is not array JSON makes the constructor throw.
	 */
	@Override
	public JSONArray getOpenPlatform() throws Exception {
		String result = OpenAPIUtils.getIsoneOpenPlatform();
		return new JSONArray(result);
	}

	/**
	 * Lists remote categories under a parent for the platform named by flag; start and count are
	 * passed through unchanged as the paging window.
	 */
	@Override
	public JSONArray getIsoneCategories(String parentId, int start, int count, int type, String flag) throws Exception {

		if (StringUtils.isBlank(flag)) {
			throw new Exception("平台标识为空");
		}
		if (StringUtils.isBlank(parentId)) {
			// A blank parent id becomes "0" before the remote query.
			parentId = "0";
		}
		String result = OpenAPIUtils.getIsoneAttribute(start, count, parentId, type, flag);
		return new JSONArray(result);
	}

	/**
	 * Works like the overload above but also sends cid to the remote query, with the same
	 * blank-flag rejection and the same "0" default for a blank parent id.
	 */
	@Override
	public JSONArray getIsoneCategories(String cid, String parentId, int start, int count, int type, String flag)
			throws Exception {
		if (StringUtils.isBlank(flag)) {
			throw new Exception("平台标识为空");
		}
		if (StringUtils.isBlank(parentId)) {
			parentId = "0";
		}
		String result = OpenAPIUtils.getIsoneAttribute(cid, start, count, parentId, type, flag);
		return new JSONArray(result);
	}

	/**
	 * Fetches one remote category, attribute or value by id; a blank reply gives null rather than
	 * an exception, so callers such as relevanceCategory must check for null.
	 */
	@Override
	public JSONObject getIsoneAttribute(String id, int type, String flag) throws Exception {

		if (StringUtils.isBlank(id) || StringUtils.isBlank(flag)) {
			throw new Exception("参数为空");
		}
		String result = OpenAPIUtils.getIsoneSingleAttribute(id, type, flag);
		if (StringUtils.isBlank(result)) {
			return null;
		}
		return new JSONObject(result);
	}

	@Override
	public JSONObject getIsoneAttribute(String id, int type, String flag, String pid, String cid) throws Exception {
		// The required arguments grow with type: type 0 needs cid and flag, type 1 also needs pid,
		// and any other type also needs id. For example, type 1 with cid "12" and pid "" throws,
		// while id may stay blank.
		if (type == 0) {// 分类
			if (StringUtils.isBlank(cid) || StringUtils.isBlank(flag)) {
				throw new Exception("参数为空");
			}
		} else if (type == 1) {// 属性
			if (StringUtils.isBlank(cid) || StringUtils.isBlank(flag) || StringUtils.isBlank(pid)) {
				throw new Exception("参数为空");
			}
		} else {
			if (StringUtils.isBlank(cid) || StringUtils.isBlank(flag) || StringUtils.isBlank(pid)
					|| StringUtils.isBlank(id)) {
				throw new Exception("参数为空");
			}
		}
		String result = OpenAPIUtils.getIsoneSingleAttribute(id, type, flag, pid, cid);
		if (StringUtils.isBlank(result)) {
			return null;
		}
		return new JSONObject(result);
	}

	/**
	 * Links remote category cid to local id iid: fetches the remote category, stores its JSON
	 * under the key plus "_info", maps the key to iid, then records the key in iid's relevance
	 * list. Example: with cid "12", flag "tb" and a CATEGORY value of 0, the key is "12_0_tb" and
	 * the info key is "12_0_tb_info".
	 */
	@Override
	public void relevanceCategory(String cid, String iid, String flag) throws Exception {
		if (StringUtils.isBlank(cid) || StringUtils.isBlank(iid)) {
			throw new Exception("参数为空");
		}

		// The remote fetch comes first, so nothing is written locally when it throws or returns
		// nothing.
		JSONObject attribute = getIsoneAttribute(cid, OpenAPIUtils.CATEGORY, flag);
		if (attribute == null) {
			throw new Exception("获取远程分类失败");
		}
		String keyId = getRelevanceCId(OpenAPIUtils.CATEGORY + "", cid, flag);
		pigeon.getFlexObjectFactory().saveContent(getValueName(keyId), attribute.toString());
		pigeon.getFlexObjectFactory().saveContent(keyId, iid);

		// Passing true deletes every entry already in iid's relevance list before the lookup runs.
		SortListObject object = getLocalRelevanceList(flag, iid, true).getSortListObject(keyId);
		if (object != null && object.getObjid().equals(keyId)) {
			return;
		}
		// The list entry uses keyId as both its key and its object id; getLocalRelevance later
		// reads the object id to find the "_info" entry.
		object = new SortListObject();
		object.setKey(keyId);
		object.setObjid(keyId);
		getLocalRelevanceList(flag, iid, false).add(object);

	}

	/**
	 * Links remote attribute pid of category cid to local id iid. It also updates the local record
	 * stored under iid, setting singleSelection to the opposite of what OpenAPIUtils.isMulti
	 * reports for the remote attribute.
	 */
	@Override
	public void relevanceAttribute(String pid, String iid, String flag, String cid) throws Exception {
		if (StringUtils.isBlank(pid) || StringUtils.isBlank(iid)) {
			throw new Exception("参数为空");
		}
		// The id argument is empty because the attribute type checks only cid, flag and pid.
		JSONObject attribute = getIsoneAttribute("", OpenAPIUtils.ATTRIBUTE, flag, pid, cid);
		if (attribute == null) {
			throw new Exception("获取远程属性失败");
		}
		// The key joins cid, pid, type and flag with "_"; for example, cid "12", pid "7", type 1
		// and flag "tb" give "12_7_1_tb".
		String keyId = getRelevancePId(OpenAPIUtils.ATTRIBUTE + "", pid, cid, flag);

		// The content under iid must already hold object JSON; a missing or non-object value makes
		// the JSONObject constructor throw before any link is written.
		String iiAttr = pigeon.getFlexObjectFactory().getContent(iid);
		JSONObject iiAttrJSON = new JSONObject(iiAttr);
		boolean isMulti = OpenAPIUtils.isMulti(flag, attribute);
		iiAttrJSON.put("singleSelection", !isMulti);
		pigeon.getFlexObjectFactory().saveContent(iid, iiAttrJSON.toString());

		pigeon.getFlexObjectFactory().saveContent(getValueName(keyId), attribute.toString());
		pigeon.getFlexObjectFactory().saveContent(keyId, iid);

		SortListObject object = getLocalRelevanceList(flag, iid, true).getSortListObject(keyId);
		if (object != null && object.getObjid().equals(keyId)) {
			return;
		}
		object = new SortListObject();
		object.setKey(keyId);
		object.setObjid(keyId);
		getLocalRelevanceList(flag, iid, false).add(object);

	}

	/**
	 * Links remote attribute value vid, under attribute pid and category cid, to local id iid,
	 * storing the same three items as relevanceCategory.
	 */
	@Override
	public void relevanceAttributeValue(String vid, String iid, String flag, String pid, String cid) throws Exception {

		if (StringUtils.isBlank(vid) || StringUtils.isBlank(iid)) {
			throw new Exception("参数为空");
		}
		JSONObject attribute = getIsoneAttribute(vid, OpenAPIUtils.PRO_VALUE, flag, pid, cid);
		if (attribute == null) {
			throw new Exception("获取远程属性值失败");
		}
		// Example key: cid "12", pid "7", vid "33", type 2 and flag "tb" give "12_7_33_2_tb".
		String keyId = getRelevanceVId(OpenAPIUtils.PRO_VALUE + "", vid, pid, cid, flag);
		pigeon.getFlexObjectFactory().saveContent(getValueName(keyId), attribute.toString());
		pigeon.getFlexObjectFactory().saveContent(keyId, iid);

		SortListObject object = getLocalRelevanceList(flag, iid, true).getSortListObject(keyId);
		if (object != null && object.getObjid().equals(keyId)) {
			return;
		}
		object = new SortListObject();
		object.setKey(keyId);
		object.setObjid(keyId);
		getLocalRelevanceList(flag, iid, false).add(object);

	}

	/**
	 * Suffix for the entry that holds the remote JSON, kept apart from the entry under the bare
	 * key that holds the local id.
	 */
	private String getValueName(String keyId) {
		return keyId + "_info";
	}

	/**
	 * Reverse lookup from a remote id to the local record: builds the key that matches type, reads
	 * the local id stored under it, then returns the JSON stored under that local id. If an id
	 * needed for the type is blank, it returns null instead of throwing.
	 */
	@Override
	public JSONObject getRelevanceCategory(String vid, String pid, String cid, int type, String flag) throws Exception {
		String keyId = "";
		// Type 0 keys by category, type 1 by category and attribute, and any other value by
		// category, attribute and value. These keys match the ones written by the three relevance
		// methods only when their type constants have these same values.
		if (type == 0) {
			if (StringUtils.isBlank(cid)) {
				return null;
			}
			keyId = getRelevanceCId(type + "", cid, flag);

		} else if (type == 1) {
			if (StringUtils.isBlank(cid) || StringUtils.isBlank(pid)) {
				return null;
			}
			keyId = getRelevancePId(type + "", pid, cid, flag);

		} else {
			if (StringUtils.isBlank(cid) || StringUtils.isBlank(pid) || StringUtils.isBlank(vid)) {
				return null;
			}
			keyId = getRelevanceVId(type + "", vid, pid, cid, flag);

		}

		String iid = pigeon.getFlexObjectFactory().getContent(keyId);// 本地id
		// The first read yields the local id, and the second reads the local record under that id,
		// which is the same record relevanceAttribute updates.
		String localAttribute = pigeon.getFlexObjectFactory().getContent(iid);
		if (StringUtils.isNotBlank(localAttribute)) {
			return new JSONObject(localAttribute);
		}

		return null;
	}

	/**
	 * Returns the local id linked to category cid, or null for a blank cid; type becomes part of
	 * the key, so it must equal the type used when linking.
	 */
	@Override
	public String getRelevanceCId(String cid, int type, String flag) throws Exception {
		String keyId = "";
		if (StringUtils.isBlank(cid)) {
			return null;
		}
		keyId = getRelevanceCId(type + "", cid, flag);

		return pigeon.getFlexObjectFactory().getContent(keyId);
	}

	/**
	 * Returns the local id linked to attribute pid within category cid, or null if either id is
	 * blank.
	 */
	@Override
	public String getRelevancePId(String pid, String cid, int type, String flag) throws Exception {
		String keyId = "";

		if (StringUtils.isBlank(cid) || StringUtils.isBlank(pid)) {
			return null;
		}
		keyId = getRelevancePId(type + "", pid, cid, flag);

		return pigeon.getFlexObjectFactory().getContent(keyId);

	}

	/**
	 * Returns the local id linked to value vid, or null if vid, pid or cid is blank.
	 */
	@Override
	public String getRelevanceVId(String vid, String pid, String cid, int type, String flag) throws Exception {
		String keyId = "";
		if (StringUtils.isBlank(cid) || StringUtils.isBlank(pid) || StringUtils.isBlank(vid)) {
			return null;
		}
		keyId = getRelevanceVId(type + "", vid, pid, cid, flag);
		return pigeon.getFlexObjectFactory().getContent(keyId);
	}

	/**
	 * Returns the remote JSON of every key in iid's relevance list, in list order, read from each
	 * key's "_info" entry; a blank iid gives null.
	 */
	@Override
	public JSONArray getLocalRelevance(String flag, String iid) throws Exception {
		if (StringUtils.isBlank(iid)) {
			return null;
		}
		// The range 0 to -1 is the same range the reset loop uses to delete every entry.
		List<SortListObject> sortListObjects = getLocalRelevanceList(flag, iid, false).getRange(0, -1);
		JSONArray jsonArray = new JSONArray();
		for (SortListObject object : sortListObjects) {
			String keyId = object.getObjid();
			String str = pigeon.getFlexObjectFactory().getContent(getValueName(keyId));
			// A key whose "_info" entry is missing or is not object JSON makes the constructor
			// throw, which aborts the whole array.
			JSONObject jsonObject = new JSONObject(str);
			jsonArray.put(jsonObject);
		}
		return jsonArray;

	}

	/**
	 * Returns only the remote JSON of the first key in iid's relevance list, or null when iid is
	 * blank or the list is empty; the type argument is not used.
	 */
	@Override
	public JSONObject getLocalRelevance(String flag, int type, String iid) throws Exception {
		if (StringUtils.isBlank(iid)) {
			return null;
		}
		List<SortListObject> sortListObjects = getLocalRelevanceList(flag, iid, false).getRange(0, 1);
		if (sortListObjects.size() <= 0) {
			return null;
		}
		SortListObject object = sortListObjects.get(0);
		String keyId = object.getObjid();
		String str = pigeon.getFlexObjectFactory().getContent(getValueName(keyId));
		return new JSONObject(str);
	}

	/**
	 * Composite keys put the most general id first and type and flag last, so the same remote id
	 * under another type or platform gets its own key.
	 */
	private String getRelevanceCId(String type, String cid, String flag) {
		return cid + "_" + type + "_" + flag;
	}

	private String getRelevancePId(String type, String pid, String cid, String flag) {
		return cid + "_" + pid + "_" + type + "_" + flag;
	}

	private String getRelevanceVId(String type, String vid, String pid, String cid, String flag) {
		return cid + "_" + pid + "_" + vid + "_" + type + "_" + flag;
	}

	/**
	 * Opens the sorted list named flag + "_" + iid + "_relevance", for example "tb_88_relevance";
	 * when isReset is true, it deletes each entry in the full range before returning the list.
	 */
	private ISortList getLocalRelevanceList(String flag, String iid, boolean isReset) throws Exception {
		ISortList sortList = pigeon.getListFactory().getList(flag + "_" + iid + "_relevance", true);
		if (isReset) {
			List<SortListObject> sortListObjects = sortList.getRange(0, -1);
			for (SortListObject sortListObject : sortListObjects) {
				sortList.delete(sortListObject);
			}
		}
		return sortList;
	}

	/**
	 * 获取本地ProductId关联商品的Id key
	 * 
	 * @param oriProductId
	 * @param oriPlatform
	 * @return
	 */
	public String getRelevanceProductIdsKey(final String oriProductId, final String oriPlatform) {
		// Example: "P1" and "A" give "P1_A_ProductId2OtherProductId".
		return oriProductId + "_" + oriPlatform + "_ProductId2OtherProductId";
	}

	/**
	 * 获取商品ID关联表里面的关联商品ID. 根据指定的平台
	 * 
	 * @param oriProductId
	 * @param oriPlatform
	 * @param targetPlatform
	 * @param targetShopCode
	 * @return
	 * @throws Exception
	 */
	@Override
	public String getRelevanceProductId(String oriProductId, String oriPlatform, String targetPlatform,
			String targetShopCode) throws Exception {
		JSONObject jRelObject = getRelevanceProductIdObject(oriProductId, oriPlatform);
		if (jRelObject != null) {
			// Each target is stored under targetPlatform + "_" + targetShopCode; optString returns
			// an empty string, not null, when the origin exists but has no entry for that target.
			return jRelObject.optString(targetPlatform + "_" + targetShopCode);
		}
		return null;
	}

	/**
	 * 获取商品关联表
	 * 
	 * @param oriProductId
	 * @param oriPlatform
	 * @return
	 * @throws Exception
	 */
	@Override
	public JSONObject getRelevanceProductIdObject(String oriProductId, String oriPlatform) throws Exception {

		if (StringUtils.isBlank(oriProductId) || StringUtils.isBlank(oriPlatform)) {
			return null;
		}
		String id = getRelevanceProductIdsKey(oriProductId, oriPlatform);
		String s = pigeon.getFlexObjectFactory().getContent(id);
		// The literal text "null" is treated the same as a missing entry.
		if (StringUtils.isBlank(s) || s.equals("null")) {
			return null;
		}
		return new JSONObject(s);
	}

	/**
	 * Adds or replaces one target in the origin product's link object; any blank argument, shop
	 * code included, makes it return without writing. Example: origin "P1" on "A" linked to "T9"
	 * on platform "B", shop "S1", stores {"orgProductId":"P1","oriPlatform":"A","B_S1":"T9"}.
	 */
	@Override
	public void saveRelevanceProductId(String oriProductId, String oriPlatform, String targetProductId,
			String targetPlatform, String targetShopCode) throws Exception {
		if (StringUtils.isBlank(oriProductId) || StringUtils.isBlank(oriPlatform) || StringUtils.isBlank(targetProductId)
				|| StringUtils.isBlank(targetPlatform)||StringUtils.isBlank(targetShopCode)) {
			return;
		}
		String id = getRelevanceProductIdsKey(oriProductId, oriPlatform);
		JSONObject jRelObject = getRelevanceProductIdObject(oriProductId, oriPlatform);
		if (jRelObject == null) {
			jRelObject = new JSONObject();
			jRelObject.put("orgProductId", oriProductId);
			jRelObject.put("oriPlatform", oriPlatform);
		}

		jRelObject.put(targetPlatform + "_" + targetShopCode, targetProductId);

		pigeon.getFlexObjectFactory().saveContent(id, jRelObject.toString());
	}

	/**
	 * Drops one target key from the origin's link object and writes the object back;
	 * targetShopCode is not checked, so a null shop code builds the key targetPlatform + "_null".
	 */
	@Override
	public void removeRelevanceProductId(String oriProductId, String oriPlatform, String targetPlatform,
			String targetShopCode) throws Exception {
		if (StringUtils.isBlank(oriProductId) || StringUtils.isBlank(oriPlatform) || StringUtils.isBlank(targetPlatform)) {
			return;
		}
		String id = getRelevanceProductIdsKey(oriProductId, oriPlatform);
		JSONObject jRelObject = getRelevanceProductIdObject(oriProductId, oriPlatform);
		if (jRelObject == null) {
			return;
		}
		jRelObject.remove(targetPlatform + "_" + targetShopCode);
		pigeon.getFlexObjectFactory().saveContent(id, jRelObject.toString());
	}

	/**
	 * 获取本地OrderId关联订单的Id key
	 * 
	 * @param oriOrderId
	 * @param oriPlatform
	 * @return
	 */
	public String getRelevanceOrderIdsKey(final String oriOrderId, final String oriPlatform) {
		// Example: order "O5" on "A" gives "O5_A_OrderId2OtherOrderId".
		return oriOrderId + "_" + oriPlatform + "_OrderId2OtherOrderId";
	}
	
	/**
	 * Returns the single linked target order id, an empty string when the link object lacks it, or
	 * null when no link exists.
	 */
	@Override
	public String getRelevanceOrderId(String oriOrderId, String oriPlatform) throws Exception {
		JSONObject jRelObject = getRelevanceOrderIdObject(oriOrderId, oriPlatform);
		if (jRelObject != null) {
			return jRelObject.optString("targetOrderId");
		}
		return null;
	}
	
	/**
	 * Copies only the three target fields into a new object; any missing field comes back as an
	 * empty string.
	 */
	@Override
	public JSONObject getRelevanceOrderInfo(String oriOrderId, String oriPlatform) throws Exception {
		JSONObject jRelObject = getRelevanceOrderIdObject(oriOrderId, oriPlatform);
		if (jRelObject != null) {
			JSONObject result = new JSONObject();
			result.put("targetPlatform", jRelObject.optString("targetPlatform"));
			result.put("targetOrderId", jRelObject.optString("targetOrderId"));
			result.put("targetShopCode", jRelObject.optString("targetShopCode"));
			return result;
		}
		return null;
	}

	@Override
	public JSONObject getRelevanceOrderIdObject(String oriOrderId, String oriPlatform) throws Exception {

		if (StringUtils.isBlank(oriOrderId) || StringUtils.isBlank(oriPlatform)) {
			return null;
		}
		String id = getRelevanceOrderIdsKey(oriOrderId, oriPlatform);
		String s = pigeon.getFlexObjectFactory().getContent(id);
		if (StringUtils.isBlank(s) || s.equals("null")) {
			return null;
		}
		return new JSONObject(s);
	}

	/**
	 * Unlike products, an order keeps only one target: each save overwrites targetPlatform and
	 * targetOrderId. A blank targetShopCode leaves any shop code saved earlier in place.
	 */
	@Override
	public void saveRelevanceOrderId(String oriOrderId, String oriPlatform, String targetOrderId, String targetPlatform,
			String targetShopCode) throws Exception {
		if (StringUtils.isBlank(oriOrderId) || StringUtils.isBlank(oriPlatform) || StringUtils.isBlank(targetOrderId)
				|| StringUtils.isBlank(targetPlatform)) {
			return;
		}
		String id = getRelevanceOrderIdsKey(oriOrderId, oriPlatform);
		JSONObject jRelObject = getRelevanceOrderIdObject(oriOrderId, oriPlatform);
		if (jRelObject == null) {
			jRelObject = new JSONObject();
			jRelObject.put("orgOrderId", oriOrderId);
			jRelObject.put("oriPlatform", oriPlatform);
		}
		
		jRelObject.put("targetPlatform", targetPlatform);
		jRelObject.put("targetOrderId", targetOrderId);
		if(StringUtils.isNotBlank(targetShopCode)){
			jRelObject.put("targetShopCode", targetShopCode);
		}
		

		pigeon.getFlexObjectFactory().saveContent(id, jRelObject.toString());
	}
	
	// 附件
	public String getRelevanceFileKey(String oriUrl) throws Exception {
		// Hashing the URL to a 32-character hex MD5 gives a key of fixed length whatever the URL
		// length.
		String oriMd5Url = DigestUtils.md5Hex(oriUrl);
		return "OpenPlatformFileR_" + oriMd5Url;
	}
	
	/**
	 * 获取文件关联表
	 * 
	 * @param oriUrl
	 * @return
	 * @throws Exception
	 */
	@Override
	public JSONObject getRelevanceFileObject(String oriUrl) throws Exception {

		if (StringUtils.isBlank(oriUrl)) {
			return null;
		}
		String id = getRelevanceFileKey(oriUrl);
		String s = pigeon.getFlexObjectFactory().getContent(id);
		if (StringUtils.isBlank(s) || s.equals("null")) {
			return null;
		}
		return new JSONObject(s);
	}
	
	/**
	 * 获取附件关联的目标地址
	 * 
	 * @param oriUrl
	 * @param targetPlatform
	 * @param targetShopCode
	 * @return
	 * @throws Exception
	 */
	@Override
	public String getRelevanceFileUrl(String oriUrl, String targetPlatform, String targetShopCode) throws Exception {
		// Targets sit in nested objects keyed by platform and shop code. Only a null shop code
		// maps to "default", so an empty shop code gives the key platform + "_".
		if (StringUtils.isBlank(oriUrl) || StringUtils.isBlank(targetPlatform)) {
			return null;
		}
		JSONObject jRelObject = getRelevanceFileObject(oriUrl);
		if (jRelObject != null) {
			if (targetShopCode == null) {
				targetShopCode = "default";
			}
			String key = targetPlatform + "_" + targetShopCode;
			JSONObject jFile = jRelObject.optJSONObject(key);
			if (jFile != null) {
				return jFile.optString("targetUrl");
			}
		}
		return null;
	}

	/**
	 * Creates the link object with orgUrl on the first save, then adds or updates the target's
	 * slot; a blank URL, target URL or platform makes it return without writing.
	 */
	@Override
	public void saveRelevanceFileObject(String oriUrl, String targetUrl, String targetPlatform,
			String targetShopCode) throws Exception {
		if (StringUtils.isBlank(oriUrl) || StringUtils.isBlank(targetUrl) || StringUtils.isBlank(targetPlatform)) {
			return;
		}
		String id = getRelevanceFileKey(oriUrl);
		JSONObject jRelObject = getRelevanceFileObject(oriUrl);
		if (jRelObject == null) {
			jRelObject = new JSONObject();
			jRelObject.put("orgUrl", oriUrl);
		}

		setTargetFile(jRelObject, targetUrl, targetPlatform, targetShopCode);

		pigeon.getFlexObjectFactory().saveContent(id, jRelObject.toString());
	}

	/**
	 * 设置文件的关联
	 * 
	 * @param jRelObject
	 * @param targetUrl
	 * @param targetPlatform
	 * @param targetShopCode
	 * @throws Exception
	 */
	private void setTargetFile(JSONObject jRelObject, String targetUrl, String targetPlatform, String targetShopCode)
			throws Exception {
		if (jRelObject == null) {
			return;
		}
		// Mirrors the "default" rule in getRelevanceFileUrl, so a target saved without a shop code
		// is found by a lookup without one. An existing slot is updated in place and keeps its
		// other fields, such as fileId.
		if (targetShopCode == null) {
			targetShopCode = "default";
		}
		String key = targetPlatform + "_" + targetShopCode;
		JSONObject jFile = jRelObject.optJSONObject(key);
		if (jFile == null) {
			jFile = new JSONObject();
			jRelObject.put(key, jFile);
		}
		jFile.put("targetPlatform", targetPlatform);
		jFile.put("targetShopCode", targetShopCode);
		jFile.put("targetUrl", targetUrl);

	}
	
	/**
	 * Reads fileId and pigeonFileId from the local-mall "default" slot. Unlike the other getters,
	 * it returns an empty object, never null, when the URL is blank or nothing is linked; missing
	 * fields come back as empty strings.
	 */
	@Override
	public JSONObject getLocalRelevanceFileObject(String oriUrl) throws Exception {
		
		JSONObject jResult=new JSONObject();
		JSONObject jRelObject = getRelevanceFileObject(oriUrl);
		if (jRelObject != null) {
			String targetPlatform = OpenAPIUtils.PLATFORM_LocalMall;
			String targetShopCode = "default";
			String key = targetPlatform + "_" + targetShopCode;
			JSONObject jFile = jRelObject.optJSONObject(key);
			if (jFile != null) {
				jResult.put("fileId", jFile.optString("fileId"));
				jResult.put("pigeonFileId", jFile.optString("pigeonFileId"));
			}
		}
		return jResult;
	}

	/**
	 * Stores a local file link in the same per-URL object as the remote targets, under the
	 * local-mall platform with shop code "default".
	 */
	@Override
	public void saveLocalRelevanceFileObject(String oriUrl, String fileId, String pigeonFileId) throws Exception {
		if (StringUtils.isBlank(oriUrl) || StringUtils.isBlank(fileId) || StringUtils.isBlank(pigeonFileId)) {
			return;
		}
		String id = getRelevanceFileKey(oriUrl);
		JSONObject jRelObject = getRelevanceFileObject(oriUrl);
		if (jRelObject == null) {
			jRelObject = new JSONObject();
			jRelObject.put("orgUrl", oriUrl);
		}

		setLocalTargetFile(jRelObject, fileId, pigeonFileId);

		pigeon.getFlexObjectFactory().saveContent(id, jRelObject.toString());
	}

	private void setLocalTargetFile(JSONObject jRelObject, String fileId, String pigeonFileId)
			throws Exception {
		if (jRelObject == null) {
			return;
		}
		String targetPlatform = OpenAPIUtils.PLATFORM_LocalMall;
		String targetShopCode = "default";
		String key = targetPlatform + "_" + targetShopCode;
		// Reusing an existing slot keeps any targetUrl saved there by saveRelevanceFileObject for
		// the same platform and shop code.
		JSONObject jFile = jRelObject.optJSONObject(key);
		if (jFile == null) {
			jFile = new JSONObject();
			jRelObject.put(key, jFile);
		}
		jFile.put("targetPlatform", targetPlatform);
		jFile.put("targetShopCode", targetShopCode);
		jFile.put("fileId", fileId);
		jFile.put("pigeonFileId", pigeonFileId);

	}
	/**
	 * Searches remote attributes by key text; type is neither checked nor passed on, so the search
	 * ignores it.
	 */
	@Override
	public JSONArray getIsoneSearchAttribute(int start, int count, String key, int type, String flag) throws Exception {
		if (StringUtils.isBlank(key) || StringUtils.isBlank(flag)) {
			throw new Exception("参数为空");
		}
		String result = OpenAPIUtils.getIsoneSearchAttribute(start, count, key, flag);
		return new JSONArray(result);
	
	}
	/**
	 * Must be called before any storage method, because pigeon starts out null.
	 */
	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}

}
