/*
 * Keeps one JSON record per merchant that holds export file entries grouped by file type, saved as
 * a single content string in the pigeon flex object store. Every change loads the whole record,
 * edits one type's array in memory and saves the whole record back. The record id and type-key
 * helpers must therefore agree between reads and writes. Adding to a type that already holds 100
 * entries drops the oldest first.
 */
package net.taltevan.isone.modules.filemanagement.impl;

import net.taltevan.isone.modules.filemanagement.IExportFileService;
import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NormalExportFileService implements IExportFileService {
    IPigeonEngine pigeon;
    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }


    /**
     * Record id for a merchant: m1 gives m1_ExportFiles.
     */
    public String getExportFilesId(String merchantId) throws Exception {
        return merchantId + "_ExportFiles";
    }

    /**
     * Field name of a type's array inside the record: type pdf gives ExportFiles_pdf.
     */
    public String getExportFileTypeKey(String fileType) throws Exception {
        return "ExportFiles_" + fileType;
    }

    public String getNewId() throws Exception {
        return "ExFile_" + pigeon.getIdGenerator().getId("ExportFiles");
    }

    private void saveExportFiles(String merchantId, JSONObject jExportFiles) throws Exception {
        String id = getExportFilesId(merchantId);
        pigeon.getFlexObjectFactory().saveContent(id, jExportFiles.toString());
    }

    public JSONObject getExportFiles(String merchantId) throws Exception {
        String id = getExportFilesId(merchantId);
        String s = pigeon.getFlexObjectFactory().getContent(id);
        // Blank or absent content means the merchant has no record yet, and null reports that to
        // callers.
        if (StringUtils.isBlank(s)) {
            return null;
        }
        return new JSONObject(s);
    }

    public void addExportFile(String merchantId, String fileType, JSONObject jExportFile) throws Exception {
        JSONObject jExportFiles = getExportFiles(merchantId);
        // The first add for a merchant starts a new record that carries its own id. It is saved
        // only after the entry is set.
        if (jExportFiles == null) {
            String id = getExportFilesId(merchantId);
            jExportFiles = new JSONObject();
            jExportFiles.put("id", id);
        }
        boolean isOK = setExportFile(jExportFiles, fileType, jExportFile);
        if (isOK) {
            saveExportFiles(merchantId, jExportFiles);
        }
    }

    public boolean removeExportFile(String merchantId, String fileType, int index) throws Exception {
        JSONObject jExportFiles = getExportFiles(merchantId);
        if (jExportFiles == null) {
            return false;
        }
        boolean isOK = removeExportFile(jExportFiles, fileType, index);
        if (isOK) {
            saveExportFiles(merchantId, jExportFiles);
        }
        // Returns false when the merchant has no stored record or no entries of this type.
        return isOK;
    }

    private boolean setExportFile(JSONObject jExportFiles, String fileType, JSONObject jExportFile) throws Exception {
        if (jExportFiles == null)
            return false;
        JSONArray exportFiles = getExportFilesByType(jExportFiles, fileType);
        if (exportFiles == null) {
            exportFiles = new JSONArray();
            String key = getExportFileTypeKey(fileType);
            jExportFiles.put(key, exportFiles);
        }
        // When 100 entries are already present, the oldest one at index 0 is dropped before the
        // append, so the length goes from 100 to 99 and back to 100.
        if (exportFiles.length() >= 100) {
            exportFiles.remove(0);
        }
        exportFiles.put(jExportFile);
        return true;
    }

    private boolean removeExportFile(JSONObject jExportFiles, String fileType, int index) throws Exception {
        if (jExportFiles == null)
            return false;
        // A type that was never added has no array, so nothing is removed and the caller skips the
        // save.
        JSONArray exportFiles = getExportFilesByType(jExportFiles, fileType);
        if (exportFiles == null) {
            return false;
        }
        exportFiles.remove(index);
        return true;
    }

    public JSONArray getExportFilesByType(JSONObject jExportFiles, String fileType) throws Exception {
        if (jExportFiles == null)
            return null;
        String key = getExportFileTypeKey(fileType);
        // optJSONArray gives null when the key is missing or does not hold an array. Callers read
        // that as no entries of that type.
        return jExportFiles.optJSONArray(key);
    }

}
