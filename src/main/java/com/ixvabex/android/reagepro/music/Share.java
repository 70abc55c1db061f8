package com.ixvabex.android.reagepro.music;

import android.content.Intent;

import java.util.regex.Pattern;

public class Share 
{
    /**
     * The reluctant ".*?" ends each match at the first '>', DOTALL lets a tag span lines, and
     * case-insensitivity also catches <BR>.
     */
    private static final Pattern _brTagPattern = Pattern.compile("<br.*?>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern _allTagPattern = Pattern.compile("<.*?>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern _lfPattern = Pattern.compile("\n+", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    
    /**
     * create Intent object for social share.
     * 
     * @param aText share string
     * @param aUrl  share url string
     * @return Intent object
     */
    public static Intent socialShare(final String aText, final String aUrl)
    {
		Intent intent = new Intent();

		// Intent Object
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("text/plain"); 

		// A null or empty URL sends the text alone; otherwise the URL is appended after a single
		// space.
		if (aUrl == null || "".equals(aUrl)) {
			intent.putExtra(Intent.EXTRA_TEXT, aText);
		} else {
			intent.putExtra(Intent.EXTRA_TEXT, aText + " " + aUrl);
		}

		return intent;
    }
    
    /**
     * create Intent object for calendar 
     * to register an event.
     *
     * @param aTitle         event title
     * @param aDescription   event description
     * @param aBeginDateTime start date-time 
     * @param aEndDateTime   end date-time
     * @return               Intent object
     */
    public static Intent calendarAdd(final String aTitle, final String aDescription, final long aBeginDateTime, final long aEndDateTime)
    {
		Intent intent = new Intent(Intent.ACTION_EDIT);
		
        intent.setType("vnd.android.cursor.item/event");

        intent.putExtra("title", aTitle);
        
        // turn br-tags into line feeds, remove other html-tags and collapse repeated line feeds
        if (aDescription != null)
        {
        	// br tags must become line feeds before all tags are stripped, or they would vanish
        	// without a break: "a<br/>b<p>c</p>" gives "a\nbc".
        	String desc = _brTagPattern.matcher(aDescription).replaceAll("\n");
        	desc = _allTagPattern.matcher(desc).replaceAll("");
        	// Runs of line feeds collapse to one, then the ends are trimmed: "\na\n\n\nb\n" gives
        	// "a\nb".
        	desc = _lfPattern.matcher(desc).replaceAll("\n").trim();
        	intent.putExtra("description", desc);
        }
        
        // Calendar apps read beginTime and endTime as milliseconds since the epoch.
        intent.putExtra("beginTime", aBeginDateTime);
        intent.putExtra("endTime", aEndDateTime);
        
        return intent;
     }
}
