/*
 * Holds a parameter key with its display form and a text value. For formula keys it also holds the
 * two operand fields and the operator, parsed the same way as in the edit-text field but without
 * any view. The one-argument constructor only derives displayKey. The two-argument one also splits
 * the formula and stores the given flag as isFormula.
 */
package pl.galrirex.tuit;

import android.util.Log;

public class PoleWithParametersToUpdateCalculate {
	String key;
	String text;
	Boolean isFormula=false;
	String pole1;
	String pole2;
	String displayKey;
	String operator;

	public PoleWithParametersToUpdateCalculate(String key) {
		this.key=key;
		this.displayKey=key;
		// "[[waga{,2}]" becomes "[waga]": "[[" collapses to "[" and each two-character brace group
		// is removed.
		displayKey=displayKey.replace("[[","[").replaceAll("(\\{..\\})","");
	}
	
	/**
	 * The key must contain "=" followed by an operator-separated pair, otherwise indexing split[1]
	 * throws. "[[suma=a*b]" gives displayKey "[suma]", pole1 "[a]", pole2 "[b]" and operator "*".
	 */
	public PoleWithParametersToUpdateCalculate(String key,boolean isDoliczenie) {
		this.key=key;
		this.displayKey=key;
		//per tekst, wywalić wzór
		String[] split=key.replace("[[","[").replaceAll("(\\{..\\})","").split("=");
		displayKey= split[0].replace("[[","[") +"]";
		Log.v("Parameter", key +" : " +split[0]);
		String formula=split[1];
		split=split[1].split("[+*:-]");
		pole1="["+split[0]+"]";
		pole2="["+split[1];
		// Later checks overwrite earlier ones, so the last matching operator in the order + - * :
		// is kept.
		if(formula.contains("+"))
		{operator="+";}
		if(formula.contains("-"))
		{operator="-";}
		if(formula.contains("*"))
		{operator="*";}
		if(formula.contains(":"))
		{operator=":";}
		this.isFormula=isDoliczenie;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Boolean getIsFormula() {
		return isFormula;
	}

	public void setIsFormula(Boolean isFormula) {
		this.isFormula = isFormula;
	}

	public String getPole1() {
		return pole1;
	}

	public void setPole1(String pole1) {
		this.pole1 = pole1;
	}

	public String getPole2() {
		return pole2;
	}

	public void setPole2(String pole2) {
		this.pole2 = pole2;
	}

	public String getDisplayKey() {
		return displayKey;
	}

	public void setDisplayKey(String displayKey) {
		this.displayKey = displayKey;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

}
