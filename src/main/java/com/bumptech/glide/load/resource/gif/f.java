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

class f {
    private final Handler c;
    private boolean h;
    private final b_2 a;
    private a_2 g;
    private GenericRequestBuilder<GifDecoder, GifDecoder, Bitmap, Bitmap> f_3;

    private final GifDecoder b;

    private boolean d;
    private boolean e;

    f(b_2 callback, GifDecoder frameDecoder, Handler handler,
      GenericRequestBuilder<GifDecoder, GifDecoder, Bitmap, Bitmap> requestBuilder) {
        this.d = false;
        this.e = false;
        if (handler == null)
            handler = new Handler(Looper.getMainLooper(), new c());

        this.a = callback;
        this.b = frameDecoder;
        this.c = handler;
        this.f_3 = requestBuilder;

    }

    public f(Context context, b_2 callback, GifDecoder frameDecoder, int width, int height) {
        this(callback, frameDecoder, null,
                a(context, frameDecoder, width, height, Glide.get(context).getBitmapPool()));
    }

    public void a(Transformation<Bitmap> transformation) {
        if (transformation == null) {
            throw new NullPointerException("Transformation must not be null");
        } else {
            this.f_3 = this.f_3.transform(new Transformation[]{transformation});
        }
    }

    public void a() {
        if (!this.d) {
            this.d = true;
            this.h = false;
            this.e();
        }
    }

    public void b() {
        this.d = false;
    }

    public void c() {
        this.b();
        if (this.g != null) {
            Glide.clear(this.g);
            this.g = null;
        }

        this.h = true;
    }

    public Bitmap d() {
        return this.g != null ? this.g.a() : null;
    }

    private void e() {
        if (this.d)
            if (!this.e) {
                this.e = true;
                this.b.advance();
                // the next frame is delivered after the current frame's delay
                long targetTime = SystemClock.uptimeMillis() + this.b.getNextDelay();
                a_2 target = new a_2(this.c, this.b.getCurrentFrameIndex(), targetTime);
                this.f_3.signature(new d()).into(target);
            }
    }

    void a(a_2 frame) {
        if (this.h) {
            this.c.obtainMessage(2, frame).sendToTarget();
        } else {
            a_2 previous = this.g;
            this.g = frame;
            this.a.b(frame.b);
            if (previous != null)
                this.c.obtainMessage(2, previous).sendToTarget();

            this.e = false;
            this.e();
        }
    }

    private static GenericRequestBuilder<GifDecoder, GifDecoder, Bitmap, Bitmap> a(Context context, GifDecoder frameReader,
                                                                                         int width, int height, BitmapPool bitmapPool) {
        GifFrameResourceDecoder frameResourceDecoder = new GifFrameResourceDecoder(bitmapPool);
        GifFrameModelLoader frameLoader = new GifFrameModelLoader();
        Encoder<GifDecoder> encoder = NullEncoder.get();
        return Glide.with(context).using(frameLoader, GifDecoder.class).load(frameReader)
                .as(Bitmap.class).sourceEncoder(encoder).decoder(frameResourceDecoder).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).override(width, height);
    }

    public interface b_2 {
        void b(int index);
    }

    /**
     * A cache key that only equals itself, so every frame is loaded anew.
     */
    static class d implements Key {
        private final UUID a;

        public d() {
            this(UUID.randomUUID());
        }

        d(UUID uuid) {
            this.a = uuid;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof d) {
                return ((d) o).a.equals(this.a);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return this.a.hashCode();
        }

        @Override
        public void updateDiskCacheKey(MessageDigest digest) throws UnsupportedEncodingException {
            throw new UnsupportedOperationException("Not implemented");
        }
    }

    static class a_2 extends SimpleTarget<Bitmap> {
        private final Handler a;
        private final int b;
        private final long c;
        private Bitmap d;

        public a_2(Handler handler, int frameIndex, long targetTime) {
            this.a = handler;
            this.b = frameIndex;
            this.c = targetTime;
        }

        public Bitmap a() {
            return this.d;
        }

        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
            this.d = resource;
            Message msg = this.a.obtainMessage(1, this);
            this.a.sendMessageAtTime(msg, this.c);
        }
    }

    /**
     * Message 1 delivers a loaded frame, message 2 clears a frame that is no longer shown.
     */
    private class c implements Handler.Callback {
        @Override
        public boolean handleMessage(Message message) {
            boolean isHandled;
            if (message.what == 1) {
                a_2 target = (a_2) message.obj;
                f.this.a(target);
                isHandled = true;
            } else {
                isHandled = false;
                if (message.what == 2) {
                    Glide.clear((a_2) message.obj);
                }
            }

            return isHandled;
        }
    }
}
