/*
 * Scheduled task that pushes local sellable stock to each configured Jingdong shop. exec uses a
 * static-flag guard and self-resubmission and reads shop IDs from its own cache key. For each
 * valid shop it walks the local products related to that shop and calls updateToJingdong for each
 * product. updateToJingdong resolves the Jingdong product, reads the product's SKUs and sends each
 * real SKU's sellable count, writing one log line per SKU or per failure. A summary with the
 * elapsed time closes each shop's log.
 */
package net.taltevan.isone.modules.openapi.task;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.openapi.OpenAPIUtils;
import net.taltevan.isone.modules.openapi.PlatformShopUtil;
import net.taltevan.isone.modules.openapi.bean.ExecuteReport;
import net.taltevan.isone.modules.openapi.jingdong.JingDongErrorCodeHelper;
import net.taltevan.isone.modules.product.inventory.ProductInventoryHelper;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.thirdinterface.IsoneThirdInterfacesEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 每隔一段时间，从本地商铺，更新库存到京东店铺上
 */
public class UpdateQuantityToJingdongTask implements ITask {

    /**
     * This flag is separate from the order import task's flag, so a stock update and an order
     * import can run at the same time; each task blocks only overlapping runs of itself.
     */
    public static boolean isRunning = false;
    public static final String LOCK_KEY = "UpdateQuantityToJingdongTask";
    long intervalExecTime = 0;

    /**
     * Reads the shared interval object from the cache on each call and picks the entry under this
     * task's LOCK_KEY, returning 0 when it is absent.
     */
    public long getIntervalExecTime() throws Exception {
        //从缓存中获取间隔执行时间
        String s = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent("init_task_IntervalExecTime_100");//任务间隔时间参数对象在100号副本
        if (StringUtils.isNotBlank(s)) {
            JSONObject jObj = new JSONObject(s);
            //从任务间隔时间参数对象中，获取本任务的执行间隔时间
            return jObj.optLong(LOCK_KEY);
        } else {
            //如果缓存中没有数据，则说明尚未设置间隔时间;返回0
            return 0;
        }
    }

    public void setIntervalExecTime(long intervalExecTime) {
        this.intervalExecTime = intervalExecTime;
    }

    @Override
    public void init(String params) throws Exception {
    }

    @Override
    public String getParams() throws Exception {
        return null;
    }

