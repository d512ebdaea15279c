/*
 * Builds search documents of the MERCHANT type for a collection of merchant ids. getDoc() calls
 * getDoc(id) for each id, which loads the merchant and gathers fields from several services:
 * product and favorite counts, state flags, grade, the root admin's login, region and column
 * paths, per-column positions, map coordinates and dynamic attributes. Ids that are blank, lack
 * the "m_" prefix or name no merchant yield null and are skipped. Any exception while building a
 * merchant is printed and rethrown, so it ends the whole getDoc() batch.
 */
package net.taltevan.isone.lucene.search.merchant;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.column.IColumnService;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.functions.member.FavoriteFunction;
import net.taltevan.isone.functions.product.ProductFunction;
import net.taltevan.isone.lucene.search.AbstractDocumentBuilder;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.lucene.util.FullIndexUtils;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.merchant.MerchantUtil;
import net.taltevan.isone.modules.merchant.tools.MerchantValueUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MerchantDocumentBuilder extends AbstractDocumentBuilder {

    private Collection<String> ids;

    public MerchantDocumentBuilder(Collection<String> ids) {
        this.ids = ids;
    }

    /**
     * Returns null rather than a document when the id is blank, lacks the "m_" prefix, or the
     * merchant service finds no merchant.
     */
    public JSONObject getDoc(String id) throws Exception {
        System.out.println("indexing merchant : " + id);
        JSONObject doc = null;
        IColumnService columnService = IsoneBaseEngine.columnService;
        try {
            if (StringUtils.isBlank(id) || !id.startsWith("m_")) {
                return null;
            }
            JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(id);
            if (jMerchant == null) {
                return null;
            }
            doc = new JSONObject();
            String columnId = jMerchant.optString("columnId");
            String merchantId = jMerchant.optString("objId");
            long pCount = ProductFunction.getMerchantProductTotalCount("c_9951", merchantId);
            String name_cn = jMerchant.optString("name_cn");
            String name_en = jMerchant.optString("name_en");
            String merchantCode = jMerchant.optString("merchantCode");
            // Absent values become empty between the separators; for example, name_cn "Shop", id
            // "m_1" and no English name or code give "Shop||m_1|".
            String keyword = name_cn+"|"+name_en+"|"+id+"|"+merchantCode;
            doc.put("productCount",
                    FullIndexUtils.padInteger(pCount));
            doc.put("name_cn_text", name_cn);
            doc.put("name_en_text", name_en);
            doc.put("exist_name_cn", name_cn);
            doc.put("exist_name_en", name_en);
            doc.put("keyword_text", keyword);
            long popular = FavoriteFunction.getFavoriteCount(id, "merchant");
            doc.put("popular",
                    FullIndexUtils.padInteger(popular));
            doc.put("id", id);
            // Every merchant is also listed under "col_merchant_all" alongside its own column,
            // which is "" when the record has none.
            JSONArray columnArray = new JSONArray();
            columnArray.put(columnId);
            columnArray.put("col_merchant_all");
            doc.put("columnId_multiValued", columnArray);
            doc.put("homeUrl",
                    jMerchant.optString("homeUrl"));
            long createTime = jMerchant.optLong("createTime");
            doc.put("createTime", DateUtil.getLongDate(createTime));
            String certifyState = MerchantValueUtil.getCertifyState(jMerchant);
            if (StringUtils.isNotBlank((certifyState))) {
                doc.put("certifyState", certifyState);
            }
            String publishState = MerchantValueUtil.getPublishState(jMerchant);
            if (StringUtils.isNotBlank(publishState)) {
                doc.put("publishState", publishState);
            }
            String enableState = MerchantValueUtil.getEnableState(jMerchant);
            if (StringUtils.isNotBlank(enableState)) {
                doc.put("enableState", enableState);
            }
            // Always written, as either "Y" or "N".
            String canPublish = "N";
            boolean isCanBePublish = MerchantUtil.isCanBePublish(jMerchant);
            if (isCanBePublish) {
                canPublish = "Y";
            }
            doc.put("isCanPublish", canPublish);
            doc.put("productCanBuyState", jMerchant.optString("productCanBuy"));
            // "free" only when the grade id is exactly "col_merGrade_100"; a missing grade or
            // grade id leaves "notfree".
            String freeState = "notfree";
            JSONObject jMerchantGrade = MerchantUtil.getMerchantGrade(jMerchant);
            if (jMerchantGrade != null) {
                String merchantGradeId = jMerchantGrade.optString("merchantGradeId");
                if (StringUtils.isNotBlank(merchantGradeId)) {
                    doc.put("merchantGradeId", merchantGradeId);
                    if (merchantGradeId.equals("col_merGrade_100")) {
                        freeState = "free";
                    }
                }
            }
            doc.put("free_state", freeState);
            String rootAdmin = MerchantUtil.getRootAdmin(jMerchant);
            if (StringUtils.isNotBlank(rootAdmin)) {
                JSONObject jUser = IsoneModulesEngine.adminService.getUser(rootAdmin);
                if (jUser != null) {
                    String rootAdminLoginId = jUser.optString("loginId");
                    if (StringUtils.isNotBlank(rootAdminLoginId)) {
                        doc.put("rootAdminLoginId_text", rootAdminLoginId);
                    }
                }
            }
            // isNull is true both for an absent key and for a JSON null, so the region field is
            // written only when a value is present.
            if (!jMerchant.isNull("region")) {
            	String path = columnService.getColumnIdPath(jMerchant.optString("region"), "col_region", "/");
                addPathField(doc, "region_multiValued", path);
            }
            doc.put("isInheritPlatformPay", isInheritPlatform(merchantId));
            buildMultiColumn(doc,jMerchant);
            buildMainColumn(doc,jMerchant);
            // Writes fields named after column ids, so the set of field names differs from
            // merchant to merchant.
            buildMultiColumnOrder(doc,id, columnId);
            buildOtherColumn(doc, jMerchant);
            JSONObject jMapInfo = MerchantUtil.getMapInfo(jMerchant);
            if (jMapInfo != null) {
                String[] mapCoordinates = MerchantUtil.getMapCoordinates(jMapInfo);
                if (mapCoordinates != null && mapCoordinates.length == 2) {
                    // coordinates are scaled to integers so they can be padded and range-searched
                    if (StringUtils.isNotBlank(mapCoordinates[0])) {
                        // A non-numeric coordinate makes parseDouble throw, and the catch below
                        // rethrows it, failing the batch.
                        double lat = Double.parseDouble(mapCoordinates[0]);
                        // Scaling by 1e14 and truncating; for example, 31.2 becomes about 3.12e15,
                        // and even 180 gives 1.8e16, well within a long's range of about 9.22e18.
                        long latL = (long) (lat * 100000000000000d);
                        doc.put(
                                "mapLat",
                                FullIndexUtils.padInteger(latL));
                    }
                    if (StringUtils.isNotBlank(mapCoordinates[1])) {
                        double lng = Double.parseDouble(mapCoordinates[1]);
                        long lngL = (long) (lng * 100000000000000d);
                        doc.put(
                                "mapLng",
                                FullIndexUtils.padInteger(lngL));
                    }
                }
            }
            buildDynaAttrs(doc, jMerchant);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return doc;
    }

    /**
     * A blank stored setting counts as inheriting, so it returns "Y"; "T" also gives "Y", and any
     * other value, such as "F", gives "N".
     */
    String isInheritPlatform(String merchantId) throws Exception {
        String key = "paymentSetting_" + merchantId + "_inheritPlatform";
        String s = IsoneModulesEngine.merchantService.getPigeon().getFlexObjectFactory().getContent(key);
        if (StringUtils.isBlank(s)) {
            return "Y";
        } else {
            return s.equals("T") ? "Y" : "N";
        }
    }

    /**
     * column_path lists the path of the merchant's own column first, then one path for each entry
     * of its virtual column list; duplicates are kept.
     */
    private void buildMultiColumn(JSONObject doc, JSONObject headMerchant) throws Exception{
    	JSONArray jPath = new JSONArray();
    	String columnId = MerchantValueUtil.getColumnId(headMerchant);
    	if(StringUtils.isNotBlank(columnId)){
	    	jPath.put(IsoneBaseEngine.columnService.getColumnIdPath(columnId, 
	    			"rootcolumn", 
	    			"/"));
    	}
    	
    	String merchantId = MerchantValueUtil.getMerchantId(headMerchant);
    	ISortList vcList = IsoneModulesEngine.merchantService.getVirtualColumnList(merchantId);
    	List<SortListObject> list = vcList.getRange(0, -1);
    	for(SortListObject sobj : list){
    		String multiCid = sobj.getObjid();
    		String path = IsoneBaseEngine.columnService.getColumnIdPath(multiCid, 
	    			"rootcolumn", 
	    			"/");
    		jPath.put(path);
    	}
    	
    	doc.put("column_path", jPath);
    }
    
    /**
     * main_path holds at most one path and is written as an empty array when there is no main
     * column.
     */
    private void buildMainColumn(JSONObject doc, JSONObject headMerchant) throws Exception{
    	JSONArray jPath = new JSONArray();
    	String mainColumnId = MerchantValueUtil.getMerchantMainColumnId(headMerchant);
    	if(StringUtils.isNotBlank(mainColumnId)){
	    	jPath.put(IsoneBaseEngine.columnService.getColumnIdPath(mainColumnId, 
	    			"rootcolumn", 
	    			"/"));
    	}
    	
    	doc.put("main_path", jPath);
    }
    
    /**
     * For each column returned by getColumnPath, writes the merchant's padded position under
     * "<columnId>_PosOrder"; for example, column "c_1" gives the field "c_1_PosOrder".
     */
    private void buildMultiColumnOrder(JSONObject doc, String objId, String oriColumnId) throws Exception{
    	List<JSONObject> columnList = IsoneBaseEngine.columnService.getColumnPath(oriColumnId, "col_merchant_all");
    	for (JSONObject jsonObject : columnList) {
    		String columnId = jsonObject.optString("id");
    		int pos = IsoneModulesEngine.merchantService.getPos(objId, columnId);
    		String orderKey = columnId + "_PosOrder";
    		doc.put(orderKey, FullIndexUtils.padInteger(pos));
    	}
    	
    }
    
    /**
     * Expands each non-blank id in the comma-separated otherColumn value into its full path plus
     * every prefix that ends before a "/", skipping repeats; the field is always written, as an
     * empty array when nothing is listed.
     */
    private void buildOtherColumn(JSONObject jDoc, JSONObject jMerchant) throws Exception{
    	String otherColumn = jMerchant.optString("otherColumn");
    	List<String> list = new ArrayList<String>();
    	if(StringUtils.isNotBlank(otherColumn)){
        	String[] otherColumnIds = otherColumn.split(",");
        	for (String id : otherColumnIds) {
				if (StringUtils.isNotBlank(id)) {
					String path = IsoneBaseEngine.columnService.getColumnIdPath(id, "rootcolumn", "/");
					
					if (!list.contains(path)) {
						list.add(path);
					}

					// Incrementing fromIndex after each hit starts the next search just past the
					// slash found; for example, "x/y/z" adds "x", then "x/y", and stops when
					// indexOf returns -1.
					for (int fromIndex = 0; fromIndex >= 0; fromIndex++) {
						fromIndex = path.indexOf("/", fromIndex);
						if (fromIndex < 0) {
							break;
						}
						String subpath = path.substring(0, fromIndex);
						if (!list.contains(subpath)) {
							list.add(subpath);
						}

					}

				}
			}
    	}
    	JSONArray array = new JSONArray(list);
    	jDoc.put("otherColumn_multiValued", array);
    }
    
    /**
     * Writes the whole path followed by each prefix ending before a "/" without checking for
     * repeats; for example, "a/b" gives ["a/b","a"].
     */
    private void addPathField(JSONObject doc, String fieldName, String path) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(path);
        for (int fromIndex = 0; fromIndex >= 0; fromIndex++) {
            fromIndex = path.indexOf("/", fromIndex);
            if (fromIndex < 0) {
                break;
            }
            String subpath = path.substring(0, fromIndex);
            jsonArray.put(subpath);
        }
        doc.put(fieldName,jsonArray);
    }

    @Override
    public SearchType getSearchType() {
        return SearchTypes.MERCHANT;
    }

    @Override
    public Collection<JSONObject> getDoc() throws Exception {
        // Documents that come back null are skipped, but an exception from any id propagates and
        // no list is returned.
        List<JSONObject> docs = new ArrayList<JSONObject>();
        for (String id : ids) {
            JSONObject doc = getDoc(id);
            if (doc != null) docs.add(doc);
        }
        return docs;
    }

    @Override
    public Collection<String> getKeys() throws Exception {
        // Returns every id given to the constructor, including those that produced no document.
        return ids;
    }
}
