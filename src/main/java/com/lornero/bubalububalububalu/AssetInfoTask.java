package com.lornero.bubalububalububalu;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled asset. */
public class AssetInfoTask extends TrackInfoLoader<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallbackListener listener;

    public AssetInfoTask(TrackInfoCallbackListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return StreamInfoTask.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            StreamInfoTask.release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // nothing more to read from it
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
