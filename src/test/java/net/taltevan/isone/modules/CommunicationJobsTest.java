/*
 * Checks the program's messaging paths from queueing to the provider: SMS, mail queues, mail over
 * SMTP, WeiXin, notices, site letters, customer-service staff and remarks. start() registers three
 * recording providers by class name, so every send they are handed lands in the shared SENT list,
 * which tests search with sent(). Each test queues work through IsoneModulesEngine services, runs
 * the send process or task on its own thread, then checks SENT, the queues and the logs. Keys,
 * messages and ids are made unique with uniq(), so tests that share SENT and the stores never
 * match another test's records. smtpReceiver() stands in as a loopback SMTP server that collects
 * message data into RECEIVED_MAIL.
 */
package net.taltevan.isone.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.ProgramContext;
import net.taltevan.isone.functions.chat.ChatFunction;
import net.taltevan.isone.functions.message.MessageFunction;
import net.taltevan.isone.im.IsoneIMEngine;
import net.taltevan.isone.lucene.process.SmsIndexingProcess;
import net.taltevan.isone.modules.email.ISendEmail;
import net.taltevan.isone.modules.email.process.EmailSendQuickProcess;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.ITaskRunner;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.jobs.bean.TaskBean;
import net.taltevan.isone.modules.mail.MailUtil;
import net.taltevan.isone.modules.mail.process.MailNormalQueProcess;
import net.taltevan.isone.modules.message.tools.MessageAddUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.ShopFixture;
import net.taltevan.isone.modules.product.ProductNotifyUtil;
import net.taltevan.isone.modules.product.tasks.ProductNotifyTask;
import net.taltevan.isone.modules.product.tasks.ProductSMSNotifyTask;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;
import net.taltevan.isone.modules.sms.ISmsInterface;
import net.taltevan.isone.modules.sms.ISmsService;
import net.taltevan.isone.modules.sms.process.SmsSendProcess;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.isone.modules.weixin.IWeiXinInterface;
import net.taltevan.isone.modules.weixin.WeiXinSendTask;
import net.taltevan.isone.open.order.OrderUpdateToPayed;
import net.taltevan.isone.open.product.SkuUpdateQuantity;
import net.taltevan.isone.open.user.UserAdd;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The communication jobs, through the engines the program wires. The providers are
 * plugged in the way the back office does it, by class name in an interface record; the ones here
 * only record what the program hands them, so nothing leaves this machine.
 */
public class CommunicationJobsTest {

    /**
     * Shared by all three recording providers and never cleared, so a lookup must use a value
     * unique to its test; a Vector, since the providers may be called from other threads.
     */
    static final List<JSONObject> SENT = new Vector<JSONObject>();
    /**
     * Data section of each message the loopback SMTP server takes, up to but not including the
     * lone "." line.
     */
    static final List<String> RECEIVED_MAIL = new Vector<String>();

    /**
     * Accepts every single send: send records the object and returns 0, which sendStatus turns
     * into the success text that smsQueueSends... expects in the log; group sends report false and
     * the balance is 0.
     */
    public static class RecordingSms implements ISmsInterface {
        public void initInterfaceParams(JSONObject jParams) {
        }

        public int send(JSONObject smsObj) {
            SENT.add(smsObj);
            return 0;
        }

        public boolean sendGroup(JSONArray smsMobile) {
            return false;
        }

        public long money() {
            return 0;
        }

        public String sendStatus(int status) {
            return status == 0 ? "提交成功" : "失败";
        }

        public List<Map> getSms() {
            return new ArrayList<Map>();
        }
    }

    /**
     * send records the object and answers {"ok": true}; sendStatus reads that flag, so each answer
     * from this provider reads as "sent".
     */
    public static class RecordingMail implements ISendEmail {
        public void initInterfaceParams(JSONObject jParams) {
        }

        public JSONObject send(JSONObject jSend) throws Exception {
            SENT.add(jSend);
            return new JSONObject().put("ok", true);
        }

