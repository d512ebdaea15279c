/*
 * Each method is a thin wrapper that calls AxisWrappedStub.invoke with the remote operation name,
 * the class of the expected reply and the arguments as alternating wire-name and value pairs, then
 * casts the reply back. The constructor passes the endpoint, the locator that created this stub
 * and the same namespace for all three namespace arguments. No method keeps state or checks its
 * arguments, so everything, credentials included, goes to the service as given.
 */
package net.taltevan.isone.modules.email.impl.spread;

import java.net.URL;
import java.rmi.RemoteException;

import net.taltevan.isone.commons.AxisWrappedStub;

import org.apache.axis.AxisFault;

/**
 * Axis client of the Spread mail web service.
 */
public class ServiceSoap_BindingStub extends AxisWrappedStub implements ServiceSoap_PortType {
    /**
     * All three namespace arguments of the base constructor use this value, so changing it changes
     * the namespace of every request this stub sends.
     */
    private static final String NS = "http://tempuri.org/";

    public ServiceSoap_BindingStub(URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
        super(endpointURL, service, NS, NS, NS);
    }

    /**
     * The operation and argument names are string literals, and those literals are what the
     * service receives. Renaming a Java method or parameter leaves requests unchanged, but editing
     * a literal changes them.
     */
    public int createCampaignDraft(String username, String password, Campaign campaign, String[] sub_id, int campaign_draft_category) throws RemoteException {
        // The int campaign_draft_category is boxed into the varargs. The reply is cast to Integer
        // and unboxed, so a reply that is not a non-null Integer throws instead of returning a
        // number.
        return ((Integer) invoke("CreateCampaignDraft", int.class, "username", username, "password", password, "campaign", campaign, "sub_id", sub_id, "campaign_draft_category", campaign_draft_category)).intValue();
    }

    /**
     * Takes the same arguments in the same order as createCampaignDraft but invokes the
     * CreateCampaign operation.
     */
    public int createCampaign(String username, String password, Campaign campaign, String[] sub_id, int campaign_draft_category) throws RemoteException {
        return ((Integer) invoke("CreateCampaign", int.class, "username", username, "password", password, "campaign", campaign, "sub_id", sub_id, "campaign_draft_category", campaign_draft_category)).intValue();
    }

    /**
     * Sends nine pairs. The content goes as a CampaignCreatives array rather than a single
     * Campaign, and the send time goes as a Calendar with its zone id as a separate string.
     */
    public int createCampaign2(String username, String password, String name, CampaignCreatives[] campaignCreative, String[] subscriptionId, int typeId, java.util.Calendar sendTime, String sendTimeZoneId, CampaignStatus status) throws RemoteException {
        return ((Integer) invoke("CreateCampaign2", int.class, "username", username, "password", password, "name", name, "campaignCreative", campaignCreative, "subscriptionId", subscriptionId, "typeId", typeId, "sendTime", sendTime, "sendTimeZoneId", sendTimeZoneId, "status", status)).intValue();
    }

    public boolean updateCampaignStatus(String username, String password, String name, CampaignStatus status) throws RemoteException {
        // Boolean replies follow the same rule as int replies: they are cast to Boolean and
        // unboxed, so a missing reply raises an exception rather than giving false.
        return ((Boolean) invoke("UpdateCampaignStatus", boolean.class, "username", username, "password", password, "name", name, "status", status)).booleanValue();
    }

    /**
     * phoneNumbers and subscriptionIds both go as string arrays, and nothing here checks that
     * either is non-empty.
     */
    public int sendSMS(String username, String password, String name, String content, java.util.Calendar sendTime, CampaignStatus status, String[] phoneNumbers, String[] subscriptionIds) throws RemoteException {
        return ((Integer) invoke("SendSMS", int.class, "username", username, "password", password, "name", name, "content", content, "sendTime", sendTime, "status", status, "phoneNumbers", phoneNumbers, "subscriptionIds", subscriptionIds)).intValue();
    }

