/*
 * Keeps charge orders and charge logs in the pigeon store and sends charges through the pay
 * client. Each order or log is saved as JSON under its id. Its id is also added to sorted lists
 * keyed by a reversed time string, so lists read newest first: all, waiting, paid and failed
 * orders, all logs, and one log list per order. addChargeOrder puts a new order in the all and
 * waiting lists; doWaitingCharges charges waiting orders through doCharge, moves each one to paid
 * or failed and records a log. The query methods share getObjects to cut a date range and page out
 * of a list.
 */
package net.taltevan.isonepayclient.service.impl;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.taltevan.is1pay.api.bean.OnlineChargeOrder;
import net.taltevan.is1pay.api.bean.ResultStatus;
import net.taltevan.is1pay.api.client.impl.NormalIsonePayClient;
import net.taltevan.isone.commons.HttpClientManager;
import net.taltevan.isone.commons.bean.ListResult;
import net.taltevan.isonepayclient.bean.Config;
import net.taltevan.isonepayclient.bean.OnlineChargeLog;
import net.taltevan.isonepayclient.bean.OnlineChargeOrderEx;
import net.taltevan.isonepayclient.service.IConfigService;
import net.taltevan.isonepayclient.service.IsonePayService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.time.DateUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;

@Deprecated
public class NormalIsonePayService implements IsonePayService {
    HttpClientManager httpClientManager;
    /**
     * Performs the remote charge call; doCharge passes it the config's URL and credentials.
     */
    NormalIsonePayClient payClient = new NormalIsonePayClient();
    /**
     * Supplies the per-merchant Config that addChargeOrder, doCharge and returnMoney read before
     * anything else.
     */
    IConfigService configService;
    /**
     * Backs every stored order, log, sorted list and id counter.
     */
    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    public HttpClientManager getHttpClientManager() {
        return httpClientManager;
    }

    public void setHttpClientManager(HttpClientManager httpClientManager) {
    }


    public IConfigService getConfigService() {
        return configService;
    }

    public void setConfigService(IConfigService configService) {
        this.configService = configService;
    }

    ISortList getAllChargeOrdersList() throws Exception {
        return pigeon.getListFactory().getList("isonechargeorders_all", true);
    }

    ISortList getPaidChargeOrderList() throws Exception {
        return pigeon.getListFactory().getList("isonechargeorders_paid", true);
    }

    ISortList getFailedChargeOrderList() throws Exception {
        return pigeon.getListFactory().getList("isonechargeorders_failed", true);
    }

    ISortList getWaitingChargeOrderList() throws Exception {
        return pigeon.getListFactory().getList("isonechargeorders_waiting", true);
    }

    ISortList getAllOnlineChargeLogList() throws Exception {
        return pigeon.getListFactory().getList("onlinechargelogs_all", true);
    }

    /**
     * Each order has its own log list, named by appending the order id, so logs for one order can
     * be paged alone.
     */
    ISortList getOrderOnlineChargeLogList(String orderId) throws Exception {
        return pigeon.getListFactory().getList("onlinechargelogs_order_" + orderId, true);
    }

    // Keys are reversed time strings, so the end date maps to the lower position and the begin date to the higher one.
    <T> List<T> getObjects(ISortList list, Class<T> clazz, Date begin, Date end, int from, int number) throws Exception {
        ISortList sortList = list;
        // Raw position the list reports for the begin key; it is corrected further down once the
        // entry found there is checked.
        int beginPos = (int) sortList.getLessOrEqualPos(new SortListObject(CommonTools.getRevertComparableString(begin.getTime(), 13)));

        int endPos = (int) sortList.getLessOrEqualPos(new SortListObject(CommonTools.getRevertComparableString(end.getTime(), 13)));

        // An empty result here means no entry exists at endPos, e.g. on an empty list, so there is
        // nothing to return.
        List<SortListObject> objs = sortList.getRange(endPos, 1);
        if (objs.size() == 0) {
            return new ArrayList<T>();
        }
        SortListObject obj = objs.get(0);
        // The entry at endPos has a smaller key than end, meaning it is newer than end, so the
        // range starts one entry later.
        if (obj.getKey().compareTo(CommonTools.getRevertComparableString(end.getTime(), 13)) < 0) {
            endPos++;
        }

        // Used below when beginPos points past the last entry.
        int size = (int) list.getSize();
        objs = sortList.getRange(beginPos, 1);
        if (objs.size() == 0) {
            // No entry at beginPos means the range runs to the last entry of the list.
            beginPos = size - 1;
        } else {
            SortListObject beginObj = objs.get(0);
            // The entry at beginPos is older than begin, so the range stops one entry earlier.
            if (beginObj.getKey().compareTo(CommonTools.getRevertComparableString(begin.getTime(), 13)) > 0) {
                beginPos--;
            }
        }

        // from becomes an absolute position. With endPos 1, beginPos 3 and from 0, it becomes 1;
        // with from 5 it becomes 6, which is past 3, so the result is empty.
        from = endPos + from;
        if (from > beginPos) {
            return new ArrayList<T>();
        }

        // Clips the page to end at beginPos inclusive: from 1 with number 10 and beginPos 3 gives
        // number 3, so positions 1 to 3 are read.
        if (from + number > beginPos + 1) {
            number = beginPos + 1 - from;
        }
        // Each listed id is loaded from the flex object store and read as clazz.
        return CommonTools.getObjects(sortList, from, number, clazz, pigeon.getFlexObjectFactory());
    }

