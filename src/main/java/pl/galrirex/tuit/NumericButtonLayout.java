/*
 * A stretched picture with a single-line scrolling label centred over it, configured per button
 * number from preferences, with its picture from a file or a bundled drawable. The constructors
 * read the number and list flag from XML attributes, create the preferences wrapper and then build
 * the children, so the number must be known before addControls runs. A tap opens ButtonDialog and
 * a long press opens ButtonSettingsDialog, but only when every key in MainActivity.prefList holds
 * non-blank text. Otherwise a toast asks the user to fill in the main settings. Each built view
 * with a positive number stores itself in MainActivity.buttonsListView.
 */
package pl.galrirex.tuit;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Environment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;

import pl.galrirex.tools.ToastMaker;

public class NumericButtonLayout extends RelativeLayout {

    /**
     * Button number, 1-based when set from attributes; it is part of every preference key read
     * here and picks the image slot.
     */
    private int numer;
    private Bitmap bm;
    /**
     * Selects the "_big" label keys, which override the plain ones when set.
     */
    private boolean isListButton = false;

    ImageView imageView;
    AlwaysMarqueeTextView textView;
    SharedPreferencesWithSubString preferences;

    /**
     * Built without attributes, so numer stays 0 and isListButton stays false while the children
     * are built.
     */
    public NumericButtonLayout(Context context) {
        super(context);
        setOnClickListener(clickListener);
        setOnLongClickListener(longClickListener);

        preferences = new SharedPreferencesWithSubString(context);
        addControls(context);
    }

    public NumericButtonLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Must run before addControls, which reads numer and isListButton.
        loadStateFromAttrs(attrs);
        setOnClickListener(clickListener);
        setOnLongClickListener(longClickListener);

