package com.oblezo.mvutil;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.media.ToneGenerator;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.format.DateFormat;

import com.oblezo.mvutil.device.DeviceUtils;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.mvutil.ntp.NtpMessage;
import com.oblezo.mvutil.ntp.SntpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * General Utilities.
 */

public abstract class GeneralUtils {
	public static final String LANGUAGE_CODE_ISRAEL = "IL"; 

	private static final String TAG = "MVGeneralUtils";

	public final static long   ONE_HOUR	 	  = 60*60*1000;

	public final static String VERSION_SIGN   = "${V}"; //$NON-NLS-1$
	public final static String PROVIDER_SIGN  = "${P}"; //$NON-NLS-1$
	public final static String VENDOR_SIGN    = "${VENDOR}"; //$NON-NLS-1$

	/**
	 * The shared <code>ToneGenerator</code>.
	 */
	static private ToneGenerator    		toneGenerator = null;
	static private int      				toneGeneratorVolume = 60;
	private final static Object 			playToneSync = new Object();
	
	/** Power wake lock forced <code>register()</code> to complete on hold state */
	private static PowerManager.WakeLock    powerRegisterLock = null;
	private static int registerLockCounter = 0;

	/**
	 * Check sms only contain regular ASCII chars
	 *     
	 * @param  sms  sms's body to be checked
	 * @return true  if all chars are ASCII chars
	 *         false  otherwise.
	 */
	public static boolean isAsciiSms(final String sms)
	{
		// The body must be non-null. Characters above 0x7F make the check fail.
		for (int i = 0; i < sms.length(); i++)
		{
			if (sms.charAt(i) > ((char)0x7F))
			{
				return false;
			}
		}

		return true;
	}
	
	public static String updateRemainingCharsLabel(String body)
	{
		int countMessageChars = 0, countMessage = 0, countedChars = 0;
		final char[] cBuf = body.toCharArray();
		int length = body.length();
		
		boolean isUnicode = false;
		for (int i=0; i < length; ++i)	{
			// Any character above 127 switches the whole body to the shorter Unicode part sizes.
			if(cBuf[i] > 127)	{
				isUnicode = true;
				break;
			}
		}
		int chars_left;
		if (isUnicode)
		{
			if (length <= 70)
			{
				countMessage = 1; countMessageChars = 70;
				countedChars = length;
			}
			else if (length <= 134)
			{
				countMessage = 2; countMessageChars = 63;
				// Two-part Unicode messages are counted from character 71, leaving 63 per part in
				// this branch's arithmetic; for a length of 100 that gives 29 counted and 34 left,
				// shown as "34(2)".
				countedChars = length - 71;
			}
			else
			{
				// From the third part on, each further part holds 67 counted characters after the
				// first 71 and the next 64. For a length of 200 this gives 3 parts with 65 counted
				// and 66 per part, shown as "1(3)".
				countMessage = 3 + (length - 71 - 64)/67; countMessageChars = 66;
				countedChars = length - 71 - 64 - (countMessage - 3)*67;
				countMessage += (countedChars - 1)/countMessageChars;
			}
		}
		else
		{
			if (length <= 160)
			{
				countMessage = 1; countMessageChars = 160;
				countedChars = length;
			}
			else if (length <= 306)
			{
				countMessage = 2; countMessageChars = 145;
				countedChars = length - 161;
			}
			else
			{
				// The non-Unicode path mirrors the Unicode one with 161, 146 and 153 as the part
				// boundaries.
				countMessage = 3 + (length - 161 - 146)/153; countMessageChars = 152;
				countedChars = length - 161 - 146 - (countMessage - 3)*153;
				countMessage += (countedChars - 1)/countMessageChars;
			}
		}
		// chars left in the current message part
		chars_left = ((countedChars % countMessageChars) == 0) ? 
				(((countedChars / countMessageChars) > 0) ? 0 : countMessageChars) : (countMessageChars - (countedChars % countMessageChars));
		return "" + chars_left + "(" +countMessage+")";
	}
	
