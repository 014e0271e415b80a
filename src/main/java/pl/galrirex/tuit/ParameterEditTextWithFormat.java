/*
 * An EditText bound to a bracketed parameter key that may carry a brace format suffix, a formula,
 * or both. The constructor derives displayKey. A "{..}" suffix supplies a separator (its first
 * char) and a number of decimal places (its second char). A key of the form "name=field op field"
 * becomes a disabled formula field with pole1, pole2 and operator. Formatted and formula fields
 * keep their number in value_i as an integer count of the smallest decimal unit: setTextNewMethod
 * parses it, setNewNumber renders it, and typing re-parses the text into value_i.
 */
package pl.galrirex.tuit;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.Locale;

import pl.galrirex.tools.ToastMaker;

public class ParameterEditTextWithFormat extends EditText {
	String key;
	ImageButton button;
	String full_key;
	int value_i;
	boolean isFormula=false;
	String format=null;
	/**
	 * Stays 0 when the format has only a separator, and becomes 2 when its second char is not a
	 * digit.
	 */
	int decimal_place=0;
	String separator;
	String displayKey;
	String pole1;
	String pole2;
	String operator;

	public ParameterEditTextWithFormat(Context context) {
		super(context);
	}

	public ParameterEditTextWithFormat(Context context, String key, ImageButton button) {
		super(context);
		Log.v("Kurcze","Konstruktor ParemeterEditText start "+key);
		this.key=key;
		this.displayKey=key;
		this.full_key=key;
		this.button=button;
		// Drops every two-character brace group and collapses "[[" to "[": "[[cena{,2}]" becomes
		// "[cena]".
		displayKey=displayKey.replaceAll("(\\{..\\})","").replace("[[","[");

		if(key.contains("{")&&key.contains("}"))
		{
			// The end index excludes the closing brace, giving "{,2"; the replaces below strip the
			// remaining brace, leaving ",2" for separator "," and decimal_place 2.
			format=key.substring(key.lastIndexOf("{"),key.lastIndexOf("}"));
			//usuwanie formatu z wyświetlenia
			displayKey=displayKey.replaceAll("(\\{..\\})","");
			Log.v("Format","param: "+displayKey);
			String formatChars=format.replace("{","");
			formatChars=formatChars.replace("}","");
			//pozycja 0 to oddzielnik: , . ;
			separator=""+formatChars.toCharArray()[0];
			if(formatChars.toCharArray().length>1)
			{
				try{decimal_place=Integer.parseInt(""+formatChars.toCharArray()[1]);}
				catch(Exception e){decimal_place=2;}
			}

		}
		Log.v("Kurcze","Konstruktor ParemeterEditText sprawdzono {}");
		// Matches when "=" is followed somewhere by one of + * : -, as in "[suma=a+b]".
		if(key.matches("(.*)=(.*)[+*:-](.*)"))
		{
			isFormula=true;
			setEnabled(false);
			//per tekst, wywalić wzór
			String[] split = displayKey.split("=");
			// For "[suma=a+b]" the split gives "[suma" and "a+b]", so displayKey is "[suma]",
			// pole1 is "[a]" and pole2 is "[b]", because the trailing "]" stays on the second
			// operand.
			displayKey=split[0]+"]";
			Log.v("Parameter", key +" : " +split[0]);
			String formula=split[1];
			split=split[1].split("[+*:-]");
			pole1="["+split[0]+"]";
			pole2="["+split[1];
			// Later checks overwrite earlier ones, so the operator is the last of +, -, *, : in
			// this order that the formula contains.
			if(formula.contains("+"))
			{operator="+";}
			if(formula.contains("-"))
			{operator="-";}
			if(formula.contains("*"))
			{operator="*";}
			if(formula.contains(":"))
			{operator=":";}
		}
		
		this.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// separator is set only for formatted keys, so plain fields skip parsing. "12,50"
				// with separator "," gives value_i 1250; unparsable text sets 0 and shows a toast.
				if(s!=null&&separator!=null)
				{
					try {
						//kropki i oddzielniki
					value_i=Integer.parseInt(s.toString().replace(",", "").replace(".", "").replace(separator, ""));
					}
					catch (Exception e) {
						value_i=0;
						ToastMaker.makeText(getContext(), "Wpisano niepoprawną wartość. "+s.toString().replace(",", "").replace(".", "").replace(separator, ""), Toast.LENGTH_SHORT, true);
					}
				}
			}
		});
		if(format!=null)
		{
			// Formatted fields get the numeric keyboard.
			setInputType(InputType.TYPE_CLASS_NUMBER);
		}
	}
	
	/**
	 * For formula or formatted fields, the text must be an integer in the smallest unit, and
	 * setNewNumber renders it. A non-integer sets value_i to 0 and shows a toast without changing
	 * the shown text. Plain fields take the text as is.
	 */
	public void setTextNewMethod(String text)
	{
		if(isFormula||format!=null)
		{
			try
			{
				value_i=Integer.parseInt(text);
				setNewNumber();
			}
			catch(Exception e)
			{
				value_i=0;
				ToastMaker.makeText(getContext(), "Błędna wartość liczbowa w polu "+ key +". Wstawiono domyślną wartość 0."+"|"+text+":"+full_key, Toast.LENGTH_LONG, true);
			}
		}
		else
		{
			super.setText(text);
		}
	}

	public void setNewNumber()
	{
		Log.v("Kurcze"," ParemeterEditText ustawiamy liczbe");
		if(decimal_place>0)
		{
			// With value_i 1250 and decimal_place 2, this gives 12.50. US formatting prints
			// "12.50", and the separator "," turns it into "12,50". The text watcher then parses
			// this back to 1250.
			double value_d=(value_i*1.0)/(Math.pow(10,decimal_place));
			super.setText(String.format(Locale.US,"%."+decimal_place+"f",value_d).replace(".", separator).replace(",", separator));
		}
		else
		{
			Log.v("Małpa","To tu: "+displayKey+":"+value_i);
			super.setText(Integer.toString(value_i));
		}
		Log.v("Kurcze"," ParemeterEditText ustawianoooooo liczbe");
	}

	public String getTextNewMethod()
	{
		// Formatted fields return the raw integer, such as "1250" for a shown "12,50"; all other
		// fields return the shown text.
		if(format!=null) return value_i+"";
		else return super.getText().toString();
	}
	
	public String getKey() {
		return key;
	}
	
	public Boolean getIsFormula() {
		return isFormula;
	}

	public String getPole1() {
		return pole1;
	}

	public String getPole2() {
		return pole2;
	}

	public String getDisplayKey() {
		return displayKey;
	}

	public String getOperator() {
		return operator;
	}

	// Shows the button only when the cursor touches or the selection consists of word characters
	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		super.onSelectionChanged(selStart, selEnd);
		// Only plain fields react; formula and formatted fields leave the button's visibility as
		// it is.
		if(!isFormula&&format==null)
		{
			Log.v("Kurcze"," ParemeterEditText zmiana wartosci liczbe");
			if(getTextNewMethod().length()>0)
			{

				// For a collapsed cursor, the first char is checked at the start, the last char at
				// the end, and otherwise the chars on either side.
				if(selStart==selEnd)
				{
					if(selStart==0)
					{
						if(isGitCharakter(getTextNewMethod().toString().substring(0, 1)))
						{if (button!=null){button.setVisibility(View.VISIBLE);}}
						else{if (button!=null){button.setVisibility(View.INVISIBLE);}}
					}
					else if(selStart==getTextNewMethod().toString().length())
					{
						if(isGitCharakter(getTextNewMethod().toString().substring(getTextNewMethod().length()-1,getTextNewMethod().length())))
						{if (button!=null){button.setVisibility(View.VISIBLE);}}
						else{if (button!=null){button.setVisibility(View.INVISIBLE);}}
					}
					else if(isGitCharakter(getTextNewMethod().toString().substring(selStart-1,selStart))
							||(isGitCharakter(getTextNewMethod().toString().substring(selStart,selStart+1))))
					{if (button!=null){button.setVisibility(View.VISIBLE);}}
					else{if (button!=null){button.setVisibility(View.INVISIBLE);}}				
				}
				else
				{
					// For a range, the button is visible only if every selected char is a word
					// character.
					boolean test=true;
					char[] charArray = getTextNewMethod().toString().substring(Math.min(selStart, selEnd), Math.max(selStart, selEnd)).toCharArray();
					for (int i = 0; i < charArray.length; i++) {
						if(!isGitCharakter(charArray[i]))
						{
							test=false;
						}
					}
					if (button!=null)
					{
						if(test){button.setVisibility(View.VISIBLE);}
						else{button.setVisibility(View.INVISIBLE);}
					}
				}
			}
		}
		Log.v("Kurcze"," ParemeterEditText po zmiane wartosci liczbe");
	}
	
	/**
	 * \w matches one letter, digit or underscore, so a string longer than one char never matches.
	 */
	private boolean isGitCharakter(String string){
		return string.matches("\\w");
	}
	
	private boolean isGitCharakter(char charD){
		return (""+charD).matches("\\w");
	}

}
