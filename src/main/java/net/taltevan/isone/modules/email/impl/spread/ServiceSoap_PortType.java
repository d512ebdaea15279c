/*
 * Remote SOAP port contract for a mail campaign account, covering campaign creation and status,
 * subscription lists and subscribers, single message and SMS sending, per-campaign statistics over
 * a date range, file uploads and account administration. Most calls take the account username and
 * password as their first two arguments, so nothing in the contract holds a login between calls.
 * Service.getServiceSoap in this package returns this type. Every method declares RemoteException,
 * which is how transport or remote failures reach the caller.
 */
package net.taltevan.isone.modules.email.impl.spread;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Calendar;

public interface ServiceSoap_PortType extends Remote {
	/**
	 * Takes exactly the same arguments as createCampaign and also returns an int, so the only
	 * difference at this level is which remote operation name is invoked.
	 */
	public int createCampaignDraft(java.lang.String username, java.lang.String password, net.taltevan.isone.modules.email.impl.spread.Campaign campaign,String[] sub_id,int campaign_draft_category) throws RemoteException;
    
    public int createCampaign(java.lang.String username, java.lang.String password, net.taltevan.isone.modules.email.impl.spread.Campaign campaign,String[] sub_id,int campaign_draft_category) throws RemoteException;

    /**
     * Flattened alternative to createCampaign, where the campaign is spelled out as a name, an
     * array of creatives, subscription ids, a type id, a Calendar send time with a separate time
     * zone id string, and an initial CampaignStatus.
     */
    public int createCampaign2(java.lang.String username, java.lang.String password, java.lang.String name, net.taltevan.isone.modules.email.impl.spread.CampaignCreatives[] campaignCreative, java.lang.String[] subscriptionId, int typeId, java.util.Calendar sendTime, java.lang.String sendTimeZoneId, net.taltevan.isone.modules.email.impl.spread.CampaignStatus status)
	throws RemoteException;

	/**
	 * Identifies the campaign by name, whereas getCampaignStatus and getCampaignReport take an int
	 * id; getCampaignID further down turns a name into an int.
	 */
	public boolean updateCampaignStatus(String username, String password, String name, CampaignStatus status)
	throws RemoteException;


	/**
	 * Takes phone numbers and subscription ids as two separate arrays, with the content as a
	 * single String and the send time as a Calendar.
	 */
	public int sendSMS(java.lang.String username, java.lang.String password, java.lang.String name, java.lang.String content, java.util.Calendar sendTime, net.taltevan.isone.modules.email.impl.spread.CampaignStatus status, java.lang.String[] phoneNumbers, java.lang.String[] subscriptionIds)
	throws RemoteException;



	public net.taltevan.isone.modules.email.impl.spread.CampaignStatus getCampaignStatus(String username, String password, int id)
	throws java.rmi.RemoteException;

	public net.taltevan.isone.modules.email.impl.spread.CampaignReport getCampaignReport(String username, String password, int id)
	throws java.rmi.RemoteException;

	/**
	 * Unlike its neighbours it takes no password, only the username. The new status is a free
	 * String rather than a CampaignStatus. It returns nothing, so a failure can only show up as a
	 * RemoteException.
	 */
	public void changePublishStatus(String username, String name, String newstatus, boolean active)
	throws java.rmi.RemoteException;


	//- subscription
	public net.taltevan.isone.modules.email.impl.spread.GetAllSubscriptionResponseGetAllSubscriptionResult getAllSubscription(String username, String password)
	throws java.rmi.RemoteException;

	/**
	 * Filtered form of getAllSubscription, limited by a SubscriptionStatus;
	 * getSubscriptions2String takes the same arguments but returns one String instead of a typed
	 * result.
	 */
	public net.taltevan.isone.modules.email.impl.spread.GetSubscriptionResponseGetSubscriptionResult getSubscription(java.lang.String username, String password, net.taltevan.isone.modules.email.impl.spread.SubscriptionStatus status)
	throws java.rmi.RemoteException;

	public java.lang.String getSubscriptions2String(java.lang.String username, String password, net.taltevan.isone.modules.email.impl.spread.SubscriptionStatus status)
	throws java.rmi.RemoteException;

	public net.taltevan.isone.modules.email.impl.spread.GetSubscribersResponseGetSubscribersResult getSubscribers(java.lang.String username, String password, java.lang.String name, net.taltevan.isone.modules.email.impl.spread.SubscriberStatus status)
	throws java.rmi.RemoteException;

