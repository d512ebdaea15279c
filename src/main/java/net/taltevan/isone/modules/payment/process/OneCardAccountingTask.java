/*
 * Builds a daily reconciliation file of one-card payments and delivers it by FTP, then reschedules
 * itself. exec first searches for paid orders whose pay time falls on the reporting day and that
 * used the "payi_125" or "payi_125_1" pay interfaces. It turns each charge found in their pay
 * records into a tab-separated line. The text is uploaded to the file service as "VicList124" plus
 * the date, its file info is saved, and it is read back and sent to the configured FTP path. A
 * finally block always resubmits the task for 03:00 on the next run day.
 */
package net.taltevan.isone.modules.payment.process;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Vector;

import net.taltevan.discovery.search.client.query.SortField;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.order.OrderSearchArgs;
import net.taltevan.isone.lucene.search.order.OrderStateType2OrderState;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.ftpclient.FTPClientUtil;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderStateType;
import net.taltevan.thirdinterface.oneCardPay.OneCardPayUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 一卡通支付——自动对帐任务
 */
public class OneCardAccountingTask implements ITask {

    public void init(String params) throws Exception {
    }

    public String getParams() throws Exception {
        return null;
    }

    public void exec() throws Exception {
        // storeCode, postNo, operator and type are fixed for every line; the other fields are
        // filled from each charge.
        String chargeId = "";
        String storeCode = "124";
        String jDate = "";
        String cTime = "";
        String cardNo = "";
        String postNo = "12401";
        String billNo = "";
        String operator = "124007";
        String amt = "";
        String type = "0";
        OneCardAccountingTask task = this;
        StringBuffer dataBuffer = new StringBuffer();
        try {
            // Only the orders returned by searchOrderList are scanned, so the pay-state and
            // pay-time filters are applied by the search, not in this loop.
            List<JSONObject> orderList = searchOrderList();
            for (JSONObject jOrder : orderList) {
                JSONArray payRecArray = OrderUtil.getPayRecArrayInfo(jOrder);
                int length = payRecArray.length();
                for (int i = 0; i < length; i++) {
                    JSONObject jPayRec = payRecArray.optJSONObject(i);
                    String payInterfaceId = jPayRec.optString("payInterfaceId");
                    // Pay records with any other interface on the same order are ignored.
                    if (StringUtils.equals("payi_125", payInterfaceId)
                            || StringUtils.equals("payi_125_1", payInterfaceId)) {
                        billNo = jPayRec.optString("payRecId");
                        // billNo and jDate stay the same for every charge parsed from this one pay
                        // record.
                        jDate = dateFormat(jPayRec.optString("tranDate"));
                        String rsp = jPayRec.optString("tranSerialNo");
                        // tranSerialNo holds charges separated by "|". Each charge is a comma
                        // list: field 0 is the card number, 1 the amount, 3 the charge id and 4
                        // the time as HHmmss; field 2 is not used. An entry with fewer than five
                        // fields is skipped.
                        String[] rsps = rsp.split("\\|");
                        for (int j = 0; j < rsps.length; j++) {
                            if (rsps[j] != null) {
                                String[] details = rsps[j].split("\\,");
                                if (details.length < 5) {
                                    continue;
                                }
                                cardNo = details[0];
                                amt = details[1];
                                chargeId = details[3];
                                cTime = timeFormat(details[4]);

                                // Each line holds ten tab-separated fields in this order: charge
                                // id, store code, date, time, card number, post number, bill
                                // number (the payRecId), operator, amount and type.
                                dataBuffer.append(chargeId).append("\t").append(storeCode).append("\t").append(jDate).append("\t")
                                        .append(cTime).append("\t").append(cardNo).append("\t").append(postNo).append("\t").append(billNo)
                                        .append("\t").append(operator).append("\t").append(amt).append("\t").append(type).append("\n");
                            }
                        }
                    }
                }
            }
            // An empty buffer still produces a file, holding a fixed text that there were no
            // matching orders, so the file and upload are created every day.
            if (dataBuffer.length() == 0) {
                dataBuffer.append("没有匹配的对帐订单");
            }
            ByteArrayInputStream input = new ByteArrayInputStream(dataBuffer.toString().getBytes("utf-8"));
            ByteArrayOutputStream dataOut = new ByteArrayOutputStream();
            int ch = '0';
            try {
                // The UTF-8 bytes are copied one at a time into the output stream that the file
                // service takes, and a read error only stops the copy early.
                while ((ch = input.read()) != -1) {
                    dataOut.write(ch);
                }
            } catch (Exception e) {
            }
            long currTime = System.currentTimeMillis();
            long daySecond = 1 * 24 * 60 * 60 * 1000L - 1000L;         //一天-1秒
            long yesterday = currTime - daySecond;
            // Subtracting one day less one second gives the previous date for most run times; at
            // 03:00:00, for example, it lands on 03:00:01 of the day before, and searchOrderList
            // uses the same arithmetic, so the file name matches the day searched.
            String yyyyMMdd = DateUtil.getStringDate(yesterday, "yyyyMMdd");
            String fileName = "VicList124" + yyyyMMdd;
            // The stored name gets a ".txt" suffix, while jFileObj keeps the bare name that
            // ftpUploadFile appends ".txt" to again.
            JSONObject jFileObj = IsoneBaseEngine.fileService.uploadFile(dataOut, fileName + ".txt");
            jFileObj.put("fileName", fileName);
            jFileObj.put("createTime", currTime);
            OneCardPayUtil.saveFileInfo(jFileObj);
            // ftpUploadFile catches its own exceptions, so an FTP failure does not stop the
            // finally block from rescheduling.
            ftpUploadFile(jFileObj);
        } finally {
            // Rescheduling happens even when the search or upload throws, so one failed day does
            // not end the daily cycle.
            long exeTime = this.getExecuteTime();
            IsoneJobsEngine.taskRunner.submit(task, exeTime);
        }
    }

