/* Stand-in for the maker's pigeon store (not served by any registry): serves the files of the pigeon file system. */
package net.taltevan.pigeon.filesystem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.taltevan.pigeon.adapter.StaticPigeonEngine;

/** Mapped to the file system's URL path ("/upload/*"): answers with the file that the rest of the path names. */
public class FileSystemServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getPathInfo();
        LocalFileSystem fs = (LocalFileSystem) StaticPigeonEngine.pigeon.getFileSystem();
        File file = path == null ? null : fs.getOrMakeFile(path);
        if (file == null || !file.isFile()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String type = getServletContext().getMimeType(file.getName());
        response.setContentType(type != null ? type : "application/octet-stream");
        response.setContentLengthLong(file.length());
        Files.copy(file.toPath(), response.getOutputStream());
    }
}
