/*
 * Helpers for the movie module that work on movie, code, screen and arrangement records held as
 * JSONObjects. Code issuing starts at autoPutEPaper, which draws a 7-digit number through
 * getEPager and a 6-digit password through getPassword. Both draw random numbers in widening bands
 * and check each one against the record list from movieCodeService via isExist; both fall back to
 * a stored counter, and each issued value is added to that same list so later draws skip it.
 * Publish checks chain isDelete, getPublishState and getCertifyState, and getSessionDayListByAll
 * combines them with arrangement and cinema checks to build the day list that
 * refreshMovieSessionDate caches in pigeon flex content. processJPG runs an external ffmpeg
 * process to write a JPEG from an uploaded video and uploads it.
 */
package net.taltevan.isone.modules.movie.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.security.Md5Service;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class MovieUtil {

	/**
	 * A null movie counts as deleted; without a deleteLog object it is not deleted, otherwise
	 * deleteLog.isDeleted decides, and a missing isDeleted reads as false.
	 */
	public static boolean isDelete(JSONObject jMovie){
		if(jMovie == null){
			return true;
		}
		JSONObject jDeleteLog = jMovie.optJSONObject("deleteLog");
		if(jDeleteLog == null){
			return false;
		}
		return jDeleteLog.optBoolean("isDeleted");
	}
	/**
	 * Returns a value in [min, max] inclusive: the range size is max - min + 1, so for min 1 and
	 * max 899999 the remainder falls in 0..899998 and adding min gives 1..899999. A new
	 * SecureRandom is built on each call.
	 */
	public static int nextInt(final int min, final int max) throws Exception {
		Random rand = new SecureRandom();
		int tmp = Math.abs(rand.nextInt());
		return tmp % (max - min + 1) + min;
	}
	/**
	 * Formats the random value with a DecimalFormat pattern, so the pattern "000000" pads 42 to
	 * "000042"; any failure is printed and null is returned.
	 */
	public static String getRandomStr(int min,int max,String formatStr){
		try{
			DecimalFormat format = new DecimalFormat(formatStr);
			return format.format(nextInt(min, max));
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Builds a string of num decimal digits, each drawn separately, so leading zeros are kept; a
	 * num of 0 or less yields an empty string.
	 */
	public static String getRandomStr(int num) throws Exception{
		    Random   random   =   new SecureRandom(); 
		    String randomNum ="";
		    for(int j = 0;j < num;j ++){
		       randomNum = randomNum  + random.nextInt(10);
		    }
		    return randomNum;
	}
	/**
	 * Order of steps: the e-paper number is generated and registered first, then the password is
	 * drawn and registered in plain form in the record list so later draws avoid it, and only then
	 * is it encrypted with Md5Service.encString and stored as ePaperPassword. A null code record
	 * leaves everything untouched.
	 */
	public static void autoPutEPaper(JSONObject jMovieCode,String ePaperKey) throws Exception{
		if(jMovieCode==null){
			return;
		}
		putEPaper(jMovieCode,ePaperKey);
		String ePaperPassword = getPassword();
		IsoneModulesEngine.movieCodeService.add2MovieCodeRecordList(ePaperPassword);
		ePaperPassword = Md5Service.encString(ePaperPassword, "EPAPER_KEY_PLACEHOLDER");
		jMovieCode.put("ePaperPassword", ePaperPassword);
	}
	/**
	 * Draws 6-digit passwords in three bands, 000001-899999, 900000-949999 and 950000-989999,
	 * giving up on a band after about 10000, 2000 and 1000 collisions respectively. A band that
	 * hits its limit sets password to null while isExist stays true, which is what lets the next
	 * loop run. The value returned is not added to the record list here; autoPutEPaper does that.
	 */
	public static  String getPassword() throws Exception{
		String password=null;
		boolean isExist = true;
		int i = 0;
		while(isExist){ 
			password = getRandomStr(1,899999,"000000");
			isExist = isExist(password);
			if(isExist && i>10000){
				password = null;
				break;
			}
			i++;
		}
		if(StringUtils.isNotBlank(password)){
			return password;
		}
		i = 0;
		while(isExist){
			password = getRandomStr(900000,949999,"000000");
			isExist = isExist(password);
			if(isExist && i>2000){
				password = null;
				break;
			}
			i++;
		}
		if(StringUtils.isNotBlank(password)){
			return password;
		}
		i=0;
		while(isExist){
			password = getRandomStr(950000,989999,"000000");
			isExist = isExist(password);
			if(isExist && i>1000){
				password = null;
				break;
			}
			i++;
		}
		if(StringUtils.isNotBlank(password)){
			return password;
		}
		// random ranges exhausted: fall back to a stored sequential counter
		password = IsoneModulesEngine.movieCodeService.getPasswordNumber("PW98TO99");
		// The counter key holds the next value to hand out: the current value is returned and
		// value + 1 is saved, so with nothing stored the first call returns "990000" and stores
		// "990001".
		if(StringUtils.isBlank(password)){
			password = "990000";
		}
		long passwordTemp = Long.parseLong(password);
		passwordTemp += 1;
		IsoneModulesEngine.movieCodeService.savePasswordNumber("PW98TO99", String.valueOf(passwordTemp));
		return password;
	}
	/**
	 * Same three-band scheme as getPassword, but with 7-digit values and the same collision
	 * limits, so e-paper numbers and passwords share one record list but differ in length; the
	 * fallback counter lives under its own key and starts at "9900000".
	 */
	public static String getEPager() throws Exception{
		String password=null;
		boolean isExist = true;
		int i = 0;
		while(isExist){ 
			password = getRandomStr(1,8999999,"0000000");
			isExist = isExist(password);
			if(isExist && i>10000){
				password = null;
				break;
			}
			i++;
		}
		if(StringUtils.isNotBlank(password)){
			return password;
		}
		i = 0;
		while(isExist){
			password = getRandomStr(9000000,9499999,"0000000");
			isExist = isExist(password);
			if(isExist && i>2000){
				password = null;
				break;
			}
			i++;
		}
		if(StringUtils.isNotBlank(password)){
			return password;
		}
		i=0;
		while(isExist){
			password = getRandomStr(9500000,9899999,"0000000");
			isExist = isExist(password);
			if(isExist && i>1000){
				password = null;
				break;
			}
			i++;
		}
		if(StringUtils.isNotBlank(password)){
			return password;
		}
		// random ranges exhausted: fall back to a stored sequential counter
		password = IsoneModulesEngine.movieCodeService.getPasswordNumber("EP98TO99");
		if(StringUtils.isBlank(password)){
			password = "9900000";
		}
		long epaperTemp = Long.parseLong(password);
		epaperTemp += 1;
		IsoneModulesEngine.movieCodeService.savePasswordNumber("EP98TO99", String.valueOf(epaperTemp));
		return password;
	}
	/**
	 * Prefixes the drawn number with ePaperKey for the stored ePaper value, but registers only the
	 * bare number, which is what isExist later looks up.
	 */
	private static void putEPaper(JSONObject jMovieCode,String ePaperKey) throws Exception{
		String paperNum = getEPager();

		String epaper=ePaperKey+paperNum;
		jMovieCode.put("ePaper", epaper);
		IsoneModulesEngine.movieCodeService.add2MovieCodeRecordList(paperNum);
	}
	@SuppressWarnings("finally")
	private static boolean isExist(String password){
		boolean bool = true;
		try {
			ISortList slist = IsoneModulesEngine.movieCodeService.getMovieCodeRecordList();
			SortListObject obj = slist.getSortListObject(password);
			if(obj!=null){
				bool = true;
			}else{
				bool = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			return bool;
		}

	}
	/**
	 * publishTime must be "start,end" in epoch milliseconds; both bounds are exclusive, and a
	 * missing or malformed value makes Long.parseLong or the array index throw.
	 */
	public static boolean isCanPublishByScreen(JSONObject jScreen)throws Exception {
		String buyTime = jScreen.optString("publishTime");
		String []btData = buyTime.split(",");
		long starts = Long.parseLong(btData[0]);
		long lasts = Long.parseLong(btData[1]);
		long time = System.currentTimeMillis();
		if(time>starts && time<lasts){
			return true;
		}
		return false;
	}

	/**
	 * A code counts as used when state is "4" or "5" or when payState is "1"; any one of these is
	 * enough.
	 */
	public static boolean isUser(JSONObject jMovieCode) throws Exception{
		String state = jMovieCode.optString("state");
		String payState = jMovieCode.optString("payState");

		if(StringUtils.isNotBlank(state)&&state.equals("4")){
			return true;
		}else if(StringUtils.isNotBlank(state)&&state.equals("5")){
			return true;
		}else if(StringUtils.isNotBlank(payState)&&payState.equals("1")){
			return true;
		}
		return false;
	}

	/**
	 * Decrypts the stored password with key and compares it exactly with tempPassword; a blank
	 * value on either side counts as a mismatch, even when both are empty.
	 */
	public static boolean checkByKey(JSONObject jMovieCode,String tempPassword,String key)throws Exception{
		if(jMovieCode==null){
			return false;
		}
		String password = jMovieCode.optString("password");

		password = Md5Service.decString(password, key);
		if(StringUtils.isBlank(tempPassword) || StringUtils.isBlank(password)){
			return false;
		}
		if(password.equals(tempPassword)){
			return true;
		}
		return false;
	}

	/**
	 * Both the code's group and the code must be in an allowed state: group state "1" or "3", and
	 * code state "1", "3" or "5". A code whose groupId finds no group is not enabled.
	 */
	public static boolean isEnable(JSONObject jMovieCode) throws Exception{	
		if(jMovieCode==null){
			return false;
		}
		String movieCodeGroupId = jMovieCode.optString("groupId");
		JSONObject jMovieCodeGroup = IsoneModulesEngine.movieCodeService.getMovieCodeGroup(movieCodeGroupId);
		if(jMovieCodeGroup==null){
			return false;
		}
		String state = jMovieCodeGroup.optString("state");
		String movieState = jMovieCode.optString("state");

		if( (!state.equals("1") && !state.equals("3"))||
				(!movieState.equals("1") && !movieState.equals("3") && !movieState.equals("5"))){
			return false;
		}
		return true;
	}

	/**
	 * productPickNumber is a comma-separated list. For each non-blank pick number with a stored
	 * code whose state is set and not "0", the template's literal text "pickNumber" and "password"
	 * is replaced with the pick number and the decrypted password, and the filled copies are
	 * concatenated. For picks "A1,,B2" where B2 has state "0", only A1's row is produced.
	 */
	public static String getFormatMovieCode(String mdKey,String productPickNumber, 
			String merchantId, String formatStr) throws Exception{
		String result = "";  
		String [] pickNumbers = productPickNumber.split(",");
		for(String pickNumber:pickNumbers){
			if(StringUtils.isBlank(pickNumber)){
				continue;
			}
			//<tr><td>卷号</td><td>密码</td></tr>
			String copyStr = formatStr;
			JSONObject jMovieCode = IsoneModulesEngine.movieCodeService.getMovieCode(pickNumber, merchantId);
			if(jMovieCode==null){
				continue;
			}
			String state = jMovieCode.optString("state");
			if(StringUtils.isBlank(state)|| state.equals("0")){
				continue;
			}
			copyStr = copyStr.replace("pickNumber", pickNumber);  
			String password = jMovieCode.optString("password");
			password = Md5Service.decString(password, mdKey);
			copyStr = copyStr.replace("password", password);
			result+=copyStr;
		}    
		return result;
	}
	/**
	 * Returns the movie's commentLog object, or null when the movie is missing, has no commentLog,
	 * or the lookup throws.
	 */
	public static JSONObject getCommentLog(String id){
		try {
			JSONObject jObj = IsoneModulesEngine.movieService.getMovie(id);
			if(jObj == null){
				return null;
			}else{
				return jObj.optJSONObject("commentLog");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static boolean checkFile(String path){
		File file = new File(path);
		if (!file.isFile()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Returns the uploaded file id of the JPEG, or null when the video is not a regular file under
	 * the upload path, when ffmpeg produced no image, or when any step throws.
	 */
	public static String processJPG(String videoPath,String name){
		String ffmepgPath = IsoneModulesEngine.movieService.getFfmpegPath();
		String tempImagePath = IsoneModulesEngine.movieService.getTempImagePath() + name+".jpg";

		String path = IsoneModulesEngine.movieService.getUploadPath() + videoPath;
		if (!MovieUtil.checkFile(path)) {
			System.out.println(videoPath + " is not file");
			return null;
		}
		// ffmpeg arguments: -y overwrites an earlier image of the same name, -ss 0:0:9 seeks to
		// nine seconds and -t limits the read to ten seconds, and the output goes to a temp path
		// built from name.
		List commend = new ArrayList();
		commend.add(ffmepgPath);
		commend.add("-y");
		commend.add("-i");
		commend.add(path);
		commend.add("-vcodec");
		commend.add("mjpeg");

		commend.add("-ss");
		commend.add("0:0:9");
		commend.add("-t");
		commend.add("0:0:10");
		commend.add(tempImagePath);

		try {

			ProcessBuilder builder = new ProcessBuilder();

			builder.command(commend);

			Process p = builder.start();


			// Both output streams are read on their own threads until end of stream, so the child
			// cannot stall on a full pipe before waitFor returns.
			final InputStream is1 = p.getInputStream();

			final InputStream is2 = p.getErrorStream();


			new Thread() {

				public void run() {

					BufferedReader br = new BufferedReader(new InputStreamReader(is1));

					try {
						String lineB = null;
						while ((lineB = br.readLine()) != null) {
							if (lineB != null)
								System.out.println(lineB);
						}

					} catch (IOException e) {

						e.printStackTrace();
					}
				}
			}.start();
			new Thread() {

				public void run() {

					BufferedReader br2 = new BufferedReader(new InputStreamReader(is2));

					try {String lineC = null;
					while ((lineC = br2.readLine()) != null) {
						if (lineC != null)
							System.out.println(lineC);
					}

					} catch (IOException e) {

						e.printStackTrace();
					}

				}

			}.start();
			// waitFor only blocks until the process exits; the exit code is ignored, and success
			// is judged by whether the image file exists.
			p.waitFor();
			File file = new File(tempImagePath);
			if(!file.isFile()){
				return null;
			}
			JSONObject jFile = IsoneBaseEngine.fileService.uploadFile(file, "jpg");
			return jFile.optString("fileId");
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns publishLog.publishState, "" when publishLog lacks that field, and null when the
	 * movie or publishLog is missing.
	 */
	public static String getPublishState(JSONObject jMovie){
		if(jMovie == null){
			return null;
		}
		JSONObject publishLog = jMovie.optJSONObject("publishLog");
		if(publishLog == null){
			return null;
		}else{
			return publishLog.optString("publishState");
		}
	}
	/**
	 * Same pattern as getPublishState, reading certifyLog.certifyState.
	 */
	public static String getCertifyState(JSONObject jMovie){
		if(jMovie == null){
			return null;
		}
		JSONObject certifyLog = jMovie.optJSONObject("certifyLog");
		if(certifyLog == null){
			return null;
		}else{
			return certifyLog.optString("certifyState");
		}
	}
	/**
	 * A movie is publishable only when it is not deleted, its publishState is set and not "0", and
	 * its certifyState is set and is neither "0" nor "2".
	 */
	public static boolean isCanPublish(JSONObject jMovie){
		if(jMovie == null){
			return false;
		}
		if(isDelete(jMovie) == true){
			return false;
		}
		String publishState = getPublishState(jMovie);
		if(StringUtils.isBlank(publishState) || publishState.equals("0")){
			return false;
		}
		String certifyState = getCertifyState(jMovie);
		if(StringUtils.isBlank(certifyState) || certifyState.equals("0") || certifyState.equals("2")){
			return false;
		}
		return true;
	}
	/**
	 * States other than "0", "1" and "2" map to an empty column id.
	 */
	public static String getCertifyColumnId(String certifyState){
		String columnId ="";
		if (certifyState.equals("0")) {
			//未审核
			columnId = "col_Movie_018"; 
		} else if (certifyState.equals("2")) {
			//未通过
			columnId = "col_Movie_019";
		} else if (certifyState.equals("1")) {
			//已通过
			columnId = "col_Movie_020";
		} 
		return columnId;
	}
	/**
	 * Reads the cached day list saved by saveMovieSessionDate under a fixed flex content id; when
	 * nothing is stored it returns an empty object rather than null.
	 */
	public static JSONObject getMovieSessionDate() throws Exception{
		String id = "head_merchant_MovieSessionDate";	
		String s = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(id);
		if(StringUtils.isNotBlank(s)){
			return new JSONObject(s);
		}else{
			return new JSONObject();
		}
	}

	public static void saveMovieSessionDate(JSONObject jMovieSessionDate) throws Exception{
		String id = "head_merchant_MovieSessionDate";
		StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(id,jMovieSessionDate.toString());
	}
	/**
	 * Rebuilds the day list from every arrangement and overwrites the cache; getMovieSessionDate
	 * shows changes only after this runs.
	 */
	public static void refreshMovieSessionDate() throws Exception{
		JSONObject jMovieSessionDate = getSessionDayListByAll();
		saveMovieSessionDate(jMovieSessionDate);
	}
	/**
	 * The result maps a yyyyMMdd key to {id, name} for each day that has at least one arrangement
	 * passing the ArrangeUtil, MovieUtil and CinemaUtil publish checks. Any exception stops the
	 * scan and returns the days gathered so far.
	 */
	public static JSONObject getSessionDayListByAll(){
		JSONObject jAll = new JSONObject();
		try {
			ISortList islist = IsoneModulesEngine.movieArrangeService.getList("col_Movie_003", "head_merchant");
			List<SortListObject> slist = islist.getRange(0, -1);
			List<JSONObject> list = IsoneModulesEngine.movieArrangeService.getListData(slist, false);
			for(JSONObject jArrange : list){
				if(!ArrangeUtil.isCanPublish(jArrange)){
					continue;
				}
				String movieId = jArrange.optString("movieId");
				JSONObject jMovie = IsoneModulesEngine.movieService.getMovie(movieId);
				if(MovieUtil.isCanPublish(jMovie) == false){
					continue;
				}
				String cinemaId = jArrange.optString("cinemaId");
				JSONObject jCinema = IsoneModulesEngine.cinemaService.getCinema(cinemaId);
				if(CinemaUtil.isCanPublish(jCinema) == false){
					continue;
				}

				long date = jArrange.optLong("date");
				String yyyyMMdd = DateUtil.getStringDate(date,"yyyyMMdd");
				String name = DateUtil.getStringDate(date,"yyyy年MM月dd日");
				JSONObject jDay = jAll.optJSONObject(yyyyMMdd);
				// Only the first passing arrangement of a day builds its entry; later ones for the
				// same day are skipped.
				if (jDay != null) {
					continue;
				}
				jDay = new JSONObject();
				jDay.put("id", yyyyMMdd);
				Calendar cal = Calendar.getInstance();
				cal.setTime(new Date(date));
				// Calendar.DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so subtracting 1 gives
				// Monday=1 and Sunday=0, which is remapped to 7; a Wednesday (4) becomes 3 and
				// gets 星期三.
				int week = cal.get(Calendar.DAY_OF_WEEK) - 1;
				if(week==0){
					week = 7;
				}
				if (week == 1) {
					name = name + "&nbsp;星期一";
				} else if (week == 2) {
					name = name + "&nbsp;星期二";
				} else if (week == 3) {
					name = name + "&nbsp;星期三";
				} else if (week == 4) {
					name = name + "&nbsp;星期四";
				} else if (week == 5) {
					name = name + "&nbsp;星期五";
				} else if (week == 6) {
					name = name + "&nbsp;星期六";
				} else if (week == 7) {
					name = name + "&nbsp;星期日";
				}
				jDay.put("name", name);
				jAll.put(yyyyMMdd, jDay);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
		return jAll;
	}


	/**
	 * Loads the movie and adds a types field joining its type column names with "/", for example
	 * "Action/Comedy".
	 */
	public static JSONObject getMovie(String movieId)throws Exception{
		JSONObject jMovie = IsoneModulesEngine.movieService.getMovie(movieId);
		String types = MovieValueUtil.getMovieTypes(jMovie, "/");
		jMovie.put("types", types);
		return jMovie;
	}


	/**
	 * Builds one entry per day starting today, with an id from DateUtil.getShortDate, an "M月dd日"
	 * dateName and a weekName. dayNum is capped at 7 because today is recognised by matching the
	 * day of week, and an eighth day would match it again.
	 */
	public static List<JSONObject> getPlayDate(int dayNum,String type)throws Exception{
		List<JSONObject> result = new ArrayList<JSONObject>();
		if(dayNum > 7){
			dayNum = 7;
		}
		Calendar thisDayCalendar = Calendar.getInstance();
		thisDayCalendar.setTimeInMillis(System.currentTimeMillis());
		int thisDayOfWeek = thisDayCalendar.get(Calendar.DAY_OF_WEEK);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		for (int i = 0; i < dayNum; i++) {
			String dateId = DateUtil.getShortDate(calendar.getTimeInMillis());
			String dateName = DateUtil.getStringDate(calendar.getTimeInMillis(),"M月dd日");
			String weekName = null;
			if(thisDayOfWeek == calendar.get(Calendar.DAY_OF_WEEK)){
				weekName = "&nbsp;今天";
			}else{
				int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
				weekName = getDateName(dayOfWeek,type);
			}
			JSONObject jDay = new JSONObject();
			jDay.put("id", dateId);
			jDay.put("dateName", dateName);
			jDay.put("weekName", weekName);  
			result.add(jDay);
		    // Advancing by DAY_OF_YEAR + 1 relies on Calendar's default lenient mode to roll past
		    // the last day of the year into the next year.
		    int day = calendar.get(Calendar.DAY_OF_YEAR) + 1;  
		    calendar.set(Calendar.DAY_OF_YEAR,day);
		}
		return result;
	}
	/**
	 * Maps an index with Monday as 1 and Sunday as 0 or 7 to a label prefixed with &nbsp;. Type
	 * "1" gives the short 周 form and any other type gives the 星期 form; indexes outside 0..7 give
	 * an empty string.
	 */
	public static String getDateName(int dayOfWeek,String type)throws Exception{
		String name = "";
		if (dayOfWeek == 0) {
			dayOfWeek = 7;
		}
		if(type.equals("1")){
			if(dayOfWeek == 1){
				name += "&nbsp;周一";
			}else if(dayOfWeek == 2){
				name += "&nbsp;周二";
			}else if(dayOfWeek == 3){
				name += "&nbsp;周三";
			}else if(dayOfWeek == 4){
				name += "&nbsp;周四";
			}else if(dayOfWeek == 5){
				name += "&nbsp;周五";
			}else if(dayOfWeek == 6){
				name += "&nbsp;周六";
			}else if(dayOfWeek == 7){
				name += "&nbsp;周日";
			}
		}else{
			if(dayOfWeek == 1){
				name += "&nbsp;星期一";
			}else if(dayOfWeek == 2){
				name += "&nbsp;星期二";
			}else if(dayOfWeek == 3){
				name += "&nbsp;星期三";
			}else if(dayOfWeek == 4){
				name += "&nbsp;星期四";
			}else if(dayOfWeek == 5){
				name += "&nbsp;星期五";
			}else if(dayOfWeek == 6){
				name += "&nbsp;星期六";
			}else if(dayOfWeek == 7){
				name += "&nbsp;星期日";
			}
		}
		return name;
	}

}
