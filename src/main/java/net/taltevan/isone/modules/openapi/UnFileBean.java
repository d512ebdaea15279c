/*
 * Holds what unpacking an upload produced: the temp folder path, the paths of files whose names
 * end with the wanted suffix, and every other file's path keyed by its file name.
 */
package net.taltevan.isone.modules.openapi;

import java.util.List;
import java.util.Map;

public class UnFileBean {

    private String tempPath;
    //cvs文件的路径
    private List<String> cvsPath;
    //图片的路径
    private Map<String,String> imgPath;

    public String getTempPath() {
        return tempPath;
    }

    public void setTempPath(String tempPath) {
        this.tempPath = tempPath;
    }

    public List<String> getCvsPath() {
        return cvsPath;
    }

    public void setCvsPath(List<String> cvsPath) {
        this.cvsPath = cvsPath;
    }

    public Map<String, String> getImgPath() {
        return imgPath;
    }

    public void setImgPath(Map<String, String> imgPath) {
        this.imgPath = imgPath;
    }
}
