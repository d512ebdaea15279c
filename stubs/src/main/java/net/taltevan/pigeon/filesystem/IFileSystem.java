/* Stand-in for the maker's pigeon store (not served by any registry): the file system, only the members this project calls. */
package net.taltevan.pigeon.filesystem;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Files by id. An id is a path such as "/2026/12/17/15.jpg"; the related file of an id for a size
 * spec "100X100" is "/2026/12/17/15_100X100.jpg".
 */
public interface IFileSystem {

    /** Stores the bytes as a new file whose extension is taken from fileName; returns its id. */
    String addBytes(byte[] bytes, String fileName) throws IOException;

    String addFile(File file, String fileNameExt) throws IOException;

    /** The URL that browsers use. */
    String getUrl(String fileId);

    /** The URL of the file's related file for spec (made when first asked for). */
    String getRelatedUrl(String fileId, String spec);

    /** An absolute URL that the program itself can read the file from. */
    String getInternalUrl(String fileId);

    List<String> getUrls(String fileId);

    /** Makes the related file for spec ("WIDTHXHEIGHT": the image scaled to fit that box). */
    void genRelatedFile(String fileId, String spec) throws IOException;

    /** Writes the file under the given id. */
    OutputStream openOutputSystem(String fileId) throws IOException;
}
