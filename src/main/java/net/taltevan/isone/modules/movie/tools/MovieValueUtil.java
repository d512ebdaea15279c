/*
 * Null-tolerant field readers for a movie JSONObject, plus getMovieTypes, which resolves the
 * movie's type columns to a joined name string. Each reader returns the optString or optInt
 * default for a missing key. For a null movie most readers return "" or 0, while getMovieSize and
 * getLogoFileId return null.
 */
package net.taltevan.isone.modules.movie.tools;

import java.util.List;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class MovieValueUtil {
	
	public static String getId(JSONObject jMovie)throws Exception{
		if(jMovie == null){
			return "";
		}
		return jMovie.optString("id");
	}
    public static String getMovieCode(JSONObject jMovie)throws Exception{
        if(jMovie == null){
            return "";
        }
        return jMovie.optString("movieCode");
    }
	public static String getName_cn(JSONObject jMovie)throws Exception{
		if(jMovie == null){
			return "";
		}
		return jMovie.optString("name_cn");
	}
	public static String getName_en(JSONObject jMovie)throws Exception{
		if(jMovie == null){
			return "";
		}
		return jMovie.optString("name_en");
	}
	public static String getName_hk(JSONObject jMovie)throws Exception{
		if(jMovie == null){
			return "";
		}
		return jMovie.optString("name_hk");
	}
	public static String getName_other(JSONObject jMovie)throws Exception{
		if(jMovie == null){
			return "";
		}
		return jMovie.optString("name_other");
	}
	public static String getDirector(JSONObject jMovie)throws Exception{
		if(jMovie == null){
			return "";
		}
		return jMovie.optString("director");
	}
	public static String getStars(JSONObject jMovie)throws Exception{
		if(jMovie == null){
			return "";
		}
		return jMovie.optString("stars");
	}
	public static String getLanguage(JSONObject jMovie)throws Exception{
		if(jMovie == null){
			return "";
		}
		return jMovie.optString("language");
	}
	public static String getHighlight(JSONObject jMovie)throws Exception{
		if(jMovie == null){
			return "";
		}
		return jMovie.optString("highlight");
	}
	/**
	 * Unlike most readers here, a null movie yields null, while a movie without movieSize still
	 * yields "".
	 */
	public static String getMovieSize(JSONObject jMovie) throws Exception{
		if(jMovie == null){
			return null;
		}
		return jMovie.optString("movieSize");
	}
	public static String getRegion(JSONObject jMovie)throws Exception{
		if(jMovie == null){
			return "";
		}
		return jMovie.optString("region");
	}
	public static String getShowDate(JSONObject jMovie)throws Exception{
		if(jMovie == null){
			return "";
		}
		return jMovie.optString("showDate");
	}
	/**
	 * A missing or non-numeric hot value reads as 0 through optInt.
	 */
	public static int getHot(JSONObject jMovie)throws Exception{
		if(jMovie == null){
			return 0;
		}
		return jMovie.optInt("hot");
	}
	public static String getContent(JSONObject jMovie)throws Exception{
		if(jMovie == null){
			return "";
		}
		return jMovie.optString("content");
	}
    /**
     * Returns null only for a null movie; a missing logoFileId gives "".
     */
    public static String getLogoFileId(JSONObject jMovie)throws Exception{
        if(jMovie == null){
            return null;
        }
        return jMovie.optString("logoFileId");
    }

    /**
     * Walks the movie's multi-column list from movieService, looks up each entry's column, and
     * joins the column names with spec, skipping ids whose column no longer exists. With spec "/"
     * and columns named Action and Comedy the result is "Action/Comedy". A null movie or a blank
     * id gives "".
     */
    public static String getMovieTypes(JSONObject jMovie,String spec)throws Exception{  	
		if(jMovie == null){
			return "";
		}
		String movieId = getId(jMovie);
		if(StringUtils.isBlank(movieId)){
			return "";
		}
		ISortList multiTypes = IsoneModulesEngine.movieService.getMultiColumnList(movieId);
		List<SortListObject> typeList = multiTypes.getRange(0, -1);
		String types = "";
		for(SortListObject sObj: typeList){
			JSONObject typeColumn = IsoneBaseEngine.columnService.getColumn(sObj.getObjid());
			if(typeColumn == null){
			    continue;
			}
			String name = typeColumn.optString("name");
			// The separator is added only once types is non-empty, so the string never starts with
			// one.
			if(types.length() == 0){
				types += name;
			}else{
				types += spec + name;
			}
		}
        return types;
	}
}
