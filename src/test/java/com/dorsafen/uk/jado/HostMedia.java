package com.dorsafen.uk.jado;

import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.ImageReader;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaDrm;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.HashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The device's media part under Robolectric (the OS's part, for the launcher): H.264 and AAC
 * decoders that pass their bytes through, and a DRM agent that opens sessions and builds key
 * requests from the stream's init data. Keys never come: the licence stand-in always refuses.
 * With {@link Surfaces}, each SurfaceView gets a surface once it is attached to a window.
 */
@Implements(MediaDrm.class)
public class HostMedia {
    @RealObject private MediaDrm drm;
    private int sessions;

    /**
     * Called by the launcher's start, before the activity exists, so the app finds both decoders
     * when it first asks for codecs.
     */
    public static void addDecoders() {
        CodecProfileLevel avc = new CodecProfileLevel();
        avc.profile = CodecProfileLevel.AVCProfileConstrainedBaseline;
        avc.level = CodecProfileLevel.AVCLevel31;
        addDecoder("video/avc", new CodecProfileLevel[] {avc});
        addDecoder("audio/mp4a-latm", new CodecProfileLevel[0]);
    }

    private static void addDecoder(String mime, CodecProfileLevel[] levels) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        // The codec name comes from the MIME type: "video/avc" gives "host.video.avc". It links
        // the codec-list entry to the codec behind it.
        String name = "host." + mime.replace('/', '.');
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder
                .newBuilder().setMediaFormat(format).setIsEncoder(false).setProfileLevels(levels);
        // Only video decoders declare a colour format. The AAC decoder declares none, and no
        // profile levels either.
        if (mime.startsWith("video/")) {
            caps.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false)
                .setCapabilities(caps.build()).build());
        // Input and output buffers are both 64 * 1024 = 65536 bytes, so any input fits in an
        // output buffer. Each input buffer is copied to the output unchanged.
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
    }

    @Implementation
    protected byte[] openSession(int level) {
        // Session ids are one byte from a counter on this MediaDrm: 1, 2, … The cast wraps, so the
        // 128th id is -128 and the 256th is 0, after which ids repeat.
        return new byte[] {(byte) ++sessions};
    }

    @Implementation
    protected void closeSession(byte[] sessionId) {
    }

    @Implementation
    protected MediaDrm.KeyRequest getKeyRequest(byte[] scope, byte[] init, String mimeType, int keyType,
            HashMap<String, String> optionalParameters) {
        // The request's data is the init data exactly as given. It has an empty default URL and is
        // always an initial request, whatever key type was asked for.
        MediaDrm.KeyRequest request = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
        ReflectionHelpers.setField(request, "mData", init);
        ReflectionHelpers.setField(request, "mDefaultUrl", "");
        ReflectionHelpers.setField(request, "mRequestType", MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL);
        return request;
    }

    @Implementation
    protected MediaDrm.PlaybackComponent getPlaybackComponent(byte[] sessionId) {
        // The component belongs to this real MediaDrm and the given session.
        return ReflectionHelpers.callConstructor(MediaDrm.PlaybackComponent.class,
                ClassParameter.from(MediaDrm.class, drm), ClassParameter.from(byte[].class, sessionId));
    }

    @Implementation
    protected String getPropertyString(String name) {
        // Only "securityLevel" has a value; every other property name reads as an empty string.
        return "securityLevel".equals(name) ? "L3" : "";
    }

    /**
     * The OS's part for surfaces: a SurfaceView gets a surface (of its holder's fixed size or else
     * the view's size) once it is attached to a window, given through its holder's callbacks;
     * {@link #giveSurface} gives it to a view in no window. The surface is an ImageReader's: under
     * native graphics a Surface on a SurfaceTexture is never valid, and ExoPlayer takes a holder's
     * surface only when it is.
     */
    @Implements(SurfaceView.class)
    public static class Surfaces extends ShadowSurfaceView {
        @RealObject private SurfaceView view;
        private ImageReader reader;
        private final Rect fixed = new Rect();
        /**
         * getSurface is null until giveSurface has made a reader. ExoPlayer therefore sees no
         * surface for a view that was never attached.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override public Surface getSurface() { return reader == null ? null : reader.getSurface(); }
            // Once setFixedSize is called, the fixed size wins over the view's size. A copy is
            // returned so callers cannot change the stored size.
            @Override public Rect getSurfaceFrame() { return fixed.isEmpty() ? new Rect(0, 0, view.getWidth(), view.getHeight()) : new Rect(fixed); }
            @Override public void setFixedSize(int width, int height) { fixed.set(0, 0, width, height); }
        };

        /**
         * Each attach makes a new reader and runs the holder's callbacks again.
         */
        @Override @Implementation
        protected void onAttachedToWindow() {
            giveSurface(view);
        }

        @Override @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }

        @Override
        public FakeSurfaceHolder getFakeSurfaceHolder() {
            return holder;
        }
    }

    public static void giveSurface(SurfaceView view) {
        Surfaces s = Shadow.extract(view);
        Rect frame = s.holder.getSurfaceFrame();
        // A view not yet laid out has a 0 by 0 frame. The reader is then made 1 by 1, since
        // ImageReader takes no size under 1, but the callbacks still get the real 0 sizes.
        s.reader = ImageReader.newInstance(Math.max(frame.width(), 1), Math.max(frame.height(), 1), PixelFormat.RGBA_8888, 2);
        // The callbacks are copied first, so a callback that adds or removes callbacks does not
        // disturb this loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(s.holder.getCallbacks())) {
            callback.surfaceCreated(s.holder);
            // Each callback gets surfaceCreated and then surfaceChanged before the next callback
            // hears anything.
            callback.surfaceChanged(s.holder, PixelFormat.OPAQUE, frame.width(), frame.height());
        }
    }
}
