package jp.co.garvebex.sdk.push.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * DateTimeUtils.
 */
public final class DateTimeUtils {
    
    /** The Constant DATETIME_FORMAT_FULL. */
    public final static String DATETIME_FORMAT_FULL = "yyyy-MM-dd HH:mm:ss";
    
    /** The Constant DATE_FORMAT. */
    public final static String DATE_FORMAT = "yyyy/MM/dd";
    
    /**
     * Prevent instance it.
     */
    private DateTimeUtils(){
        
    }

	/**
	 * Date to string.
	 *
	 * @param date the date
	 * @param format the format
	 * @return the string
	 */
	public static String dateToString(Date date, String format){
		SimpleDateFormat formatDate = null;
		String strDate = "";
		// Locale.JAPAN fixes names and digits regardless of the device locale. A new formatter is
		// made each call because SimpleDateFormat is not thread-safe.
		formatDate = new SimpleDateFormat(format, Locale.JAPAN);
		try{
			// If format throws, for example on a null date, the current time is formatted instead.
			strDate = formatDate.format(date);
		}catch (Exception e){
			strDate = formatDate.format(new Date());
		}

		return strDate;
	}
    
    /**
     * Format date.
     *
     * @param stringDate the string date
     * @param formatDate the format date
     * @return the date
     */
    public static Date formatDate(String stringDate, String formatDate){
        SimpleDateFormat format = new SimpleDateFormat(formatDate, Locale.JAPAN);
        // The current time is the fallback when parsing fails, so callers cannot tell a bad string
        // from "now".
        Date result = Calendar.getInstance().getTime();
        try {
            result = format.parse(stringDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }
}