    public boolean addChargeOrder(String merId, String targetAccount, String payRecordId, String amount) throws Exception {
        // The mall merchant's config gives the paying account and the is1 merchant id stored on
        // the order.
        Config config = configService.getConfig(merId);
        OnlineChargeOrderEx order = new OnlineChargeOrderEx();


        // This time becomes the order's sort key below, and later the key used to find it again in
        // the waiting list.
        order.setDateTime(System.currentTimeMillis());
        order.setFromAccountId(config.getMerchantAccountNo());
        order.setTargetAccountId(targetAccount);
        order.setAmount(new BigDecimal(amount));
        order.setMerchantOrderNo(payRecordId);
        order.setMerchantId(config.getIs1MerchantId());
        // Kept so that doWaitingCharges can load this merchant's config when it charges.
        order.setMallMerchantId(merId);
        // The id counter and the prefix make the id that serves as both the storage name and the
        // list value.
        order.setId("is1OnlineChargeOrder" + pigeon.getIdGenerator().getId("is1OnlineChargeOrder"));

        // Only marks the order as queued; no charge is sent here.
        order.setState("waiting");
        // The order body is saved before its list entries are added, so any id found in a list can
        // be loaded.
        pigeon.getFlexObjectFactory().saveBytes(order.getId(), CommonTools.beanToJson(order));

        // The same key and id go into the all and waiting lists; doWaitingCharges later rebuilds
        // an equal entry from the order's dateTime and id to move it.
        SortListObject sobj = new SortListObject(CommonTools.getRevertComparableString(order.getDateTime(), 13), order.getId());
        getAllChargeOrdersList().add(sobj);
        getWaitingChargeOrderList().add(sobj);
        // Returns true whenever no exception is thrown; failures surface as exceptions, not as
        // false.
        return true;
    }

    public ListResult<OnlineChargeOrderEx> getAllChargeOrder(Date begin, Date end, int from, int number) throws Exception {
        ISortList sortlist = getAllChargeOrdersList();
        List<OnlineChargeOrderEx> list = getObjects(sortlist, OnlineChargeOrderEx.class, begin, end, from, number);
        // Count is the size of the whole list, not of the date range or page, so callers can't use
        // it as the number of matches.
        long count = sortlist.getSize();
        return new ListResult<OnlineChargeOrderEx>(list, (int) count);
    }

    public ListResult<OnlineChargeOrderEx> getPaidChargeOrder(Date begin, Date end, int from, int number) throws Exception {
        ISortList sortlist = getPaidChargeOrderList();
        List<OnlineChargeOrderEx> list = getObjects(sortlist, OnlineChargeOrderEx.class, begin, end, from, number);
        long count = sortlist.getSize();
        return new ListResult<OnlineChargeOrderEx>(list, (int) count);
    }

    public ListResult<OnlineChargeOrderEx> getFailedChargeOrder(Date begin, Date end, int from, int number) throws Exception {
        ISortList sortlist = getFailedChargeOrderList();
        List<OnlineChargeOrderEx> list = getObjects(sortlist, OnlineChargeOrderEx.class, begin, end, from, number);
        long count = sortlist.getSize();
        return new ListResult<OnlineChargeOrderEx>(list, (int) count);
    }

    public ListResult<OnlineChargeOrderEx> getWaitingChargeOrder(Date begin, Date end, int from, int number) throws Exception {
        ISortList sortlist = getWaitingChargeOrderList();
        List<OnlineChargeOrderEx> list = getObjects(sortlist, OnlineChargeOrderEx.class, begin, end, from, number);
        long count = sortlist.getSize();
        return new ListResult<OnlineChargeOrderEx>(list, (int) count);
    }

    public ListResult<OnlineChargeLog> getOnlineChargeLogsForOrder(String orderId, Date begin, Date end, int from, int number) throws Exception {
        ISortList sortlist = getOrderOnlineChargeLogList(orderId);
        List<OnlineChargeLog> list = getObjects(sortlist, OnlineChargeLog.class, begin, end, from, number);
        long count = sortlist.getSize();
        return new ListResult<OnlineChargeLog>(list, (int) count);
    }

    public ListResult<OnlineChargeLog> getAllOnlineChargeLogs(Date begin, Date end, int from, int number) throws Exception {
        ISortList sortlist = getAllOnlineChargeLogList();
        List<OnlineChargeLog> list = getObjects(sortlist, OnlineChargeLog.class, begin, end, from, number);
        long count = sortlist.getSize();
        return new ListResult<OnlineChargeLog>(list, (int) count);
    }