    @Override
    public void exec() throws Exception {
        //是否在运行,为否的情况下才继续执行
        synchronized (LOCK_KEY) {
            // The flag is checked and set under a lock on the constant LOCK_KEY string, so a
            // second concurrent exec returns without doing anything.
            if (isRunning) {
                return;
            } else {
                isRunning = true;
            }
        }
        try {
            //获取可以执行的店铺ID的集合
            List<String> shopIds = this.getShopIds();
            if (shopIds.size() == 0) {
                // The outer finally still runs, clearing the flag and rescheduling.
                return;
            }
            for (String shopId : shopIds) {
                JSONObject jShop = PlatformShopUtil.getCompleteShop(shopId);
                // A missing shop, or a blank shopCode or merchantId below, skips only that shop. The
                // remaining shops are still synchronized, and nothing is logged for the skipped one.
                if (jShop == null) {
                    continue;
                }
                String shopCode = jShop.optString("shopCode");
                String merchantId = jShop.optString("merchantId");
                if (StringUtils.isBlank(shopCode) || StringUtils.isBlank(merchantId)) {
                    continue;
                }
                long executeBeginTime = System.currentTimeMillis();
                //开启一个新的log
                ExecuteReport executeReport = new ExecuteReport();
                // One log is opened per shop, under merchantId with the
                // OpenPlatform_Product_BatchQuantity type, and every per-SKU line for this shop is
                // written to it.
                JSONObject jLog = IsoneModulesEngine.executeTimeLogService.getNewInitLog(merchantId, "u_sys", "OpenPlatform_Product_BatchQuantity");
                try {
                    //获取关联的本地商品ID集合
                    ISortList iSortList = IsoneModulesEngine.openRelationService.getList(merchantId, OpenAPIUtils.PLATFORM_JINGDONG, shopCode, OpenAPIUtils.RELATION_TYPE_PRODUCT);
                    // The relation list holds the local products linked to this merchant's
                    // Jingdong shop, and each entry's objid is used as the local product ID.
                    List<SortListObject> list = iSortList.getRange(0, -1);
                    // updateToJingdong catches its own exceptions, so one failing product does not
                    // stop the rest; only a failure while loading the relation list reaches the
                    // catch below.
                    for (SortListObject product : list) {
                        String productId = product.getObjid();
                        //批量更新已关联的京东商品的库存
                        updateToJingdong(jShop, jLog, productId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    //输出log
                    String logInfo = "订单导入出现异常。错误信息：" + e.getMessage();
                    jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                } finally {
                    long executeEndTime = System.currentTimeMillis();
                    // This runs even after an error, so every shop that passed the checks gets a
                    // summary with its elapsed time.
                    jLog = this.finalLog(jLog, executeBeginTime, executeEndTime, executeReport);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            //清掉正在执行中的标志
            synchronized (LOCK_KEY) {
                // The flag is cleared first. A cached interval of 300000 then resubmits this task
                // about five minutes after the run ends, while 0 or no entry stops the cycle.
                isRunning = false;
                //再次submit本方法，等待以后再次被调用
                if (getIntervalExecTime() > 0) {
                    IsoneJobsEngine.taskRunner.submit(this, System.currentTimeMillis() + getIntervalExecTime());
                }
            }
        }
    }


    /**
     * 最终log输出
     */
    private JSONObject finalLog(JSONObject jLog, long beginTime, long endTime, ExecuteReport executeReport) throws Exception {
        //输出log
        String logInfo = "总耗时=" + (endTime - beginTime) + "毫秒";//总耗时=
        // For 800 ms elapsed the text starts with 总耗时=800毫秒 and then appends the report's success
        // and skip counts.
        logInfo = logInfo + "。共成功导入订单数量=" + executeReport.getTotalAddSuccess();//共成功导入订单数量=
        logInfo = logInfo + "; 未导入总数量=" + executeReport.getTotalSkip();//未导入总数量=
        jLog = IsoneModulesEngine.executeTimeLogService.realSaveLog(jLog, logInfo);

        return jLog;
    }


    /**
     * 更新本地商家的某商品库存到指定的京东店铺上
     *
     * @param jShop     店铺对象
     * @param jLog      日志对象
     * @param productId 本地商品ID
     */
    private void updateToJingdong(JSONObject jShop, JSONObject jLog, String productId) {
        // Every exception is caught, printed and logged, so a product that fails partway may have
        // only some of its SKUs updated and logged.
        try {
            // jLog is a local reference here, so reassigning it from saveLog does not change the
            // caller's jLog; within this method, each saveLog call receives the log returned by
            // the previous one.
            String shopCode = jShop.optString("shopCode");
            String shopName = jShop.optString("shopName");
            //根据本地商品ID，获取商品名称
            JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
            String productName = jProduct.optString("name");
            //获取该商品ID在京东商城上面的商品ID
            String jingdongProductId = IsoneModulesEngine.openPlatformService.getRelevanceProductId(productId, OpenAPIUtils.PLATFORM_LocalMall, OpenAPIUtils.PLATFORM_JINGDONG, shopCode);
            // A blank or "0" relevance ID means the product has no counterpart on this shop, so
            // one error line is logged and no stock is sent.
            if (StringUtils.isBlank(jingdongProductId) || jingdongProductId.equals("0")) {
                String logInfo = "商品【" + productName + "】库存同步到【" + shopName + "】出错，错误信息为：指定店铺不存在该商品！";
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                return;
            }
            //获取指定商品的全部SKU信息
            List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
            // With several SKUs, the isHead entry is skipped and each remaining one is sent; for
            // example, 3 SKUs with one head give 2 stock updates and 2 log lines.
            if (skus.size() > 1) {//有属性的SKU
                //需要取的是真实有效的SKU--sku对象中有个isHead字段如果为true获取到的是虚拟商品
                for (JSONObject jSku : skus) {
                    if (jSku.optBoolean("isHead")) {//sku对象中有个isHead字段如果为true获取到的是虚拟商品，跳过即可
                        continue;
                    }
                    String realSkuId = jSku.optString("skuId");
                    // The sellable count comes from the inventory helper for this product and SKU
                    // and is passed on as text, so a missing value is sent as an empty string.
                    JSONObject jSkuStock = ProductInventoryHelper.getSkuInventory(jProduct, jSku);
                    String sellableCount = jSkuStock.optString("sellableCount");
                    JSONObject jingdongResponse = IsoneThirdInterfacesEngine.jdProductSkuService.productSkuUpdateStock(jShop, "",
                            realSkuId, sellableCount, "");
                    String responseCode = jingdongResponse.optString("code");
                    String logInfo = "";
                    // Only code "0" counts as success; any other code, including the empty string
                    // from a missing code, logs a failure along with the helper's error text.
                    if (responseCode.equals("0")) {
                        logInfo = "商品【" + productName + "】ERP编码【" + realSkuId + "】库存【" + sellableCount + "】同步到【" + shopName + "】成功";
                    } else {
                        logInfo = "商品【" + productName + "】ERP编码【" + realSkuId + "】库存【" + sellableCount + "】同步到【" + shopName + "】失败，错误代码为：" + responseCode;
                        logInfo = logInfo + "，错误信息为：" + JingDongErrorCodeHelper.getErrorMsg(jingdongResponse);
                    }
                    jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                }
            } else {//无属性的SKU
                // An empty SKU list makes get(0) throw. The catch below prints it and writes a log
                // line for that product.
                JSONObject jSku = skus.get(0);
                // Here the single SKU is sent without an isHead check, unlike the loop above.
                String realSkuId = jSku.optString("skuId");
                JSONObject jSkuStock = ProductInventoryHelper.getSkuInventory(jProduct, jSku);
                String sellableCount = jSkuStock.optString("sellableCount");
                JSONObject jingdongResponse = IsoneThirdInterfacesEngine.jdProductSkuService.productSkuUpdateStock(jShop, "",
                        realSkuId, sellableCount, "");
                String responseCode = jingdongResponse.optString("code");
                String logInfo = "";
                if (responseCode.equals("0")) {
                    logInfo = "商品【" + productName + "】ERP编码【" + realSkuId + "】库存【" + sellableCount + "】同步到【" + shopName + "】成功";
                } else {
                    logInfo = "商品【" + productName + "】ERP编码【" + realSkuId + "】库存【" + sellableCount + "】同步到【" + shopName + "】失败，错误代码为：" + responseCode;
                    logInfo = logInfo + "，错误信息为：" + JingDongErrorCodeHelper.getErrorMsg(jingdongResponse);
                }
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
            }

        } catch (Exception e) {
            e.printStackTrace();
            try {
                // This line names the product ID, since the failure may come before the product
                // name is read; a failure while logging is only printed, so the caller goes on to
                // the next product.
                IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "商品ID【" + productId + "】库存同步到【" + jShop.optString("shopName") + "】出错，错误信息为：" + e.getMessage());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * 从缓存对象中获取需要同步库存到京东的店铺ID集合
     *
     * @throws Exception
     */
    private List<String> getShopIds() throws Exception {
        List<String> result = new ArrayList<String>();
        //从缓存中
        String s = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent("init_AutoUpdateQuantityToJingdongShopIds");
        if (StringUtils.isNotBlank(s)) {
            JSONObject jObj = new JSONObject(s);
            String shopIds = jObj.optString("shopIds");
            if (StringUtils.isNotBlank(shopIds)) {
                // Entries are used as split, without trimming, so "7,8" yields the shops "7" and
                // "8", and a blank cache value yields an empty list.
                String shopId[] = shopIds.split(",");
                for (int i = 0; i < shopId.length; i++) {
                    result.add(shopId[i]);
                }
            }
        }
        return result;
    }
}
