/*
 * Stores task definitions as semicolon-separated lines in a task file on external storage, and
 * appends generated data rows to a separate data file. readFileWithTasks parses each non-empty
 * line into a Task. writeListTaskToTaskFile rewrites the file in the same eight-field order,
 * escaping newlines as a literal backslash-n so that each task stays on one line. writeToFile
 * turns a Task into a ten-field row by passing its four texts through ParametrizeString and
 * ButtonDialog, appends the row, and returns a FileRow holding the same values. All three methods
 * are static synchronized, so they share the class lock and cannot interleave.
 */
package pl.galrirex.tuit;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

public class TaskFileManager {

	/**
	 * Name of the task file inside the directory given to readFileWithTasks and
	 * writeListTaskToTaskFile; both read this field on every call.
	 */
	public static String filename = "task.txt";

	SharedPreferencesWithSubString preferences;


	/**
	 * Any exception, such as a missing file or a line with too few or non-numeric fields, ends
	 * parsing; it is printed, and the tasks parsed so far are returned. The result is therefore
	 * empty or partial rather than null. Example: "4;d;12;A\nB;x;y;z;1" gives noButton 4, number
	 * 12, txt1Button "A", newline, "B", and frequency 1.
	 */
	public static synchronized ArrayList<Task> readFileWithTasks(String directoryName)
	{				
		ArrayList<Task> task_list = new ArrayList<Task>();

		BufferedReader buffreader = null;
		try{
			FileInputStream instream=new FileInputStream(Environment.getExternalStorageDirectory().getPath()+"/"+directoryName+"/"+filename);
			buffreader = new BufferedReader(new InputStreamReader(instream));
			String line="";

			while ((line = buffreader.readLine()) != null) {
				// Blank lines are skipped, including the empty file written for an empty list.
				if(!line.equals(""))
				{
					Task task = new Task();
					// Field order is noButton, date, number, four texts, then frequency. Only
					// newlines are escaped, so a ';' inside a text shifts every later field.
					String[] list_parameters = line.split(";");
					task.noButton = Integer.parseInt(list_parameters[0]);
					task.date = list_parameters[1];
					task.number = Integer.parseInt(list_parameters[2]);
					// Turns the literal backslash-n written by writeListTaskToTaskFile back into a
					// real newline.
					task.txt1Button = list_parameters[3].replace("\\n", "\n");
					task.txt2Button = list_parameters[4].replace("\\n", "\n");
					task.txt1Settings = list_parameters[5].replace("\\n", "\n");
					task.txt2Settings = list_parameters[6].replace("\\n", "\n");
					task.frequency = Integer.parseInt(list_parameters[7]);
					task_list.add(task);
				}

			}

		}catch(Exception e){
			e.printStackTrace();
		}
		finally{
			// Closing the reader also closes the underlying FileInputStream.
			if (buffreader != null) {
				try { buffreader.close(); } catch (IOException e) { e.printStackTrace(); }
			}
		}

		return task_list;
	}

