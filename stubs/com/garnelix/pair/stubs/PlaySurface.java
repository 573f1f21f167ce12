package com.garnelix.pair.stubs;

import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.shadows.ShadowSurfaceView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the TV's compositor for the play surface, whose holder under Robolectric calls no
 * callback and has no Surface: while the view is visible it gives the activity's callbacks a
 * holder with a real Surface and the view's size, and destroys it when the view is hidden.
 */
public class PlaySurface implements SurfaceHolder {
    /**
     * Ignores the view's own holder; the callbacks are taken from Robolectric's holder.
     */
    private final SurfaceView view;
    private Surface surface;
    private Rect frame;

    public PlaySurface(SurfaceView view) {
        this.view = view;
    }

    /** Creates or destroys the surface to match the view's visibility. */
    public void follow() {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        boolean visible = view.getVisibility() == View.VISIBLE;
        if (visible && surface == null) {
            surface = new Surface(new SurfaceTexture(false));
            frame = new Rect(0, 0, Math.max(1, view.getWidth()), Math.max(1, view.getHeight()));
            for (Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(this);
                callback.surfaceChanged(this, PixelFormat.RGBA_8888, frame.width(), frame.height());
            }
        } else if (!visible && surface != null) {
            for (Callback callback : holder.getCallbacks()) {
                callback.surfaceDestroyed(this);
            }
            surface.release();
            surface = null;
        }
    }

    @Override
    public Surface getSurface() {
        return surface;
    }

    @Override
    public Rect getSurfaceFrame() {
        return frame;
    }

    @Override
    public boolean isCreating() {
        return false;
    }

    @Override
    public void addCallback(Callback callback) {
    }

    @Override
    public void removeCallback(Callback callback) {
    }

    @Override
    public void setType(int type) {
    }

    @Override
    public void setFixedSize(int width, int height) {
    }

    @Override
    public void setSizeFromLayout() {
    }

    @Override
    public void setFormat(int format) {
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
    }

    /**
     * Always null, even while a surface exists; a real holder then gives a Canvas to draw on.
     */
    @Override
    public Canvas lockCanvas() {
        return null;
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        return null;
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
    }
}
