/*
 * An ImageButton whose number, two texts and list flag come from XML attributes. A tap opens
 * ButtonDialog and a long press opens ButtonSettingsDialog, but only when every key in
 * MainActivity.prefList holds a non-blank preference string; otherwise a toast is shown. For
 * non-list buttons, setImageBitmap draws a label read from preferences (keyed by numer) across the
 * vertical middle of a mutable copy of the given bitmap. That copy is kept in bm so it can be
 * recycled later. Both listeners cast the context to MainActivity, so the view must live in one.
 */
package pl.galrirex.tuit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Environment;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import pl.galrirex.tools.ToastMaker;

public class NumericImageButton extends ImageButton {

	 /**
	  * Button number that selects per-button preference keys such as "ust_btn"+numer+"label" and
	  * is passed to both dialogs; it is 0 when the attribute is absent.
	  */
	 private int numer;
	 private String text1;
	 private String text2;
	 /**
	  * When true, setImageBitmap shows the bitmap unchanged and the long-press dialog is told this
	  * is a list button.
	  */
	 private boolean isListButton=false;
	 /**
	  * Mutable bitmap holding the last drawn label. This view owns it and recycles it before
	  * replacing it and in recycleImages.
	  */
	 private Bitmap bm;
	 /**
	  * A caller may set this before a tap; onClick passes it to ButtonDialog and then clears it,
	  * so it applies to a single tap.
	  */
	 public boolean isAutoSaveSKOD=false;
	 SharedPreferencesWithSubString preferences;

	    /**
	     * No attributes are read here, so numer stays 0, the texts stay null and isListButton
	     * stays false until the setters are called.
	     */
	    public NumericImageButton(Context context) {
	        super(context);
	        setOnClickListener(clickListener);
	        setOnLongClickListener(longClickListener);
	        preferences=new SharedPreferencesWithSubString(context);
	    }

	    /**
	     * Delegates with defStyle 0 so XML inflation goes through the same attribute loading and
	     * listener setup as the three-argument constructor.
	     */
	    public NumericImageButton(Context context, AttributeSet attrs) {
	        this(context, attrs, 0);
	    }

