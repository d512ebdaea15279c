/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.category;

import java.util.List;
import com.jd.open.api.sdk.response.AbstractResponse;

/**
 * No setter or constructor fills any field here, so the attribute list and every attribute getter
 * return null unless the fields are set by reflection.
 */
public class CategoryAttributeSearchResponse extends AbstractResponse {
    private List<CategoryAttributeSearchResponse.Attribute> attributes;

    public List<CategoryAttributeSearchResponse.Attribute> getAttributes() {
        return attributes;
    }

    public static class Attribute {
        private String name;
        private String status;
        private String inputType;
        private String cid;
        private String indexId;
        private String aid;
        private String attType;
        private String req;
        private String fet;
        private String nav;

        public String getName() {
            return name;
        }

        public String getStatus() {
            return status;
        }

        public String getInputType() {
            return inputType;
        }

        public String getCid() {
            return cid;
        }

        public String getIndexId() {
            return indexId;
        }

        public String getAid() {
            return aid;
        }

        public String getAttType() {
            return attType;
        }

        public String getReq() {
            return req;
        }

        public String getFet() {
            return fet;
        }

        public String getNav() {
            return nav;
        }
    }
}
