package dorsafen.otv.sdk.utility;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistParserFactory;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsMultivariantPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParserFactory;
import com.google.android.exoplayer2.upstream.ParsingLoadable;

/**
 * Starts live HLS playback at a given segment of the media playlist: each live media playlist is
 * given that segment's start as its start offset (stock ExoPlayer has no start segment index).
 */
public class StartSegmentPlaylistParserFactory implements HlsPlaylistParserFactory {
    private final HlsPlaylistParserFactory mFactory = new DefaultHlsPlaylistParserFactory();
    private final int mStartSegmentIndex;

    public StartSegmentPlaylistParserFactory(int startSegmentIndex) {
        mStartSegmentIndex = startSegmentIndex;
    }

    @Override
    public ParsingLoadable.Parser<HlsPlaylist> createPlaylistParser() {
        return wrap(mFactory.createPlaylistParser());
    }

    @Override
    public ParsingLoadable.Parser<HlsPlaylist> createPlaylistParser(HlsMultivariantPlaylist multivariantPlaylist, @Nullable HlsMediaPlaylist previousMediaPlaylist) {
        return wrap(mFactory.createPlaylistParser(multivariantPlaylist, previousMediaPlaylist));
    }

    private ParsingLoadable.Parser<HlsPlaylist> wrap(ParsingLoadable.Parser<HlsPlaylist> parser) {
        return (uri, inputStream) -> {
            HlsPlaylist playlist = parser.parse(uri, inputStream);
            if (!(playlist instanceof HlsMediaPlaylist)) {
                return playlist;
            }
            HlsMediaPlaylist p = (HlsMediaPlaylist) playlist;
            if (p.hasEndTag || mStartSegmentIndex < 0 || mStartSegmentIndex >= p.segments.size()) {
                return p;
            }
            return new HlsMediaPlaylist(p.playlistType, p.baseUri, p.tags, p.segments.get(mStartSegmentIndex).relativeStartTimeUs,
                    p.preciseStart, p.startTimeUs, p.hasDiscontinuitySequence, p.discontinuitySequence, p.mediaSequence,
                    p.version, p.targetDurationUs, p.partTargetDurationUs, p.hasIndependentSegments, p.hasEndTag,
                    p.hasProgramDateTime, p.protectionSchemes, p.segments, p.trailingParts, p.serverControl, p.renditionReports);
        };
    }
}
