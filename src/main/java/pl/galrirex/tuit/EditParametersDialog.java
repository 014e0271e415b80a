/*
 * Builds a dialog that splits the parameter text of a source EditText into one labelled
 * NumberEditorView per key found by OneRowReport, and writes the edited values back into that text
 * on save. All handlers share the editors in listEditText. The save button rebuilds the text from
 * them. The server button fills them from a stored file, the special-word button starts a download
 * for the focused word, and setNewValuesInField fills them by exact key. The [@updateDate] and
 * [@updateNumber] rows go to editTextDate and dataEditor instead of the text. Disabled editors
 * show results computed from two other editors, once at construction and again after each edit
 * through CustomTextWatcher.
 */
package pl.galrirex.tuit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Pattern;

import pl.galrirex.interfaces.DataEditor;
import pl.galrirex.tools.ToastMaker;

public class EditParametersDialog extends Dialog {
    EditText editTextFromDialog;
    DataEditor dataEditor;
    EditText editTextDate;
    Activity activity;
    ButtonDialog buttonDialog;
    SharedPreferencesWithSubString preferences;
    /**
     * Compared with keyListWithoutFormat, not with the displayed key; null means no row asks for
     * focus.
     */
    String focusParameterName;
    /**
     * Parallel to listTextView: index i is the editor for the label at the same index, in the
     * order keys were found, hidden rows included.
     */
    ArrayList<NumberEditorView> listEditText = new ArrayList<>();
    ArrayList<TextView> listTextView = new ArrayList<>();
    ImageButton imageButtonFillDataForSpecialWord;

