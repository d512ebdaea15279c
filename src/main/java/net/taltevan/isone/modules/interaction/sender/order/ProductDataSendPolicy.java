/*
 * Pushes queued product (SKU) records to each merchant's ERP endpoint in batches. It follows the
 * same flow as the order sender. sendMsg runs only while the objType queue is non-empty, then
 * walks every merchant id. For each one it peeks up to patchCount entries, builds a SKU array with
 * the interaction service and posts it under the parameter jSkus. A reply with success false is
 * printed and logged together with the list of SKUs that were sent, and after any reply other than
 * status 502 the sent entries are removed from the queue. The setters for objType, patchCount and
 * interactionLogService must run before sendMsg.
 */
package net.taltevan.isone.modules.interaction.sender.order;

import java.util.List;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.UTF8PostMethod;
import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.interaction.bean.InteractionLogAction;
import net.taltevan.isone.modules.interaction.bean.InteractionLogType;
import net.taltevan.isone.modules.interaction.bean.InteractionObjectType;
import net.taltevan.isone.modules.interaction.sender.IMsgSendPolicy;
import net.taltevan.isone.modules.interaction.service.ExtProductService;
import net.taltevan.isone.modules.interaction.service.InteractionLogService;
import net.taltevan.isone.modules.interaction.service.InteractionSysArgumentUtils;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProductDataSendPolicy implements IMsgSendPolicy {

    private String objType;

    /**
     * An exception for one merchant is printed and the next merchant is tried; an exception
     * fetching the merchant ids ends the run.
     */
    @Override
    public void sendMsg() throws Exception {
        //队列不为空时才推送
        if (!IsoneInteractionEngine.dataSendQueueService.isQueEmpty(objType)) {
            UTF8PostMethod post = null;
            try {
                List<String> mIds = InteractionUtils.getAllMerchandiseIds();
                if (null == mIds || mIds.size() <= 0) {
                    return;
                }

                for (String mid : mIds) {
                    try {
                        // Entries are only read here; they are deleted from the queue once a reply
                        // has been read, so every continue before the post leaves them queued.
                        List<SortListObject> sortListObjects = IsoneInteractionEngine.dataSendQueueService.peek(patchCount, objType, mid);
                        if (sortListObjects.size() == 0) {
                            continue;
                        }

                        // If no SKU data comes back for the peeked entries, nothing is sent and
                        // the entries remain for the next run.
                        JSONArray jSkus = IsoneInteractionEngine.interactionService.getProducts(sortListObjects, mid);

                        if (jSkus.length() <= 0) {
                            continue;
                        }

                        //发送数据
                        String sysArgumentKey = "erpUrlSkuInfos";
                        String url = InteractionSysArgumentUtils.getERPUrl(mid, sysArgumentKey);
                        if (StringUtils.isBlank(url)) {
                            continue;
                        }

                        // The acId is sent with the payload, so a merchant without one is reported
                        // on stdout and skipped, keeping its entries queued.
                        String acId = InteractionSysArgumentUtils.getERPAcId(mid);

                        if (StringUtils.isBlank(acId)) {
                            String errorInfo = "商家 " + mid + " 的系统参数acId未设置";
                            System.out.println(errorInfo);
                            continue;
                        }

                        post = new UTF8PostMethod(url);
                        int code = InteractionUtils.sendURL(jSkus, acId, "jSkus", post);
                        if (code != 502) {
                            String strResponse = post.getResponseBodyAsString();
                            JSONObject jsonObject = new JSONObject(strResponse);
                            // A missing success field makes getString throw, which lands in the
                            // catch below with nothing dequeued; a value of false is logged, but
                            // the batch is still removed afterwards.
                            if (jsonObject.getString("success").equals("false")) {
                                // 记录日志
                                System.out.println(jsonObject.toString());
                                int length = jSkus.length();
                                // Collects the sku field of every object in the array,
                                // comma-separated; for example, skus A1 and B2 become "A1,B2" once
                                // the trailing comma is cut. Entries that are not JSON objects are
                                // skipped.
                                StringBuilder sb = new StringBuilder(length * 10);
                                JSONObject jObj = null;
                                for (int i = 0; i < length; i++) {
                                    jObj = jSkus.optJSONObject(i);
                                    if (jObj != null) {
                                        sb.append(jObj.optString("sku"));
                                        sb.append(",");
                                    }
                                }
                                // Drops only the trailing comma; when no object was found the
                                // builder stays empty and an empty detail string is logged.
                                if (sb.length() > 0) {
                                    sb.delete(sb.length() - 1, sb.length());
                                }
                                // The log entry uses the fixed productType name instead of objType
                                // and stores the whole reply, not just an error field.
                                JSONObject content = interactionLogService.getInteractionLogContent("0", InteractionObjectType.productType.name(), InteractionLogType.product.name(), InteractionLogAction.p_data_send.name(), DateUtil.getNowTime(), jsonObject.toString(), sb.toString(), "0", "系统", "");
                                interactionLogService.addInteractionLog("interactionLog", interactionLogService.getSubListName("interactionLog", "yyyyMMdd"), content.toString());
                            }
                            // Queue entries are matched on the id field of the returned SKU
                            // objects, so only entries the interaction service produced data for
                            // are deleted.
                            for (int i = 0; i < jSkus.length(); i++) {
                                for (SortListObject list : sortListObjects) {
                                    if (list.getObjid().equals(((JSONObject) jSkus.get(i)).optString("id"))) {
                                        IsoneInteractionEngine.dataSendQueueService.deleteQueue(list, objType);
                                    }
                                }
                            }
                        }
                        post.releaseConnection();

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (post != null) {
                            try {
                                post.releaseConnection();
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Given to peek as the batch size for one merchant in one run.
     */
    private int patchCount;
    private ExtProductService extProductService;
    private InteractionLogService interactionLogService;

    public int getPatchCount() {
        return patchCount;
    }

    public void setPatchCount(int patchCount) {
        this.patchCount = patchCount;
    }

    @Override
    public String getObjType() {
        return objType;
    }

    public void setObjType(String objType) {
        this.objType = objType;
    }

    public void setExtProductService(ExtProductService extProductService) {
        this.extProductService = extProductService;
    }

    public ExtProductService getExtProductService() {
        return extProductService;
    }

    public void setInteractionLogService(InteractionLogService interactionLogService) {
        this.interactionLogService = interactionLogService;
    }
}
