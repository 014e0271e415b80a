/*
 * Builds a horizontal editor row for one parameter: a ParameterEditTextWithFormat made from the
 * pattern text, and when the pattern holds braces and none of the signs +, *, : or -, the buttons
 * "--", "-", "+" and "++" around it. The single buttons change the field's value_i by one and the
 * double ones by 10 to the power of its decimal_place, each then calling setNewNumber; any
 * exception there becomes a toast. When the field gains focus and its text is a date or a date
 * with time, a matching picker opens.
 */
package pl.galrirex.tuit;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import pl.galrirex.tools.ToastMaker;

public class NumberEditorView extends LinearLayout{
    ParameterEditTextWithFormat editText;
    /**
     * Given in dp and converted to pixels by the full constructor; the one-argument constructor
     * leaves it at 40 and builds no children.
     */
    private int size_button = 40;
    private int font_size = 14;

    public NumberEditorView(Context context) {
        super(context);
    }

    public NumberEditorView(final Context context, String regexWirthoutBrackets, ImageButton imageButtonOnEditView) {
        super(context);
        // Adding 0.5 before the cast rounds to the nearest pixel: density 1.5 gives 60, density
        // 2.0 gives 80.
        size_button = (int) (size_button * this.getContext().getResources().getDisplayMetrics().density + 0.5f);
        // Utworzenie samego EditText
        editText = new ParameterEditTextWithFormat(context, regexWirthoutBrackets, imageButtonOnEditView);
        // Width 0 with weight 1 lets the field take all space left by the fixed-size buttons.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        editText.setLayoutParams(param);

        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // b is true when focus is gained. Both patterns must match the whole text, so at
                // most one picker opens: four, two and two digits with dashes plus a space and
                // hh:mm choose the date-time picker, the date part alone the date picker.
                if(b){
                    // Wywołanie dla edytorów data/czas
                    if (editText.getText().toString().matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}")) {
                        new DateTimePickerForEditText(getContext(),editText);
                    }
                    // Wywołanie dla edytorów data
                    if (editText.getText().toString().matches("\\d{4}-\\d{2}-\\d{2}")) {
                        new DatePickerForEditText(getContext(),editText);
                    }
                }
            }
        });
        // Dodawanie przycisków  "+" i "-"
        // Pierwszy z plusem
        Button buttonPlus = new Button(context);
        // All four buttons are always built but added below only when the pattern holds both "{"
        // and "}" and no +, *, : or -; for example "Kwota{2}" gets them, while "a{1}+b" shows only
        // the field.
        buttonPlus.setText("+");
        buttonPlus.setTextSize(TypedValue.COMPLEX_UNIT_SP,font_size);
        buttonPlus.setLayoutParams(new LayoutParams(size_button, size_button));
        buttonPlus.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                try {
                    // The stored integer changes first; setNewNumber then writes it back into the
                    // field's text.
                    editText.value_i+=1;
                    editText.setNewNumber();

                } catch (Exception e) {
                    ToastMaker.makeText(getContext(),"Nieprawidłowe znaki w miejscu numeru przycisku ", Toast.LENGTH_SHORT, true);
                }
            }
        });

        // Drugi z minus
        Button buttonMinus = new Button(context);
        buttonMinus.setText("-");
        buttonMinus.setTextSize(TypedValue.COMPLEX_UNIT_SP,font_size);
        buttonMinus.setLayoutParams(new LayoutParams(size_button, size_button));
        buttonMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    editText.value_i-=1;
                    editText.setNewNumber();
                } catch (Exception e) {
                    ToastMaker.makeText(getContext(),"Nieprawidłowe znaki w miejscu numeru przycisku ", Toast.LENGTH_SHORT, true);
                }
            }
        });

        /* Dwa dodatkowe przyciski - "++" oraz "--"*/
        // Przycisk "++"
        Button buttonXPlus = new Button(context);
        buttonXPlus.setText("++");
        buttonXPlus.setLayoutParams(new LayoutParams(size_button, size_button));
        buttonXPlus.setTextSize(TypedValue.COMPLEX_UNIT_SP, font_size);
        buttonXPlus.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                try {
                    // Math.pow returns a double, so the sum is cast back to int; decimal_place 2
                    // gives a step of 100, and decimal_place 0 gives 1, the same as "+".
                    editText.value_i=(int)(editText.value_i+ Math.pow(10,editText.decimal_place));
                    editText.setNewNumber();
                } catch (Exception e) {
                    ToastMaker.makeText(getContext(),"Nieprawidłowe znaki w miejscu numeru przycisku ", Toast.LENGTH_SHORT, true);
                }
            }
        });
        // Przycisk "--"
        Button buttonXMinus = new Button(context);
        buttonXMinus.setText("--");
        buttonXMinus.setLayoutParams(new LayoutParams(size_button, size_button));
        buttonXMinus.setTextSize(TypedValue.COMPLEX_UNIT_SP, font_size);
        buttonXMinus.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                try {
                    editText.value_i=(int)(editText.value_i- Math.pow(10,editText.decimal_place));
                    editText.setNewNumber();
                } catch (Exception e) {
                    ToastMaker.makeText(getContext(),"Nieprawidłowe znaki w miejscu numeru przycisku ", Toast.LENGTH_SHORT, true);
                }
            }
        });

        /**
         * Dodawanie elementów do LinearLayout
         */
        // Dodawanie przycisku "--"
        if(regexWirthoutBrackets.contains("{")&&regexWirthoutBrackets.contains("}")&&
                ! regexWirthoutBrackets.matches("(.*)[+*:-](.*)"))
            addView(buttonXMinus);
        // Dodawanie przycisku "-"
        if(regexWirthoutBrackets.contains("{")&&regexWirthoutBrackets.contains("}")&&
                ! regexWirthoutBrackets.matches("(.*)[+*:-](.*)"))
            addView(buttonMinus);
        // Dodawanie edytora
        addView(editText);
        // Dodawanie przycisku "+"
        if(regexWirthoutBrackets.contains("{")&&regexWirthoutBrackets.contains("}")&&!
                regexWirthoutBrackets.matches("(.*)[+*:-](.*)"))
            addView(buttonPlus);
        // Dodawanie przycisku "++"
        if(regexWirthoutBrackets.contains("{")&&regexWirthoutBrackets.contains("}")&&
                ! regexWirthoutBrackets.matches("(.*)[+*:-](.*)"))
            addView(buttonXPlus);
        Log.v("Kurcze", "Konstruktor NumberEditorView");
    }

    /**
     * Null when the one-argument constructor was used.
     */
    public ParameterEditTextWithFormat getEditText() {
        return editText;
    }
}
