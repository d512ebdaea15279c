/*
 * Each public method turns one promotion operation into a call on the JD open API SDK. It gets a
 * JdClient from JdUtils.jdclient(), fills one SDK request object from its arguments, executes the
 * request and copies the response into a new org.json JSONObject. Every method returns the same
 * shape: "code" holds the response code, and when it equals "0" the method adds keys for that
 * operation; otherwise it adds "error" with the response message. Any exception raised inside the
 * try block is caught, printed and reported as code "-111", so callers read failures from the
 * returned object rather than from a thrown exception. The methods that add or act on promotion
 * data take a promo_id, the same kind of value addPromotion reports under its "promo_id" key.
 */
package net.taltevan.thirdinterface.jingdong.impl;

import com.jd.open.api.sdk.JdClient;
import com.jd.open.api.sdk.request.marketing.SellerPromotionActivitymodeAddRequest;
import com.jd.open.api.sdk.request.marketing.SellerPromotionActivitymodeGetRequest;
import com.jd.open.api.sdk.request.marketing.SellerPromotionAddRequest;
import com.jd.open.api.sdk.request.marketing.SellerPromotionCheckRequest;
import com.jd.open.api.sdk.request.marketing.SellerPromotionCommitRequest;
import com.jd.open.api.sdk.request.marketing.SellerPromotionDeleteRequest;
import com.jd.open.api.sdk.request.marketing.SellerPromotionGetRequest;
import com.jd.open.api.sdk.request.marketing.SellerPromotionListRequest;
import com.jd.open.api.sdk.request.marketing.SellerPromotionOrdermodeAddRequest;
import com.jd.open.api.sdk.request.marketing.SellerPromotionOrdermodeListRequest;
import com.jd.open.api.sdk.request.marketing.SellerPromotionPropAddRequest;
import com.jd.open.api.sdk.request.marketing.SellerPromotionPropListRequest;
import com.jd.open.api.sdk.request.marketing.SellerPromotionResumeRequest;
import com.jd.open.api.sdk.request.marketing.SellerPromotionSkuAddRequest;
import com.jd.open.api.sdk.request.marketing.SellerPromotionSkuListRequest;
import com.jd.open.api.sdk.request.marketing.SellerPromotionSuspendRequest;
import com.jd.open.api.sdk.response.marketing.ActivityModeVO;
import com.jd.open.api.sdk.response.marketing.OrderModeVO;
import com.jd.open.api.sdk.response.marketing.PromoPropVO;
import com.jd.open.api.sdk.response.marketing.PromoSkuVO;
import com.jd.open.api.sdk.response.marketing.PromotionVO;
import com.jd.open.api.sdk.response.marketing.SellerPromotionActivitymodeAddResponse;
import com.jd.open.api.sdk.response.marketing.SellerPromotionActivitymodeGetResponse;
import com.jd.open.api.sdk.response.marketing.SellerPromotionAddResponse;
import com.jd.open.api.sdk.response.marketing.SellerPromotionCheckResponse;
import com.jd.open.api.sdk.response.marketing.SellerPromotionCommitResponse;
import com.jd.open.api.sdk.response.marketing.SellerPromotionDeleteResponse;
import com.jd.open.api.sdk.response.marketing.SellerPromotionGetResponse;
import com.jd.open.api.sdk.response.marketing.SellerPromotionListResponse;
import com.jd.open.api.sdk.response.marketing.SellerPromotionOrdermodeAddResponse;
import com.jd.open.api.sdk.response.marketing.SellerPromotionOrdermodeListResponse;
import com.jd.open.api.sdk.response.marketing.SellerPromotionPropAddResponse;
import com.jd.open.api.sdk.response.marketing.SellerPromotionPropListResponse;
import com.jd.open.api.sdk.response.marketing.SellerPromotionResumeResponse;
import com.jd.open.api.sdk.response.marketing.SellerPromotionSkuAddResponse;
import com.jd.open.api.sdk.response.marketing.SellerPromotionSkuListResponse;
import com.jd.open.api.sdk.response.marketing.SellerPromotionSuspendResponse;

import java.util.List;

