/*
 * Turns movie-code records into flat JSON search documents. getDoc() runs getDoc(key) for each key
 * given to the constructor and drops the nulls. getDoc(key) loads the record and copies chosen
 * fields under the names in MovieCodeSearchFields. Password fields are stored only as SHA-256 hex
 * digests and the exchange time as a DateUtil date string, so they match the way
 * MovieCodeQueryBuilder prepares search values.
 */
package net.taltevan.isone.lucene.search.movie.moviecode;

import java.security.MessageDigest;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.taltevan.discovery.search.client.services.DocumentBuilder;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.security.Md5Service;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class MovieCodeDocumentBuilder implements DocumentBuilder {

	private Collection<String> ids;
	private SearchTypes searchType;
	
	
	public MovieCodeDocumentBuilder(Collection<String> ids ) {
		this.ids = ids;
	}

	/**
	 * Returns null when the service has no record for the key. Exceptions are printed and
	 * rethrown, and getDoc() does not catch them, so one failing key stops the whole batch.
	 */
	public JSONObject getDoc(String key) throws Exception {
		System.out.println("indexing : " + key);
		JSONObject doc = null;
		try {
			JSONObject jMovieCode = IsoneModulesEngine.movieCodeService.getMovieCode(key,null);
			if (jMovieCode==null) {
				return null;			
			}
			doc = new JSONObject();
			// optString gives an empty string for a missing key, so movieCode, name and groupId
			// are always written, possibly empty.
			String movieCode = jMovieCode.optString("movieCode");
			String name=jMovieCode.optString("name");
			String paperId=jMovieCode.optString("paperId");
			String phoneNumber=jMovieCode.optString("phoneNumber");
			String ePaper=jMovieCode.optString("ePaper");
			String payState = jMovieCode.optString("payState");
			// A blank pay state becomes "0", so every document has a payState term.
			if (StringUtils.isBlank(payState)) {
				payState = "0";
			}
			String state=jMovieCode.optString("state");
			String groupId=jMovieCode.optString("groupId");
			String ePaperPassword=jMovieCode.optString("ePaperPassword");
			String password=jMovieCode.optString("password");
			

			doc.put(MovieCodeSearchFields.Keyword.ID, key);
	
			doc.put(MovieCodeSearchFields.Indexed.MOVIECODE, movieCode);
			doc.put(MovieCodeSearchFields.Indexed.NAME, name);
			if (StringUtils.isNotBlank(paperId)) {
				doc.put(MovieCodeSearchFields.Indexed.PAPERID, paperId);
			}
			if (StringUtils.isNotBlank(phoneNumber)) {
				doc.put(MovieCodeSearchFields.Indexed.PHONENUMBER, phoneNumber);
			}
			if (StringUtils.isNotBlank(ePaper)) {
				doc.put(MovieCodeSearchFields.Indexed.EPAPER, ePaper);
			}
			doc.put(MovieCodeSearchFields.Indexed.PAYSTATE, payState);
			doc.put(MovieCodeSearchFields.Indexed.GROUPID, groupId);
			if (StringUtils.isNotBlank(ePaperPassword)) {
				// The digest is taken of the decrypted value, while the query builder digests the
				// search argument unchanged, so searches must supply the plain password.
				ePaperPassword=Md5Service.decString(ePaperPassword,"<DECRYPTION_KEY>");
				doc.put(MovieCodeSearchFields.Indexed.EPAPERPASSWORD, digest(ePaperPassword));
			}
			if (StringUtils.isNotBlank(password)) {
				password=Md5Service.decString(password,"<DECRYPTION_KEY>");
				doc.put(MovieCodeSearchFields.Indexed.PASSWORD, digest(password));
			}
			if (StringUtils.isNotBlank(state)) {
				doc.put(MovieCodeSearchFields.Indexed.STATE, state);
			}
			
			// optLong gives 0 when the field is missing, and 0 means no exchange time is indexed.
			long exchangeTime=jMovieCode.optLong("exchangeTime");
		
			if(exchangeTime!=0){
				
				doc.put(MovieCodeSearchFields.Numeric.EXCHANGETIME, DateUtil.getLongDate(new Timestamp(exchangeTime)));
				
			}
			return doc;

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} 
	}

	@Override
	public SearchType getSearchType() {
		return SearchTypes.MOVIECODE;
	}

	@Override
	public String getSearchTypeString() {
		return getSearchType().toString();
	}

	@Override
	public Collection<JSONObject> getDoc() throws Exception {
		List<JSONObject> docs = new ArrayList<JSONObject>();
		for (String key : ids) {
			JSONObject doc = getDoc(key);
			if (doc != null) {
				docs.add(doc);
			}
		}

		return docs;
	}

	@Override
	public Collection<String> getKeys() throws Exception {
		return ids;
	}

	/**
	 * Each of the 32 hash bytes becomes two lowercase hex digits, 64 characters in all. A byte of
	 * -1 prints as "ff" because Formatter treats negative bytes as unsigned.
	 */
	private static String digest(String value) throws Exception {
		byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

}
