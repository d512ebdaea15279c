package net.taltevan.isone.modules.interaction.common;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * File helpers for the data readers.
 */
public class FileUtils {

    /**
     * The paths of all files under the folder, in its sub-folders too; empty when the folder does
     * not exist.
     */
    public static Collection<String> listAll(String path) {
        List<String> result = new ArrayList<String>();
        File[] children = new File(path).listFiles();
        if (children == null) {
            return result;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                result.addAll(listAll(child.getPath()));
            } else {
                result.add(child.getPath());
            }
        }
        return result;
    }
}
