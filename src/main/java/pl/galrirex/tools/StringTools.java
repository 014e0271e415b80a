/*
 * Replaces the value after each tag for a given key in a bracket-tagged string and returns the new
 * string, leaving the input unchanged.
 */
package pl.galrirex.tools;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringTools {

	public static String replaceParameterValueInString(String text, String key,
			String newvalue) {
		Matcher m;

		Log.v("FILL", "Funkcja replaceParameterValue. Parametry wejsciowe: key: " + key
				+ " || newvalue: " + newvalue + " || text: " + text);

		// Square brackets are stripped from the key before it goes into the pattern. For the text
		// "[name]old[x]", the key "name" and the value "Ann", group 1 is "[name]", group 2 is
		// "old", and the result is "[name]Ann[x]".
		String fillInputRegExp = "(\\["
				+ key.replace("[", "").replace("]", "") + "[\\{[^\\[]*\\}]*\\])([^\\[]*)";
		m = Pattern.compile(fillInputRegExp).matcher(text);

		String returningText = "" + text;
		while (m.find()) {
			if (m.groupCount() == 2) {
				Log.v("FILL", "gr1: " + m.group(1) + " || gr2: " + m.group(2));

				// replaceAll with a quoted pattern changes every copy of the same tag and value
				// pair, and quoteReplacement keeps any "$" or "\" in newvalue literal.
				returningText = returningText.replaceAll( Pattern.quote(m.group(1) + m.group(2)), Matcher.quoteReplacement(m.group(1) + newvalue));

			}
		}
		return returningText;
	}
	
}
