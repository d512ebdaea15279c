/*
 * Wraps the JD image-space API so that callers can manage picture categories and pictures and read
 * space usage, with each answer converted into an org.json object. Every method follows one
 * sequence: get a client from JdUtils.jdclient(), fill an SDK request, execute it, then copy the
 * response into a new JSONObject. A return code of "1" yields "code", "desc" and any
 * method-specific fields. Any other code yields "code" and an "error" built from the response
 * description. An exception is caught and reported as code "-111", so callers must inspect "code"
 * instead of relying on exceptions.
 */
package net.taltevan.thirdinterface.jingdong.impl;

import com.jd.open.api.sdk.JdClient;
import com.jd.open.api.sdk.request.imgzone.ImgzoneCategoryAddRequest;
import com.jd.open.api.sdk.request.imgzone.ImgzoneCategoryQueryRequest;
import com.jd.open.api.sdk.request.imgzone.ImgzoneCategoryUpdateRequest;
import com.jd.open.api.sdk.request.imgzone.ImgzonePictureDeleteRequest;
import com.jd.open.api.sdk.request.imgzone.ImgzonePictureIsreferencedRequest;
import com.jd.open.api.sdk.request.imgzone.ImgzonePictureQueryRequest;
import com.jd.open.api.sdk.request.imgzone.ImgzonePictureReplaceRequest;
import com.jd.open.api.sdk.request.imgzone.ImgzonePictureUpdateRequest;
import com.jd.open.api.sdk.request.imgzone.ImgzonePictureUploadRequest;
import com.jd.open.api.sdk.request.imgzone.ImgzoneUserinfoQueryRequest;
import com.jd.open.api.sdk.response.imgzone.ImgzoneCategory;
import com.jd.open.api.sdk.response.imgzone.ImgzoneCategoryAddResponse;
import com.jd.open.api.sdk.response.imgzone.ImgzoneCategoryQueryResponse;
import com.jd.open.api.sdk.response.imgzone.ImgzoneCategoryUpdateResponse;
import com.jd.open.api.sdk.response.imgzone.ImgzoneImgInfo;
import com.jd.open.api.sdk.response.imgzone.ImgzonePictureDeleteResponse;
import com.jd.open.api.sdk.response.imgzone.ImgzonePictureIsreferencedResponse;
import com.jd.open.api.sdk.response.imgzone.ImgzonePictureQueryResponse;
import com.jd.open.api.sdk.response.imgzone.ImgzonePictureReplaceResponse;
import com.jd.open.api.sdk.response.imgzone.ImgzonePictureUpdateResponse;
import com.jd.open.api.sdk.response.imgzone.ImgzonePictureUploadResponse;
import com.jd.open.api.sdk.response.imgzone.ImgzoneUserinfoQueryResponse;
import com.jd.open.api.sdk.response.imgzone.ImgzoneZoneInfo;

import java.util.Date;
import java.util.List;

import net.taltevan.thirdinterface.jingdong.IJdImgzoneService;
import net.taltevan.thirdinterface.jingdong.util.JdUtils;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no fields; each method builds its own client, request and result object, so calls do not
 * share state.
 */
public class JdImgzoneService implements IJdImgzoneService{

