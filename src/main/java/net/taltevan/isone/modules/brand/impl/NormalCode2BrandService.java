/*
 * Keeps two brand-id lookup tables in the pigeon flex-object store: brand name to brand id, and
 * merchant plus brand code to brand id. Each save writes a JSON record under a derived key and
 * adds that key to an index sort list. Name keys share one global list, and code keys have one
 * list per merchant. Each reset removes the record and its list entry only when the stored brandId
 * equals the given one. Reads go through getObject, which returns null for an absent or blank
 * record, and setPigeon must run before any other method.
 */
package net.taltevan.isone.modules.brand.impl;

import net.taltevan.isone.modules.brand.ICode2BrandService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalCode2BrandService implements ICode2BrandService {

	/**
	 * Shared engine used for every read, write and list access; it stays null until setPigeon is
	 * called.
	 */
	IPigeonEngine pigeon;

	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}

	/**
	 * The key is "BrandName2BrandId_" followed by the 32-character lowercase MD5 hex of the exact
	 * name. Names that differ only in case or spacing therefore map to different keys.
	 */
	public String getBrandName2BrandIdKey(String brandName) throws Exception {
		String md5Key = DigestUtils.md5Hex(brandName);
		return "BrandName2BrandId_" + md5Key;
	}

	@Override
	public String getBrandIdByBrandName(String brandName) throws Exception {
		// Returns null for a blank name or a missing record, and "" when a record exists but has
		// no brandId field.
		JSONObject jObj = getBrandName2BrandIdObject(brandName);
		if (jObj == null) {
			return null;
		}
		return jObj.optString("brandId");
	}

	public JSONObject getBrandName2BrandIdObject(String brandName)
			throws Exception {
		if (StringUtils.isBlank(brandName)) {
			return null;
		}
		String id = getBrandName2BrandIdKey(brandName);
		return getObject(id);
	}

	@Override
	public void saveBrandName2BrandId(String brandId, String brandName)
			throws Exception {
		// Any blank argument makes the save a silent no-op, so nothing is written and nothing is
		// listed.
		if (StringUtils.isBlank(brandId) || StringUtils.isBlank(brandName)) {
			return;
		}
		String id = getBrandName2BrandIdKey(brandName);
		JSONObject obj = new JSONObject();
		obj.put("id", id);
		obj.put("brandId", brandId);
		obj.put("brandName", brandName);
		// Overwrites any record already stored under the same key before the key is added to the
		// global name list.
		pigeon.getFlexObjectFactory().saveContent(id, obj.toString());

		add2BrandName2BrandIdList(id);
	}

	@Override
	public void resetBrandName2BrandId(String brandId, String brandName)
			throws Exception {
		if (StringUtils.isBlank(brandId) || StringUtils.isBlank(brandName)) {
			return;
		}

		JSONObject jObject = getBrandName2BrandIdObject(brandName);
		if (jObject == null) {
			return;
		}

		String curBrandId = jObject.optString("brandId");
		// A reset carrying a brandId other than the stored one leaves the mapping untouched.
		if (curBrandId.equals(brandId)) {
			// 删除这个key
			String id = getBrandName2BrandIdKey(brandName);
			// The record is overwritten with null content before its key leaves the index list.
			pigeon.getFlexObjectFactory().saveContent(id, null);
			deleteFromBrandName2BrandIdList(id);
		}
	}

	public String getBrandCode2BrandIdKey(String merchantId, String brandCode)
			throws Exception {
		// The merchant id and code are used unhashed, e.g. merchantId "m1" and code "AB12" give
		// "m1_AB12_BrandCode2BrandId".
		return merchantId + "_" + brandCode + "_" + "BrandCode2BrandId";
	}

	@Override
	public String getBrandIdByBrandCode(String merchantId, String brandCode)
			throws Exception {
		JSONObject jObj = getBrandCode2BrandIdObject(merchantId, brandCode);
		if (jObj == null) {
			return null;
		}
		return jObj.optString("brandId");
	}

	public JSONObject getBrandCode2BrandIdObject(String merchantId,
			String brandCode) throws Exception {
		if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(brandCode)) {
			return null;
		}
		String id = getBrandCode2BrandIdKey(merchantId, brandCode);
		return getObject(id);
	}

	@Override
	public void saveBrandCode2BrandId(String merchantId, String brandId,
			String brandCode) throws Exception {
		if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(brandId)
				|| StringUtils.isBlank(brandCode)) {
			return;
		}
		String id = getBrandCode2BrandIdKey(merchantId, brandCode);
		JSONObject obj = new JSONObject();
		obj.put("id", id);
		obj.put("brandId", brandId);
		// The record stores the code but not the merchant, which appears only in the key and in
		// the list name.
		obj.put("brandCode", brandCode);
		pigeon.getFlexObjectFactory().saveContent(id, obj.toString());

		add2BrandCode2BrandIdList(merchantId, id);
	}

	@Override
	public void resetBrandCode2BrandId(String merchantId, String brandId,
			String brandCode) throws Exception {
		if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(brandId)
				|| StringUtils.isBlank(brandCode)) {
			return;
		}
		JSONObject jObject = getBrandCode2BrandIdObject(merchantId, brandCode);
		if (jObject == null) {
			return;
		}

		String curBrandId = jObject.optString("brandId");
		if (curBrandId.equals(brandId)) {
			// 删除这个key
			String id = getBrandCode2BrandIdKey(merchantId, brandCode);
			pigeon.getFlexObjectFactory().saveContent(id, null);
			deleteFromBrandCode2BrandIdList(merchantId, id);
		}
	}

	/**
	 * Objid and key are both set to the record key, so a list entry points straight back to its
	 * flex record; delete builds an identical entry to match it.
	 */
	public void add2BrandName2BrandIdList(String id) throws Exception {
		SortListObject sobj = new SortListObject();
		sobj.setObjid(id);
		sobj.setKey(id);
		ISortList list = getBrandName2BrandIdList();
		list.add(sobj);
	}

	public void deleteFromBrandName2BrandIdList(String id) throws Exception {
		SortListObject sobj = new SortListObject();
		sobj.setObjid(id);
		sobj.setKey(id);
		ISortList list = getBrandName2BrandIdList();
		list.delete(sobj);
	}

	public ISortList getBrandName2BrandIdList() throws Exception {
		return pigeon.getListFactory().getList("BrandName2BrandIdList_All",
				true);
	}

	public void add2BrandCode2BrandIdList(String merchantId, String id)
			throws Exception {
		SortListObject sobj = new SortListObject();
		sobj.setObjid(id);
		sobj.setKey(id);
		ISortList list = getBrandCode2BrandIdList(merchantId);
		list.add(sobj);
	}

	public void deleteFromBrandCode2BrandIdList(String merchantId, String id)
			throws Exception {
		SortListObject sobj = new SortListObject();
		sobj.setObjid(id);
		sobj.setKey(id);
		ISortList list = getBrandCode2BrandIdList(merchantId);
		list.delete(sobj);
	}

	public ISortList getBrandCode2BrandIdList(String merchantId)
			throws Exception {
		// Per-merchant list, e.g. "m1_BrandCode2BrandIdList_All" for merchant "m1".
		return pigeon.getListFactory().getList(
				merchantId + "_" + "BrandCode2BrandIdList_All", true);
	}

	private JSONObject getObject(String id) throws Exception {
		String s = pigeon.getFlexObjectFactory().getContent(id);
		// Blank stored content counts as absent; anything else is parsed, and content that is not
		// a JSON object makes the org.json constructor throw.
		if (StringUtils.isBlank(s)) {
			return null;
		}

		return new JSONObject(s);
	}
}
