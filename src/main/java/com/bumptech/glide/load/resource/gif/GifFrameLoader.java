/*
 * Plays GIF frames one at a time: each frame is decoded by a Glide request into a DelayTarget,
 * which keeps the bitmap until its display time and then posts it to a Handler. On the main-looper
 * handler built here, that message reaches onFrameReady. onFrameReady swaps the frame in as
 * current, tells the FrameCallback its index, posts a release of the replaced frame and starts the
 * next load. isRunning and isLoadPending allow at most one load in flight and end the chain after
 * stop(). clear() also releases the shown frame and marks later arrivals for release.
 */
package com.bumptech.glide.load.resource.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.load.Encoder;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.NullEncoder;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.UUID;

class GifFrameLoader {
    private final Handler handler;
    private boolean isCleared;
    private final FrameCallback callback;
    private DelayTarget current;
    private GenericRequestBuilder<GifDecoder, GifDecoder, Bitmap, Bitmap> requestBuilder;

    private final GifDecoder gifDecoder;

    private boolean isRunning;
    private boolean isLoadPending;

    GifFrameLoader(FrameCallback callback, GifDecoder frameDecoder, Handler handler,
      GenericRequestBuilder<GifDecoder, GifDecoder, Bitmap, Bitmap> requestBuilder) {
        this.isRunning = false;
        this.isLoadPending = false;
        // Without a given handler, messages go to the main looper and FrameLoaderCallback reads
        // them, so onFrameReady runs on the main thread.
        if (handler == null)
            handler = new Handler(Looper.getMainLooper(), new FrameLoaderCallback());

        this.callback = callback;
        this.gifDecoder = frameDecoder;
        this.handler = handler;
        this.requestBuilder = requestBuilder;

    }

    public GifFrameLoader(Context context, FrameCallback callback, GifDecoder frameDecoder, int width, int height) {
        this(callback, frameDecoder, null,
                getRequestBuilder(context, frameDecoder, width, height, Glide.get(context).getBitmapPool()));
    }

    public void setFrameTransformation(Transformation<Bitmap> transformation) {
        if (transformation == null) {
            throw new NullPointerException("Transformation must not be null");
        } else {
            // transform returns the builder to use, so only frame loads started after this call
            // apply the transformation.
            this.requestBuilder = this.requestBuilder.transform(transformation);
        }
    }

    public void start() {
        if (!this.isRunning) {
            this.isRunning = true;
            // Reset here so a frame arriving after a restart is shown rather than released.
            this.isCleared = false;
            this.loadNextFrame();
        }
    }

    public void stop() {
        // Only the flag changes: a load already in flight still completes and is shown, but the
        // loadNextFrame call in onFrameReady then starts nothing.
        this.isRunning = false;
    }

    public void clear() {
        this.stop();
        if (this.current != null) {
            // Releases the request behind the shown frame; getCurrentFrame returns null from here
            // on.
            Glide.clear(this.current);
            this.current = null;
        }

        // Set after the release, so onFrameReady releases any frame delivered later instead of
        // showing it.
        this.isCleared = true;
    }

    public Bitmap getCurrentFrame() {
        // Null before the first frame arrives and after clear().
        return this.current != null ? this.current.getResource() : null;
    }

    private void loadNextFrame() {
        if (this.isRunning)
            if (!this.isLoadPending) {
                // Stays true until onFrameReady takes the result, so a second call cannot start a
                // parallel load.
                this.isLoadPending = true;
                this.gifDecoder.advance();
                // the next frame is delivered after the current frame's delay
                long targetTime = SystemClock.uptimeMillis() + this.gifDecoder.getNextDelay();
                // Uses the uptime clock because DelayTarget posts with sendMessageAtTime, which
                // uses that clock. For example, uptime 1000 and a 100 ms delay give 1100: a bitmap
                // ready at 1040 is shown at 1100, and one ready at 1150 is shown at once.
                DelayTarget target = new DelayTarget(this.handler, this.gifDecoder.getCurrentFrameIndex(), targetTime);
                // A new FrameSignature per load makes every request key distinct, so the same
                // GifDecoder model never yields a frame cached from an earlier position.
                this.requestBuilder.signature(new FrameSignature()).into(target);
            }
    }

