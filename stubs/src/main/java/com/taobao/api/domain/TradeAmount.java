/* Stand-in for the Taobao TOP SDK (not served by Maven Central): only the members this project calls. */
package com.taobao.api.domain;

import java.util.Date;

public class TradeAmount {

    private String alipayNo;
    private Date created;
    private Date payTime;

    public String getAlipayNo() {
        return alipayNo;
    }

    public Date getCreated() {
        return created;
    }

    public Date getPayTime() {
        return payTime;
    }
}
