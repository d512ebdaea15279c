/*
 * Pushes card-batch totals for each merchant to an ERP endpoint. sendMsg pages the cardInfoType
 * merchant queue 20 ids at a time and calls sendCardData for each id. sendCardData builds one JSON
 * record per queued batch, calling statisticsCard twice to sum the cards with status N and with
 * status Y. It then posts the array through executionSend, using the shared post field, and drains
 * that merchant's batch queue. After every merchant is processed the merchant queue is drained
 * too, whatever each merchant's outcome, because sendCardData catches its own exceptions.
 */
package net.taltevan.isone.modules.interaction.sender.card;

import java.math.BigDecimal;
import java.util.List;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.UTF8PostMethod;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.interaction.bean.InteractionLogAction;
import net.taltevan.isone.modules.interaction.bean.InteractionLogType;
import net.taltevan.isone.modules.interaction.sender.IMsgSendPolicy;
import net.taltevan.isone.modules.interaction.service.InteractionSysArgumentUtils;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 卡券批次数据对接
 */
public class CardDataSendPolicy implements IMsgSendPolicy {


    /**
     * Set per merchant in sendCardData and read again by executionSend for the response body, so
     * it carries state between those two calls.
     */
    private UTF8PostMethod post = null;

    @Override
    public void sendMsg() throws Exception {
        String listName = this.getObjType() + "_MerchantIdQueueList";
        ISortList iSortList = IsoneInteractionEngine.dataSendQueueService.getList(listName, true);

        // The size is read once, and both loops below are bounded by this count rather than by the
        // live list.
        long merSize = iSortList.getSize();
        if (merSize == 0) {
            return;
        }

        int start = 0;
        int limit = 20;
        int depth = 0;

        //获取商家
        while (start < merSize) {
            List<SortListObject> merLists = iSortList.getRange(start, limit);
            if (merLists == null || merLists.size() == 0) {
                break;
            }
            // Advances by the number of entries actually returned, so a short last page brings
            // start up to merSize and ends the loop.
            start += merLists.size();

            List<String> merIds = Util.getIds(merLists);
            for (String mid : merIds) {
                sendCardData(mid);
            }

            // Stops after 300000 pages even if start has not reached merSize.
            if (++depth > 300000) {
                System.out.println("###############################获取商家list数据出现死循环-get");
                break;
            }
        }

        //清除商家list中的数据
        start = 0;
        depth = 0;
        while (start < merSize) {
            // Always reads from index 0 because each delete shifts the remaining entries forward.
            // The page is capped at merSize - start so that no more than the counted entries are
            // removed. With merSize 45 the pages are 20, 20 and 5.
            List<SortListObject> merLists = iSortList.getRange(0, (int) Math.min(limit, merSize - start));
            if (merLists == null || merLists.size() == 0) {
                break;
            }
            start += merLists.size();

            for (SortListObject listObject : merLists) {
                iSortList.delete(listObject);
            }

            if (++depth > 300000) {
                System.out.println("###############################清除商家list数据出现死循环-clear");
                break;
            }
        }

    }

    @Override
    public String getObjType() {
        return "cardInfoType";
    }

    /**
     * 发送批次数据信息
     *
     * @param merId
     */
    private void sendCardData(String merId) {

        try {
            // Queue of batch ids for this merchant under the cardInfoType key.
            ISortList iSortList = IsoneInteractionEngine.dataSendQueueService.getQueueRecordList(this.getObjType(), merId);

            long size = iSortList.getSize();

            //获取批次数据
            int start = 0;
            int limit = 20;
            int depth = 0;

            // All of the merchant's batches are collected into this one array and sent in a single
            // POST.
            JSONArray jArray = new JSONArray();

            while (start < size) {
                List<SortListObject> lists = iSortList.getRange(start, limit);
                if (lists == null || lists.size() == 0) {
                    break;
                }
                start += lists.size();

                List<String> batchIds = Util.getIds(lists);
                JSONObject jBatchCard = null;
                JSONObject jResult = null;
                JSONObject jInfo = null;
                for (String batchId : batchIds) {
                    //得到每个批次批次信息
                    jBatchCard = IsoneModulesEngine.cardBatchService.getCardBatch(batchId);
                    jInfo = new JSONObject();
                    jInfo.put("id", batchId);
                    jInfo.put("batchId", batchId);
                    jInfo.put("outerName", jBatchCard.optString("outerName"));
                    jInfo.put("transactionTime", jBatchCard.optString("createTime"));
                    //统计该批次卡
                    jResult = statisticsCard(batchId, "N");
                    if (jResult != null) {
                        jInfo.put("amt", jResult.optString("amt"));
                        jInfo.put("realAmt", jResult.optString("realAmt"));
                    } else {
                        jInfo.put("amt", "0");
                        jInfo.put("realAmt", "0");
                    }
                    //统计状态为预备卡

                    jResult = statisticsCard(batchId, "Y");
                    if (jResult != null) {
                        jInfo.put("preparatoryAmt", jResult.optString("amt"));
                        jInfo.put("preparatoryRealAmt", jResult.optString("realAmt"));
                    } else {
                        jInfo.put("preparatoryAmt", "0");
                        jInfo.put("preparatoryRealAmt", "0");
                    }
                    jArray.put(jInfo);
                }

                if (++depth > 300000) {
                    System.out.println("###############################获取批次batchList数据出现死循环-get");
                    break;
                }
            }

            //ERP对接地址
            String sysArgumentKey = "erpUrlCardRecord";
            // A blank URL or account id returns before any POST and before clearing, so the batch
            // ids stay queued for a later run.
            String url = InteractionSysArgumentUtils.getERPUrl(merId, sysArgumentKey);
            if (StringUtils.isBlank(url)) return;
            //ERP账号Id
            String acId = InteractionSysArgumentUtils.getERPAcId(merId);
            if (StringUtils.isBlank(acId)) return;
            post = new UTF8PostMethod(url);
            // Clearing below follows any reply that does not throw, including "success":"false",
            // which is only logged. A 404 reply throws, so the batch entries stay queued.
            try {
                // An empty array makes executionSend post nothing and return normally, so the
                // clearing below still runs.
                executionSend(jArray, acId);
            } finally {
                post.releaseConnection();
            }
            //清除批次中的数据
            start = 0;
            depth = 0;
            while (start < size) {
                // Uses the same read-from-0-and-delete pattern as the merchant queue, bounded by
                // the size read before sending.
                List<SortListObject> lists = iSortList.getRange(0, (int) Math.min(limit, size - start));
                if (lists == null || lists.size() == 0) {
                    break;
                }
                start += lists.size();

                for (SortListObject sortObject : lists) {
                    iSortList.delete(sortObject);
                }

                if (++depth > 300000) {
                    System.out.println("###############################清除批次batchList数据出现死循环-clear");
                    break;
                }
            }

        } catch (Exception e) {
            // Any exception for this merchant is printed here. sendMsg then moves on to the next
            // merchant and still removes this one from the merchant queue.
            e.printStackTrace();
            System.out.println("########sendCardDataError,merId=" + merId);
        }

    }


