/*
 * Reads media tags from an app asset on a LoadTask: the descriptor's offset and length limit what
 * MediaMetadataRetriever reads, and RemoteInfoTask.readTags turns it into the result.
 */
package com.zenneTix.molek;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset into a TrackInfo.
 */
public class AssetLoadTask extends LoadTask<AssetFileDescriptor> {

    public AssetLoadTask(LoadAdapter listener) {
        super(listener);
    }

    @Override
    protected Object load(AssetFileDescriptor asset) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return RemoteInfoTask.readTags(retriever);
        } finally {
            // The retriever and the asset are both released even when reading fails, so the
            // caller's descriptor is closed after every call.
            retriever.release();
            asset.close();
        }
    }
}
