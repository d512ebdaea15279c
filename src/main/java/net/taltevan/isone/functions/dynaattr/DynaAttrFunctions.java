/*
 * Static helpers that turn attribute templates, product records and SKU lists into attribute lists
 * for pages. An attribute template holds a "groups" array, and each group holds an "attrs" array.
 * The main path starts with a product id: load the product, its price, its column's template and
 * its SKUs. Then, for each inventory attribute, getAttrStandardValues keeps the values that at
 * least one visible, priced SKU uses. Other methods wrap services and add "StandardValues" and
 * "inheritedConfig" keys to the attribute objects in place. Exceptions are printed and swallowed,
 * so callers get null, an empty list or a partial list depending on the method.
 */
package net.taltevan.isone.functions.dynaattr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.dynaattr.DynaAttrUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.price.SkuUtil;
import net.taltevan.isone.modules.product.ProductUtil;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class DynaAttrFunctions {

	/**
	 * A null template gives an empty list, but an exception while converting "groups" leaves
	 * groups unset, so the caller gets null.
	 */
	public static List<JSONObject> getAttrGroups(JSONObject jTemplate) {
		List<JSONObject> groups = null;

		try {
			if (jTemplate == null) {
				return new Vector<JSONObject>();
			}

			groups = Util.toJSONObjectList(jTemplate.optJSONArray("groups"));

		} catch (Exception e) {
			e.printStackTrace();
		}

		return groups;
	}

	/**
	 * Same contract as getAttrGroups: an empty list for a null group, null if the conversion
	 * throws.
	 */
	public static List<JSONObject> getGroupAttrs(JSONObject jGroup) {
		List<JSONObject> attrs = null;

		try {
			if (jGroup == null) {
				return new Vector<JSONObject>();
			}

			attrs = Util.toJSONObjectList(jGroup.optJSONArray("attrs"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return attrs;
	}

	/**
	 * Keeps the attributes whose "important" flag is true; optBoolean reads a missing flag as
	 * false. A null group fails inside the try and returns the empty list.
	 */
	public static List<JSONObject> getImportantPropertyAttrs(JSONObject jGroup) {
		List<JSONObject> attrs = new Vector<JSONObject>();

		try {
			JSONArray attrsTemp = jGroup.getJSONArray("attrs");

			if (attrsTemp == null) {
				return attrs;
			}

			for (int i = 0; i < attrsTemp.length(); i++) {
				JSONObject attr = attrsTemp.getJSONObject(i);
				boolean isImportant = attr.optBoolean("important");

				if (isImportant) {
					attrs.add(attr);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return attrs;
	}

	/**
	 * 获取商品是否拥有库存属性
	 * 
	 * @param productId
	 * @return
	 */
	public static List<JSONObject> getInventoryPropertyAndSetPriceAttrs(String productId) {
		List<JSONObject> attrs = null;
		try {
			JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
			if (jProduct == null) {
				return new ArrayList<JSONObject>();
			}
			// A missing product gives an empty list, but an exception from the product lookup
			// leaves attrs null and returns null.
			attrs = getInventoryPropertyAndSetPriceAttrs(jProduct);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return attrs;
	}

	/**
	 * 获取商品是否拥有库存属性
	 * 
	 * @param jProduct
	 * @return
	 */
	public static List<JSONObject> getInventoryPropertyAndSetPriceAttrs(
			JSONObject jProduct) {
		// The result is the template's attributes flagged isInventoryProperty, each carrying the
		// values sold by at least one usable SKU. Every missing price, price values, template id
		// or template gives an empty list instead.
		List<JSONObject> attrs = new Vector<JSONObject>();
		try {
			if (jProduct == null) {
				return attrs;
			}
			// The product's custom values are read up front so they can be merged with the
			// template's values for each attribute.
			JSONObject productStandardValues = ProductUtil.getCustomStandardValue(jProduct);
			String priceId = jProduct.optString("priceId");
			JSONObject jPrice = IsoneModulesEngine.priceService.getPrice(priceId);
			if (jPrice == null) {
				return attrs;
			}
			JSONObject pricevalues = jPrice.optJSONObject("values");
			if (pricevalues == null) {
				return attrs;
			}
			String productId = jProduct.optString("objId");
			String columnId = jProduct.optString("columnId");
			String templateId = IsoneBaseEngine.columnService.getAttrTemplateId(columnId);
			if (templateId == null) {
				return attrs;
			}
			JSONObject jTemplate = DynaAttrUtil.getCompleteAttrTemplate(templateId);
			if (jTemplate == null) {
				return attrs;
			}
			JSONArray groups = jTemplate.getJSONArray("groups");
			List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
			JSONArray skuAttrs = new JSONArray();
			// A SKU counts only if isShow is "1". If it does not inherit the default price
			// (inheritDefault not "1"), it also needs its own price entry. Example: isShow "1",
			// inheritDefault "0" and no price value for its id means it is skipped.
			for (JSONObject sku : skus) {
				String isShow = sku.optString("isShow");
				String inheritDefault = sku.optString("inheritDefault");
				String skuId = sku.optString("id");
				if (!isShow.equals("1")) {
					continue;
				}
				if (!inheritDefault.equals("1")) {
					boolean isExistPrice = PriceUtil.isExistPriceValue(jPrice, skuId);
					if (!isExistPrice) {
						continue;
					}
				}
				JSONObject attrsValue = sku.optJSONObject("attrs");
				if (attrsValue != null) {
					skuAttrs.put(attrsValue);
				}
			}
			for (int i = 0; i < groups.length(); i++) {
				JSONObject group = (JSONObject) groups.get(i);
				String groupId = group.getString("id");
				JSONArray attrsTemp = group.getJSONArray("attrs");
				for (int j = 0; j < attrsTemp.length(); j++) {
					JSONObject attr = attrsTemp.getJSONObject(j);
					String attrId = attr.optString("id");
					boolean isInventoryProperty = attr.optBoolean("isInventoryProperty");
					if (isInventoryProperty) {
						List<JSONObject> svs = getAttrStandardValues(attrId,
								attr, skuAttrs, productStandardValues,
								productId);
						// The template's attribute object is changed in place: it gets its
						// filtered values and an empty inheritedConfig, then goes into the result.
						attr.put("StandardValues", svs);
						attr.put("inheritedConfig", new JSONObject());
						attrs.add(attr);
					}
				}
			}
			// All or nothing: if any inventory attribute ends up with a missing or empty
			// StandardValues array, the whole result becomes an empty list.
			for (JSONObject attr : attrs) {
				JSONArray newStandardValues = attr
						.optJSONArray("StandardValues");
				if (newStandardValues == null
						|| newStandardValues.length() == 0) {
					return new Vector<JSONObject>();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Clearing stops a half-built list from reaching the caller after a failure.
			attrs.clear();
		}
		return attrs;
	}

	/**
	 * 获取能售卖SKU的属性值
	 * 
	 * @param attrId
	 * @param attr
	 * @param skuAttrs
	 * @param productStandardValues
	 *            商品自定义的属性值
	 * @param productId
	 * @return
	 * @throws Exception
	 */
	private static List<JSONObject> getAttrStandardValues(String attrId,
			JSONObject attr, JSONArray skuAttrs,
			JSONObject productStandardValues, String productId)
			throws Exception {
		// Candidates are the template's "standardValues" plus the product's custom values for
		// attrId. A candidate is kept when some SKU's attribute map sets attrId to that
		// candidate's id. Each kept value gets a "pos" from standardValueService, and the list is
		// then sorted with DynaAttrUtil.listSort.
		List<JSONObject> result = new Vector<JSONObject>();
		JSONArray standardValues = attr.optJSONArray("standardValues");
		if (productStandardValues != null) {
			JSONObject attrStandardValues = productStandardValues
					.optJSONObject(attrId);
			if (attrStandardValues != null) {
				// The TreeMap walks custom values in key order, so they are appended in the same
				// order on every call.
				TreeMap<String, JSONObject> treeMap = new TreeMap<String, JSONObject>(
						attrStandardValues.getObjectMap());
				if (treeMap.size() > 0) {
					if (standardValues == null) {
						// When the template already has values, the custom values are appended to
						// the array taken from attr rather than to a copy made here.
						standardValues = new JSONArray();
					}
					Iterator<Map.Entry<String, JSONObject>> iterator = treeMap
							.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry<String, JSONObject> entry = iterator.next();
						JSONObject value = entry.getValue();
						if (value != null) {
							standardValues.put(value);
						}
					}
				}
			}
		}
		for (int i = 0; i < skuAttrs.length(); i++) {
			JSONObject attrs = skuAttrs.optJSONObject(i);
			TreeMap<String, Object> treeMap = new TreeMap<String, Object>(
					attrs.getObjectMap());
			Iterator<Map.Entry<String, Object>> iterator = treeMap
					.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, Object> entry = iterator.next();
				String key = entry.getKey();
				// SKU attribute values are cast to String. Any other type throws
				// ClassCastException, which reaches the caller's catch and clears its result.
				String value = (String) entry.getValue();
				if (key.equals(attrId)) {
					if (standardValues == null) {
						continue;
					}
					for (int j = 0; j < standardValues.length(); j++) {
						JSONObject standardValue = standardValues
								.optJSONObject(j);
						String svId = standardValue.optString("id");
						if (svId.equals(value)) {
							// The contains check removes duplicates. Example: SKUs red/S and red/M
							// both point at red, but red is added and given a pos only once.
							if (!result.contains(standardValue)) {
								int pos = IsoneBaseEngine.standardValueService
										.getPos(svId, standardValue, productId);
								standardValue.put("pos", pos);
								result.add(standardValue);
							}
							// The first candidate with a matching id wins, so a custom value that
							// reuses a template value's id is never picked.
							break;
						}
					}
				}
			}
		}
		if (result.size() > 0) {
			DynaAttrUtil.listSort(result);
		}
		return result;
	}

	/**
	 * 判断属性值是否有价格
	 * 
	 * @param attrAndStandardValue
	 * @param attrId
	 * @param standardValueId
	 * @param skus
	 * @param values
	 * @return
	 */
	private static boolean isPrice(JSONArray attrAndStandardValue,
			String attrId, String standardValueId, List<JSONObject> skus,
			JSONObject values) {
		// Returns true at the first attribute/value combination that sets attrId to
		// standardValueId, resolves through SkuUtil.getSku to a SKU, and has an entry in values
		// under that SKU's id.
		boolean isPrice = false;
		try {
			for (int i = 0; i < attrAndStandardValue.length(); i++) {
				JSONObject attrAndStandard = attrAndStandardValue
						.optJSONObject(i);
				if (attrAndStandard != null) {
					String svId = attrAndStandard.optString(attrId);
					if (svId != null && standardValueId.equals(svId)) {
						JSONObject sku = SkuUtil.getSku(skus, attrAndStandard);
						if (sku != null) {
							JSONObject attrPriceValue = values.optJSONObject(sku
											.optString("id"));
							if (attrPriceValue != null) {
								isPrice = true;
								return isPrice;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isPrice;
	}

	/**
	 * 获取属性从默认组(自定义分组)继承下来的属性值
	 * 
	 * @param groupId
	 * @param attributeId
	 * @return
	 */
	public static List<JSONObject> getInheritedStandardValues(String groupId,
			String attributeId) {
		
		// Returns null when the service throws. getAttrInGroupWithInheritedStandardValues uses
		// that null to skip an attribute.
		List<JSONObject> StandardValues = null;
		
		try {
			StandardValues = IsoneBaseEngine.standardValueService.getInheritedStandardValues(
					groupId, attributeId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return StandardValues;
	}

	/**
	 * 获取属性从默认组(自定义分组)继承下来的配置
	 * 
	 * @param groupId
	 * @param attributeId
	 * @return
	 */
	public static JSONObject getInheritedConfig(String groupId,
			String attributeId) {
		// Returns null when the service throws.
		JSONObject jConfig = null;

		try {
			jConfig = IsoneBaseEngine.standardValueService.getInheritedConfig(groupId, attributeId);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return jConfig;
	}

	/**
	 * 获取模板中指定组的属性列表
	 * 
	 * @param groupId
	 * @param jtemplate
	 * @return
	 */
	public static List getAttrInGroupWithInheritedStandardValuesEx(String groupId,JSONObject jtemplate) {	
		
		try {			
			// A null template, a missing "groups" array or a group without an id fails here and
			// returns the empty Vector at the end. The first group whose id matches is used.
			JSONArray jgroups = jtemplate.getJSONArray("groups");
			
			JSONObject jg=null;
			List result=new Vector();
			
			for(int i=0;i<jgroups.length();i++){
				JSONObject jgroup = jgroups.getJSONObject(i);
				if(jgroup.getString("id").equals(groupId)){
					jg=jgroup;
					break;
				}
			}
			
			if(jg==null)
				return result;
			
			JSONArray jattrs=jg.optJSONArray("attrs");
			if(jattrs==null || jattrs.length()==0)
				return result;
				
			// The group's attribute objects are copied into a new list as they are, with no
			// inherited values merged in.
			for(int i=0;i<jattrs.length();i++){
				JSONObject jobj=jattrs.getJSONObject(i);
				result.add(jobj);
			}
			
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return new Vector();
	}	
	
	/**
	 * 获取组的属性列表及其继承下来的属性值和配置
	 * 
	 * @param groupId
	 * @return
	 */
	public static List getAttrInGroupWithInheritedStandardValues(String groupId) {	
		List<JSONObject> Attributes = null;
		
		try {
			// If getGroupAttrs throws, the method returns null. If the loop throws, the attributes
			// already processed keep their new keys.
			Attributes = IsoneBaseEngine.dynaAttrService.getGroupAttrs(groupId);			
			for (JSONObject jObj : Attributes) {
				//获取该属性从默认组继承下来的属性值
				List<JSONObject> StandardValues = DynaAttrFunctions.getInheritedStandardValues(groupId, jObj.getString("id"));				
				//获取该属性从默认组继承下来的配置
				JSONObject inheritedConfig = DynaAttrFunctions.getInheritedConfig(groupId, jObj.getString("id"));
				// Both keys are set only when inherited values exist, so an attribute with null
				// values gets neither key, even if a config was found.
				if (StandardValues != null) {
					jObj.put("StandardValues", StandardValues);
					jObj.put("inheritedConfig", inheritedConfig);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return Attributes;
	}	

	/**
	 * 获取属性列表,属性值中合并商品自定义的属性值
	 * 
	 * @param attrs
	 * @param jProduct
	 * @return
	 */
	public static List getAttrInGroupWithInheritedStandardValuesAndCustom(JSONArray attrs,JSONObject jProduct) {
		// Each attribute is added before it is enriched. If an exception hits midway, the list
		// returned still has every attribute up to that point, and the last one may lack
		// StandardValues.
		List<JSONObject> attributes = new Vector<JSONObject>();
		try {	
			if(jProduct==null){
				return attributes;
			}
			for (int i=0; i<attrs.length(); i++) {
				JSONObject jattr = attrs.optJSONObject(i);
				attributes.add(jattr);		
				//获取该商品的待销售属性值
				JSONArray standardValues = jattr.optJSONArray("standardValues");
				if (standardValues == null) {
					standardValues = new JSONArray();
				}
				JSONArray customStandardValues = ProductUtil.getCustomStandardValues(jProduct,jattr.getString("id"));
				if(customStandardValues!=null){
					for (int j=0; j<customStandardValues.length(); j++) {
						JSONObject cusSV = customStandardValues.optJSONObject(j);
						standardValues.put(cusSV);				
					}
				}
				jattr.put("StandardValues", standardValues);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return attributes;
	}
	
	/**
	 * 获取属性值
	 * @param valueId
	 * @return
	 */
	public static JSONObject getStandardValue(String valueId) throws Exception {
		return IsoneBaseEngine.standardValueService.getValue(valueId);
	}
	
	/**
	 * 获取商品待售属性值
	 * @param jProduct
	 * @param attrId
	 * @param svId
	 * @return
	 */
	public static JSONObject getStandardValue(JSONObject jProduct, String attrId, String svId) throws Exception {
		// Unlike the single-argument overload, which looks the value up globally by id, this one
		// resolves it within the product's own values.
		return ProductUtil.getStandardValue(jProduct, attrId, svId);
	}

	/**
	 * 获取组
	 * @param groupId
	 * @return
	 */
	public static JSONObject getAttrGroup(String groupId) throws Exception {
		return IsoneBaseEngine.dynaAttrGroupService.getAttrGroup(groupId);
	}

}
