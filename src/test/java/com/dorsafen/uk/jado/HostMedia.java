package com.dorsafen.uk.jado;

import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaDrm;
import android.media.MediaFormat;

import java.util.HashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The device's media part under Robolectric (the OS's part, for the launcher): H.264 and AAC
 * decoders that pass their bytes through, and a DRM agent that opens sessions and builds key
 * requests from the stream's init data. Keys never come: the licence stand-in always refuses.
 */
@Implements(MediaDrm.class)
public class HostMedia {
    @RealObject private MediaDrm drm;
    private int sessions;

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
        String name = "host." + mime.replace('/', '.');
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder
                .newBuilder().setMediaFormat(format).setIsEncoder(false).setProfileLevels(levels);
        if (mime.startsWith("video/")) {
            caps.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false)
                .setCapabilities(caps.build()).build());
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
    }

    @Implementation
    protected byte[] openSession(int level) {
        return new byte[] {(byte) ++sessions};
    }

    @Implementation
    protected void closeSession(byte[] sessionId) {
    }

    @Implementation
    protected MediaDrm.KeyRequest getKeyRequest(byte[] scope, byte[] init, String mimeType, int keyType,
            HashMap<String, String> optionalParameters) {
        MediaDrm.KeyRequest request = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
        ReflectionHelpers.setField(request, "mData", init);
        ReflectionHelpers.setField(request, "mDefaultUrl", "");
        ReflectionHelpers.setField(request, "mRequestType", MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL);
        return request;
    }

    @Implementation
    protected MediaDrm.PlaybackComponent getPlaybackComponent(byte[] sessionId) {
        return ReflectionHelpers.callConstructor(MediaDrm.PlaybackComponent.class,
                ClassParameter.from(MediaDrm.class, drm), ClassParameter.from(byte[].class, sessionId));
    }

    @Implementation
    protected String getPropertyString(String name) {
        return "securityLevel".equals(name) ? "L3" : "";
    }
}
