package net.taltevan.isone.modules.appmarket.bean;

import java.util.List;

/**
 * A library namespace declared in an app's meta.json, with the object and list name prefixes its
 * libraries may use.
 */
public class LibNameSpace {

    private String nameSpace;
    private String appMd5;
    private List<String> objPrefixes;
    private List<String> listPrefixes;

    public String getNameSpace() {
        return nameSpace;
    }

    public void setNameSpace(String nameSpace) {
        this.nameSpace = nameSpace;
    }

    public String getAppMd5() {
        return appMd5;
    }

    public void setAppMd5(String appMd5) {
        this.appMd5 = appMd5;
    }

    public List<String> getObjPrefixes() {
        return objPrefixes;
    }

    public void setObjPrefixes(List<String> objPrefixes) {
        this.objPrefixes = objPrefixes;
    }

    public List<String> getListPrefixes() {
        return listPrefixes;
    }

    public void setListPrefixes(List<String> listPrefixes) {
        this.listPrefixes = listPrefixes;
    }
}