	/**
	 * 添加店铺图片空间的图片分类信息
	 * 
	 * @param cate_name 分类名
	 * @param parent_cate_id 父分类id
	 * @return json
	 * @return int cate_id 分类id
	 * @return string desc 描述信息
	 * @throws Exception
	 */	
	@Override
	public JSONObject addImgzoneCategory(String cate_name, int parent_cate_id) throws Exception{
		
		// The result is created before the try so that both the success path and the catch block
		// fill the same object.
		JSONObject jResult = new JSONObject();
		try {
			// 初始化JdClient类,该类主要负责和云平台接口交互
			JdClient client = JdUtils.jdclient();
			
			ImgzoneCategoryAddRequest request=new ImgzoneCategoryAddRequest();
			request.setCateName(cate_name);
			request.setParentCateId(parent_cate_id);
	
			ImgzoneCategoryAddResponse response = client.execute(request);
			
			// Concatenating with "" turns the return code into a string for the comparison with
			// the literal "1", the only value treated as success by these methods.
			String code = response.getReturnCode() + "";
			if("1".equals(code)){
				
				jResult.put("code", code);
				
				// org.json removes a key whose value is put as null, so a missing cate_id or desc
				// leaves that key out of the result instead of storing null.
				jResult.put("cate_id", response.getCateId()); 

				jResult.put("desc", response.getDesc()); 
				
			}else{			
				
				jResult.put("code", code);			

				// On failure the platform description is stored under "error" rather than "desc",
				// so callers read a different key for each outcome.
				jResult.put("error", response.getDesc()); 
			}
			
		} catch (Exception e) {
			
			// Exceptions from building the client or executing the request end here, so despite
			// the throws clause the caller gets code "-111" and the exception message instead of
			// an exception.
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage()); 

			e.printStackTrace();
		}
		
