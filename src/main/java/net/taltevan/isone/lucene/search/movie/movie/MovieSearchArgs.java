/*
 * Holds the criteria for one movie search as string fields covering director, language, movie
 * type, region, stars, name_cn, merchant, publish state and a keyword. getSearchType and
 * getQueryBuilder bind each instance to SearchTypes.MOVIE and MovieQueryBuilder. All fields start
 * as null, and with no numeric field there is no unset marker; setters store input unchecked.
 */
package net.taltevan.isone.lucene.search.movie.movie;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

/**
 * Criteria for one search; each set field adds a clause in the query builder. Blank strings add
 * none.
 */
public class MovieSearchArgs extends SearchArgs {
    private String director;
    private String id;
    private String keyword;
    private String language;
    private String merchantId;
    private String movieType;
    /**
     * The underscore is part of the field name and is repeated in getName_cn and setName_cn.
     */
    private String name_cn;
    private String publishState;
    private String region;
    /**
     * stars is held as a single string, not a list, and this class does not split it.
     */
    private String stars;

    @Override
    public SearchType getSearchType() {
        return SearchTypes.MOVIE;
    }

    @Override
    public QueryBuilder getQueryBuilder() {
        // The builder comes from MovieQueryBuilder.getInstance on each call.
        return MovieQueryBuilder.getInstance();
    }

    public String getDirector() {
        return director;
    }

    public void setDirector(String director) {
        this.director = director;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getMovieType() {
        return movieType;
    }

    public void setMovieType(String movieType) {
        this.movieType = movieType;
    }

    public String getName_cn() {
        return name_cn;
    }

    public void setName_cn(String name_cn) {
        this.name_cn = name_cn;
    }

    public String getPublishState() {
        return publishState;
    }

    public void setPublishState(String publishState) {
        this.publishState = publishState;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getStars() {
        return stars;
    }

    /**
     * Stores the value as given, including null or an empty string.
     */
    public void setStars(String stars) {
        this.stars = stars;
    }

}
