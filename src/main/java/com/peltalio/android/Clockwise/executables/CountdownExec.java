package com.peltalio.android.Clockwise.executables;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class CountdownExec extends Module {
	private final Calendar calendar = Calendar.getInstance();
	private SimpleDateFormat dateFormat;
	private int year, month, dayOfMonth;
	private String savedModule;
	
	// module is "<title>:<month>/<day>/<year>"
	public CountdownExec(Context context, String module) {
		super(context, null);
		savedModule = module;
		
		// Everything after the last ':' is the date, so the title may hold a ':'. The year is read
		// after the last '/', the month before the first '/', and the day between them.
		String todate = module.substring(module.lastIndexOf(':')+1);
		year = Integer.parseInt(todate.substring(todate.lastIndexOf('/')+1));
		month = Integer.parseInt(todate.substring(0, todate.indexOf('/')));
		dayOfMonth = Integer.parseInt(todate.substring(todate.indexOf('/')+1, todate.lastIndexOf('/')));
		
		dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		sb = new StringBuilder();
	}
	
	@Override
	public void execute() {
		calendar.setTimeInMillis(System.currentTimeMillis());
		// Calendar.MONTH is zero-based, hence the +1. Month and day are not zero-padded, and the
		// lenient "yyyy-MM-dd" parser still accepts single digits.
		String curDate = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH)+1) + "-" + calendar.get(Calendar.DAY_OF_MONTH);
		String toDate = year + "-" + month + "-" + dayOfMonth;
		try {
			int days;
			// Zero or a date already passed (a day the module did not run) ends the countdown.
			if ((days = getDays(curDate, toDate)) <= 0) {
				sb.append("Countdown:Countdown for "+this.savedModule.substring(0, this.savedModule.lastIndexOf(':'))+" has been reached. ");
				// The countdown is finished, so drop it from the saved countdowns
				Set<String> countdownSet = sharedPreferences.getStringSet("COUNTDOWN_PREFS", null);
				if (countdownSet != null) {
					// The set returned by getStringSet must not be modified in place, so a copy is
					// edited and written back.
					Set<String> updatedSet = new HashSet<>(countdownSet);
					for (String mod : updatedSet) {
						if (mod.equals(this.savedModule)) {
							updatedSet.remove(mod);
							break;
						}
					}
					sharedPreferences.edit().putStringSet("COUNTDOWN_PREFS", updatedSet).apply();
				}
			}
				
			else if (days == 1)
				sb.append("Countdown:There is " + days + " day until " + this.savedModule.substring(0, this.savedModule.lastIndexOf(':'))+". ");
			else 
				sb.append("Countdown:There are " + days + " days until " + this.savedModule.substring(0, this.savedModule.lastIndexOf(':'))+". ");
			deferred.resolve(getResult());
		} catch (ParseException e) {
			sb.append("Parse error in countdown");
			// Resolves with an empty string; the parse message in sb is not returned.
			deferred.resolve("");
		}
	}
	
	/**
	 * Both dates parse to local midnight, so the difference is a whole number of days except
	 * across a daylight saving change.
	 */
	private int getDays(String startDate, String endDate) throws ParseException {
		long startTimeInMillis = dateFormat.parse(startDate).getTime();
		long endTimeInMillis = dateFormat.parse(endDate).getTime();
		// Rounded so that daylight saving shifts do not lose a day
		return (int) Math.round((endTimeInMillis - startTimeInMillis) / (1000.0 * 60 * 60 * 24));
	}
}
