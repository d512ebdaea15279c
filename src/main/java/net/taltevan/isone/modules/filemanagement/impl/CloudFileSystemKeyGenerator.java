/*
 * Builds storage paths for uploaded files from the current date, a fresh id from the pigeon id
 * generator's ufile sequence and the extension, placed under a mid or uId folder when one is
 * given.
 */
package net.taltevan.isone.modules.filemanagement.impl;

import java.util.Date;

import net.taltevan.isone.modules.filemanagement.IFileIdGenerator;
import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.apache.commons.lang.StringUtils;

public class CloudFileSystemKeyGenerator implements IFileIdGenerator {
    IPigeonEngine pigeon;
    public IPigeonEngine getPigeon() {
        return pigeon;
    }
    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    public String getFileId(String mid, String uId, String ext, String otherArgs) throws Exception {
        // The date folders come from the current time with two-digit month and day, so ext png
        // gives /YYYY/MM/DD/<id>.png.
        String fileId = String.format("/%1$tY/%1$tm/%1$td/", new Date()) + pigeon.getIdGenerator().getId("ufile") + "." + ext;
        // A non-blank mid is used first and uId only when mid is blank, so mid m1 gives
        // /m1/YYYY/MM/DD/<id>.png.
        if (StringUtils.isNotBlank(mid)){
            fileId = "/"+ mid+fileId;
        }else if(StringUtils.isNotBlank(uId)){
            fileId = "/"+ uId+fileId;
        }
        return fileId;
    }

    /**
     * Every other argument is null, so the path never gets a mid or uId folder.
     */
    public String getFileId(String ext) throws Exception {
        return getFileId(null,null,ext,null);
    }
}
