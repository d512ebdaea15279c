/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.imgzone;

/**
 * Sizes, dimensions and timestamps are all held as strings, and with no setters each getter
 * returns null unless the field is set by reflection.
 */
public class ImgzoneImgInfo {
    private String pictureId;
    private String pictureCateId;
    private String pictureUrl;
    private String pictureName;
    private String pictureType;
    private String referenced;
    private String pictureSize;
    private String pictureWidth;
    private String pictureHeight;
    private String created;
    private String modified;

    public String getPictureId() {
        return pictureId;
    }

    public String getPictureCateId() {
        return pictureCateId;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getPictureName() {
        return pictureName;
    }

    public String getPictureType() {
        return pictureType;
    }

    public String getReferenced() {
        return referenced;
    }

    public String getPictureSize() {
        return pictureSize;
    }

    public String getPictureWidth() {
        return pictureWidth;
    }

    public String getPictureHeight() {
        return pictureHeight;
    }

    public String getCreated() {
        return created;
    }

    public String getModified() {
        return modified;
    }
}