	public boolean createSubscription(java.lang.String username, String password, java.lang.String sub_id, java.lang.String sub_name)
	throws java.rmi.RemoteException;
   
	/**
	 * DoubleOptIn is passed on each of the three add calls: this one, addSubscriberByInfo and
	 * addSubscribersByInfo.
	 */
	public boolean addSubscriberByEmail(java.lang.String username, String password, java.lang.String sub_list, java.lang.String email, net.taltevan.isone.modules.email.impl.spread.DoubleOptIn double_opt_in)
	throws java.rmi.RemoteException;

	/**
	 * Takes a batch of emails for one list and returns an int, where the single add calls return a
	 * boolean.
	 */
	public int deleteSubscribers(java.lang.String username, java.lang.String password, java.lang.String[] emails, java.lang.String sub_list)
	throws java.rmi.RemoteException;

	public boolean addSubscriberByInfo(String name, String pwd, net.taltevan.isone.modules.email.impl.spread.Subscriber sub, String list, DoubleOptIn double_opt_in)
	throws java.rmi.RemoteException;

	/**
	 * Batch form of addSubscriberByInfo: a Subscriber array goes in and a structured result object
	 * comes back instead of one boolean.
	 */
	public AddSubscribersByInfoResponseAddSubscribersByInfoResult addSubscribersByInfo(String name, String pwd, Subscriber[] subs, String list_id, DoubleOptIn opnion)
	throws java.rmi.RemoteException;

	/**
	 * The send variants order their String arguments differently. send uses a single from and puts
	 * the recipient email last. send2 splits the sender into from_mail and from_name and puts to
	 * before subject. Since every argument is a String, a swapped argument still compiles.
	 */
	public java.lang.String send2(java.lang.String username, java.lang.String password, java.lang.String from_mail, java.lang.String from_name, java.lang.String reply_to, java.lang.String to, java.lang.String subject, java.lang.String html_body)
	throws java.rmi.RemoteException;

	/**
	 * Same argument list as send2, with a plain text body added after the HTML body.
	 */
	public java.lang.String send3(java.lang.String username, java.lang.String password, java.lang.String from_mail, java.lang.String from_name, java.lang.String reply_to, java.lang.String to, java.lang.String subject, java.lang.String html_body, java.lang.String text_body)
	throws java.rmi.RemoteException;

	public java.lang.String send(java.lang.String username, java.lang.String password, java.lang.String from, java.lang.String reply_to, java.lang.String subject, java.lang.String text, java.lang.String email)
	throws java.rmi.RemoteException;

	/**
	 * The only call here that takes no arguments at all.
	 */
	public java.lang.String helloWorld()
	throws java.rmi.RemoteException;

	/**
	 * Takes only a name, with no credentials, and returns a Server object.
	 */
	public net.taltevan.isone.modules.email.impl.spread.Server sendBatch(java.lang.String name) 
	throws RemoteException;

	/**
	 * The field to search is passed as a bare int rather than a typed value, and the result is an
	 * int.
	 */
	public int searchContacts(java.lang.String username, java.lang.String password, java.lang.String sub_list, int field, java.lang.String keyword, boolean exact)
	throws java.rmi.RemoteException;

	public boolean splitContacts(java.lang.String username, java.lang.String password, java.lang.String source_list, java.lang.String target_list)
	throws java.rmi.RemoteException;

	public int excludeContactList(java.lang.String username, java.lang.String password, java.lang.String sub_list, java.lang.String exclude_list)
	throws java.rmi.RemoteException;

	//-- stat

	public net.taltevan.isone.modules.email.impl.spread.GetCampaignSentsResponseGetCampaignSentsResult getCampaignSents(java.lang.String username, String password, int campaign_draft_id, java.util.Calendar start_date, java.util.Calendar end_date)
	throws java.rmi.RemoteException;

	/**
	 * Shares one shape with the other stat calls around it: credentials, an int campaign_draft_id,
	 * and Calendar start and end dates, each returning its own result type.
	 */
	public net.taltevan.isone.modules.email.impl.spread.GetCampaignOpensResponseGetCampaignOpensResult getCampaignOpens(java.lang.String username, String password, int campaign_draft_id, java.util.Calendar start_date, java.util.Calendar end_date)
	throws java.rmi.RemoteException;