	/**
	 * 
	 * @param idButton is need for parametrizate
	 * @param documentCounter is need for parametrizate
	 * @return the saved row, or null when it could not be written to the data file
	 */
	public static synchronized FileRow writeToFile(Task task, SharedPreferencesWithSubString preferences, int idButton, int documentCounter)
	{

		FileRow fileRow = new FileRow();

		try {


			// Device time at the moment of writing; it is stored both in the row and in the
			// returned FileRow.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String createdDateTime = dateFormat.format(Calendar.getInstance().getTime());

			boolean counterDocumentIsNeeded = false;
			// The token is checked in the raw texts, before parametrization. The flag decides
			// whether documentCounter is persisted once the row has been appended.
			if((task.txt1Button.contains("@KolejnyNumerDowodu")) || (task.txt2Button.contains("@KolejnyNumerDowodu")) || 
					(task.txt1Settings.contains("@KolejnyNumerDowodu")) || (task.txt2Settings.contains("@KolejnyNumerDowodu")))
				counterDocumentIsNeeded=true;

			String ID = UUID.randomUUID().toString();
			ID = ID.replace("\n", "\\n");

			// Each text is first newline-escaped so that it fits on one data-file line, then
			// passed to parametrizateString and then to aktualizacjaObliczen with the
			// "ust_additional_parameters_for_use" preference. The other three texts get the same
			// three steps.
			String textIFromButtonSettings = task.txt1Button.replace("\n", "\\n");
			textIFromButtonSettings = ParametrizeString.parametrizateString(textIFromButtonSettings, preferences, idButton, documentCounter, task.date, false);
			textIFromButtonSettings = ButtonDialog.aktualizacjaObliczen(textIFromButtonSettings, preferences.getString("ust_additional_parameters_for_use", null));

			String textIIFromButtonSettings = task.txt2Button.replace("\n", "\\n");
			textIIFromButtonSettings = ParametrizeString.parametrizateString(textIIFromButtonSettings, preferences, idButton, documentCounter, task.date, false);
			textIIFromButtonSettings = ButtonDialog.aktualizacjaObliczen(textIIFromButtonSettings, preferences.getString("ust_additional_parameters_for_use", null));

			String textIFromGlobalSettings = task.txt1Settings.replace("\n", "\\n");
			textIFromGlobalSettings = ParametrizeString.parametrizateString(textIFromGlobalSettings, preferences, idButton, documentCounter, task.date, false);
			textIFromGlobalSettings = ButtonDialog.aktualizacjaObliczen(textIFromGlobalSettings, preferences.getString("ust_additional_parameters_for_use", null));

			String textIIFromGlobalSettings = task.txt2Settings.replace("\n", "\\n");
			textIIFromGlobalSettings = ParametrizeString.parametrizateString(textIIFromGlobalSettings, preferences, idButton, documentCounter, task.date, false);
			textIIFromGlobalSettings = ButtonDialog.aktualizacjaObliczen(textIIFromGlobalSettings, preferences.getString("ust_additional_parameters_for_use", null));

			// Data-file row order is ID, status, date, number, the four processed texts, creation
			// time, then noButton. This differs from the eight-field task-file order.
			String line = ID + ";"
					+"N"+";"
					+task.date+";"
					+task.number+";"
					+textIFromButtonSettings+";"
					+textIIFromButtonSettings+";"
					+textIFromGlobalSettings+";"
					+textIIFromGlobalSettings+";"
					+createdDateTime+";"
					+task.noButton+"\n";

			fileRow.set_ID(ID);
			fileRow.setButtonNumber(task.number);
			fileRow.setCreatedDateTimeDevice(createdDateTime);
			fileRow.setDate(task.date);


			// Same status literal as written into the row, so the FileRow matches the file.
			fileRow.setStatus("N"); 
			fileRow.setTextIFromButtonSettings(textIFromButtonSettings);
			fileRow.setTextIFromGlobalSettings(textIFromGlobalSettings);
			fileRow.setTextIIFromButtonSettings(textIIFromButtonSettings);
			fileRow.setTextIIFromGlobalSettings(textIIFromGlobalSettings);
			fileRow.setButtonNumberInGrid(task.noButton);			

			// Path is built from the main directory name resource and the "ust_data_filename"
			// preference, which defaults to "dane.txt".
			File sdCard = new File(Environment.getExternalStorageDirectory().getPath() + "/"+preferences.context.getString(R.string.main_directory_name)+"/"+preferences.getString("ust_data_filename", "dane.txt"));
			// Append mode keeps earlier rows and adds this row at the end.
			FileOutputStream fosCard = new FileOutputStream(sdCard, true);
			// The finally block closes the stream even if the write fails. The IOException then
			// reaches the catch below, and the method returns null.
			try { fosCard.write(line.getBytes()); } finally { fosCard.close(); }

			// Runs only after a successful append, so a failed write leaves the stored counter
			// unchanged. commit() saves synchronously, storing the counter as a string.
			if(counterDocumentIsNeeded) preferences.edit().putString("ust_counterdocument", documentCounter+"").commit();


		} catch (IOException e) { return null; }


		// Only IOException is caught; runtime exceptions, for example from a null text, reach the
		// caller.
		return fileRow;


	}

	/**
	 * Truncates and rewrites the whole task file in the field order readFileWithTasks expects.
	 * Returns false when the file could not be written.
	 */
	public static synchronized boolean writeListTaskToTaskFile(ArrayList<Task> taskList, String directoryName)
	{
		try {
			Log.v("Lista", "Lista: "+taskList.size());
			String line = "";

			File sdCard = new File(Environment.getExternalStorageDirectory().getPath() + "/"+directoryName+"/"+filename);
			// append=false truncates the file, so the list fully replaces earlier contents.
			FileOutputStream fosCard = new FileOutputStream(sdCard,false);

			for(int j=0; j<taskList.size();j++)
			{
				Task task = taskList.get(j);
				// Field order must match the parsing in readFileWithTasks.
				line = task.noButton
						+";"+task.date
						+";"+task.number
						+";"+task.txt1Button.replace("\n", "\\n")
						+";"+task.txt2Button.replace("\n", "\\n")
						+";"+task.txt1Settings.replace("\n", "\\n")
						+";"+task.txt2Settings.replace("\n", "\\n")
						+";"+task.frequency+"\n";

				fosCard.write(line.getBytes());
			}

			// An empty list writes zero bytes, leaving an empty file that readFileWithTasks reads
			// back as an empty list.
			if(taskList.size()==0)
			{
				line = "";
				fosCard.write(line.getBytes());
			}

			fosCard.close();
			return true;

		} catch (Exception e) { return false; }
	}

}