import net.taltevan.thirdinterface.jingdong.IJdPromotionService;
import net.taltevan.thirdinterface.jingdong.util.JdUtils;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementation of IJdPromotionService with no fields, so calls share nothing through the
 * instance; each method fetches its client from JdUtils.jdclient() again on every call.
 */
public class JdPromotionService implements IJdPromotionService {
    /**
     * Creates a promotion. name, type, begin_time and end_time are always sent. bound and member
     * are sent only when greater than zero, and slogan and comment only when not blank, so 0 or a
     * blank or null string leaves that field unset on the request. On code "0" the new id is
     * returned under "promo_id".
     */
    @Override
    public JSONObject addPromotion(String name, int type, String begin_time, String end_time, int bound, int member, String slogan, String comment) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            // The client is obtained inside the try, so a failure while getting it is also
            // reported as code "-111" instead of escaping the method.
            JdClient client = JdUtils.jdclient();
            SellerPromotionAddRequest request = new SellerPromotionAddRequest();
            request.setName(name);
            request.setType(type);
            request.setBeginTime(begin_time);
            request.setEndTime(end_time);
            // Zero or negative means "not specified". For example, bound=0 skips setBound
            // entirely, while bound=3 sends 3.
            if(bound>0){
                request.setBound(bound);
            }
            if(member>0){
                request.setMember(member);
            }
            // isNotBlank is false for null, "" and whitespace-only text such as "  ", so any of
            // the three leaves slogan out of the request.
            if(StringUtils.isNotBlank(slogan)){
                request.setSlogan(slogan);
            }

            if(StringUtils.isNotBlank(comment)){
                request.setComment(comment);
            }