        public String sendStatus(JSONObject jSend) {
            return jSend.optBoolean("ok") ? "sent" : "failed";
        }
    }

    /**
     * Records each send and reports it sent; getWeiXinContent builds no content and returns null.
     */
    public static class RecordingWeiXin implements IWeiXinInterface {
        public JSONObject send(JSONObject send) throws Exception {
            SENT.add(send);
            return new JSONObject().put("ok", true);
        }

        public String sendStatus(JSONObject sendInfo) {
            return "sent";
        }

        public void initInterfaceParams(JSONObject jparams) {
        }

        public Object getWeiXinContent(JSONObject template, JSONObject data) {
            return null;
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        ProgramContext.get();
        // The SMS record is flagged as a quick interface, the path SmsSendProcess is expected to
        // send through in these tests.
        IsoneModulesEngine.sms.addSmsInterface(new JSONObject().put("isApp", "1").put("interfaceType", "recording")
                .put("quickType", "true").put("interfaceAPI", RecordingSms.class.getName()));
        IsoneModulesEngine.emailService.addEmailInterface(new JSONObject().put("isApp", "1")
                .put("interfaceAPI", RecordingMail.class.getName()));
        IsoneModulesEngine.weiXinService.addWeiXinInterface(new JSONObject().put("isApp", "1")
                .put("interfaceAPI", RecordingWeiXin.class.getName()));
    }

    /**
     * Appends System.nanoTime() to the prefix, e.g. "k" becomes "k81234567890", so consecutive
     * calls give different values.
     */
    static String uniq(String prefix) {
        return prefix + System.nanoTime();
    }

    /**
     * Registers a member with a unique login under head_merchant; on a non-"0" code the whole
     * response is the failure message.
     */
    static String newMember() throws Exception {
        JSONObject p = new JSONObject().put("appMerchantId", "head_merchant").put("loginId", uniq("msg")).put("password", "secret1");
        JSONObject r = new UserAdd().exec(p);
        assertEquals(r.toString(), "0", r.optString("code"));
        return r.getString("userId");
    }

    /**
     * Returns the first recorded send whose value under key equals value; optString gives "" for a
     * missing key, so records without the key never match a non-empty value. Null when nothing
     * matches.
     */
    static JSONObject sent(String key, String value) {
        for (JSONObject o : SENT) {
            if (value.equals(o.optString(key))) {
                return o;
            }
        }
        return null;
    }

    /**
     * Reads the whole list in one range, from 0 to its size narrowed to int, and compares each
     * object id.
     */
    static boolean contains(ISortList list, String id) throws Exception {
        for (SortListObject o : list.getRange(0, (int) list.getSize())) {
            if (id.equals(o.getObjid())) {
                return true;
            }
        }
        return false;
    }

    /** The SMS queue is sent through the quick provider, emptied, and each attempt logged. */
    @Test
    public void smsQueueSendsValidNumbersAndLogsEveryAttempt() throws Exception {
        String good = uniq("hello ");
        String okKey = uniq("k");
        String badKey = uniq("k");
        String zero = uniq("zero ");
        // The queue id is kept to check below that the processed entry has left the queue.
        String queId = IsoneModulesEngine.sms.sendSmsQue(new JSONObject().put("phone", "13800000000").put("message", good).put("extendedId", okKey));
        // Five digits, so this one is refused for its length and logged under badKey instead of
        // being sent.
        IsoneModulesEngine.sms.sendSmsQue(new JSONObject().put("phone", "12345").put("message", uniq("x")).put("extendedId", badKey));
        // Twelve digits with a leading 0 and no extendedId, so it is found in SENT by its message
        // text.
        IsoneModulesEngine.sms.sendSmsQue(new JSONObject().put("phone", "013800000001").put("message", zero));

        SmsSendProcess.run(new String[0]);

        assertEquals("13800000000", sent("message", good).optString("phone"));
        // a leading 0 is dropped before the provider is handed the number
        assertEquals("13800000001", sent("message", zero).optString("phone"));
        // A processed entry is removed from the send queue.
        assertNull(IsoneModulesEngine.sms.getSendQue(queId));
        assertEquals("提交成功", IsoneModulesEngine.sms.getSmsLogByKey(okKey).optString("status"));
        assertEquals("手机号码不为11位", IsoneModulesEngine.sms.getSmsLogByKey(badKey).optString("status"));
    }

