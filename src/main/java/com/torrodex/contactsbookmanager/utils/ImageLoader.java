package com.torrodex.contactsbookmanager.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.FileDescriptor;

/**
 * Loads an image into an ImageView off the main thread. Subclasses decode the bitmap in
 * processBitmap. The loading image is shown until a bitmap arrives and stays when processBitmap
 * returns null. Nothing is cached, so every call loads the image again.
 */
public abstract class ImageLoader {
    private static final int FADE_IN_TIME = 200;
    private Context mContext;
    private int mImageSize;
    private int mLoadingImage;
    private boolean mFadeInBitmap = true;

    public ImageLoader(Context context, int imageSize) {
        mContext = context;
        mImageSize = imageSize;
    }

    /**
     * Runs on a background thread.
     *
     * @param data the object passed to loadImage
     * @return the bitmap to show, or null to keep the loading image
     */
    protected abstract Bitmap processBitmap(Object data);

    public int getImageSize() {
        return mImageSize;
    }

    public void setLoadingImage(int resId) {
        mLoadingImage = resId;
    }

    public void setImageFadeIn(boolean fadeIn) {
        mFadeInBitmap = fadeIn;
    }

    public void loadImage(Object data, final ImageView imageView) {
        imageView.setImageResource(mLoadingImage);
        new AsyncTask<Object, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Object... params) {
                return processBitmap(params[0]);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap == null) {
                    return;
                }
                if (mFadeInBitmap) {
                    TransitionDrawable transition = new TransitionDrawable(new Drawable[]{
                            new ColorDrawable(Color.TRANSPARENT),
                            new BitmapDrawable(mContext.getResources(), bitmap)});
                    imageView.setImageDrawable(transition);
                    transition.startTransition(FADE_IN_TIME);
                } else {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }.execute(data);
    }

    /**
     * Reads the image size first, then decodes it scaled down by the largest power of two that
     * keeps it at least reqWidth x reqHeight.
     */
    public static Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fd, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fd, null, options);

        int inSampleSize = 1;
        while (options.outWidth / (inSampleSize * 2) >= reqWidth
                && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFileDescriptor(fd, null, options);
    }
}