    /**
     * 统计
     *
     * @param cardBatchId
     * @param status
     * @return
     */
    private JSONObject statisticsCard(String cardBatchId, String status) {
        try {
            // Lists the cards of one batch that have the given status.
            ISortList iSortList = IsoneModulesEngine.cardService.getCardStatusList(cardBatchId, status);

            long size = iSortList.getSize();

            //获取批次数据
            int start = 0;
            int limit = 20;
            int depth = 0;

            // The totals are summed as BigDecimal so the decimal strings add up exactly.
            BigDecimal amtDecimal = new BigDecimal("0");
            BigDecimal realAmtDecimal = new BigDecimal("0");
            while (start < size) {
                List<SortListObject> lists = iSortList.getRange(start, limit);
                if (lists == null || lists.size() == 0) {
                    break;
                }
                start += lists.size();
                List<String> ids = Util.getIds(lists);
                List<JSONObject> cardList = IsoneModulesEngine.cardService.getListDataByIds(ids, false);
                for (JSONObject jCard : cardList) {
                    // amount is parsed as a decimal string. A card whose amount cannot be parsed
                    // throws, and the method then returns null.
                    amtDecimal = amtDecimal.add(new BigDecimal(jCard.optString("amount")));
                    // Cards with a blank realTransactionAmt add nothing to realAmt. Otherwise the
                    // long value is converted by PriceUtil.getMoneyValue before it is added.
                    if (StringUtils.isNotBlank(jCard.optString("realTransactionAmt"))) {
                        String realAmt = PriceUtil.getMoneyValue(jCard.optLong("realTransactionAmt"));
                        realAmtDecimal = realAmtDecimal.add(new BigDecimal(realAmt));
                    }
                }
                if (++depth > 300000) {
                    System.out.println("###############################获取cardList数据出现死循环-get");
                    break;
                }
            }
            JSONObject jResult = new JSONObject();

            // Rounds half up to two places: 12.345 becomes 12.35.
            jResult.put("amt", amtDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
            jResult.put("realAmt", realAmtDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());

            return jResult;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("########statisticsCard,batchId=" + cardBatchId + ", status=" + status);
        }
        // Reached only after an exception; the caller then reports "0" for both fields.
        return null;
    }

    private void executionSend(JSONArray jRecords, String acId) throws Exception {
        // Nothing is posted for an empty array.
        if (jRecords.length() > 0) {
            int code = InteractionUtils.sendURL(jRecords, acId, "jCardRecords", post);
            // Only 404 throws. Any code other than 200 or 404 returns normally without reading the
            // body, and the caller then clears the batch queue.
            if (code == 404) {//404 找不到
                String errorInfo = "连接不上，URL ";
                System.out.println(errorInfo);
                throw new Exception(errorInfo);
            } else if (code == 200) {
                String strResponse = post.getResponseBodyAsString();
                // A body without a success key makes getString throw. That exception reaches
                // sendCardData and skips the clearing.
                JSONObject jsonObject = new JSONObject(strResponse);
                //对接返回失败,将错误日志记录至数据库
                if (jsonObject.getString("success").equals("false")) {
                    //将远程通信错误记录但数据库中
                    JSONObject content = IsoneInteractionEngine.interactionService.getInteractionLogContent("0", this.getObjType(), InteractionLogType.card.name(), InteractionLogAction.c_cardInfo_send.name(), DateUtil.getNowTime(), jsonObject.toString(), "卡券对接失败", "0", "系统", "");
                    IsoneInteractionEngine.interactionService.addInteractionLog("interactionLog", IsoneInteractionEngine.interactionService.getSubListName("interactionLog", "yyyyMMdd"), content.toString());
                }
            }
        }
    }

}
