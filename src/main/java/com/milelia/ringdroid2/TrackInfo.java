/*
 * Reads the title and artist tags with MediaMetadataRetriever and falls back to the file name
 * without its extension, so title is never empty and artist is never null.
 */
package com.milelia.ringdroid2;

import android.app.Activity;
import android.media.MediaMetadataRetriever;

import java.io.File;

/** The title and artist from the file's own tags, else its name and no artist. */
public class TrackInfo {
    public String title;
    public String artist;

    public TrackInfo(Activity activity, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Any failure, including a path the retriever cannot open, leaves the fields null, and the
        // fallbacks below then apply.
        try {
            retriever.setDataSource(path);
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            retriever.release();
        } catch (Exception e) {
            // no readable tags
        }
        if (title == null || title.length() == 0) {
            String name = new File(path).getName();
            int dot = name.lastIndexOf('.');
            // For example, "song.mp3" gives "song", while ".hidden" keeps its whole name because
            // the only dot is at index 0.
            title = dot > 0 ? name.substring(0, dot) : name;
        }
        if (artist == null) {
            artist = "";
        }
    }
}