	public net.taltevan.isone.modules.email.impl.spread.GetCampaignClicksResponseGetCampaignClicksResult getCampaignClicks(java.lang.String username, String password, int campaign_draft_id, java.util.Calendar start_date, java.util.Calendar end_date)
	throws java.rmi.RemoteException;

	public net.taltevan.isone.modules.email.impl.spread.GetCampaignUnsubscribesResponseGetCampaignUnsubscribesResult getCampaignUnsubscribes(java.lang.String username, String password, int campaign_draft_id, java.util.Calendar start_date, java.util.Calendar end_date)
	throws java.rmi.RemoteException;

	public net.taltevan.isone.modules.email.impl.spread.GetCampaignAbusesResponseGetCampaignAbusesResult getCampaignAbuses(java.lang.String username, String password, int campaign_draft_id, java.util.Calendar start_date, java.util.Calendar end_date)
	throws java.rmi.RemoteException;

	public net.taltevan.isone.modules.email.impl.spread.GetCampaignConversionsResponseGetCampaignConversionsResult getCampaignConversions(java.lang.String username, String password, int campaign_draft_id, java.util.Calendar start_date, java.util.Calendar end_date)
	throws java.rmi.RemoteException;

	/**
	 * Declared next to getCampaignConversions with an identical parameter list; they are separate
	 * remote operations with separate result types, so the name chosen decides which one runs.
	 */
	public net.taltevan.isone.modules.email.impl.spread.GetCampaignConvertionsResponseGetCampaignConvertionsResult getCampaignConvertions(java.lang.String username, String password, int campaign_draft_id, java.util.Calendar start_date, java.util.Calendar end_date)
	throws java.rmi.RemoteException;

	public net.taltevan.isone.modules.email.impl.spread.GetCampaignBouncesResponseGetCampaignBouncesResult getCampaignBounces(java.lang.String username, String password, int campaign_draft_id, java.util.Calendar start_date, java.util.Calendar end_date)
	throws java.rmi.RemoteException;

	public boolean addSenderEmail(java.lang.String username, java.lang.String password, java.lang.String email)
	throws java.rmi.RemoteException;

	public boolean createNewAccount(java.lang.String username, java.lang.String password, java.lang.String new_username, java.lang.String new_password, java.lang.String email)
	throws java.rmi.RemoteException;

	/**
	 * Names a target account and an int credit amount, and returns a boolean.
	 */
	public boolean transferCredit(java.lang.String username, java.lang.String password, java.lang.String target_username, int credit)
	throws java.rmi.RemoteException;

	/**
	 * Sends raw bytes tied to a campaign id and returns a boolean, while uploadContactListFile
	 * sends bytes plus a file name for a list and returns a String.
	 */
	public boolean uplodeZipFile(java.lang.String username, java.lang.String password, byte[] data, int campaign_id)
	throws java.rmi.RemoteException;

	public java.lang.String uploadContactListFile(java.lang.String username, java.lang.String password, java.lang.String sub_list, byte[] data, java.lang.String file_name)
	throws java.rmi.RemoteException;

	public boolean nameExists(java.lang.String username, java.lang.String password, java.lang.String name)
	throws java.rmi.RemoteException;

	public boolean emailExists(java.lang.String username, java.lang.String password, java.lang.String email)
	throws java.rmi.RemoteException;

	/**
	 * Maps a campaign name to an int, the form that the status, report and stat calls take as
	 * their campaign argument.
	 */
	public int getCampaignID(java.lang.String username, java.lang.String password, java.lang.String name)
	throws java.rmi.RemoteException;

	/**
	 * Needs the password to obtain a String token, while verifyAccessToken then checks a token
	 * against the username alone, with no password.
	 */
	public java.lang.String getAccessToken(java.lang.String username, java.lang.String password)
	throws java.rmi.RemoteException;

	public boolean verifyAccessToken(java.lang.String username, java.lang.String access_token)
	throws java.rmi.RemoteException;

	public java.lang.String getAPIKey(java.lang.String username, java.lang.String password)
	throws java.rmi.RemoteException;

	public net.taltevan.isone.modules.email.impl.spread.GetAccountInfoResponseGetAccountInfoResult getAccountInfo(java.lang.String username, java.lang.String password)
	throws java.rmi.RemoteException;

	/**
	 * Lacks the public modifier that the other methods carry, which changes nothing because
	 * interface methods are implicitly public.
	 */
	boolean setCampaignDailyLimit(String username, String password, int campaign_id, int daily_limit)
	throws java.rmi.RemoteException;

}
