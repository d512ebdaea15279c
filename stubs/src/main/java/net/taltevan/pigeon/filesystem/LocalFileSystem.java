/* Stand-in for the maker's pigeon store (not served by any registry): the file system, kept in a folder on disk. */
package net.taltevan.pigeon.filesystem;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.taltevan.pigeon.adapter.IdGenerator;

/**
 * Files live under {@link #setFolder folder}; browsers reach them under {@link #setUrl url}
 * (default "/upload", served by {@link FileSystemServlet}) and the program itself under
 * "http://localhost:8080/upload".
 */
public class LocalFileSystem implements IFileSystem {

    private static final Pattern RELATED = Pattern.compile("(.*)_(\\d+)[xX](\\d+)(\\.[^./]*)?");

    private final IdGenerator idGenerator;
    private File folder = new File(System.getProperty("java.io.tmpdir"), "pigeon-files");
    private String url = "/upload";
    private static final String INTERNAL_URL = "http://localhost:8080/upload";

    public LocalFileSystem(IdGenerator idGenerator) {
        this.idGenerator = idGenerator;
    }

    public void setFolder(String folder) {
        this.folder = new File(folder);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String addBytes(byte[] bytes, String fileName) throws IOException {
        String fileId = newId(fileName);
        try (OutputStream out = openOutputSystem(fileId)) {
            out.write(bytes);
        }
        return fileId;
    }

    public String addFile(File file, String fileNameExt) throws IOException {
        String fileId = newId(fileNameExt);
        File target = getFile(fileId);
        target.getParentFile().mkdirs();
        Files.copy(file.toPath(), target.toPath());
        return fileId;
    }

    public String getUrl(String fileId) {
        return url + path(fileId);
    }

    public String getRelatedUrl(String fileId, String spec) {
        return url + relatedPath(fileId, spec);
    }

    public String getInternalUrl(String fileId) {
        return INTERNAL_URL + path(fileId);
    }

    public List<String> getUrls(String fileId) {
        return Collections.singletonList(getInternalUrl(fileId));
    }

    public void genRelatedFile(String fileId, String spec) throws IOException {
        Matcher m = RELATED.matcher(relatedPath(fileId, spec));
        if (!m.matches()) {
            throw new IOException("size spec is not WIDTHXHEIGHT: " + spec);
        }
        BufferedImage image = ImageIO.read(getFile(fileId));
        if (image == null) {
            throw new IOException("not an image: " + fileId);
        }
        double scale = Math.min(Double.parseDouble(m.group(2)) / image.getWidth(),
                Double.parseDouble(m.group(3)) / image.getHeight());
        int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
        String format = m.group(4) == null ? "png" : m.group(4).substring(1).toLowerCase();
        boolean alpha = format.equals("png") || format.equals("gif");
        BufferedImage scaled = new BufferedImage(w, h, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        try (OutputStream out = openOutputSystem(relatedPath(fileId, spec))) {
            if (!ImageIO.write(scaled, format, out)) {
                throw new IOException("no image writer for " + format);
            }
        }
    }

    public OutputStream openOutputSystem(String fileId) throws IOException {
        File file = getFile(fileId);
        file.getParentFile().mkdirs();
        return new FileOutputStream(file);
    }

    /** The file of a path under the folder; null for a path that leads outside it. */
    public File getFile(String path) throws IOException {
        File file = new File(folder, path(path)).getCanonicalFile();
        return file.getPath().startsWith(folder.getCanonicalPath() + File.separator) ? file : null;
    }

    /** For a missing related file ("..._WxH.ext") whose original exists, makes it; returns the file. */
    File getOrMakeFile(String path) throws IOException {
        File file = getFile(path);
        if (file != null && !file.isFile()) {
            Matcher m = RELATED.matcher(path(path));
            if (m.matches()) {
                String original = m.group(1) + (m.group(4) == null ? "" : m.group(4));
                File originalFile = getFile(original);
                if (originalFile != null && originalFile.isFile()) {
                    try {
                        genRelatedFile(original, m.group(2) + "X" + m.group(3));
                    } catch (IOException e) {
                        return originalFile;
                    }
                }
            }
        }
        return file;
    }

    /** A new id; ids already taken by files of an earlier run of the program are skipped. */
    private String newId(String fileName) throws IOException {
        String ext = fileName == null ? "" : fileName.substring(fileName.lastIndexOf('.') + 1);
        String fileId;
        do {
            fileId = String.format("/%1$tY/%1$tm/%1$td/", new Date()) + idGenerator.getId("ufile")
                    + (ext.isEmpty() ? "" : "." + ext);
        } while (getFile(fileId).exists());
        return fileId;
    }

    private static String path(String fileId) {
        return fileId.startsWith("/") ? fileId : "/" + fileId;
    }

    private static String relatedPath(String fileId, String spec) {
        String p = path(fileId);
        int dot = p.lastIndexOf('.');
        if (dot > p.lastIndexOf('/')) {
            return p.substring(0, dot) + "_" + spec + p.substring(dot);
        }
        return p + "_" + spec;
    }
}