	    public NumericImageButton(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs, defStyle);
	        loadStateFromAttrs(attrs);
	        setOnClickListener(clickListener);
	        setOnLongClickListener(longClickListener);
	        preferences=new SharedPreferencesWithSubString(context);
	    }

	    /**
	     * Returns early on null attrs, leaving the field defaults. The finally block recycles the
	     * TypedArray even if reading an attribute throws.
	     */
	    private void loadStateFromAttrs(AttributeSet attrs) {
	        if (attrs == null) {
	            return;
	        }

	        TypedArray a = null;
	        try {
	            a = getContext().obtainStyledAttributes(attrs, R.styleable.NumericImageButton);
	            numer = a.getInt(R.styleable.NumericImageButton_numer, 0);
	            text1 = a.getString(R.styleable.NumericImageButton_text1);
	            text2 = a.getString(R.styleable.NumericImageButton_text2);
	            isListButton = a.getBoolean(R.styleable.NumericImageButton_isListButton, false);
	        } finally {
	            if (a != null) {
	                a.recycle();
	            }
	        }
	    }

	    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
                if (checkAllSettingsAreNotEmpty()) {
                    // The cast throws ClassCastException unless the hosting context is a
                    // MainActivity.
                    new ButtonSettingsDialog(getContext(), numer, (MainActivity) getContext(), isListButton).show();
                } else {
                    ToastMaker.makeText(getContext(), "Zdefiniuj wszystkie pola w głównych ustawieniach.", Toast.LENGTH_SHORT, true);
                }
				// Returning true consumes the long press, so the click listener does not fire as
				// well.
				return true;
			}    
	    };
	    
	    View.OnClickListener clickListener = new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            if (checkAllSettingsAreNotEmpty()) {
	                new ButtonDialog(getContext(), numer, (MainActivity) getContext(),false,isAutoSaveSKOD).show();
	            }
	            else
	            {
	                ToastMaker.makeText(getContext(), "Zdefiniuj wszystkie pola w głównych ustawieniach.", Toast.LENGTH_SHORT, true);
	            }
	            //wyłącz autoSave
	            isAutoSaveSKOD=false;
	        }
	    };

    /**
     * Checks every key and does not stop at the first failure, so each bad key is logged. A key
     * fails when it is missing (null), blank after trim, or throws while being read. An empty
     * prefList returns true.
     */
    private boolean checkAllSettingsAreNotEmpty()
    {
        boolean canProceed=true;
        for (int i=0;i<MainActivity.prefList.length;i++)
        {
            try {
                String string=preferences.getString(MainActivity.prefList[i], null);
                if(string==null)
                {
                    canProceed=false;
                    Log.v("TAG","Coś nie tak z "+MainActivity.prefList[i]);
                }
                else if(preferences.getString(MainActivity.prefList[i], null).trim().equals("")){canProceed=false;}
            } catch (Exception e) {
                canProceed=false;
                Log.v("TAG","Coś nie tak z "+MainActivity.prefList[i]+" "+e.getMessage());
            }
        }
        return canProceed;
    }
	
    /**
     * Null clears the image. Otherwise the previous bm is recycled and the input is made mutable.
     * The label text and size are read (defaults "" and 30) and laid out centred with the font.ttf
     * asset. The layout is rendered into a temporary ARGB_8888 bitmap, which is drawn onto bm at x
     * 0 with its vertical centre on bm's centre.
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) 
    {
        if(bitmap!=null)
        {

            if(isListButton)
            {
                super.setImageBitmap(bitmap);
            }
            else
            {
                if(bm!=null&&!bm.isRecycled()) bm.recycle();
                // In its normal path convertToMutable recycles the bitmap it is given, so the
                // caller's bitmap must not be used after this call.
                bm=convertToMutable(bitmap);
        	    Canvas canvas = new Canvas(bm);
        	    Paint p = new Paint();
        	    p.setColor(Color.BLACK);
                String napis=preferences.getString("ust_btn"+numer+"label", "");
                int labelSize=preferences.getInt("i_ust_btn"+numer+"labelfontsize",30);
                if(isListButton)
                {
                    napis= preferences.getString("ust_btn"+numer+"label"+(isListButton?"_big":""),"").equals("")? napis : preferences.getString("ust_btn"+numer+"label"+(isListButton?"_big":""),"");
                    labelSize=preferences.getInt("i_ust_btn"+numer+"labelfontsize"+(isListButton?"_big":""),0)==0? labelSize : preferences.getInt("i_ust_btn"+numer+"labelfontsize"+(isListButton?"_big":""),30);
                }
                TextPaint textPaint = new TextPaint(); 
                textPaint.setTextSize(labelSize);
                Typeface tf = Typeface.createFromAsset(getContext().getAssets(),  "font.ttf");
                textPaint.setTypeface(tf);
               
                // The layout width equals bm's width, so the text wraps and centres within the
                // image. Integer division then places it: bm height 200 and layout height 61 give
                // y = 100 - 30 = 70.
                StaticLayout ly = new StaticLayout(napis, textPaint, bm.getWidth(),
                    Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
                Bitmap bitmapTemp=Bitmap.createBitmap(ly.getWidth(), ly.getHeight(),Bitmap.Config.ARGB_8888);
                bitmapTemp=bitmapTemp.copy(Bitmap.Config.ARGB_8888, true);
                Canvas c=new Canvas(bitmapTemp);
                ly.draw(c);
                canvas.drawBitmap(bitmapTemp, 0.0f, bm.getHeight()/2-ly.getHeight()/2,
                    p);
                // The temporary bitmap is freed as soon as its pixels have been drawn into bm.
                bitmapTemp.recycle();

                if(bm!=null&&!bm.isRecycled()) super.setImageBitmap(bm) ;
            }
        }
        else
        {
            super.setImageBitmap(null);
        }

    }
    
    /**
     * The image is cleared first so the view no longer draws bm when it is recycled.
     */
    public void recycleImages()
    {
    	this.setImageBitmap(null);
    	if(bm!=null&&!bm.isRecycled()) bm.recycle();
    }

    /**
     * Returns a mutable bitmap of the same size and config. Pixels are copied into a memory-mapped
     * temp.tmp file on external storage, and the source is recycled. A new bitmap is then created,
     * refilled from the mapping, and the file is deleted. If any exception is thrown, the method
     * returns imgIn.copy(ARGB_8888, true) instead.
     */
    public static Bitmap convertToMutable(Bitmap imgIn) {
        try {
            //this is the file going to use temporally to save the bytes.
            // This file will not be a image, it will store the raw image data.
            File file = new File(Environment.getExternalStorageDirectory() + File.separator + "temp.tmp");

            //Open an RandomAccessFile
            //Make sure you have added uses-permission android:name="android.permission.WRITE_EXTERNAL_STORAGE"
            //into AndroidManifest.xml file
            RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");

            // get the width and height of the source bitmap.
            int width = imgIn.getWidth();
            int height = imgIn.getHeight();
            Bitmap.Config type = imgIn.getConfig();

            //Copy the byte to the file
            //Assume source bitmap loaded using options.inPreferredConfig = Config.ARGB_8888;
            FileChannel channel = randomAccessFile.getChannel();
            // The mapping is sized to exactly the bytes copyPixelsToBuffer writes: a 100x50
            // ARGB_8888 bitmap has 400 row bytes, so 400*50 = 20000.
            MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, imgIn.getRowBytes() * height);
            imgIn.copyPixelsToBuffer(map);

            //recycle the source bitmap, this will be no longer used.
            imgIn.recycle();
            System.gc();// try to force the bytes from the imgIn to be released

            //Create a new bitmap to load the bitmap again. Probably the memory will be available.
            imgIn = Bitmap.createBitmap(width, height, type);
            ((Buffer) map).position(0);
            //load it back from temporary
            imgIn.copyPixelsFromBuffer(map);
            channel.close();
            randomAccessFile.close();

            // delete the temp file
            file.delete();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return imgIn.copy(Bitmap.Config.ARGB_8888, true);
        } catch (Exception e) {
            e.printStackTrace();
            return imgIn.copy(Bitmap.Config.ARGB_8888, true);
        }

        // On success this is the bitmap made by createBitmap, which is mutable.
        return imgIn;
    }


    public int getNumer() {
		return numer;
	}

	/**
	 * Only the field changes; the label for the new number is drawn on the next setImageBitmap
	 * call.
	 */
	public void setNumer(int numer) {
		this.numer = numer;
	}

	public String getText1() {
		return text1;
	}

	public void setText1(String text1) {
		this.text1 = text1;
	}

	public String getText2() {
		return text2;
	}

	public void setText2(String text2) {
		this.text2 = text2;
	}

	public boolean isListButton() {
		return isListButton;
	}

	/**
	 * Affects how the next setImageBitmap call draws and what the next long press passes to the
	 * dialog.
	 */
	public void setListButton(boolean isListButton) {
		this.isListButton = isListButton;
	}
}
