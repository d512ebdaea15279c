/*
 * Calls an HTTP service whose base URL comes from the "Dss_Url" system argument, to read member
 * lists page by page and to ask whether a user passes a member-list rule. Every request is a
 * form-encoded POST sent through one static HttpClient, and its connection is released in a
 * finally block. Failures are printed rather than thrown, so callers see an empty list or false
 * instead of an exception.
 */
package net.taltevan.isone.modules.dss;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.commons.UTF8PostMethod;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MemberListService {

	/**
	 * One client is shared by all calls; the multithreaded connection manager lets concurrent
	 * callers use it at the same time.
	 */
	static HttpClient httpClient = new HttpClient(new MultiThreadedHttpConnectionManager());

    /**
     * Requests pages of 200 names and stops at the first empty page; because a failed request also
     * yields an empty list, an error partway through returns only the names gathered so far.
     */
    public static List<String> getMemberList(String columnId) {

        int offset=0;
        int limit=200;
        List<String> memberList=new ArrayList<>();
        while (true){
            List<String> list =getMemberListPage(columnId,offset,limit);
            if(list.size()==0)
                return memberList;
            memberList.addAll(list);
            // Offsets advance 0, 200, 400, and so on, regardless of how many names the last page
            // held.
            offset+=limit;
        }
    }

    public static List<String> getMemberListPage(String columnId,int offset,int limit) {


        String url = SysArgumentUtil.getSysArgumentStringValue("head_merchant", "col_sysargument", "Dss_Url") + "/dss/memberList/list";
        if (StringUtils.isBlank(url)) {
            return new ArrayList<String>();
        }
        UTF8PostMethod post = new UTF8PostMethod(url);

        List<NameValuePair> params = new ArrayList<>();
        NameValuePair pair = new NameValuePair();
        pair.setName("columnId");
        pair.setValue(columnId);
        params.add(pair);

        pair = new NameValuePair();
        pair.setName("offset");
        pair.setValue(String.valueOf(offset));
        params.add(pair);

        pair = new NameValuePair();
        pair.setName("limit");
        pair.setValue(String.valueOf(limit));
        params.add(pair);


        post.setRequestHeader("CONTENT-TYPE",
                "application/x-www-form-urlencoded;character=utf-8");

        List<String >  memberList =new ArrayList<>(); //默认拒绝

        try {
            // The empty array only gives toArray the element type; a correctly sized array is
            // returned.
            NameValuePair[] a = new NameValuePair[]{};
            post.setRequestBody(
                    params.toArray(a));

            // The response status is not examined; the body is parsed as JSON and must contain a
            // "records" array, otherwise the exception is caught and the names read so far are
            // returned.
            httpClient.executeMethod(post);
            String res = post.getResponseBodyAsString();

            JSONObject result = new JSONObject(res);
            JSONArray jarr= result.getJSONArray("records");
            for(int i=0;i<jarr.length();i++){
                JSONObject jo = jarr.getJSONObject(i);
                // A record without a name contributes an empty string rather than being skipped.
                memberList.add(jo.optString("name"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Releasing in finally returns the connection to the shared manager on every outcome,
            // including errors.
            post.releaseConnection();
        }


        return memberList;
    }



    public static boolean getBusinessRuleFromMemberList(String columnId, String userId) {

        // The first two characters are dropped, e.g. "ab1001" becomes "1001"; a null userId stays
        // null, and one of two characters or fewer becomes empty, so both return false.
        String tempUserId = StringUtils.substring(userId, 2); // 对retail的用户名

        if (tempUserId == null || StringUtils.isBlank(tempUserId))
            return false;

        if (StringUtils.isBlank(columnId))
            return false;


        String url = SysArgumentUtil.getSysArgumentStringValue("head_merchant", "col_sysargument", "Dss_Url") + "/dss/memberList/businessRule";


        List<NameValuePair> params = new ArrayList<>();
        NameValuePair pair = new NameValuePair();
        pair.setName("columnId");
        pair.setValue(columnId);
        params.add(pair);

        pair = new NameValuePair();
        pair.setName("userId");
        pair.setValue(String.valueOf(tempUserId));
        params.add(pair);


        UTF8PostMethod post = new UTF8PostMethod(url);
        post.setRequestHeader("CONTENT-TYPE",
                "application/x-www-form-urlencoded;character=utf-8");

        // The socket read timeout is 1000 ms, so a slow server makes the check fail quickly and
        // return false.
        post.getParams().setParameter("http.socket.timeout", 1000);
        try {
            NameValuePair[] a = new NameValuePair[]{};
            post.setRequestBody(
                    params.toArray(a));

            httpClient.executeMethod(post);
            String res = post.getResponseBodyAsString();
            // Only a body that is exactly "ok" after trimming counts as a pass; any other text
            // means false.
            if (!"ok".equals(res.trim()))
                return false;
            else
                return true;

        } catch (Exception e) {
            System.out.println("MemberListService:getBusinessRuleFromMemberList() check memberList error ");
            e.printStackTrace();

        } finally {
            post.releaseConnection();
        }

        // Reached only when an exception was caught, so errors count as a failed check.
        return false;
    }

    /**
     * Posts to the same businessRule endpoint with the same trimming and "ok" rule, taking the
     * list id as the columnId parameter.
     */
    public static boolean isUserInMemberList(String memberListId, String userId) throws Exception {

        String tempUserId = StringUtils.substring(userId, 2); // 对retail的用户名

        if (tempUserId == null || StringUtils.isBlank(tempUserId)) {
            return false;
        }

        if (StringUtils.isBlank(memberListId)) {
            return false;
        }

        String url = SysArgumentUtil.getSysArgumentStringValue("head_merchant", "col_sysargument", "Dss_Url")  + "/dss/memberList/businessRule";

        List<NameValuePair> params = new ArrayList<>();
        NameValuePair pair = new NameValuePair();
        pair.setName("columnId");
        pair.setValue(memberListId);
        params.add(pair);

        pair = new NameValuePair();
        pair.setName("userId");
        pair.setValue(String.valueOf(tempUserId));
        params.add(pair);


        UTF8PostMethod post = new UTF8PostMethod(url);
        post.setRequestHeader("CONTENT-TYPE",
                "application/x-www-form-urlencoded;character=utf-8");

        post.getParams().setParameter("http.socket.timeout", 1000);
        try {
            NameValuePair[] a = new NameValuePair[]{};
            post.setRequestBody(
                    params.toArray(a));

            httpClient.executeMethod(post);
            String res = post.getResponseBodyAsString();
            if (!"ok".equals(res.trim()))
                return false;
            else
                return true;

        } catch (Exception e) {
            System.out.println("MemberListService:getBusinessRuleFromMemberList() check memberList error ");
            e.printStackTrace();

        } finally {
            post.releaseConnection();
        }

        return false;
    }




}
