/*
 * Stand-in for uCrop's UCrop builder (see pom.xml): packs the source, destination, aspect ratio,
 * maximum result size and options into the Intent that starts UCropActivity, and reads the output
 * Uri or the error from the result Intent.
 */
package com.yalantis.ucrop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

/**
 * Every builder call writes into one Bundle, whose keys must match the ones UCropActivity reads,
 * and getIntent copies that Bundle onto an Intent aimed at UCropActivity.
 */
public class UCrop {
    public static final int RESULT_ERROR = 96;

    static final String EXTRA_INPUT_URI = "com.yalantis.ucrop.InputUri";
    static final String EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri";
    static final String EXTRA_ERROR = "com.yalantis.ucrop.Error";
    static final String EXTRA_ASPECT_RATIO_X = "com.yalantis.ucrop.AspectRatioX";
    static final String EXTRA_ASPECT_RATIO_Y = "com.yalantis.ucrop.AspectRatioY";
    static final String EXTRA_MAX_SIZE_X = "com.yalantis.ucrop.MaxSizeX";
    static final String EXTRA_MAX_SIZE_Y = "com.yalantis.ucrop.MaxSizeY";

    private final Bundle extras = new Bundle();

    private UCrop(Uri source, Uri destination) {
        extras.putParcelable(EXTRA_INPUT_URI, source);
        extras.putParcelable(EXTRA_OUTPUT_URI, destination);
    }

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    public UCrop withAspectRatio(float x, float y) {
        extras.putFloat(EXTRA_ASPECT_RATIO_X, x);
        extras.putFloat(EXTRA_ASPECT_RATIO_Y, y);
        return this;
    }

    public UCrop withMaxResultSize(int width, int height) {
        extras.putInt(EXTRA_MAX_SIZE_X, width);
        extras.putInt(EXTRA_MAX_SIZE_Y, height);
        return this;
    }

    public UCrop withOptions(Options options) {
        extras.putAll(options.bundle);
        return this;
    }

    public Intent getIntent(Context context) {
        return new Intent(context, UCropActivity.class).putExtras(extras);
    }

    public static Uri getOutput(Intent result) {
        return result.getParcelableExtra(EXTRA_OUTPUT_URI);
    }

    public static Throwable getError(Intent result) {
        return (Throwable) result.getSerializableExtra(EXTRA_ERROR);
    }

    /** Crop screen options; the stand-in uses format, quality, bitmap size and toolbar look, and keeps the rest. */
    public static class Options {
        static final String COMPRESS_FORMAT = "com.yalantis.ucrop.CompressionFormatName";
        static final String COMPRESS_QUALITY = "com.yalantis.ucrop.CompressionQuality";
        static final String MAX_BITMAP_SIZE = "com.yalantis.ucrop.MaxBitmapSize";
        static final String TOOLBAR_TITLE = "com.yalantis.ucrop.UcropToolbarTitleText";
        static final String TOOLBAR_COLOR = "com.yalantis.ucrop.ToolbarColor";
        static final String TOOLBAR_WIDGET_COLOR = "com.yalantis.ucrop.UcropToolbarWidgetColor";

        final Bundle bundle = new Bundle();

        public void setCompressionFormat(Bitmap.CompressFormat format) { bundle.putString(COMPRESS_FORMAT, format.name()); }
        public void setCompressionQuality(int quality) { bundle.putInt(COMPRESS_QUALITY, quality); }
        public void setMaxBitmapSize(int size) { bundle.putInt(MAX_BITMAP_SIZE, size); }
        public void setAllowedGestures(int tabScale, int tabRotate, int tabAspectRatio) { bundle.putIntArray("com.yalantis.ucrop.AllowedGestures", new int[] {tabScale, tabRotate, tabAspectRatio}); }
        public void setHideBottomControls(boolean hide) { bundle.putBoolean("com.yalantis.ucrop.HideBottomControls", hide); }
        public void setCircleDimmedLayer(boolean circle) { bundle.putBoolean("com.yalantis.ucrop.CircleDimmedLayer", circle); }
        public void setShowCropFrame(boolean show) { bundle.putBoolean("com.yalantis.ucrop.ShowCropFrame", show); }
        public void setShowCropGrid(boolean show) { bundle.putBoolean("com.yalantis.ucrop.ShowCropGrid", show); }
        public void setFreeStyleCropEnabled(boolean enabled) { bundle.putBoolean("com.yalantis.ucrop.FreeStyleCrop", enabled); }
        public void setToolbarTitle(String title) { bundle.putString(TOOLBAR_TITLE, title); }
        public void setToolbarColor(int color) { bundle.putInt(TOOLBAR_COLOR, color); }
        public void setToolbarWidgetColor(int color) { bundle.putInt(TOOLBAR_WIDGET_COLOR, color); }
        public void setActiveControlsWidgetColor(int color) { bundle.putInt("com.yalantis.ucrop.UcropColorControlsWidgetActive", color); }
    }
}
