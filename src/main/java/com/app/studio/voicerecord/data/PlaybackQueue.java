package com.app.studio.voicerecord.data;

import com.app.studio.voicerecord.util.RecordingItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The recordings handed to FilePlayActivity, with the position of the one to play first. */
public class PlaybackQueue implements Serializable {
    private ArrayList<RecordingItem> items;
    private int position;

    public PlaybackQueue(List<RecordingItem> items, int position) {
        this.items = new ArrayList<>(items);
        this.position = position;
    }

    public List<RecordingItem> getItems() {
        return items;
    }

    public int getPosition() {
        return position;
    }
}
