/*
 * Drains the change-size queue in batches of up to 300 records and regenerates each file's related
 * images at every size in the comma-separated "productImageSize" argument of "head_merchant". When
 * the file has a "relFile_wm" entry, it also regenerates that watermarked file at every
 * "productWatermarkImageSize" size. The same isRunning flag under LOCK_KEY as the other queue
 * processes lets one run proceed at a time.
 */
package net.taltevan.isone.modules.filemanagement.process;

import java.util.List;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/** net.taltevan.isone.modules.filemanagement.process.ImageChangeSizeProcess
 *	重新对图片进行作图操作，
 * 图片大小变更：根据系统参数中的图片尺寸及水印图片尺寸，对 IsoneModulesEngine.changeImageSizeQueService 中的文件重新作图，
 * 每次从队列中取300条记录。
 *
 */
public class ImageChangeSizeProcess {

	public static boolean isRunning = false;
	public static final String LOCK_KEY = "ImageChangeSizeProcess";

	private static Log log = LogFactory.getLog(ImageChangeSizeProcess.class);

	public static void run(String[] args) throws Exception {

		synchronized (LOCK_KEY) {
			if (isRunning) {
				return;
			}
			isRunning = true;
		}

		try {

			if(!IsoneModulesEngine.changeImageSizeQueService.isQueEmpty()){
				// 1 从队列取300条消息
				while (!IsoneModulesEngine.changeImageSizeQueService.isQueEmpty()) {
					List<SortListObject> ques = IsoneModulesEngine.changeImageSizeQueService.peek(300);
					
					// The size settings are reread for every batch, so a change takes effect from
					// the next batch of 300.
					JSONObject sysValues =  SysArgumentUtil.getValues("head_merchant", "c_sysargument_files");
					String sizeValue = SysArgumentUtil.getSysArgumentStringValue(sysValues, "productImageSize");
					String watermarkSizeValue = SysArgumentUtil.getSysArgumentStringValue(sysValues, "productWatermarkImageSize");
					
					for (SortListObject que : ques) {
						// 2 清除队列对应记录
						IsoneModulesEngine.changeImageSizeQueService.deleteQueue(que);
						// Records are deleted even when no sizes are configured, so a blank
						// productImageSize empties the queue without regenerating anything.
						if(StringUtils.isBlank(sizeValue)) continue;
						
						String id = que.getObjid();
						JSONObject file = IsoneBaseEngine.fileService.getFile(id);
						if(file==null) continue;
						String fileId = file.optString("fileId");
						try {
							// E.g. "100X100,400X400" gives two genRelatedFile calls, with
							// "100X100" and "400X400"; parts are not trimmed, so spaces after
							// commas are passed through.
							String[] sizes = sizeValue.split(",");
							for(int i = 0; i < sizes.length; i++){
								String value = sizes[i];
								StaticPigeonEngine.pigeon.getFileSystem().genRelatedFile(fileId,value);
							}
							//加水印图片
							JSONObject jFile_wm = file.optJSONObject("relFile_wm");
							// The watermark sizes are applied to the watermarked file's own
							// fileId, not to the original file.
							if(jFile_wm!=null){
								String fileId_wm = jFile_wm.optString("fileId");
								String[] sizes_wm = watermarkSizeValue.split(",");
								for(int i = 0; i < sizes_wm.length; i++){
									String value = sizes_wm[i];
									StaticPigeonEngine.pigeon.getFileSystem().genRelatedFile(fileId_wm,value);
								}
							}
						} catch (Exception e) {
							// A failure stops only this file's remaining sizes, and the batch
							// continues with the next record.
							e.printStackTrace();
						}
					}
				}
				System.out.println(ImageChangeSizeProcess.class.getName()+ " is ok!");
			}
			

		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
		} finally {
			synchronized (LOCK_KEY) {
				isRunning = false;
			}
		}
	}
}
