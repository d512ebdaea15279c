/*
 * Fetches shop statistics from the JD open-platform data service and reshapes each reply into an
 * org.json object for the caller. Every public method follows the same path: it gets a client from
 * JdUtils, builds one SDK request with the caller's timeId, executes it, and checks the reply
 * code. A code of "0" leads to copying the reply DTO into nested JSONObject and JSONArray values,
 * and any other code yields the service's message. Any exception thrown along the way is caught
 * and turned into a "-111" result, so callers learn the outcome from the "code" key rather than
 * from a thrown exception. Methods share no state; each call builds its own result, request and
 * client reference.
 */
package net.taltevan.thirdinterface.jingdong.impl;

import com.jd.open.api.sdk.JdClient;
import com.jd.open.api.sdk.domain.udp.ShopSalesTop15Interface.ShopSalesTop15Response;
import com.jd.open.api.sdk.domain.udp.ShopSalesTop15Interface.ShopSalesTop15ResultDTO;
import com.jd.open.api.sdk.domain.udp.ShopVisTop15Interface.ShopVisTop15Response;
import com.jd.open.api.sdk.domain.udp.ShopVisTop15Interface.ShopVistResultDTO;
import com.jd.open.api.sdk.domain.udp.ShopVolTop15Interface.ShopVolResultDTO;
import com.jd.open.api.sdk.domain.udp.ShopVolTop15Interface.ShopVolTop15Response;
import com.jd.open.api.sdk.request.udp.DataserviceShoppvtop15bydayGetRequest;
import com.jd.open.api.sdk.request.udp.DataserviceShoppvtop15bymonthGetRequest;
import com.jd.open.api.sdk.request.udp.DataserviceShoppvtop15byweekGetRequest;
import com.jd.open.api.sdk.request.udp.DataserviceShopsalesbydayGetRequest;
import com.jd.open.api.sdk.request.udp.DataserviceShopsalesbymonthGetRequest;
import com.jd.open.api.sdk.request.udp.DataserviceShopsalesbyweekGetRequest;
import com.jd.open.api.sdk.request.udp.DataserviceShopsalestop15bydayGetRequest;
import com.jd.open.api.sdk.request.udp.DataserviceShopsalestop15bymonthGetRequest;
import com.jd.open.api.sdk.request.udp.DataserviceShopsalestop15byweekGetRequest;
import com.jd.open.api.sdk.request.udp.DataserviceShopuvtop15bydayGetRequest;
import com.jd.open.api.sdk.request.udp.DataserviceShopuvtop15bymonthGetRequest;
import com.jd.open.api.sdk.request.udp.DataserviceShopuvtop15byweekGetRequest;
import com.jd.open.api.sdk.request.udp.DataserviceShopvistop15bydayGetRequest;
import com.jd.open.api.sdk.request.udp.DataserviceShopvistop15bymonthGetRequest;
import com.jd.open.api.sdk.request.udp.DataserviceShopvistop15byweekGetRequest;
import com.jd.open.api.sdk.request.udp.DataserviceShopvoltop15bydayGetRequest;
import com.jd.open.api.sdk.request.udp.DataserviceShopvoltop15bymonthGetRequest;
import com.jd.open.api.sdk.request.udp.DataserviceShopvoltop15byweekGetRequest;
import com.jd.open.api.sdk.response.udp.DataserviceShoppvtop15bydayGetResponse;
import com.jd.open.api.sdk.response.udp.DataserviceShoppvtop15bymonthGetResponse;
import com.jd.open.api.sdk.response.udp.DataserviceShoppvtop15byweekGetResponse;
import com.jd.open.api.sdk.response.udp.DataserviceShopsalesbydayGetResponse;
import com.jd.open.api.sdk.response.udp.DataserviceShopsalesbymonthGetResponse;
import com.jd.open.api.sdk.response.udp.DataserviceShopsalesbyweekGetResponse;
import com.jd.open.api.sdk.response.udp.DataserviceShopsalestop15bydayGetResponse;
import com.jd.open.api.sdk.response.udp.DataserviceShopsalestop15bymonthGetResponse;
import com.jd.open.api.sdk.response.udp.DataserviceShopsalestop15byweekGetResponse;
import com.jd.open.api.sdk.response.udp.DataserviceShopuvtop15bydayGetResponse;
import com.jd.open.api.sdk.response.udp.DataserviceShopuvtop15bymonthGetResponse;
import com.jd.open.api.sdk.response.udp.DataserviceShopuvtop15byweekGetResponse;
import com.jd.open.api.sdk.response.udp.DataserviceShopvistop15bydayGetResponse;
import com.jd.open.api.sdk.response.udp.DataserviceShopvistop15bymonthGetResponse;
import com.jd.open.api.sdk.response.udp.DataserviceShopvistop15byweekGetResponse;
import com.jd.open.api.sdk.response.udp.DataserviceShopvoltop15bydayGetResponse;
import com.jd.open.api.sdk.response.udp.DataserviceShopvoltop15bymonthGetResponse;
import com.jd.open.api.sdk.response.udp.DataserviceShopvoltop15byweekGetResponse;
import com.jd.open.api.sdk.response.udp.ShopPvResultDTO;
import com.jd.open.api.sdk.response.udp.ShopPvTop15Response;
import com.jd.open.api.sdk.response.udp.ShopSalesResponse;
import com.jd.open.api.sdk.response.udp.ShopSalesResultDTO;
import com.jd.open.api.sdk.response.udp.ShopUvResultDTO;
import com.jd.open.api.sdk.response.udp.ShopUvTop15Response;

import java.util.List;