		return jResult;
		
	}

	/**
	 * 上传图片到店铺图片空间的某个分类下
	 * 
	 * @param image_data 图片数据
	 * @param picture_cate_id 图片分类id
	 * @param picture_name 图片名称，为空时不设置
	 *            
	 * @return json	      
	 * @return string picture_id 图片ID
	 * @return string picture_url 图片地址
	 * @return string desc 描述信息
	 * @throws Exception
	 */	
	@Override
	public JSONObject uploadImgzonePicture(String image_data, int picture_cate_id, String picture_name) throws Exception{
		
		JSONObject jResult = new JSONObject();
		try {
			// 初始化JdClient类,该类主要负责和云平台接口交互
			JdClient client = JdUtils.jdclient();
			
			ImgzonePictureUploadRequest request=new ImgzonePictureUploadRequest();
			
			// JdUtils.getImageUrl turns the image_data string into the byte array the upload
			// request takes; if it throws, nothing is sent and the result carries code "-111".
			byte[] imageUrl = JdUtils.getImageUrl(image_data);
			request.setImageData(imageUrl);
			
			request.setPictureCateId(picture_cate_id);
			// A null or blank name is not set on the request; the picture is uploaded with only
			// data and category.
			if(StringUtils.isNotBlank(picture_name)){
				request.setPictureName(picture_name);
			}
			
			ImgzonePictureUploadResponse response = client.execute(request);
			
			String code = response.getReturnCode() + "";
			if("1".equals(code)){
				
				jResult.put("code", code);
				
				// picture_id and picture_url are what later calls such as update, replace, delete
				// and the reference check take as input, so callers normally keep them.
				jResult.put("picture_id", response.getPictureId()); 
				jResult.put("picture_url", response.getPictureUrl()); 

				jResult.put("desc", response.getDesc()); 
				
			}else{			
				
				jResult.put("code", code);		
				jResult.put("error", response.getDesc());
			}
			
		} catch (Exception e) {
			
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());

			e.printStackTrace();
		}
		
		return jResult;
		
	}

	/**
	 * 删除店铺图片空间图片
	 * 
	 * @param picture_ids 图片id
	 *            
	 * @return json	      
	 * @return int success_num 删除成功总数
	 * @return string illegal 不合法id
	 * @return string referenced 图片已被引用id
	 * @return string desc 描述信息
	 * @throws Exception
	 */	
	@Override
	public JSONObject deleteImgzonePicture(String picture_ids) throws Exception{
		
		JSONObject jResult = new JSONObject();
		try {
			// 初始化JdClient类,该类主要负责和云平台接口交互
			JdClient client = JdUtils.jdclient();
			
			ImgzonePictureDeleteRequest request=new ImgzonePictureDeleteRequest();
			// picture_ids is passed through as one string with no splitting or validation, so its
			// format is whatever the platform accepts.
			request.setPictureIds(picture_ids);
	
			ImgzonePictureDeleteResponse response = client.execute(request);
			
			String code = response.getReturnCode() + "";
			if("1".equals(code)){
				
				jResult.put("code", code);
				
				// A success code does not by itself mean every id was deleted; callers should also
				// read illegal and referenced next to success_num.
				jResult.put("success_num", response.getSuccessNum()); 
				jResult.put("illegal", response.getIllegal()); 
				jResult.put("referenced", response.getReferenced()); 

				jResult.put("desc", response.getDesc());
				
			}else{			
				
				jResult.put("code", code);			
				jResult.put("error", response.getDesc()); 
			}
			
		} catch (Exception e) {
			
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());  

			e.printStackTrace();
		}
		
		return jResult;
		
	}

	/**
	 * 修改图片空间图片分类   
	 * 
	 * @param   cate_id cate_name parent_cate_id int string int  
	 *            
	 * @return json	      
	 * @return string desc 描述信息
	 * @throws Exception
	 */	
	@Override
	public JSONObject updateImgzoneCategory(int cate_id, String cate_name, int parent_cate_id) throws Exception{
		
		JSONObject jResult = new JSONObject();
		try {
			// 初始化JdClient类,该类主要负责和云平台接口交互
			JdClient client = JdUtils.jdclient();
			
			ImgzoneCategoryUpdateRequest request=new ImgzoneCategoryUpdateRequest();
			// cate_id is always set because it selects the category; the name and the parent are
			// sent only when supplied.
			request.setCateId(cate_id);
			
			if(StringUtils.isNotBlank(cate_name)){
				request.setCateName(cate_name);
			}			
			// A parent id of 0 or below is treated as "not given", so this method can never send 0
			// or a negative parent id.
			if(parent_cate_id > 0){
				request.setParentCateId(parent_cate_id);
			}
	
			ImgzoneCategoryUpdateResponse response = client.execute(request);
			
			String code = response.getReturnCode() + "";
			if("1".equals(code)){
				
				jResult.put("code", code);
	
				jResult.put("desc", response.getDesc());
				
			}else{			
				
				jResult.put("code", code);			
				jResult.put("error", response.getDesc()); 
			}
			
		} catch (Exception e) {
			
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());  

			e.printStackTrace();
		}
		
		return jResult;
		
	}

	/**
	 * 查询店铺图片空间图片
	 * 
	 * @param  picture_id  picture_cate_id	picture_name start_date end_Date page_num page_size   
	 *            
	 * @return json	      
	 * @return long total_num 总条数
	 * @return string picture_id 图片id
	 * @return int picture_cate_id 所在分类id
	 * @return string picture_url 图片地址
	 * @return string picture_name 图片名称
	 * @return string picture_type 图片类型
	 * @return int referenced 被引用情况
	 * @return long picture_size 图片大小
	 * @return int picture_width 图片宽度
	 * @return int picture_height 图片高度
	 * @return datetime created 创建时间
	 * @return datetime modified 修改时间
	 * @throws Exception
	 */	
	@Override
	public JSONObject queryImgzonePicture(String picture_id, int picture_cate_id, String picture_name, 
			Date start_date, Date end_Date, int page_num, int page_size) throws Exception{
		
		JSONObject jResult = new JSONObject();
		try {
			// 初始化JdClient类,该类主要负责和云平台接口交互
			JdClient client = JdUtils.jdclient();
			
			ImgzonePictureQueryRequest request=new ImgzonePictureQueryRequest();
			
			// Each filter is sent only when it carries a value: blank strings, null dates and
			// numbers of 0 or below are left off the request. For example, picture_cate_id 0,
			// page_num 0 and page_size 20 send only the page size.
			if(StringUtils.isNotBlank(picture_id)){
				request.setPictureId(picture_id);
			}
			if(picture_cate_id > 0){
				request.setPictureCateId(picture_cate_id);
			}
			if(StringUtils.isNotBlank(picture_name)){
				request.setPictureName(picture_name);
			}
			if(start_date!=null){
				request.setStartDate(start_date);
			}
			if(end_Date!=null){
				request.setEndDate(end_Date);
			}
			// Paging works the same way, so callers who pass 0 for both page_num and page_size
			// send no paging values at all.
			if(page_num > 0){
				request.setPageNum(page_num);
			}
			if(page_size > 0){
				request.setPageSize(page_size);
			}
	
			ImgzonePictureQueryResponse response = client.execute(request);
			
			// The picture list is built only when the code is "1"; on any other code the result
			// has no imgList.
			String code = response.getReturnCode() + "";
			if("1".equals(code)){
				
				jResult.put("code", code);
	
				jResult.put("desc", response.getDesc());
				
				// total_num is copied as returned, next to the page of pictures assembled below.
				jResult.put("total_num", response.getTotalNum());
				
				JSONArray jsonArray = new JSONArray();
				List<ImgzoneImgInfo> list = response.getImgList();
				// Each non-null ImgzoneImgInfo becomes one JSON object with eleven fields, in the
				// order of the SDK list; null entries are dropped, so the array can hold fewer
				// items than the SDK list.
				for (ImgzoneImgInfo imgzoneImgInfo:list) {
					
					if (imgzoneImgInfo == null){
						continue;
					}
					
					// A new object is made for each picture, so the array entries are independent
					// of one another.
					JSONObject json = new JSONObject();
					
					json.put("picture_id", imgzoneImgInfo.getPictureId());
					json.put("picture_cate_id", imgzoneImgInfo.getPictureCateId());
					json.put("picture_url", imgzoneImgInfo.getPictureUrl());
					json.put("picture_name", imgzoneImgInfo.getPictureName());
					json.put("picture_type", imgzoneImgInfo.getPictureType());
					json.put("referenced", imgzoneImgInfo.getReferenced());
					json.put("picture_size", imgzoneImgInfo.getPictureSize());
					json.put("picture_width", imgzoneImgInfo.getPictureWidth());
					json.put("picture_height", imgzoneImgInfo.getPictureHeight());
					json.put("created", imgzoneImgInfo.getCreated());
					json.put("modified", imgzoneImgInfo.getModified());
					
					jsonArray.put(json);
				}				
				// imgList is put even when it is empty, so a result with code "1" always has this
				// key.
				jResult.put("imgList", jsonArray); 			
				
			}else{			

				jResult.put("code", code);			
				jResult.put("error", response.getDesc());  
			}
			
		} catch (Exception e) {
			
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());  

			e.printStackTrace();
		}
		
		return jResult;
		
	}	

	/**
	 * 查询店铺图片空间图片分类   
	 * 
	 * @param   cate_id cate_name parent_cate_id int string int  
	 *            
	 * @return json	      
	 * @return string desc 描述信息
	 * @return int cate_id 图片分类id
	 * @return string cate_name 图片分类名称
	 * @return int cate_level 分类级别
	 * @return int parent_cate_id 父分类id
	 * @return int cate_order 分类顺序
	 * @return datetime created 创建时间
	 * @return datetime modified 修改时间
	 * @throws Exception
	 */	
	@Override
	public JSONObject queryImgzoneCategory(int cate_id, String cate_name, int parent_cate_id) throws Exception{
		
		JSONObject jResult = new JSONObject();
		try {
			// 初始化JdClient类,该类主要负责和云平台接口交互
			JdClient client = JdUtils.jdclient();
			
			ImgzoneCategoryQueryRequest request=new ImgzoneCategoryQueryRequest();
			
			// The same optional-filter rule as the picture query applies: ids are sent only above
			// 0 and the name only when not blank, so calling with (0, null, 0) sends a request
			// with no filters set.
			if(cate_id > 0){
				request.setCateId(cate_id);
			}			
			if(StringUtils.isNotBlank(cate_name)){
				request.setCateName(cate_name);
			}
			if(parent_cate_id > 0){
				request.setParentCateId(parent_cate_id);
			}
	
			ImgzoneCategoryQueryResponse response = client.execute(request);
			
			String code = response.getReturnCode() + "";
			if("1".equals(code)){
				
				jResult.put("code", code);
	
				jResult.put("desc", response.getDesc());
				
				JSONArray jsonArray = new JSONArray();
				List<ImgzoneCategory> list = response.getCateList();
				// Categories are copied one object each, in list order and skipping nulls, into
				// cateList.
				for (ImgzoneCategory imgzoneCategory:list) {
					
					if (imgzoneCategory == null){
						continue;
					}
					
					JSONObject json = new JSONObject();
					
					json.put("cate_id", imgzoneCategory.getCateId());
					json.put("cate_name", imgzoneCategory.getCateName());
					json.put("cate_level", imgzoneCategory.getCateLevel());
					json.put("parent_cate_id", imgzoneCategory.getParentCateId());
					json.put("cate_order", imgzoneCategory.getCateOrder());
					json.put("created", imgzoneCategory.getCreated());
					json.put("modified", imgzoneCategory.getModified());
					
					jsonArray.put(json);
				}				
				// cateList is always present on success, even when no category matched.
				jResult.put("cateList", jsonArray); 			
				
			}else{			

				jResult.put("code", code);			
				jResult.put("error", response.getDesc()); 
			}
			
		} catch (Exception e) {
			
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage()); 

			e.printStackTrace();
		}
		
		return jResult;
		
	}	
	
	/**
	 * 修改店铺图片空间图片
	 * 
	 * @param  picture_id  picture_name	picture_cate_id   
	 *            
	 * @return json	      
	 * @return string desc 描述信息
	 * @throws Exception
	 */	
	@Override
	public JSONObject updateImgzonePicture(String picture_id, String picture_name, int picture_cate_id) throws Exception{
		
		JSONObject jResult = new JSONObject();
		try {
			// 初始化JdClient类,该类主要负责和云平台接口交互
			JdClient client = JdUtils.jdclient();
			
			ImgzonePictureUpdateRequest request=new ImgzonePictureUpdateRequest();
			// picture_id is always set because it names the picture; the name and the category are
			// sent only when supplied.
			request.setPictureId(picture_id);
			
			if(StringUtils.isNotBlank(picture_name)){
				request.setPictureName(picture_name);
			}
			// A category id of 0 or below is not sent, so the request then carries no category to
			// move the picture to.
			if(picture_cate_id > 0){
				request.setPictureCateId(picture_cate_id);
			}
	
			ImgzonePictureUpdateResponse response = client.execute(request);
			
			String code = response.getReturnCode() + "";
			if("1".equals(code)){
				
				jResult.put("code", code);
	
				jResult.put("desc", response.getDesc());
				
			}else{			
				
				jResult.put("code", code);			
				jResult.put("error", response.getDesc());
			}
			
		} catch (Exception e) {
			
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());  

			e.printStackTrace();
		}
		
		return jResult;
		
	}
	
	/**
	 * 替换店铺图片空间图片
	 * 
	 * @param  picture_id image_data  
	 *            
	 * @return json	      
	 * @return string desc 描述信息
	 * @throws Exception
	 */	
	@Override
	public JSONObject replaceImgzonePicture(String picture_id, String image_data) throws Exception{
		
		JSONObject jResult = new JSONObject();
		try {
			// 初始化JdClient类,该类主要负责和云平台接口交互
			JdClient client = JdUtils.jdclient();
			
			ImgzonePictureReplaceRequest request=new ImgzonePictureReplaceRequest();
			// The target picture is selected by id; the new content replaces its data under the
			// same id rather than creating a new picture.
			request.setPictureId(picture_id);
			
			// The replacement bytes come from the same JdUtils.getImageUrl conversion used by
			// upload, so both methods expect image_data in the same form.
			byte[] imageUrl = JdUtils.getImageUrl(image_data);
			request.setImageData(imageUrl);
	
			ImgzonePictureReplaceResponse response = client.execute(request);
			
			String code = response.getReturnCode() + "";
			if("1".equals(code)){
				
				jResult.put("code", code);
	
				// A successful replace returns only code and desc; no new URL is copied into the
				// result.
				jResult.put("desc", response.getDesc());
				
			}else{			
				
				jResult.put("code", code);			
				jResult.put("error", response.getDesc());
			}
			
		} catch (Exception e) {
			
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());  

			e.printStackTrace();
		}
		
		return jResult;
		
	}
	
	/**
	 * 查询店铺图片空间使用情况  
	 * 
	 *           
	 * @return json	      
	 * @return string desc 描述信息
	 * @return json imgzoneZoneInfo 图片空间信息
	 * @return string name 空间名称
	 * @return long used_size 已用空间
	 * @return long total_size 总空间
	 * @return datetime created 创建时间
	 * @throws Exception
	 */	
	@Override
	public JSONObject queryImgzoneUserinfo() throws Exception{
		
		JSONObject jResult = new JSONObject();
		try {
			// 初始化JdClient类,该类主要负责和云平台接口交互
			JdClient client = JdUtils.jdclient();
			
			// The request has no fields to set; only the client decides which account's space is
			// read.
			ImgzoneUserinfoQueryRequest request=new ImgzoneUserinfoQueryRequest();
	
			ImgzoneUserinfoQueryResponse response = client.execute(request);
			
			String code = response.getReturnCode() + "";
			if("1".equals(code)){
				
				jResult.put("code", code);
				
				jResult.put("desc", response.getDesc());
			
				JSONArray jsonArray = new JSONArray();
				ImgzoneZoneInfo imgzoneZoneInfo = response.getUserInfo();
				
				// The usage details are put as a nested imgzoneZoneInfo object only when the
				// response contains them; otherwise a successful result holds just code and desc.
				if (imgzoneZoneInfo != null){
					JSONObject json = new JSONObject();
					
					json.put("name", imgzoneZoneInfo.getName());
					json.put("used_size", imgzoneZoneInfo.getUsedSize());
					json.put("total_size", imgzoneZoneInfo.getTotalSize());
					json.put("created", imgzoneZoneInfo.getCreated());
					
					// The nested object holds name, used_size, total_size and created exactly as
					// the SDK returns them, with no unit conversion.
					jResult.put("imgzoneZoneInfo", 
							json);
				}

				
			}else{			
				
				jResult.put("code", code);			
				jResult.put("error", response.getDesc()); 
			}
			
		} catch (Exception e) {
			
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());  

			e.printStackTrace();
		}
		
		return jResult;
		
	}
	
	/**
	 * 查询店铺图片空间图片是否被引用
	 * 
	 * @param  picture_id      
	 *            
	 * @return json	      
	 * @return string desc 描述信息
	 * @return boolean is_referenced 是否被引用
	 * @throws Exception
	 */	
	@Override
	public JSONObject isreferencedImgzonePicture(String picture_id) throws Exception{
		
		JSONObject jResult = new JSONObject();
		try {
			// 初始化JdClient类,该类主要负责和云平台接口交互
			JdClient client = JdUtils.jdclient();
			
			ImgzonePictureIsreferencedRequest request=new ImgzonePictureIsreferencedRequest();
			// picture_id is set without a blank check, unlike the optional fields in the query and
			// update methods.
			request.setPictureId(picture_id);
	
			ImgzonePictureIsreferencedResponse response = client.execute(request);
			
			String code = response.getReturnCode() + "";
			if("1".equals(code)){
				
				jResult.put("code", code);
	
				jResult.put("desc", response.getDesc());
				// is_referenced is copied as returned; if it is null, org.json leaves the key out
				// rather than storing false.
				jResult.put("is_referenced", response.getIsReferenced());
				
			}else{			
				
				jResult.put("code", code);			
				jResult.put("error", response.getDesc());
			}
			
		} catch (Exception e) {
			
			// As in every method here, the exception text is appended to the prefix and the stack
			// trace is printed, while the caller sees only the JSON result.
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());  

			e.printStackTrace();
		}
		
		return jResult;
		
	}
}