	public static String convertTime(long miliseconds)
	{
		// The cast binds before the division, so the long is truncated to int first and only spans
		// below about 24.8 days convert correctly. Hours do not wrap at 24; 3725000 ms gives
		// "01:02:05".
		int seconds = (int) miliseconds / 1000;
		final int sec = seconds % 60;
		final int h = seconds / 3600;
		final int m = (seconds / 60) - h*60;

		final StringBuilder sb = new StringBuilder();

		if (h < 10)
		{
			sb.append('0');
		}

		sb.append(h);
		sb.append(':');

		if (m < 10)
		{
			sb.append('0');
		}

		sb.append(m);
		sb.append(':');

		if (sec < 10)
		{
			sb.append('0');
		}

		sb.append(sec);

		return sb.toString();
	}

	/**
	 * Set tone generator device.
	 * 
	 * @param activity The activity calling.
	 * @param volume The volume [0-100] or -1 for the volume to be the last volume.
	 * @param stream The audio stream type.
	 */
	public static void setToneGenerator(Activity activity, int volume, int stream)
	{
		// The previous generator is stopped and released before being replaced, so that its native
		// resources are not left held.
		if(toneGenerator != null)
		{
			toneGenerator.stopTone();
			toneGenerator.release();
		}
		// A volume of -1 keeps the last volume, which starts at 60.
		if (volume != -1){
			toneGeneratorVolume = volume;
		}
		toneGenerator = new ToneGenerator(stream, toneGeneratorVolume);

		activity.setVolumeControlStream(stream);
	}

	/**
	 * Play a tone.
	 * 
	 * @param tone The tone to play.
	 */
	public static void playTone(final int tone) {
		playTone(tone, 40);
	}

	/**
	 * Play a tone.
	 * 
	 * @param tone The tone to play.
	 * 
	 * @param duration
	 *            The time a play last.
	 */
	public static void playTone(final int tone, final int duration) {
		if (toneGenerator != null) {
			synchronized (playToneSync) {
				// Each call starts a new thread so the caller does not wait on the tone. The lock
				// only serialises thread creation, not the tones themselves.
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							toneGenerator.startTone(tone, duration);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				thread.start();
			}
		}
	}

	/**
	 * Get the volume of the tone generator
	 * 
	 * return the volume
	 */
	public static int getToneGeneratorVolume(){
		return toneGeneratorVolume;
	}

	public static String getFormatedTime(Context c, final Date date) {
		String format;
        final String fmt = Settings.System.getString(c.getContentResolver(), 
                Settings.System.TIME_12_24);
        // A missing 12/24 setting is treated as 24-hour. In "kk", hours run from 1 to 24.
        if(fmt == null) {
            format = "kk:mm"; 
        }
        else if(fmt.equals("24")) { 
            format = "kk:mm"; 
        } 
        else { 
            format = "hh:mm aa"; 
        } 

       return (String)DateFormat.format(format, date.getTime());
        
	}
	
	public static String getCurrentTime(Context c) {
		String format;
        final String fmt = Settings.System.getString(c.getContentResolver(), 
                Settings.System.TIME_12_24);
        if(fmt == null) {
            format = "kk:mm"; 
        }
        else if(fmt.equals("24")) { 
            format = "kk:mm"; 
        } 
        else { 
            format = "hh:mm aa"; 
        } 

       return (String)DateFormat.format(format, System.currentTimeMillis());
        
	}

	public static CharSequence getCurrentDate(Context c, final Date date, final CharSequence dateFromat) {
		CharSequence format;
		// An empty or null format falls back to the device date format. Any failure to build a
		// formatter falls back to "dd/MM/yy".
		if (dateFromat == null || dateFromat.equals("")){ //Load from phone settings
			try {
				final java.text.DateFormat dateFomat = DateFormat.getDateFormat(c);
				format = dateFomat.format(date);
			} catch (Exception e) {
				format = new SimpleDateFormat("dd/MM/yy").format(date);
			}
		}else{ //Use the given format
			SimpleDateFormat simpleFormat;
			try{
				simpleFormat = new SimpleDateFormat(dateFromat.toString());
			}catch (Exception e) {
				simpleFormat = new SimpleDateFormat("dd/MM/yy");
			}
			format = simpleFormat.format(date);
		}

		return format;
	}

