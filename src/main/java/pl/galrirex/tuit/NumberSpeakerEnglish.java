/*
 * Spells an int in English words the way the Polish speller does. It uses three-digit groups from
 * the low end, each spelled by convertHundreds with "thousand", "million" or "billion" after it,
 * highest first. A negative number gets "minus" and zero gives "zero". The group words take no
 * plural form.
 */
package pl.galrirex.tuit;

/**
 * Spells an integer in English words, e.g. 1234 gives "one thousand two hundred thirty-four".
 * Used for the amount in words (<convert>, <convertafterchar>).
 */
public class NumberSpeakerEnglish {

    private static final String[] UNITS = {"", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine",
            "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen", "eighteen", "nineteen"};
    private static final String[] TENS = {"", "", "twenty", "thirty", "forty", "fifty", "sixty", "seventy", "eighty", "ninety"};
    private static final String[] GROUPS = {"", "thousand", "million", "billion"};

    public static String convert(int number) {
        if (number == 0) return "zero";
        // long, so that Integer.MIN_VALUE can be negated
        long value = number;
        if (value < 0) {
            value = -value;
        }
        String result = "";
        int group = 0;
        while (value > 0) {
            int part = (int) (value % 1000);
            value = value / 1000;
            // Empty groups are skipped, so 1 000 001 gives "one million one".
            if (part > 0) {
                String words = convertHundreds(part);
                if (group > 0) words += " " + GROUPS[group];
                result = result.equals("") ? words : words + " " + result;
            }
            group++;
        }
        if (number < 0) result = "minus " + result;
        return result;
    }

    // 1..999
    private static String convertHundreds(int number) {
        String result = number / 100 > 0 ? UNITS[number / 100] + " hundred" : "";
        int rest = number % 100;
        String restWords;
        // Below 20, UNITS holds the whole word. Above it, tens and units are joined by a hyphen,
        // so 45 gives "forty-five".
        if (rest < 20) {
            restWords = UNITS[rest];
        } else {
            restWords = TENS[rest / 10];
            if (rest % 10 > 0) restWords += "-" + UNITS[rest % 10];
        }
        if (!restWords.equals("")) result = result.equals("") ? restWords : result + " " + restWords;
        return result;
    }
}
