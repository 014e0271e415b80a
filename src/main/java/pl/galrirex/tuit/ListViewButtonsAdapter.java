/*
 * Supplies one list row for each entry in MainActivity.buttons, each row holding a freshly built
 * NumericImageButton numbered position+1. Its image comes from the file named in
 * MainActivity.listFilesBig for that position inside the app directory on external storage, or,
 * when that file is absent, from a drawable named car<n>_big. Each built button is stored back
 * into MainActivity.buttons, so that shared array holds the button from the latest getView call
 * for each position.
 */
package pl.galrirex.tuit;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;

public class ListViewButtonsAdapter extends ArrayAdapter<Integer> {
    public ListViewButtonsAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public int getCount() {
        // The count follows the static button array, so listFilesBig must have at least as many
        // entries for the lookup in getView.
        return MainActivity.buttons.length;
    }

    @Override
    public Integer getItem(int position) {
        // Items are 1-based button numbers: position 0 gives 1, and getPosition below maps 1 back
        // to 0.
        return position+1;
    }

    @Override
    public int getPosition(Integer item) {
        return item-1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        new SharedPreferencesWithSubString(getContext());

        // Only the row layout is recycled; the button inside is rebuilt on every call.
        if(convertView == null){
            LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.list_view_button,null);
        }
        NumericImageButton btn = new NumericImageButton(getContext());
        btn.setNumer(position + 1);
        btn.setListButton(true);
        btn.setAdjustViewBounds(true);
        btn.setScaleType(ImageView.ScaleType.FIT_CENTER);
        btn.setBackgroundColor(Color.TRANSPARENT);
        btn.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if(new File(Environment.getExternalStorageDirectory().getPath() + "/"+ getContext().getString(R.string.main_directory_name) + "/"+ MainActivity.listFilesBig[position]).exists()){
            btn.setImageBitmap(BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().getPath() + "/"+ getContext().getString(R.string.main_directory_name) + "/"+ MainActivity.listFilesBig[position]));
        }else{
            // No file - fall back to the bundled drawable
            int uniqueResourceID = getContext().getResources().getIdentifier("car"+(position+1)+"_big", "drawable", getContext().getPackageName());
            // For example position 2 looks up the drawable "car3_big".
            Log.v("listview","Nie ma pliku dla "+position+" || car"+(position+1)+"_big || "+uniqueResourceID);
            btn.setImageBitmap(BitmapFactory.decodeResource(getContext().getResources(), uniqueResourceID));
        }

        // Replaces whatever button was stored for this position before.
        MainActivity.buttons[position] = btn;

        LinearLayout buttonLayout = (LinearLayout)convertView.findViewById(R.id.layoutListViewButton);
        // A recycled row still holds the button from its previous position, so it is removed
        // before the new one is added.
        buttonLayout.removeAllViews();
        buttonLayout.addView(btn);
        return convertView;
    }


}
