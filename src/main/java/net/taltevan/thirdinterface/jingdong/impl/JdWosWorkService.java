/*
 * Wraps four work-order operations of the JD open API SDK: listing work orders by filters,
 * fetching a work order's details with its operation log, listing second-level categories for a
 * category id, and sending a reply to a work order. Each method builds its own client through
 * JdUtils.jdclient(), fills one request object, executes it and flattens the response into a new
 * JSONObject, so no state is shared between calls. The result always carries "code". On "0" the
 * mapped data is added, on any other code the response message goes under "error", and any
 * exception becomes code "-111" with the exception message.
 */
package net.taltevan.thirdinterface.jingdong.impl;

import com.jd.open.api.sdk.JdClient;
import com.jd.open.api.sdk.request.workorder.RestWorkorderReplyRequest;
import com.jd.open.api.sdk.request.workorder.WosSubbiztypelistGetRequest;
import com.jd.open.api.sdk.request.workorder.WosWorkinfoGetRequest;
import com.jd.open.api.sdk.request.workorder.WosWorklistGetRequest;
import com.jd.open.api.sdk.response.workorder.RestWorkorderReplyResponse;
import com.jd.open.api.sdk.response.workorder.SafBiztypeDTO;
import com.jd.open.api.sdk.response.workorder.SafWoOperDTO;
import com.jd.open.api.sdk.response.workorder.SafWorkDTO;
import com.jd.open.api.sdk.response.workorder.SafWorkInfoDTO;
import com.jd.open.api.sdk.response.workorder.SafWorkPage;
import com.jd.open.api.sdk.response.workorder.WorkOrderResponse;
import com.jd.open.api.sdk.response.workorder.WosSubbiztypelistGetResponse;
import com.jd.open.api.sdk.response.workorder.WosWorkinfoGetResponse;
import com.jd.open.api.sdk.response.workorder.WosWorklistGetResponse;

import java.util.Date;
import java.util.List;

