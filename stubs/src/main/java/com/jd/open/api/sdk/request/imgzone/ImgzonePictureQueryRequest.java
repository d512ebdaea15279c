/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.imgzone;

import java.util.Date;
import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.imgzone.ImgzonePictureQueryResponse;

/**
 * Setters only store each filter and paging value; the SDK request, unlike this stub, builds its
 * API parameters from them.
 */
public class ImgzonePictureQueryRequest extends AbstractRequest<ImgzonePictureQueryResponse> {
    private String pictureId;
    private Integer pictureCateId;
    private String pictureName;
    private Date startDate;
    private Date endDate;
    private Integer pageNum;
    private Integer pageSize;

    public void setPictureId(String pictureId) {
        this.pictureId = pictureId;
    }

    public void setPictureCateId(int pictureCateId) {
        this.pictureCateId = pictureCateId;
    }

    public void setPictureName(String pictureName) {
        this.pictureName = pictureName;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public String getApiMethodName() {
        return "jingdong.imgzone.picture.query";
    }
}
