/*
 * Stores movie records as JSON text in the pigeon object store and keeps them in sorted lists
 * whose keys combine a position with the creation time. Creation, update, state changes, scoring
 * and deletion each rewrite the whole stored JSON and then queue the id for search indexing. Each
 * movie's key in each list is also recorded through ObjectPosUtil, so later moves and deletes can
 * rebuild the exact list entry. Per-movie side lists map a movie to columns, arrangements and
 * merchants, and per-merchant JSON maps hold link, type and info data. Position changes take a
 * lock on the movie id.
 */
package net.taltevan.isone.modules.movie.impl;

import java.util.Date;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.lucene.task.MovieIndexingTask;
import net.taltevan.isone.modules.IsoneMovieEngine;
import net.taltevan.isone.modules.common.ObjectPosUtil;
import net.taltevan.isone.modules.movie.IMovieService;
import net.taltevan.isone.modules.movie.tools.MovieUtil;
import net.taltevan.isone.modules.movie.tools.MovieValueUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.resourcelock.IResourceLock;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NormalMovieService implements IMovieService {

	/**
	 * Source of the object store, list factory, lock and id generator used by every method; it
	 * must be set before any call.
	 */
	IPigeonEngine pigeon;
    //ffmpeg全路径

    String ffmpegPath;

    String uploadPath;

    String tempImagePath;
    @Override
    public String getFfmpegPath() {
        return ffmpegPath;
    }


    public void setFfmpegPath(String ffmpegPath) {
        this.ffmpegPath = ffmpegPath;
    }


    @Override
    public String getUploadPath() {
        return uploadPath;
    }


    public void setUploadPath(String uploadPath) {
        this.uploadPath = uploadPath;
    }


    @Override
    public String getTempImagePath() {
        return tempImagePath;
    }


    public void setTempImagePath(String tempImagePath) {
        this.tempImagePath = tempImagePath;
    }


    /**
     * Plain accessors; these three path settings are only stored and returned in this class.
     */
    public IPigeonEngine getPigeon() {
		return pigeon;
	}


	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}


	/**
	 * Fetches the lock from pigeon on each call instead of caching it, so it follows whatever
	 * engine is currently set.
	 */
	public IResourceLock getLocker() {
		return pigeon.getLock();
	}


	@Override
	public String addMovie(JSONObject jMovie, String merchantId, String columnId, String userId) throws Exception {
		//生成ID
		String id = getNewId();
		//添加id到jMovie
		jMovie.put("id", id);
		
		//验证名字
		String name_cn = MovieValueUtil.getName_cn(jMovie);
		if(StringUtils.isBlank(name_cn)){
			throw new Exception("必要的电影中文名称不能为空");
		}
		
		//给对象加值
		long currentTime=System.currentTimeMillis();
		jMovie.put("createUserId", userId);
		jMovie.put("createTime", String.valueOf(currentTime));
		jMovie.put("lastModifyUserId", userId);
		jMovie.put("lastModifyTime", String.valueOf(currentTime));
		
		// A new movie starts with publishState "1" and certifyState "0"; updatePublishState and
		// updateCertifyState later overwrite these logs.
		JSONObject publishLog = new JSONObject();
		publishLog.put("publishState", "1");
		publishLog.put("lastModifyPublishStateUserId", userId);
		publishLog.put("lastModifyPublishStateTime", String.valueOf(System.currentTimeMillis()));
		
		JSONObject certifyLog = new JSONObject();
		certifyLog.put("certifyState", "0");
		certifyLog.put("lastCertifyUserId", userId);
		certifyLog.put("lastCertifyTime", String.valueOf(System.currentTimeMillis()));
		
		jMovie.put("publishLog", publishLog);
		jMovie.put("certifyLog", certifyLog);
		//保存
		pigeon.getFlexObjectFactory().saveContent(id, jMovie.toString());

		//添加name_cn到code转换map中
		IsoneMovieEngine.code2MovieService.saveNameCn2MovieId(id, name_cn);
		
		//加入head_merchant
		add2ListByPos(id, getPos(id, "col_Movie_002", "head_merchant"), "col_Movie_002", "head_merchant");
		//加到此商家下的总表
		add2ListByPos(id, getPos(id, "col_m_Movie_012", merchantId), "col_m_Movie_012", merchantId);
		//加入head_merchant的另一个电影列表
		add2ListByPos(id, getPos(id, "col_Movie_018", "head_merchant"), "col_Movie_018", "head_merchant");

		//加到索引队列中
		this.addIndexingQue(id);

		return id;
	}

    @Override
    public void deleteMovie(String id, String merchantId, String columnId, String userId) throws Exception {
        // Reads with the delete check off, so an already deleted movie is still taken out of the
        // lists and re-marked.
        JSONObject jMovie = getMovie(id, false);
        if (jMovie == null) {
            return;
        }

        //从各列表删除
        deleteFromList(id, "col_Movie_002", "head_merchant");
        deleteFromList(id, "col_m_Movie_012", merchantId);
        deleteFromList(id, "col_Movie_018", "head_merchant");
        // Lists 019 and 020 are cleared here as well, so a movie placed in them elsewhere is
        // removed on delete; entries with no recorded key are skipped inside deleteFromList.
        deleteFromList(id, "col_Movie_019", "head_merchant");
        deleteFromList(id, "col_Movie_020", "head_merchant");
        deleteAllCustomColumnList(id, merchantId);

        //修改删除状态
        this.updateDeleteState(jMovie, true, userId);

        //删除code到id的映射关系
        String name_cn = MovieValueUtil.getName_cn(jMovie);
        if (StringUtils.isNotBlank(name_cn)) {
            IsoneMovieEngine.code2MovieService.resetNameCn2MovieId(id, name_cn);
        }

        //加入到索引队列
        this.addIndexingQue(id);
    }

	/**
	 * Replaces any existing deleteLog and saves the full record; it does not queue indexing
	 * itself, so callers such as deleteMovie do that.
	 */
	public void updateDeleteState(JSONObject jMovie, boolean isDeleted, String userId) throws Exception {
		if (jMovie == null) return;

		String id = jMovie.optString("id");

		JSONObject jDeleteLog = new JSONObject();
		jDeleteLog.put("isDeleted", isDeleted);
		jDeleteLog.put("deleteUserId", userId);
		jDeleteLog.put("deleteTime", String.valueOf(System.currentTimeMillis()));

		jMovie.put("deleteLog", jDeleteLog);

		pigeon.getFlexObjectFactory().saveContent(id, jMovie.toString());		
	}

    private void deleteAllCustomColumnList(String objId, String merchantId) {
        try {

            // Entries in the movie's column side list hold a column id as objid, as written by
            // add2MultiColumnList, so each is passed as the columnId of the list to leave. Any
            // failure stops the loop silently.
            ISortList isList = getMultiColumnList(objId);
            long size = isList.getSize();
            if (size > 0) {
                List<SortListObject> list = isList.getRange(0, -1);
                for (SortListObject sobj : list) {
                    deleteFromList(objId, sobj.getObjid(), merchantId);
                }
            }
        } catch (Exception e) {
        }
    }


	@Override
	public void updateMovie(JSONObject jMovie, String userId) throws Exception {
		if (jMovie == null) return;

		// Overwrites the whole stored record with the given JSON; list positions are untouched, so
		// a changed createTime does not move existing list entries.
		String id = jMovie.optString("id");

		long currentTime = System.currentTimeMillis();
		jMovie.put("lastModifyUserId", userId);
		jMovie.put("lastModifyTime", String.valueOf(currentTime));

		pigeon.getFlexObjectFactory().saveContent(id, jMovie.toString());

		//加到索引队列
		this.addIndexingQue(id);
	}
	/**
	 * 取得merchantId_columnId_movies的list名称
	 * @param columnId
	 * @param merchantId
	 * @return
	 * @throws Exception
	 */
	public String getListName(String columnId, String merchantId) throws Exception
	{
		// Example: columnId "col_Movie_002" and merchantId "m1" give "m1_col_Movie_002_movies".
		// Note the argument order differs from getList(merchantId, columnId).
		return merchantId+"_"+columnId+"_movies";
	}

	@Override
	public void add2List(String objId, String columnId, String merchantId) {
		try{
			// The position comes from the movie's stored position for this list. Errors are
			// printed and swallowed; addMovie lists through add2ListByPos so its failures propagate.
			int pos = this.getPos(objId, columnId, merchantId);
			this.add2ListByPos(objId, pos, columnId, merchantId);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
    @Override
    public void deleteFromList(String objId, String columnId, String merchantId) throws Exception{
        try {
            // List entries are matched by key and objid together, so the recorded key is needed;
            // with no recorded key the movie is treated as not in the list.
            String listKey = ObjectPosUtil.getObjectKey(objId, columnId, merchantId);
            if (StringUtils.isBlank(listKey))return;

            SortListObject sobj = new SortListObject();
            sobj.setObjid(objId);
            sobj.setKey(listKey);
            ISortList list = this.getList(merchantId, columnId);
            list.delete(sobj);

            //清除对象的Key
            ObjectPosUtil.updatePos(objId, columnId, merchantId, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * 根据merchantId和columnId取得列表
	 * @param merchantId
	 * @param columnId
	 * @return
	 * @throws Exception
	 */
	@Override
	public ISortList getList(String merchantId, String columnId) throws Exception{
		String listName = this.getListName(columnId, merchantId);
		// The true flag is passed for every list read here, while clearMultiArrangeList passes
		// false and checks for null.
		return pigeon.getListFactory().getList(listName, true);
	}
	
	private String getPosKey(int pos, long dateTime) throws Exception{
		// Same layout as getPosKeyRevertTime but with the time part in plain order.
		return CommonTools.getComparableString(pos, 5)+"_"+CommonTools.getComparableString(dateTime/1000, 11);
	}
	/**
	 * 最后发布的靠前面
	 * @param pos
	 * @param dateTime
	 * @return
	 * @throws Exception
	 */
	private String getPosKeyRevertTime(int pos, long dateTime) throws Exception{
        // Position comes first in the key, so entries sort by position and only then by time.
        // createTime is in milliseconds and is cut to seconds, e.g. 12345678 ms gives 12345.
        String key = CommonTools.getComparableString(pos, 5) + "_" + CommonTools.getRevertComparableString(dateTime / 1000, 11);
        return key;
    }

	@Override
	public int getPos(String objId, String columnId, String merchantId) throws Exception {
        return ObjectPosUtil.getObjectPos(objId, columnId, merchantId);
	}

	@Override
	public void updatePos(String id, int pos, String columnId, String merchantId) throws Exception {
		// Locking on the movie id keeps concurrent moves of the same movie from reading the same
		// old key and leaving two entries.
		this.getLocker().Lock(id);
		try{
			JSONObject jMovie = this.getMovie(id);
			// A missing or deleted movie returns here; the finally block still releases the lock.
			if(jMovie==null) return;
		
			//生成新的key
			String newKey = getPosKeyRevertTime(pos, jMovie.optLong("createTime"));
			SortListObject newObj = new SortListObject();
			newObj.setKey(newKey);
			newObj.setObjid(id);

			//取出旧的key
			String oldKey = ObjectPosUtil.getObjectKey(id, columnId, merchantId);

			//保存新的key
			ObjectPosUtil.updatePos(id, columnId, merchantId, newKey);

			//取列表
			ISortList list = getList( merchantId, columnId);
			//如果原来排序过，则删除原来排序的key
			if(StringUtils.isNotBlank(oldKey)){
				SortListObject oldObj = new SortListObject();
				oldObj.setKey(oldKey);
				oldObj.setObjid(id);

				list.delete(oldObj);
			}

			//设置新的位置

			list.add(newObj);

			//加到索引内
			this.addIndexingQue(id);
		}finally{
			this.getLocker().Unlock(id);
		}
	}

	public void add2ListByPos(String id, int pos, String columnId, String merchantId) throws Exception{
		this.getLocker().Lock(id);
		try{
			// getMovie hides deleted movies, so a deleted movie is never placed in a list by this
			// method.
			JSONObject jMovie = this.getMovie(id);
			if(jMovie==null) return;
		
			//取出key
			String key = getPosKeyRevertTime(pos, jMovie.optLong("createTime"));
			//设置对象的Key
			ObjectPosUtil.updatePos(id, columnId, merchantId, key);

			//实际加到list中
			ISortList list = this.getList(merchantId, columnId);
			SortListObject sobj = new SortListObject();
			sobj.setKey(key);
			sobj.setObjid(id);
			list.add(sobj);
		}finally{
			this.getLocker().Unlock(id);
		}
	}

	@Override
	public JSONObject getMovie(String id) throws Exception {
		return getMovie(id, true);
	}

    @Override
    public JSONObject getMovie(String id, boolean isCheckDeleteState) throws Exception {
        // Returns null for a blank id, a missing record, or, when isCheckDeleteState is true, a
        // record MovieUtil marks as deleted.
        if (StringUtils.isBlank(id)) return null;
        String content = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(content)) {
            return null;
        }
        JSONObject jMovie = new JSONObject(content);

        if (isCheckDeleteState && MovieUtil.isDelete(jMovie)) return null;

        return jMovie;
    }

	@Override
	public JSONObject getOrderMovie(String id) throws Exception {
		// Returns the stored record whether or not it is marked deleted; unlike getMovie there is
		// no blank-id check before the store lookup.
		String content = pigeon.getFlexObjectFactory().getContent(id);
		if(StringUtils.isBlank(content)) return null;
		return new JSONObject(content);
	}
	
	public String getNewId() throws Exception
	{
		// Ids come from the "Movie" sequence of the id generator with a "mov_" prefix.
		return "mov_"+pigeon.getIdGenerator().getId("Movie");
	}
	
	
	@Override
	public void updatePublishState(String objId, String publishState, String userId) throws Exception{
		JSONObject jMovie = getMovie(objId);
		if(jMovie == null){
			return;
		}
		JSONObject publishLog = jMovie.optJSONObject("publishLog");
		// Keeps any other fields already in publishLog and overwrites only the state, user and
		// time.
		if(publishLog==null){
			publishLog = new JSONObject();
		}
		
		publishLog.put("publishState", publishState);
		publishLog.put("lastModifyPublishStateUserId", userId);
		publishLog.put("lastModifyPublishStateTime", String.valueOf(System.currentTimeMillis()));
		
		jMovie.put("publishLog", publishLog);
		pigeon.getFlexObjectFactory().saveContent(objId, jMovie.toString());			
		
		addIndexingQue(objId);
	}

	@Override
	public void updateCertifyState(String objId, String certifyState, String userId) throws Exception{
		JSONObject jMovie = getMovie(objId);
		if(jMovie == null){
			return;
		}
		JSONObject certifyLog = jMovie.optJSONObject("certifyLog");
		// Same merge rule as updatePublishState: other certifyLog fields are kept.
		if(certifyLog==null){
			certifyLog = new JSONObject();
		}
		
		certifyLog.put("certifyState", certifyState);
		certifyLog.put("lastCertifyUserId", userId);
		certifyLog.put("lastCertifyTime", String.valueOf(System.currentTimeMillis()));
		
		jMovie.put("certifyLog", certifyLog);
		pigeon.getFlexObjectFactory().saveContent(objId, jMovie.toString());			
		
		addIndexingQue(objId);
	}
	@Override
	public ISortList getMultiArrangeList(String objId) throws Exception {
		String listName = getMultiArrangeListName(objId);
		return pigeon.getListFactory().getList(listName, true);
	}
	private void clearMultiArrangeList(String objId) throws Exception{
		String listName = getMultiArrangeListName(objId);
		ISortList list = pigeon.getListFactory().getList(listName, false);
		if(list!=null){
			// Each entry is deleted one by one over the range from 0 to the current size; a null
			// list means there is nothing to clear.
			List<SortListObject> sobjList = list.getRange(0, (int)list.getSize());
			for(SortListObject sobj: sobjList){
				list.delete(sobj);
			}
		}
	}
	
	public String getMultiArrangeListName(String objId) throws Exception{
		return objId+"_movie2Arranges";
	}
	@Override
	public void add2MultiArrangeList(String objId, String arrangeId) {
		try{
			SortListObject sobj = new SortListObject();
			sobj.setObjid(arrangeId);
			// Key and objid are both the arrangement id, so deleteFromMultiArrangeList can rebuild
			// the same entry from the ids alone.
			sobj.setKey(arrangeId);
			
			this.getMultiArrangeList(objId).add(sobj);
		}catch(Exception e){
		}
	}
	@Override
	public void deleteFromMultiArrangeList(String objId, String arrangeId) {
		try{
			SortListObject sobj = new SortListObject();
			sobj.setObjid(arrangeId);
			sobj.setKey(arrangeId);
			
			this.getMultiArrangeList(objId).delete(sobj);			
		}catch(Exception e){
		}
	}
	@Override
	public void add2CustomColumns(String objId, String toColumnId, String oriMerchantId) {
		try{
			// The merchant id is not used; column membership is kept only in the movie's own side
			// list.
			add2MultiColumnList(objId, toColumnId);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	@Override
	public void move2CustomColumns(String objId, String fromColumnId, String toColumnId, String fromMerchantId, String oriMerchantId) {
		try{
			// The delete runs first; since both helpers swallow their own exceptions, the add runs
			// even if the delete fails.
			deleteFromMultiColumnList(objId, fromColumnId);
			add2MultiColumnList(objId, toColumnId);			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	@Override
	public void deleteFromCustomColumns(String objId, String columnId, String oriMerchantId) {
		try{
			deleteFromMultiColumnList(objId, columnId);
		}catch(Exception e){
			e.printStackTrace();
		}		
	}

	
	public String getMultiColumnListName(String objId) throws Exception{
		return objId+"_movie2Columns";
	}
	@Override
	public ISortList getMultiColumnList(String objId) throws Exception {
		String listName = getMultiColumnListName(objId);
		return pigeon.getListFactory().getList(listName, true);
	}

	@Override
	public void deleteFromMultiColumnList(String objId, String columnId) {
		try{
			SortListObject sobj = new SortListObject();
			// Key and objid are both the column id, so the side list sorts by column id and an
			// entry can be rebuilt for deletion from the ids alone.
			sobj.setObjid(columnId);
			sobj.setKey(columnId);
			this.getMultiColumnList(objId).delete(sobj);			
		}catch(Exception e){
		}
	}

	@Override
	public void add2MultiColumnList(String objId, String columnId) {
		try{
			SortListObject sobj = new SortListObject();
			sobj.setObjid(columnId);
			sobj.setKey(columnId);
			
			this.getMultiColumnList(objId).add(sobj);
		}catch(Exception e){
		}
	}
	@Override
	public void addIndexingQue(String objId) throws Exception {
		// Indexing is queued, not run inline, so search results follow the stored record only
		// after the task processes the id.
		MovieIndexingTask.addTaskQueue(objId);
	}

	@Override
	public void addMovieScore(String id, String grade) throws Exception {
		this.getLocker().Lock(id);
		try{
		JSONObject jMovie = getMovie(id);
		if(jMovie==null) return;
		
		JSONObject jCommentLog = jMovie.optJSONObject("commentLog");
		// The grade must parse as a long; a non-numeric grade throws NumberFormatException, and
		// the lock is still released.
		long gradeLong=Long.parseLong(grade);
		if(jCommentLog==null){
			jCommentLog = new JSONObject();
			// The first score is stored as if one earlier rating of 5 already existed: grade 3
			// gives totalScore 8 and totalCount 2.
			jCommentLog.put("totalScore", String.valueOf(gradeLong+5));
			jCommentLog.put("totalCount", "2");
		}else{
			long totalScore = jCommentLog.optLong("totalScore");
			long totalCount = jCommentLog.optLong("totalCount");
			// Later scores add to both totals, e.g. 8 and 2 with grade 4 become 12 and 3.
			totalScore+=gradeLong;
			totalCount+=1;
			
			jCommentLog.put("totalScore", String.valueOf(totalScore));
			jCommentLog.put("totalCount", String.valueOf(totalCount));
		}
		jMovie.put("commentLog", jCommentLog);
		// Saved through updateMovie, so the last modifier is recorded as "u_0" and the movie is
		// queued for indexing.
		updateMovie(jMovie, "u_0");
		}finally{
			this.getLocker().Unlock(id);
		}
		
		return;
	}
	
	/*
	 * 给对象生成视频预览图片
	 * params:
	 * 	obj：对象
	 * 	templateId：对象的模板Id
	 */
	@Override
	public void generateVideoImage(JSONObject obj, String templateId) throws Exception{
		//如果传的obj为空或templateId为空，就直接返回
		if(obj==null || StringUtils.isBlank(templateId)) return;
		
		JSONObject dynaAttrs = obj.optJSONObject("DynaAttrs");
		//如果对象的属性为空，就直接返回
		if(dynaAttrs==null) return;
		
		// Walks every attribute group of the template and every attribute in each group, looking
		// for file-list attributes whose values are present on the object.
		List<JSONObject> groups = IsoneBaseEngine.attrTemplateService.getAttrGroups(templateId);
		//遍历模板下的属性Group
		for(int i=0; i<groups.size(); i++){
			JSONObject group = groups.get(i);
			String groupId = group.getString("id");
			
			List attrs = IsoneBaseEngine.dynaAttrService.getGroupAttrs(groupId);
			//遍历属性Group下的所有属性
			for(int j=0; j<attrs.size(); j++){
				JSONObject attr = (JSONObject)attrs.get(j);
				String attrId = attr.optString("id");
				String type=attr.optString("type");
				//找Type是attrtype_filelist的属性
				if(type.equals("attrtype_filelist")){
					JSONObject attrValues = dynaAttrs.optJSONObject(attrId);
					if(attrValues==null || !type.equals("attrtype_filelist")) continue;
					JSONArray values = attrValues.optJSONArray("value");
					
					for(int k=0; k<values.length(); k++){
						JSONObject value = values.getJSONObject(k);
						if(value == null) continue;
						String id=value.optString("id");
						if(StringUtils.isBlank(id)) continue;
						String fileId=value.optString("fileId");
						// Only fileIds ending in flv or mp4, in any case, get a preview image;
						// e.g. "a/b/clip.MP4" gives suffix "mp4".
						String suffix = fileId.substring(fileId.lastIndexOf(".")+1, fileId.length()).toLowerCase();
						if(suffix.equals("flv") || suffix.equals("mp4")){
							String fileName = value.optString("fileName").toLowerCase();
							fileName = fileName.replace(".flv", "");
							fileName = fileName.replace(".mp4", "");
							// For the same example tempName is "clip", the part between the last
							// slash and the last dot; a fileName "Clip.mp4" becomes the title
							// "clip".
							String tempName = fileId.substring(fileId.lastIndexOf("/")+1, fileId.lastIndexOf("."));

							add2VideoImages(id, fileId, tempName, fileName);
						}
					}
				}
			}
		}
	}
	
	private void add2VideoImages(String videoId, String videoFileId, String tempName, String title) throws Exception{
		// Preview images go into the video column of "head_merchant", whatever merchant owns the
		// movie.
		JSONObject jVideoColumn = IsoneBaseEngine.fileColumnService.getVideoColumn("head_merchant");
		String videoImageColumnId = jVideoColumn.optString("id");
		String createTime = DateUtil.getStringDate(new Date(System.currentTimeMillis()),"yyyy-MM-dd");
		String fileId = MovieUtil.processJPG(videoFileId, tempName);
		// When MovieUtil.processJPG yields no file id, nothing is stored for this video.
		if(fileId == null) return;
		String fullPath = IsoneBaseEngine.fileService.getFullPath(fileId);
		JSONObject fileObject=new JSONObject();
		fileObject.put("createTime",createTime);
		fileObject.put("showImageUrl", fullPath);
		fileObject.put("columnId", videoImageColumnId);
		fileObject.put("fileName",title);
		fileObject.put("fileId",fileId);
		fileObject.put("fullPath",fullPath);
		fileObject.put("tag", "");
		
		// The file record carries the capture day as a yyyy-MM-dd string.
		String imageFileId = IsoneBaseEngine.fileService.addFile(fileObject, videoImageColumnId);
		
		JSONObject newFileObject = new JSONObject();
		newFileObject.put("id", "videoPreview");
		newFileObject.put("fileId", imageFileId);
		newFileObject.put("fileName", title);
		newFileObject.put("parentId", videoId);
		newFileObject.put("fullPath", fullPath);
	}
	
	private String getMovieLinkMapId(String merchantId){
		// Example: merchant "m1" keeps its map under the id "m1_movieLinkMap".
		return merchantId+"_"+"movieLinkMap";
	}
	@Override
	public JSONObject getMovieLinkMap(String merchantId) throws Exception {
		String id = getMovieLinkMapId(merchantId);
		String content = pigeon.getFlexObjectFactory().getContent(id);
		// A missing map gives an empty JSONObject, never null, so callers can add keys and save it
		// back.
		if(StringUtils.isBlank(content)) return new JSONObject();
		return new JSONObject(content);
	}
	@Override
	public void saveMovieLinkMap(String merchantId, JSONObject jMovieLinkMap) throws Exception
    {
		String id = getMovieLinkMapId(merchantId);
		// Replaces the whole stored map; callers merge changes into the object from
		// getMovieLinkMap first.
		pigeon.getFlexObjectFactory().saveContent(id, jMovieLinkMap.toString());
	}
	
	private String getMovieTypeMapId(String merchantId) throws Exception{
		return merchantId+"_"+"movieTypeMap";
	}
	
	@Override
	public JSONObject getMovieTypeMap(String merchantId) throws Exception{
		String id = getMovieTypeMapId(merchantId);
		String content = pigeon.getFlexObjectFactory().getContent(id);
		// Same empty-object rule as getMovieLinkMap, stored under merchantId + "_movieTypeMap".
		if(StringUtils.isBlank(content)) return new JSONObject();
		return new JSONObject(content);
	}
	
	@Override
	public void saveMovieTypeMap(String merchantId, JSONObject jMovieTypeMap) throws Exception {
		String id = getMovieTypeMapId(merchantId);
		pigeon.getFlexObjectFactory().saveContent(id, jMovieTypeMap.toString());
	}

	
	private String getMovieInfoId(String linkId, String merchantId){
		// Example: link "L1" and merchant "m1" give "L1_m1_movieInfo".
		return linkId+"_"+merchantId+"_movieInfo";
	}
	@Override
	public void saveMovieInfo(String linkId, String merchantId, JSONObject jMovieInfo) throws Exception{
		String id= getMovieInfoId( linkId,  merchantId);
		pigeon.getFlexObjectFactory().saveContent(id, jMovieInfo.toString());
	}
	@Override
	public JSONObject getMovieInfo(String linkId, String merchantId) throws Exception {
		String id= getMovieInfoId( linkId,  merchantId);
		String content = pigeon.getFlexObjectFactory().getContent(id);
		if(StringUtils.isBlank(content)) return new JSONObject();
		return new JSONObject(content);
	}
	@Override
	public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception{
		// Results follow the order of sortList. With keepNull true a blank record becomes a null
		// slot, keeping positions aligned with the input; with false it is dropped.
		List<JSONObject> result = new Vector<JSONObject>();
		if(sortList.size() == 0) return result;
		List<String> objIds = Util.getIds(sortList);
		// All records are fetched in one getContents call instead of one lookup per id.
		List<String> lists = pigeon.getFlexObjectFactory().getContents(objIds);
		for(String content : lists){
			if(StringUtils.isBlank(content)){
				if(keepNull) result.add(null);
				continue;
			}
			result.add(new JSONObject(content));
		}
		return result;
	}
	
	@Override
	public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception{
		List<JSONObject> result = new Vector<JSONObject>();
		if(ids.size() == 0) return result;
		// Same rules as getListData, but starting from plain ids; an empty id list returns an
		// empty result without a store call.
		List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
		for(String content : lists){
			if(StringUtils.isBlank(content)){
				if(keepNull) result.add(null);
				continue;
			}
			result.add(new JSONObject(content));
		}
		return result;
		
	}
	
	@Override
	public String getMovie2MerchantListName(String movieId) throws Exception{
		// Example: movie "mov_7" keeps its merchants in the list "mov_7_movie2Merchants".
		return movieId+"_movie2Merchants";
	}
	@Override
	public ISortList getMovie2MerchantList(String movieId) throws Exception {
		String listName = getMovie2MerchantListName(movieId);
		return pigeon.getListFactory().getList(listName, true);
	}
	@Override
	public void addMovie2MerchantList(String movieId, String merchantId){
		try{
			SortListObject sobj = new SortListObject();
			sobj.setObjid(merchantId);
			// The merchant id is both key and objid, so the delete below can rebuild the same
			// entry; failures in either method are ignored.
			sobj.setKey(merchantId);
			
			this.getMovie2MerchantList(movieId).add(sobj);
		}catch(Exception e){
		}		
	}
	@Override
	public void deleteMovieFromMerchantList(String movieId, String merchantId){
		try{
			SortListObject sobj = new SortListObject();
			sobj.setObjid(merchantId);
			sobj.setKey(merchantId);
			
			this.getMovie2MerchantList(movieId).delete(sobj);			
		}catch(Exception e){
		}
	}
	

}
