/*
 * Checks the text helpers behind the entry form directly, without opening any screen. Covered are
 * ParametrizeString's tag replacements (dates, counters, character picks, @setup, amounts in
 * words, added days, the dictionary and if), NumberSpeaker and NumberSpeakerEnglish, the formula
 * refresh in ButtonDialog, and the MonthSummaryKPiR line round trip. prefs starts the app host and
 * stores settings, because several replacements read from preferences.
 */
package pl.galrirex.tuit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules the entry form's fields rest on. */
@RunWith(TuitTestRunner.class)
public class ParametrizeStringTest {

    /**
     * The arguments are read as key, value pairs, so their count must be even.
     */
    private static SharedPreferencesWithSubString prefs(String... settings) {
        AppHarness.host();
        SharedPreferencesWithSubString prefs = new SharedPreferencesWithSubString(AppHarness.app());
        for (int i = 0; i < settings.length; i += 2) {
            prefs.edit().putString(settings[i], settings[i + 1]).commit();
        }
        return prefs;
    }

    @Test
    public void longerDateTagsGoBeforeTheirPrefixesAndCountersFillThePattern() {
        SharedPreferencesWithSubString prefs = prefs("ust_data", "2024-03-15", "ust_documentpattern", "FV/*");
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String[] out = ParametrizeString.parametrizateString("@datetimes|@datetime|@time|@datenow|@date|@NumerDowodu|@KolejnyNumerDowodu",
                prefs, 7, 8, "2024-03-15", false).split("\\|");
        assertTrue(out[0].matches(today.replace("-", "") + "\\d{4}"));
        assertTrue(out[1].matches(today + " \\d{2}:\\d{2}"));
        assertTrue(out[2].matches("\\d{2}:\\d{2}"));
        assertEquals(today, out[3]);
        assertEquals("2024-03-15", out[4]);
        assertEquals("FV/7", out[5]);
        assertEquals("FV/8", out[6]);
    }

    @Test
    public void leftAndRightTakeCharactersOfTheParameterAndSetupStoresASetting() {
        SharedPreferencesWithSubString prefs = prefs();
        // The braces list character positions, counted from the left for @L and from the right for
        // @R, so {1,2} gives "AB" and "ED". Position 9 is past the five characters and yields
        // nothing. @setup leaves no text and stores its value under its key.
        assertEquals("[kod]ABCDE[l]AB[r]ED[x]", ParametrizeString.parametrizateStringButtonDialog(
                "[kod]ABCDE[l]@L(kod:{1,2})[r]@R(kod:{1,2})[x]@L(kod:{9})@setup(ust_kolor:zielony)",
                null, null, prefs, 1, 2, "2024-03-15", false, null));
        assertEquals("zielony", prefs.getString("ust_kolor", ""));
    }

    @Test
    public void amountsInWordsInBothLanguages() {
        assertEquals("zero", NumberSpeaker.speakNumber(0));
        assertEquals("minus piętnaście", NumberSpeaker.speakNumber(-15));
        assertEquals("tysiąc dwieście trzydzieści cztery", NumberSpeaker.speakNumber(1234));
        assertEquals("dwadzieścia dwa tysiące pięćset", NumberSpeaker.speakNumber(22500));
        assertEquals("dwanaście tysięcy", NumberSpeaker.speakNumber(12000));
        assertEquals("pięć milionów sto jeden", NumberSpeaker.speakNumber(5000101));
        assertEquals("zero", NumberSpeakerEnglish.convert(0));
        assertEquals("minus fifteen", NumberSpeakerEnglish.convert(-15));
        assertEquals("one thousand two hundred thirty-four", NumberSpeakerEnglish.convert(1234));
        assertEquals("five million one hundred one", NumberSpeakerEnglish.convert(5000101));

        // @slownie speaks the part before the separator, @slowniepoznaku the part after it; spaces group digits
        prefs();
        // "1 234,05" is spoken as 1234 with the space dropped, the part after the comma, "05", as
        // five, and a field with no separator gives zero for @slowniepoznaku.
        assertEquals("[k]1 234,05[a]tysiąc dwieście trzydzieści cztery[b]pięć[c]zero[n]7",
                ParametrizeString.searchAndReplaceSlownieAndSlowniePoZnaku("[k]1 234,05[a]@slownie(k)[b]@slowniepoznaku(k)[c]@slowniepoznaku(n)[n]7", AppHarness.app()));
        // A value that is not a number also removes the tag, leaving nothing after [a].
        assertEquals("[k]abc[a]", ParametrizeString.searchAndReplaceSlownieAndSlowniePoZnaku("[k]abc[a]@slownie(k)", AppHarness.app()));
        // a field the text does not hold removes the tag
        assertEquals("[a][b]", ParametrizeString.searchAndReplaceSlownieAndSlowniePoZnaku("[a]@slownie(brak)[b]@convert(brak)", AppHarness.app()));
        // Setting the separator preference to "." makes the dot split the whole part, 12, from the
        // rest, 05.
        prefs("ust_whichseparator", ".");
        assertEquals("[k]12.05[a]dwanaście[b]pięć", ParametrizeString.searchAndReplaceSlownieAndSlowniePoZnaku("[k]12.05[a]@slownie(k)[b]@slowniepoznaku(k)", AppHarness.app()));
    }

