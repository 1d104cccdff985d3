package com.TelbeRa.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

/**
 * This class is designed to sole purpose of loading the images easily.
 *
 * <p/>
 * This is used to extend the Android method of {@link AsyncTask}
 *
 * <p/>
 * The steps for the {@link AsyncTask}
 * <ul>
 * <li>onPreExecute()
 * <li>doInBackground()
 * <li>onPostExecute()
 * </ul>
 *
 * <p/>
 * This is designed with respect to where <code>onPreExecute()</code> is called at the
 * time execution calling this class.
 */
public class CAAsyncImageLoader
        extends AsyncTask<Object, Void, Bitmap> {

    public ImageView imageView;

    /**
     * Reports the error into the exception form processing stage.
     *
     * @param context        As the {@link Context}
     * @param t              As {@link Throwable}
     * @param bitmapResOrUri As the Integer or String
     */
    public final void reportImageLoadError(Context context, Throwable t, final Object... bitmapResOrUri) {
        // Index 1 holds the image source: a resource id is reported by its entry name, a string as
        // given, and anything else as an empty name.
        String fileName = "";
        if (bitmapResOrUri[1] instanceof Integer) {
            int id = (Integer) bitmapResOrUri[1];
            fileName = context.getResources().getResourceEntryName(id);
        } else if (bitmapResOrUri[1] instanceof String) {
            fileName = (String) bitmapResOrUri[1];
        }

        CAUtility.logCrashReport(context, t, this.getClass() + ": This exception is caused while loading image '" + fileName + "'.");
    }

    /**
     * When the class is called for execution, the method is called before
     * executing the code into background.
     */
    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Executing in the background, this method is responsible to load the bitmap
     * from either a local resource or a file path.
     * <p/>
     * The first argument of the method is the ImageView where the bitmap is to be placed.
     * <p/>
     * The second argument is either a resource id (Integer) or a file path (String).
     * <p/>
     * The third argument specifies the width of the image.
     * A width of -1 in this argument refers to the image view's width as the image width.
     * <p/>
     * The fourth argument specifies the Activity called from.
     * <p/>
     * The fifth optional argument if of type Integer, then this is considered as height
     * for the image to load; -1 refers to the image view's height. Otherwise the width is used.
     * <p/>
     * The sixth optional argument if of type Boolean and FALSE, then the bitmap is returned as loaded.
     * Otherwise the bitmap is scaled and converted to a rounded cornered bitmap.
     */
    @Override
    public Bitmap doInBackground(final Object... values) {
        Bitmap bitmap = null;
        Context context;

        // values[0] must be an ImageView, values[2] an Integer and values[3] an Activity. These
        // casts run outside the try block, so a wrong type throws rather than being reported.
        this.imageView = (ImageView) values[0];

        // -1 takes the width from the view's layout params, or the view's laid-out width where
        // those say match-parent or wrap-content (both negative). Height defaults to the width,
        // giving a square, e.g. 120 becomes 120x120.
        int width = (((Integer) values[2]) == -1) ? this.imageView.getLayoutParams().width : (Integer) values[2];
        if (width < 0) width = this.imageView.getWidth();
        int height = width;
        context = (Activity) values[3];

        if (values.length > 4 && values[4] instanceof Integer) {
            height = (((Integer) values[4]) == -1) ? this.imageView.getLayoutParams().height : (Integer) values[4];
            if (height < 0) height = this.imageView.getHeight();
        }

        boolean convertToRounded = true;
        if (values.length > 5 && values[5] instanceof Boolean) {
            convertToRounded = (Boolean) values[5];
        }

        // The corner radius is 10dp converted to pixels for this activity's density.
        final float cornerRadius = CAUtility.dpToPx(10, (Activity) context);

        try {
            // A source that is neither Integer nor String leaves bitmap null, and nothing is
            // shown.
            if (values[1] instanceof Integer) {
                int resId = (Integer) values[1];
                bitmap = CAUtility.getBitmap(((Activity) context).getResources(), resId, width, height);
            } else if (values[1] instanceof String) {
                String uri = (String) values[1];
                bitmap = CAUtility.getBitmap(uri, null, width, height);
            }

            // Scaling to the exact width and height happens only on the rounded path; with false,
            // the bitmap is returned as CAUtility.getBitmap produced it.
            if (null != bitmap && convertToRounded) {
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                bitmap = CAUtility.roundedCornerBitmap(bitmap, cornerRadius);
            }
        } catch (Throwable t) {
            // Load errors are logged and null is returned, so onPostExecute leaves the view
            // unchanged.
            reportImageLoadError((Activity) context, t, values);
        }

        return bitmap;
    }

    /**
     * When the class is called for execution, the method is called after
     * executing the code into background.
     * <p/>
     * The RETURN value of the doInBackground is given here.
     */
    @Override
    public void onPostExecute(final Bitmap bitmap) {
        super.onPostExecute(bitmap);

        // Runs on the main thread; a null result keeps whatever image the view already had.
        if (null != bitmap && null != this.imageView) {
            this.imageView.setImageBitmap(bitmap);
        }
    }
}
