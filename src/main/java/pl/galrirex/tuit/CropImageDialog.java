/*
 * Dialog that shows the image at a given path in a crop view and lets the user rotate it 90
 * degrees per tap and crop it. It then overwrites the same file with the cropped result as a JPEG.
 * After a crop attempt, successful or not, it closes and sends a local broadcast with
 * ButtonDialog.INTENT_ACTION_CROP_FOTO so a listener can reload the image.
 */
package pl.galrirex.tuit;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.isseiaoki.simplecropview.CropImageView;

import java.io.File;
import java.io.FileOutputStream;

import pl.galrirex.tools.ToastMaker;

public class CropImageDialog extends Dialog {

    CropImageView cropImageView;
    File file;

    public CropImageDialog(Context context, String originalPath) {
        super(context);
        setContentView(R.layout.crop_image_dialog);
        setTitle("Przycinanie zdjęcia");
        cropImageView = (CropImageView) findViewById(R.id.cropImageView);

        file = new File(originalPath);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // The bitmap is decoded as ARGB_8888; the file at this path is later overwritten in place
        // by the crop.
        Bitmap bitmap = BitmapFactory.decodeFile(originalPath, options);
        cropImageView.setOriginalImageBitmap(bitmap);

        Button buttonRotateImage = (Button)findViewById(R.id.buttonRotateImage);
        buttonRotateImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cropImageView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
            }
        });

        Button buttonCropImage = (Button)findViewById(R.id.buttonCropImage);
        buttonCropImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Bitmap bitmap = cropImageView.getCroppedBitmap();
                    // The cropped bitmap replaces the original file at JPEG quality 85;
                    // try-with-resources also closes the stream if compress throws.
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                        fos.flush();
                        fos.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastMaker.makeText(getContext(),"Błąd podczas zapisywania przyciętego zdjęcia. Treść błędu: "+e.getMessage(),  Toast.LENGTH_LONG,false);
                }
                // Dismissal and the broadcast come after the catch, so they run even when saving
                // failed, and only the toast tells the user.
                dismiss();
                Intent intent = new Intent(ButtonDialog.INTENT_ACTION_CROP_FOTO);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }
        });
    }
}