	public static String getDate(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		int day    = c.get(Calendar.DAY_OF_MONTH);
		// Calendar months are zero-based, so one is added. Fields are not zero-padded, so the
		// result looks like "5.3.2024".
		int month  = c.get(Calendar.MONTH) + 1;
		int year   = c.get(Calendar.YEAR);

		return day+"."+month+"."+year;
	}
	
	public static String getHour(Date d) { 
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		// HOUR is 0 to 11. Only PM maps 0 to 12, so midnight prints as "00" and noon as "12".
		int hour = c.get(Calendar.HOUR);
		
		if(hour < 0)
			hour += 12;
		
		String setPM;
		int dayNight = c.get(Calendar.AM_PM);
		if(dayNight == 0)
			setPM = " AM";
		else{
			setPM = " PM";
			if(hour == 0)
				hour = 12;
		}
		
		int min = c.get(Calendar.MINUTE);  
		int sec = c.get(Calendar.SECOND); 

		StringBuilder s = new StringBuilder();

		if (hour < 10)
		{
			s.append('0');
		}

		s.append(hour);
		s.append(':');

		if (min < 10)
		{
			s.append('0');
		}

		s.append(min);
		s.append(':');

		if (sec < 10)
		{
			s.append('0');
		}

		s.append(sec);
		
		s.append(setPM);

		return s.toString();
	}
	
	
	
	public static String getHourInGMT(Date d) { 
		Calendar c = Calendar.getInstance();
		// The calendar's zone is set before the time, so the fields read afterwards are in GMT.
		TimeZone tz = TimeZone.getTimeZone("GMT:00");
		c.setTimeZone(tz);
		c.setTime(d);
		int hour = c.get(Calendar.HOUR);
		
		if(hour < 0)
			hour += 12;
		
		String setPM;
		int dayNight = c.get(Calendar.AM_PM);
		if(dayNight == 0)
			setPM = " AM";
		else{
			setPM = " PM";
			if(hour == 0)
				hour = 12;
		}
		
		int min = c.get(Calendar.MINUTE);  
		int sec = c.get(Calendar.SECOND); 

		StringBuilder s = new StringBuilder();

		if (hour < 10)
		{
			s.append('0');
		}

		s.append(hour);
		s.append(':');

		if (min < 10)
		{
			s.append('0');
		}

		s.append(min);
		s.append(':');

		if (sec < 10)
		{
			s.append('0');
		}

		s.append(sec);
		
		s.append(setPM);

		return s.toString();
	}

	

	 /** 
	   * Validate a jid using a regular expression 
	   * @param jid jid as a string 
	   * @return true valid jid syntax, false if invalid syntax 
	   */ 
	  public static boolean validateJid(final String jid)	{ 
	    return validateEmail(jid); 
	  } 

	/**
	 * Validate a SIP URI using a regular expression
	 * 
	 * @param sipUri
	 *            sip uri to validate
	 * 
	 * @return true valid SIP URI syntax, false if invalid syntax
	 */
	public static boolean validateSipUri(final String sipUri) {
		return validateEmail(sipUri);
	}

	/** 
	  * Validate email address using a regular expression 
	  * @param email Email address as a string 
	  * @return true valid email syntax, false if invalid syntax 
	  */ 
	public static boolean validateEmail(final String email)	{ 
	   // Create the pattern using the regular expression 
	   final String pattern = "^([A-Za-z0-9_\\-\\.])+\\@([A-Za-z0-9_\\-\\.])+\\.([A-Za-z]{2,})"; 
	   return validateUsingRegEx(pattern, email); 
	} 

	/** 
	  * Validates a string using a regular expression 
	  * @param patternStr Pattern to use as a string 
	  * @param value value as a string 
	  * @return true if valid syntax, false if invalid syntax 
	  */ 
	private static boolean validateUsingRegEx(final String patternStr, final String value)	{ 
	   // Create the pattern from the regular expression string 
	   final Pattern pattern = Pattern.compile(patternStr); 
	   // Create the matcher, giving it the pattern 
	   final Matcher matcher = pattern.matcher(value); 
	   // Return true if valid false if invalid 
	   return matcher.matches(); 
	} 
	
