/* Stand-in for the maker's is1 app market library (not served by any registry): only the members this project calls. */
package net.taltevan.is1.appmarket.bean;

import java.util.HashMap;
import java.util.Map;

public class FileInfo {
    private String fileId;
    private String name;
    private String md5;
    private Map<String, String> parameters = new HashMap<String, String>();

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }
}
