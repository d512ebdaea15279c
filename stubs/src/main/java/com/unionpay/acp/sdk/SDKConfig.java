/* Stand-in for the UnionPay ACP SDK (not served by Maven Central): only the members this project calls. */
package com.unionpay.acp.sdk;

import java.util.Properties;

/** The process-wide gateway settings. */
public class SDKConfig {
    private static final SDKConfig CONFIG = new SDKConfig();
    private String frontRequestUrl;
    private String backRequestUrl;
    private String singleQueryUrl;
    private String batchTransUrl;
    private String fileTransUrl;
    private String signCertPath;
    private String signCertPwd;
    private String signCertType = "PKCS12";
    private String validateCertDir;

    public static SDKConfig getConfig() {
        return CONFIG;
    }

    /** Reads the acpsdk.* keys of acp_sdk.properties; absent keys leave the setting as it is. */
    public void loadProperties(Properties p) {
        // Unlike the ACP SDK, which skips blank values and trims the rest, a key present here with
        // an empty value still replaces the setting, untrimmed.
        frontRequestUrl = p.getProperty("acpsdk.frontTransUrl", frontRequestUrl);
        backRequestUrl = p.getProperty("acpsdk.backTransUrl", backRequestUrl);
        singleQueryUrl = p.getProperty("acpsdk.singleQueryUrl", singleQueryUrl);
        batchTransUrl = p.getProperty("acpsdk.batchTransUrl", batchTransUrl);
        fileTransUrl = p.getProperty("acpsdk.fileTransUrl", fileTransUrl);
        signCertPath = p.getProperty("acpsdk.signCert.path", signCertPath);
        signCertPwd = p.getProperty("acpsdk.signCert.pwd", signCertPwd);
        signCertType = p.getProperty("acpsdk.signCert.type", signCertType);
        validateCertDir = p.getProperty("acpsdk.validateCert.dir", validateCertDir);
    }

    public String getFrontRequestUrl() {
        return frontRequestUrl;
    }

    public void setFrontRequestUrl(String frontRequestUrl) {
        this.frontRequestUrl = frontRequestUrl;
    }

    public String getBackRequestUrl() {
        return backRequestUrl;
    }

    public void setBackRequestUrl(String backRequestUrl) {
        this.backRequestUrl = backRequestUrl;
    }

    public String getSingleQueryUrl() {
        return singleQueryUrl;
    }

    public void setSingleQueryUrl(String singleQueryUrl) {
        this.singleQueryUrl = singleQueryUrl;
    }

    public void setBatchTransUrl(String batchTransUrl) {
        this.batchTransUrl = batchTransUrl;
    }

    public void setFileTransUrl(String fileTransUrl) {
        this.fileTransUrl = fileTransUrl;
    }

    public String getSignCertPath() {
        return signCertPath;
    }

    public void setSignCertPath(String signCertPath) {
        this.signCertPath = signCertPath;
    }

    public String getSignCertPwd() {
        return signCertPwd;
    }

    public void setSignCertPwd(String signCertPwd) {
        this.signCertPwd = signCertPwd;
    }

    public String getSignCertType() {
        return signCertType;
    }

    public void setSignCertType(String signCertType) {
        this.signCertType = signCertType;
    }

    public String getValidateCertDir() {
        return validateCertDir;
    }

    public void setValidateCertDir(String validateCertDir) {
        this.validateCertDir = validateCertDir;
    }
}
