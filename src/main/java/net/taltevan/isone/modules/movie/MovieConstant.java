/*
 * String constants for the movie module: the column identifiers used for the headline, all-movie,
 * schedule, cinema, movie-type, real-name-certification, blacklist and whitelist columns, plus the
 * string codes for published and unpublished state.
 */
package net.taltevan.isone.modules.movie;

public class MovieConstant {
	
	/** 头条 */
	public static final String COLUMNID_HEAD_ALLCINEMA = "col_Movie_001"; 
	
	/** 全部影片*/
	public static final String COLUMNID_MOVIE_ALL = "col_Movie_002"; 
	
	/** 全部排期*/
	public static final String COLUMNID_ARRANGE_ALL = "col_Movie_003"; 

	/**
	 * Takes the col_m_ prefix like the other mobile-site columns in this class, while the plain
	 * schedule column above takes col_Movie_.
	 */
	public static final String COLUMNID_ARRANGE_ALL_M = "col_m_Movie_006";

	
	/** 电影类型root */
	public static final String COLUMNID_MOVIE_TYPE_ROOT = "col_Movie_004";

    /** 全部影院 */
	public static final String COLUMNID_ALLCINEMA = "col_m_Movie_003";

    /*m站，全部影片*/
    public static final String COLUMNID_MOVIE_ALL_M = "col_m_Movie_012";

	/** 需要实名电影*/
	public static final String COLUMNID_NEEDCERTIFYMOVIE = "col_Movie_018";

	/** 影片黑名单*/
	public static final String COLUMNID_BLACKMOVIE = "col_Movie_019";

	/** 影片白名单*/
	public static final String COLUMNID_WHITEMOVIE = "col_Movie_020";
	
	/** 上架状态 Y */
	public static final String PUBLISH_STATE_Y = "1"; 
	
	/** 上架状态 N */
    public static final String PUBLISH_STATE_N = "0"; 
}