	public static void copyFileFromRawToData(final Context context, final String path, final int resource_id)
	{

		final File destFile = context.getFileStreamPath(path);

		// An existing file is never overwritten, so a changed raw resource is not copied again
		// once the file exists.
		if(destFile.exists())
		{
			return;
		}

		final Resources res = context.getResources();

		InputStream in = res.openRawResource(resource_id);

		FileOutputStream out = null;
		try {
			String file = destFile.getAbsolutePath();
			out = new FileOutputStream(file);
		} catch (IOException e) {
			Log.e(GeneralUtils.TAG, "cannot open output stream file", e);
			return;
		}

		int i = -1;
		try {

			// The copy goes one byte at a time through unbuffered streams; after a read or write
			// error the partial file stays on disk.
			while ((i = in.read()) != -1) {
				out.write(i);
			}
		} 
		catch (IOException e) {
			Log.e(GeneralUtils.TAG, "error during writing file", e);
		}
		finally
		{
			try {
				in.close();
			} catch (Throwable t) {
			}
			try {
				out.close();
			} catch (Throwable t) {
			}
		}

	}


	public static String convertStringArrayToHtml(final Context c, final String[] message)	{
		final boolean isHebrew = isIsraelLocalLanguage();
		StringBuilder res = new StringBuilder();

		res.append("<html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-16le\"><body>");

		for (int i = 0; i < message.length; i++)
		{
			if (isHebrew)
				res.append("<p align='right'>");
			else
				res.append("<br>");

			// "((" and "))" become angle brackets so that message entries can carry HTML tags.
			final String text = message[i].replace("((", "<").replace("))", ">");

			res.append(text);

			if (isHebrew)
				res.append("</p>");
			else
				res.append("</br>");
		}

		res.append("</body></html>");

		String result = res.toString();

		// The placeholders are replaced after the whole document is built, so they may appear in
		// any entry.
		result = result.replace(GeneralUtils.VERSION_SIGN, DeviceUtils.getVersionName(c));
		result = result.replace(GeneralUtils.PROVIDER_SIGN, NetworkUtils.getNetworkOperatorName(c));

		return result;

	}