import net.taltevan.thirdinterface.jingdong.IJdShopDataService;
import net.taltevan.thirdinterface.jingdong.util.JdUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless implementation of IJdShopDataService with no fields. Its eighteen methods form six
 * families (shop sales summary, UV top, PV top, visits top, volume top, sales top), and each
 * family has a day, a week and a month variant. Within a family the three variants differ only in
 * the SDK request and response classes, so any change to key names or to error handling has to be
 * made in all three to keep the outputs alike.
 */
public class JdShopDataService implements IJdShopDataService {
    /**
     * Monthly shop sales summary. On success it returns
     * {"code":"0","shopSales":{"totalSize","message","obj":{...13 metrics}}}. When the service
     * rejects the call it returns {"code":<service code>,"error":<service message>}. When anything
     * throws it returns {"code":"-111","error":"出现异常信息:<message>"}. The "throws Exception" clause
     * is never reached by failures inside the try block, because those are all caught below.
     */
    @Override
    public JSONObject getShopsalesbymonth(String timeId) throws Exception {
        // Created before the try so that the catch block can still write into it and the method
        // always returns a non-null object.
        JSONObject jResult = new JSONObject();
        try {
            // A client is requested from JdUtils on every call and nothing is kept in this class,
            // so any setup or credentials come entirely from JdUtils.
            JdClient client = JdUtils.jdclient();
            DataserviceShopsalesbymonthGetRequest request = new DataserviceShopsalesbymonthGetRequest();
            // The timeId is forwarded unchanged, with no format check or null check here. Its
            // expected form is set by the remote service, and a bad value shows up only as a
            // non-"0" code or an exception.
            request.setTimeId(timeId);
            DataserviceShopsalesbymonthGetResponse response = client.execute(request);
            // A null response from execute would throw a NullPointerException here, which the
            // catch below turns into code "-111".
            String code = response.getCode();
            // The constant is placed on the left so that a null code does not throw and simply
            // takes the else branch. For example, a code of "0" goes to the mapping below, while
            // any other string, or null, goes to the error branch.
            if ("0".equals(code)) {
                // The code is written before the DTO is inspected, so a success reply without a
                // result DTO still returns the minimal {"code":"0"}. Callers must therefore allow
                // "shopSales" to be absent even when the code is "0".
                jResult.put("code", code);
                ShopSalesResultDTO shopSalesResultDTO = response.getResultDTO();
                if (shopSalesResultDTO != null) {
                    JSONObject jsonObject = new JSONObject();
                    // In org.json, putting a null value removes the key instead of storing null.
                    // If the SDK leaves totalSize or message null, that key is simply missing from
                    // "shopSales".
                    jsonObject.put("totalSize", shopSalesResultDTO.getTotalSize());
                    jsonObject.put("message", shopSalesResultDTO.getMessage());
                    // The metrics object is optional. If the DTO carries no obj, "shopSales" holds
                    // only totalSize and message, with no "obj" key.
                    ShopSalesResponse shopSalesResponse = shopSalesResultDTO.getObj();
                    if (shopSalesResponse != null) {
                        JSONObject json = new JSONObject();
                        // Each metric is copied one-to-one under a key named after its getter,
                        // with no conversion. The averages and rates are taken from the service as
                        // they are and are not computed from the other fields here. A null metric
                        // drops its key, as described above.
                        json.put("onlProNum", shopSalesResponse.getOnlProNum());
                        json.put("pv", shopSalesResponse.getPv());
                        json.put("visit", shopSalesResponse.getVisit());
                        json.put("uv", shopSalesResponse.getUv());
                        json.put("ordQtty", shopSalesResponse.getOrdQtty());
                        json.put("ordProNum", shopSalesResponse.getOrdProNum());
                        json.put("ordAmount", shopSalesResponse.getOrdAmount());
                        json.put("ordCustNum", shopSalesResponse.getOrdCustNum());
                        json.put("avgOrdPrice", shopSalesResponse.getAvgOrdPrice());
                        json.put("avgCustPrice", shopSalesResponse.getAvgCustPrice());
                        json.put("avgCustOrdNum", shopSalesResponse.getAvgCustOrdNum());
                        json.put("custRate", shopSalesResponse.getCustRate());
                        json.put("ordRate", shopSalesResponse.getOrdRate());
                        // The metrics object is attached only after all thirteen fields are
                        // filled, so a getter that throws leaves no half-filled "obj" in the
                        // result.
                        jsonObject.put("obj", json);
                    }
                    // The wrapper is attached as the last step of the success path. If anything
                    // above throws, the catch leaves the result with only "code" and "error" and
                    // no partial sales data.
                    jResult.put("shopSales", jsonObject);
                }
            } else {
                // Here the service's own code is passed through. Because org.json removes a key
                // when the value is null, a null code produces a result that has "error" but no
                // "code" key.
                jResult.put("code", code);
                // The text comes from the response's getMsg, not from the result DTO's message
                // field that the success path uses.
                jResult.put("error", response.getMsg());
            }
        } catch (Exception e) {
            // put replaces an existing key, so if the success path had already stored "0" it
            // becomes "-111" here. For example, a failure inside a DTO getter after "code":"0" was
            // written ends as {"code":"-111","error":...}.
            jResult.put("code", "-111");
            // The error text is a fixed Chinese prefix followed by the exception message. When
            // getMessage returns null, string concatenation appends the literal text "null".
            jResult.put("error", "出现异常信息:" + e.getMessage());
            // The stack trace goes to standard error and the exception is not rethrown. The
            // returned JSON is the caller's only signal of failure.
            e.printStackTrace();
        }
        // The same object is returned on all three paths (success, service error and exception),
        // so its keys are the only way to tell them apart.
        return jResult;

    }

