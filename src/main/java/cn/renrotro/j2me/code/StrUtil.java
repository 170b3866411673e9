/*
 * String helpers: split and replace scan left to right with indexOf; formatDate prints calendar
 * fields.
 */
package cn.renrotro.j2me.code;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class StrUtil {

	// The parts between separators; an empty rest after the last one is no part
	static String[] split(String s, String separator) {
		Vector parts = new Vector();
		int from = 0;
		for (int i = s.indexOf(separator); i != -1; i = s.indexOf(separator, from)) {
			parts.addElement(s.substring(from, i));
			from = i + separator.length();
		}
		// For "a,b," with ",": the parts are "a" and "b", and from ends at 4, equal to the length,
		// so no empty third part is added.
		if (from < s.length()) parts.addElement(s.substring(from));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	// Replaces every occurrence
	static String replace(String s, String from, String to) {
		StringBuffer sb = new StringBuffer();
		int p0 = 0;
		for (int p1 = s.indexOf(from); p1 != -1; p1 = s.indexOf(from, p0)) {
			sb.append(s.substring(p0, p1)).append(to);
			p0 = p1 + from.length();
		}
		// Appends the tail after the last match; with no match the whole string comes back
		// unchanged.
		return sb.append(s.substring(p0)).toString();
	}

	static String formatDate(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// Calendar months start at 0, hence the +1; no field is zero-padded, so minute 7 prints as
		// 7.
		return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH)
				+ " " + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE) + ":" + c.get(Calendar.SECOND);
	}
}
