/*
 * Spells an int in Polish words. speakNumber cuts the absolute value into three-digit groups from
 * the low end and spells each nonzero group with speakHundreds. It then adds the thousand, million
 * or billion word in the form the group's last digits need. Each new group goes in front of the
 * words so far, so the highest comes first, and "minus" is put before a negative number. Zero
 * never reaches the loop and gives "zero".
 */
package pl.galrirex.tuit;

/**
 * Spells an integer in Polish words, e.g. 1234 gives "tysiąc dwieście trzydzieści cztery".
 * Used for the amount in words (@slownie, <slownie>).
 */
public class NumberSpeaker {

    private static final String[] UNITS = {"", "jeden", "dwa", "trzy", "cztery", "pięć", "sześć", "siedem", "osiem", "dziewięć"};
    private static final String[] TEENS = {"dziesięć", "jedenaście", "dwanaście", "trzynaście", "czternaście", "piętnaście",
            "szesnaście", "siedemnaście", "osiemnaście", "dziewiętnaście"};
    private static final String[] TENS = {"", "", "dwadzieścia", "trzydzieści", "czterdzieści", "pięćdziesiąt",
            "sześćdziesiąt", "siedemdziesiąt", "osiemdziesiąt", "dziewięćdziesiąt"};
    private static final String[] HUNDREDS = {"", "sto", "dwieście", "trzysta", "czterysta", "pięćset", "sześćset",
            "siedemset", "osiemset", "dziewięćset"};
    // Forms for 1, for 2-4 (not 12-14) and for the rest, per power of a thousand.
    private static final String[][] GROUPS = {
            {"", "", ""},
            {"tysiąc", "tysiące", "tysięcy"},
            {"milion", "miliony", "milionów"},
            {"miliard", "miliardy", "miliardów"}};

    public static String speakNumber(int number) {
        if (number == 0) return "zero";
        // long, so that Integer.MIN_VALUE can be negated
        long value = number;
        String result = "";
        if (value < 0) {
            value = -value;
        }
        // The power of a thousand of the current part. 2 147 483 648 splits into 648, 483, 147 and
        // 2, so group reaches 3 at most and GROUPS[group] stays in range.
        int group = 0;
        while (value > 0) {
            int part = (int) (value % 1000);
            value = value / 1000;
            if (part > 0) {
                String words;
                // A bare one in a higher group is only the group word: 1000 gives "tysiąc", not
                // "jeden tysiąc".
                if (group > 0 && part == 1) {
                    words = GROUPS[group][0];
                } else {
                    words = speakHundreds(part);
                    if (group > 0) {
                        int lastDigit = part % 10;
                        int lastTwoDigits = part % 100;
                        // A group ending in 2-4, but not 12-14, takes the second form. 22 000
                        // gives "dwadzieścia dwa tysiące", 12 000 gives "dwanaście tysięcy" and 5
                        // 000 gives "pięć tysięcy".
                        if (lastDigit >= 2 && lastDigit <= 4 && (lastTwoDigits < 12 || lastTwoDigits > 14)) {
                            words += " " + GROUPS[group][1];
                        } else {
                            words += " " + GROUPS[group][2];
                        }
                    }
                }
                result = result.equals("") ? words : words + " " + result;
            }
            group++;
        }
        if (number < 0) result = "minus " + result;
        return result;
    }

    // 1..999
    private static String speakHundreds(int number) {
        // Example: 215 gives "dwieście" and TEENS[5] "piętnaście". 40 gives TENS[4] alone, and 7
        // gives UNITS[7] after an empty TENS[0]. 300 leaves restWords empty, so the result is only
        // "trzysta".
        String result = HUNDREDS[number / 100];
        int rest = number % 100;
        String restWords;
        if (rest >= 10 && rest < 20) {
            restWords = TEENS[rest - 10];
        } else {
            restWords = TENS[rest / 10];
            if (rest % 10 > 0) restWords = restWords.equals("") ? UNITS[rest % 10] : restWords + " " + UNITS[rest % 10];
        }
        if (!restWords.equals("")) result = result.equals("") ? restWords : result + " " + restWords;
        return result;
    }
}