    public CampaignStatus getCampaignStatus(String username, String password, int id) throws RemoteException {
        // Object replies are cast to the declared type with no null check, so a null reply reaches
        // the caller as null.
        return (CampaignStatus) invoke("GetCampaignStatus", CampaignStatus.class, "username", username, "password", password, "id", id);
    }

    public CampaignReport getCampaignReport(String username, String password, int id) throws RemoteException {
        return (CampaignReport) invoke("GetCampaignReport", CampaignReport.class, "username", username, "password", password, "id", id);
    }

    /**
     * Sends no password. void.class tells invoke that no reply value is expected, and whatever
     * invoke returns is dropped.
     */
    public void changePublishStatus(String username, String name, String newstatus, boolean active) throws RemoteException {
        invoke("ChangePublishStatus", void.class, "username", username, "name", name, "newstatus", newstatus, "active", active);
    }

    public GetAllSubscriptionResponseGetAllSubscriptionResult getAllSubscription(String username, String password) throws RemoteException {
        return (GetAllSubscriptionResponseGetAllSubscriptionResult) invoke("GetAllSubscription", GetAllSubscriptionResponseGetAllSubscriptionResult.class, "username", username, "password", password);
    }

    /**
     * status is a SubscriptionStatus object, and its encoding is left to invoke.
     */
    public GetSubscriptionResponseGetSubscriptionResult getSubscription(String username, String password, SubscriptionStatus status) throws RemoteException {
        return (GetSubscriptionResponseGetSubscriptionResult) invoke("GetSubscription", GetSubscriptionResponseGetSubscriptionResult.class, "username", username, "password", password, "status", status);
    }

    /**
     * Takes the same arguments as getSubscription, but the reply is cast to String.
     */
    public String getSubscriptions2String(String username, String password, SubscriptionStatus status) throws RemoteException {
        return (String) invoke("GetSubscriptions2String", String.class, "username", username, "password", password, "status", status);
    }

    /**
     * status here is a SubscriberStatus, a different type from the SubscriptionStatus used by
     * getSubscription.
     */
    public GetSubscribersResponseGetSubscribersResult getSubscribers(String username, String password, String name, SubscriberStatus status) throws RemoteException {
        return (GetSubscribersResponseGetSubscribersResult) invoke("GetSubscribers", GetSubscribersResponseGetSubscribersResult.class, "username", username, "password", password, "name", name, "status", status);
    }

    public boolean createSubscription(String username, String password, String sub_id, String sub_name) throws RemoteException {
        return ((Boolean) invoke("CreateSubscription", boolean.class, "username", username, "password", password, "sub_id", sub_id, "sub_name", sub_name)).booleanValue();
    }

    /**
     * double_opt_in is passed as a DoubleOptIn object, alongside the list and a single email
     * address.
     */
    public boolean addSubscriberByEmail(String username, String password, String sub_list, String email, DoubleOptIn double_opt_in) throws RemoteException {
        return ((Boolean) invoke("AddSubscriberByEmail", boolean.class, "username", username, "password", password, "sub_list", sub_list, "email", email, "double_opt_in", double_opt_in)).booleanValue();
    }

    /**
     * emails comes before sub_list, the reverse of addSubscriberByEmail, where the list comes
     * before the address.
     */
    public int deleteSubscribers(String username, String password, String[] emails, String sub_list) throws RemoteException {
        return ((Integer) invoke("DeleteSubscribers", int.class, "username", username, "password", password, "emails", emails, "sub_list", sub_list)).intValue();
    }

    /**
     * Here the credentials go under the wire names name and pwd, not username and password.
     */
    public boolean addSubscriberByInfo(String name, String pwd, Subscriber sub, String list, DoubleOptIn double_opt_in) throws RemoteException {
        return ((Boolean) invoke("AddSubscriberByInfo", boolean.class, "name", name, "pwd", pwd, "sub", sub, "list", list, "double_opt_in", double_opt_in)).booleanValue();
    }

