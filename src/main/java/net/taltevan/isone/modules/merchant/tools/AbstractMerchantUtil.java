/*
 * Holds a shared helper that turns a base64 logo string into a stored file. It decodes the image,
 * uploads it through the file service, and registers the returned file id under the head_merchant
 * local-import column for the current time. It then writes the id into the merchant JSON. The
 * helper has package access, so only classes in this package can call it.
 */
package net.taltevan.isone.modules.merchant.tools;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.filemanagement.bean.FileColumnType;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 类描述：抽取共同方法到自身
 */
public abstract class AbstractMerchantUtil {

	/**
	 * 将base64编码的图片数据上传到鸽子上，并把返回的pigeonFileId写入商家
	 *
	 * @param jMerchant {"logoPigeonFileId":"jjj"}
	 * @param logoImage base64数据,扩展名
	 * @param jConfig
	 * @return
	 */
	static boolean uploadLogoByUrl(JSONObject jMerchant, String logoImage, JSONObject jConfig) throws Exception {
		// Expects exactly "data,ext": split drops trailing empty parts, so "abc," yields one
		// element and returns false, and a string with two commas yields three elements and also
		// returns false.
		String[] oneImage = logoImage.split("[,]");
		if (oneImage.length != 2) {
			return false;
		}
		String data = oneImage[0];
		String ext = oneImage[1];
		if ((!StringUtils.isBlank(data)) && (!StringUtils.isBlank(ext))) {
			InputStream fileInputStream = new ByteArrayInputStream(Base64.decodeBase64(data));
			String pigeonFileId = IsoneBaseEngine.fileService.uploadFile(fileInputStream, ext);
			if (StringUtils.isBlank(pigeonFileId)) {
				return false;
			}
			//商家图片的owner固定为head_merchant
			String merchantId = "head_merchant";
			JSONObject jFileColumn = IsoneBaseEngine.fileColumnService.getFileColumnByCurrentTime(merchantId, FileColumnType.localImport.name());
			String fileColumnId = jFileColumn.optString("id");
			JSONObject jUpLoadFile = new JSONObject();
			jUpLoadFile.put("fileId", pigeonFileId);    //pigeon返回的fileId
			jUpLoadFile.put("columnId", fileColumnId);
			jUpLoadFile.put("merchantId", merchantId);

			IsoneBaseEngine.fileService.addFile(jUpLoadFile, fileColumnId);
			// The merchant JSON is changed only after the upload returned a non-blank id and the
			// file record was added, so every false return leaves jMerchant untouched.
			jMerchant.put("logoPigeonFileId", pigeonFileId);

		} else {
			return false;
		}
		return true;
	}

}
