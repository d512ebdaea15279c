/*
 * Unpacks an uploaded zip into a fresh folder under the system temp directory, then splits the
 * files into those with a given suffix and the rest keyed by name. unFile creates the folder,
 * calls unZip only when fileName ends with ".zip", and lists what landed there. Passing the bean's
 * tempPath to release later removes the files and the folder. The TAOBAO_* constants hold suffixes
 * with and without a leading dot for callers to pass as suffix.
 */
package net.taltevan.isone.modules.openapi;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;

public class UnFileUtils {
    /**
     * Size in bytes of both the read array and the output stream buffer.
     */
    private static final int  buffer = 2048;

    public static String TAOBAO_CVS=".csv";//淘宝中的名称
    public static String TAOBAO_CVS_NONE="csv";//淘宝中的名称
    public static String TAOBAO_IMG=".tbi";//淘宝中图片的后缀
    public static String TAOBAO_IMG_NONE="tbi";//淘宝图片的后缀(没点)

    /**
     * Unpacks the upload into a new temp/<uuid without dashes>/ folder under the system temp folder and
     * sorts the files. On any exception it returns a bean whose fields are all null.
     */
    public static UnFileBean unFile(HttpServletRequest request, InputStream inputStream,String fileName,String suffix){
        try{
            //文件所在路径
            String path=System.getProperty("java.io.tmpdir")+File.separator;
            //临时文件存放的路径
            String filePath= path+"temp/"+ UUID.randomUUID().toString().replace("-","")+"/";
            File file=new File(filePath);
            if(!file.exists())
                file.mkdirs();
            // For any other name the stream is not read, so the folder stays empty and both
            // collections come back empty.
            if(fileName.endsWith(".zip")){
                unZip(inputStream,filePath);
            }
            // Only top-level files are listed; this is enough because unZip writes every entry
            // flat into this folder.
            File[] files=file.listFiles();
            List<String> cvsPath=new ArrayList<String>();
            Map<String,String> map=new HashMap<String, String>();
            for(File unitFile:files){
                String newFileName=unitFile.getName();
                // The match is a case-sensitive endsWith, so with suffix ".csv" a file named
                // "a.CSV" goes into the map instead.
                if(newFileName.endsWith(suffix)){
                    cvsPath.add(unitFile.getPath());
                }else{
                    map.put(unitFile.getName(),unitFile.getPath());
                }
            }
            UnFileBean unFileBean=new UnFileBean();
            unFileBean.setCvsPath(cvsPath);
            unFileBean.setImgPath(map);
            unFileBean.setTempPath(filePath);
            return unFileBean;
        }catch (Exception ex){
            ex.printStackTrace();

        }
        return new UnFileBean();
    }

    private static void unZip(InputStream inputStream,String savepath) {

        int count = -1;
        int index=-1;
        BufferedOutputStream bos = null;
        ZipInputStream zis = null;
        try {
            ZipEntry entry = null;
            zis = new ZipInputStream(new BufferedInputStream(inputStream));
            while ((entry = zis.getNextEntry()) != null) {
                byte data[] = new byte[buffer];

                //获取当前的路径
                String temp=entry.getName();
                //判断当前文件是否是目录,如果不是目录才创建流
                boolean isDirectory=entry.isDirectory();
                if(!isDirectory){//如果不是目录
                    //判断temp是否包含路径;
                    index=Math.max(temp.lastIndexOf("/"),temp.lastIndexOf("\\"));
                    if(index>-1){//表示包含路径,把路径过滤掉;
                        temp=temp.substring(index+1);
                    }
                    temp=savepath+temp;
                    File f=new File(temp);
                    // If the file already exists this does nothing, and the FileOutputStream below
                    // truncates it.
                    f.createNewFile();
                    FileOutputStream fos = new FileOutputStream(f);
                    bos = new BufferedOutputStream(fos, buffer);
                    // read returns -1 at the end of the current entry, not of the whole archive.
                    while ((count = zis.read(data, 0, buffer)) != -1) {
                        bos.write(data, 0, count);
                    }
                    bos.flush();
                    bos.close();
                    // Cleared so the finally block does not close this stream a second time.
                    bos = null;

                }
            }
            zis.close();

        } catch (Exception e) {
            // An exception ends extraction; files written before it stay in the folder and unFile
            // still lists them.
            e.printStackTrace();
        } finally {
            try { if (bos != null) bos.close(); } catch (Exception e) { e.printStackTrace(); }
            try { if (zis != null) zis.close(); } catch (Exception e) { e.printStackTrace(); }
        }
    }

    /**
     * The folder's files are deleted first, as File.delete removes only a file or an empty
     * directory; its boolean result is not checked.
     */
    public static void release(String tempPath){
        File f=new File(tempPath);
        // listFiles returns null when the path does not exist or is not a directory; in that case
        // only the final delete is tried. Only direct children are removed.
        File[] children=f.listFiles();
        if(children!=null){
            for(File child:children){
                child.delete();
            }
        }
        f.delete();
    }
}
