/*
 * Either previews an existing photo file or starts the camera so that it writes into that file.
 * The static entry point builds the path from the external storage root, the "ust_foto_path"
 * preference with backslashes turned into slashes, and the file name. If the file exists and is
 * larger than 512 bytes it opens the dialog; otherwise it starts an image-capture intent for a
 * result under TAKE_PHOTO_CODE. The dialog sizes itself from a percentage preference, shows the
 * image, and offers buttons to close, retake into the same file, or open it in an external viewer.
 * On Android N and later, file URIs come from FileProvider; earlier versions use Uri.fromFile.
 */
package pl.galrirex.tuit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import pl.galrirex.tools.ToastMaker;

public class FotoDialog extends Dialog {
    Activity activity;
    SharedPreferencesWithSubString preferences;
    /**
     * Request code for every capture started here, including retakes; the activity's result
     * handling must check for this value.
     */
    public static final int TAKE_PHOTO_CODE = 33;

    /**
     * context is used for the FileProvider URI and logging; activity hosts the dialog and receives
     * the capture result. A null file name only shows a toast.
     */
    public static void showFotoDialogOrFotoCapture(final Context context, Activity activity, final String fotoFilename, SharedPreferencesWithSubString preferencesFromMainActivity, boolean isAutoFoto) {
        if (fotoFilename != null) {
            Log.v("AUTOFOTO", "FOTODIALOG: ZACZYNAMY UTWORZENIE PLIKU");
            SimpleLogger.log(context,"FOTODIALOG: WYWOLANO FOTODIALOG, TWORZYMY PLIK NA ZDJECIE");
            // For example, a preference of "Photos\\Work" gives "<external root>/Photos/Work". An
            // empty preference leaves the path as the storage root followed by "/".
            String path = Environment.getExternalStorageDirectory().getPath() + "/" + preferencesFromMainActivity.getString("ust_foto_path", "").replace("\\", "/");
            File myFilePath = new File(path);
            String fpath = myFilePath + "/" + fotoFilename;
            File fpathFile = new File(fpath);
            // The 512-byte threshold sends missing or near-empty files to the camera. This
            // includes the empty file that the retake button creates before it launches the
            // capture.
            if(fpathFile.exists() && fpathFile.length()>512) {
                //FOTODIALOG
                new FotoDialog(activity, activity, fotoFilename).show();
            }
            else {
                //OTWORZ APARAT
                myFilePath.mkdirs();

                Uri imageUri;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    imageUri = FileProvider.getUriForFile(
                            context,
                            "pl.galrirex.tuit.provider", fpathFile);
                    context.grantUriPermission(context.getPackageName(), imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                else {
                    imageUri = Uri.fromFile(fpathFile);
                }

                Log.v("AUTOFOTO", "FOTODIALOG: ZACZYNAMY UTWORZENIE INTENTU ZDJECIA");
                SimpleLogger.log(context,"FOTODIALOG: ZACZYNAMY UTWORZENIE INTENTU ZDJECIA");
                Intent take_photo_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                take_photo_intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

                // Only automatic captures add the "send_email" extra to the intent.
                if(isAutoFoto) take_photo_intent.putExtra("send_email", true);

                activity.startActivityForResult(take_photo_intent, FotoDialog.TAKE_PHOTO_CODE);

                Log.v("AUTOFOTO", "FOTODIALOG: WYSLANO INTENT ZDJECIA");
                SimpleLogger.log(context,"FOTODIALOG: WYSLANO INTENT ZDJECIA");
                Log.v("UPLOAD_PIC", "WYSLANO ZADANIE ZROBIENIA ZDJECIA");
            }
        }
        else {
            ToastMaker.makeText(activity, "Nazwa pliku do zapisania jest nieprawidłowa", Toast.LENGTH_LONG, true);
        }
    }

    private void startFotoShootActivity() {

    }


    public FotoDialog(final Context context, Activity activity, final String fotoFilename) {
        super(context);
        // requestWindowFeature must come before setContentView; Android throws if a window feature
        // is requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.foto_dialog);
        setTitle("Podgląd zdjęcia");

        this.activity=activity;
        preferences = new SharedPreferencesWithSubString(activity);

        // -1 marks "not set". A missing, unparseable or out-of-range value (outside 20 to 90)
        // keeps the layout's own size.
        int sizeInPercent=-1;
        if (preferences.getString("ust_image_preview_size_in_percent", null) != null) {
            try {
                sizeInPercent = Integer.parseInt(preferences.getString("ust_image_preview_size_in_percent", null));
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
        if(sizeInPercent>=20 && sizeInPercent<=90) {
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;
            // For example, 50 percent on a 1080x1920 display gives a 540x960 dialog window.
            double sizeFraction=(sizeInPercent*1.0)/100.0;
            getWindow().setLayout((int)(width*sizeFraction), (int)(height*sizeFraction));
        }

        ImageView mImageView = (ImageView) findViewById(R.id.imageViewFotoImage);

        String path = Environment.getExternalStorageDirectory().getPath() + "/" + preferences.getString("ust_foto_path","").replace("\\", "/");
        File myFilePath = new File(path);
        String fpath=myFilePath+"/"+fotoFilename;

        final File fpathLink = new File(fpath);

        // Any non-empty file is shown here, unlike the 512-byte test in the static method. When
        // the file is missing or empty, the "no image" text stays visible.
        if(fpathLink.exists() && fpathLink.length()>0) {
            mImageView.setImageURI(Uri.fromFile(fpathLink));
            TextView textView=(TextView)findViewById(R.id.textViewNoImage);
            textView.setVisibility(View.GONE);
        }

        Button exit=(Button)findViewById(R.id.buttonImageDialogExit);
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        Button imageChange=(Button)findViewById(R.id.buttonChangeImage);
        imageChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed first, so the camera opens over the activity and not over a
                // stale preview.
                dismiss();

                String path = Environment.getExternalStorageDirectory().getPath() + "/" + preferences.getString("ust_foto_path", "").replace("\\", "/");
                File fileDir = new File(path);
                fileDir.mkdirs();
                String fpath = fileDir + "/" + fotoFilename;
                File fpathFile = new File(fpath);
                try {
                    // Creates an empty file if none exists. An IOException is only printed and the
                    // capture is still launched.
                    fpathFile.createNewFile();
                }
                catch (IOException io) {
                    io.printStackTrace();
                }

                Uri imageUri;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    imageUri = FileProvider.getUriForFile(
                            context,
                            "pl.galrirex.tuit.provider", fpathFile);
                    context.grantUriPermission(context.getPackageName(), imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                else {
                    imageUri = Uri.fromFile(fpathFile);
                }

                Intent take_photo_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                take_photo_intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                // Uses the same request code as the first capture, so the activity handles a
                // retake the same way.
                FotoDialog.this.activity.startActivityForResult(take_photo_intent, TAKE_PHOTO_CODE);
            }
        });

        // Despite its name, this button opens the existing photo in an external image viewer.
        ImageButton addPhotoLocalization=(ImageButton)findViewById(R.id.imageButtonShowImageInExternalApp);
        addPhotoLocalization.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(Intent.ACTION_VIEW);

                String path = Environment.getExternalStorageDirectory().getPath() + "/" + preferences.getString("ust_foto_path","").replace("\\","/");
                File fileDir = new File(path);
                String fpath=fileDir+"/"+fotoFilename;
                File fpathFile=new File(fpath);

                Uri photoURI;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    photoURI = FileProvider.getUriForFile(context, "pl.galrirex.tuit.provider", fpathFile);
                    context.grantUriPermission(context.getPackageName(), photoURI, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                else {
                    photoURI = Uri.fromFile(fpathFile);
                }

                intent.setDataAndType(photoURI, "image/*");

                // The read flag lets the viewer app open the content URI; file URIs before N need
                // no grant.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                FotoDialog.this.activity.startActivity(intent);
            }
        });
    }
}
