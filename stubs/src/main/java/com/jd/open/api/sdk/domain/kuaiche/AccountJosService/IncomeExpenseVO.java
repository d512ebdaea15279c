/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.kuaiche.AccountJosService;

public class IncomeExpenseVO {
    private String swiftNumber;
    private String creatTime;
    private String amount;
    private String inOutType;
    private String remark;
    private String showDate;

    public String getSwiftNumber() {
        return swiftNumber;
    }

    public String getCreatTime() {
        return creatTime;
    }

    public String getAmount() {
        return amount;
    }

    public String getInOutType() {
        return inOutType;
    }

    public String getRemark() {
        return remark;
    }

    public String getShowDate() {
        return showDate;
    }
}