    /**
     * Batch form that takes a Subscriber array. The list and the option go under the wire names
     * list_id and opnion.
     */
    public AddSubscribersByInfoResponseAddSubscribersByInfoResult addSubscribersByInfo(String name, String pwd, Subscriber[] subs, String list_id, DoubleOptIn opnion) throws RemoteException {
        return (AddSubscribersByInfoResponseAddSubscribersByInfoResult) invoke("AddSubscribersByInfo", AddSubscribersByInfoResponseAddSubscribersByInfoResult.class, "name", name, "pwd", pwd, "subs", subs, "list_id", list_id, "opnion", opnion);
    }

    /**
     * send2, send3 and send all return a String but take different arguments. send2 carries one
     * HTML body, send3 adds a text body, and send uses other names in another order.
     */
    public String send2(String username, String password, String from_mail, String from_name, String reply_to, String to, String subject, String html_body) throws RemoteException {
        return (String) invoke("Send2", String.class, "username", username, "password", password, "from_mail", from_mail, "from_name", from_name, "reply_to", reply_to, "to", to, "subject", subject, "html_body", html_body);
    }

    /**
     * Matches send2 up to html_body and then adds text_body as a ninth pair.
     */
    public String send3(String username, String password, String from_mail, String from_name, String reply_to, String to, String subject, String html_body, String text_body) throws RemoteException {
        return (String) invoke("Send3", String.class, "username", username, "password", password, "from_mail", from_mail, "from_name", from_name, "reply_to", reply_to, "to", to, "subject", subject, "html_body", html_body, "text_body", text_body);
    }

    /**
     * Unlike send2, reply_to comes before subject, the recipient goes last under the wire name
     * email, and there is no sender display name.
     */
    public String send(String username, String password, String from, String reply_to, String subject, String text, String email) throws RemoteException {
        return (String) invoke("Send", String.class, "username", username, "password", password, "from", from, "reply_to", reply_to, "subject", subject, "text", text, "email", email);
    }

    public String helloWorld() throws RemoteException {
        // The only call with no argument pairs: invoke gets just the operation name and
        // String.class.
        return (String) invoke("HelloWorld", String.class);
    }

    /**
     * Sends only a name, with no credentials, and casts the reply to Server.
     */
    public Server sendBatch(String name) throws RemoteException {
        return (Server) invoke("SendBatch", Server.class, "name", name);
    }

    /**
     * field is an int and exact a boolean, and both are boxed into the varargs.
     */
    public int searchContacts(String username, String password, String sub_list, int field, String keyword, boolean exact) throws RemoteException {
        return ((Integer) invoke("SearchContacts", int.class, "username", username, "password", password, "sub_list", sub_list, "field", field, "keyword", keyword, "exact", exact)).intValue();
    }

    public boolean splitContacts(String username, String password, String source_list, String target_list) throws RemoteException {
        return ((Boolean) invoke("SplitContacts", boolean.class, "username", username, "password", password, "source_list", source_list, "target_list", target_list)).booleanValue();
    }

    /**
     * Sends two list names, sub_list and then exclude_list.
     */
    public int excludeContactList(String username, String password, String sub_list, String exclude_list) throws RemoteException {
        return ((Integer) invoke("ExcludeContactList", int.class, "username", username, "password", password, "sub_list", sub_list, "exclude_list", exclude_list)).intValue();
    }

    /**
     * The eight campaign-statistic calls from here on share one shape: credentials, an int
     * campaign_draft_id, and start and end Calendars. Only the operation name and the result class
     * change, so both literals must be updated when copying one.
     */
    public GetCampaignSentsResponseGetCampaignSentsResult getCampaignSents(String username, String password, int campaign_draft_id, java.util.Calendar start_date, java.util.Calendar end_date) throws RemoteException {
        return (GetCampaignSentsResponseGetCampaignSentsResult) invoke("GetCampaignSents", GetCampaignSentsResponseGetCampaignSentsResult.class, "username", username, "password", password, "campaign_draft_id", campaign_draft_id, "start_date", start_date, "end_date", end_date);
    }

