/*
 * Turns a click into a choice between Chromecast and DLNA, whose index goes to cast. Chromecast
 * reuses one CastController built on first use with this view and the media supplier. DLNA stops
 * the previous dialog's discovery and builds a new dialog each time. release ends both and clears
 * the fields, so a later choice builds them again.
 */
package com.jalriro.cast;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.jalriro.common.util.DialogUtils;

import java.util.function.Supplier;

import app.cast.CastController;
import app.dlna.DlnaCastDialog;

/**
 * The player's cast view: a click offers Chromecast or DLNA for the media the provider names;
 * release ends both.
 */
public class CastButton extends FrameLayout {

    /**
     * Passed on when a controller or dialog is created, so a controller built earlier keeps the
     * supplier it got then.
     */
    private Supplier<String> mediaProvider;
    private CastController castController;
    private DlnaCastDialog dlnaCastDialog;

    public CastButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> DialogUtils.showSingleChoiceDialog((Activity) getContext(), null,
                new String[]{"Chromecast", "DLNA"}, this::cast));
    }

    public void setMediaProvider(Supplier<String> mediaProvider) {
        this.mediaProvider = mediaProvider;
    }

    /**
     * which is the dialog index: 0 for Chromecast, any other value for DLNA.
     */
    private void cast(int which) {
        if (which == 0) {
            // the controller keeps its hidden route button in this view
            if (castController == null) {
                castController = new CastController(getContext(), this, mediaProvider);
            }
            castController.triggerCastButton();
        } else {
            // The old dialog's discovery is stopped before a new dialog replaces it.
            if (dlnaCastDialog != null) {
                dlnaCastDialog.stopDiscovery();
            }
            dlnaCastDialog = new DlnaCastDialog(getContext(), mediaProvider);
            dlnaCastDialog.showDialog();
        }
    }

    public void release() {
        if (castController != null) {
            castController.release();
            castController = null;
        }
        if (dlnaCastDialog != null) {
            dlnaCastDialog.stopDiscovery();
            dlnaCastDialog = null;
        }
    }
}
