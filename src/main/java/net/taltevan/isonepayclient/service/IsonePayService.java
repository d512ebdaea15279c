/*
 * Declares the charge operations. These are a direct charge, a refund by order id, queuing a
 * charge order, and paged time-range queries over all, paid, failed and waiting orders and over
 * charge logs. It also declares the batch that processes queued orders.
 */
package net.taltevan.isonepayclient.service;

import java.util.Date;

import net.taltevan.is1pay.api.bean.ResultStatus;
import net.taltevan.isone.commons.bean.ListResult;
import net.taltevan.isonepayclient.bean.OnlineChargeLog;
import net.taltevan.isonepayclient.bean.OnlineChargeOrderEx;

public interface IsonePayService {
    /**
     * Sends one charge at once; merId selects the merchant config whose account and credentials
     * are used.
     */
    public ResultStatus doCharge(String merId,String account, String payRecordId, String amount) throws Exception;

    public int returnMoney(String orderId) throws Exception;

    /**
     * Queues a charge for later processing by doWaitingCharges instead of sending it now.
     */
    public boolean addChargeOrder(String merId,String to, String payrecordid, String amount) throws Exception;

    /**
     * begin and end bound the record time; from and number then page inside that range, counted
     * from its newest entry.
     */
    public ListResult<OnlineChargeOrderEx> getAllChargeOrder(Date begin, Date end, int from, int number) throws Exception;

    public ListResult<OnlineChargeOrderEx> getPaidChargeOrder(Date begin, Date end, int from, int number) throws Exception;

    public ListResult<OnlineChargeOrderEx> getFailedChargeOrder(Date begin, Date end, int from, int number) throws Exception;

    public ListResult<OnlineChargeOrderEx> getWaitingChargeOrder(Date begin, Date end, int from, int number) throws Exception;

    public ListResult<OnlineChargeLog> getOnlineChargeLogsForOrder(String orderId, Date begin, Date end, int from, int number) throws Exception;

    public ListResult<OnlineChargeLog> getAllOnlineChargeLogs(Date begin, Date end, int from, int number) throws Exception;

    /**
     * Charges queued orders; DoOnlineChargeProcess calls it and keeps two passes from overlapping.
     */
    public void doWaitingCharges() throws Exception;
}
