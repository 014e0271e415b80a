/*
 * Public-field data holder: two button texts, two settings texts, a date and four numbers.
 */
package pl.galrirex.tuit;

public class Task {

	public String txt1Button;
	public String txt2Button;
	
	public String date;
	
	public int number;
	public int noButton;
	public String txt1Settings;
	public String txt2Settings;
	public int frequency;
	
}
