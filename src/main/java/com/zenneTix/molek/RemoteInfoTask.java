/*
 * Loads a remote track's tags for LoadTask: load opens the url in a MediaMetadataRetriever,
 * readTags copies four tags into a new TrackInfo, and the retriever is released whether reading
 * succeeds or throws.
 */
package com.zenneTix.molek;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file on a server into a TrackInfo.
 */
public class RemoteInfoTask extends LoadTask<String> {

    public RemoteInfoTask(LoadAdapter listener) {
        super(listener);
    }

    @Override
    protected Object load(String url) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty header map sends no extra request headers.
            retriever.setDataSource(url, new HashMap<String, String>());
            return readTags(retriever);
        } finally {
            retriever.release();
        }
    }

    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // extractMetadata gives null for a tag the file lacks, so any TrackInfo field may be null.
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }
}