    /**
     * Weekly shop sales summary. It returns the same shape and keys as the monthly method. Only
     * the request and response classes change, and getResultDTO still yields a ShopSalesResultDTO,
     * so the mapping matches line for line.
     */
    @Override
    public JSONObject getShopsalesbyweek(String timeId) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient();
            DataserviceShopsalesbyweekGetRequest request = new DataserviceShopsalesbyweekGetRequest();
            // The timeId goes to the weekly request unchanged. Whether a value meant for the month
            // method is accepted here is decided by the service, not by this code.
            request.setTimeId(timeId);
            DataserviceShopsalesbyweekGetResponse response = client.execute(request);
            String code = response.getCode();
            if ("0".equals(code)) {
                jResult.put("code", code);
                // This is the same DTO type as in the monthly and daily variants. A change to the
                // SDK's ShopSalesResultDTO affects all three methods at once.
                ShopSalesResultDTO shopSalesResultDTO = response.getResultDTO();
                if (shopSalesResultDTO != null) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("totalSize", shopSalesResultDTO.getTotalSize());
                    jsonObject.put("message", shopSalesResultDTO.getMessage());
                    ShopSalesResponse shopSalesResponse = shopSalesResultDTO.getObj();
                    if (shopSalesResponse != null) {
                        JSONObject json = new JSONObject();
                        json.put("onlProNum", shopSalesResponse.getOnlProNum());
                        json.put("pv", shopSalesResponse.getPv());
                        json.put("visit", shopSalesResponse.getVisit());
                        json.put("uv", shopSalesResponse.getUv());
                        json.put("ordQtty", shopSalesResponse.getOrdQtty());
                        json.put("ordProNum", shopSalesResponse.getOrdProNum());
                        json.put("ordAmount", shopSalesResponse.getOrdAmount());
                        json.put("ordCustNum", shopSalesResponse.getOrdCustNum());
                        json.put("avgOrdPrice", shopSalesResponse.getAvgOrdPrice());
                        json.put("avgCustPrice", shopSalesResponse.getAvgCustPrice());
                        json.put("avgCustOrdNum", shopSalesResponse.getAvgCustOrdNum());
                        json.put("custRate", shopSalesResponse.getCustRate());
                        json.put("ordRate", shopSalesResponse.getOrdRate());
                        // As in the monthly method, "obj" appears only when getObj returned
                        // non-null.
                        jsonObject.put("obj", json);
                    }
                    jResult.put("shopSales", jsonObject);
                }
            } else {
                jResult.put("code", code);
                jResult.put("error", response.getMsg());
            }
        } catch (Exception e) {
            // The "-111" sentinel and the error prefix are the same in every method, so callers
            // can use one failure check for all eighteen.
            jResult.put("code", "-111");
            jResult.put("error", "出现异常信息:" + e.getMessage());
            e.printStackTrace();
        }
        return jResult;
    }

    /**
     * Daily shop sales summary. It has the same flow and output shape as the weekly and monthly
     * variants, with "shopSales" as the wrapper key.
     */
    @Override
    public JSONObject getShopsalesbyday(String timeId) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient();
            DataserviceShopsalesbydayGetRequest request = new DataserviceShopsalesbydayGetRequest();
            request.setTimeId(timeId);
            DataserviceShopsalesbydayGetResponse response = client.execute(request);
            String code = response.getCode();
            if ("0".equals(code)) {
                jResult.put("code", code);
                // A null result DTO on a "0" reply returns just {"code":"0"}, as in the other
                // summary methods.
                ShopSalesResultDTO shopSalesResultDTO = response.getResultDTO();
                if (shopSalesResultDTO != null) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("totalSize", shopSalesResultDTO.getTotalSize());
                    jsonObject.put("message", shopSalesResultDTO.getMessage());
                    ShopSalesResponse shopSalesResponse = shopSalesResultDTO.getObj();
                    if (shopSalesResponse != null) {
                        JSONObject json = new JSONObject();
                        json.put("onlProNum", shopSalesResponse.getOnlProNum());
                        json.put("pv", shopSalesResponse.getPv());
                        json.put("visit", shopSalesResponse.getVisit());
                        json.put("uv", shopSalesResponse.getUv());
                        json.put("ordQtty", shopSalesResponse.getOrdQtty());
                        json.put("ordProNum", shopSalesResponse.getOrdProNum());
                        json.put("ordAmount", shopSalesResponse.getOrdAmount());
                        json.put("ordCustNum", shopSalesResponse.getOrdCustNum());
                        json.put("avgOrdPrice", shopSalesResponse.getAvgOrdPrice());
                        json.put("avgCustPrice", shopSalesResponse.getAvgCustPrice());
                        json.put("avgCustOrdNum", shopSalesResponse.getAvgCustOrdNum());
                        json.put("custRate", shopSalesResponse.getCustRate());
                        // This is the last metric copied. Adding a metric means changing this
                        // block and its two counterparts in the weekly and monthly methods.
                        json.put("ordRate", shopSalesResponse.getOrdRate());
                        jsonObject.put("obj", json);
                    }
                    jResult.put("shopSales", jsonObject);
                }
            } else {
                // On the error path no "shopSales" key is ever written.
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
     * Monthly top list by UV. On success it returns
     * {"code":"0","shopuvtop":{"totalSize","message","list":[{ware_id,sku_id,proname,rn,uv},...]}}.
     * Unlike the summary methods, the payload is a list of item rows rather than a single metrics
     * object, and the error and exception shapes are the same as elsewhere.
     */
    @Override
    public JSONObject getShopuvtop15bymonth(String timeId) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient();
            DataserviceShopuvtop15bymonthGetRequest request = new DataserviceShopuvtop15bymonthGetRequest();
            request.setTimeId(timeId);
            DataserviceShopuvtop15bymonthGetResponse response = client.execute(request);
            String code = response.getCode();
            if ("0".equals(code)) {
                jResult.put("code", code);
                ShopUvResultDTO shopUvResultDTO = response.getResultDTO();
                if (shopUvResultDTO != null) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("totalSize", shopUvResultDTO.getTotalSize());
                    jsonObject.put("message", shopUvResultDTO.getMessage());
                    // The array is created before the loop, so an empty list from the service
                    // still produces "list":[] instead of leaving the key out.
                    JSONArray jsonArray = new JSONArray();
                    // If getList returns null, the enhanced for loop below throws a
                    // NullPointerException. The catch then replaces "code":"0" with "-111", and
                    // the result carries no "shopuvtop".
                    List<ShopUvTop15Response> list = shopUvResultDTO.getList();
                    for (ShopUvTop15Response shopUvTop15Response : list) {
                        // Null rows are skipped rather than copied. For example, a list [a, null,
                        // b] produces a two-element array, while totalSize still holds whatever
                        // the service reported. Array length and totalSize can therefore differ.
                        if (shopUvTop15Response == null) {
                            continue;
                        }
                        JSONObject json = new JSONObject();
                        // The output keys use snake_case (ware_id, sku_id) although the getters
                        // are camelCase. Consumers depend on these exact names.
                        json.put("ware_id", shopUvTop15Response.getWareId());
                        json.put("sku_id", shopUvTop15Response.getSkuId());
                        json.put("proname", shopUvTop15Response.getProname());
                        // The rn value is copied as the service gives it and is not recomputed
                        // from the row's position.
                        json.put("rn", shopUvTop15Response.getRn());
                        json.put("uv", shopUvTop15Response.getUv());
                        // Rows keep the order of the SDK list, and no sorting or deduplication is
                        // done here. The same ware_id appearing twice yields two rows.
                        jsonArray.put(json);
                    }
                    // The list is attached only after the loop completes, so an exception on any
                    // row discards the whole payload.
                    jsonObject.put("list", jsonArray);
                    jResult.put("shopuvtop", jsonObject);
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

    /**
     * Weekly UV top list. It has the same shape, keys and null handling as the monthly version,
     * with "shopuvtop" as the wrapper key.
     */
    @Override
    public JSONObject getShopuvtop15byweek(String timeId) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient();
            DataserviceShopuvtop15byweekGetRequest request = new DataserviceShopuvtop15byweekGetRequest();
            request.setTimeId(timeId);
            DataserviceShopuvtop15byweekGetResponse response = client.execute(request);
            String code = response.getCode();
            if ("0".equals(code)) {
                jResult.put("code", code);
                ShopUvResultDTO shopUvResultDTO = response.getResultDTO();
                if (shopUvResultDTO != null) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("totalSize", shopUvResultDTO.getTotalSize());
                    jsonObject.put("message", shopUvResultDTO.getMessage());
                    JSONArray jsonArray = new JSONArray();
                    // A null list ends in the "-111" path, exactly as in the monthly method.
                    List<ShopUvTop15Response> list = shopUvResultDTO.getList();
                    for (ShopUvTop15Response shopUvTop15Response : list) {
                        // Skipping null rows here keeps the output free of null entries. The rows
                        // that follow still keep their original relative order.
                        if (shopUvTop15Response == null) {
                            continue;
                        }
                        JSONObject json = new JSONObject();
                        json.put("ware_id", shopUvTop15Response.getWareId());
                        json.put("sku_id", shopUvTop15Response.getSkuId());
                        json.put("proname", shopUvTop15Response.getProname());
                        json.put("rn", shopUvTop15Response.getRn());
                        json.put("uv", shopUvTop15Response.getUv());
                        jsonArray.put(json);
                    }
                    jsonObject.put("list", jsonArray);
                    // The wrapper key matches the other two UV methods, so callers can read all
                    // three periods the same way.
                    jResult.put("shopuvtop", jsonObject);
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

    /**
     * Daily UV top list. It is the third copy of the UV mapping, and changes to the row keys must
     * be repeated in the weekly and monthly methods.
     */
    @Override
    public JSONObject getShopuvtop15byday(String timeId) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient();
            DataserviceShopuvtop15bydayGetRequest request = new DataserviceShopuvtop15bydayGetRequest();
            request.setTimeId(timeId);
            DataserviceShopuvtop15bydayGetResponse response = client.execute(request);
            String code = response.getCode();
            if ("0".equals(code)) {
                jResult.put("code", code);
                ShopUvResultDTO shopUvResultDTO = response.getResultDTO();
                if (shopUvResultDTO != null) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("totalSize", shopUvResultDTO.getTotalSize());
                    jsonObject.put("message", shopUvResultDTO.getMessage());
                    JSONArray jsonArray = new JSONArray();
                    List<ShopUvTop15Response> list = shopUvResultDTO.getList();
                    for (ShopUvTop15Response shopUvTop15Response : list) {
                        // The null-row skip used by every top list; the result may contain fewer
                        // rows than the service listed.
                        if (shopUvTop15Response == null) {
                            continue;
                        }
                        JSONObject json = new JSONObject();
                        json.put("ware_id", shopUvTop15Response.getWareId());
                        json.put("sku_id", shopUvTop15Response.getSkuId());
                        json.put("proname", shopUvTop15Response.getProname());
                        json.put("rn", shopUvTop15Response.getRn());
                        // The uv field is the only metric per row in this family. Other families
                        // copy one or two different counts instead.
                        json.put("uv", shopUvTop15Response.getUv());
                        jsonArray.put(json);
                    }
                    jsonObject.put("list", jsonArray);
                    jResult.put("shopuvtop", jsonObject);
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

    /**
     * Monthly top list by PV. Its structure matches the UV methods, but the wrapper key is
     * "shoppvtop" and each row carries "pv" in place of "uv". The PV result and row types come
     * from the SDK's response package, like the UV and summary types, while the visits, volume and
     * sales-top types come from its domain package. Imports must be adjusted accordingly if these
     * types move.
     */
    @Override
    public JSONObject getShoppvtop15bymonth(String timeId) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient();
            DataserviceShoppvtop15bymonthGetRequest request = new DataserviceShoppvtop15bymonthGetRequest();
            request.setTimeId(timeId);
            DataserviceShoppvtop15bymonthGetResponse response = client.execute(request);
            String code = response.getCode();
            if ("0".equals(code)) {
                jResult.put("code", code);
                ShopPvResultDTO shopPvResultDTO = response.getResultDTO();
                if (shopPvResultDTO != null) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("totalSize", shopPvResultDTO.getTotalSize());
                    jsonObject.put("message", shopPvResultDTO.getMessage());
                    JSONArray jsonArray = new JSONArray();
                    // The list is iterated directly, so a null list becomes the "-111" result
                    // rather than an empty array.
                    List<ShopPvTop15Response> list = shopPvResultDTO.getList();
                    for (ShopPvTop15Response shopPvTop15Response : list) {
                        if (shopPvTop15Response == null) {
                            continue;
                        }
                        JSONObject json = new JSONObject();
                        // The row keys ware_id, sku_id, proname and rn are shared with every other
                        // top-list family. Only the last one or two keys vary.
                        json.put("ware_id", shopPvTop15Response.getWareId());
                        json.put("sku_id", shopPvTop15Response.getSkuId());
                        json.put("proname", shopPvTop15Response.getProname());
                        json.put("rn", shopPvTop15Response.getRn());
                        // Only one count is copied per row, unlike the visits, volume and sales
                        // families, which each copy an spu and an sku count.
                        json.put("pv", shopPvTop15Response.getPv());
                        jsonArray.put(json);
                    }
                    jsonObject.put("list", jsonArray);
                    // The key is all lower case, "shoppvtop", so a case-sensitive lookup with any
                    // other casing finds nothing.
                    jResult.put("shoppvtop", jsonObject);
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

    /**
     * Weekly PV top list. It has the same output as the monthly PV method, including "list":[] for
     * an empty service list.
     */
    @Override
    public JSONObject getShoppvtop15byweek(String timeId) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient();
            DataserviceShoppvtop15byweekGetRequest request = new DataserviceShoppvtop15byweekGetRequest();
            request.setTimeId(timeId);
            DataserviceShoppvtop15byweekGetResponse response = client.execute(request);
            String code = response.getCode();
            if ("0".equals(code)) {
                jResult.put("code", code);
                ShopPvResultDTO shopPvResultDTO = response.getResultDTO();
                if (shopPvResultDTO != null) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("totalSize", shopPvResultDTO.getTotalSize());
                    jsonObject.put("message", shopPvResultDTO.getMessage());
                    JSONArray jsonArray = new JSONArray();
                    // The same list and null rules apply as in every top-list method.
                    List<ShopPvTop15Response> list = shopPvResultDTO.getList();
                    for (ShopPvTop15Response shopPvTop15Response : list) {
                        if (shopPvTop15Response == null) {
                            continue;
                        }
                        JSONObject json = new JSONObject();
                        json.put("ware_id", shopPvTop15Response.getWareId());
                        json.put("sku_id", shopPvTop15Response.getSkuId());
                        json.put("proname", shopPvTop15Response.getProname());
                        json.put("rn", shopPvTop15Response.getRn());
                        // The pv value is stored as returned. If it is null, org.json removes the
                        // key, so that row has no "pv".
                        json.put("pv", shopPvTop15Response.getPv());
                        jsonArray.put(json);
                    }
                    jsonObject.put("list", jsonArray);
                    jResult.put("shoppvtop", jsonObject);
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

    /**
     * Daily PV top list. It is the last of the three PV copies, which share the row mapping and
     * the "shoppvtop" key.
     */
    @Override
    public JSONObject getShoppvtop15byday(String timeId) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient();
            DataserviceShoppvtop15bydayGetRequest request = new DataserviceShoppvtop15bydayGetRequest();
            request.setTimeId(timeId);
            DataserviceShoppvtop15bydayGetResponse response = client.execute(request);
            String code = response.getCode();
            if ("0".equals(code)) {
                jResult.put("code", code);
                ShopPvResultDTO shopPvResultDTO = response.getResultDTO();
                if (shopPvResultDTO != null) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("totalSize", shopPvResultDTO.getTotalSize());
                    jsonObject.put("message", shopPvResultDTO.getMessage());
                    JSONArray jsonArray = new JSONArray();
                    List<ShopPvTop15Response> list = shopPvResultDTO.getList();
                    for (ShopPvTop15Response shopPvTop15Response : list) {
                        // Null rows are skipped here too.
                        if (shopPvTop15Response == null) {
                            continue;
                        }
                        JSONObject json = new JSONObject();
                        json.put("ware_id", shopPvTop15Response.getWareId());
                        json.put("sku_id", shopPvTop15Response.getSkuId());
                        json.put("proname", shopPvTop15Response.getProname());
                        json.put("rn", shopPvTop15Response.getRn());
                        json.put("pv", shopPvTop15Response.getPv());
                        jsonArray.put(json);
                    }
                    // Even when every row was null and skipped, the attached list is an empty
                    // array rather than a missing key.
                    jsonObject.put("list", jsonArray);
                    jResult.put("shoppvtop", jsonObject);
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

    /**
     * Daily top list by visits. The wrapper key is "shopvistop", and each row holds two counts,
     * "spuvisits" and "skuvisits", beside the shared id, name and rn keys. The variants in this
     * family run day, week, month, the reverse of the UV and PV order above. The result DTO class
     * is ShopVistResultDTO while the row class is ShopVisTop15Response, and the two names are
     * spelled differently.
     */
    @Override
    public JSONObject getShopvistop15byday(String timeId) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient();
            DataserviceShopvistop15bydayGetRequest request = new DataserviceShopvistop15bydayGetRequest();
            request.setTimeId(timeId);
            DataserviceShopvistop15bydayGetResponse response = client.execute(request);
            String code = response.getCode();
            if ("0".equals(code)) {
                jResult.put("code", code);
                // The DTO type name ends in "Vist", which must match exactly when editing the
                // imports.
                ShopVistResultDTO shopVistResultDTO = response.getResultDTO();
                if (shopVistResultDTO != null) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("totalSize", shopVistResultDTO.getTotalSize());
                    jsonObject.put("message", shopVistResultDTO.getMessage());
                    JSONArray jsonArray = new JSONArray();
                    // A null list throws in the loop and ends as "-111", and an empty list gives
                    // "list":[].
                    List<ShopVisTop15Response> list = shopVistResultDTO.getList();
                    for (ShopVisTop15Response shopVisTop15Response : list) {
                        if (shopVisTop15Response == null) {
                            continue;
                        }
                        JSONObject json = new JSONObject();
                        json.put("ware_id", shopVisTop15Response.getWareId());
                        json.put("sku_id", shopVisTop15Response.getSkuId());
                        json.put("proname", shopVisTop15Response.getProname());
                        json.put("rn", shopVisTop15Response.getRn());
                        // Both visit counts are copied separately, and neither is derived from the
                        // other. A null count drops only its own key from that row.
                        json.put("spuvisits", shopVisTop15Response.getSpuvisits());
                        json.put("skuvisits", shopVisTop15Response.getSkuvisits());
                        jsonArray.put(json);
                    }
                    jsonObject.put("list", jsonArray);
                    // The wrapper is attached last, so the result either holds the complete list
                    // or no "shopvistop" at all.
                    jResult.put("shopvistop", jsonObject);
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

    /**
     * Weekly visits top list. It has the same mapping, key names and failure shapes as the daily
     * visits method.
     */
    @Override
    public JSONObject getShopvistop15byweek(String timeId) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient();
            DataserviceShopvistop15byweekGetRequest request = new DataserviceShopvistop15byweekGetRequest();
            request.setTimeId(timeId);
            DataserviceShopvistop15byweekGetResponse response = client.execute(request);
            String code = response.getCode();
            if ("0".equals(code)) {
                jResult.put("code", code);
                ShopVistResultDTO shopVistResultDTO = response.getResultDTO();
                if (shopVistResultDTO != null) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("totalSize", shopVistResultDTO.getTotalSize());
                    jsonObject.put("message", shopVistResultDTO.getMessage());
                    JSONArray jsonArray = new JSONArray();
                    // The rows are read from the same ShopVistResultDTO type as the other two
                    // periods.
                    List<ShopVisTop15Response> list = shopVistResultDTO.getList();
                    for (ShopVisTop15Response shopVisTop15Response : list) {
                        if (shopVisTop15Response == null) {
                            continue;
                        }
                        JSONObject json = new JSONObject();
                        json.put("ware_id", shopVisTop15Response.getWareId());
                        json.put("sku_id", shopVisTop15Response.getSkuId());
                        json.put("proname", shopVisTop15Response.getProname());
                        json.put("rn", shopVisTop15Response.getRn());
                        json.put("spuvisits", shopVisTop15Response.getSpuvisits());
                        // The sku count is written after the spu count. org.json does not keep key
                        // order, so consumers should read these by name.
                        json.put("skuvisits", shopVisTop15Response.getSkuvisits());
                        jsonArray.put(json);
                    }
                    jsonObject.put("list", jsonArray);
                    jResult.put("shopvistop", jsonObject);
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

    /**
     * Monthly visits top list. It is the third copy of the visits mapping, and the two extra count
     * keys must stay in step across day, week and month.
     */
    @Override
    public JSONObject getShopvistop15bymonth(String timeId) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient();
            DataserviceShopvistop15bymonthGetRequest request = new DataserviceShopvistop15bymonthGetRequest();
            request.setTimeId(timeId);
            DataserviceShopvistop15bymonthGetResponse response = client.execute(request);
            String code = response.getCode();
            if ("0".equals(code)) {
                jResult.put("code", code);
                ShopVistResultDTO shopVistResultDTO = response.getResultDTO();
                if (shopVistResultDTO != null) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("totalSize", shopVistResultDTO.getTotalSize());
                    jsonObject.put("message", shopVistResultDTO.getMessage());
                    JSONArray jsonArray = new JSONArray();
                    List<ShopVisTop15Response> list = shopVistResultDTO.getList();
                    for (ShopVisTop15Response shopVisTop15Response : list) {
                        // Null rows are dropped, and the surviving rows keep their list order.
                        if (shopVisTop15Response == null) {
                            continue;
                        }
                        JSONObject json = new JSONObject();
                        json.put("ware_id", shopVisTop15Response.getWareId());
                        json.put("sku_id", shopVisTop15Response.getSkuId());
                        json.put("proname", shopVisTop15Response.getProname());
                        json.put("rn", shopVisTop15Response.getRn());
                        json.put("spuvisits", shopVisTop15Response.getSpuvisits());
                        json.put("skuvisits", shopVisTop15Response.getSkuvisits());
                        jsonArray.put(json);
                    }
                    jsonObject.put("list", jsonArray);
                    // The same wrapper key is used for all three periods of this family.
                    jResult.put("shopvistop", jsonObject);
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

    /**
     * Daily top list by volume. The wrapper key is "shopvoltop", and each row has "spuvolume" and
     * "skuvolume" beside the shared id, name and rn keys. The order of periods is again day, week,
     * month.
     */
    @Override
    public JSONObject getShopvoltop15byday(String timeId) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient();
            DataserviceShopvoltop15bydayGetRequest request = new DataserviceShopvoltop15bydayGetRequest();
            request.setTimeId(timeId);
            DataserviceShopvoltop15bydayGetResponse response = client.execute(request);
            String code = response.getCode();
            if ("0".equals(code)) {
                jResult.put("code", code);
                // A null result DTO on a "0" reply returns only {"code":"0"}, with no "shopvoltop"
                // key.
                ShopVolResultDTO shopVolResultDTO = response.getResultDTO();
                if (shopVolResultDTO != null) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("totalSize", shopVolResultDTO.getTotalSize());
                    jsonObject.put("message", shopVolResultDTO.getMessage());
                    JSONArray jsonArray = new JSONArray();
                    // If this list is null, the loop throws and the whole call ends with the
                    // "-111" result.
                    List<ShopVolTop15Response> list = shopVolResultDTO.getList();
                    for (ShopVolTop15Response shopVolTop15Response : list) {
                        if (shopVolTop15Response == null) {
                            continue;
                        }
                        JSONObject json = new JSONObject();
                        json.put("ware_id", shopVolTop15Response.getWareId());
                        json.put("sku_id", shopVolTop15Response.getSkuId());
                        json.put("proname", shopVolTop15Response.getProname());
                        json.put("rn", shopVolTop15Response.getRn());
                        // The spu and sku volumes are copied as two independent values, with no
                        // summing or checking against each other.
                        json.put("spuvolume", shopVolTop15Response.getSpuvolume());
                        json.put("skuvolume", shopVolTop15Response.getSkuvolume());
                        jsonArray.put(json);
                    }
                    jsonObject.put("list", jsonArray);
                    // The wrapper is attached only after every row is built.
                    jResult.put("shopvoltop", jsonObject);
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

    /**
     * Weekly volume top list. It shares its row mapping, wrapper key and error handling with the
     * daily and monthly volume methods.
     */
    @Override
    public JSONObject getShopvoltop15byweek(String timeId) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient();
            DataserviceShopvoltop15byweekGetRequest request = new DataserviceShopvoltop15byweekGetRequest();
            request.setTimeId(timeId);
            DataserviceShopvoltop15byweekGetResponse response = client.execute(request);
            String code = response.getCode();
            if ("0".equals(code)) {
                jResult.put("code", code);
                ShopVolResultDTO shopVolResultDTO = response.getResultDTO();
                if (shopVolResultDTO != null) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("totalSize", shopVolResultDTO.getTotalSize());
                    jsonObject.put("message", shopVolResultDTO.getMessage());
                    JSONArray jsonArray = new JSONArray();
                    List<ShopVolTop15Response> list = shopVolResultDTO.getList();
                    for (ShopVolTop15Response shopVolTop15Response : list) {
                        // A null row is skipped and is not counted against totalSize, which is
                        // copied from the DTO unchanged.
                        if (shopVolTop15Response == null) {
                            continue;
                        }
                        JSONObject json = new JSONObject();
                        json.put("ware_id", shopVolTop15Response.getWareId());
                        json.put("sku_id", shopVolTop15Response.getSkuId());
                        json.put("proname", shopVolTop15Response.getProname());
                        json.put("rn", shopVolTop15Response.getRn());
                        json.put("spuvolume", shopVolTop15Response.getSpuvolume());
                        json.put("skuvolume", shopVolTop15Response.getSkuvolume());
                        jsonArray.put(json);
                    }
                    jsonObject.put("list", jsonArray);
                    // A partial list is never attached, because an exception before this line
                    // leaves only "code" and "error".
                    jResult.put("shopvoltop", jsonObject);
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

    /**
     * Monthly volume top list. It is the last of the three volume copies.
     */
    @Override
    public JSONObject getShopvoltop15bymonth(String timeId) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient();
            DataserviceShopvoltop15bymonthGetRequest request = new DataserviceShopvoltop15bymonthGetRequest();
            request.setTimeId(timeId);
            DataserviceShopvoltop15bymonthGetResponse response = client.execute(request);
            String code = response.getCode();
            if ("0".equals(code)) {
                jResult.put("code", code);
                ShopVolResultDTO shopVolResultDTO = response.getResultDTO();
                if (shopVolResultDTO != null) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("totalSize", shopVolResultDTO.getTotalSize());
                    jsonObject.put("message", shopVolResultDTO.getMessage());
                    JSONArray jsonArray = new JSONArray();
                    // An empty list gives "list":[], while a null list ends in the "-111" path.
                    List<ShopVolTop15Response> list = shopVolResultDTO.getList();
                    for (ShopVolTop15Response shopVolTop15Response : list) {
                        if (shopVolTop15Response == null) {
                            continue;
                        }
                        JSONObject json = new JSONObject();
                        json.put("ware_id", shopVolTop15Response.getWareId());
                        json.put("sku_id", shopVolTop15Response.getSkuId());
                        json.put("proname", shopVolTop15Response.getProname());
                        json.put("rn", shopVolTop15Response.getRn());
                        // This uses the same pair of volume keys as the daily and weekly variants.
                        json.put("spuvolume", shopVolTop15Response.getSpuvolume());
                        json.put("skuvolume", shopVolTop15Response.getSkuvolume());
                        jsonArray.put(json);
                    }
                    jsonObject.put("list", jsonArray);
                    jResult.put("shopvoltop", jsonObject);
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

    /**
     * Daily top list by sales. The wrapper key is "shopSalestop" with a capital S, unlike the
     * all-lower-case keys of the UV, PV, visits and volume families. Each row carries "spusales"
     * and "skusales". The result and row types are nested in ShopSalesTop15Interface, and they are
     * separate from the ShopSalesResultDTO used by the summary methods.
     */
    @Override
    public JSONObject getShopsalestop15byday(String timeId) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient();
            DataserviceShopsalestop15bydayGetRequest request = new DataserviceShopsalestop15bydayGetRequest();
            request.setTimeId(timeId);
            DataserviceShopsalestop15bydayGetResponse response = client.execute(request);
            String code = response.getCode();
            if ("0".equals(code)) {
                jResult.put("code", code);
                // This DTO is not the summary's ShopSalesResultDTO, so the two kinds of sales
                // methods cannot share mapping code without changes.
                ShopSalesTop15ResultDTO shopSalesTop15ResultDTO = response.getResultDTO();
                if (shopSalesTop15ResultDTO != null) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("totalSize", shopSalesTop15ResultDTO.getTotalSize());
                    jsonObject.put("message", shopSalesTop15ResultDTO.getMessage());
                    JSONArray jsonArray = new JSONArray();
                    // A null list ends in the "-111" path, as in every top-list method.
                    List<ShopSalesTop15Response> list = shopSalesTop15ResultDTO.getList();
                    for (ShopSalesTop15Response shopSalesTop15Response : list) {
                        if (shopSalesTop15Response == null) {
                            continue;
                        }
                        JSONObject json = new JSONObject();
                        json.put("ware_id", shopSalesTop15Response.getWareId());
                        json.put("sku_id", shopSalesTop15Response.getSkuId());
                        json.put("proname", shopSalesTop15Response.getProname());
                        json.put("rn", shopSalesTop15Response.getRn());
                        // Both sales values are copied unchanged. A null value removes only that
                        // key from its row.
                        json.put("spusales", shopSalesTop15Response.getSpusales());
                        json.put("skusales", shopSalesTop15Response.getSkusales());
                        jsonArray.put(json);
                    }
                    jsonObject.put("list", jsonArray);
                    // The capital S in "shopSalestop" matters, because JSON keys are
                    // case-sensitive and a lookup of "shopsalestop" returns nothing.
                    jResult.put("shopSalestop", jsonObject);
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

    /**
     * Weekly sales top list. It has the same output as the daily and monthly sales-top methods,
     * including the mixed-case wrapper key.
     */
    @Override
    public JSONObject getShopsalestop15byweek(String timeId) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient();
            DataserviceShopsalestop15byweekGetRequest request = new DataserviceShopsalestop15byweekGetRequest();
            request.setTimeId(timeId);
            DataserviceShopsalestop15byweekGetResponse response = client.execute(request);
            String code = response.getCode();
            if ("0".equals(code)) {
                jResult.put("code", code);
                ShopSalesTop15ResultDTO shopSalesTop15ResultDTO = response.getResultDTO();
                if (shopSalesTop15ResultDTO != null) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("totalSize", shopSalesTop15ResultDTO.getTotalSize());
                    jsonObject.put("message", shopSalesTop15ResultDTO.getMessage());
                    JSONArray jsonArray = new JSONArray();
                    // The rows are read in service order and copied one by one, with null rows
                    // skipped.
                    List<ShopSalesTop15Response> list = shopSalesTop15ResultDTO.getList();
                    for (ShopSalesTop15Response shopSalesTop15Response : list) {
                        if (shopSalesTop15Response == null) {
                            continue;
                        }
                        JSONObject json = new JSONObject();
                        json.put("ware_id", shopSalesTop15Response.getWareId());
                        json.put("sku_id", shopSalesTop15Response.getSkuId());
                        json.put("proname", shopSalesTop15Response.getProname());
                        json.put("rn", shopSalesTop15Response.getRn());
                        json.put("spusales", shopSalesTop15Response.getSpusales());
                        json.put("skusales", shopSalesTop15Response.getSkusales());
                        jsonArray.put(json);
                    }
                    jsonObject.put("list", jsonArray);
                    // The wrapper key is the same as in the daily variant, so callers can read all
                    // three periods with one key.
                    jResult.put("shopSalestop", jsonObject);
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

    /**
     * Monthly sales top list. It is the final copy of the sales-top mapping, and its flow and
     * failure shapes are the same as those of the other seventeen methods.
     */
    @Override
    public JSONObject getShopsalestop15bymonth(String timeId) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            JdClient client = JdUtils.jdclient();
            DataserviceShopsalestop15bymonthGetRequest request = new DataserviceShopsalestop15bymonthGetRequest();
            request.setTimeId(timeId);
            DataserviceShopsalestop15bymonthGetResponse response = client.execute(request);
            String code = response.getCode();

            if ("0".equals(code)) {
                jResult.put("code", code);
                ShopSalesTop15ResultDTO shopSalesTop15ResultDTO = response.getResultDTO();
                if (shopSalesTop15ResultDTO != null) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("totalSize", shopSalesTop15ResultDTO.getTotalSize());
                    jsonObject.put("message", shopSalesTop15ResultDTO.getMessage());
                    JSONArray jsonArray = new JSONArray();
                    // Either a null list or a failing row getter leaves the result as
                    // {"code":"-111","error":...}, because the wrapper is attached only after the
                    // loop.
                    List<ShopSalesTop15Response> list = shopSalesTop15ResultDTO.getList();
                    for (ShopSalesTop15Response shopSalesTop15Response : list) {
                        if (shopSalesTop15Response == null) {
                            continue;
                        }
                        JSONObject json = new JSONObject();
                        json.put("ware_id", shopSalesTop15Response.getWareId());
                        json.put("sku_id", shopSalesTop15Response.getSkuId());
                        json.put("proname", shopSalesTop15Response.getProname());
                        json.put("rn", shopSalesTop15Response.getRn());
                        json.put("spusales", shopSalesTop15Response.getSpusales());
                        json.put("skusales", shopSalesTop15Response.getSkusales());
                        jsonArray.put(json);
                    }
                    jsonObject.put("list", jsonArray);
                    // This is the last statement of the success path, so nothing after it can
                    // replace the code with "-111".
                    jResult.put("shopSalestop", jsonObject);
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
        // The result is returned whatever the outcome; this method never lets an exception from
        // its own work propagate.
        return jResult;
    }
}
