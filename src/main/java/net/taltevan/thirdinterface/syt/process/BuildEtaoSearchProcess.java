/*
 * Builds a product search feed as XML files on disk from the catalogue under column c_10000. When
 * the head_merchant settings enable it, products are loaded, priced and given image paths. Each
 * product then becomes an <item> block with price, stock, brand, tags, gallery and category id,
 * and the blocks are written in batches of 1000 to numbered files under taobao/item. A two-level
 * category file and an index file listing each numbered batch are written after the items. The
 * static isRunning flag, guarded by LOCK_KEY, makes overlapping calls return at once, and any
 * exception ends the run and is logged.
 */
package net.taltevan.thirdinterface.syt.process;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.functions.product.ProductFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.filemanagement.ImageRelatedFileUtil;
import net.taltevan.isone.modules.pricepolicy.PricePolicyHelper;
import net.taltevan.isone.modules.product.ProductUtil;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public class BuildEtaoSearchProcess {

    /**
     * Set under the lock by the first caller and cleared in finally, so a run that throws still
     * lets the next call start; being public, other code can read whether a build is in progress.
     */
    public static boolean isRunning = false;

    /**
     * Lock monitor; a string literal constant is interned, so every run synchronizes on the same
     * object.
     */
    public static final String LOCK_KEY = "BuildEtaoSearchProcess";

    private static Log log = LogFactory.getLog(BuildEtaoSearchProcess.class);

    public static void run(String[] args) throws Exception {

        // Check and set happen in one synchronized block so two threads can't both pass the test;
        // the second caller returns without building anything.
        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            }
            isRunning = true;
        }

        try {
            // All settings come from the head_merchant system arguments; the feed builds only when
            // Bulid360GooddoctorSearch is exactly "true" and 360GooddoctorSearchUrl, the output
            // root, is non-blank. webUrl prefixes relative image and link paths, and webName_cn
            // fills the seller fields.
            JSONObject jArgument = IsoneModulesEngine.sysArgumentService.getSysArgument("head_merchant", "col_sysargument");
            JSONObject jArgumentValues = SysArgumentUtil.getValues(jArgument);
            String Bulid360GooddoctorSearch = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "Bulid360GooddoctorSearch");
            String GooddoctorSearchUrl = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "360GooddoctorSearchUrl");
            String webUrl = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "webUrl");
            String webName_cn = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "webName_cn");
            if (StringUtils.isNotBlank(Bulid360GooddoctorSearch) && "true".equals(Bulid360GooddoctorSearch) && StringUtils.isNotBlank(GooddoctorSearchUrl)) {
                // Creates the item directory and its parents up front, since the batch files below
                // are created inside it.
                File f3 = new File(GooddoctorSearchUrl + "/taobao/item");
                if (!f3.exists()) {
                    f3.mkdirs();
                }
                // Takes the whole list under c_10000 by asking for the range from 0 to its size,
                // and keeps only the object ids.
                ISortList slist = IsoneModulesEngine.productService.getList("c_10000", "head_merchant");
                List<SortListObject> list = slist.getRange(0, (int) slist.getSize());
                List<String> ids = new Vector<String>();
                for (int i = 0; i < list.size(); i++) {
                    ids.add(list.get(i).getObjid());
                }
                // Price context naming entity c_101 for the UGF factory; it is parsed and handed
                // to the price policy as a Map.
                String priceContext = "{attrs:{},factories:[{factory:UGF,isGroup:true,entityId:c_101}]}";
                JSONObject jContext = new JSONObject(priceContext);
                Map cxt = jContext.getObjectMap();
                // Products are loaded, priced and given image paths before the loop, which then
                // reads the priceValues and image0 fields of each resulting object.
                List<JSONObject> productLists = IsoneModulesEngine.productService.getCheckoutOrHeadCopies(ids);
                IsoneModulesEngine.productService.setNoVersions(ids, productLists);
                //给当前所有商品写入销售价格
                productLists = PricePolicyHelper.getPriceValueList(productLists, "-1", "head_merchant", cxt, "normalPricePolicy");
                // Placeholder path used wherever a 350X350 image can't be resolved, for the
                // gallery entries as well.
                String defaultPath = "/upload/nopic_350.gif";
                productLists = ImageRelatedFileUtil.getProductsFirstRelatedSizeImageFullPath(productLists, "350X350", defaultPath);
                // index counts the batch files written so far, count the items in the current
                // batch, and Drugsxml collects the current batch's <item> blocks.
                int index = 0;
                int count = 0;
                String Drugsxml = "";
                int total = productLists.size();
                for (int i = 0; i < total; i++) {
                    JSONObject jProduct = productLists.get(i);
                    if (jProduct != null) {
                        String name = jProduct.optString("name");
                        String logo = jProduct.optString("image0");
                        // Relative paths become absolute by prefixing webUrl, e.g. "/upload/a.jpg"
                        // becomes webUrl + "/upload/a.jpg"; values already containing http are
                        // kept as they are.
                        if (!logo.contains("http")) {
                            logo = webUrl + logo;
                        }
                        String memberPrice = "";
                        String moneyTypeName = "";
                        // Only the first price entry is used; without priceValues both the price
                        // and the unit stay empty in the item.
                        JSONArray priceValues = jProduct.optJSONArray("priceValues");
                        if (priceValues != null) {
                            JSONObject memberPriceValue = priceValues.optJSONObject(0);
                            if (memberPriceValue != null) {
                                moneyTypeName = memberPriceValue.optString("moneyTypeName");
                                memberPrice = memberPriceValue.optString("formatUnitPrice");
                            }
                        }
                        String manufacture = "";
                        String packagestr = "";
                        String function = "";
                        String group = "";
                        String indications = "";
                        String images = "";
                        // Each dynamic attribute is an object whose value field holds the text; a
                        // missing attribute leaves its variable empty.
                        JSONObject dynaAttrs = jProduct.optJSONObject("DynaAttrs");
                        if (dynaAttrs != null) {
                            JSONObject attr_60001 = dynaAttrs.optJSONObject("attr_60001");
                            if (attr_60001 != null) {
                                manufacture = attr_60001.optString("value");
                            }
                            //规格
                            JSONObject attr_50002 = dynaAttrs.optJSONObject("attr_50002");
                            if (attr_50002 != null) {
                                packagestr = attr_50002.optString("value");
                            }
                            if (StringUtils.isBlank(packagestr)) {
                                JSONObject attr_70001 = dynaAttrs.optJSONObject("attr_70001");
                                if (attr_70001 != null) {
                                    packagestr = attr_70001.optString("value");
                                }
                            }
                            //用途
                            JSONObject attr_110000 = dynaAttrs.optJSONObject("attr_110000");
                            if (attr_110000 != null) {
                                function = attr_110000.optString("value");
                            }
                            //组成
                            JSONObject attr_110001 = dynaAttrs.optJSONObject("attr_110001");
                            if (attr_110001 != null) {
                                group = attr_110001.optString("value");
                            }
                            //适应症
                            JSONObject attr_110002 = dynaAttrs.optJSONObject("attr_110002");
                            if (attr_110002 != null) {
                                indications = attr_110002.optString("value");
                            }
                            //商品图库
                            JSONObject attrValue = dynaAttrs.optJSONObject("attr_10000");
                            // Gallery: picture entries are turned into file ids in order, a
                            // non-object entry adding null so positions still line up, and all ids
                            // are fetched in one call.
                            if (attrValue != null) {
                                JSONArray picList = attrValue.getJSONArray("value");
                                List<String> oriFileIds = new ArrayList<String>();
                                for (int j = 0; j < picList.length(); j++) {
                                    JSONObject jPic = picList.optJSONObject(j);
                                    if (jPic == null) {
                                        oriFileIds.add(null);
                                        continue;
                                    } else {
                                        oriFileIds.add(jPic.optString("id"));
                                    }
                                }
                                List<JSONObject> allOriFiles = IsoneBaseEngine.fileService.getListDataByIds(oriFileIds, true);
                                // Each fetched file becomes one <img> line with its 350X350
                                // related URL, made absolute through webUrl when relative; null
                                // files add nothing, so images stays empty when no file is found.
                                for (int j = 0; j < allOriFiles.size(); j++) {
                                    JSONObject jFile = allOriFiles.get(j);
                                    String smallFullPath = defaultPath;
                                    if (jFile != null) {
                                        String pigeonFileId = jFile.optString("fileId");
                                        smallFullPath = IsoneBaseEngine.fileService.getRelatedUrl(pigeonFileId, "350X350", defaultPath);
                                        if (!smallFullPath.contains("http")) {
                                            smallFullPath = webUrl + smallFullPath;
                                        }
                                        images += "<img>" + smallFullPath + "</img>\r\n";
                                    }
                                }
                            }
                        }
                        //有库存1  没库存0
                        String available = "0";
                        String canPublish = jProduct.optString("objId");
                        // Stock is checked only for products that ProductUtil.isCanPublish
                        // accepts; all others keep available at "0".
                        if (ProductUtil.isCanPublish(canPublish, jProduct)) {
                            //根据商品的ID获取可售库存
                            JSONObject productSellableCounts = ProductFunction.getProductSellableCounts(jProduct.optString("objId"));
                            //定义变量可售库存
                            int sellablecount = 0;
                            //定义变量安全库存
                            int securitySellableCount = 0;
                            // Counts arrive as strings; a blank one counts as 0, while a
                            // non-integer makes parseInt throw and ends the whole run through the
                            // outer catch.
                            if (StringUtils.isNotBlank(productSellableCounts.optString("sellableCount"))) {
                                sellablecount = Integer.parseInt(productSellableCounts.optString("sellableCount"));
                            }
                            if (StringUtils.isNotBlank(productSellableCounts.optString("securitySellableCount"))) {
                                securitySellableCount = Integer.parseInt(productSellableCounts.optString("securitySellableCount"));
                            }
                            // Available only when stock exceeds the safety level by at least one:
                            // 5 sellable with 4 safety gives "1", while 5 and 5 gives "0".
                            if ((sellablecount - securitySellableCount) >= 1) {
                                available = "1";
                            }
                        }
                        String brandName = "";
                        String brandColumnId = jProduct.optString("brandColumnId");
                        if (StringUtils.isNotBlank(brandColumnId)) {
                            // The column id c_brand_other means the brand name is typed on the
                            // product itself; any other id is looked up, and an unknown brand
                            // leaves the name empty.
                            if ("c_brand_other".equals(brandColumnId)) {
                                brandName = jProduct.optString("otherBrandName");
                            } else {
                                JSONObject jBrand = IsoneModulesEngine.brandService.getBrand(brandColumnId);
                                if (jBrand != null) {
                                    brandName = jBrand.optString("name");
                                }
                            }
                        }
                        String tags = "";
                        String tagValue = jProduct.optString("tag");
                        if (tagValue != null) {
                            // Whitespace and | both separate tags, and at most the first five are
                            // joined with "/": "a b|c d e f" becomes "a|b|c|d|e|f" and then
                            // "a/b/c/d/e".
                            String[] tagStr = tagValue.replaceAll("\\s+", "|").split("[|]+");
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
                        // Category comes from the product's column id path below c_10000: with two
                        // ids the second is used, with three or more the third, and otherwise the
                        // default stays. A path of three ids ending in "c_35" gives scid "35",
                        // since substring(2) drops the first two characters.
                        String columnIdStr = IsoneBaseEngine.columnService.getColumnIdPath(jProduct.optString("columnId"), "c_10000", ",");
                        String[] columnIds = columnIdStr.split(",");
                        if (columnIds.length == 2) {
                            columnId = columnIds[1];
                        } else if (columnIds.length > 2) {
                            columnId = columnIds[2];
                        }
                        String scid = columnId.substring(2);
                        // count rises once per item block; outer_id uses index + 1, the number of
                        // the batch file this item will land in, so all items in one file share
                        // it.
                        count++;
                        Drugsxml += "<item>\r\n" +
                                "<seller_id>" + escapeXml(webName_cn) + "</seller_id>\r\n" +
                                "<outer_id>" + (index + 1) + "</outer_id>\r\n" +
                                "<title>" + escapeXml(name) + "</title>\r\n" +
                                "<product_id>" + jProduct.optString("objId") + "</product_id>\r\n" +
                                "<type>fixed</type>\r\n" +
                                "<available>" + available + "</available>\r\n" +
                                "<price_unit>" + moneyTypeName.trim() + "</price_unit>\r\n" +
                                "<foreign_currency>" + memberPrice + "</foreign_currency>\r\n" +
                                "<price>" + memberPrice + "</price>\r\n" +
                                "<desc>" + escapeXml(name) + "</desc>\r\n" +
                                "<use_info>" + escapeXml(function) + "</use_info>\r\n" +
                                "<business_name>" + escapeXml(webName_cn) + "</business_name>\r\n" +
                                "<brand>" + escapeXml(brandName) + "</brand>\r\n" +
                                "<tags>" + escapeXml(tags) + "</tags>\r\n" +
                                "<image>" + logo + "</image>\r\n" +
                                "<more_images>\r\n" + images + "</more_images>\r\n" +
                                "<scids>" + scid + "</scids>\r\n" +
                                "<href>" + webUrl + "/shop/product.jsp?id=" + jProduct.optString("objId") + "</href>\r\n" +
                                "</item>\r\n";
                    }
                        // A batch is written when it reaches 1000 items, or at the last product
                        // while items are pending; 2500 products give 1.xml and 2.xml with 1000
                        // items each and 3.xml with 500. index is raised before the file name is
                        // built, so numbering starts at 1.
                        if (count == 1000) {
                            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
                                    "<items>\r\n" +
                                    Drugsxml +
                                    "</items>\r\n";
                            index++;
                            File f = new File(GooddoctorSearchUrl + "/taobao/item/" + index + ".xml");
                            if (!f.exists()) {
                                f.createNewFile();
                            }
                            // The writer uses UTF-8 to match the encoding named in the XML header,
                            // and replaces the content of a file left by an earlier run under the
                            // same number.
                            PrintWriter pw = new PrintWriter(f, "UTF-8");
                            pw.write(xml);
                            pw.close();
                            // Resetting the counter and the buffer starts the next batch empty.
                            count = 0;
                            Drugsxml = "";
                        } else if ((i + 1) == total && count > 0) {
                            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
                                    " <items>\r\n" +
                                    Drugsxml +
                                    "</items>\r\n";
                            index++;
                            File f = new File(GooddoctorSearchUrl + "/taobao/item/" + index + ".xml");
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
                //生成分类xml
                String columnxml = "";
                // The category tree is two levels deep: each child of c_10000 and, inside a <cats>
                // element, that child's own children; ids lose their first two characters, as the
                // item scids do.
                List<JSONObject> listcolumn = IsoneBaseEngine.columnService.getAllColumnChildren("c_10000");
                for (JSONObject jColumn : listcolumn) {
                    if (jColumn != null) {
                        String scid = jColumn.optString("id").substring(2);
                        columnxml += "<cat>\r\n" +
                                "<scid>" + scid + "</scid>\r\n" +
                                "<name>" + jColumn.optString("name") + "</name>\r\n";
                        List<JSONObject> listcolumn2 = IsoneBaseEngine.columnService.getAllColumnChildren(jColumn.optString("id"));
                        if (listcolumn2.size() > 0) {
                            columnxml += "<cats>\r\n";
                            String columnxml2 = "";
                            for (JSONObject jColumn2 : listcolumn2) {
                                if (jColumn2 != null) {
                                    scid = jColumn2.optString("id").substring(2);
                                    columnxml2 += "<cat>\r\n" +
                                            "<scid>" + scid + "</scid>\r\n" +
                                            "<name>" + jColumn2.optString("name") + "</name>\r\n" +
                                            "</cat>\r\n";
                                }
                            }
                            columnxml += columnxml2 + "</cats>\r\n";
                        }
                        columnxml += "</cat>\r\n";
                    }
                }
                // One timestamp is shared by SellerCats.xml and FullIndex.xml, so both show the
                // same modified time.
                String currtime = DateUtil.getLongDate(System.currentTimeMillis());
                String SellerCatsxml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
                        "<root>\r\n" +
                        "<version>1.0</version>\r\n" +
                        "<modified>" + currtime + "</modified>\r\n" +
                        "<seller_id>" + webName_cn + "</seller_id>\r\n" +
                        "<seller_cats>\r\n" + columnxml + "</seller_cats>\r\n" +
                        "</root>\r\n";
                // The category file sits beside the item directory and is rewritten on every
                // enabled run, even when no item files were written.
                File fcats = new File(GooddoctorSearchUrl + "/taobao/SellerCats.xml");
                if (!fcats.exists()) {
                    fcats.createNewFile();
                }
                PrintWriter pwfcats = new PrintWriter(fcats, "UTF-8");
                pwfcats.write(SellerCatsxml);
                pwfcats.close();
                //这个地方根据生成的文件个数动态添加
                if (index > 0) {
                    String sitxml = "";
                    for (int i = 1; i <= index; i++) {
                        sitxml += "<outer_id action=\"upload\">" + i + "</outer_id>\r\n";
                    }
                    if (StringUtils.isNotBlank(sitxml)) {
                        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
                                "<root>\r\n" +
                                "<version>1.0</version>\r\n" +
                                "<modified>" + currtime + "</modified>\r\n" +
                                "<seller_id>" + webName_cn + "</seller_id>\r\n" +
                                "<cat_url>" + webUrl + "/taobao/SellerCats.xml</cat_url>\r\n" +
                                "<dir>" + webUrl + "/taobao/item/</dir>\r\n" +
                                "<item_ids>\r\n" +
                                sitxml +
                                "</item_ids>\r\n" +
                                "</root>\r\n";
                        File f = new File(GooddoctorSearchUrl + "/taobao/FullIndex.xml");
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
            // Any exception skips the rest of the run, is printed and logged, and is not rethrown,
            // so callers see a normal return.
            e.printStackTrace();
            log.error(e);
        } finally {
            // Cleared under the same lock so the next call can start; this runs after success,
            // after failure and when the feed is disabled.
            synchronized (LOCK_KEY) {
                isRunning = false;
            }
        }
    }

    /** Escapes the markup characters of a feed value and keeps all other text as it is; null gives "". */
    static String escapeXml(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