    @Test
    public void addedDaysCrossTheMonthAndTheDictionaryReplacesKnownWords() {
        // Three days from the 27th cross February's 29 days into the next month. An unknown field
        // leaves @dodajDni as it was, unlike @slownie, which is removed.
        assertEquals("[d]2024-02-27[t]2024-03-01[u]@dodajDni(x,1)",
                ParametrizeString.searchAndReplaceAddDays("[d]2024-02-27[t]@dodajDni(d,3)[u]@dodajDni(x,1)", AppHarness.app()));
        prefs("ust_dictionary", "[PL]Polska[DE]Niemcy");
        // Each known code is replaced by its word from the [code]word dictionary, and an unknown
        // code keeps its tag.
        assertEquals("Niemcy, Polska, @slownik(FR)",
                ParametrizeString.searchSlownikAndReplace("@slownik(DE), @slownik(PL), @slownik(FR)", AppHarness.app()));
    }

    @Test
    public void ifComparesTextExactlyAndNumbersAsNumbers() {
        // szukajWithFormat splits the text into named fields, which the if expressions reference
        // as {name}.
        OneRowReport.SzukajResult fields = OneRowReport.szukajWithFormat("[kwota]150[typ]FV[opis]faktura", false, null, false);
        assertEquals("duza", ParametrizeString.resolveIfAndReturnReplaceValue("if({kwota}>99?duza:mala)", fields));
        assertEquals("mala", ParametrizeString.resolveIfAndReturnReplaceValue("if({kwota}<99?duza:mala)", fields));
        // "=" compares text exactly and case-sensitively, so FV matches and fv does not. The true
        // branch can itself reference a field, {opis}.
        assertEquals("faktura", ParametrizeString.resolveIfAndReturnReplaceValue("if({typ}=FV?{opis}:inne)", fields));
        assertEquals("inne", ParametrizeString.resolveIfAndReturnReplaceValue("if({typ}=fv?{opis}:inne)", fields));
        // Comparing the non-numeric field typ with ">" gives an empty result instead of either
        // branch.
        assertEquals("", ParametrizeString.resolveIfAndReturnReplaceValue("if({typ}>1?a:b)", fields));
    }

    @Test
    public void formulaFieldsAreRecomputedAndDivisionByZeroGivesZero() {
        // s = a*b = 7*2 is rewritten from 1 to 14, and q = a:c divides by c = 0, giving 0. The
        // text outside the fields and the empty [] stay as they are.
        assertEquals("Start [a]7[b]2[s=a*b]14[q=a:c]0[c]0[]koniec",
                ButtonDialog.aktualizacjaObliczen("Start [a]7[b]2[s=a*b]1[q=a:c]5[c]0[]koniec", null));
    }

    @Test
    public void aMonthSummaryLineReadsBackAndABadLineGivesNull() {
        // Ten constructor values plus one changed entry in each of three arrays must all survive
        // toString and parsing back. A line with too few fields gives null.
        MonthSummaryKPiR month = new MonthSummaryKPiR(11, 2023, 1, 2, 3, 4, 5, 6, 7, -8);
        month.getListVAT()[46] = 9;
        month.getListPITwart()[10] = -3;
        month.getDodatkList()[8] = 5;
        MonthSummaryKPiR back = MonthSummaryKPiR.createNewMonthSummaryKPiR(month.toString());
        assertEquals(month.toString(), back.toString());
        assertEquals(11, back.getMonth());
        assertEquals(-8, back.getP14());
        assertEquals(9, back.getListVAT()[46]);
        assertEquals(-3, back.getListPITwart()[10]);
        assertEquals(5, back.getDodatkList()[8]);
        assertNull(MonthSummaryKPiR.createNewMonthSummaryKPiR("11;2023;x"));
    }
}