	public static synchronized void acquireRegisterLock(final Context context){
		// The counter is incremented on every acquire, so further acquires while the lock is
		// held share that lock and each one needs a matching release.
		if(powerRegisterLock==null){
			PowerManager  pman = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			powerRegisterLock = pman.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "registerLock");
			powerRegisterLock.acquire();
		}
		registerLockCounter++;
		Log.d(TAG, "Acquire register power lock, registerLockCounter = "+registerLockCounter);
	}

	public static synchronized void releaseRegisterLock(){

		// The decrement happens on every call, even when no lock is held, and the lock is released
		// only when the counter reaches exactly zero.
		registerLockCounter--;
		if(powerRegisterLock !=null && registerLockCounter == 0 ){
			Log.d(TAG, "registerLockCounter is 0, releasing register lock");
			powerRegisterLock.release();
			powerRegisterLock = null;
		}
	}
  
	/**
	 * 
	 * Open an InputStream on the given raw resource
	 * 
	 * @return The resource content as an InputStream
	 * 
	 * @throws Resources.NotFoundException
	 *           If the resource does not exist
	 */
	public static InputStream openRawResourceInputStream(
			final Object contextObj, final int resId) throws IllegalArgumentException {

		// The object must be a Context; any other type fails the cast with ClassCastException.
		final Context context = (Context)contextObj;
		final Resources resources = context.getResources();

		return resources.openRawResource(resId);
	}
	
	/**
	 * 
	 * Open an InputStream on the given raw resource
	 * 
	 * @return The resource content as an InputStream
	 * 
	 * @throws IllegalArgumentException
	 *           If the resource id is not a number
	 */
	public static InputStream openRawResourceInputStream(final Object contextObj,
			final String resId) throws IllegalArgumentException {
		int nResId = 0;
		try {
			// A non-numeric id is rethrown as IllegalArgumentException to match the declared
			// exception.
			nResId = Integer.parseInt(resId);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("wrong number format:" + resId);
		}
		return GeneralUtils.openRawResourceInputStream(contextObj, nResId);
	}
	
	/**
	 * @return true iff the local country is Israel. i.e. locale.getCountry() is IL
	 */
	public static boolean isIsraelLocalLanguage(){
		// This checks the system locale's country, not the language, against "IL".
		return Resources.getSystem().getConfiguration().locale.getCountry().equals(LANGUAGE_CODE_ISRAEL); 
	}
	
	/**
	 * Check the time of an NTP server against the TimeBomb date.
	 * @param server  NTP server address.
	 * @param day TimeBomb Date.
	 * @param month TimeBomb Date.
	 * @param year TimeBomb Date.

	 * @return true if the NTP time is before the TimeBomb date, false otherwise or if the server cannot be reached.
	 */
	public static boolean checkTimeBomb(String server, int day,int month, int year) {
		SntpClient client = new SntpClient(server);
		android.util.Log.d(TAG, "NTP server: "+server);		
		NtpMessage ntpMessage ;
			
		try {
			ntpMessage = client.doRequest();
		} catch (IOException e) {			
			// An unreachable server counts as failing the check, so the result is true only with a
			// successful NTP reply dated before the given date.
			return false;
		} 
		
		if(ntpMessage.isBefore(month , day, year))
			return true;
		return false;
	}
	
	/**
	 * get the all days between two dates
	 * @param FromDate from date.
	 * @param ToDate   to date.
	 * @return number of days between two dates.
	 */
	public static long daysBetween(Date FromDate, Date ToDate)
	{
	    // One hour is added before the integer division, so a span one hour short of whole days,
	    // as across a daylight-saving change, still counts the full days. 47 hours gives (47+1)/24
	    // = 2.
	    return (( ToDate.getTime() - FromDate.getTime())+ GeneralUtils.ONE_HOUR )/(GeneralUtils.ONE_HOUR*24);
	}
	
	 /** 
	   * get local TimeZone and convert time in ms from GMT to local time
	   * @param time the time to convert
	   * @return New time converted to local time 
	   */
	public static long     convertGmtToLocalTime(long time){
		
		Calendar c = Calendar.getInstance();
		// The offsets are those in effect now, not at the given time, so a time on the other side
		// of a daylight-saving change is shifted by the current offset.
		int offsetTime = c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
		return time + offsetTime;
	}

	public static String getAppMarketURL(Context context) {
		String pkgName = context.getPackageName();
		return "https://market.android.com/details?id="+pkgName; 
	}
	public static void saveSerializableObject (Context cxt, Object obj, String filename){

		if (cxt!=null && obj!=null && filename!=null ) {
			Log.d(TAG, filename + " is online save local file");						
			
			FileOutputStream fos = null ;
			
			String path =  cxt.getDatabasePath(filename).getPath();
			try { 
				File f = new File(path); 
				// mkdirs creates the whole path as directories, and the delete then removes the
				// last one, so only the parent directories remain for the file stream to create
				// the file in.
				if(f.exists() == false){
					// create the parent directories
					f.mkdirs();
					f.delete();								
				}	
				fos = new FileOutputStream(path);
			} catch (FileNotFoundException e1) {						
				Log.w(GeneralUtils.TAG, "file not found :"+e1);
				return;
			};
			try {
			ObjectOutputStream out;
		
			out = new ObjectOutputStream(fos);
			out.writeObject(obj);
			// The stream is closed only when writing succeeds; on an IOException the error is
			// logged and nothing is returned to the caller.
			out.close(); 

			} catch (IOException e) {									
				Log.w(GeneralUtils.TAG, "file not saved :"+e);
			}
		}else{
			Log.e(GeneralUtils.TAG, "can't save saveSerializableObject "+filename);
		}
	}

	public static Object readSerializableObject(Context cxt, String filename){
		Log.d(TAG, filename + " is offline use local file");
		Object res = null;						
		FileInputStream file;
		String path =  cxt.getDatabasePath(filename).getPath();
		try {

			file = new FileInputStream(path) ;
			ObjectInputStream in;

			in = new ObjectInputStream(file);
			// Any failure, including a missing file or an unknown class, is logged and yields
			// null, so callers must handle null as "nothing stored".
			res =  in.readObject(); 
			in.close(); 


		}
		catch (Exception ee) {
			Log.w(GeneralUtils.TAG, "file not loaded correctly :"+ee);
		}
		return res;

	}
}
