/*
 * Drains the re-add-watermark queue in batches of up to 300 records. For each file whose merchant
 * has "ShouldAddWatermark" set to "true" in "c_m_1051" and a "WaterMark_center" image, it redraws
 * a watermarked copy at every size in ImageSizeConfig.productWatermarkImageSize. Only jpg, jpeg
 * and gif files are processed. Existing related files are not looked at, so every size is
 * regenerated each time a file is queued. One run at a time is enforced by the static isRunning
 * flag under LOCK_KEY, and calls made while it is set return at once.
 */
package net.taltevan.isone.modules.filemanagement.process;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.filemanagement.image.ImageSizeConfig;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/** net.taltevan.isone.modules.filemanagement.process.ImageReAddWatermarkProcess
 * 
 * 水印控制：
 * 针对 IsoneModulesEngine.reAddWatermarkQueService 中记录，每次取300条记录处理<br/>
 * 根据商家的系统参数，判断是否开启了水印机制，是则进行接下来的操作：<br/>
 * 根据 ImageSizeConfig.productWatermarkImageSize 中对水印尺寸的设定，对每个尺寸重新生成加水印图片（已存在的也重新生成）。<br/>
 *
 */
public class ImageReAddWatermarkProcess {

	/**
	 * Set and cleared only inside synchronized (LOCK_KEY); the outer finally clears it, so a run
	 * that throws does not block later runs.
	 */
	public static boolean isRunning = false;
	public static final String LOCK_KEY = "ImageReAddWatermarkProcess";

	private static Log log = LogFactory.getLog(ImageReAddWatermarkProcess.class);

	public static void run(String[] args) throws Exception {

		synchronized (LOCK_KEY) {
			if (isRunning) {
				return;
			}
			isRunning = true;
		}

		try {

			if(!IsoneModulesEngine.reAddWatermarkQueService.isQueEmpty()){
				while (!IsoneModulesEngine.reAddWatermarkQueService.isQueEmpty()) {
					// 从队列取300条消息
					List<SortListObject> ques = IsoneModulesEngine.reAddWatermarkQueService.peek(300);
					for (SortListObject que : ques) {
						// Deleted before processing, so the record leaves the queue even when a
						// later check skips it or drawing throws.
						IsoneModulesEngine.reAddWatermarkQueService.deleteQueue(que);
						String id = que.getObjid();
						JSONObject file = IsoneBaseEngine.fileService.getFile(id);
						if(file==null) continue;
						
						String fileId = file.optString("fileId");
						String merchantId = file.optString("merchantId");
						// Files without a merchant id are dropped from the queue untouched, since
						// the merchant arguments cannot be looked up without it.
						if(StringUtils.isBlank(merchantId)) continue;
						
						JSONObject jSysArgument = IsoneModulesEngine.sysArgumentService.getSysArgument(
								merchantId, "c_m_1051"); //商家参数
						// 查看文件是否需要添加水印
						JSONObject jShouldAddWatermark = SysArgumentUtil.getValue(jSysArgument,
								"ShouldAddWatermark"); // 是否添加水印
						if(jShouldAddWatermark==null) continue;
						String shouldAddWatermark = jShouldAddWatermark.optString("value");
						// Only the exact string "true" enables redrawing; any other value drops
						// the record without work.
						if (!StringUtils.isBlank(shouldAddWatermark) && shouldAddWatermark.equals("true")) {
							JSONObject jWaterMark_center = SysArgumentUtil.getValue(jSysArgument,
									"WaterMark_center");
							if(jWaterMark_center==null) continue;
							String waterMark = jWaterMark_center.optString("value");// 水印图片
							if(StringUtils.isBlank(waterMark)) continue;
							
							// For "a/b/123.jpg" the dot (7) is after the slash (3), giving origId
							// "123" and imageType "jpg"; ids such as "img.d/raw" or "raw" have no
							// extension and are skipped.
							if (fileId.lastIndexOf(".") <= fileId.lastIndexOf("/")) continue;
							String origId = fileId.substring(fileId.lastIndexOf("/")+1, fileId.lastIndexOf("."));
							String imageType = fileId.substring(fileId.lastIndexOf(".")+1,fileId.length());

							if (imageType.equalsIgnoreCase("jpg")
									|| imageType.equalsIgnoreCase("jpeg")
									|| imageType.equalsIgnoreCase("gif")) {
								// 取出生成图片
								InputStream origFileInputStream = null;
								InputStream waterMarkFileInputStream = null;
								// A continue inside this try still runs the finally block, so any
								// stream already opened is closed.
								try {
									String internalPath = IsoneBaseEngine.fileService.getInternalPath(waterMark);
									waterMarkFileInputStream = IsoneBaseEngine.fileService.getInputStream(internalPath);
									if (waterMarkFileInputStream == null) { //对应水印图片不存在，则不作任何处理跳过
										continue;
									}
									origFileInputStream = IsoneBaseEngine.fileService.getInputStream(file);
									if (origFileInputStream == null) { //对应原图不存在，则不作任何处理跳过
										continue;
									}
									// 根据key/value 和水印图片以及文件名，逐一对图片进行水印操作
									java.awt.Image origImage = javax.imageio.ImageIO.read(origFileInputStream);
									java.awt.Image waterMarkImage = javax.imageio.ImageIO.read(waterMarkFileInputStream);

									// There is no existence check per size, so earlier watermarked
									// copies are drawn again for every entry.
									Iterator it = ImageSizeConfig.productWatermarkImageSize.entrySet().iterator();
									while (it.hasNext()) {
										Map.Entry entry = (Map.Entry) it.next();
										String key = (String) entry.getKey();
										String value = (String) entry.getValue();

										// Size values must look like "<width>X<height>", e.g.
										// "800X600" gives width 800 and height 600; other forms
										// throw into the catch below.
										String[] size = value.split("X");
										int width = Integer.parseInt(size[0]);
										int height = Integer.parseInt(size[1]);
										// With origId "123", value "800X600" and imageType "jpg"
										// the name becomes "123_2_800X600.jpg".
										String ext = origId+"_"+"2"+"_"+value+"."+imageType;
										String newFileId = IsoneBaseEngine.fileService.getFileIdGenerator().getFileId(ext);
										IsoneBaseEngine.prelatedFileService.addWaterMark(file, origImage, waterMarkImage, newFileId, imageType, width, height);
									}
								} catch (Exception e) {
									// Failures for one file are printed and swallowed, so the rest
									// of the batch continues.
									e.printStackTrace();
								}finally{
									if(origFileInputStream != null){
										origFileInputStream.close();
									}
									if(waterMarkFileInputStream!=null){
										waterMarkFileInputStream.close();
									}
								}
							}
						}
					}
				}
				System.out.println(ImageReAddWatermarkProcess.class.getName()+ " is ok!");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			// Reached only for failures outside the per-file try, such as queue or argument lookup
			// errors, which end the whole run.
			log.error(e);
		} finally {
			synchronized (LOCK_KEY) {
				isRunning = false;
			}
		}
	}
}
