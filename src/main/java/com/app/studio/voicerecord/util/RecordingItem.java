package com.app.studio.voicerecord.util;

import java.io.File;
import java.io.Serializable;

/**
 * One recording of the list: its file, whether it is checked, its duration text (empty until read)
 * and whether it is playing.
 */
public class RecordingItem implements Serializable {
    private File file;
    private boolean checked;
    private String duration;
    private boolean playing;

    public RecordingItem(File file, boolean checked, String duration, boolean playing) {
        this.file = file;
        this.checked = checked;
        this.duration = duration;
        this.playing = playing;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public boolean isChecked() {
        return checked;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }
}
