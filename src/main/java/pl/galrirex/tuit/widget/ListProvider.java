/*
 * Supplies the rows of the widget's list, one per button whose "b_ust_hideButtonFromWidget"
 * preference is not set. The constructor and onDataSetChanged fill listButtons with zero-based
 * indexes of the visible buttons. getCount and getViewAt read that list, so a row position maps to
 * a button index, not to the button itself. getViewAt loads the button's image from external
 * storage, draws its label centred on it, and attaches a fill-in intent carrying the one-based
 * button number.
 */
package pl.galrirex.tuit.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;

import pl.galrirex.tuit.MainActivity;
import pl.galrirex.tuit.NumericImageButton;
import pl.galrirex.tuit.R;
import pl.galrirex.tuit.SharedPreferencesWithSubString;

public class ListProvider implements RemoteViewsService.RemoteViewsFactory {
	private Context context = null;
	/**
	 * Zero-based indexes of visible buttons. With BUTTON_COUNT 4 and button 2 hidden, this is [0,
	 * 2, 3].
	 */
	ArrayList<Integer> listButtons = new ArrayList<Integer>();
	private int appWidgetId;
	SharedPreferencesWithSubString preferences;


	public ListProvider(Context context, Intent intent) {
		this.context = context;
		listButtons.clear();

		appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

		preferences = new SharedPreferencesWithSubString(context);

		for(int j=0; j < MainActivity.BUTTON_COUNT; j++)
		{        	
			// Preference keys are one-based, so j = 0 reads "b_ust_hideButtonFromWidget1".
			if(!preferences.getBoolean("b_ust_hideButtonFromWidget"+(j+1), false))
			{
				listButtons.add(j);
			}
		}        
	}


	public int getCount() {
		return listButtons.size();
	}


	/**
	 * The id is the position, not the button index; hasStableIds returns false accordingly.
	 */
	public long getItemId(int position) {
		return position;
	}


	public boolean hasStableIds() {
		return false;
	}


	/**
	 * Example with listButtons [0, 2, 3] and position 1: i = 2. The row loads listFiles[2], reads
	 * the keys "ust_btn3label" and "i_ust_btn3labelfontsize", and puts button_number 3 in the
	 * fill-in intent.
	 */
	public RemoteViews getViewAt(int position) {
		//position will always range from 0 to getCount() - 1.

		int i = listButtons.get(position);	
		RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_listview_item);

		System.gc();
		// A Canvas can only draw on a mutable bitmap, hence the conversion of the decoded file.
		Bitmap bitmap = NumericImageButton.convertToMutable(BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().getPath()+"/"+
				context.getString(R.string.main_directory_name)+"/"+MainActivity.listFiles[i]));	
		
		Canvas canvas = new Canvas(bitmap);
		
		TextPaint textPaint = new TextPaint();

		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		SharedPreferencesWithSubString preferences = new SharedPreferencesWithSubString(context);

		String labelButton = preferences.getString("ust_btn"+(i+1)+"label", "");
		// Font size defaults to 30 when the button has no stored size.
		int textSize = preferences.getInt("i_ust_btn"+(i+1)+"labelfontsize", 30);
        
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "font.ttf");
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(tf);
        
        // StaticLayout wraps the label to the image width and centres each line.
        StaticLayout myStaticLayout = new StaticLayout(labelButton, textPaint, bitmap.getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
        	
		Bitmap betweenBitmap = Bitmap.createBitmap(myStaticLayout.getWidth(), myStaticLayout.getHeight(), Bitmap.Config.ARGB_8888);
	
        
        betweenBitmap = betweenBitmap.copy(Bitmap.Config.ARGB_8888, true);
        
        Canvas betweenCanvas = new Canvas(betweenBitmap);

        myStaticLayout.draw(betweenCanvas);
        
        // draw the label vertically centred on the button image
        canvas.drawBitmap(betweenBitmap, 0.0f, bitmap.getHeight()/2 - myStaticLayout.getHeight()/2, paint);
        // Drawing has already copied the label pixels onto the button image, so the label bitmap
        // can be released.
        betweenBitmap.recycle();

		row.setImageViewBitmap(R.id.imageView1, bitmap);

		Bundle extras = new Bundle();
		// This extra is merged into the pending-intent template that TUITWidget sets on the list,
		// and TUITWidget.onReceive reads it back.
		extras.putInt("button_number", i+1);		
		Intent fillInIntent = new Intent();
		fillInIntent.putExtras(extras);
		row.setOnClickFillInIntent(R.id.imageView1, fillInIntent);

		return row;
	}


	public int getViewTypeCount() {
		return 1;
	}

	public RemoteViews getLoadingView() {
		// Returning null lets the widget host show its default loading view.
		return null;
	}

	public void onCreate() {}

	/**
	 * Rebuilds the visible-button indexes from freshly read preferences, so hide settings changed
	 * since construction take effect.
	 */
	public void onDataSetChanged() {
		listButtons.clear();

		preferences = new SharedPreferencesWithSubString(context);

		for(int j=0; j < MainActivity.BUTTON_COUNT; j++)
		{        	
			if(!preferences.getBoolean("b_ust_hideButtonFromWidget"+(j+1), false))
			{
				listButtons.add(j);
			}
		}    
	}

	public void onDestroy() {}
}
