/*
 * Handles offline card-score records of the interaction engine. It logs score earned from card
 * spending, scans the transfer queue for records matching a user and an operation type, and
 * reports whether any such record exists. checkTransferStatus is built on the scan, so each call
 * reads the whole queue and fails the same way the scan does.
 */
package net.taltevan.isone.modules.account.impl;

import java.sql.Timestamp;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

public class OffLineIntegralHelper {

    /**
     * 增加卡消费积分
     */
    public static boolean addExchangeScore(JSONObject jUser, int cardId, double amount, long transactionTime, String transactionReason) {

        try {
            // The score comes from the head merchant's rules for this user and is narrowed to
            // float for the log, without the divide100 step used in addMemberAccount. Any failure
            // is printed and reported as false.
            double cardScore = InteractionUtils.getCardScore("head_merchant", jUser.optString("id"), amount);

            //交易日志
            IsoneInteractionEngine.interactionService.addExchangeScoreLog(cardId, new Timestamp(transactionTime), transactionReason,(float)cardScore);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 根据userId和optType获取转积分记录列表
     */
    public static List<JSONObject> getTransferRecordList(String userId, String optType) {
        // Stays empty when the queue is empty or no record matches.
        List<JSONObject> list = new Vector<>();
        try {
            IQueueService queueService = IsoneInteractionEngine.interactionService.getTransferQueueService();
            if (queueService.isQueEmpty()) {//当队列为空时
                return list;
            }
            ISortList iSortList = queueService.getList();//拿到列表
            //分页
            int totalCount = (int) iSortList.getSize();//总的数量
            int currCount = 0;//当前读取到第几条了
            int startCount = 0;
            int lastCount = 0;
            // The queue is read in batches that start 100 apart. With 250 entries, startCount runs
            // 0, 100, 200, the second getRange argument is 100, 100 and then 50, and currCount
            // reaches 250, which ends the loop.
            while (currCount < totalCount) {
                if (startCount + 100 > totalCount) {
                    lastCount = totalCount;
                } else {
                    lastCount = startCount + 100;
                }
                currCount = lastCount;
                lastCount = lastCount - startCount;//分100批从队列里捞数据
                List<SortListObject> sortObj = iSortList.getRange(startCount, lastCount);//取出当前批的数据
                for (SortListObject sObj : sortObj) {
                    String objId = sObj.getObjid();
                    // Only "trans_" ids are looked up, and a record is kept only when both its
                    // "userId" and "optType" equal the arguments exactly.
                    if (!objId.startsWith("trans_")) {
                        continue;
                    }
                    JSONObject jTransferInfo = IsoneInteractionEngine.interactionService.getTransferInfo(objId);
                    if (jTransferInfo != null && jTransferInfo.optString("userId").equals(userId) && jTransferInfo.optString("optType").equals(optType)) {
                        list.add(jTransferInfo);
                    }
                }
                startCount += 100;//获取下一批数据
            }
        } catch (Exception e) {
            // On error, the failure is passed to the caller instead of a partial list.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return list;
    }


    /**
     * 判断此用户是否存在此类型的转积分记录
     */
    public static boolean checkTransferStatus(String userId, String optType) {
        // Any single match gives true; a scan failure reaches the caller as a RuntimeException
        // instead of a false.
        List<JSONObject> list = getTransferRecordList(userId, optType);
        if (list != null && list.size() > 0) {
            return true;
        } else {
            return false;
        }
    }
}
