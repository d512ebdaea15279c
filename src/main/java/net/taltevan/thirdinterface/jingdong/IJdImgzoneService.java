package net.taltevan.thirdinterface.jingdong;

import java.util.Date;

import org.json.JSONObject;

/**
 * pop商家图片空间服务接口<br>
 * 相关接口,如无特殊说明为必传参数,测试时可能只列出必传参数
 * 
 * 
 */
public interface IJdImgzoneService {

    /**
     * 添加图片空间分类
     * 
     * @param name
     *            分类名称
     * @param pictureCategoryId
     *            上级分类
     * @return 添加结果集合 pictureCategoryId 创建的分类ID
     * @throws Exception
     */
    public JSONObject addImgzoneCategory(String name, int pictureCategoryId) throws Exception;

    /**
     * 图片空间图片上传
     * 
     * @param cateId
     *            分类id
     * @param pictureType
     *            1:PICTUER（用于引用的图片） 2:AD（psd源文件）
     * @param file
     *            图片内容
     * @return 返回图片地址
     * @throws Exception
     */
    public JSONObject uploadImgzonePicture(String cateId, int pictureType, String file) throws Exception;

    /**
     * 删除图片
     * 
     * @param pictureId
     *            图片id
     * @return
     * @throws Exception
     */
    public JSONObject deleteImgzonePicture(String pictureId) throws Exception;

    /**
     * 修改图片空间分类
     * 
     * @param cateId
     *            分类id
     * @param name
     *            分类名称
     * @param pictureCategoryId
     *            上级分类
     * @return 修改结果
     * @throws Exception
     */
    public JSONObject updateImgzoneCategory(int cateId, String name, int pictureCategoryId) throws Exception;

    /**
     * 查询图片
     * 
     * @param cateId
     *            分类id
     * @param pictureId
     *            图片id
     * @param name
     *            图片名称
     * @param startDate
     *            上传时间 从
     * @param endDate
     *            上传时间 至
     * @param page
     *            页码
     * @param pageSize
     *            每页条数
     * @return 返回图片地址
     * @throws Exception
     */
    public JSONObject queryImgzonePicture(String cateId, int pictureId, String name, Date startDate, Date endDate, int page, int pageSize) throws Exception;

    /**
     * 图片空间图片查询
     * 
     * @param cateId
     *            分类id
     * @param name
     *            分类名字
     * @param page
     *            页码
     * @return 返回图片列表
     * @throws Exception
     */
    public JSONObject queryImgzoneCategory(int cateId, String name, int page) throws Exception;

    /**
     * 修改图片
     * 
     * @param pictureId
     *            图片id
     * @param name
     *            图片名称
     * @param moveToCategoryId
     *            移动的分类 id
     * @return
     * @throws Exception
     */
    public JSONObject updateImgzonePicture(String pictureId, String name, int moveToCategoryId) throws Exception;

    /**
     * 替换图片
     * 
     * @param pictureId
     *            图片id
     * @param newYnOsspicture
     *            图片内容
     * @return
     * @throws Exception
     */
    public JSONObject replaceImgzonePicture(String pictureId, String newYnOsspicture) throws Exception;

    /**
     * 查询用户信息
     * 
     * @return 返回包含用户信息的集合
     * @throws Exception
     */
    public JSONObject queryImgzoneUserinfo() throws Exception;

    /**
     * 查看图片是否被引用
     * 
     * @param pictureId
     * @return
     * @throws Exception
     */
    public JSONObject isreferencedImgzonePicture(String pictureId) throws Exception;
}
