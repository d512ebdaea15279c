/*
 * Finds every file with a given name under a path and reads each one as key=value lines into a
 * JSON object. listFile walks the tree depth-first by recursion. getPathList calls listFile,
 * parses each match, and adds the file's parent directory as "path". Errors are printed and
 * swallowed, so callers can get a partial list.
 */
package net.taltevan.isone.functions.importcolumn;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FileIOFunction {

    /**
     * A plain file matches only when its name equals fileName exactly. A path that is neither a
     * directory nor a file, such as a missing one, gives an empty list. The null check covers
     * listFiles returning null for a directory it cannot read.
     */
    public static List<File> listFile(String path, String fileName) throws Exception {
        List<File> list = new ArrayList<File>();
        File file = new File(path);
        if (file.isDirectory()) {
            File[] childrenFiles = file.listFiles();
            for (int i = 0; childrenFiles != null && i < childrenFiles.length; i++) {
                File childFile = childrenFiles[i];
                List<File> childList = listFile(childFile.getPath(), fileName);
                if (childList.size() > 0)
                    list.addAll(childList);
            }
        } else if (file.isFile()) {
            if (fileName.equals(file.getName()))
                list.add(file);
        }
        return list;
    }

    public static List getPathList(String path, String includeName, String encoding) {
        List<JSONObject> pathList = new ArrayList<JSONObject>();
        try {
            List<File> list = FileIOFunction.listFile(path, includeName);
            for (File file : list) {

                // An IOException from readLines is not a JSONException, so it skips the inner
                // catch and reaches the outer one, which stops processing all files that follow.
                List<String> lines = FileUtils.readLines(file, encoding);
                try {
                    if (lines != null && lines.size() > 0) {
                        JSONObject jInfo = new JSONObject();
                        for (int i = 0; i < lines.size(); i++) {
                            // Only the first two pieces of the split count, so "a=b=c" stores a ->
                            // b. A line without "=" stores its trimmed text with an empty value,
                            // and a repeated key keeps its last value.
                            String[] line = lines.get(i).split("=");
                            if (line.length >= 2)
                                jInfo.put(line[0].trim(), line[1].trim());
                            else
                                jInfo.put(line[0].trim(), "");
                        }
                        if (jInfo.length() > 0) {
                            String filePath = file.getParent();
                            // "path" is set after parsing, so it overrides any "path" key read
                            // from the file itself.
                            jInfo.put("path", filePath);
                            pathList.add(jInfo);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return pathList;
    }
}
