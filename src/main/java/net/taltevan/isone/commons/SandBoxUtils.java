/*
 * Collects lines to append to files under the directory named by the "sandbox" system property and
 * writes them in batches. appendLine validates the name, adds the Util.getSaasId value as a
 * subdirectory when present, and queues the line. The first queued line starts one background
 * thread, which every three seconds drains each queued file and appends its lines. saveFile and
 * readFile skip both the queue and the prefix.
 */
package net.taltevan.isone.commons;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang.StringUtils;

/**
 * 将写文件的任务攒一攒, 批量写入
 */
public class SandBoxUtils {

    /**
     * Maps a sandbox-relative file name to the lines waiting to be appended, in arrival order.
     */
    static Map queLines = new ConcurrentHashMap();

    final static char[] InvalidChars = new char[] {':', '.', '\\'};

    static Thread flusher = null;

    static String sandbox = null;

    static {
        sandbox = System.getProperty("sandbox");
    }

    static synchronized void startFlusher() {
        // Class-level synchronization together with this check lets only one flusher thread be
        // created.
        if (flusher != null) return;
        flusher = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        Iterator iter = queLines.entrySet().iterator();
                        while (iter.hasNext()) {
                            Map.Entry entry = (Map.Entry)iter.next();
                            String fileName = (String)entry.getKey();
                            List<String> lines;
                            synchronized (SandBoxUtils.class) {
                                // Removal takes the same class lock as putToQue, so no line can be
                                // added to a list after the flusher has taken it.
                                lines = (List)queLines.remove(fileName);
                            }
                            if (lines == null) continue;
                            File f = new File(sandbox, fileName);
                            File parent = f.getParentFile();
                            if (parent != null) parent.mkdirs();
                            try {
                                // The file is opened in append mode, and each line is written as
                                // UTF-8 followed by a newline.
                                FileOutputStream os = new FileOutputStream(f, true);
                                try {
                                    for (String line : lines) {
                                        os.write(line.getBytes("utf8"));
                                        os.write("\n".getBytes("utf8"));
                                    }
                                } finally {
                                    os.close();
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                        Thread.sleep(3000);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
        });
        flusher.start();
    }

    /**
     * 为了提高效率, 将要写入文件的用Map暂存,定时运行后台线程写入文件
     */
    static synchronized void putToQue(String realFileName, String line) {
        List lines = (List)queLines.get(realFileName);
        if (lines != null) {
            lines.add(line);
        } else {
            lines = new ArrayList();
            lines.add(line);
            queLines.put(realFileName, lines);
        }
        startFlusher();
    }

    static void checkFileName(String fileName) throws Exception {
        if (fileName.startsWith("/")) {
            throw new Exception("fileName can not start with '/'");
        }
        // Names may use '/' for subdirectories but no ':', '.' or '\'. So "a/b" passes, while
        // "a.txt" or "../b" is rejected.
        if (StringUtils.containsAny(fileName, InvalidChars)) {
            throw new Exception("文件名包含非法字符");
        }
    }

    public static void appendLine(String fileName, String line) throws Exception {
        checkFileName(fileName);
        String realName = "";
        if (Util.getSaasId() != null) {
            realName = Util.getSaasId() + "/" + fileName;
        } else {
            realName = fileName;
        }
        putToQue(realName, line);
    }

    public static void saveFile(String fileName, String content) throws Exception {
        checkFileName(fileName);
        File f = new File(sandbox, fileName);
        // Any existing file is truncated, unlike the append mode the flusher uses.
        FileOutputStream os = new FileOutputStream(f);
        try {
            os.write(content.getBytes("utf-8"));
        } finally {
            os.close();
        }
    }

    public static String readFile(String fileName, String content) throws Exception {
        checkFileName(fileName);
        File f = new File(sandbox, fileName);
        FileInputStream is = new FileInputStream(f);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // The commons-io ByteArrayOutputStream reads the stream to its end, and the bytes are
            // then decoded as UTF-8.
            bos.write(is);
        } finally {
            is.close();
        }
        return bos.toString("utf8");
    }

}
