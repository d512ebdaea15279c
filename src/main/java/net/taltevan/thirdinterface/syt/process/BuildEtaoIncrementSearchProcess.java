/*
 * Exports products changed in the last ten days as XML item files for an external search feed,
 * plus a category file and an index file listing the item files. It runs only when the
 * head_merchant system argument Bulid360GooddoctorSearch is "true" and an output directory is
 * configured. Matching product ids come from the fulltext search; the product service, price
 * policy helper and image util then fill in each product record. Products become item elements
 * written in batches of 1000 to taobao/item/1<n>.xml. SellerCats.xml is built from the column tree
 * under c_10000, and IncrementIndex.xml lists one outer_id per item file. A static flag guarded by
 * LOCK_KEY keeps two runs from overlapping.
 */
package net.taltevan.thirdinterface.syt.process;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.query.SortField;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.functions.product.ProductFunction;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.product.ProductSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.filemanagement.ImageRelatedFileUtil;
import net.taltevan.isone.modules.pricepolicy.PricePolicyHelper;
import net.taltevan.isone.modules.product.ProductUtil;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

	/**
	 * 增量索引:导出最近十天内修改过的商品
	 * */
	public class BuildEtaoIncrementSearchProcess {
		/**
		 * Shared by every caller and read or written only inside synchronized(LOCK_KEY) blocks, so
		 * a second call made while an export is in progress returns at once instead of rewriting
		 * the same files.
		 */
		public static boolean isRunning = false;
		/**
		 * String literals are interned, so any other code that synchronizes on this same literal
		 * shares the monitor used by run.
		 */
		public static final String LOCK_KEY = "BuildEtaoIncrementSearchProcess";
		private static Log log = LogFactory
				.getLog(BuildEtaoIncrementSearchProcess.class);

		/**
		 * Any Exception raised during the export is caught, printed and logged, so callers
		 * normally see a plain return; files written before the failure stay on disk.
		 */
		public static void run(String[] args) throws Exception {
			// Check and set happen under one lock so that two threads cannot both see false and
			// both start.
			synchronized (LOCK_KEY) {
				if (isRunning) {
					return;
				} else {
					isRunning = true;
				}
			}
			try {
				JSONObject jArgument = IsoneModulesEngine.sysArgumentService
						.getSysArgument("head_merchant",
								"col_sysargument");
				JSONObject jArgumentValues = SysArgumentUtil
						.getValues(jArgument);
				String Bulid360GooddoctorSearch = SysArgumentUtil
						.getSysArgumentStringValue(jArgumentValues,
								"Bulid360GooddoctorSearch");
				String GooddoctorSearchUrl = SysArgumentUtil
						.getSysArgumentStringValue(jArgumentValues,
								"360GooddoctorSearchUrl");
				String webUrl = SysArgumentUtil.getSysArgumentStringValue(
						jArgumentValues, "webUrl");
				String webName_cn = SysArgumentUtil.getSysArgumentStringValue(
						jArgumentValues, "webName_cn");
				// The flag must equal lowercase "true" exactly; any other value, including "TRUE",
				// skips the export, but the finally block still clears isRunning.
				if (StringUtils.isNotBlank(Bulid360GooddoctorSearch)
						&& "true".equals(Bulid360GooddoctorSearch)
						&& StringUtils.isNotBlank(GooddoctorSearchUrl)) {
					// mkdirs also creates the parent taobao directory, which SellerCats.xml and
					// IncrementIndex.xml are written into later.
					File fDirectory = new File(GooddoctorSearchUrl
							+ "/taobao/item");
					if (!fDirectory.exists()) {
						fDirectory.mkdirs();
					}
					ProductSearchArgs searchArgs = new ProductSearchArgs();
					searchArgs.setMerchantId("m_100");
					long lcurrentime = System.currentTimeMillis();
					long modifyEndTime = lcurrentime;
					// 十天前
					long modifyBeginTime = lcurrentime - 864000000;
					// 864000000 ms is 10 × 86,400,000 ms; for example, a current time of
					// 1,000,000,000,000 gives a window starting at 999,136,000,000.
					searchArgs.setModifyBeginTime(modifyBeginTime);
					searchArgs.setModifyEndTime(modifyEndTime);
					SortField[] sortFields = { new SortField("createTime",
							SortField.Type.STRING, true) };
					searchArgs.setSortFields(sortFields);
					searchArgs.setFromPath(0);
					// Starting at 0 with a fetch count of Integer.MAX_VALUE asks for every match
					// in a single page.
					searchArgs.setFetchCount(Integer.MAX_VALUE);
					SearchResults results = IsoneFulltextSearchEngine.searchServices
							.search(searchArgs);
					List<String> ids = results.getLists();
					// Fixed pricing context; it is converted to a map and passed to the price
					// policy lookup below.
					String priceContext = "{attrs:{},factories:[{factory:UGF,isGroup:true,entityId:c_101}]}";
					JSONObject jContext = new JSONObject(priceContext);
					Map cxt = jContext.getObjectMap();
					// Positions in the returned list can hold null; the loop below skips those
					// entries.
					List<JSONObject> productLists = IsoneModulesEngine.productService
							.getCheckoutOrHeadCopies(ids);
					IsoneModulesEngine.productService.setNoVersions(ids,
							productLists);

					// The loop reads the first element of each product's priceValues array for the
					// price and currency name.
					productLists = PricePolicyHelper.getPriceValueList(
							productLists, "-1",
							"head_merchant", cxt,
							"normalPricePolicy");
					// Used whenever a product or gallery image has no 350X350 file.
					String defaultPath = "/upload/nopic_350.gif";
					productLists = ImageRelatedFileUtil
							.getProductsFirstRelatedSizeImageFullPath(
									productLists,
									"350X350", defaultPath);
					int count = 0;
					int index = 0;
					String Drugsxml = "";
					int total = productLists.size();
					// Trailing nulls are dropped so that the last kept index is a real product and
					// the final-batch check (i + 1) == total runs on it; for [A, null], total
					// becomes 1 and A's iteration writes the last file.
					while (total > 0 && productLists.get(total - 1) == null) {
						total--;
					}
					for (int i = 0; i < total; i++) {
						JSONObject jProduct = productLists.get(i);
						if (jProduct == null) {
							continue;
						}
						String name = jProduct.optString("name");
						String logo = jProduct.optString("image0");
						// Relative paths get webUrl prepended; any value that contains "http"
						// anywhere is left unchanged.
						if (!logo.contains("http")) {
							logo = webUrl + logo;
						}
						String memberPrice = "";
						String moneyTypeName = "";
						JSONArray priceValues = jProduct
								.optJSONArray("priceValues");
						// Only the first price entry is used, and the same formatted price fills
						// both foreign_currency and price.
						if (priceValues != null) {
							JSONObject memberPriceValue = priceValues
									.optJSONObject(0);
							if (memberPriceValue != null) {
								moneyTypeName = memberPriceValue
										.optString("moneyTypeName");
								memberPrice = memberPriceValue
										.optString("formatUnitPrice");
							}
						}
						String manufacture = "";
						String packagestr = "";
						String function = "";
						String group = "";
						String indications = "";
						String images = "";
						JSONObject dynaAttrs = jProduct
								.optJSONObject("DynaAttrs");
						if (dynaAttrs != null) {
							JSONObject attr_60001 = dynaAttrs
									.optJSONObject("attr_60001");
							if (attr_60001 != null) {
								manufacture = attr_60001.optString("value");
							}
							JSONObject attr_50002 = dynaAttrs
									.optJSONObject("attr_50002");
							if (attr_50002 != null) {
								packagestr = attr_50002.optString("value");
							}
							// attr_70001 is a fallback, read only when attr_50002 is missing or
							// has a blank value.
							if (StringUtils.isBlank(packagestr)) {
								JSONObject attr_70001 = dynaAttrs
										.optJSONObject("attr_70001");
								if (attr_70001 != null) {
									packagestr = attr_70001.optString("value");
								}
							}
							JSONObject attr_110000 = dynaAttrs
									.optJSONObject("attr_110000");
							if (attr_110000 != null) {
								function = attr_110000.optString("value");
							}
							JSONObject attr_110001 = dynaAttrs
									.optJSONObject("attr_110001");
							if (attr_110001 != null) {
								group = attr_110001.optString("value");
							}
							JSONObject attr_110002 = dynaAttrs
									.optJSONObject("attr_110002");
							if (attr_110002 != null) {
								indications = attr_110002.optString("value");
							}
							JSONObject attrValue = dynaAttrs
									.optJSONObject("attr_10000");
							if (attrValue != null) {
								// org.json getJSONArray throws if "value" is missing or not an
								// array, and the outer catch then ends the whole run.
								JSONArray picList = attrValue
										.getJSONArray("value");
								List<String> oriFileIds = new ArrayList<String>();

								for (int j = 0; j < picList.length(); j++) {
									JSONObject jPic = picList.optJSONObject(j);
									if (jPic == null) {
										// Null ids keep the list aligned one-to-one with picList
										// positions.
										oriFileIds.add(null);
									} else {
										oriFileIds.add(jPic.optString("id"));
									}
								}
								List<JSONObject> allOriFiles = IsoneBaseEngine.fileService
										.getListDataByIds(oriFileIds, true);
								for (int j = 0; j < allOriFiles.size(); j++) {
									JSONObject jFile = allOriFiles.get(j);
									String smallFullPath = defaultPath;
									// Files the service could not resolve add no img element.
									if (jFile != null) {
										String pigeonFileId = jFile
												.optString("fileId");
										smallFullPath = IsoneBaseEngine.fileService
												.getRelatedUrl(
														pigeonFileId,
														"350X350",
														defaultPath);
										if (!smallFullPath.contains("http")) {
											smallFullPath = webUrl
													+ smallFullPath;
										}
										images += "<img>" + smallFullPath
												+ "</img>\r\n";
									}
								}
							}
						}
						String available = "0";
						// Stock is looked up only for publishable products; any other product
						// keeps available "0".
						boolean isOfferable = ProductUtil.isCanPublish(
								jProduct.optString("objId"),
								jProduct);
						if (isOfferable) {
							// 如果isOfferable为true,才查询库存,并扣除安全库存
							JSONObject productSellableCounts = ProductFunction
									.getProductSellableCounts(jProduct
											.optString("objId"));
							int sellablecount = 0;
							int securitySellableCount = 0;
							if (StringUtils.isNotBlank(productSellableCounts
									.optString("sellableCount"))) {
								// parseInt throws on a non-numeric count, which the outer catch
								// turns into an abort of the run.
								sellablecount = Integer
										.parseInt(productSellableCounts
												.optString("sellableCount"));
							}
							if (StringUtils.isNotBlank(productSellableCounts
									.optString("securitySellableCount"))) {
								securitySellableCount = Integer
										.parseInt(productSellableCounts
												.optString("securitySellableCount"));
							}

							// At least one unit must remain after the safety stock: 6 sellable
							// with 5 reserved gives "1", while 5 with 5 gives "0".
							if ((sellablecount - securitySellableCount) >= 1) {
								available = "1";
							}
						}
						String brandName = "";
						String brandColumnId = jProduct
								.optString("brandColumnId");
						if (StringUtils.isNotBlank(brandColumnId)) {
							// The c_brand_other column uses the product's free-text brand instead
							// of a brand lookup.
							if ("c_brand_other".equals(brandColumnId)) {
								brandName = jProduct.optString("otherBrandName");
							} else {
								JSONObject jBrand = IsoneModulesEngine.brandService
										.getBrand(brandColumnId);
								if (jBrand != null) {
									brandName = jBrand.optString("name");
								}
							}
						}
						String tags = "";
						String tagValue = jProduct.optString("tag");
						if (tagValue != null) {
							// Whitespace runs become "|", the text is split on runs of "|", and at
							// most five tokens are joined with "/"; "a b|c  d e f" becomes
							// "a/b/c/d/e".
							String[] tagStr = tagValue.replaceAll("\\s+", "|")
									.split("[|]+");
							int t = 1;
							for (String tag : tagStr) {
								if (t > 5) {
									break;
								}
								if (StringUtils.isBlank(tags)) {
									tags = tag;
								} else {
									tags += "/" + tag;
								}
								t++;
							}
						}
						String columnId = "c_未知";
						// Gets the comma-joined column id path from c_10000 to the product's
						// column.
						String columnIdStr = IsoneBaseEngine.columnService
								.getColumnIdPath(jProduct.optString("columnId"),
										"c_10000",
										",");
						String[] columnIds = columnIdStr.split(",");
						// Three or more entries pick element [2] and exactly two pick element [1];
						// "c_10000,c_1,c_2,c_3" gives c_2, and a single entry keeps "c_未知".
						if (columnIds.length == 2) {
							columnId = columnIds[1];
						} else if (columnIds.length > 2) {
							columnId = columnIds[2];
						}
						// Drops the two-character "c_" prefix, so "c_2" gives "2" and the default
						// gives "未知".
						String scid = columnId.substring(2);
						count++;
						// outer_id is "1" followed by the number of the file this item goes into;
						// items of the third batch all get "13", matching file 13.xml.
						Drugsxml += "<item>\r\n"
								+ "<seller_id>"
								+ webName_cn
								+ "</seller_id>\r\n"
								+ "<outer_id>1"
								+ (index + 1)
								+ "</outer_id>\r\n"
								+ "<title>"
								+ BuildEtaoSearchProcess.escapeXml(name)
								+ "</title>\r\n"
								+ "<product_id>"
								+ jProduct.optString("objId")
								+ "</product_id>\r\n"
								+ "<type>fixed</type>\r\n"
								+ "<available>"
								+ available
								+ "</available>\r\n"
								+ "<price_unit>"
								+ moneyTypeName.trim()
								+ "</price_unit>\r\n"
								+ "<foreign_currency>"
								+ memberPrice
								+ "</foreign_currency>\r\n"
								+ "<price>"
								+ memberPrice
								+ "</price>\r\n"
								+ "<desc>"
								+ BuildEtaoSearchProcess.escapeXml(name)
								+ "</desc>\r\n"
								+ "<use_info>"
								+ function
								+ "</use_info>\r\n"
								+ "<business_name>"
								+ webName_cn
								+ "</business_name>\r\n"
								+ "<brand>"
								+ BuildEtaoSearchProcess.escapeXml(brandName)
								+ "</brand>\r\n"
								+ "<tags>"
								+ BuildEtaoSearchProcess.escapeXml(tags)
								+ "</tags>\r\n"
								+ "<image>"
								+ logo
								+ "</image>\r\n"
								+ "<more_images>\r\n"
								+ images
								+ "</more_images>\r\n"
								+ "<scids>"
								+ scid
								+ "</scids>\r\n"
								+ "<href>"
								+ webUrl
								+ "/shop/product.jsp?id="
								+ jProduct.optString("objId")
								+ "</href>\r\n"
								+ "</item>\r\n";
						// Writes a full batch of 1000 items as one file, then resets the buffer
						// and the counter for the next batch.
						if (count == 1000) {
							String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
									+ "<items>\r\n"
									+ Drugsxml
									+ "</items>\r\n";
							// index is incremented before naming, so the first file is "1" + 1 =
							// 11.xml.
							index++;
							File f = new File(GooddoctorSearchUrl
									+ "/taobao/item/1" + index + ".xml");
							if (!f.exists()) {
								f.createNewFile();
							}
							PrintWriter pw = new PrintWriter(f, "UTF-8");
							pw.write(xml);
							pw.close();
							count = 0;
							Drugsxml = "";
						} else if ((i + 1) == total) {
							String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
									+ " <items>\r\n"
									+ Drugsxml
									+ "</items>\r\n";
							index++;
							File f = new File(GooddoctorSearchUrl
									+ "/taobao/item/1" + index + ".xml");
							if (!f.exists()) {
								f.createNewFile();
							}
							PrintWriter pw = new PrintWriter(f, "UTF-8");
							pw.write(xml);
							pw.close();
							count = 0;
							Drugsxml = "";
						}

					}

					// 生成类目文件 SellerCats.xml
					String columnxml = "";
					// Each child of c_10000 becomes a cat element, and its own children, when
					// there are any, are nested in a cats element.
					List<JSONObject> listcolumn = IsoneBaseEngine.columnService
							.getAllColumnChildren("c_10000");
					for (JSONObject jColumn : listcolumn) {
						if (jColumn != null) {
							// Same prefix stripping as the item scids, so category ids match the
							// values written in the items.
							String scid = jColumn.optString("id").substring(2);
							
							columnxml += "<cat>\r\n"
									+ "<scid>"
									+ scid
									+ "</scid>\r\n"
									+ "<name>"
									+ jColumn.optString("name")
									+ "</name>\r\n";
							List<JSONObject> listcolumn2 = IsoneBaseEngine.columnService
									.getAllColumnChildren(jColumn
											.optString("id"));
							if (listcolumn2.size() > 0) {
								columnxml+="<cats>\r\n";
								String columnxml2 = "";
								for (JSONObject jColumn2 : listcolumn2) {
									if (jColumn2 != null) {
										scid = jColumn2.optString("id")
												.substring(2);
										columnxml2 += "<cat>\r\n"
												+ "<scid>"
												+ scid
												+ "</scid>\r\n"
												+ "<name>"
												+ jColumn2.optString("name")
												+ "</name>\r\n"
												+ "</cat>\r\n";
									}
								}
								columnxml += columnxml2
										+"</cats>\r\n" ;
							}
							columnxml += "</cat>\r\n" ;
						}
					}

					// 类目文件的更新时间
					String currtime = DateUtil
							.getLongDate(System.currentTimeMillis());
					String SellerCatsxml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
							+ "<root>\r\n"
							+ "<version>1.0</version>\r\n"
							+ "<modified>"
							+ currtime
							+ "</modified>\r\n"
							+ "<seller_id>"
							+ webName_cn
							+ "</seller_id>\r\n"
							+ "<seller_cats>\r\n"
							+ columnxml + "</seller_cats>\r\n" + "</root>\r\n";
					File fcats = new File(GooddoctorSearchUrl
							+ "/taobao/SellerCats.xml");
					// PrintWriter truncates an existing file, so each run replaces the previous
					// category file.
					if (!fcats.exists()) {
						fcats.createNewFile();
					}
					PrintWriter pwfcats = new PrintWriter(fcats, "UTF-8");
					pwfcats.write(SellerCatsxml);
					pwfcats.close();

					// index counts the item files written this run; with no products it stays 0,
					// no index file is written, and an IncrementIndex.xml from an earlier run is
					// left as it was.
					if (index > 0) {
						String sitxml = "";
						// Lists the same ids used in the file names; index 3 lists 11, 12 and 13.
						for (int i = 1; i <= index; i++) {
							sitxml += "<outer_id action=\"upload\">1" + i
									+ "</outer_id>\r\n";
						}
						if (StringUtils.isNotBlank(sitxml)) {
							String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
									+ "<root>\r\n"
									+ "<version>1.0</version>\r\n"
									+ "<modified>"
									+ currtime
									+ "</modified>\r\n"
									+ "<seller_id>"
									+ webName_cn
									+ "</seller_id>\r\n"
									+ "<cat_url>"
									+ webUrl
									+ "/taobao/SellerCats.xml</cat_url>\r\n"
									+ "<dir>"
									+ webUrl
									+ "/taobao/item/</dir>\r\n"
									+ "<item_ids>\r\n"
									+ sitxml
									+ "</item_ids>\r\n" + "</root>\r\n";
							File f = new File(GooddoctorSearchUrl
									+ "/taobao/IncrementIndex.xml");
							if (!f.exists()) {
								f.createNewFile();
							}
							PrintWriter pw = new PrintWriter(f, "UTF-8");
							pw.write(xml);
							pw.close();
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				log.error(e);
			} finally {
				synchronized (LOCK_KEY) {
					// Runs after success or failure, so a later call can start again.
					isRunning = false;
				}
			}
		}
	}
