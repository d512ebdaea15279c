/*
 * Drains the export condition queue and turns each queued entry into an order export. run first
 * claims a static flag under a lock, so only one call works at a time and later callers return at
 * once. Each entry's objid names two stored objects: serialized search arguments, and a JSON text
 * holding the export type and export id. Together they drive the builder chosen for that type.
 * Every entry is removed from the queue after its attempt, whether the export worked or not, and
 * the flag is cleared in the outer finally.
 */
package net.taltevan.isone.modules.order.export.process;

import java.util.List;

import net.taltevan.discovery.search.client.query.SortField;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.order.OrderSearchArgs;
import net.taltevan.isone.lucene.search.order.OrderSearchArgsCopy;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.export.OrderExcelHelperFactory;
import net.taltevan.isone.modules.order.export.bean.ExportType;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

public class ExportOrderProcess {
    public static boolean isRunning = false;
    public static final String LOCK_KEY = "ExportOrderProcess";
    private static Log log = LogFactory.getLog(ExportOrderProcess.class);

    public static void run(String[] args) throws Exception {
        // The check and the set happen under one lock, so two concurrent callers cannot both see
        // false and both go on.
        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            }

            isRunning = true;
        }
        int maxSheetnumb=60000;
        try {
            // The optional first argument caps rows per sheet; a missing argument or non-numeric
            // text lands in the catch and keeps 60000.
            maxSheetnumb= Integer.parseInt(args[0]);
        } catch (Exception e) {
           maxSheetnumb=60000;
        }

        try {
            IQueueService queueService = IsoneFulltextSearchEngine.expConditionQueueService;
            if (queueService.isQueEmpty()) {
                // This early return still passes through the outer finally, so the running flag is
                // reset.
                return;
            }
            while (!queueService.isQueEmpty()) {
                // 根据队列，查询出来的查询条件
                List<SortListObject> ques = queueService.peek(100);
                for (SortListObject que : ques) {
                    try {
                        String objId = que.getObjid();
                        byte[] bytes = IsoneOrderEngine.exportService
                                .getPigeon().getFlexObjectFactory()
                                .getBytes(objId);
                        // 根据队列，查询出来的导出信息
                        String conditionStr = StaticPigeonEngine.pigeon
                                .getFlexObjectFactory().getContent(
                                        objId + "_info");
                        // Entries lacking either stored object are skipped, but the finally below
                        // still deletes them from the queue.
                        if (bytes != null && StringUtils.isNotBlank(conditionStr)) {
                            OrderSearchArgs orderSearchArgs = new OrderSearchArgs();
                            OrderSearchArgsCopy orderSearchArgsCopy = (OrderSearchArgsCopy) Util
                                    .bytesToBean(bytes,
                                            OrderSearchArgsCopy.class);
                            orderSearchArgs
                                    .setOrderSearchArgsCopy(orderSearchArgsCopy);
                            // Exported rows are sorted by aliasCode; the boolean third argument is
                            // passed to SortField as given.
                            SortField[] sortFields = new SortField[]{new SortField(
                                    "aliasCode", SortField.Type.STRING, true)};
                            orderSearchArgs.setSortFields(sortFields);
                            JSONObject condition = new JSONObject(conditionStr);
                            String expTypeStr = condition.optString("expType");
                            String exportId = condition.optString("expId");
                            // valueOf throws on an unknown or empty expType; the inner catch then
                            // reports it and the entry is still deleted.
                            ExportType expType = ExportType.valueOf(expTypeStr);
                            OrderExcelHelperFactory.getBuilder(expType)
                                    .doExpOrderItem(orderSearchArgs, "订单商品信息",
                                            exportId,maxSheetnumb);
                        }
                    } catch (Exception e) {
                        // An error in one entry is printed and does not stop the rest of the
                        // batch; because the finally deletes the entry, a failed export is not
                        // tried again.
                        e.printStackTrace();
                    } finally {
                        // 完成，删除队列
                        queueService.deleteQueue(que);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
        } finally {
            synchronized (LOCK_KEY) {
                isRunning = false;
            }
        }
    }
}