    public EditParametersDialog(final Context context, EditText editTextFromDialog, DataEditor dataEditor, EditText editTextDate, Activity activity, String focusParameterName) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.parameters_dialog);

        this.editTextFromDialog = editTextFromDialog;
        this.editTextDate = editTextDate;
        this.focusParameterName = focusParameterName;
        this.dataEditor = dataEditor;
        this.activity = activity;
        this.buttonDialog = buttonDialog;

        preferences = (new SharedPreferencesWithSubString(context));
        LinearLayout layout = (LinearLayout) findViewById(R.id.listParametersLayout);

        OneRowReport.SzukajResult resultFind;
        // keyList, map and keyListWithoutFormat are read at the same index i below, so they must
        // line up entry for entry; the loop runs map.size() times, so keyList must hold at least
        // that many keys.
        resultFind = OneRowReport.szukajWithFormat(editTextFromDialog.getText().toString(), false, preferences.getString("ust_additional_parameters_for_use", null), true);


        imageButtonFillDataForSpecialWord = (ImageButton) findViewById(R.id.imageButtonDownloadDataFromServerForSpecialWord);

        for (int i = 0; i < resultFind.map.size(); i++) {

            String displayKeyWithFormat = resultFind.keyList.get(i);
            Log.v("Kalk",displayKeyWithFormat);
            String key = resultFind.keyList.get(i);
            String value = resultFind.map.get(key);

            TextView textView = new TextView(getContext());
            // Label and editor show the key with "[[" reduced to "[", while the hidden-row test
            // below still sees the unreduced key.
            textView.setText(key.replace("[[", "["));
            NumberEditorView et = new NumberEditorView(getContext(),key.replace("[[", "["), imageButtonFillDataForSpecialWord);
            et.getEditText().setTextNewMethod(value);
            // Each editor gets its own watcher, so an edit to any of them reaches the derived
            // fields that use it.
            et.getEditText().addTextChangedListener(new CustomTextWatcher(et));

            if(focusParameterName != null)
            {
                if(resultFind.keyListWithoutFormat.get(i).equals(focusParameterName)) {
                    et.requestFocus();
                    // If several rows match the focus name, each calls requestFocus in turn.
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                }
            }

            layout.addView(textView);
            layout.addView(et);

            listEditText.add(et);
            listTextView.add(textView);

            // Rows whose key holds "[[" are hidden but stay in listEditText, so the save loop and
            // the arithmetic still read and write them.
            if (displayKeyWithFormat.contains("[["))
            {
                textView.setVisibility(View.GONE);
                et.setVisibility(View.GONE);
            }
        }



        findViewById(R.id.buttonSaveChangeParametrs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Works on a copy of the source text; each editor's value is spliced in turn and
                // the result is written back once at the end.
                String textFromDialog = EditParametersDialog.this.editTextFromDialog.getText().toString();

                for (int i = 0; i < listEditText.size(); i++) {
                    String key = listEditText.get(i).getEditText().getKey();
                    String value = listEditText.get(i).getEditText().getTextNewMethod().toString();

                    if(key.equals("[@updateDate]"))
                    {
                        // The else belongs to the inner if: with editTextDate null the row is
                        // skipped with no toast. Only an invalid value with a date field present
                        // shows the toast. The regex checks only the shape of four digits, dash,
                        // two digits, dash, two digits.
                        if(editTextDate != null)
                            if(value != null && value.trim().length()>0 && value.matches("\\d{4}-\\d{2}-\\d{2}"))
                                editTextDate.setText(value);
                            else
                            {
                                ToastMaker.makeText(getContext(),
                                        "Warto\u015b\u0107 w polu [@updateDate] jest nieprawid\u0142owa. W zwi\u0105zku z tym nie dokonano zmian.",Toast.LENGTH_LONG,true);
                            }
                    } else if(key.contains("[@updateNumber"))
                    {
                        // Same nesting as above: a null dataEditor skips the row silently.
                        // contains matches any key holding "[@updateNumber", not only an exact
                        // one.
                        if(dataEditor != null)
                            if(value != null && value.trim().length()>0 && isInteger(value))
                            {
                                dataEditor.setNewNumber(Integer.parseInt(value));
                            }else {
                                ToastMaker.makeText(getContext(),
                                        "Warto\u015b\u0107 w polu [@updateNumber] jest nieprawid\u0142owa. W zwi\u0105zku z tym nie dokonano zmian.",Toast.LENGTH_LONG,true);
                            }
                    } else
                    {
                        // The old value runs from just after the first occurrence of the key to
                        // the next "[" or, when none follows, to the end. Example: text
                        // "[a]5[b]7", key "[a]", value "9": start 0+3=3, stop 4, old "5", result
                        // "[a]9[b]7".
                        int indexParamStart = textFromDialog.indexOf(key);
                        indexParamStart += key.length();
                        int indexParamStop = textFromDialog.indexOf("[", indexParamStart);
                        // indexOf gives -1 when no "[" follows; a found stop is never below the
                        // start, so this test catches that case.
                        if (indexParamStop < 1) indexParamStop = textFromDialog.length();

                        String textusun = textFromDialog.substring( indexParamStart, indexParamStop );

                        // String.replace changes every occurrence of this key with that old value,
                        // not only the first.
                        textFromDialog = textFromDialog.replace(key + textusun, key + value);
                    }
                }
                // The dialog closes even after a toast reported a rejected date or number; those
                // targets keep their old values.
                EditParametersDialog.this.editTextFromDialog.setText(textFromDialog);
                EditParametersDialog.this.dismiss();
            }
        });


        ImageButton addDataFromServer = (ImageButton) findViewById(R.id.imageButtonFillDataServerData);
        addDataFromServer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try{
                    // Reads the file named by DownloadFieldDataFromServerMechanism.filename inside
                    // the app's directory on external storage.
                    FileInputStream fis = new FileInputStream(Environment.getExternalStorageDirectory().getPath()+
                            "/"+ EditParametersDialog.this.activity.getString(R.string.main_directory_name)+"/"+ DownloadFieldDataFromServerMechanism.filename);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(fis));

                    String allDataFromServer = "";
                    String line = null;
                    // Lines are joined with no separator, dropping empty lines and any line
                    // containing specialcharacter.
                    while ((line = reader.readLine()) != null)
                        if(!line.equals("") && !line.contains(DownloadFieldDataFromServerMechanism.specialcharacter))
                            allDataFromServer += line;
                    reader.close();


                    OneRowReport.SzukajResult resultFind;
                    resultFind = OneRowReport.szukaj(allDataFromServer,false, EditParametersDialog.this.preferences.getString("ust_additional_parameters_for_use", null));

                    for (int i = 0; i < resultFind.map.size(); i++) {
                        String paramName = resultFind.keyList.get(i);
                        String key = paramName;
                        String value = resultFind.map.get(key);

                        // Accepts an editor key that starts with "[" and the bracket-stripped
                        // name, with no further "[" after that. The middle part is a character
                        // class, so any run of characters other than "[" may come before the
                        // closing "]". Example: name from "[p]" matches "[p]" and "[p{x}]y".
                        for(int j=0; j < EditParametersDialog.this.listEditText.size(); j++)
                            if(Pattern.matches("\\["+Pattern.quote(paramName.replace("[","").replace("]",""))+"[\\{[^\\[]*\\}]*\\][^\\[]*"
                                    , EditParametersDialog.this.listEditText.get(j).getEditText().getKey()))
                                EditParametersDialog.this.listEditText.get(j).getEditText().setTextNewMethod(value);
                    }
                    // Reached only when the whole file was read and applied; the server flag is
                    // stored after this toast.
                    ToastMaker.makeText(getContext(), "Wczytano dane z serwera",Toast.LENGTH_SHORT,false);

                    (new SharedPreferencesWithSubString(getContext())).edit().
                            putBoolean("b_ust_use_parameters_from_server", true).commit();

                }catch (Exception e) {e.printStackTrace();
                    // Any failure, such as a missing file, ends here. Editors filled before it
                    // keep their new values, and the server flag is not stored.
                    ToastMaker.makeText(getContext(), "B\u0142\u0105d przy przetwarzaniu danych.",Toast.LENGTH_SHORT,true);
                }
            }
        });


        imageButtonFillDataForSpecialWord.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // If several editors reported focus, the last in list order would be used.
                NumberEditorView neWithFocus = null;
                for(int j=0; j < EditParametersDialog.this.listEditText.size(); j++)
                    if(EditParametersDialog.this.listEditText.get(j).getEditText().isFocused())
                    {
                        neWithFocus = EditParametersDialog.this.listEditText.get(j);
                    }
                if(neWithFocus == null){
                    ToastMaker.makeText(getContext(), "Nieprawid\u0142owo wskazano s\u0142owo kluczowe. Wska\u017c ponownie.",Toast.LENGTH_LONG,true);
                    // The button is hidden on failure as well as after a download starts.
                    imageButtonFillDataForSpecialWord.setVisibility(View.INVISIBLE);
                    return;
                }

                String specialWord = null;

                // Min and max order the bounds, since a selection can be made right to left.
                int selectionStart = Math.min(neWithFocus.getEditText().getSelectionStart(), neWithFocus.getEditText().getSelectionEnd());
                int selectionStop = Math.max(neWithFocus.getEditText().getSelectionStart(), neWithFocus.getEditText().getSelectionEnd());

                // With only a caret, the word around it is taken: at 0 only the part to the right,
                // at the end only the part to the left, otherwise both halves joined. Example: "ab
                // cd" with the caret at 1 gives "a"+"b" = "ab".
                if(selectionStop == selectionStart)
                {
                    if(selectionStart == 0) { //jest na początku
                        specialWord = getWord(neWithFocus.getEditText().getTextNewMethod().toString(), false, selectionStop);
                    }
                    else if(selectionStart == neWithFocus.getEditText().getTextNewMethod().length())
                    {
                        specialWord = getWord(neWithFocus.getEditText().getTextNewMethod().toString(), true, selectionStop);
                    }
                    else
                    {
                        specialWord = getWord(neWithFocus.getEditText().getTextNewMethod().toString(), true, selectionStop)+
                                getWord(neWithFocus.getEditText().getTextNewMethod().toString(), false, selectionStop);
                    }
                }
                else
                {
                    // A real selection is used only if every character is a word character; a
                    // single space or punctuation mark leaves specialWord null.
                    String tempSpecialWord = neWithFocus.getEditText().getTextNewMethod().toString().substring(selectionStart, selectionStop);

                    char[] tempChar = tempSpecialWord.toCharArray();
                    boolean ok = true;
                    for (int j = 0; j < tempChar.length; j++) {
                        if(!isGitCharakter(tempChar[j])) ok = false;
                    }
                    if(ok) specialWord = tempSpecialWord;
                }
                if(specialWord != null)
                {
                    Log.v("Special", "SpecialWord: "+specialWord);

                    // The download runs on its own thread and is given the activity and this
                    // dialog.
                    new DownloadFieldDataFromServerForSpecialWord(EditParametersDialog.this.activity, EditParametersDialog.this, specialWord).start();
                    v.setVisibility(View.INVISIBLE);
                }
                else
                {
                    ToastMaker.makeText(getContext(), "Nieprawid\u0142owo wskazano s\u0142owo kluczowe. Wska\u017c ponownie.",Toast.LENGTH_LONG,true);
                    imageButtonFillDataForSpecialWord.setVisibility(View.INVISIBLE);
                }
            }
        });


        // compute disabled (derived) fields from their two operand fields: + - * :
        Log.v("Kurcze", " EditParameters sprawdzanie działań matematycznych");
        // A disabled editor is recomputed once for each editor whose display key equals one of its
        // operand names.
        for(int i=0; i < listEditText.size(); i++)
        {
            NumberEditorView currentNE = listEditText.get(i);

            for(int j=0; j < listEditText.size(); j++)
            {
                if(! listEditText.get(j).getEditText().isEnabled())
                {
                    String operator = listEditText.get(j).getEditText().getOperator();
                    String pole1 = listEditText.get(j).getEditText().getPole1();
                    String pole2 = listEditText.get(j).getEditText().getPole2();

                    // Operands that are missing, empty or not an int stay 0, because parse errors
                    // are swallowed. If several editors share the operand's display key, the last
                    // one read wins.
                    int a = 0;
                    int b = 0;
                    boolean isOperationNecessary = false;

                    if(pole1.equals(currentNE.getEditText().getDisplayKey()))
                    {
                        try{
                            a=Integer.parseInt(currentNE.getEditText().getTextNewMethod().toString());
                        }catch(Exception e){}


                        for(int k=0; k < listEditText.size(); k++)
                        {
                            if(listEditText.get(k).getEditText().getDisplayKey().equals(pole2))
                            {
                                try
                                {
                                    b=Integer.parseInt(listEditText.get(k).getEditText().getTextNewMethod().toString());
                                } catch(Exception e){}
                            }
                        }
                        isOperationNecessary = true;
                    }

                    // When pole1 and pole2 name the same editor, both branches run and a and b
                    // both end up as its value.
                    if(pole2.equals(currentNE.getEditText().getDisplayKey()))
                    {
                        try{
                            b=Integer.parseInt(currentNE.getEditText().getTextNewMethod().toString());
                        }catch(Exception e){}

                        for(int k=0; k < listEditText.size(); k++)
                        {
                            if(listEditText.get(k).getEditText().getDisplayKey().equals(pole1))
                            {
                                try
                                {
                                    a=Integer.parseInt(listEditText.get(k).getEditText().getTextNewMethod().toString());
                                } catch(Exception e){}
                            }
                        }
                        isOperationNecessary = true;
                    }
                    Log.v("Parameter",isOperationNecessary+":"+pole1+";"+pole2);
                    if(isOperationNecessary)
                    {
                        String result = ""+0;
                        try{
                            // The operator is the one of the formula after "=", so a name holding
                            // + - * : does not change it. Arithmetic is on int: 7:2 gives 3 and
                            // overflow wraps. Division by zero throws ArithmeticException and
                            // yields "0".
                            if(operator.contains("+")) result = ""+ (a+b);
                            // Each test is separate, so an operator holding several symbols takes
                            // the last match in the order + - * :.
                            if(operator.contains("-")) result = ""+ (a-b);
                            if(operator.contains("*")) result = ""+ (a*b);
                            if(operator.contains(":")) result = ""+ (a/b);
                        } catch(Exception e)
                        {
                            result = ""+0;
                        }
                        // An operator with none of the four symbols still writes "0".
                        listEditText.get(j).getEditText().setTextNewMethod(result);

                    }
                }
            }
        }
        Log.v("Kurcze", " EditParameters i poooooooo sprawdzanie działań matematycznych");
    }

    /**
     * In Java regex \w matches only ASCII letters, digits and underscore, so accented letters end
     * a word; the string form is true only for a one-character string.
     */
    private boolean isGitCharakter(String znak){
        return znak.matches("\\w");
    }

    private boolean isGitCharakter(char znak){
        return (""+znak).matches("\\w");
    }

    /**
     * Scans from positionStart, leftward from the character before it or rightward from it, while
     * characters are word characters. It returns the run between where the scan stopped and
     * positionStart. Example: "ab cd" at 2: left gives "ab", right stops at the space at once and
     * gives "".
     */
    private String getWord(String currentTextFromEditTextWithoutPartOfKey, boolean isLeft, int positionStart)
    {
        int i = positionStart - (isLeft?1:0);
        char[] array = currentTextFromEditTextWithoutPartOfKey.toCharArray();
        for(; i>-1 && (i<array.length)
                && isGitCharakter(array[i]); i+=(isLeft? -1:1));

        if(isLeft)
        {
            return currentTextFromEditTextWithoutPartOfKey.substring(i+1,positionStart);
        }
        else{
            return currentTextFromEditTextWithoutPartOfKey.substring(positionStart,i);
        }
    }


    /**
     * Matching here is by exact key equality, unlike the pattern used for the server file; keys in
     * newValues with no matching editor are ignored.
     */
    public void setNewValuesInField(String newValues)
    {
        Log.v("Kurcze", " Start setNewValues pierdu");
        OneRowReport.SzukajResult resultFind;
        resultFind = OneRowReport.szukaj(newValues, false, preferences.getString("ust_additional_parameters_for_use", null));
        for (int i = 0; i < resultFind.map.size(); i++) {
            String key = resultFind.keyList.get(i);
            String value = resultFind.map.get(key);

            for(int j=0; j < listEditText.size(); j++)
                if(listEditText.get(j).getEditText().getKey().equals(key))
                {
                    listEditText.get(j).getEditText().setTextNewMethod(value);
                }
        }
        Log.v("Kurcze", " Koniec setNewValue");
    }



    /**
     * Bound to one editor: after each change to it, every disabled editor that names this editor's
     * display key as pole1 or pole2 is recomputed with the same int rules as the constructor pass.
     */
    private class CustomTextWatcher implements TextWatcher {
        private NumberEditorView mEditText;

        public CustomTextWatcher(NumberEditorView e) {
            mEditText = e;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * The changed value is read from the editor itself rather than from s.
         */
        public void afterTextChanged(Editable s) {


            Log.v("Kurcze", " watcher sprawdzanie działań matematycznych");

            for(int i=0; i < listEditText.size(); i++)
            {
                if(! listEditText.get(i).getEditText().isEnabled())
                {
                    String operator = listEditText.get(i).getEditText().getOperator();
                    String pole1 = listEditText.get(i).getEditText().getPole1();
                    String pole2 = listEditText.get(i).getEditText().getPole2();

                    int a = 0;
                    int b = 0;
                    boolean isOperationNecessary = false;

                    if(pole1.equals(mEditText.getEditText().getDisplayKey()))
                    {
                        try{
                            a=Integer.parseInt(mEditText.getEditText().getTextNewMethod().toString());
                        }catch(Exception e){}


                        for(int k=0; k < listEditText.size(); k++)
                        {
                            if(listEditText.get(k).getEditText().getDisplayKey().equals(pole2))
                            {
                                try
                                {
                                    b=Integer.parseInt(listEditText.get(k).getEditText().getTextNewMethod().toString());
                                } catch(Exception e){}
                            }
                        }
                        isOperationNecessary = true;
                    }

                    if(pole2.equals(mEditText.getEditText().getDisplayKey()))
                    {
                        try{
                            b=Integer.parseInt(mEditText.getEditText().getTextNewMethod().toString());
                        }catch(Exception e){}

                        for(int k=0; k < listEditText.size(); k++)
                        {
                            if(listEditText.get(k).getEditText().getDisplayKey().equals(pole1))
                            {
                                try
                                {
                                    a=Integer.parseInt(listEditText.get(k).getEditText().getTextNewMethod().toString());
                                } catch(Exception e){}
                            }
                        }
                        isOperationNecessary = true;
                    }
                    Log.v("Parameter",isOperationNecessary+":"+pole1+";"+pole2);
                    if(isOperationNecessary)
                    {
                        String result = ""+0;
                        try{
                            if(operator.contains("+")) result = ""+ (a+b);
                            if(operator.contains("-")) result = ""+ (a-b);
                            if(operator.contains("*")) result = ""+ (a*b);
                            if(operator.contains(":")) result = ""+ (a/b);
                        } catch(Exception e)
                        {
                            result = ""+0;
                        }
                        listEditText.get(i).getEditText().setTextNewMethod(result);

                    }
                }
            }

            Log.v("Kurcze", " watcher poooooooo sprawdzanie działań matematycznych");
        }
    }



    /**
     * Accepts exactly what Integer.parseInt accepts: an optional sign and decimal digits within
     * int range, no spaces. Example: "-5" is true, while " 5" and "2147483648" are false.
     */
    public static boolean isInteger(String s) {
        try {
            Integer.parseInt(s);
        } catch(NumberFormatException e) {
            return false;
        }
        return true;
    }

}
