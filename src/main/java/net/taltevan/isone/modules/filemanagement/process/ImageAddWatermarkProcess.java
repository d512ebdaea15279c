/*
 * Drains the add-watermark queue in batches of up to 300 records. For each file it reads the
 * owning merchant's "c_m_1051" arguments, and when "ShouldAddWatermark" is "true" and a
 * "WaterMark_center" image is set, it draws one watermarked copy for each entry of
 * ImageSizeConfig.productWatermarkImageSize. Only jpg, jpeg and gif files are processed. Sizes
 * that already have a related file of type "2" are skipped. A static isRunning flag guarded by
 * LOCK_KEY lets one run proceed at a time, and calls made while it is set return at once.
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

/** net.taltevan.isone.modules.filemanagement.process.ImageAddWatermarkProcess
 * 
 * IsoneModulesEngine.addWatermarkQueService 处理加水印操作的队列
 * 
 * 如果商家相关系统设置中开启了添加水印设置，则对文件按各水印尺寸生成加水印图片，
 * 已存在对应尺寸的加水印图片则跳过。
 *
 */
public class ImageAddWatermarkProcess {

	/**
	 * Set and cleared only inside synchronized (LOCK_KEY); the outer finally in run clears it, so
	 * a run that throws does not block later runs.
	 */
	public static boolean isRunning = false;
	public static final String LOCK_KEY = "ImageAddWatermarkProcess";

	private static Log log = LogFactory.getLog(ImageAddWatermarkProcess.class);

	public static void run(String[] args) throws Exception {

		// The check and the set happen under one lock, so two concurrent callers cannot both get
		// past it.
		synchronized (LOCK_KEY) {
			if (isRunning) {
				return;
			}
			isRunning = true;
		}

		try {

			if(!IsoneModulesEngine.addWatermarkQueService.isQueEmpty()){
				// Each batch is removed from the queue record by record, so the loop ends once the
				// queue is drained; records added during the run are handled in the same run.
				while (!IsoneModulesEngine.addWatermarkQueService.isQueEmpty()) {
					// 从队列取300条消息
					List<SortListObject> ques = IsoneModulesEngine.addWatermarkQueService.peek(300);
					for (SortListObject que : ques) {
						// The record is deleted before the file is handled, so it leaves the queue
						// even when a later check skips it or processing throws.
						IsoneModulesEngine.addWatermarkQueService.deleteQueue(que);
						String id = que.getObjid();
						JSONObject file = IsoneBaseEngine.fileService.getFile(id);
						if(file==null) continue;
						
						String fileId = file.optString("fileId");
						String merchantId = file.optString("merchantId");
						
						JSONObject jSysArgument = IsoneModulesEngine.sysArgumentService.getSysArgument(
								merchantId, "c_m_1051"); //商家参数
						// 查看文件是否需要添加水印
						JSONObject jShouldAddWatermark = SysArgumentUtil.getValue(jSysArgument,
								"ShouldAddWatermark"); // 是否添加水印
						if(jShouldAddWatermark==null) continue;
						String shouldAddWatermark = jShouldAddWatermark.optString("value");
						// Only the exact string "true" turns watermarking on; "TRUE" or " true" do
						// not.
						if (!StringUtils.isBlank(shouldAddWatermark)
								&& shouldAddWatermark.equals("true")) {
							JSONObject jWaterMark_center = SysArgumentUtil.getValue(jSysArgument,
									"WaterMark_center");
							if(jWaterMark_center==null) continue;
							String waterMark = jWaterMark_center.optString("value");// 水印图片
							if(StringUtils.isBlank(waterMark)) continue;
							
							JSONObject relateFiles = IsoneBaseEngine.prelatedFileService.getRelateFiles(id);
							// Holds the file's existing related files of type "2", keyed by size
							// string; it is consulted per size further down to skip sizes already
							// drawn.
							JSONObject type_RelateFiles = IsoneBaseEngine.prelatedFileService.getRelatedFilesByType(relateFiles, "2");
							// Skips ids with no extension in the last path segment: for
							// "a/b/123.jpg" the dot (7) is after the slash (3), giving origId
							// "123" and imageType "jpg"; "img.d/raw" (3 <= 5) and "raw" (-1 <= -1)
							// are skipped.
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

									// Both images are decoded once above and reused for every
									// configured size.
									Iterator it = ImageSizeConfig.productWatermarkImageSize.entrySet().iterator();
									while (it.hasNext()) {
										Map.Entry entry = (Map.Entry) it.next();
										String key = (String) entry.getKey();
										String value = (String) entry.getValue();

										// Sizes that already exist are left alone, and only
										// missing ones are generated.
										if(type_RelateFiles!=null){ //存在该尺寸的加水印图片，则不作任何处理，跳过
											JSONObject jObj = type_RelateFiles.optJSONObject(value);
											if(jObj!=null) continue; //存在，跳过
										}
										//文件不存在，则进行加水印处理
										String[] size = value.split("X");
										int width = Integer.parseInt(size[0]);
										int height = Integer.parseInt(size[1]);

										// With origId "123", value "400X400" and imageType "jpg"
										// the name becomes "123_2_400X400.jpg", carrying the same
										// type code "2" used for the lookup above.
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
				// Printed only when the queue held records at the start of the run.
				System.out.println(ImageAddWatermarkProcess.class.getName()+ " is ok!");
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Reached only for failures outside the per-file try, such as queue or lookup errors,
			// which end the whole run.
			log.error(e);
		} finally {
			synchronized (LOCK_KEY) {
				isRunning = false;
			}
		}
	}
}
