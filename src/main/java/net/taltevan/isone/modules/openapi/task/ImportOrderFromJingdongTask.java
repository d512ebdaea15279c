/*
 * Scheduled task that pulls orders awaiting stock-out from each configured Jingdong shop and
 * imports them locally. exec guards against overlapping runs with a static flag and reads shop IDs
 * from a cached comma-separated list. For each valid shop it fetches the orders, hands them to the
 * import helper and writes a per-shop log with timing and counts. After a run it resubmits itself
 * to the task runner when a positive interval is cached under its LOCK_KEY.
 */
package net.taltevan.isone.modules.openapi.task;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.openapi.PlatformShopUtil;
import net.taltevan.isone.modules.openapi.bean.ExecuteReport;
import net.taltevan.isone.modules.openapi.jingdong.JingdongOrderImportHelper;
import net.taltevan.isone.modules.openapi.jingdong.JingdongOrderUtils;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ImportOrderFromJingdongTask implements ITask {

    /**
     * Static, so it is shared by every instance of this task; exec reads and writes it only inside
     * blocks synchronized on LOCK_KEY.
     */
    public static boolean isRunning = false;
    public static final String LOCK_KEY = "ImportOrderFromJingdongTask";
    long intervalExecTime = 0;

    /**
     * The value is read from the cache on every call, not from the intervalExecTime field; optLong
     * gives 0 when this task's key is absent, and 0 means no rescheduling.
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
            // The check and the set happen under one lock on the constant string, so a second exec
            // that arrives while one is running returns at once instead of importing twice.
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
                // Returning here still runs the outer finally, which clears the flag and
                // reschedules.
                return;
            }
            for (String shopId : shopIds) {

                JSONObject jShop = PlatformShopUtil.getCompleteShop(shopId);
                // A missing shop, or a blank shopCode or merchantId below, skips only that shop. The
                // remaining shops are still imported.
                if (jShop == null) {
                    continue;
                }
                String shopCode = jShop.optString("shopCode");
                String merchantId = jShop.optString("merchantId");
                if (StringUtils.isBlank(shopCode) || StringUtils.isBlank(merchantId)) {
                    System.out.println("......ImportOrderFromJingdongTask.java shopCode or merchantId is null....shopId=" + shopId);
                    continue;
                }
                long executeBeginTime = System.currentTimeMillis();
                //开启一个新的log
                ExecuteReport executeReport = new ExecuteReport();
                JSONObject jLog = IsoneModulesEngine.executeTimeLogService.getNewInitLog(merchantId, "u_sys", "OpenPlatform_Order_Import");
                try {
                    //获取所有订单
                    JSONObject jSearchArgs = new JSONObject();//构造查询参数对象
                    // Dates and sort type are left blank, so only the WAIT_SELLER_STOCK_OUT state
                    // and the optional field list shape the query.
                    jSearchArgs.put("start_date", "");//订单开始时间
                    jSearchArgs.put("end_date", "");//订单结束时间
                    jSearchArgs.put("dateType", "");//时间区分
                    jSearchArgs.put("order_state", "WAIT_SELLER_STOCK_OUT");//等待出库订单
                    jSearchArgs.put("optional_fields", JingdongOrderUtils.getOrderOptionalFields());//获得可选字段查询值
                    jSearchArgs.put("sortType", "");//排序方式
                    JSONArray orderLists = JingdongOrderUtils.getJingdongOrders(jShop, jSearchArgs);//获取京东订单
                    // A null or empty result skips the import, and the finally below still writes
                    // a summary from the fresh report.
                    if (orderLists != null && orderLists.length() > 0) {
                        JingdongOrderImportHelper.doImportAllJingdongOrder(orderLists, merchantId, "u_sys", jShop, jLog, executeReport, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    //输出log
                    String logInfo = "订单导入出现异常。错误信息：" + e.getMessage();
                    // The error is recorded on this shop's log, and the loop moves on to the next
                    // shop.
                    jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                } finally {
                    long executeEndTime = System.currentTimeMillis();
                    jLog = this.finalLog(jLog, executeBeginTime, executeEndTime, executeReport);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            //清掉正在执行中的标志
            synchronized (LOCK_KEY) {
                // The flag is cleared before the interval is read, so a failing cache read here
                // cannot block later runs. For example, a cached interval of 60000 resubmits the
                // task to run about one minute after this run ends, while 0 or a missing entry
                // leaves it unscheduled.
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
        // With 1500 ms elapsed, 4 imported and 2 skipped, the saved text reads
        // 总耗时=1500毫秒。共成功导入订单数量=4; 未导入总数量=2.
        logInfo = logInfo + "。共成功导入订单数量=" + executeReport.getTotalAddSuccess();//共成功导入订单数量=
        logInfo = logInfo + "; 未导入总数量=" + executeReport.getTotalSkip();//未导入总数量=
        jLog = IsoneModulesEngine.executeTimeLogService.realSaveLog(jLog, logInfo);

        return jLog;
    }

    /**
     * 从缓存对象中获取需要自动导入订单的店铺ID集合
     *
     * @throws Exception
     */
    private List<String> getShopIds() throws Exception {
        List<String> result = new ArrayList<String>();
        //从缓存中
        String s = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent("init_AutoImportOrderFromJingdongShopIds");
        if (StringUtils.isNotBlank(s)) {
            JSONObject jObj = new JSONObject(s);
            String shopIds = jObj.optString("shopIds");
            if (StringUtils.isNotBlank(shopIds)) {
                // The split does not trim and keeps inner empty entries, so "a, b" gives the IDs
                // "a" and " b", and each ID is looked up exactly as split.
                String shopId[] = shopIds.split(",");
                for (int i = 0; i < shopId.length; i++) {
                    result.add(shopId[i]);
                }
            }
        }
        return result;
    }
}
