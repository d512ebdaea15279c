/*
 * Indexes the products for a comma-separated id list on the product task runner, then indexes the
 * attribute and attribute-value names gathered by the product builder. addTaskQueue stores the ids
 * through init and submits the task. exec first indexes the products with a
 * ProductDocumentBuilder, then reads two JSON maps from the builder's additionalInfo. Each map
 * entry becomes a small document indexed with search type "dynaAttr". All errors are caught,
 * printed and logged.
 */
package net.taltevan.isone.lucene.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.product.ProductDocumentBuilder;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.jobs.search.JavascriptDocBuilder;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProductIndexingTask implements ITask {
	private static Log log = LogFactory.getLog(ProductIndexingTask.class);
	private String productIds;

	@Override
	public void init(String params) throws Exception {
		productIds = params;
	}

	@Override
	public String getParams() throws Exception {
		return productIds;
	}

	public static void addTaskQueue(String productIds) throws Exception {
		if (StringUtils.isBlank(productIds)) {
			return;
		}
		ProductIndexingTask task = new ProductIndexingTask();
		task.init(productIds);
		IsoneJobsEngine.productTaskRunner.submit(task, 0);
	}

	@Override
	public void exec() throws Exception {
		try {
			SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
			String[] idsArray = productIds.split(",");
			List<String> ids = Arrays.asList(idsArray);
			ProductDocumentBuilder docBuilder = new ProductDocumentBuilder(ids);
			// 调用服务
			searchServices.index(docBuilder);
			// additionalInfo is read only after the product index call has run, so whatever the
			// builder holds at that point decides which attribute documents follow; a null map
			// skips both passes.
			Map additionalInfo = docBuilder.additionalInfo;
			if (null != additionalInfo) {
				// A value stored under either key that is not a JSONObject throws a
				// ClassCastException, which the outer catch logs.
				JSONObject attrId2AttrName = (JSONObject) additionalInfo.get("attrId2AttrName");
				JSONObject attrValueId2ValueName = (JSONObject) additionalInfo.get("attrValueId2ValueName");
				if (null != attrId2AttrName) {
					// JSONObject.getNames returns null for an object with no keys, which the check
					// below uses to skip the index call.
					String[] attrIds = JSONObject.getNames(attrId2AttrName);
					JSONArray docs = new JSONArray();
					List<String> indexIds = new ArrayList<String>();
					if (null != attrIds) {
						for (String attrId : attrIds) {
							// Prefixing keeps attribute ids apart from attribute-value ids in the
							// same index: key "12" mapped to "Color" becomes a document with id
							// "attr_12" and name_store "Color".
							String idxId = "attr_" + attrId;
							indexIds.add(idxId);
							JSONObject jdoc = new JSONObject();
							jdoc.put("id", idxId);
							String name = attrId2AttrName.getString(attrId);
							jdoc.put("name_store", name);
							docs.put(jdoc);
						}
						// All attribute documents go in one index call: the JSON array supplies
						// the documents and the joined list, such as "attr_12,attr_15", supplies
						// their ids in the same order.
						JavascriptDocBuilder attrIdDocBuilder = new JavascriptDocBuilder();
						attrIdDocBuilder.setDocs(docs.toString());
						attrIdDocBuilder.setIds(StringUtils.join(indexIds, ","));
						attrIdDocBuilder.setSearchType("dynaAttr");
						searchServices.index(attrIdDocBuilder);
					}
				}

				if (null != attrValueId2ValueName) {
					// Same steps as the attribute pass above, but keys get the "attrValue_"
					// prefix, so value "3" named "Red" becomes id "attrValue_3".
					String[] valueIds = JSONObject.getNames(attrValueId2ValueName);
					JSONArray docs = new JSONArray();
					List<String> indexIds = new ArrayList<String>();
					if (null != valueIds) {
						for (String valueId : valueIds) {
							String idxId = "attrValue_" + valueId;
							indexIds.add(idxId);
							JSONObject jdoc = new JSONObject();
							jdoc.put("id", idxId);
							String name = attrValueId2ValueName.getString(valueId);
							jdoc.put("name_store", name);
							docs.put(jdoc);
						}
						JavascriptDocBuilder attrIdDocBuilder = new JavascriptDocBuilder();
						attrIdDocBuilder.setDocs(docs.toString());
						attrIdDocBuilder.setIds(StringUtils.join(indexIds, ","));
						attrIdDocBuilder.setSearchType("dynaAttr");
						// Both passes use the "dynaAttr" search type; if the attribute pass
						// throws, this pass is skipped because the whole block shares one catch.
						searchServices.index(attrIdDocBuilder);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
		}
	}

}