    public GetCampaignOpensResponseGetCampaignOpensResult getCampaignOpens(String username, String password, int campaign_draft_id, java.util.Calendar start_date, java.util.Calendar end_date) throws RemoteException {
        return (GetCampaignOpensResponseGetCampaignOpensResult) invoke("GetCampaignOpens", GetCampaignOpensResponseGetCampaignOpensResult.class, "username", username, "password", password, "campaign_draft_id", campaign_draft_id, "start_date", start_date, "end_date", end_date);
    }

    public GetCampaignClicksResponseGetCampaignClicksResult getCampaignClicks(String username, String password, int campaign_draft_id, java.util.Calendar start_date, java.util.Calendar end_date) throws RemoteException {
        return (GetCampaignClicksResponseGetCampaignClicksResult) invoke("GetCampaignClicks", GetCampaignClicksResponseGetCampaignClicksResult.class, "username", username, "password", password, "campaign_draft_id", campaign_draft_id, "start_date", start_date, "end_date", end_date);
    }

    public GetCampaignUnsubscribesResponseGetCampaignUnsubscribesResult getCampaignUnsubscribes(String username, String password, int campaign_draft_id, java.util.Calendar start_date, java.util.Calendar end_date) throws RemoteException {
        return (GetCampaignUnsubscribesResponseGetCampaignUnsubscribesResult) invoke("GetCampaignUnsubscribes", GetCampaignUnsubscribesResponseGetCampaignUnsubscribesResult.class, "username", username, "password", password, "campaign_draft_id", campaign_draft_id, "start_date", start_date, "end_date", end_date);
    }

    public GetCampaignAbusesResponseGetCampaignAbusesResult getCampaignAbuses(String username, String password, int campaign_draft_id, java.util.Calendar start_date, java.util.Calendar end_date) throws RemoteException {
        return (GetCampaignAbusesResponseGetCampaignAbusesResult) invoke("GetCampaignAbuses", GetCampaignAbusesResponseGetCampaignAbusesResult.class, "username", username, "password", password, "campaign_draft_id", campaign_draft_id, "start_date", start_date, "end_date", end_date);
    }

    public GetCampaignConversionsResponseGetCampaignConversionsResult getCampaignConversions(String username, String password, int campaign_draft_id, java.util.Calendar start_date, java.util.Calendar end_date) throws RemoteException {
        return (GetCampaignConversionsResponseGetCampaignConversionsResult) invoke("GetCampaignConversions", GetCampaignConversionsResponseGetCampaignConversionsResult.class, "username", username, "password", password, "campaign_draft_id", campaign_draft_id, "start_date", start_date, "end_date", end_date);
    }

    /**
     * GetCampaignConvertions is a separate operation from GetCampaignConversions, with its own
     * result class. This stub does not treat the two as the same operation.
     */
    public GetCampaignConvertionsResponseGetCampaignConvertionsResult getCampaignConvertions(String username, String password, int campaign_draft_id, java.util.Calendar start_date, java.util.Calendar end_date) throws RemoteException {
        return (GetCampaignConvertionsResponseGetCampaignConvertionsResult) invoke("GetCampaignConvertions", GetCampaignConvertionsResponseGetCampaignConvertionsResult.class, "username", username, "password", password, "campaign_draft_id", campaign_draft_id, "start_date", start_date, "end_date", end_date);
    }

    public GetCampaignBouncesResponseGetCampaignBouncesResult getCampaignBounces(String username, String password, int campaign_draft_id, java.util.Calendar start_date, java.util.Calendar end_date) throws RemoteException {
        return (GetCampaignBouncesResponseGetCampaignBouncesResult) invoke("GetCampaignBounces", GetCampaignBouncesResponseGetCampaignBouncesResult.class, "username", username, "password", password, "campaign_draft_id", campaign_draft_id, "start_date", start_date, "end_date", end_date);
    }