    /**
     * 查询一卡通支付的被支付的订单
     */
    private List<JSONObject> searchOrderList() throws Exception {
        OrderSearchArgs searchArgs = new OrderSearchArgs();
        // 被支付的订单
        List<OrderStateType2OrderState> ost2osList = new Vector<OrderStateType2OrderState>();
        OrderStateType2OrderState orderStateType2OrderState = new OrderStateType2OrderState();
        orderStateType2OrderState.setOrderStateType(OrderStateType.payState);
        orderStateType2OrderState.setOrderState(OrderState.p201);
        ost2osList.add(orderStateType2OrderState);
        searchArgs.setOrderStateType2states(ost2osList);
        // The window covers the whole reporting day, from 00:00:00 to 23:59:59, on the pay time.
        long daySecond = 1 * 24 * 60 * 60 * 1000L - 1000L;         //一天-1秒
        long currTime = System.currentTimeMillis();
        long yesterday = currTime - daySecond;
        String yyyyMMdd = DateUtil.getStringDate(yesterday, "yyyy-MM-dd");
        String beginTime = yyyyMMdd + " 00:00:00";
        String endTime = yyyyMMdd + " 23:59:59";
        searchArgs.setBeginPayTime(DateUtil.getStringTime(beginTime));
        searchArgs.setEndPayTime(DateUtil.getStringTime(endTime));
        List<String> payInterfaceList = new Vector<String>();
        payInterfaceList.add("payi_125");
        payInterfaceList.add("payi_125_1");
        searchArgs.setPayInterfaceList(payInterfaceList);
        // This first search asks for a single row only to learn the total number of matches.
        searchArgs.setFetchCount(1);
        searchArgs.setFromPath(0);

        SortField[] sortFields = new SortField[1];
        boolean reverse = true;
        // Results are sorted by aliasCode in reverse string order, which sets the order of lines
        // in the file.
        sortFields[0] = new SortField("aliasCode", SortField.Type.STRING, reverse);
        searchArgs.setSortFields(sortFields);
        SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
        int rowCount = searchResult.getTotal();
        // The second search fetches all matches from position 0 in one page, using the total from
        // the first search.
        searchArgs.setFetchCount(rowCount);
        searchArgs.setFromPath(0);

        searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
        List<String> ids = searchResult.getLists();
        return IsoneOrderEngine.orderService.getListDataByIds(ids, false);
    }

    public void ftpUploadFile(JSONObject jFileObj) {
        try {
            // The uploaded file is read back from the file service by its internal URL rather than
            // from the in-memory bytes.
            String realPath = Util.getInternalUrlFromFileId(jFileObj.optString("fileId"), null);
            InputStream fileInputStream = IsoneBaseEngine.fileService.getInputStream(realPath);
            if (fileInputStream == null) {
                return;
            }
            JSONObject jSysArgs = OneCardPayUtil.getAccountSysArgs();
            FTPClientUtil ftp = new FTPClientUtil();
            ftp.setHost(jSysArgs.optString("ftpHost"));
            // FTP settings come from the account system arguments, and the port defaults to 21
            // when "ftpPort" is missing.
            ftp.setPort(jSysArgs.optInt("ftpPort", 21));
            ftp.setUsername(jSysArgs.optString("ftpUserName"));
            ftp.setPassword(jSysArgs.optString("ftpPwd"));
            // The file is sent as text in active mode with UTF-8 encoding.
            ftp.setBinaryTransfer(false);
            ftp.setPassiveMode(false);
            ftp.setEncoding("utf-8");
            String fileName = jFileObj.optString("fileName");
            fileName = fileName + ".txt";
            boolean isOk = ftp.uploadFile(jSysArgs.optString("ftpRemotePath"), fileName, fileInputStream, true);
            // A failed upload is only printed to standard out and is not retried here.
            if (!isOk) {
                System.out.println("---------------ftpClient uploadFile fail");
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("---------------OneCardAccountingTask error=" + e.getMessage());
        }
    }

    /**
     * 取得任务的执行时间
     *
     * @return 执行时间
     * @throws Exception
     */
    private long getExecuteTime() throws Exception {
        long daySecond = 1 * 24 * 60 * 60 * 1000L - 1000L;         //一天-1秒
        long currTime = System.currentTimeMillis();
        // Adding one day less one second then taking the date gives the next day for most times;
        // at 10:00:00 it becomes 09:59:59 of the next day, so the result is 03:00:00 of that day,
        // while at exactly 00:00:00 it stays on the same date.
        long yesterday = currTime + daySecond;
        String yyyyMMdd = DateUtil.getStringDate(yesterday, "yyyy-MM-dd");
        String strTime = yyyyMMdd + " 03:00:00";
        return DateUtil.getStringTime(strTime);
    }

    private String dateFormat(String transDate) {
        try {
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy.MM.dd");
            // A yyyyMMdd value is rewritten as yyyy.MM.dd; on a ParseException the input is
            // returned unchanged.
            return sdf2.format(sdf1.parse(transDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return transDate;
    }

    private String timeFormat(String transTime) {
        try {
            SimpleDateFormat sdf1 = new SimpleDateFormat("HHmmss");
            SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss");
            // "093005" becomes "09:30:05"; on a ParseException the input is returned unchanged.
            return sdf2.format(sdf1.parse(transTime));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return transTime;
    }
}
