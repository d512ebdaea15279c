/*
 * Downloads files from the Pigeon file system to local disk and tiles several of them into one
 * image with the GraphicsMagick gm tool. It then resizes that image and stores it back as a new
 * file. combine drives the flow: it fetches each icon, and an optional background, through
 * savePigeonFile, and runs two gm commands via RunTimeUtil. It then uploads the thumbnail and
 * deletes every temporary file in a finally block.
 */
package net.taltevan.isone.commons;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;

public class GraphicsUtils {


    /**
     * Returns the text after the last '/', e.g. "/a/b.png" gives "b.png". When there is no slash
     * or the only slash is at index 0, the input is returned unchanged; null yields null.
     */
    public static String getFileNameFromUrl(String url) {
        int idx = StringUtils.lastIndexOf(url, "/");

        if (idx > 0) {
            return StringUtils.substring(url, idx + 1);
        }

        return url;
    }

    /**
     * Resolves the file's internal URL and streams it into saveDir under the URL's last path
     * segment, overwriting any file of that name. Open and write errors propagate, while close
     * errors are only printed.
     */
    public static File savePigeonFile(String fileId, String saveDir) throws Exception {

        String internalUrl = StaticPigeonEngine.pigeon.getFileSystem().getInternalUrl(fileId);
        URL url = new URL(internalUrl);
        File f = new File(saveDir, getFileNameFromUrl(internalUrl));
        System.out.println("save to file =" + f.getAbsolutePath());
        System.out.println("before f.exists iconFile=" + f.getAbsolutePath());
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = url.openConnection().getInputStream();
            out = new FileOutputStream(f);
            byte[] buffer = new byte[8 * 1024];
            int n = 0;
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
            System.out.println("file downloaded..." + f.getAbsolutePath());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return f;
    }

    // 用 GraphicsMagick 把多个图标拼成一张图，再缩放到 dimension 后存入文件系统
    public static String combine(String backgroundImg, String iconFileIdsString,
                                 String dimension) throws Exception {

        String newFileId = null;
        File backgroundFile = null;

        // Ids are split on commas without trimming, so spaces around them stay part of each id.
        String[] iconFileIds = iconFileIdsString.split(",");
        int iconCount = iconFileIds.length;

        String gmCommand = "gm montage -geometry 100X100+10+10";

        // Grid size follows the icon count: up to 4 gives 2X2, 5–9 gives 3X3 (5 icons leave four
        // cells empty), and 10–16 gives 4X4. More than 16 adds no -tile option.
        if (iconCount <= 4) {
            gmCommand += " -tile 2X2";
        } else if (iconCount <= 9) {
            gmCommand += " -tile 3X3";
        } else if (iconCount <= 16) {
            gmCommand += " -tile 4X4";
        }

        // The GTempDir system property is preferred; when it is blank, java.io.tmpdir is used
        // instead.
        String tempDir = System.getProperty("GTempDir");
        System.out.println("GTempDir=" + tempDir);
        if (StringUtils.isBlank(tempDir)) {
            tempDir = System.getProperty("java.io.tmpdir");
        }

        // Generator ids keep temporary names distinct between calls.
        String outputFileName = "temp" + StaticPigeonEngine.pigeon.getIdGenerator().getId("temp") + ".png";
        File fileOut = new File(tempDir, outputFileName);
        File[] iconFiles = new File[iconFileIds.length];
        File thumbNail = null;

        try {
        if (StringUtils.isNotBlank(backgroundImg)) {
            backgroundFile = savePigeonFile(backgroundImg, tempDir);
            // A background is downloaded and tiled as a texture; without one, the montage
            // background is transparent.
            gmCommand += " -texture " + backgroundFile.getAbsolutePath() + "";
        } else {
            gmCommand += " -background none ";
        }

        for (int i = 0; i < iconFileIds.length; i++) {
            iconFiles[i] = savePigeonFile(iconFileIds[i], tempDir);
            gmCommand += " " + iconFiles[i].getAbsolutePath() + "";
        }

        gmCommand += " " + fileOut.getAbsolutePath() + "";

        System.out.println(gmCommand);
        int ret = RunTimeUtil.run(gmCommand);

        thumbNail = new File(tempDir, "temp" + StaticPigeonEngine.pigeon.getIdGenerator().getId("temp") + ".png");
        // dimension is inserted as both -size and -resize, and +profile * strips embedded profiles
        // from the output.
        gmCommand = "gm convert -size " + dimension + " " + fileOut.getAbsolutePath() + " -resize " + dimension + " +profile * " + thumbNail.getAbsolutePath() + "";

        ret = RunTimeUtil.run(gmCommand);

        // Success is judged by the thumbnail having content, not by the gm exit codes. A missing
        // or empty file has length 0, and the method then returns null.
        if (thumbNail.length() > 0) {
            newFileId = StaticPigeonEngine.pigeon.getFileSystem().addFile(thumbNail, "folderIcon.png");
            thumbNail.delete();
        }

        } finally {
        // This cleanup also runs when a download or upload throws. The null checks skip icons that
        // were never fetched.
        if (thumbNail != null) {
            thumbNail.delete();
        }
        fileOut.delete();

        for (int i = 0; i < iconFiles.length; i++) {
            if (iconFiles[i] != null) {
                iconFiles[i].delete();
            }
        }

        if (backgroundFile != null) {
            backgroundFile.delete();
        }
        }

        return newFileId;
    }
}