    public boolean addSenderEmail(String username, String password, String email) throws RemoteException {
        return ((Boolean) invoke("AddSenderEmail", boolean.class, "username", username, "password", password, "email", email)).booleanValue();
    }

    /**
     * Sends the calling account's credentials and, separately, the new account's username,
     * password and email.
     */
    public boolean createNewAccount(String username, String password, String new_username, String new_password, String email) throws RemoteException {
        return ((Boolean) invoke("CreateNewAccount", boolean.class, "username", username, "password", password, "new_username", new_username, "new_password", new_password, "email", email)).booleanValue();
    }

    /**
     * credit is a plain int boxed into the varargs, and nothing here checks its sign or range.
     */
    public boolean transferCredit(String username, String password, String target_username, int credit) throws RemoteException {
        return ((Boolean) invoke("TransferCredit", boolean.class, "username", username, "password", password, "target_username", target_username, "credit", credit)).booleanValue();
    }

    /**
     * The byte array goes to invoke as it stands, and its wire encoding is left to the base class.
     */
    public boolean uplodeZipFile(String username, String password, byte[] data, int campaign_id) throws RemoteException {
        return ((Boolean) invoke("UplodeZipFile", boolean.class, "username", username, "password", password, "data", data, "campaign_id", campaign_id)).booleanValue();
    }

    /**
     * Also sends raw bytes, here together with a file_name and the target sub_list, and casts the
     * reply to String.
     */
    public String uploadContactListFile(String username, String password, String sub_list, byte[] data, String file_name) throws RemoteException {
        return (String) invoke("UploadContactListFile", String.class, "username", username, "password", password, "sub_list", sub_list, "data", data, "file_name", file_name);
    }

    /**
     * nameExists and emailExists each send one value beside the credentials and unbox a Boolean
     * reply.
     */
    public boolean nameExists(String username, String password, String name) throws RemoteException {
        return ((Boolean) invoke("NameExists", boolean.class, "username", username, "password", password, "name", name)).booleanValue();
    }

    public boolean emailExists(String username, String password, String email) throws RemoteException {
        return ((Boolean) invoke("EmailExists", boolean.class, "username", username, "password", password, "email", email)).booleanValue();
    }

    public int getCampaignID(String username, String password, String name) throws RemoteException {
        return ((Integer) invoke("GetCampaignID", int.class, "username", username, "password", password, "name", name)).intValue();
    }

    /**
     * The token comes back as a String. verifyAccessToken then sends it with the username and no
     * password.
     */
    public String getAccessToken(String username, String password) throws RemoteException {
        return (String) invoke("GetAccessToken", String.class, "username", username, "password", password);
    }

    public boolean verifyAccessToken(String username, String access_token) throws RemoteException {
        return ((Boolean) invoke("VerifyAccessToken", boolean.class, "username", username, "access_token", access_token)).booleanValue();
    }

    public String getAPIKey(String username, String password) throws RemoteException {
        return (String) invoke("GetAPIKey", String.class, "username", username, "password", password);
    }

    /**
     * Sends only the credentials and casts the reply to the account-info result class.
     */
    public GetAccountInfoResponseGetAccountInfoResult getAccountInfo(String username, String password) throws RemoteException {
        return (GetAccountInfoResponseGetAccountInfoResult) invoke("GetAccountInfo", GetAccountInfoResponseGetAccountInfoResult.class, "username", username, "password", password);
    }

    /**
     * campaign_id and daily_limit are both ints boxed into the varargs, and nothing here rejects a
     * zero or negative limit.
     */
    public boolean setCampaignDailyLimit(String username, String password, int campaign_id, int daily_limit) throws RemoteException {
        return ((Boolean) invoke("SetCampaignDailyLimit", boolean.class, "username", username, "password", password, "campaign_id", campaign_id, "daily_limit", daily_limit)).booleanValue();
    }
}
