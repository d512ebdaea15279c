/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.kuaiche.AccountJosService;

import java.util.List;

public class PageInfo {
    private String pageIndex;
    private String pageTotal;
    private String pageSize;
    private List<IncomeExpenseVO> datas;

    public String getPageIndex() {
        return pageIndex;
    }

    public String getPageTotal() {
        return pageTotal;
    }

    public String getPageSize() {
        return pageSize;
    }

    public List<IncomeExpenseVO> getDatas() {
        return datas;
    }
}
