/*
 * Carries movie rule filters to the search client: getSearchType binds them to the movie rule
 * search type and getQueryBuilder returns the builder from MovieRuleQueryBuilder.getInstance(),
 * which turns these fields into a query.
 */
package net.taltevan.isone.modules.movie.rule.lucene;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

/**
 * Search arguments for movie rules. A blank text argument does not filter; a creation time bound
 * of Long.MAX_VALUE means that bound is not set.
 */
public class MovieRuleSearchArgs extends SearchArgs {
    /**
     * All text filters start null, so a new args object filters on nothing until its setters are
     * called.
     */
    private String id;
    private String merchantId;
    private String cinemaId;
    private String movieId;
    private String enableState;
    private String keyword;
    /**
     * Primitive long, so a bound can never be null; clearing a bound means setting Long.MAX_VALUE
     * back, not passing null.
     */
    private long createBeginTime = Long.MAX_VALUE;
    private long createEndTime = Long.MAX_VALUE;

    @Override
    public SearchType getSearchType() {
        // The search type decides which kind of document the search client looks in; changing it
        // points these args at another type.
        return SearchTypes.MOVIERULE;
    }

    @Override
    public QueryBuilder getQueryBuilder() {
        // Called for each search; the builder comes from getInstance rather than being a new
        // object per args.
        return MovieRuleQueryBuilder.getInstance();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getCinemaId() {
        return cinemaId;
    }

    public void setCinemaId(String cinemaId) {
        this.cinemaId = cinemaId;
    }

    public String getMovieId() {
        return movieId;
    }

    public void setMovieId(String movieId) {
        this.movieId = movieId;
    }

    public String getEnableState() {
        return enableState;
    }

    public void setEnableState(String enableState) {
        this.enableState = enableState;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public long getCreateBeginTime() {
        return createBeginTime;
    }

    public void setCreateBeginTime(long createBeginTime) {
        this.createBeginTime = createBeginTime;
    }

    public long getCreateEndTime() {
        return createEndTime;
    }

    public void setCreateEndTime(long createEndTime) {
        this.createEndTime = createEndTime;
    }
}
