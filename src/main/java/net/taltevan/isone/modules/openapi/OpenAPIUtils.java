/*
 * Keeps cross-platform links between products, orders and files, and pulls category and attribute
 * data from a remote open-platform service into local columns, templates and attributes. The
 * relevance methods hand their work to IsoneModulesEngine.openPlatformService. Each getIsone*
 * method reads an endpoint URL from a head_merchant system argument, builds GET query parameters
 * and passes them to request. importAttrs copies a remote category tree into local columns,
 * attribute templates, attribute groups, attributes and standard values, and records the mapping
 * from each remote ID to its local ID. It recurses over child categories when isAll is "1" and
 * reports its outcome as a message string.
 */
package net.taltevan.isone.modules.openapi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.multilang.LangTools;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class OpenAPIUtils {
	/**
	 * Platform flag values used as the flag argument to the service calls; of these, only jingdong
	 * and taobao change the result of isMulti.
	 */
	public static String PLATFORM_ISONE = "isone";
	public static String PLATFORM_TAOBAO = "taobao";
	public static String PLATFORM_PAIPAI = "paipai";
	public static String PLATFORM_JINGDONG = "jingdong";
	public static String PLATFORM_DANGDANG = "dangdang";
	public static String PLATFORM_SUNING = "suning";
	public static String PLATFORM_AMAZON = "amazon";
	public static String PLATFORM_SHOPQQ = "shopqq";
	public static String PLATFORM_BUYQQ = "buyqq";
	public static String PLATFORM_LocalMall = "localMall";

	public static String COLUMNID_SYS_OPEN = "c_argument_openplatfrom_root_01";
	/**
	 * Column under which every getIsone* method looks up its endpoint URL, keyed by argument names
	 * such as OpenBatchGet or OpenSearchGet.
	 */
	public static String COLUMNID_SYS_DefaultApp = "col_sysargument_interaction";

	/**
	 * Type codes sent as the type argument to say whether categories, attributes or attribute
	 * values are wanted; importAttrs uses all three.
	 */
	public static int CATEGORY = 0;	// 类目
	public static int ATTRIBUTE = 1;	// 属性
	public static int PRO_VALUE = 2;	// 属性值

	public static String RELATION_TYPE_PRODUCT = "product";
	public static String RELATION_TYPE_MERCHANT = "merchant";

	// 多个商家中商品的对应关系
	public static void reSetRelevanceProductId(String oriProductId, String oriPlatform, String targetProductId, String targetPlatform, String targetShopCode) throws Exception{

		// A blank shop code returns before any lookup, so no mapping is read, removed or saved.
		if(StringUtils.isBlank(targetShopCode)){
			return;
		}
		// 判断要保存的对应关系中的任意一个商品ID是否已对应
		String oldTargetProductId = IsoneModulesEngine.openPlatformService.getRelevanceProductId(oriProductId,oriPlatform,targetPlatform,targetShopCode);
		// If the source already maps to some target on this platform and shop, the link from that
		// old target back to the source is removed first, so the old target no longer points at
		// the source.
		if(StringUtils.isNotBlank(oldTargetProductId)){
			IsoneModulesEngine.openPlatformService.removeRelevanceProductId(oldTargetProductId,targetPlatform,oriPlatform,targetShopCode);
		}
		// 保存新的对应关系
		IsoneModulesEngine.openPlatformService.saveRelevanceProductId(oriProductId, oriPlatform, targetProductId, targetPlatform,targetShopCode);
		// Saved in both directions so either side can be looked up; for example source A on taobao
		// and target B on jingdong store A to B and B to A.
		IsoneModulesEngine.openPlatformService.saveRelevanceProductId(targetProductId, targetPlatform, oriProductId, oriPlatform,targetShopCode);
	}

	public static JSONObject getRelevanceProductIdObject(String oriProductId,String oriPlatform) throws Exception{
		return IsoneModulesEngine.openPlatformService.getRelevanceProductIdObject(oriProductId,oriPlatform);
	}

	// 多个商家中标准订单ID的对应关系
	public static void reSetRelevanceOrderId(String oriOrderId, String oriPlatform, String targetOrderId, String targetPlatform, String targetShopCode) throws Exception{
		// Saves both directions, as for products, but does not first clear an earlier mapping and
		// does not check the shop code.
		IsoneModulesEngine.openPlatformService.saveRelevanceOrderId(oriOrderId, oriPlatform, targetOrderId, targetPlatform,targetShopCode);
		IsoneModulesEngine.openPlatformService.saveRelevanceOrderId(targetOrderId, targetPlatform, oriOrderId, oriPlatform,targetShopCode);
	}

	public static String getRelevanceOrderId(String oriOrderId,String oriPlatform) throws Exception{
		return IsoneModulesEngine.openPlatformService.getRelevanceOrderId(oriOrderId,oriPlatform);
	}

	public static JSONObject getRelevanceOrderInfo (String oriOrderId,String oriPlatform) throws Exception{
		return IsoneModulesEngine.openPlatformService.getRelevanceOrderInfo(oriOrderId,oriPlatform);
	}

	// 多个商家中文件对象的对应关系
	public static JSONObject getRelevanceFileObject(String oriUrl) throws Exception{
		return IsoneModulesEngine.openPlatformService.getRelevanceFileObject(oriUrl);
	}
	public static String getRelevanceFileUrl(String oriUrl, String targetPlatform, String targetShopCode) throws Exception{
		return IsoneModulesEngine.openPlatformService.getRelevanceFileUrl(oriUrl,targetPlatform, targetShopCode);
	}
	public static void reSetRelevanceFileUrl(String oriUrl, String targetUrl, String targetPlatform, String targetShopCode) throws Exception{
		// Stores only the source-to-target direction, scoped by target platform and shop code.
		IsoneModulesEngine.openPlatformService.saveRelevanceFileObject(oriUrl, targetUrl, targetPlatform, targetShopCode);
	}
	public static JSONObject getLocalRelevanceFileObject(String oriUrl) throws Exception{
		return IsoneModulesEngine.openPlatformService.getLocalRelevanceFileObject(oriUrl);
	}
	public static void saveLocalRelevanceFile(String oriUrl, String fileId, String pigeonFileId) throws Exception{
		// Links a source URL to two local file identifiers, fileId and pigeonFileId.
		IsoneModulesEngine.openPlatformService.saveLocalRelevanceFileObject(oriUrl, fileId, pigeonFileId);
	}

	public static String getIsoneOpenPlatform() throws Exception{
		String url = "";
		// optString gives "" when the argument has no "value" key; the request is then sent with
		// no query parameters.
		url = SysArgumentUtil.getSysArgument("head_merchant", OpenAPIUtils.COLUMNID_SYS_DefaultApp, "OpenGetPlatform").optString("value");

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		return request(params,url);
	}

	public static String getIsoneAttribute(int start,int count, String id, int type,String flag) throws Exception{
		String url = "";
		url = SysArgumentUtil.getSysArgument("head_merchant", OpenAPIUtils.COLUMNID_SYS_DefaultApp, "OpenBatchGet").optString("value");

		// Parameters go into the query string in the order they are added: start, count, id, type,
		// flag.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		NameValuePair pair = new NameValuePair();
		pair.setName("start");
		pair.setValue(start+"");
		params.add(pair);
		NameValuePair pairA = new NameValuePair();
		pairA.setName("count");
		pairA.setValue(count+"");
		params.add(pairA);
		NameValuePair pairB = new NameValuePair();
		pairB.setName("id");
		pairB.setValue(id);
		params.add(pairB);
		NameValuePair pairC = new NameValuePair();
		pairC.setName("type");
		pairC.setValue(type+"");
		params.add(pairC);
		NameValuePair pairD = new NameValuePair();
		pairD.setName("flag");
		pairD.setValue(flag);
		params.add(pairD);

		return request(params,url);
	}

	// 以parrentid为父节点，获得该父节点的子节点信息
	public static String getIsoneAttribute(String cid,int start, int count, String id, int type, String flag) throws Exception{
		String url = "";
		url = SysArgumentUtil.getSysArgument("head_merchant", OpenAPIUtils.COLUMNID_SYS_DefaultApp, "OpenBatchGet").optString("value");

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		NameValuePair pair = new NameValuePair();
		pair.setName("start");
		pair.setValue(start+"");
		params.add(pair);
		NameValuePair pairA = new NameValuePair();
		pairA.setName("count");
		pairA.setValue(count+"");
		params.add(pairA);
		NameValuePair pairB = new NameValuePair();
		pairB.setName("id");
		pairB.setValue(id);
		params.add(pairB);
		// Same call as the overload above, with an extra cid parameter placed between id and type
		// so children of that category are returned.
		NameValuePair paircid = new NameValuePair();
		paircid.setName("cid");
		paircid.setValue(cid);
		params.add(paircid);
		NameValuePair pairC = new NameValuePair();
		pairC.setName("type");
		pairC.setValue(type+"");
		params.add(pairC);
		NameValuePair pairD = new NameValuePair();
		pairD.setName("flag");
		pairD.setValue(flag);
		params.add(pairD);

		return request(params,url);
	}

	public static String getIsoneSingleAttribute(String id, int type, String flag) throws Exception{
		String url = "";
		// Uses the OpenSingleGet endpoint to fetch one item by id, with no paging parameters.
		url = SysArgumentUtil.getSysArgument("head_merchant", OpenAPIUtils.COLUMNID_SYS_DefaultApp, "OpenSingleGet").optString("value");

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		NameValuePair pair = new NameValuePair();
		pair.setName("id");
		pair.setValue(id);
		params.add(pair);

		NameValuePair pairA = new NameValuePair();
		pairA.setName("type");
		pairA.setValue(type+"");
		params.add(pairA);

		NameValuePair pairB = new NameValuePair();
		pairB.setName("flag");
		pairB.setValue(flag);
		params.add(pairB);

		return request(params,url);
	}

	public static String getIsoneSingleAttribute(String vid, int type, String flag,String pid,String cid) throws Exception{
		String url = "";
		url = SysArgumentUtil.getSysArgument("head_merchant", OpenAPIUtils.COLUMNID_SYS_DefaultApp, "OpenSingleGet").optString("value");

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		NameValuePair pair = new NameValuePair();
		pair.setName("id");
		// The value id is sent under the name "id"; the attribute id goes out as "pId" and the
		// category as "cid".
		pair.setValue(vid);
		params.add(pair);

		NameValuePair pairA = new NameValuePair();
		pairA.setName("type");
		pairA.setValue(type+"");
		params.add(pairA);

		NameValuePair pairB = new NameValuePair();
		pairB.setName("flag");
		pairB.setValue(flag);
		params.add(pairB);

		NameValuePair pairC = new NameValuePair();
		pairC.setName("pId");
		pairC.setValue(pid);
		params.add(pairC);

		NameValuePair pairD = new NameValuePair();
		pairD.setName("cid");
		pairD.setValue(cid);
		params.add(pairD);

		return request(params,url);
	}

	public static String getIsoneSearchAttribute(int start,int count,String key,String flag)throws Exception{
		String url = "";
		// Keyword search on the OpenSearchGet endpoint; key replaces id and no type code is sent.
		url = SysArgumentUtil.getSysArgument("head_merchant", OpenAPIUtils.COLUMNID_SYS_DefaultApp, "OpenSearchGet").optString("value");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		NameValuePair pair = new NameValuePair();
		pair.setName("start");
		pair.setValue(start+"");
		params.add(pair);
		NameValuePair pairA = new NameValuePair();
		pairA.setName("count");
		pairA.setValue(count+"");
		params.add(pairA);
		NameValuePair pairB = new NameValuePair();
		pairB.setName("key");
		pairB.setValue(key);
		params.add(pairB);
		NameValuePair pairD = new NameValuePair();
		pairD.setName("flag");
		pairD.setValue(flag);
		params.add(pairD);

		return request(params,url);
	}

	private static String request(List<NameValuePair> params,String url) throws IOException{
		// A new HttpClient and GET method are built on each call, and the parameters are sent as a
		// URL query string.
		GetMethod post = new GetMethod(url);
		// The empty array only fixes the element type for toArray, which then allocates an array
		// of the list's size.
		NameValuePair[] a = new NameValuePair[0];
		post.setRequestHeader("CONTENT-TYPE", "application/x-www-form-urlencoded;character=utf-8");
		post.setQueryString(params.toArray(a));
		HttpClient client = new HttpClient();
		// Connect timeout is 5000 ms, or 5 seconds; the read timeout is 60 * 60 * 1000 = 3,600,000
		// ms, or one hour.
		client.getHttpConnectionManager().getParams().setConnectionTimeout(5000);
		client.getHttpConnectionManager().getParams().setSoTimeout(60 * 60 * 1000);
		try {
			// The status code from executeMethod is not checked, so the response body is returned
			// whatever the HTTP status.
			client.executeMethod(post);
			return post.getResponseBodyAsString();
		} finally {
			// Runs on success and on exception, so the connection is always released back to the
			// connection manager.
			post.releaseConnection();
		}
	}

	// 判断属性值是否可多选
	public static boolean isMulti(String flag, JSONObject jAttr) {
		// flag must not be null. For jingdong, optInt gives 0 when input_type is missing, so only
		// an explicit 2 counts as multi-select.
		if (flag.equals(PLATFORM_JINGDONG)) {
			if (jAttr.optInt("input_type") == 2) {
				return true;
			}
		} else if (flag.equals(PLATFORM_TAOBAO)) {
			// For taobao the "multi" field decides, and it is false when absent; any other
			// platform gets false.
			return jAttr.optBoolean("multi");
		}
		return false;
	}

	// 导入属性
	public static String importAttrs(HttpServletRequest request , String flag, String userId, String scid, String cid, String isAll, String columnId, String merchantId, JSONObject jLog) throws Exception{
		// All work below is inside try, so failures come back as a message string; getPlatformName
		// runs before the try, so its exceptions propagate to the caller.
		StringBuilder resultBuf = new StringBuilder();
		String flagName = OpenAPIUtils.getPlatformName(flag);

		try{
		String lang = LangTools.getCurLang(request);
		// 获得指定分类信息
		JSONObject categoryInfo = IsoneModulesEngine.openPlatformService.getIsoneAttribute(cid, OpenAPIUtils.CATEGORY, flag);
		if (categoryInfo == null) {
			resultBuf.append("导入" + flagName + "分类出错，错误信息：cid=" + cid + "，该分类不存在");
			return resultBuf.toString();
		}
		// is_parent picks the branch: parent categories create a column and recurse, leaf
		// categories import attributes.
		boolean isParent = categoryInfo.optBoolean("is_parent");
		String newCid = categoryInfo.optString("cid");
		String cname = categoryInfo.optString("name");		// 分类名称
		// Stays "" unless isAll is "1" and the category is a leaf, which is why the group is added
		// to a template only in that case.
		String templateId = "";	//  属性模板的ID

		// 导入模板和栏目
		if (isAll.equals("1")) {
			// The new column is created under scid, and each child later uses this new column as
			// its own scid, so the local column tree follows the remote category tree.
			String newColumnId = addShopCategory(flag, lang, merchantId,userId,scid,categoryInfo);

			if(isParent){
				// 获得其子类目列表（获取的分类类型为分类）
				// 递归导入每一个子分类，再开其子分类
				JSONArray categoryInfoes = IsoneModulesEngine.openPlatformService.getIsoneCategories(newCid, 0, -1, CATEGORY, flag);
				for (int j = 0; j < categoryInfoes.length(); j++) {
					JSONObject jsonObject = categoryInfoes.getJSONObject(j);
					String childCid = jsonObject.optString("cid");
					// Each child's message goes into jLog with a "</br>" suffix and jLog is
					// replaced by the saved log; a child failure is caught inside its own call, so
					// the loop goes on to its siblings.
					String msg = importAttrs(request, flag, userId, newColumnId, childCid, isAll, columnId, merchantId, jLog);
					jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, msg + "</br>");
				}
			}else{
				//属性模板名称
				String templateName = IsoneBaseEngine.columnService.getColumnNamePathWithoutFirst(newColumnId,"c_10000", "_");
				// The column path from c_10000, minus its first part and joined with "_", gets a
				// platform prefix; path "A_B" on a platform named X gives "[X]A_B".
				templateName = "[" + flagName + "]" + templateName;

				// 重新添加模板
				templateId = addShopTemplate(flag,templateName,newCid);

				// 关联分类到模板
				setAttrTemplateIdToColumn(newColumnId,templateId);
			}
		}

		// 以指定分类获得子节点信息（获取的分类类型为属性）
		if(!isParent){
				// Runs for leaf categories even when isAll is not "1"; it queries with the
				// original cid rather than newCid.
				JSONArray isoneAttr = IsoneModulesEngine.openPlatformService.getIsoneCategories(cid, 0, -1, ATTRIBUTE, flag);
				if (isoneAttr == null) {
					resultBuf.append("导入" + flagName + "分类出错，错误信息为：分类id为：" + cid + "，分类名称为：" + cname + "，该分类下的属性不存在");
					return resultBuf.toString();
				}
				JSONObject isoneAttrValue = new JSONObject();	// 属性对应的属性值
				for (int i = 0; i < isoneAttr.length(); i++) {
					JSONObject singleAttr = isoneAttr.getJSONObject(i);
					String pid = singleAttr.optString("pid");
					// 获得属性对应的属性值，（属性的id和所属分类的id）
					JSONArray singleAttrValue = IsoneModulesEngine.openPlatformService.getIsoneCategories(cid, pid, 0, -1, PRO_VALUE, flag);
					if (singleAttrValue != null) {
						// Values are keyed by remote pid; attributes that return null get no
						// entry, so the value loop below skips them.
						isoneAttrValue.put(pid, singleAttrValue);
					}
				}


				int pos = 100;
				String groupName = cname;
				JSONObject jattrGroup = new JSONObject();
				jattrGroup.put("name", groupName);
				jattrGroup.put("pos", String.valueOf(pos));
				IsoneBaseEngine.dynaAttrGroupService.newAttrGroup(jattrGroup);
				// newAttrGroup must put "id" into jattrGroup.

				String groupsId = jattrGroup.optString("id");
				if (isAll.equals("1")) {
					IsoneBaseEngine.attrTemplateService.addAttrGroupToTemplate(templateId,groupsId,pos);
				}

				JSONObject addAttrJSON = new JSONObject();
				addAttrJSON.put("groupId", groupsId);
				addAttrJSON.put("columnId", columnId);
				addAttrJSON.put("merchantId", merchantId);

				JSONArray attrsA = new JSONArray();
				// Maps each remote pid to its new local attribute id so the second loop can find
				// the attribute for a pid.
				JSONObject attrIds = new JSONObject();	// 第三方属性ID对应本地属性ID

				// 导入属性相关信息
				for (int k = 0; k < isoneAttr.length(); k++) {
					JSONObject jAttr = isoneAttr.getJSONObject(k);
					String pid = jAttr.optString("pid");
					boolean is_sale_prop = jAttr.optBoolean("is_sale_prop");//是否销售属性
					JSONObject newAttrJSON = new JSONObject();
					boolean must = jAttr.optBoolean("must");
					newAttrJSON.put("userVisible", true);
					newAttrJSON.put("canBeEdit", true);
					newAttrJSON.put("userOperation","chooseorinput");
					newAttrJSON.put("visible", true);
					newAttrJSON.put("isSameStyleProperty", false);
					// Remote sale properties become inventory properties, and nullable is the
					// inverse of "must".
					newAttrJSON.put("isInventoryProperty",is_sale_prop);
					newAttrJSON.put("important", false);
					newAttrJSON.put("multiLine", false);
					newAttrJSON.put("name", jAttr.optString("name"));
					newAttrJSON.put("nullable", !must);
					newAttrJSON.put("type", "attrtype_text");
					// Positions start at 100 in remote order, so the third attribute gets "102".
					newAttrJSON.put("pos", String.valueOf(100 + k));
					String attrId = newAttrJSON.optString("id");
					if (StringUtils.isBlank(attrId)){
						// addAttr returns the new local id, which is then used both for the group
						// link and for the remote-to-local mapping.
						attrId = IsoneBaseEngine.dynaAttrService.addAttr(newAttrJSON);
					}

					IsoneBaseEngine.dynaAttrService.addOrUpdateAttrToGroup(groupsId, newAttrJSON);

					attrIds.put(pid,attrId);

					attrsA.put(newAttrJSON);
					// Records the pid-to-local-attribute link, scoped by platform and category id.
					IsoneModulesEngine.openPlatformService.relevanceAttribute(pid,attrId,flag,cid);
				}

				// 导入属性对应的属性值(导入标准化值)
				for (int l = 0; l < isoneAttr.length(); l++) {
					// This loop runs only after every attribute has been created, so attrIds
					// already holds a local id for each pid.
					JSONObject jconfig = new JSONObject();
					// A multi-select remote attribute becomes a config with singleSelection false;
					// for example a taobao attribute with multi true allows several values.
					boolean isMulti = isMulti(flag, isoneAttr.optJSONObject(l));
					String pid = isoneAttr.optJSONObject(l).optString("pid");
					String singleSelection = String.valueOf(!isMulti);
					String curLang = LangTools.getCurLang(request);
					// The label is the category (group) name, not the attribute name. With
					// language "en" only name_en is set, with null only name is set, and with ""
					// both name_ and name are set.
					if(curLang!=null){
						jconfig.put("name_" + curLang, groupName);
					}
					if(StringUtils.isBlank(curLang)){
						jconfig.put("name", groupName);
					}
					jconfig.put("singleSelection", !isMulti);
					jconfig.put("otherSelection",false);
					String attrId = attrIds.optString(pid);
					IsoneBaseEngine.standardValueService.saveStandardValueConfig(groupsId, attrId, jconfig);
					// The config id is read back from jconfig after saveStandardValueConfig, so
					// the save has to fill in "id".
					String configId = jconfig.optString("id");

					/**value info*/
					JSONArray attrvalueJSON = isoneAttrValue.optJSONArray(pid);
					// The null check in the loop condition covers attributes that had no values
					// fetched.
					for(int m = 0; attrvalueJSON != null && m < attrvalueJSON.length(); m++){
						String vid = attrvalueJSON.getJSONObject(m).optString("vid");
						JSONObject valueInfo = attrvalueJSON.optJSONObject(m);
						JSONObject jvaluesObj = new JSONObject();
						JSONArray jaObj = new JSONArray();
						JSONObject valueVS = new JSONObject();
						valueVS.put("name", valueInfo.optString("name"));
						valueVS.put("value", valueInfo.optString("name"));
						// Values keep their remote order, starting at position 100, so the second
						// value gets "101".
						valueVS.put("pos", String.valueOf(100+m));
						jaObj.put(valueVS);
						jvaluesObj.put("values", jaObj);
						// The array holds only the single entry built just above, which has no id,
						// so it is added as a new standard value and the id it receives is linked
						// to the remote vid.
						JSONArray jvalues = jvaluesObj.getJSONArray("values");//新增选项
						for (int i = 0; i < jvalues.length(); i++) {
							JSONObject jobj = (JSONObject) jvalues.get(i);
							String id = jobj.optString("id");
							if(StringUtils.isBlank(id)){
								IsoneBaseEngine.standardValueService.addStandardValue(configId, jobj);
								String standardValueId = jobj.optString("id");
								IsoneModulesEngine.openPlatformService.relevanceAttributeValue(vid, standardValueId, flag, pid, cid);
							}else{
								IsoneBaseEngine.standardValueService.updateStandardValue(configId, jobj);
							}
						}
						ISortList slValues =IsoneBaseEngine.standardValueService.getStandardValues(configId);
						JSONArray jallValues = new JSONArray();
						List lstValues=slValues.getRange(0, (int)slValues.getSize());
						for(int i=0;i<lstValues.size();i++){
							SortListObject sobj=(SortListObject)lstValues.get(i);
							JSONObject jvalue=IsoneBaseEngine.standardValueService.getValue(sobj.getObjid());
							jallValues.put(jvalue);
						}
					}
				}
			}

			// Both branches give the same success text, naming the category.
			if (isAll.equals("1")) {
				resultBuf.append("导入" + flagName + "分类信息：【" + cname + "】导入成功");
			} else {
				resultBuf.append("导入" + flagName + "分类信息：【" + cname + "】导入成功");
			}
			return resultBuf.toString();
		}catch (Exception ex){
			// Any exception in the import, including ones from service calls, ends this call with
			// the error text instead of throwing.
			resultBuf.append("导入" + flagName + "分类出错，错误信息为：" + ex.getMessage());
			return resultBuf.toString();
		}
	}

	// 导入栏目信息
	private static String addShopCategory(String flag, String lang,String merchantId,String userId,String scid,JSONObject columnJSON) throws Exception{
		System.out.println(columnJSON);
		String columnName = columnJSON.optString("name");
		String forCid = columnJSON.optString("cid");

		// The parent column scid serves as a template; DynaAttrs, realUrl and previewUrl are
		// removed so the new column does not inherit them.
		JSONObject newColumn = IsoneBaseEngine.columnService.getColumn(scid);
		newColumn.remove("DynaAttrs");
		String newId = IsoneBaseEngine.columnService.getNewColumnId();
		newColumn.put("id", newId);
		newColumn.put("parentId", scid);
		// Language "en" sets name and name_en; a null, empty or "cn" language sets name and title.
		if(lang!=null&&!lang.equals("")&&!lang.equals("cn")){
			newColumn.put("name", columnName);
			newColumn.put("name_" + lang, columnName);
		}else{
			newColumn.put("name", columnName);
			newColumn.put("title", columnName);
		}

		newColumn.put("merchantId",merchantId);
		newColumn.put("creator", userId);
		newColumn.put("createTime", System.currentTimeMillis());
		newColumn.put("isBlankLink","1");
		newColumn.put("isShow", "1");
		newColumn.remove("realUrl");
		newColumn.remove("previewUrl");
		// 判断要导入的栏目是否已存在
		String oldColumnId = IsoneBaseEngine.columnService.getColumnByThirdCid(flag,forCid);
		// A column already imported for the same platform and remote cid is deleted first, so
		// re-importing replaces it instead of adding a duplicate.
		if(StringUtils.isNotBlank(oldColumnId)){
			IsoneBaseEngine.columnService.deleteColumn(oldColumnId);
		}
		// 重新添加栏目
		IsoneBaseEngine.columnService.addToColumn(scid,newColumn);
		// 保存目标栏目ID与第三方类目ID的关系
		IsoneBaseEngine.columnService.saveColumnByThirdCid(flag,forCid,newId);
		// 创建类目关联
		IsoneModulesEngine.openPlatformService.relevanceCategory(forCid, newId, flag);

		// Callers use this id as the parent for child categories and as the column that receives
		// the attribute template.
		return newId;
	}

	// 添加属性模板
	private static String addShopTemplate(String flag,String templateName,String pCid) throws Exception{

		//删除该类目下已有的属性模板
		String oldTemplateId = IsoneBaseEngine.attrTemplateService.getTemplateIdByThird(flag,pCid);
		// Any earlier template for this platform and category is removed from the col_DynaAttrMgt
		// template list by matching its object id.
		if(StringUtils.isNotBlank(oldTemplateId)){
			ISortList sortlist = IsoneBaseEngine.attrTemplateService.getAttrTemplateList("col_DynaAttrMgt");
			List<SortListObject> slTemplate=sortlist.getRange(0, -1);
			for(SortListObject sloTemplate:slTemplate){
				if(sloTemplate.getObjid().equals(oldTemplateId)){
					sortlist.delete(sloTemplate);
				}
			}
		}

		JSONObject jtemplate = new JSONObject();
		jtemplate.put("name", templateName);
		// The new template is registered with the platform flag and remote category id, and its id
		// is returned.
		return IsoneBaseEngine.attrTemplateService.getAddTemplateId(flag,null,"col_DynaAttrMgt",jtemplate,pCid);
	}

	// 获得指定平台的名称
	public static String getPlatformName(String platformFlag) throws Exception {
		JSONArray platformLists = IsoneModulesEngine.openPlatformService.getOpenPlatform();
		// Linear scan of the platform list; the first entry whose flag matches gives the name, and
		// "未知" is returned when none match.
		for (int i = 0; i < platformLists.length(); i++) {
			JSONObject jFlag = platformLists.getJSONObject(i);
			String flag = jFlag.optString("flag");
			if (flag.equals(platformFlag)) {
				return jFlag.optString("name");
			}
		}
		return "未知";
	}

	// 设置栏目关联的属性模板ID
	private static void setAttrTemplateIdToColumn(String columnId,String templateId) throws Exception{
		JSONObject jColumn = IsoneBaseEngine.columnService.getColumn(columnId);
		// A column that cannot be found is skipped without any error.
		if(jColumn!=null){
			jColumn.put("attrTemplateId",templateId);
			IsoneBaseEngine.columnService.saveColumn(jColumn);
		}

	}
}