            // execute performs the remote call. If it throws, control jumps to the catch below and
            // neither the success keys nor "error" from the response are written.
            SellerPromotionAddResponse response = client.execute(request);
            String code = response.getCode();
            // Putting the constant first keeps a null code from throwing; a null code falls into
            // the else branch and is reported together with the response message.
            if("0".equals(code)){
                jResult.put("code", code);
                jResult.put("promo_id",response.getPromoId());
            }else{
                jResult.put("code", code);
                jResult.put("error", response.getMsg());
            }
        } catch (Exception e) {
            // -111 is the code this class writes for any exception caught here. Because put
            // replaces an existing key, a "code" of "0" written before a later failure is
            // overwritten with "-111".
            jResult.put("code", "-111");
            jResult.put("error", "出现异常信息:" + e.getMessage());
            // The stack trace only goes to standard error; the returned object carries just the
            // exception message after the fixed prefix.
            e.printStackTrace();
        }

        return jResult;
    }

    /**
     * Attaches an activity mode to promo_id. Each of the four limits is sent only when positive.
     * For example, (num_bound=0, freq_bound=1, per_max_num=5, per_min_num=0) sends only freq_bound
     * and per_max_num. The id of the created record comes back under "id".
     */
    @Override
    public JSONObject addActivitymode(long promo_id, int num_bound, int freq_bound, int per_max_num, int per_min_num) throws Exception {

        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient();
            SellerPromotionActivitymodeAddRequest request = new SellerPromotionActivitymodeAddRequest();
            request.setPromoId(promo_id);
            if(num_bound>0){
                request.setNumBound(num_bound);
            }
            if(freq_bound>0){
                request.setFreqBound(freq_bound);
            }
            if(per_max_num>0){
                request.setPerMaxNum(per_max_num);
            }
            if(per_min_num>0){
                request.setPerMinNum(per_min_num);
            }

            SellerPromotionActivitymodeAddResponse response = client.execute(request);
            String code = response.getCode();
            if("0".equals(code)){
                jResult.put("code", code);
                // Only the id is added on success; no "promo_id" key is echoed back, because the
                // caller already passed it in.
                jResult.put("id",response.getId());
            }else{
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

    /**
     * Adds a prop to promo_id. No argument is filtered here: all four values, null strings
     * included, are set on the request. On success, "ids" is an array with one {"id": ...} object
     * per element of response.getIds(), in list order. For example, ids [7, 9] become
     * [{"id":7},{"id":9}].
     */
    @Override
    public JSONObject addProp(long promo_id, String type, String num, String used_way) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient();
            SellerPromotionPropAddRequest request = new SellerPromotionPropAddRequest();
            request.setPromoId(promo_id);
            request.setType(type);
            request.setNum(num);
            request.setUsedWay(used_way);

            SellerPromotionPropAddResponse response = client.execute(request);
            String code = response.getCode();
            if("0".equals(code)){
                jResult.put("code", code);
                JSONArray jsonArray = new JSONArray();
                // The list is raw, so each element goes into the JSON as whatever object the SDK
                // returned. If getIds() returned null, size() would throw inside the try, and the
                // catch would replace code "0" with "-111".
                List list = response.getIds();
                for(int i=0;i<list.size();i++) {
                    JSONObject json = new JSONObject();
                    json.put("id",list.get(i));
                    jsonArray.put(json);
                }
                jResult.put("ids",jsonArray);
            }else{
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

    /**
     * Adds SKUs to promo_id. promo_id, sku_ids and jd_prices are always sent; promo_prices, seq,
     * num and bind_type are sent only when not blank. The string arguments are passed through
     * unchanged, and this method neither splits nor checks them. Returned ids are wrapped into
     * "ids" in the same way as in addProp.
     */
    @Override
    public JSONObject addSku(long promo_id, String sku_ids, String jd_prices, String promo_prices, String seq, String num, String bind_type) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient();
            SellerPromotionSkuAddRequest request = new SellerPromotionSkuAddRequest();
            request.setPromoId(promo_id);
            request.setSkuIds(sku_ids);
            request.setJdPrices(jd_prices);
            // A blank promo_prices leaves the field unset on the request instead of sending an
            // empty or whitespace string.
            if(StringUtils.isNotBlank(promo_prices)){
                request.setPromoPrices(promo_prices);
            }
            if(StringUtils.isNotBlank(seq)){
                request.setSeq(seq);
            }
            if(StringUtils.isNotBlank(num)){
                request.setNum(num);
            }
            if(StringUtils.isNotBlank(bind_type)){
                request.setBindType(bind_type);
            }


            SellerPromotionSkuAddResponse response = client.execute(request);
            String code = response.getCode();
            if("0".equals(code)){
                jResult.put("code", code);
                JSONArray jsonArray = new JSONArray();
                // As in addProp, each returned id becomes its own object in the "ids" array, in
                // the order the list holds them.
                List list = response.getIds();
                for(int i=0;i<list.size();i++) {
                    JSONObject json = new JSONObject();
                    json.put("id",list.get(i));
                    jsonArray.put(json);
                }
                jResult.put("ids",jsonArray);
            }else{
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

    /**
     * Sends only promo_id. On code "0" the response's success value is copied under "success", so
     * the caller gets both the code and that value to check.
     */
    @Override
    public JSONObject commitPromotion(long promo_id) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient();
            SellerPromotionCommitRequest request = new SellerPromotionCommitRequest();
            request.setPromoId(promo_id);

            SellerPromotionCommitResponse response = client.execute(request);
            String code = response.getCode();
            if("0".equals(code)){
                jResult.put("code", code);
                jResult.put("success", response.getSuccess());
            }else{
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

    /**
     * Sends promo_id and the caller's status unchanged, including 0. This differs from
     * promotionList, where a status of 0 is dropped. On success, the response count goes under
     * "count".
     */
    @Override
    public JSONObject checkPromotion(long promo_id, int status) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient();
            SellerPromotionCheckRequest request = new SellerPromotionCheckRequest();
            request.setPromoId(promo_id);
            // No range check is made on status here; whatever int the caller passes reaches the
            // request.
            request.setStatus(status);

            SellerPromotionCheckResponse response = client.execute(request);
            String code = response.getCode();
            if("0".equals(code)){
                jResult.put("code", code);
                jResult.put("count", response.getCount());
            }else{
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

    /**
     * Sends only promo_id and, on success, copies the response count under "count".
     * resumePromotion and deletePromotion follow the same steps and differ only in the SDK request
     * and response types they use.
     */
    @Override
    public JSONObject suspendPromotion(long promo_id) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient();
            SellerPromotionSuspendRequest request = new SellerPromotionSuspendRequest();
            request.setPromoId(promo_id);

            SellerPromotionSuspendResponse response = client.execute(request);
            String code = response.getCode();
            if("0".equals(code)){
                jResult.put("code", code);
                jResult.put("count", response.getCount());
            }else{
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

    /**
     * Same steps and result keys as suspendPromotion, using the resume request and response types.
     */
    @Override
    public JSONObject resumePromotion(long promo_id) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient();
            SellerPromotionResumeRequest request = new SellerPromotionResumeRequest();
            request.setPromoId(promo_id);

            SellerPromotionResumeResponse response = client.execute(request);
            String code = response.getCode();
            if("0".equals(code)){
                jResult.put("code", code);
                jResult.put("count", response.getCount());
            }else{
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

    /**
     * Same steps as suspendPromotion. The "count" value is copied without interpretation, so a
     * count of zero still arrives alongside code "0".
     */
    @Override
    public JSONObject deletePromotion(long promo_id) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient();
            SellerPromotionDeleteRequest request = new SellerPromotionDeleteRequest();
            request.setPromoId(promo_id);

            SellerPromotionDeleteResponse response = client.execute(request);
            String code = response.getCode();
            if("0".equals(code)){
                jResult.put("code", code);
                jResult.put("count", response.getCount());
            }else{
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

    /**
     * On code "0", the activity mode, if present, is flattened into "activityModeVO" using
     * snake_case keys that match the addActivitymode parameter names plus id and promo_id. When
     * the response holds no activity mode, the result contains only "code", so callers must test
     * for the key.
     */
    @Override
    public JSONObject getActivitymode(long promo_id) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient();
            SellerPromotionActivitymodeGetRequest request = new SellerPromotionActivitymodeGetRequest();
            request.setPromoId(promo_id);

            SellerPromotionActivitymodeGetResponse response = client.execute(request);
            String code = response.getCode();
            if("0".equals(code)){
                jResult.put("code", code);
                ActivityModeVO activityModeVO = response.getActivityMode();
                // Because of this check, a response with no activity mode keeps code "0" and
                // simply lacks the key, instead of throwing and turning into code "-111".
                if(activityModeVO!=null){
                    JSONObject json = new JSONObject();
                    json.put("id",activityModeVO.getId());
                    json.put("promo_id",activityModeVO.getPromoId());
                    json.put("num_bound",activityModeVO.getNumBound());
                    json.put("freq_bound",activityModeVO.getFreqBound());
                    json.put("per_max_num",activityModeVO.getPerMaxNum());
                    json.put("per_min_num",activityModeVO.getPerMinNum());
                    jResult.put("activityModeVO",json);
                }
            }else{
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

    /**
     * On code "0", the PromotionVO is flattened into "promotionVO" using the eight addPromotion
     * parameter names plus promo_id and status, ten keys in all. As in getActivitymode, a missing
     * VO leaves only "code" in the result.
     */
    @Override
    public JSONObject getPromotion(long promo_id) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient();
            SellerPromotionGetRequest request = new SellerPromotionGetRequest();
            request.setPromoId(promo_id);

            SellerPromotionGetResponse response = client.execute(request);
            String code = response.getCode();
            if("0".equals(code)){
                jResult.put("code", code);
                PromotionVO promotionVO = response.getPromotionVO();
                if(promotionVO!=null){
                    JSONObject json = new JSONObject();
                    // These key names are identical to the ones promotionList writes for each
                    // entry, so a single reader can handle both results.
                    json.put("promo_id",promotionVO.getPromoId());
                    json.put("name",promotionVO.getName());
                    json.put("type",promotionVO.getType());
                    json.put("bound",promotionVO.getBound());
                    json.put("begin_time",promotionVO.getBeginTime());
                    json.put("end_time",promotionVO.getEndTime());
                    json.put("member",promotionVO.getMember());
                    json.put("slogan",promotionVO.getSlogan());
                    json.put("comment",promotionVO.getComment());
                    json.put("status",promotionVO.getStatus());
                    jResult.put("promotionVO",json);
                }
            }else{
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

    /**
     * Filtered, paged query. type, status and sku_id are sent only when positive, and the two
     * times only when not blank, so 0 or blank means no filter on that field. page and size are
     * always sent. On success the result holds "total_count" and "promotionList", with one object
     * per non-null PromotionVO.
     */
    @Override
    public JSONObject promotionList(int type, int status, String begin_time, String end_time, long sku_id, int page, int size) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient();
            SellerPromotionListRequest request = new SellerPromotionListRequest();
            if(type>0){
                request.setType(type);
            }
            if(status>0){
                request.setStatus(status);
            }
            if(StringUtils.isNotBlank(begin_time)){
                request.setBeginTime(begin_time);
            }
            if(StringUtils.isNotBlank(end_time)){
                request.setEndTime(end_time);
            }
            if(sku_id>0){
                request.setSkuId(sku_id);
            }

            // page and size bypass the positivity checks used above, so a caller that passes 0
            // sends 0 rather than leaving the field unset.
            request.setPage(page);
            request.setSize(size);

            SellerPromotionListResponse response = client.execute(request);
            String code = response.getCode();
            if("0".equals(code)){
                jResult.put("code", code);
                // total_count is taken from the response as-is; it is not the length of the array
                // built below.
                jResult.put("total_count", response.getTotalCount());
                JSONArray  jsonArray = new JSONArray();
                List<PromotionVO> list = response.getPromotionVOS();
                // Iterating a null list would throw inside the try, so the call would end with
                // code "-111" in place of the "0" already written.
                for(PromotionVO promotionVO: list){

                    // Null entries are skipped, so the array can be shorter than the list the SDK
                    // returned. Skipping also keeps the getters below from throwing and turning
                    // the whole call into code "-111".
                    if(promotionVO==null){
                        continue;
                    }

                    JSONObject json = new JSONObject();
                    json.put("promo_id",promotionVO.getPromoId());
                    json.put("name",promotionVO.getName());
                    json.put("type",promotionVO.getType());
                    json.put("bound",promotionVO.getBound());
                    json.put("begin_time",promotionVO.getBeginTime());
                    json.put("end_time",promotionVO.getEndTime());
                    json.put("member",promotionVO.getMember());
                    json.put("slogan",promotionVO.getSlogan());
                    json.put("comment",promotionVO.getComment());
                    json.put("status",promotionVO.getStatus());
                    jsonArray.put(json);
                }
                jResult.put("promotionList",jsonArray);
            }else{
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

    /**
     * Lists the props of promo_id under "propList", each with promo_id, type, num and used_way.
     * Null entries are skipped. Unlike promotionList and skuList, there is no paging and no total
     * count.
     */
    @Override
    public JSONObject propList(long promo_id) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient();
            SellerPromotionPropListRequest request = new SellerPromotionPropListRequest();
            request.setPromoId(promo_id);

            SellerPromotionPropListResponse response = client.execute(request);
            String code = response.getCode();
            if("0".equals(code)){
                jResult.put("code", code);
                JSONArray  jsonArray = new JSONArray();
                List<PromoPropVO> list = response.getPromoPropVOS();
                for(PromoPropVO promoPropVO: list){

                    if(promoPropVO==null){
                        continue;
                    }

                    JSONObject json = new JSONObject();
                    json.put("promo_id",promoPropVO.getPromoId());
                    json.put("type",promoPropVO.getType());
                    json.put("num",promoPropVO.getNum());
                    json.put("used_way",promoPropVO.getUsedWay());
                    jsonArray.put(json);
                }
                jResult.put("propList",jsonArray);
            }else{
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

    /**
     * ware_id, sku_id and bind_type are sent only when positive. promo_id, page and size are
     * always sent, so a promo_id of 0 still goes out as 0. On success the result holds
     * "total_count" and "skuList", with ten keys per non-null SKU entry.
     */
    @Override
    public JSONObject skuList(long ware_id, long promo_id, long sku_id, int bind_type, int page, int size) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient();
            SellerPromotionSkuListRequest request = new SellerPromotionSkuListRequest();
            if(ware_id>0){
                request.setWareId(ware_id);
            }
            if(sku_id>0){
                request.setSkuId(sku_id);
            }
            // Unlike ware_id and sku_id, promo_id is set with no positivity check, even though it
            // sits among the optional fields.
            request.setPromoId(promo_id);
            if(bind_type>0){
                request.setBindType(bind_type);
            }
            request.setPage(page);
            request.setSize(size);


            SellerPromotionSkuListResponse response = client.execute(request);
            String code = response.getCode();
            if("0".equals(code)){
                jResult.put("code", code);
                jResult.put("total_count", response.getTotalCount());
                JSONArray  jsonArray = new JSONArray();
                List<PromoSkuVO> list = response.getPromoSkuVOS();
                for(PromoSkuVO promoSkuVO: list){

                    // As in promotionList, a null entry is skipped, so one missing row does not
                    // discard the whole page.
                    if(promoSkuVO==null){
                        continue;
                    }

                    JSONObject json = new JSONObject();
                    json.put("ware_id",promoSkuVO.getWareId());
                    json.put("item_num",promoSkuVO.getItemNum());
                    json.put("sku_id",promoSkuVO.getSkuId());
                    json.put("sku_name",promoSkuVO.getSkuName());
                    json.put("promo_id",promoSkuVO.getPromoId());
                    json.put("jd_price",promoSkuVO.getJdPrice());
                    json.put("promo_price",promoSkuVO.getPromoPrice());
                    json.put("seq",promoSkuVO.getSeq());
                    json.put("num",promoSkuVO.getNum());
                    json.put("bind_type",promoSkuVO.getBindType());
                    jsonArray.put(json);
                }
                jResult.put("skuList",jsonArray);
            }else{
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

    /**
     * favor_mode and quota are always sent; rate, plus, minus and link are sent only when not
     * blank. On success, each returned id is wrapped into its own object in "ids", in the same way
     * as in addProp.
     */
    @Override
    public JSONObject addOrdermode(long promo_id, int favor_mode, String quota, String rate, String plus, String minus, String link) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient();
            SellerPromotionOrdermodeAddRequest request = new SellerPromotionOrdermodeAddRequest();
            request.setPromoId(promo_id);
            request.setFavorMode(favor_mode);
            request.setQuota(quota);
            if(StringUtils.isNotBlank(rate)){
                request.setRate(rate);
            }
            if(StringUtils.isNotBlank(plus)){
                request.setPlus(plus);
            }
            if(StringUtils.isNotBlank(minus)){
                request.setMinus(minus);
            }
            if(StringUtils.isNotBlank(link)){
                request.setLink(link);
            }


            SellerPromotionOrdermodeAddResponse response = client.execute(request);
            String code = response.getCode();
            if("0".equals(code)){
                jResult.put("code", code);
                JSONArray jsonArray = new JSONArray();
                List list = response.getIds();
                for(int i=0;i<list.size();i++) {
                    JSONObject json = new JSONObject();
                    json.put("id",list.get(i));
                    jsonArray.put(json);
                }
                jResult.put("ids",jsonArray);
            }else{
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

    /**
     * Lists order modes for promo_id without paging. Each non-null OrderModeVO becomes an object
     * keyed by the seven parameter names addOrdermode takes.
     */
    @Override
    public JSONObject ordermodeList(long promo_id) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient();
            SellerPromotionOrdermodeListRequest request = new SellerPromotionOrdermodeListRequest();
            request.setPromoId(promo_id);


            SellerPromotionOrdermodeListResponse response = client.execute(request);
            String code = response.getCode();
            if("0".equals(code)){
                jResult.put("code", code);
                JSONArray  jsonArray = new JSONArray();
                List<OrderModeVO> list = response.getPromoOrderModeVOs();
                for(OrderModeVO orderModeVO: list){

                    if(orderModeVO==null){
                        continue;
                    }

                    JSONObject json = new JSONObject();
                    json.put("promo_id",orderModeVO.getPromoId());
                    json.put("favor_mode",orderModeVO.getFavorMode());
                    json.put("quota",orderModeVO.getQuota());
                    json.put("rate",orderModeVO.getRate());
                    json.put("plus",orderModeVO.getPlus());
                    json.put("minus",orderModeVO.getMinus());
                    json.put("link",orderModeVO.getLink());
                    jsonArray.put(json);
                }
                // The array is stored under "orderModeVOList", unlike the "propList" and "skuList"
                // keys used by the other list methods, so callers must use this exact name.
                jResult.put("orderModeVOList",jsonArray);
            }else{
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
