// Stand-in for the videoeffect library's video view (the library is not served): a TextureView
// that hands its SurfaceTexture to whoever will draw the video into it.
package com.marvhong.videoeffect.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

public class GlVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    public interface SurfaceCallback {
        void onSurface(SurfaceTexture surfaceTexture);
    }

    private SurfaceCallback callback;

    public GlVideoView(Context context) {
        this(context, null);
    }

    public GlVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    /** The callback gets the surface once it is available (at once if it already is). */
    public void b(SurfaceCallback callback) {
        this.callback = callback;
        if (getSurfaceTexture() != null) callback.onSurface(getSurfaceTexture());
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (callback != null) callback.onSurface(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
