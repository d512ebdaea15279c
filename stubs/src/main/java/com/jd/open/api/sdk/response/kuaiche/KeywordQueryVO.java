/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.kuaiche;

import java.util.List;

public class KeywordQueryVO {
    private String thirdCategoryid;
    private String sortField;
    private String sortType;
    private String totalNumber;
    private String pageSize;
    private String pageIndex;
    private List<KeywordGroup> keywordData;

    public String getThirdCategoryid() {
        return thirdCategoryid;
    }

    public String getSortField() {
        return sortField;
    }

    public String getSortType() {
        return sortType;
    }

    public String getTotalNumber() {
        return totalNumber;
    }

    public String getPageSize() {
        return pageSize;
    }

    public String getPageIndex() {
        return pageIndex;
    }

    public List<KeywordGroup> getKeywordData() {
        return keywordData;
    }
}