    /** The mail queue goes to the applied provider; a malformed address is logged, not sent. */
    @Test
    public void mailQueueSendsWellFormedAddresses() throws Exception {
        String to = uniq("a") + "@example.com";
        // No "@", so the mail process logs it without handing it to the provider.
        String bad = uniq("nobody");
        IsoneModulesEngine.emailService.sendEmailQue(new JSONObject().put("toEmail", to).put("title", "hi").put("content", "body"));
        IsoneModulesEngine.emailService.sendEmailQue(new JSONObject().put("toEmail", bad).put("title", "hi").put("content", "body"));

        EmailSendQuickProcess.run(new String[0]);

        assertEquals("hi", sent("toEmail", to).optString("title"));
        assertNull(sent("toEmail", bad));
        // Both the sent and the refused mail are gone from the queue after a single run.
        assertTrue(IsoneModulesEngine.emailService.getSendQueList().isEmpty());
    }

    /** A merchant's SMTP server on this machine: keeps the data of each message it takes; returns its port. */
    static int smtpReceiver() throws Exception {
        // Port 0 lets the system pick a free port, returned at the end; backlog 5; bound to
        // loopback only.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // Serves one connection at a time; the socket is closed by try-with-resources before the
        // next accept.
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                    Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
                    String reply = "220 localhost";
                    StringBuilder data = null;
                    // Starting with line "" makes the first pass an empty, non-DATA line, so the
                    // initial reply, the 220 greeting, is written before anything is read; the
                    // loop ends when the client closes and readLine returns null.
                    for (String line = ""; line != null; line = in.readLine()) {
                        // Inside DATA every line but a lone "." is kept as message text with no
                        // reply.
                        if (data != null && !line.equals(".")) {
                            data.append(line).append('\n');
                            continue;
                        }
                        // The lone "." ends the message: its text is stored and acknowledged with
                        // 250.
                        if (data != null) {
                            RECEIVED_MAIL.add(data.toString());
                            data = null;
                            reply = "250 OK";
                        } else if (line.startsWith("DATA")) {
                            data = new StringBuilder();
                            reply = "354 go on";
                        } else if (line.startsWith("QUIT")) {
                            reply = "221 bye";
                        } else if (!line.isEmpty()) {
                            reply = "250 OK";
                        }
                        out.write(reply + "\r\n");
                        out.flush();
                    }
                } catch (Exception e) {
                    return;
                }
            }
        });
        // Daemon, so the endless accept loop does not keep the JVM alive after the tests.
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    /**
     * The mail queue: a queued mail goes to the mail server the merchant set, also after a run that
     * found the queue empty; a mail without an address is tried again three times, then dropped;
     * a queued id whose mail is gone holds up none of the mails behind it.
     */
    @Test
    public void mailQueueSendsOverSmtpAfterAnEmptyRun() throws Exception {
        int port = smtpReceiver();
        // The merchant's mail account, pointing the server at loopback where smtpReceiver listens.
        String[][] account = {{"EmailServerIP", "127.0.0.1"}, {"EmailLoginId", "shop@example.com"}, {"EmailPassword", "secret"},
                {"FromEmail", "shop@example.com"}, {"Addresser", "Shop"}};
        for (String[] arg : account) {
            // Each setting is stored under head_merchant in the mail argument column that the mail
            // process reads.
            SysArgumentUtil.setSystemArgumentStringValue("head_merchant", MailUtil.COLUMNID_MAILARGUMENT, arg[0], arg[1]);
        }
        // A run made before this test queues anything; the later run must still send.
        MailNormalQueProcess.run(new String[0]);

        // An id queued ahead of the real mails with no mail stored behind it; the next run must
        // skip past it.
        IsoneModulesEngine.mailNormalSendService.addQueue(uniq("mail_gone"), "0");
        String subject = uniq("parcel");
        // SmtpPort on the mail itself directs the send to the receiver's random port.
        IsoneModulesEngine.mailService.addMailQue(new JSONObject().put("toEmail", "li@example.com").put("subject", subject)
                .put("body", "on its way").put("SmtpPort", port));
        // No toEmail; its id is kept to read back the retry count.
        String noAddress = IsoneModulesEngine.mailService.addMailQue(new JSONObject().put("subject", "x").put("body", "x").put("SmtpPort", port));
        MailNormalQueProcess.run(new String[0]);

        // The subject header of the sent mail reached the receiver.
        assertTrue(RECEIVED_MAIL.toString().contains("Subject: " + subject));
        assertTrue(IsoneModulesEngine.mailNormalSendService.isQueEmpty());
        // A single run has already tried the address-less mail three times, as its retryCount
        // shows.
        assertEquals(3, IsoneModulesEngine.mailService.getMail(noAddress).optInt("retryCount"));
    }

    /** A paid order fires its notice (notice_50400, seeded): the buyer's SMS carries the template's text. */
    @Test
    public void paidOrderSendsItsNotice() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        JSONObject order = shop.placeOrder(2);
        String alias = OrderUtil.getOrderAliasCode(order);
        // Expected start of the buyer's SMS: the seeded notice's text around the last four
        // characters of the alias, e.g. an alias ending "0421" gives its 0421 variant.
        String text = "您的订单" + alias.substring(alias.length() - 4) + "已支付";
        JSONArray pay = new JSONArray().put(new JSONObject().put("payInterfaceId", shop.addPayInterface()).put("amount", "25.00").put("tradeNo", uniq("T")));
        JSONObject paid = new OrderUpdateToPayed().exec(new JSONObject().put("appMerchantId", "head_merchant")
                .put("orderId", OrderUtil.getOrderId(order)).put("payRecs", pay));
        assertEquals(paid.toString(), "0", paid.optString("code"));

        // Paying queued the notice SMS; this run hands it to the recording provider.
        SmsSendProcess.run(new String[0]);

        JSONObject sms = null;
        for (JSONObject o : SENT) {
            // Keeps the last match, so the newest order's SMS wins over an earlier one with the
            // same four-character tail; if none matches, sms stays null and the next line fails.
            sms = o.optString("message").startsWith(text) ? o : sms;
        }
        assertEquals("13800000000", sms.optString("phone"));
    }

    /**
     * Runs the queued tasks of a chain as its runner does once they are due (a task that an earlier
     * start of the chain left behind does nothing); then the chain has queued its next task, once.
     */
    static void runQueuedTasks(ITaskRunner runner, Class<? extends ITask> chain) throws Exception {
        List<TaskBean> queued = new ArrayList<TaskBean>();
        // Only tasks whose class name is the chain's own are picked out of the runner's list.
        for (TaskBean t : runner.getTasks(-1)) {
            if (chain.getName().equals(t.getClassName())) {
                queued.add(t);
            }
        }
        // The chain must already have queued at least one task before this call.
        assertFalse(queued.isEmpty());
        for (TaskBean t : queued) {
            // Each task is removed before it runs, so what the chain counts afterwards is only
            // what these runs queued.
            runner.deleteTask(t.getId());
            // The task is rebuilt from its stored params with the no-arg constructor, the way a
            // runner would load it.
            ITask task = chain.newInstance();
            task.init(t.getParams());
            task.exec();
        }
        int next = 0;
        for (TaskBean t : runner.getTasks(-1)) {
            next += chain.getName().equals(t.getClassName()) ? 1 : 0;
        }
        // However many old tasks ran, exactly one next task of the chain is left, e.g. two
        // leftovers run and one new task is queued.
        assertEquals(1, next);
    }

    /**
     * Back-in-stock: the chain queued at the program's start keeps both requests while the product is
     * sold out; once it is in stock again its 03:00 run mails one and its 09:30 run texts the other.
     */
    @Test
    public void backInStockChainMailsThenTexts() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        String product = ProductValueUtil.getProductName(IsoneModulesEngine.productService.getProduct(shop.productId));
        String mail = uniq("w") + "@example.com";
        // "139" plus nanoTime mod 10^8 padded to eight digits, so always eleven digits, e.g. a
        // remainder of 4521 gives "13900004521".
        String phone = "139" + String.format("%08d", System.nanoTime() % 100000000);
        // Sellable count 0 marks the SKU sold out before the requests are made.
        SkuUpdateQuantity.updateSkuSellableCount(shop.merchantId, shop.skuId, null, 0);
        ProductNotifyUtil.addProductNotify(shop.merchantId, shop.buyerId, shop.productId, shop.skuId, null, mail);
        // A second buyer asks by phone only, so that request goes to the SMS chain.
        ProductNotifyUtil.addProductNotify(shop.merchantId, ShopFixture.newBuyer(), shop.productId, shop.skuId, phone, null);

        runQueuedTasks(IsoneJobsEngine.slowTaskRunner, ProductNotifyTask.class);
        EmailSendQuickProcess.run(new String[0]);
        // While sold out the chain run sends nothing and keeps the requests.
        assertNull(sent("toEmail", mail));

        // Back in stock; the next run of each chain sends.
        SkuUpdateQuantity.updateSkuSellableCount(shop.merchantId, shop.skuId, null, 5);
        runQueuedTasks(IsoneJobsEngine.slowTaskRunner, ProductNotifyTask.class);
        EmailSendQuickProcess.run(new String[0]);
        assertTrue(sent("toEmail", mail).optString("body").contains(product + "已到货"));

        // The SMS notice is a separate task class, run after the mail chain.
        runQueuedTasks(IsoneJobsEngine.slowTaskRunner, ProductSMSNotifyTask.class);
        SmsSendProcess.run(new String[0]);
        assertTrue(sent("phone", phone).optString("message").contains(product + "已到货"));
    }

    /** A WeChat message to a bound member is handed to the provider by the send task and logged. */
    @Test
    public void weiXinMessageReachesBoundMember() throws Exception {
        String user = newMember();
        String openId = uniq("oid");
        // Binds openId to the new member under the "weixin" field, which the send looks up.
        IsoneModulesEngine.userService.addMemberField(openId, user, "weixin");
        JSONObject msg = new JSONObject().put("openId", openId).put("content", "parcel shipped");
        // The queueing call stores the generated queue id in msg under "id", read back below.
        IsoneModulesEngine.weiXinService.sendWeiXinQue(msg);

        // The task is run here directly, with the queue id, rather than through a runner.
        WeiXinSendTask task = new WeiXinSendTask();
        task.init(msg.getString("id"));
        task.exec();

        assertEquals("parcel shipped", sent("openId", openId).optString("content"));
        assertTrue(IsoneModulesEngine.weiXinService.getWeiXinLogPigeonList().getSize() > 0);

        // An openId bound to no member is refused and reported false.
        assertFalse(IsoneModulesEngine.weiXinContext.sendWeiXin(new JSONObject().put("openId", uniq("unbound"))));
    }

    /** A notice fills its SMS template with the event's labels and queues the text. */
    @Test
    public void noticeQueuesFilledSmsTemplate() throws Exception {
        String user = newMember();
        // The SMS template uses the [order:bill] label, which the notice fills from the event.
        String templateId = IsoneModulesEngine.noticeService.addTemplate(new JSONObject().put("isApp", "1")
                .put("merchantId", "head_merchant").put("content", "Order [order:bill] is paid"));
        String noticeId = IsoneModulesEngine.noticeService.addNotice(new JSONObject().put("name", "paid").put("sendSms", "是")
                .put("template", new JSONObject().put("smsTemplate_head_merchant", templateId)));
        String bill = uniq("B");
        // Label keys are regular expressions with escaped brackets, matching the literal labels;
        // the [user:mobile] value becomes the SMS phone number.
        JSONObject label = new JSONObject().put("\\[order:bill\\]", bill).put("\\[user:mobile\\]", "13900000000");

        // 0 means the notice was found and its SMS queued.
        assertEquals(0, IsoneModulesEngine.noticeTrigger.sendNotice(user, noticeId, "head_merchant", label));

        boolean queued = false;
        for (JSONObject q : IsoneModulesEngine.sms.getSendQueList()) {
            queued |= ("Order " + bill + " is paid").equals(q.optString("message")) && "13900000000".equals(q.optString("phone"));
        }
        assertTrue(queued);
        // An unknown notice id returns 1 and queues nothing.
        assertEquals(1, IsoneModulesEngine.noticeTrigger.sendNotice(user, uniq("notice_"), "head_merchant", label));
    }

    /** A site letter lands in the sender's outbox and the receiver's inbox, and can be answered. */
    @Test
    public void siteLetterDeliveredAndAnswered() throws Exception {
        String from = uniq("u_");
        String to = uniq("u_");
        JSONObject r = MessageAddUtil.addLetterMessage(new JSONObject().put("fromObjId", from).put("toObjId", to)
                .put("title", "hello").put("content", "are you there"));
        assertEquals("0", r.getString("state"));
        String messId = r.getString("messId");
        // The new message id appears both in the sender's letter outbox and in the receiver's
        // inbox.
        assertTrue(contains(IsoneModulesEngine.exMessageService.getOutboxList(from, "letter"), messId));
        assertTrue(contains(IsoneModulesEngine.exMessageService.getInboxList(to, "letter"), messId));

        assertEquals("0", IsoneModulesEngine.exMessageService.addMessageReply(messId, to, new JSONObject().put("content", "yes")).getString("state"));
        assertTrue(IsoneModulesEngine.exMessageService.getMessage(messId).toString().contains("yes"));
        // Replying to a message id that does not exist returns state "2".
        assertEquals("2", IsoneModulesEngine.exMessageService.addMessageReply(uniq("msg_"), to, new JSONObject()).getString("state"));
        // A letter with only a sender, no receiver, title or content, is refused with state "11".
        assertEquals("11", MessageAddUtil.addLetterMessage(new JSONObject().put("fromObjId", from)).getString("state"));
    }

    /** Customer-service staff are listed in position order, and joining a group takes them off the group-on list. */
    @Test
    public void customerServiceStaffAndGroups() throws Exception {
        String mid = uniq("m_");
        String second = IsoneIMEngine.serviceSservice.addService(new JSONObject().put("name", "Bo").put("gender", "m").put("merchantId", mid).put("pos", 1));
        // Added last with pos 2; the next assertions expect this one first in the staff list.
        String first = IsoneIMEngine.serviceSservice.addService(new JSONObject().put("name", "Al").put("gender", "f").put("merchantId", mid).put("pos", 2));
        List<JSONObject> staff = ChatFunction.getCustomerList(1, 10, null, mid);
        assertEquals(2, staff.size());
        assertEquals(first, staff.get(0).getString("id"));

        String group = IsoneIMEngine.serviceGroupSservice.addServiceGroup(new JSONObject().put("name", "pre-sales"), "u_sys", mid);
        // Only the pos 1 staff member joins the group.
        IsoneIMEngine.serviceGroupSservice.addService2ServiceGroup(second, group, mid);
        assertTrue(contains(IsoneIMEngine.serviceGroupSservice.getService2GroupList(group), second));
        // Joining a group removes a member from the group-on list; the one who joined none stays.
        assertFalse(contains(IsoneIMEngine.serviceSservice.getGroupOnServiceList(mid), second));
        assertTrue(contains(IsoneIMEngine.serviceSservice.getGroupOnServiceList(mid), first));
    }

    /** A merchant's approved remarks are listed page by page, at the page size asked for. */
    @Test
    public void merchantRemarksPaged() throws Exception {
        String mid = uniq("m_");
        for (int i = 0; i < 3; i++) {
            // Three approved remarks, state "1", with distinct creation times 1000 to 1002.
            IsoneModulesEngine.messageService.addMessage(new JSONObject().put("state", "1").put("title", "r" + i).put("createTime", 1000L + i), "type_merchantRemark", mid);
        }
        // Three remarks at two per page give two pages, the second holding the one left over.
        Map<?, ?> page = MessageFunction.getRemarkListByMerchantId(mid, "type_merchantRemark", 2, 2);
        assertEquals(2, page.get("pageCount"));
        assertEquals(1, ((List<?>) page.get("lists")).size());
    }

    /** A send run of SmsIndexingProcess that cannot read the queue does not stop later runs from sending it. */
    @Test
    public void smsQueueIsSentAfterARunThatCouldNotReadIt() throws Exception {
        String queId = IsoneModulesEngine.sms.sendSmsQue(new JSONObject().put("phone", "13800000000").put("message", uniq("later ")));
        ISmsService sms = IsoneModulesEngine.sms;
        IsoneModulesEngine.sms = (ISmsService) Proxy.newProxyInstance(ISmsService.class.getClassLoader(),
                new Class<?>[] {ISmsService.class}, (proxy, method, args) -> {
                    throw new IOException("store unavailable");
                });
        try {
            SmsIndexingProcess.run(new String[0]);
        } catch (IOException e) {
            // the scheduler logs a failed run and goes on
        } finally {
            // Restored in finally so the following run and later tests use the real service.
            IsoneModulesEngine.sms = sms;
        }
        // The next run with the real service sends the message queued before the failing run.
        SmsIndexingProcess.run(new String[0]);
        assertNull(IsoneModulesEngine.sms.getSendQue(queId));
    }

    /**
     * A mail sent through the Spread web service (its default address, on this machine) names the
     * sender's address and name in the fields that Send2 names them.
     */
    @Test
    public void spreadMailNamesItsSender() throws Exception {
        List<String> requests = new Vector<String>();
        // Listens on port 80 on all interfaces, where the provider sends by default.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress(80), 0);
        // Records each request body and answers with a fixed Send2Response, which the provider
        // turns into the status text checked below.
        server.createContext("/Service.asmx", exchange -> {
            requests.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            byte[] body = ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                    + "<Send2Response xmlns=\"http://tempuri.org/\"><Send2Result>Sent success</Send2Result></Send2Response>"
                    + "</soap:Body></soap:Envelope>").getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            ISendEmail spread = new net.taltevan.isone.modules.email.impl.SpreadWS();
            spread.initInterfaceParams(new JSONObject().put("from", "shop@example.com").put("fromName", "Shop")
                    .put("loginEmail", "login@example.com").put("password", "secret"));
            JSONObject status = spread.send(new JSONObject().put("toEmail", "li@example.com").put("subject", "parcel").put("body", "on its way"));
            assertEquals("发送成功", status.optString("status"));
        } finally {
            server.stop(0);
        }
        String request = requests.get(0);
        // (?s) lets .* cross line breaks; the element may carry a namespace prefix and attributes,
        // but its text must be exactly the configured sender.
        assertTrue(request, request.matches("(?s).*<(\\w+:)?from_mail[^>]*>shop@example.com</.*"));
        assertTrue(request, request.matches("(?s).*<(\\w+:)?from_name[^>]*>Shop</.*"));
    }
}
