package com.app.studio.voicerecord.util;

/**
 * Keys shared by the screens: UI states of the main screen and the local broadcasts between the
 * recordings list, its adapter, the main screen and the editor.
 */
public final class PlayerKeys {
    // States that MainActivity.updateUiState switches on.
    public static final int CODE_RECORD_INIT = 1;
    public static final int CODE_RECORDING = 2;
    public static final int CODE_RECORDING_STOP = 3;
    public static final int CODE_MEDIA_PLAYING = 4;
    public static final int CODE_MEDIA_STOPPED = 5;
    public static final int CODE_FILE_RENAMED = 6;
    public static final int CODE_MENU_DELETE_FILE = 7;

    /** The current recording's file was renamed or deleted elsewhere; EXTRA_FILE_PATH names it. */
    public static final String ACTION_FILE_UPDATED = "com.app.studio.voicerecord.FILE_UPDATED";
    public static final String EXTRA_FILE_PATH = "file_path";

    /** The adapter's list changed; the list screen refreshes its buttons. */
    public static final String ACTION_REFRESH = "com.app.studio.voicerecord.LIST_REFRESH";
    /** The recordings folder must be read again. */
    public static final String BROADCAST_RELOAD_LIST = "com.app.studio.voicerecord.RELOAD_LIST";

    /** An option of a row's long-press menu; EXTRA_OPTION holds one of the OPTION_ codes. */
    public static final String ACTION_OPTION_SELECTED = "com.app.studio.voicerecord.OPTION_SELECTED";
    public static final String EXTRA_OPTION = "option";
    public static final int OPTION_DELETE = 1;
    public static final int OPTION_RENAME = 2;
    public static final int OPTION_SEND = 3;

    // Arguments of PlayerAdapter.broadcast, which sends ACTION_REFRESH for either.
    public static final String SELECTION_CHANGED = "selection_changed";
    public static final String LOAD_COMPLETE = "load_complete";

    private PlayerKeys() {
    }
}
