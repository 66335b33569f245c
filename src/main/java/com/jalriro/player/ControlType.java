/*
 * Lists the player's control buttons, each tied to a view id from ViewIds that getViewId returns,
 * so code can go from a control kind to its view in the controls layout; ordinal() and values()
 * follow the declared order.
 */
package com.jalriro.player;

import app.player.ViewIds;

public enum ControlType {
    Close(ViewIds.closeButton),
    ABRepeat(ViewIds.bottomPanelButton),
    Cast(ViewIds.castButton),
    AudioTrack(ViewIds.audioButton),
    Subtitle(ViewIds.subtitleButton),
    PlayList(ViewIds.playlistButton),
    PictureInPicture(ViewIds.pipButton),

    RepeatType(ViewIds.repeatButton),
    Shuffle(ViewIds.shuffleButton),
    Speed(ViewIds.speedButton),
    ScaleType(ViewIds.scaleButton),
    Mute(ViewIds.volumeButton),
    Lock(ViewIds.lockButton),
    Previous(ViewIds.previousButton),
    Next(ViewIds.nextButton),
    FullScreen(ViewIds.fullscreenButton),
    ;

    private final int viewId;

    ControlType(int viewId) {
        this.viewId = viewId;
    }

    public int getViewId() {
        return viewId;
    }
}
