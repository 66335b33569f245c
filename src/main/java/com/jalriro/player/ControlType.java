package com.jalriro.player;

import app.player.ViewIds;

public enum ControlType {
    Close(ViewIds.closeButton),
    ABRepeat(ViewIds.abRepeatButton),
    Cast(ViewIds.castButton),
    AudioTrack(ViewIds.audioTrackButton),
    Subtitle(ViewIds.subtitleButton),
    PlayList(ViewIds.playListButton),
    PictureInPicture(ViewIds.pictureInPictureButton),

    RepeatType(ViewIds.repeatTypeButton),
    Shuffle(ViewIds.shuffleButton),
    Speed(ViewIds.speedButton),
    ScaleType(ViewIds.scaleTypeButton),
    Mute(ViewIds.muteButton),
    Lock(ViewIds.lockButton),
    Previous(ViewIds.previousButton),
    Next(ViewIds.nextButton),
    FullScreen(ViewIds.fullScreenButton),
    ;

    private final int viewId;

    ControlType(int viewId) {
        this.viewId = viewId;
    }

    public int getViewId() {
        return viewId;
    }
}
