/* Stand-in for the ChinaUMS pay API (not served by Maven Central): only the members this project calls. */
package com.chinaums.pay.api.impl;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import com.chinaums.pay.api.PayException;
import com.chinaums.pay.api.entities.NoticeEntity;
import com.chinaums.pay.api.entities.OrderEntity;
import com.chinaums.pay.api.entities.QueryEntity;

/**
 * Posts an entity's fields as a form to the service URL and reads the form-encoded answer into a
 * new entity. Notices and query answers carry a "signature" over their other fields (in name
 * order); one that does not verify is refused with a PayException.
 */
public class UMSPayServiceImpl {
    private DefaultSecurityService securityService;
    private String orderServiceURL;
    private String queryServiceURL;

    public OrderEntity createOrder(OrderEntity order) throws Exception {
        return post(orderServiceURL, order, new OrderEntity());
    }

    public QueryEntity queryOrder(QueryEntity query) throws Exception {
        QueryEntity resp = post(queryServiceURL, query, new QueryEntity());
        checkSignature(resp);
        return resp;
    }

    public NoticeEntity parseNoticeEntity(HttpServletRequest request) throws Exception {
        NoticeEntity notice = new NoticeEntity();
        for (PropertyDescriptor pd : properties(notice)) {
            String v = request.getParameter(pd.getName());
            if (v != null) pd.getWriteMethod().invoke(notice, v);
        }
        checkSignature(notice);
        return notice;
    }

    private void checkSignature(Object entity) throws Exception {
        StringBuilder sb = new StringBuilder();
        String signature = null;
        for (PropertyDescriptor pd : properties(entity)) {
            Object v = pd.getReadMethod().invoke(entity);
            if ("signature".equals(pd.getName())) signature = (String) v;
            else if (v != null) sb.append(v);
        }
        if (signature == null || !securityService.verify(sb.toString(), signature)) {
            throw new PayException("101", "signature verification failed");
        }
    }

    private static <T> T post(String url, Object req, T resp) throws Exception {
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        for (PropertyDescriptor pd : properties(req)) {
            Object v = pd.getReadMethod().invoke(req);
            if (v != null) form.add(new BasicNameValuePair(pd.getName(), v.toString()));
        }
        String body;
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpPost post = new HttpPost(url);
            post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
            body = EntityUtils.toString(client.execute(post).getEntity(), "UTF-8");
        }
        TreeMap<String, String> answer = new TreeMap<String, String>();
        for (NameValuePair p : org.apache.http.client.utils.URLEncodedUtils.parse(body.trim(), java.nio.charset.StandardCharsets.UTF_8)) {
            answer.put(p.getName(), p.getValue());
        }
        for (PropertyDescriptor pd : properties(resp)) {
            if (answer.containsKey(pd.getName())) pd.getWriteMethod().invoke(resp, answer.get(pd.getName()));
        }
        return resp;
    }

    private static List<PropertyDescriptor> properties(Object bean) throws Exception {
        List<PropertyDescriptor> list = new ArrayList<PropertyDescriptor>();
        for (PropertyDescriptor pd : Introspector.getBeanInfo(bean.getClass(), Object.class).getPropertyDescriptors()) {
            if (pd.getReadMethod() != null && pd.getWriteMethod() != null) list.add(pd);
        }
        return list;
    }

    public void setSecurityService(DefaultSecurityService securityService) {
        this.securityService = securityService;
    }

    public void setOrderServiceURL(String orderServiceURL) {
        this.orderServiceURL = orderServiceURL;
    }

    public void setQueryServiceURL(String queryServiceURL) {
        this.queryServiceURL = queryServiceURL;
    }
}
