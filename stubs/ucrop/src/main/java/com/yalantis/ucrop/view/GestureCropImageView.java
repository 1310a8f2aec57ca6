/*
 * Stand-in for uCrop's GestureCropImageView (see pom.xml): shows the picked image, turned by the
 * rotations asked for, and gives the rotated bitmap to UCropActivity for cropping. It has no
 * gestures or animations, so cancelAllAnimations has nothing to stop.
 */
package com.yalantis.ucrop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.widget.ImageView;

public class GestureCropImageView extends ImageView {
    private Bitmap source;
    private float angle;

    public GestureCropImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public void setSource(Bitmap bitmap) {
        source = bitmap;
        setImageToWrapCropBounds(false);
    }

    public void cancelAllAnimations() {
    }

    public void postRotate(float degrees) {
        angle = (angle + degrees) % 360f;
    }

    /** Shows the image in its current rotation, fitted to the view. */
    public void setImageToWrapCropBounds(boolean animate) {
        setImageBitmap(getRotatedBitmap());
    }

    public Bitmap getRotatedBitmap() {
        if (source == null || angle == 0f) return source;
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }
}
