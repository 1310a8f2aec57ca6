/*
 * Stand-in for uCrop's UCropActivity (see pom.xml): a toolbar with the crop action over the image.
 * The crop action takes the largest centred area of the (rotated) image with the requested aspect
 * ratio, scales it down to fit the requested maximum size, writes it to the output Uri in the
 * requested format and quality, and finishes with RESULT_OK and that Uri; a failure finishes with
 * UCrop.RESULT_ERROR and the error.
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toolbar;
import com.yalantis.ucrop.view.UCropView;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The source is decoded once in onCreate and given to the crop view, and the crop item is visible
 * only while that view returns a rotated bitmap. Choosing the item crops that bitmap, and both it
 * and a failed decode end with setResult then finish.
 */
public class UCropActivity extends Activity {
    private UCropView cropView;
    private Uri outputUri;
    private Bundle extras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        outputUri = extras.getParcelable(UCrop.EXTRA_OUTPUT_URI);

        Toolbar toolbar = new Toolbar(this);
        toolbar.setTitle(extras.getString(UCrop.Options.TOOLBAR_TITLE, "Crop"));
        toolbar.setBackgroundColor(extras.getInt(UCrop.Options.TOOLBAR_COLOR, 0xFFFFFFFF));
        toolbar.setTitleTextColor(extras.getInt(UCrop.Options.TOOLBAR_WIDGET_COLOR, 0xFF000000));
        cropView = new UCropView(this);
        cropView.setId(R.id.ucrop);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(cropView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        if (getActionBar() == null) setActionBar(toolbar);

        try {
            cropView.getCropImageView().setSource(decode(extras.getParcelable(UCrop.EXTRA_INPUT_URI)));
        } catch (Exception error) {
            finishWithError(error);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.menu_crop, Menu.NONE, "Crop");
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem crop = menu.findItem(R.id.menu_crop);
        if (crop != null) crop.setVisible(cropView.getCropImageView().getRotatedBitmap() != null);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_crop) {
            cropAndSaveImage();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Unlike uCrop, whose activity crops and saves in a background task, this stub crops, scales
     * and compresses on the main thread inside the menu callback.
     */
    private void cropAndSaveImage() {
        try {
            Bitmap image = cropView.getCropImageView().getRotatedBitmap();
            float ratioX = extras.getFloat(UCrop.EXTRA_ASPECT_RATIO_X, 0f);
            float ratioY = extras.getFloat(UCrop.EXTRA_ASPECT_RATIO_Y, 0f);
            int width = image.getWidth();
            int height = image.getHeight();
            // Without a ratio the whole image is kept.
            if (ratioX > 0f && ratioY > 0f) {
                if (width * ratioY > height * ratioX) {
                    width = Math.max(1, Math.round(height * ratioX / ratioY));
                } else {
                    height = Math.max(1, Math.round(width * ratioY / ratioX));
                }
            }
            Bitmap cropped = Bitmap.createBitmap(image, (image.getWidth() - width) / 2, (image.getHeight() - height) / 2, width, height);
            int maxX = extras.getInt(UCrop.EXTRA_MAX_SIZE_X, 0);
            int maxY = extras.getInt(UCrop.EXTRA_MAX_SIZE_Y, 0);
            if (maxX > 0 && maxY > 0 && (width > maxX || height > maxY)) {
                float scale = Math.min((float) maxX / width, (float) maxY / height);
                cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
            }
            Bitmap.CompressFormat format = Bitmap.CompressFormat.valueOf(
                    extras.getString(UCrop.Options.COMPRESS_FORMAT, Bitmap.CompressFormat.JPEG.name()));
            try (OutputStream output = getContentResolver().openOutputStream(outputUri)) {
                if (output == null || !cropped.compress(format, extras.getInt(UCrop.Options.COMPRESS_QUALITY, 90), output)) {
                    throw new IllegalStateException("Cropped image could not be written");
                }
            }
            // The result holds only the Uri and the output width and height; uCrop's activity also
            // returns the crop aspect ratio and the crop offsets.
            setResult(RESULT_OK, new Intent()
                    .putExtra(UCrop.EXTRA_OUTPUT_URI, outputUri)
                    .putExtra("com.yalantis.ucrop.ImageWidth", cropped.getWidth())
                    .putExtra("com.yalantis.ucrop.ImageHeight", cropped.getHeight()));
            finish();
        } catch (Exception error) {
            finishWithError(error);
        }
    }

    /** Decodes the source, sampled down so neither side exceeds the maximum bitmap size. */
    private Bitmap decode(Uri input) throws Exception {
        int maxSize = extras.getInt(UCrop.Options.MAX_BITMAP_SIZE, 0);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream stream = getContentResolver().openInputStream(input)) {
            BitmapFactory.decodeStream(stream, null, bounds);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (maxSize > 0 && Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > maxSize) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap;
        try (InputStream stream = getContentResolver().openInputStream(input)) {
            bitmap = BitmapFactory.decodeStream(stream, null, options);
        }
        if (bitmap == null) throw new IllegalArgumentException("Image could not be decoded");
        return bitmap;
    }

    private void finishWithError(Throwable error) {
        setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, error));
        finish();
    }
}