import net.taltevan.thirdinterface.jingdong.IJdWosWorkService;
import net.taltevan.thirdinterface.jingdong.util.JdUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class JdWosWorkService implements IJdWosWorkService {

    /**经销商查询工单列表
     * int 工单状态
      * long 订单号
      * begin_date 开始时间
      * end_date 结束时间
      * page_number 页码
      * page_size 页大小
     */

    @Override
    public JSONObject wosWorklist(int status, long order_id,Date begin_date, Date end_date, int page_number, int page_size) throws Exception {
        // Created before the try so the catch can write its error fields into the same object that
        // is returned.
        JSONObject jResult = new JSONObject();
        try {
            // A new client is built on every call from the system-wide settings, so a change to
            // those settings takes effect on the next request.
            JdClient client = JdUtils.jdclient();
            WosWorklistGetRequest request = new WosWorklistGetRequest();
            // Zero means no status filter: the setter is skipped, so the request carries no status
            // at all rather than a status of 0.
            if (status != 0) {
                request.setStatus(status);
            }
            // Same rule for the order id: 0 leaves it unset, and any other value is set on the
            // request.
            if (order_id != 0l) {
                request.setOrderId(order_id);
            }
            // Dates and paging are passed through unchecked, including null dates.
            request.setBeginDate(begin_date);
            request.setEndDate(end_date);
            request.setPageNumber(page_number);
            request.setPageSize(page_size);

            // Any exception from the call skips the mapping below and goes to the catch, which
            // reports code -111.
            WosWorklistGetResponse response = client.execute(request);
            String code = response.getCode();
            // The constant is compared first, so a null code falls to the else branch instead of
            // throwing.
            if ("0".equals(code)) {
                jResult.put("code", code);
                JSONArray jsonArray = new JSONArray();
                SafWorkPage safWorkPage = response.getPage();
                // When the page is null the result holds only code, with neither total_count nor
                // safWorkList.
                if (safWorkPage != null) {
                    // total_count is copied from the page, not counted here, so it need not match
                    // the number of entries put in safWorkList.
                    jResult.put("total_count", safWorkPage.getTotalCount());
                    List<SafWorkDTO> list = safWorkPage.getResult();
                    // If getResult returns null the for-each throws NullPointerException; the
                    // catch then overwrites code 0 with -111 while the total_count already written
                    // stays in the result.
                    for (SafWorkDTO safWorkDTO : list) {
                        // Null entries are skipped, so the array can be shorter than the page
                        // size.
                        if (safWorkDTO == null) {
                            continue;
                        }
                        JSONObject json = new JSONObject();
                        json.put("work_id", safWorkDTO.getWorkId());
                        json.put("order_id", safWorkDTO.getOrderId());
                        json.put("content", safWorkDTO.getContent());
                        json.put("status_name", safWorkDTO.getStatusName());
                        json.put("create_date", safWorkDTO.getCreateDate());
                        jsonArray.put(json);
                    }
                    jResult.put("safWorkList", jsonArray);
                }
            } else {
                jResult.put("code", code);
                jResult.put("error", response.getMsg());
            }
        } catch (Exception e) {
            // -111 marks a failure on this side, kept apart from the codes the response itself
            // returns.
            jResult.put("code", "-111");
            jResult.put("error", "出现异常信息:" + e.getMessage());
            e.printStackTrace();
        }
        return jResult;
    }

    /**经销商查询工单列表详情
      * work_id
     */

    @Override
    public JSONObject getWosWork(long work_id) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient();
            WosWorkinfoGetRequest request = new WosWorkinfoGetRequest();
            request.setWorkId(work_id);
            WosWorkinfoGetResponse response = client.execute(request);
            String code = response.getCode();
            if ("0".equals(code)) {
                jResult.put("code", code);
                JSONArray jsonArray = new JSONArray();
                // Each SafWorkInfoDTO in the result becomes one object in safWorkList, each with
                // its own nested oper_logs array.
                List<SafWorkInfoDTO> list = response.getResult();
                // A null result list throws here, and the catch reports it as -111.
                for (SafWorkInfoDTO safWorkInfoDTO : list) {
                    if (safWorkInfoDTO == null) {
                        continue;
                    }
                    JSONObject json = new JSONObject();
                    json.put("reply_sub_biztype_name", safWorkInfoDTO.getReplySubBiztypeName());
                    json.put("send_biztype_id", safWorkInfoDTO.getSendBiztypeId());
                    json.put("send_biztype_name", safWorkInfoDTO.getSendBiztypeName());
                    json.put("reply_biztype_name", safWorkInfoDTO.getReplyBiztypeName());
                    json.put("santisfaction", safWorkInfoDTO.getSantisfaction());
                    json.put("create_date", safWorkInfoDTO.getCreateDate());
                    JSONArray jsonArrayOper = new JSONArray();
                    List<SafWoOperDTO> listoper = safWorkInfoDTO.getOperLogs();
                    // Null log entries are skipped; a null log list throws, and the whole result
                    // becomes -111, dropping the entries mapped so far because they are still only
                    // in the local array.
                    for (SafWoOperDTO safWoOperDTO : listoper) {
                        if (safWoOperDTO == null) {
                            continue;
                        }
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("oper_user", safWoOperDTO.getOperUser());
                        jsonObject.put("oper_date", safWoOperDTO.getOperDate());
                        jsonObject.put("oper_type", safWoOperDTO.getOperType());
                        jsonObject.put("oper_content", safWoOperDTO.getOperContent());
                        jsonArrayOper.put(jsonObject);
                    }
                    json.put("oper_logs", jsonArrayOper);
                    jsonArray.put(json);
                }
                jResult.put("safWorkList", jsonArray);
            } else {
                jResult.put("code", code);
                jResult.put("error", response.getMsg());
            }
        } catch (Exception e) {
            jResult.put("code", "-111");
            jResult.put("error", "出现异常信息:" + e.getMessage());
            e.printStackTrace();
        }
        return jResult;
    }

    /**查询工单二级分类名称
     * biztype_id
     */

    @Override
    public JSONObject getWosSubbiztypelist(long biztype_id) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            JdClient client =JdUtils.jdclient();
            WosSubbiztypelistGetRequest request = new WosSubbiztypelistGetRequest();
            // The category id is sent as given; unlike the status and order id in wosWorklist, 0
            // is not treated as unset.
            request.setBiztypeId(biztype_id);
            WosSubbiztypelistGetResponse response = client.execute(request);
            String code = response.getCode();
            if ("0".equals(code)) {
                jResult.put("code", code);
                JSONArray jsonArray = new JSONArray();
                List<SafBiztypeDTO> list = response.getSafBiztypeDtos();
                // Null entries are skipped; a null list throws and is reported as -111.
                for (SafBiztypeDTO safBiztypeDTO : list) {
                    if (safBiztypeDTO == null) {
                        continue;
                    }
                    JSONObject json = new JSONObject();
                    json.put("sub_biztype_id", safBiztypeDTO.getSubBiztypeId());
                    json.put("sub_biztype_name", safBiztypeDTO.getSubBiztypeName());
                    jsonArray.put(json);
                }
                jResult.put("saf_biztype_Dtos", jsonArray);
            } else {
                jResult.put("code", code);
                jResult.put("error", response.getMsg());
            }
        } catch (Exception e) {
            jResult.put("code", "-111");
            jResult.put("error", "出现异常信息:" + e.getMessage());
            e.printStackTrace();
        }
        return jResult;
    }


    /**经销商系统回复工单
      * long work_id
      * String reply_content
      * long work_type
      * long work2_type
     */

    @Override
    public JSONObject getWosSubbiztypelist(long work_id,String reply_content,long work_type ,long work2_type) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient();
            RestWorkorderReplyRequest request = new RestWorkorderReplyRequest();
            // All four fields are set unconditionally, so zero type ids and a null reply content
            // go into the request as they are.
            request.setWorkId(work_id);
            request.setReplyContent(reply_content);
            request.setWorkType(work_type);
            request.setWork2Type(work2_type);

            RestWorkorderReplyResponse response = client.execute(request);

            String code = response.getCode();
            if ("0".equals(code)) {
                jResult.put("code", code);
                JSONArray jsonArray = new JSONArray();
                // The top-level code comes from the response itself, while the work order's own
                // result_code and result_msg are copied separately under the key result.
                WorkOrderResponse workOrderResponse = response.getWorkOrder();
                // With no work order in the response, the result holds only code 0 and no result
                // key.
                if (workOrderResponse != null) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("result_code", workOrderResponse.getResultCode());
                    jsonObject.put("result_msg", workOrderResponse.getResultMsg());
                    jResult.put("result", jsonObject);
                }
            } else {
                jResult.put("code", code);
                jResult.put("error", response.getMsg());
            }
        } catch (Exception e) {
            jResult.put("code", "-111");
            jResult.put("error", "出现异常信息:" + e.getMessage());
            e.printStackTrace();
        }
        return jResult;
    }
}
