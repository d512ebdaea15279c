/*
 * Reads the head_merchant system arguments and, when the build switch is on and an output path is
 * set, writes each non-null product of list c_10000 as GBK-encoded drug XML, 1000 drugs per file,
 * under the path's 360/item folder. It then writes a sitemap index that points at each file
 * through webUrl. Products are loaded as checkout-or-head copies, priced with normalPricePolicy
 * and given a 350X350 image path before their dynamic attributes are mapped to drug fields. A
 * static flag guarded by LOCK_KEY stops overlapping calls to run, and errors are logged rather
 * than rethrown.
 */
package net.taltevan.thirdinterface.syt.process;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.commons.DateUtil;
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

/**
 * 功能 : 读取系统参数，生成指定固定名称的文本文件
 *
 */
public class Build360GooddoctorSearchProcess {
    /**
     * Shared by all callers; within this class it is read and written only inside a block
     * synchronized on LOCK_KEY.
     */
    public static boolean isRunning = false;
    /**
     * A string literal is interned, so every synchronized block on it locks the same object.
     */
    public static final String LOCK_KEY = "Build360GooddoctorSearchProcess";
    private static Log log = LogFactory.getLog(Build360GooddoctorSearchProcess.class);

    /**
     * If another call is still in progress, this returns at once instead of waiting; exceptions
     * inside the body are caught, not thrown.
     */
    public static void run(String[] args) throws Exception {
        // The test and the set sit in one synchronized block so two threads cannot both see false
        // and both start.
        synchronized (Build360GooddoctorSearchProcess.LOCK_KEY) {
            if (isRunning) {
                return;
            }
            Build360GooddoctorSearchProcess.isRunning = true;
        }
        try {

            JSONObject jArgument = IsoneModulesEngine.sysArgumentService.getSysArgument("head_merchant", "col_sysargument");
            JSONObject jArgumentValues = SysArgumentUtil.getValues(jArgument);

            String Bulid360GooddoctorSearch = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "Bulid360GooddoctorSearch");
            String GooddoctorSearchUrl = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "360GooddoctorSearchUrl");
            String webUrl = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "webUrl");

            // This passes only when the switch is exactly "true", so "TRUE" or " true" stops the
            // build, and the URL must be non-blank; the return still runs the finally block.
            if( !StringUtils.isNotBlank(Bulid360GooddoctorSearch) || !"true".equals(Bulid360GooddoctorSearch) || !StringUtils.isNotBlank(GooddoctorSearchUrl)){
                return;
            }
            // mkdirs also creates any missing parent folders.
            File fDirectory = new File(GooddoctorSearchUrl+"/360/item");
            if(!fDirectory.exists()) {
                fDirectory.mkdirs();
            }
			// The whole list is read: getRange from 0 to its size, which is cast from long to int.
			ISortList slist = IsoneModulesEngine.productService.getList("c_10000", "head_merchant");
			List<SortListObject> list = slist.getRange(0, (int) slist.getSize());
			List<String> ids = new Vector<String>();
			for (int i = 0; i < list.size(); i++) {
				ids.add(list.get(i).getObjid());
			}

            JSONArray apolloDrugtags = new JSONArray();
            
            String priceContext = "{attrs:{},factories:[{factory:UGF,isGroup:true,entityId:c_101}]}";
            JSONObject jContext = new JSONObject(priceContext);
            // This context map, with its single factory entry, is passed to the price helper
            // below.
            Map cxt = jContext.getObjectMap();
            List<JSONObject> productLists = IsoneModulesEngine.productService.getCheckoutOrHeadCopies(ids);
            // Order matters: versions are set first, then prices are attached, then image paths;
            // each step replaces productLists.
            IsoneModulesEngine.productService.setNoVersions(ids, productLists);
            productLists = PricePolicyHelper.getPriceValueList(productLists, "-1", "head_merchant", cxt, "normalPricePolicy");
            String defaultPath = "/upload/nopic_350.gif";
            productLists = ImageRelatedFileUtil.getProductsFirstRelatedSizeImageFullPath(productLists, "350X350", defaultPath);

            int count = 0;
            int index = 0;
            String Drugsxml = "";
            int total = productLists.size();
            while (total > 0 && productLists.get(total - 1) == null) total--;
            for (int i = 0; i < total; i++) {
                JSONObject jProduct = productLists.get(i);
				// Nulls in the middle still advance i but not count.
				if (jProduct == null) {
					continue;
				}
                String name = jProduct.optString("name");
				String logo = jProduct.optString("image0");
                // Relative image paths get webUrl prefixed; any value containing "http" is kept as
                // is.
                if(!logo.contains("http")) logo = webUrl + logo;
                
				String memberPrice = "";
                JSONArray priceValues = jProduct.optJSONArray("priceValues");
                if(priceValues != null){
					// Only the first price value is used; the price stays empty when none exists.
					JSONObject memberPriceValue = priceValues.optJSONObject(0);
					if (memberPriceValue != null) {
						memberPrice = memberPriceValue.optString("formatUnitPrice");
					}
				}
                String manufacture = "";
                String packagestr = "";
                String function = "";
                String group = "";
                String indications = "";

				JSONObject dynaAttrs = jProduct.optJSONObject("DynaAttrs");
				if (dynaAttrs != null) {
					JSONObject attr_60001 = dynaAttrs.optJSONObject("attr_60001");
					if (attr_60001 != null) {
						manufacture = attr_60001.optString("value");
					}
					JSONObject attr_50002 = dynaAttrs.optJSONObject("attr_50002");
					if (attr_50002 != null) {
						packagestr = attr_50002.optString("value");
					}
                    // The package falls back to attr_70001 when attr_50002 is missing or blank.
                    if (StringUtils.isBlank(packagestr)) {
                        JSONObject attr_70001 = dynaAttrs.optJSONObject("attr_70001");
                        if (attr_70001 != null) {
                            packagestr = attr_70001.optString("value");
                        }
                    }
					JSONObject attr_110000 = dynaAttrs.optJSONObject("attr_110000");
					if (attr_110000 != null) {
						function = attr_110000.optString("value");
					}
                    JSONObject attr_110001 = dynaAttrs.optJSONObject("attr_110001");
                    if (attr_110001 != null) {
                        group = attr_110001.optString("value");
                    }
                    JSONObject attr_110002 = dynaAttrs.optJSONObject("attr_110002");
                    if (attr_110002 != null) {
                        indications = attr_110002.optString("value");
                    }
				}
                String available = "否";
                // The availability is 是 only when ProductUtil.isCanPublish accepts the product.
                if(ProductUtil.isCanPublish(jProduct.optString("objId"),jProduct)){
                    available = "是";
                }
                String prescription = "处方";
                // A drug counts as prescription only if its name contains 处方药 and not 非处方药. The
                // second test is needed because 非处方药 itself contains 处方药 as a substring.
                if(name.indexOf("处方药") < 0 || name.indexOf("非处方药") >= 0){
                    prescription = "非处方";
                }

                count++;
                // The text fields pass through escapeXml; each drug's url is built from webUrl and
                // its objId.
                Drugsxml += "<drug name=\""+ BuildEtaoSearchProcess.escapeXml(name) +"\">\r\n" +
                        "<common>"+ BuildEtaoSearchProcess.escapeXml(name) +"</common>\r\n" +
                        "<url>"+ webUrl +"/shop/product.jsp?id="+jProduct.optString("objId")+"</url>\r\n" +
                        "<image>"+ logo +"</image>\r\n" +
                        "<price>" + memberPrice + "</price>\r\n" +
                        "<drate>0</drate>\r\n" +
                        "<package>"+BuildEtaoSearchProcess.escapeXml(packagestr)+"</package>\r\n" +
                        "<available>"+available+"</available>\r\n" +
                        "<prescription>"+ prescription +"</prescription>\r\n" +
                        "<function>" + BuildEtaoSearchProcess.escapeXml(function) + "</function>\r\n" +
                        "<indications>" + BuildEtaoSearchProcess.escapeXml(indications) + "</indications>\r\n" +
                        "<group>" + BuildEtaoSearchProcess.escapeXml(group) + "</group>\r\n" +
                        "<instruction></instruction>\r\n" +
                        "<manufacture>" + BuildEtaoSearchProcess.escapeXml(manufacture) + "</manufacture>\r\n" +
                        "</drug>\r\n";
                // A full batch is flushed; file numbers start at 1 and rise with each flush.
                if(count == 1000){
                    String xml = "<?xml version=\"1.0\" encoding=\"GBK\"?>\r\n" +
                            "<Drugs>\r\n" + Drugsxml + "</Drugs>\r\n";
                    index++;
                    File f = new File(GooddoctorSearchUrl+"/360/item/360_Drugs"+index+".xml");
                    if(!f.exists()) {
                        f.createNewFile();
                    }
                    // FileOutputStream truncates an existing file, so a rerun overwrites files
                    // with the same number; the GBK writer matches the encoding declared in the
                    // header.
                    PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(f), "GBK"),true);
                    pw.write(xml);
                    pw.close();
                    count = 0;
                    Drugsxml = "";
                }else if((i+1) == total){
                    String xml = "<?xml version=\"1.0\" encoding=\"GBK\"?>\r\n" +
                            " <Drugs>\r\n" + Drugsxml + "</Drugs>\r\n";
                    index++;
                    File f = new File(GooddoctorSearchUrl+"/360/item/360_Drugs"+index+".xml");
                    if(!f.exists()) {
                        f.createNewFile();
                    }
                    PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(f), "GBK"),true);
                    pw.write(xml);
                    pw.close();
                    count = 0;
                    Drugsxml = "";
                }
            }
            // The index is written only when at least one drug file exists; every entry shares one
            // lastmod date and points at webUrl, not the local path.
            if(index > 0){
                String sitxml = "";
                String currtime = DateUtil.getShortDate(System.currentTimeMillis());
                for(int i=1; i <= index; i++){
                    sitxml += "<sitemap>\r\n" +
                            "        <loc>"+webUrl+"/360/item/360_Drugs"+ i +".xml</loc>\r\n" +
                            "        <lastmod>" + currtime + "</lastmod>\r\n" +
                            "    </sitemap>\r\n";
                }
                if(StringUtils.isNotBlank(sitxml)) {
                    String xml = "<?xml version=\"1.0\" encoding=\"GBK\"?>\r\n" +
                            "<sitemapindex>\r\n" + sitxml + "</sitemapindex>\r\n";
                    // The index file sits at the root of the output path, beside the 360 folder.
                    File f = new File(GooddoctorSearchUrl+"/Sitemapindex.xml");
                    if(!f.exists()) {
                        f.createNewFile();
                    }
                    PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(f), "GBK"),true);
                    pw.write(xml);
                    pw.close();
                }
            }
        } catch( Exception e) {
            // The exception is printed and logged; the caller sees a normal return.
            e.printStackTrace();
            log.error(e);
        } finally {
            // This clears the flag after success, an early return or an exception, so the next
            // call can run.
            synchronized (Build360GooddoctorSearchProcess.LOCK_KEY) {
                Build360GooddoctorSearchProcess.isRunning = false;
            }
        }
    }
}