    void onFrameReady(DelayTarget frame) {
        if (this.isCleared) {
            // After clear() the arriving frame is not shown; its request is released through the
            // handler.
            this.handler.obtainMessage(2, frame).sendToTarget();
        } else {
            DelayTarget previous = this.current;
            this.current = frame;
            // The previous frame's release is only posted, so it runs after the callback and after
            // this method returns.
            this.callback.onFrameReady(frame.index);
            if (previous != null)
                this.handler.obtainMessage(2, previous).sendToTarget();

            // Cleared only once the frame is taken, then the chain goes on; after stop()
            // loadNextFrame does nothing.
            this.isLoadPending = false;
            this.loadNextFrame();
        }
    }

    private static GenericRequestBuilder<GifDecoder, GifDecoder, Bitmap, Bitmap> getRequestBuilder(Context context, GifDecoder frameReader,
                                                                                         int width, int height, BitmapPool bitmapPool) {
        GifFrameResourceDecoder frameResourceDecoder = new GifFrameResourceDecoder(bitmapPool);
        GifFrameModelLoader frameLoader = new GifFrameModelLoader();
        Encoder<GifDecoder> encoder = NullEncoder.get();
        // Frames come from the GifDecoder object itself through GifFrameModelLoader and are
        // decoded by GifFrameResourceDecoder with the bitmap pool. There is no source encoding, no
        // memory cache and no disk cache, so each frame is decoded anew at width by height.
        return Glide.with(context).using(frameLoader, GifDecoder.class).load(frameReader)
                .as(Bitmap.class).sourceEncoder(encoder).decoder(frameResourceDecoder).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).override(width, height);
    }

    public interface FrameCallback {
        void onFrameReady(int index);
    }

    /**
     * A cache key that only equals itself, so every frame is loaded anew.
     */
    static class FrameSignature implements Key {
        /**
         * equals and hashCode use only this value, so two signatures match only when built from
         * the same UUID.
         */
        private final UUID uuid;

        public FrameSignature() {
            this(UUID.randomUUID());
        }

        FrameSignature(UUID uuid) {
            this.uuid = uuid;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof FrameSignature) {
                return ((FrameSignature) o).uuid.equals(this.uuid);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return this.uuid.hashCode();
        }

        @Override
        public void updateDiskCacheKey(MessageDigest digest) throws UnsupportedEncodingException {
            throw new UnsupportedOperationException("Not implemented");
        }
    }

    static class DelayTarget extends SimpleTarget<Bitmap> {
        private final Handler handler;
        private final int index;
        private final long targetTime;
        private Bitmap resource;

        public DelayTarget(Handler handler, int frameIndex, long targetTime) {
            this.handler = handler;
            this.index = frameIndex;
            this.targetTime = targetTime;
        }

        public Bitmap getResource() {
            return this.resource;
        }

        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
            this.resource = resource;
            // Message 1 is due at the frame's target time; if that time has passed, the handler
            // delivers it as soon as it can.
            Message msg = this.handler.obtainMessage(1, this);
            this.handler.sendMessageAtTime(msg, this.targetTime);
        }
    }

    /**
     * Message 1 delivers a loaded frame, message 2 clears a frame that is no longer shown.
     */
    private class FrameLoaderCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message message) {
            boolean isHandled;
            if (message.what == 1) {
                DelayTarget target = (DelayTarget) message.obj;
                GifFrameLoader.this.onFrameReady(target);
                isHandled = true;
            } else {
                isHandled = false;
                // Message 2 releases the target's request; returning false lets the Handler's own
                // handleMessage see it as well.
                if (message.what == 2) {
                    Glide.clear((DelayTarget) message.obj);
                }
            }

            return isHandled;
        }
    }
}
