/*
 * An HTTP POST method that always reports UTF-8 as its request charset. It carries its own list of
 * name/value pairs and connection and read timeout values, which default to 5000 and 3600000.
 * getNameValuePairListByEDCode returns copies of the stored pairs, with each value encrypted by
 * TelecomPay.NewEncryptAsDoNet when a key is given.
 */
package net.taltevan.isone.commons;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.modules.payment.applyimpl.TelecomPay;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.tuckey.web.filters.urlrewrite.utils.StringUtils;

public class UTF8PostMethod extends PostMethod {

    private List<NameValuePair> nameValuePairList;
    private int connectionTimeOut = 5000;
    private int readTimeOut = 3600000;

    public UTF8PostMethod(String url){
        super(url);
    }

    public String getRequestCharSet() {
        // The value is fixed, whatever Content-Type header is set on the request.
        return "UTF-8";
    }

    public List<NameValuePair> getNameValuePairListByEDCode(String key) throws Exception{
        // A null or empty list yields a new empty list, never null.
        if(null != nameValuePairList && nameValuePairList.size() != 0){
            List<NameValuePair> tempNameValuePairs = new ArrayList<NameValuePair>();
            NameValuePair tempNameValuePair = null;
            for(NameValuePair nameValuePair : nameValuePairList){
                // New pairs are built so that the stored list keeps its plain values. Names are
                // copied unchanged.
                tempNameValuePair = new NameValuePair();
                tempNameValuePair.setName(nameValuePair.getName());
                // A null, empty or whitespace-only key copies the values as they are.
                if(StringUtils.isBlank(key)){
                    tempNameValuePair.setValue(nameValuePair.getValue());
                }else{
                    tempNameValuePair.setValue(TelecomPay.NewEncryptAsDoNet( nameValuePair.getValue() , key));
                }
                tempNameValuePairs.add(tempNameValuePair);
            }

            return  tempNameValuePairs;
        }
        return new ArrayList<NameValuePair>();
    }

    public int getConnectionTimeOut() {
        return connectionTimeOut;
    }

    public void setConnectionTimeOut(int connectionTimeOut) {
        this.connectionTimeOut = connectionTimeOut;
    }

    public int getReadTimeOut() {
        return readTimeOut;
    }

    public void setReadTimeOut(int readTimeOut) {
        this.readTimeOut = readTimeOut;
    }

    public List<NameValuePair> getNameValuePairList() {
        return nameValuePairList;
    }

    public void setNameValuePairList(List<NameValuePair> nameValuePairList) {
        this.nameValuePairList = nameValuePairList;
    }
}
