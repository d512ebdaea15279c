/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.order;

import com.jd.open.api.sdk.domain.order.PrintResult;
import com.jd.open.api.sdk.response.AbstractResponse;

public class OrderPrintResponse extends AbstractResponse {
    private PrintResult printResult;

    public PrintResult getPrintResult() {
        return printResult;
    }
}
