/*
 * Declares a tree of file columns addressed by string ids, with every method throwing Exception.
 * Children of a parent id come back as a pigeon ISortList or as JSONObject lists, and columns can
 * be added by name or by full JSON, then read, updated, deleted and moved under another parent.
 * Further lookups return a parent's default column, a column for a time string, and date, movie
 * and video columns. Batch reads take ids or SortListObject entries together with a needValue
 * flag.
 */
package net.taltevan.isone.modules.filemanagement;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

public interface IFileColumnService {
	public ISortList getChildren(String parentId)
			throws Exception;

	public List<JSONObject> getChildrenObjects(String parentId)
			throws Exception;

	public List<JSONObject> getAllColumnChildren(String parentId)
			throws Exception;

	public JSONObject getFileColumn(String columnId)
			throws Exception;

	public String addFileColumn(String parentId, String name)
			throws Exception;

	public String addFileColumn(String parentId, JSONObject fileColumn)
			throws Exception;

	public JSONObject getDefaultFileColumn(String parentId)
			throws Exception;

	public JSONObject getFileColumnByCurrentTime(String parentId,
			String currentTime) throws Exception;

	public void deleteFileColumn(String columnId)
			throws Exception;

	public void updateFileColumn(JSONObject fileColumn)
			throws Exception;

	public String moveFileColumn(String columnId, String parentId)
			throws Exception;

	public String getLocoFileDateColumnId(long systemId, String parentId)
			throws Exception;

	public JSONObject getDefaultLocoFileColumn(String parentId)
			throws Exception;

	public JSONObject getMovieColumn(String parentId) throws Exception;

	public JSONObject getVideoColumn(String parentId) throws Exception;

	public List<JSONObject> getListDataByIds(List<String> ids, boolean needValue)
			throws Exception;

	public List<JSONObject> getListData(List<SortListObject> listObjects,
			boolean needValue) throws Exception;
}
