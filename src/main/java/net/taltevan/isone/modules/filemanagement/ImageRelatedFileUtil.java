/*
 * Turns stored image records into URLs for a requested size, using a default path given by the
 * caller for null inputs, missing records and failed lookups. The list methods collect file ids in
 * input order, with null placeholders, load them in one batch through
 * IsoneBaseEngine.fileService.getListDataByIds and then call getRelatedUrl for each. For the
 * watermark type, when the system argument productWatermarkImageSize lists the size, a record's
 * relFile_wm copy is tried first. Product and hotel helpers take the first picture of a DynaAttrs
 * attribute and write the URL into each object's image0 key. Most public methods catch every
 * exception and return the default or the partial result.
 */
package net.taltevan.isone.modules.filemanagement;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageRelatedFileUtil {
	/**
	 * 根据文件编号数组和相关图片大小获得所有相关图片的完整列表
	 *
	 * @param fileValues
	 * @param relatedType
	 * @param size
	 * @param defaultPath
	 * @return
	 */
	public static List<String> getRelatedSizeImagesFullPathByType(
			List<JSONObject> fileValues, String relatedType, String size,
			String defaultPath) {
		// Returned even after an exception, so a failure partway through yields only the paths
		// added before it, and a failure before the loops yields an empty list.
		List<String> result = new ArrayList<String>();
		try {
			// A null record or a blank id becomes a null entry, so each input keeps its position
			// in the id list that is loaded in one batch.
			List<String> oriFileIds = new ArrayList<String>();
			for (int i = 0; i < fileValues.size(); i++) {
				JSONObject file = fileValues.get(i);
				if (file == null) {
					oriFileIds.add(null);
				} else {
					String fileId = file.optString("id");
					if (StringUtils.isBlank(fileId)) {
						oriFileIds.add(null);
					} else {
						oriFileIds.add(fileId.trim());
					}
				}
			}
			// needValue is true because the loops below read fileId and relFile_wm from each
			// loaded record.
			List<JSONObject> allOriFiles = IsoneBaseEngine.fileService.getListDataByIds(oriFileIds, true);
			// A null relatedType throws inside the try, and the method then returns the empty
			// list.
			if (relatedType.equals(IPRelatedFileService.RELATED_TYPE_WATERMARK)) {
				// Read once per call; checkIsWatermarkSize treats the value as a comma-separated
				// list of sizes.
				String watermarkImageSize = SysArgumentUtil.getSysArgumentStringValue("head_merchant", "c_sysargument_files", "productWatermarkImageSize");
				for (int i = 0; i < allOriFiles.size(); i++) {
					JSONObject jOriFile = allOriFiles.get(i);
					if (jOriFile == null) {
						result.add(defaultPath);
					} else {
						String fullPath = null;
						JSONObject jRelFile_wm = jOriFile.optJSONObject("relFile_wm");
						// All three conditions must hold, e.g. the setting "200,400", size "400"
						// and a relFile_wm object present; otherwise fullPath stays null and the
						// original file is used.
						if (jRelFile_wm != null && StringUtils.isNotBlank(watermarkImageSize) && checkIsWatermarkSize(watermarkImageSize, size)) {
							fullPath = IsoneBaseEngine.fileService.getRelatedUrl(jRelFile_wm.optString("fileId"), size, defaultPath);
						}
						// Also reached when the lookup for the watermarked copy itself returns
						// null.
						if (fullPath == null) {
							fullPath = IsoneBaseEngine.fileService.getRelatedUrl(jOriFile.optString("fileId"), size, defaultPath);
						}
						result.add(fullPath);
					}
				}
			} else {
				// Any other type, CHANGESIZE and COMMON alike, resolves only the original file's
				// URL.
				for (int i = 0; i < allOriFiles.size(); i++) {
					JSONObject jOriFile = allOriFiles.get(i);
					if (jOriFile == null) {
						result.add(defaultPath);
					} else {
						String fullPath = IsoneBaseEngine.fileService.getRelatedUrl(
								jOriFile.optString("fileId"), size, defaultPath);
						result.add(fullPath);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 获得指定图片的指定大小文件的路径
	 *
	 * @param fileValue
	 * @param relatedType
	 * @param size
	 * @param defaultPath
	 * @return
	 */
	public static String getRelatedSizeImageFullPathByType(JSONObject fileValue,
			String relatedType, String size, String defaultPath) {
		if (fileValue == null) {
			return defaultPath;
		}
		try {
			// An object without "id" gives an empty string here, which is still passed to getFile.
			JSONObject jOriFile = IsoneBaseEngine.fileService.getFile(fileValue.optString("id"));
			if (jOriFile == null) {
				return defaultPath;
			}
			// As in the list version above, the original file's URL is used unless the watermarked
			// copy applies and gives a URL.
			String fullPath = null;
			if (relatedType.equals(IPRelatedFileService.RELATED_TYPE_WATERMARK)) {
				String watermarkImageSize = SysArgumentUtil.getSysArgumentStringValue("head_merchant",
						"c_sysargument_files", "productWatermarkImageSize");

				JSONObject jRelFile_wm = jOriFile.optJSONObject("relFile_wm");
				if (jRelFile_wm != null && StringUtils.isNotBlank(watermarkImageSize) && checkIsWatermarkSize(watermarkImageSize, size)) {
					fullPath = IsoneBaseEngine.fileService.getRelatedUrl(jRelFile_wm.optString("fileId"), size, defaultPath);
				}
			}
			if (fullPath == null) {
				fullPath = IsoneBaseEngine.fileService.getRelatedUrl(jOriFile.optString("fileId"), size, defaultPath);
			}
			return fullPath;
		} catch (Exception e) {
			// Unlike the list version, the exception is not printed; a null relatedType also ends
			// up here.
			return defaultPath;
		}
	}

	/**
	 * 获得指定图片的指定大小文件的路径
	 *
	 * @param fileValue
	 * @param size
	 * @param defaultPath
	 * @return
	 */
	public static String getRelatedSizeImageFullPath(JSONObject fileValue, String size, String defaultPath) {
		if (fileValue == null) {
			return defaultPath;
		}
		try {
			String oriFileId = fileValue.optString("id");
			// The String overload below never reads relatedType, so passing CHANGESIZE here does
			// not change the URL.
			return getRelatedSizeImageFullPath(oriFileId, IPRelatedFileService.RELATED_TYPE_CHANGESIZE, size, defaultPath);
		} catch (Exception e) {
			e.printStackTrace();
			return defaultPath;
		}
	}

	/**
	 * 根据指定编号和关联类型获得指定图片的指定大小图片文件的路径
	 */
	public static String getRelatedSizeImageFullPath(String oriFileId, String relatedType, String size, String defaultPath) {
		// Only null is caught here; an empty id still reaches getFile.
		if (oriFileId == null) {
			return defaultPath;
		}
		try {
			JSONObject jFile = IsoneBaseEngine.fileService.getFile(oriFileId);
			if (jFile == null) {
				return defaultPath;
			}
			// Asks the pigeon file system directly with the stored fileId and size, without the
			// default-path argument used elsewhere, so the blank check below supplies the
			// fallback.
			String relatedUrl = StaticPigeonEngine.pigeon.getFileSystem().getRelatedUrl(jFile.optString("fileId"), size);
			if (!StringUtils.isNotBlank(relatedUrl)) {
				return defaultPath;
			}
			return relatedUrl;
		} catch (Exception e) {
			e.printStackTrace();
			return defaultPath;
		}
	}

	/**
	 * 根据关联关系数组获得相关图片的完整列表（关联关系数据里有多个图片编号的情况）
	 *
	 * @param fileValues
	 * @param relatedType
	 * @param size
	 * @param defaultPath
	 * @return
	 */
	public static List<String> getAllRelatedSizeImageFullPathByType(
			JSONArray fileValues, String relatedType, String size, String defaultPath) {
		List<String> result = new ArrayList<String>();
		try {
			// A null or empty array yields a one-item list holding defaultPath, not an empty list.
			if (fileValues != null && fileValues.length() > 0) {
				List<JSONObject> sizeFileValues = new Vector<JSONObject>();
				for (int i = 0; i < fileValues.length(); i++) {
					// Elements that are not objects become null, which keeps every later element
					// at its own position.
					JSONObject fileValue = fileValues.optJSONObject(i);
					sizeFileValues.add(fileValue);
				}
				result = getRelatedSizeImagesFullPathByType(sizeFileValues, relatedType, size, defaultPath);
			} else {
				result.add(defaultPath);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 获取其他规格图片的完整路径
	 *
	 * @param objects
	 * @param attrId
	 * @param size
	 * @param defaultPath
	 * @return
	 */
	public static List<String> getFirstRelatedSizeImageFullPath(List<JSONObject> objects, String attrId, String size,
			String defaultPath) {
		List<String> result = new ArrayList<String>();
		try {
			List<JSONObject> fileValues = new ArrayList<JSONObject>();
			// Follows DynaAttrs, then attrId, then the "value" array for each object and keeps
			// only the first picture; any missing step adds null so indexes stay aligned with
			// objects. Example: value [{id:"f1"},{id:"f2"}] uses f1 only.
			for (int i = 0; i < objects.size(); i++) {
				JSONObject jProduct = objects.get(i);
				if (jProduct == null) {
					fileValues.add(null);
				} else {
					JSONObject attrList = jProduct
							.optJSONObject("DynaAttrs");
					if (attrList == null) {
						fileValues.add(null);
					} else {
						JSONObject attrValue = attrList
								.optJSONObject(attrId);
						if (attrValue == null) {
							fileValues.add(null);
						} else {
							JSONArray picList = attrValue
									.optJSONArray("value");
							if (picList != null) {
								// optJSONObject(0) is null for an empty array, so that case also
								// gives a null entry.
								fileValues.add(picList.optJSONObject(0));
							} else {
								fileValues.add(null);
							}
						}
					}
				}
			}
			// CHANGESIZE, so the watermark setting is never read on this path.
			String relatedType = IPRelatedFileService.RELATED_TYPE_CHANGESIZE;
			result = getRelatedSizeImagesFullPathByType(fileValues, relatedType, size, defaultPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 批量取得图片
	 *
	 * @param objects
	 * @param attrId
	 * @param size
	 * @param defaultPath
	 * @return
	 */
	public static List<JSONObject> getBatchRelatedSizeImageFullPath(List<JSONObject> objects, String attrId, String size,
			String defaultPath) {
		try {
			List<JSONObject> fileValues = new ArrayList<JSONObject>();
			for (int i = 0; i < objects.size(); i++) {
				JSONObject jProduct = objects.get(i);
				JSONObject attrList = jProduct == null ? null : jProduct.optJSONObject("DynaAttrs");
				if (attrList == null) {
					fileValues.add(null);
				} else {
					JSONObject attrValue = attrList.optJSONObject(attrId);
					if (attrValue == null) {
						fileValues.add(null);
					} else {
						// Unlike the first-picture variant, the attribute object itself is passed
						// on, so its own "id" key names the file; an attribute with no keys counts
						// as missing.
						if (attrValue.getObjectMap().size() > 0) {
							fileValues.add(attrValue);
						} else {
							fileValues.add(null);
						}
					}
				}
			}
			String relatedType = IPRelatedFileService.RELATED_TYPE_CHANGESIZE;
			List<String> picPath = getRelatedSizeImagesFullPathByType(fileValues, relatedType, size, defaultPath);
			// Writes image0 into the caller's objects in place and returns the same list; a null
			// URL is replaced by defaultPath.
			for (int i = 0; i < picPath.size(); i++) {
				JSONObject jObject = objects.get(i);
				if (jObject != null) {
					String url = picPath.get(i);
					if (url != null) {
						jObject.put("image0", url);
					} else {
						jObject.put("image0", defaultPath);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return objects;
	}

	/**
	 * 获取酒店显示图片的完整路径
	 *
	 * @param hotels
	 * @param size
	 * @param defaultPath
	 * @return
	 */
	public static List<JSONObject> getHotelsFirstRelatedSizeImageFullPath(List<JSONObject> hotels,
			String size, String defaultPath) {
		try {
			// Reads attribute attr_h_10000; only JSONException from put is caught here, because
			// the delegate catches its own exceptions.
			List<String> picPath = getFirstRelatedSizeImageFullPath(hotels, "attr_h_10000",
					size, defaultPath);
			for (int i = 0; i < picPath.size(); i++) {
				JSONObject jProduct = hotels.get(i);
				if (jProduct != null) {
					String url = picPath.get(i);
					if (url != null) {
						jProduct.put("image0", url);
					} else {
						jProduct.put("image0", defaultPath);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return hotels;
	}

	/**
	 * 获取商品显示图片的完整路径
	 *
	 * @param products
	 * @param size
	 * @param defaultPath
	 * @return
	 */
	public static List<JSONObject> getProductsFirstRelatedSizeImageFullPath(List<JSONObject> products,
			String size, String defaultPath) {
		try {
			// Works like the hotel variant above but reads attribute attr_10000.
			List<String> picPath = getFirstRelatedSizeImageFullPath(products, "attr_10000",
					size, defaultPath);
			for (int i = 0; i < picPath.size(); i++) {
				JSONObject jProduct = products.get(i);
				if (jProduct != null) {
					String url = picPath.get(i);
					if (url != null) {
						jProduct.put("image0", url);
					} else {
						jProduct.put("image0", defaultPath);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return products;
	}

	/**
	 * 获得给定编号图片的相关图片完整路径
	 *
	 * @param fileValues
	 * @param relatedType
	 * @param sizes
	 * @param defaultPaths
	 * @return
	 */
	public static List<List> getAllRelatedSizeImageFullPaths(JSONArray fileValues, String relatedType, String[] sizes,
			String[] defaultPaths) {
		// The outer list is per size and the inner list per file: sizes {"200","400"} with three
		// files gives two lists of three URLs each.
		List<List> result = new ArrayList<List>();
		try {
			if (fileValues != null && fileValues.length() > 0) {
				List<String> oriFileIds = new ArrayList<String>();
				for (int i = 0; i < fileValues.length(); i++) {
					JSONObject file = fileValues.optJSONObject(i);
					if (file == null) {
						oriFileIds.add(null);
					} else {
						// Unlike the single-size list method, ids are neither trimmed nor checked
						// for blanks, so a missing id is sent as an empty string.
						oriFileIds.add(file.optString("id"));
					}
				}
				result = getAllRelatedSizeImageFullPathsByIds(oriFileIds, relatedType, sizes, defaultPaths);
			} else {
				// With no files, one list holding a single default is returned for each entry of
				// defaultPaths; sizes is not read here.
				for (int i = 0; i < defaultPaths.length; i++) {
					List<String> imgs = new ArrayList<String>();
					imgs.add(defaultPaths[i]);
					result.add(imgs);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	private static List<List> getAllRelatedSizeImageFullPathsByIds(List<String> oriIds, String relatedType,
			String[] sizes, String[] defaultPath) throws Exception {
		// One list per size is created up front so result.get(j) exists for every size;
		// defaultPath needs at least sizes.length entries, or indexing it throws.
		List<List> result = new ArrayList<List>();
		for (int i = 0; i < sizes.length; i++) {
			List<String> list = new ArrayList<String>();
			result.add(list);
		}
		List<JSONObject> allOriFiles = IsoneBaseEngine.fileService.getListDataByIds(oriIds, true);
		if (relatedType.equals(IPRelatedFileService.RELATED_TYPE_WATERMARK)) {
			// Read once, then every pair of file and size is checked against it as in the
			// single-size method.
			String watermarkImageSize = SysArgumentUtil.getSysArgumentStringValue("head_merchant", "c_sysargument_files", "productWatermarkImageSize");
			for (int i = 0; i < allOriFiles.size(); i++) {
				JSONObject jOriFile = allOriFiles.get(i);
				// A missing record adds the matching default to every size list, so all lists stay
				// the same length.
				if (jOriFile == null) {
					for (int j = 0; j < sizes.length; j++) {
						List<String> list = result.get(j);
						list.add(defaultPath[j]);
					}
				} else {
					for (int j = 0; j < sizes.length; j++) {
						List<String> list = result.get(j);
						String fullPath = null;
						JSONObject jRelFile_wm = jOriFile.optJSONObject("relFile_wm");
						if (jRelFile_wm != null && StringUtils.isNotBlank(watermarkImageSize) && checkIsWatermarkSize(watermarkImageSize, sizes[j])) {
							fullPath = IsoneBaseEngine.fileService.getRelatedUrl(jRelFile_wm.optString("fileId"), sizes[j], defaultPath[j]);
						}
						if (fullPath == null) {
							fullPath = IsoneBaseEngine.fileService.getRelatedUrl(jOriFile.optString("fileId"), sizes[j], defaultPath[j]);
						}
						list.add(fullPath);
					}
				}
			}
		} else {
			for (int i = 0; i < allOriFiles.size(); i++) {
				JSONObject jOriFile = allOriFiles.get(i);
				if (jOriFile == null) {
					for (int j = 0; j < sizes.length; j++) {
						List<String> list = result.get(j);
						list.add(defaultPath[j]);
					}
				} else {
					for (int j = 0; j < sizes.length; j++) {
						List<String> list = result.get(j);
						String fullPath = IsoneBaseEngine.fileService.getRelatedUrl(
								jOriFile.optString("fileId"), sizes[j], defaultPath[j]);
						list.add(fullPath);
					}
				}
			}
		}
		return result;
	}

	private static boolean checkIsWatermarkSize(String watermarkImageSize, String size) throws Exception {
		// Splits on commas with no trimming and compares with exact equals: "200,400" matches
		// "400", but "200, 400" does not, because that element is " 400"; a null size throws.
		String[] wmSizes = watermarkImageSize.split(",");
		for (int i = 0; i < wmSizes.length; i++) {
			String value = wmSizes[i];
			if (size.equals(value)) {
				return true;
			}
		}
		return false;
	}
}