    public ResultStatus doCharge(String merId, String targetAccount, String payRecordId, String amount) throws Exception {

        // A missing merchant id falls back to the "m_100" config.
        if (merId == null)
            merId = "m_100";
        Config config = configService.getConfig(merId);
        // A plain order built only for this call; it is not stored and gets no id here.
        OnlineChargeOrder order = new OnlineChargeOrder();
        order.setDateTime(System.currentTimeMillis());
        order.setFromAccountId(config.getMerchantAccountNo());
        order.setTargetAccountId(targetAccount);
        order.setAmount(new BigDecimal(amount));
        order.setMerchantOrderNo(payRecordId);
        order.setMerchantId(config.getIs1MerchantId());

        //do charge;
        try {
            return payClient.doCharge(config.getChargeUrl(), order, config.getIs1MerchantId(), config.getAppKey(), config.getAppId());
        } catch (Exception e) {
            // Rethrown after printing, so doWaitingCharges sees the failure and leaves the order
            // waiting.
            e.printStackTrace();
            throw e;
        }
    }


    public int returnMoney(String orderId) throws Exception {
        // Refunds always use the "m_100" config, whatever merchant placed the order.
        Config config = configService.getConfig("m_100");
        // Both parameters travel in the query string; the POST carries no body.
        HttpPost post = new HttpPost(config.getChargeDomain() + "/api/returnMoney.jsp?payOrderId=" + orderId + "&merchantId=" + config.getIs1MerchantId());

        HttpClient client = httpClientManager.getHttpClient();
        ResponseHandler<String> handler = new ResponseHandler<String>() {
            @Override
            public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    // The body is trimmed so surrounding whitespace does not break the integer
                    // parse below.
                    return EntityUtils.toString(entity).trim();
                } else {
                    return null;
                }
            }
        };

        String result = client.execute(post, handler);
        // A null or non-numeric body makes Integer.valueOf throw NumberFormatException, which
        // reaches the caller.
        return Integer.valueOf(result);
    }


    public void doWaitingCharges() throws Exception {
        Date now = new Date();
        // Only orders queued within the last 365 days are seen by a pass.
        Date from = DateUtils.addDays(now, -365);
        // At most 300 orders, newest first, are handled per pass; older ones wait for later passes
        // as the list shrinks.
        ListResult<OnlineChargeOrderEx> listResult = getWaitingChargeOrder(from, now, 0, 300);


        for (OnlineChargeOrderEx order : listResult.getList()) {
            //save to paid or failed
            ResultStatus status;
            try {
                status = doCharge(order.getMallMerchantId(), order.getTargetAccountId(), order.getMerchantOrderNo(), order.getAmount().toString());
            } catch (Exception e) {
                // The order stays in the waiting list for the next run; the rest are still charged.
                e.printStackTrace();
                continue;
            }
            // Equal to the entry made in addChargeOrder, since it is built from the same dateTime
            // and id, which lets delete find it in the waiting list.
            SortListObject sobj = new SortListObject(CommonTools.getRevertComparableString(order.getDateTime(), 13), order.getId());
            if (status.isSuccess()) {
                order.setState("paid");
                // The new state is saved before the order is moved between lists.
                pigeon.getFlexObjectFactory().saveBytes(order.getId(), CommonTools.beanToJson(order));

                getPaidChargeOrderList().add(sobj);
                // Removing it from waiting is what stops the next pass from charging the order
                // again.
                getWaitingChargeOrderList().delete(sobj);
            } else if (status.getErrorCode() == 1) {// already paid
                order.setState("paid");
                pigeon.getFlexObjectFactory().saveBytes(order.getId(), CommonTools.beanToJson(order));

                getPaidChargeOrderList().add(sobj);
                getWaitingChargeOrderList().delete(sobj);
            } else {
                order.setState("Failed");
                pigeon.getFlexObjectFactory().saveBytes(order.getId(), CommonTools.beanToJson(order));

                getFailedChargeOrderList().add(sobj);
                getWaitingChargeOrderList().delete(sobj);
            }

            // A log is written for every charge that returned a status, whatever the outcome.
            OnlineChargeLog log = new OnlineChargeLog();
            // The log records the time of this pass.
            log.setDateTime(now.getTime());
            log.setOnlineChargeOrderId(order.getId());
            log.setStatus(status);
            log.setId("onlinechargelog_" + pigeon.getIdGenerator().getId("onlinechargelog"));
            pigeon.getFlexObjectFactory().saveBytes(log.getId(), CommonTools.beanToJson(log));

            // Log list keys use the order's time, not the pass time, so date-range queries on logs
            // filter by when the order was made.
            sobj = new SortListObject(CommonTools.getRevertComparableString(order.getDateTime(), 13), log.getId());
            getAllOnlineChargeLogList().add(sobj);
            getOrderOnlineChargeLogList(order.getId()).add(sobj);
        }
    }
}
