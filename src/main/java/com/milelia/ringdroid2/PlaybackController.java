package com.milelia.ringdroid2;

/**
 * The state of a preview. A two-part preview (middle removed, selection duplicated) plays its parts
 * one after the other; offset is where the second part starts on the combined timeline, in ms.
 */
public class PlaybackController {
    private boolean previewing;
    private boolean repeat;
    private boolean secondPart;
    private int offset;

    public boolean isPreviewing() {
        return previewing;
    }

    public void setPreviewing(boolean previewing) {
        this.previewing = previewing;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public boolean isSecondPart() {
        return secondPart;
    }

    public void setSecondPart(boolean secondPart) {
        this.secondPart = secondPart;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * Where a seek to progress (ms on the combined timeline) lands: 0 in the first part while the
     * second plays, 2 in the second part while the first plays, 1 in the part already playing.
     */
    public int getSegment(int progress) {
        boolean inSecond = progress >= offset;
        if (inSecond == secondPart) {
            return 1;
        }
        return inSecond ? 2 : 0;
    }
}
