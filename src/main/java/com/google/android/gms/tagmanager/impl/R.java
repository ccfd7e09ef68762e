package com.google.android.gms.tagmanager.impl;

/**
 * Generated resource identifiers; the values must match the packaged resources.
 */
public final class R {
    public static final class string {
        public static final int tagmanager_preview_dialog_button = 2131755246;
        public static final int tagmanager_preview_dialog_message = 2131755247;
        public static final int tagmanager_preview_dialog_title = 2131755248;
    }
}
