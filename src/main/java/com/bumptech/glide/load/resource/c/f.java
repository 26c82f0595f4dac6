package com.bumptech.glide.load.resource.c;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.bumptech.glide.c_2;
import com.bumptech.glide.g_2;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.UUID;

class f {
    private final Handler c;
    private boolean h;
    private final b_2 a;
    private a_2 g;
    private c_2<com.bumptech.glide.b.a_2, com.bumptech.glide.b.a_2, Bitmap, Bitmap> f_3;

    private final com.bumptech.glide.b.a_2 b;

    private boolean d;
    private boolean e;

    f(b_2 callback, com.bumptech.glide.b.a_2 frameDecoder, Handler handler,
      c_2<com.bumptech.glide.b.a_2, com.bumptech.glide.b.a_2, Bitmap, Bitmap> requestBuilder) {
        this.d = false;
        this.e = false;
        if (handler == null)
            handler = new Handler(Looper.getMainLooper(), new c());

        this.a = callback;
        this.b = frameDecoder;
        this.c = handler;
        this.f_3 = requestBuilder;

    }

    public f(Context context, b_2 callback, com.bumptech.glide.b.a_2 frameDecoder, int width, int height) {
        this(callback, frameDecoder, null,
                a(context, frameDecoder, width, height, g_2.a(context).a()));
    }

    public void a(com.bumptech.glide.load.g<Bitmap> transformation) {
        if (transformation == null) {
            throw new NullPointerException("Transformation must not be null");
        } else {
            this.f_3 = this.f_3.b(new com.bumptech.glide.load.g[]{transformation});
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
            g_2.a(this.g);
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
                this.b.a();
                // the next frame is delivered after the current frame's delay
                long targetTime = SystemClock.uptimeMillis() + this.b.b();
                a_2 target = new a_2(this.c, this.b.d(), targetTime);
                this.f_3.b(new d()).a(target);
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

    private static c_2<com.bumptech.glide.b.a_2, com.bumptech.glide.b.a_2, Bitmap, Bitmap> a(Context context, com.bumptech.glide.b.a_2 frameReader,
                                                                                         int width, int height, com.bumptech.glide.load.b.a.c bitmapPool) {
        h frameResourceDecoder = new h(bitmapPool);
        g frameLoader = new g();
        com.bumptech.glide.load.b_2 encoder = com.bumptech.glide.load.resource.a_2.b();
        return g_2.b(context).a(frameLoader, com.bumptech.glide.b.a_2.class).a(frameReader)
                .a(Bitmap.class).b(encoder).b(frameResourceDecoder).b(true).b(com.bumptech.glide.load.b.b_2.NONE).b(width, height);
    }

    public interface b_2 {
        void b(int index);
    }

    /**
     * A cache key that only equals itself, so every frame is loaded anew.
     */
    static class d implements com.bumptech.glide.load.c_2 {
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
        public void a(MessageDigest digest) throws UnsupportedEncodingException {
            throw new UnsupportedOperationException("Not implemented");
        }
    }

    static class a_2 extends com.bumptech.glide.f.b.g<Bitmap> {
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
        public void a(Bitmap resource, com.bumptech.glide.f.a.c<? super Bitmap> glideAnimation) {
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
                    g_2.a((a_2) message.obj);
                }
            }

            return isHandled;
        }
    }
}
