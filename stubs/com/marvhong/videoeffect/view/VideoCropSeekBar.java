// Stand-in for the videoeffect library's section seek bar (the library is not served): two
// thumbs, dragged by touch, pick a section of the video in milliseconds.
package com.marvhong.videoeffect.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class VideoCropSeekBar extends View {

    public interface OnSectionChange {
        void onChange(int leftMs, int rightMs);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbWidth;
    private Uri videoUri;
    private int duration;
    private long cropMaxInterval = Integer.MAX_VALUE;
    private int left;
    private int right;
    private boolean draggingLeft;
    private OnSectionChange listener;

    public VideoCropSeekBar(Context context) {
        this(context, null);
    }

    public VideoCropSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbWidth = 12 * getResources().getDisplayMetrics().density;
    }

    public Uri getVideoUri() {
        return videoUri;
    }

    /** Reads the video's length; the section becomes the whole video (at most cropMaxInterval). */
    public void setVideoUri(Uri uri) {
        videoUri = uri;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(getContext(), uri);
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration = ms == null ? 0 : Integer.parseInt(ms);
        } catch (RuntimeException e) {
            duration = 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        setSection(0, (int) Math.min(duration, cropMaxInterval));
        // as once the video is loaded, the section is reported again to the listener set by then
        post(() -> setSection(left, right));
    }

    public long getCropMaxInterval() {
        return cropMaxInterval;
    }

    /** The longest section, in ms. */
    public void setCropMaxInterval(long maxMs) {
        cropMaxInterval = maxMs;
        setSection(left, (int) Math.min(right, left + maxMs));
    }

    public void setOnSectionChange(OnSectionChange listener) {
        this.listener = listener;
    }

    /** Start of the section, ms. */
    public int getLeftSlideSecond() {
        return left;
    }

    /** End of the section, ms. */
    public int getRightSlideSecond() {
        return right;
    }

    private void setSection(int l, int r) {
        left = l;
        right = r;
        if (listener != null) listener.onChange(left, right);
        invalidate();
    }

    private float toX(int ms) {
        return thumbWidth + (duration == 0 ? 0 : (getWidth() - 2 * thumbWidth) * ms / (float) duration);
    }

    private int toMs(float x) {
        float f = (x - thumbWidth) / Math.max(1, getWidth() - 2 * thumbWidth);
        return Math.round(Math.max(0, Math.min(1, f)) * duration);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int ms = toMs(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggingLeft = Math.abs(event.getX() - toX(left)) < Math.abs(event.getX() - toX(right));
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // a thumb stops at the other one and at cropMaxInterval from it
                if (draggingLeft) setSection((int) Math.max(Math.min(ms, right), right - cropMaxInterval), right);
                else setSection(left, (int) Math.min(Math.max(ms, left), left + cropMaxInterval));
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight();
        float l = toX(left);
        float r = toX(right);
        paint.setColor(0x66000000);
        canvas.drawRect(thumbWidth, 0, getWidth() - thumbWidth, h, paint);
        paint.setColor(0x55FFFFFF);
        canvas.drawRect(l, 0, r, h, paint);
        paint.setColor(Color.WHITE);
        canvas.drawRect(l - thumbWidth, 0, l, h, paint);
        canvas.drawRect(r, 0, r + thumbWidth, h, paint);
    }
}