        // Created before addControls because building the children reads label, size and height
        // settings.
        preferences = new SharedPreferencesWithSubString(context);
        addControls(context);
    }

    public NumericButtonLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void addControls(Context context) {

        imageView = new ImageView(context);
        textView = new AlwaysMarqueeTextView(context);

        Resources r = getResources();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
        // Image height in dp comes from the per-button key, falling back to the global list height
        // and then to 50; e.g. 50 gives 50 dp.
        float px2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, preferences.getInt("i_ust_button" + numer + "list_size", preferences.getInt("i_ust_global_buttons_list_height",50)), r.getDisplayMetrics());
        // The label is 10 dp shorter than the image, so a height of 50 gives a 40 dp label.
        float px3 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, preferences.getInt("i_ust_button" + numer + "list_size", preferences.getInt("i_ust_global_buttons_list_height", 50)) - 10, r.getDisplayMetrics());

        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, (int) px3);
        rl.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        rl.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        rl.setMargins(px, 0, px, 0);
        textView.setLayoutParams(rl);

        Typeface tf = Typeface.createFromAsset(context.getAssets(), "font.ttf");

        textView.setTypeface(tf);
        textView.setTextColor(Color.BLACK);
        textView.setSingleLine();
        textView.setGravity(Gravity.CENTER);
        textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // A repeat limit of -1 scrolls the marquee indefinitely.
        textView.setMarqueeRepeatLimit(-1);
        String prefix="";

        // Plain keys are read first; for button 3 these are "ust_btn3label" and
        // "i_ust_btn3labelfontsize", with 30 as the default size.
        String text = preferences.getString("ust_btn" + numer + "label"+prefix,"");
        int fontSize = preferences.getInt("i_ust_btn" + numer + "labelfontsize"+prefix,30);
        // For a list button the "_big" keys win only when set: a non-empty label or a non-zero
        // size replaces the plain value, so an unset "_big" label keeps the plain one.
        if(isListButton)
        {
            prefix = isListButton?"_big":"";
            if(!preferences.getString("ust_btn" + numer + "label"+prefix,"").equals(""))
                text = preferences.getString("ust_btn" + numer + "label"+prefix,"");
            if(preferences.getInt("i_ust_btn" + numer + "labelfontsize"+prefix,0)!=0)
                fontSize = preferences.getInt("i_ust_btn" + numer + "labelfontsize"+prefix,30);
        }

        textView.setTextSize(fontSize);
        textView.setText(text);

        // numer is 1-based, so button 1 uses listFilesBig[0]. A file on external storage takes
        // precedence over the bundled "car<numer>_big" drawable. A view built without attributes
        // has numer 0, so it has no file and is not registered.
        File f2 = numer > 0 ? new File(Environment.getExternalStorageDirectory().getPath()
                + "/" + getContext().getString(R.string.main_directory_name)+ "/" + MainActivity.listFilesBig[numer-1]) : null;

        if(f2 != null && f2.exists())
        {
            Bitmap myBitmap = null;
            myBitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().getPath()
                    + "/" + getContext().getString(R.string.main_directory_name)+ "/" + MainActivity.listFilesBig[numer-1]);
            imageView.setImageBitmap(myBitmap);
        }
        else
        {
            int id = getContext().getResources().getIdentifier("car" + numer + "_big", "drawable", getContext().getPackageName());
            imageView.setImageBitmap(BitmapFactory.decodeResource(getContext().getResources(),id));
        }

        imageView.setAdjustViewBounds(false);
        // FIT_XY with bounds adjustment off stretches the picture to the full view size, ignoring
        // its aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        RelativeLayout.LayoutParams rl2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, (int) px2);
        imageView.setLayoutParams(rl2);

        // The image is added first, so the label is drawn on top of it.
        addView(imageView);
        addView(textView);

        // Slot numer-1 lets other code reach this view by its button number.
        if (numer > 0) MainActivity.buttonsListView[numer-1] = this;
    }


    /**
     * Replaces the picture and re-reads the label, font size and image height from current
     * preferences, so it also refreshes a button after its settings change; the label's own height
     * set in addControls stays as it was.
     */
    public void setImageBitmap(Bitmap myBitmap)
    {
        imageView.setImageBitmap(myBitmap);
        String prefix="";

        String text = preferences.getString("ust_btn" + numer + "label"+prefix,"");
        int fontSize = preferences.getInt("i_ust_btn" + numer + "labelfontsize"+prefix,30);
        if(isListButton)
        {
            prefix = isListButton?"_big":"";
            if(!preferences.getString("ust_btn" + numer + "label"+prefix,"").equals(""))
                text = preferences.getString("ust_btn" + numer + "label"+prefix,"");
            if(preferences.getInt("i_ust_btn" + numer + "labelfontsize"+prefix,0)!=0)
                fontSize = preferences.getInt("i_ust_btn" + numer + "labelfontsize"+prefix,30);
        }
        textView.setTextSize(fontSize);
        textView.setText(text);

        Resources r = getResources();
        float px2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, preferences.getInt("i_ust_button" + numer + "list_size", preferences.getInt("i_ust_global_buttons_list_height",50)), r.getDisplayMetrics());
        RelativeLayout.LayoutParams rl2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, (int) px2);
        imageView.setLayoutParams(rl2);
    }


    /**
     * Each layout pass resets this view's margins, leaving only a bottom gap of one tenth of the
     * height in dp. Integer division gives 5 dp for both 50 and 55.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The cast throws ClassCastException if the parent's layout params are not
        // MarginLayoutParams.
        ViewGroup.MarginLayoutParams marginParams = ViewGroup.MarginLayoutParams.class.cast(getLayoutParams());

        Resources r = getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, preferences.getInt("i_ust_button" + numer + "list_size", preferences.getInt("i_ust_global_buttons_list_height",50))/10, r.getDisplayMetrics());

        marginParams.topMargin = 0;
        marginParams.bottomMargin = (int) px;
        marginParams.leftMargin = 0;
        marginParams.rightMargin = 0;

        setLayoutParams(marginParams);
    }

    private void loadStateFromAttrs(AttributeSet attrs) {

        // With no attributes, numer and isListButton keep their defaults of 0 and false.
        if (attrs == null) return;
        TypedArray a = null;
        try {
            a = getContext().obtainStyledAttributes(attrs, R.styleable.NumericImageButton);
            // Retrieve the values from the TypedArray and store into
            // fields of this class.
            numer = a.getInt(R.styleable.NumericImageButton_btnNumber_n, 0);
            isListButton= a.getBoolean(R.styleable.NumericImageButton_isListButton,false);
        } finally {
            // Recycling in finally returns the TypedArray even if reading a value throws.
            if (a != null) a.recycle();
        }
    }

    View.OnLongClickListener longClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (checkAllSettingsAreNotEmpty()) {
                new ButtonSettingsDialog(getContext(), numer, (MainActivity) getContext(), isListButton).show();
            } else {
                ToastMaker.makeText(getContext(),"Zdefiniuj wszystkie pola w g\u0142\u00F3wnych ustawieniach.",Toast.LENGTH_SHORT,true);
            }
            // Returning true consumes the long press, so the tap listener does not also fire.
            return true;
        }
    };


    View.OnClickListener clickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            if (checkAllSettingsAreNotEmpty()) {
                // The auto-save flag is passed on, then cleared below whether or not a dialog
                // opened.
                ButtonDialog btnDialog = new ButtonDialog(getContext(), numer,(MainActivity)getContext(),false, isAutoSaveSKOD);
                btnDialog.show();
            } else {
                ToastMaker.makeText(getContext(),"Zdefiniuj wszystkie pola w g\u0142\u00F3wnych ustawieniach.",Toast.LENGTH_SHORT,true);
            }
            isAutoSaveSKOD = false;
        }
    };


    /**
     * Public, so a caller can set it to true to affect only the next tap.
     */
    public boolean isAutoSaveSKOD = false;

    /**
     * Returns true only if every key in MainActivity.prefList holds text that is non-empty after
     * trimming; an empty list passes. A read that throws, for example when a key holds a
     * non-String value, counts as missing. The loop checks all keys without stopping early, so
     * each null or failing key is logged, while blank ones fail silently.
     */
    private boolean checkAllSettingsAreNotEmpty() {
        boolean bOK = true;
        for (int i = 0; i < MainActivity.prefList.length; i++) {
            try {
                if (preferences.getString(MainActivity.prefList[i], null) == null) {
                    bOK = false;
                    Log.v("TAG", "Coś nie tak z "+MainActivity.prefList[i]);
                }
                else if (preferences.getString(MainActivity.prefList[i], null).trim().equals("")) {
                    bOK = false;
                }
            } catch (Exception e) {
                bOK = false;
                Log.v("TAG", "Coś nie tak z "+MainActivity.prefList[i] + " "+e.getMessage());
            }
        }
        return bOK;
    }

    public int getNumer() {
        return numer;
    }

    /**
     * Changing the number after construction affects later preference reads, dialogs and layout,
     * but not the picture or the buttonsListView slot already set.
     */
    public void setNumer(int numer) {
        this.numer = numer;
    }

    public boolean isListButton() {
        return isListButton;
    }

    /**
     * Takes effect on the next setImageBitmap call and on the next long-press dialog; the label
     * built in addControls is not updated.
     */
    public void setListButton(boolean listButton) {
        isListButton = listButton;
    }
}
