/*
 * Touch listener that classifies a gesture on the player surface without consuming it. ACTION_DOWN
 * resets state and records the start point, a second pointer marks the gesture as double, and the
 * first single-finger move beyond 20dp fixes gestureDirection as horizontal or vertical. The
 * protected fields and the isSingleTouch, isDoubleTouch and isZoomed helpers expose this state to
 * subclasses.
 */
package com.jalriro.player;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.jalriro.common.util.DisplayUtils;

import app.player.GestureMath;
import app.player.ViewIds;

public class TouchGestureHandler implements View.OnTouchListener {

    protected String gestureDirection;
    protected View videoContainer;
    protected ExoPlayer player;
    protected StyledPlayerView playerView;
    protected float startY;
    protected float startX;
    protected boolean moved;
    protected Activity activity;

    public TouchGestureHandler(View controlsRoot, StyledPlayerView playerView, ExoPlayer player) {
        activity = (Activity) playerView.getContext();
        this.player = player;
        this.playerView = playerView;
        videoContainer = controlsRoot.findViewById(ViewIds.videoContainer);
    }

    /**
     * Holds "single" after ACTION_DOWN and "double" once another pointer goes down, until the next
     * ACTION_DOWN.
     */
    private String gestureType;

    protected boolean isDoubleTouch(MotionEvent event) {
        return "double".equals(gestureType) && event.getPointerCount() == 2;
    }

    protected boolean isZoomed() {
        // The container counts as zoomed once its horizontal scale reaches 1.1.
        return this.videoContainer.getScaleX() >= 1.1f;
    }

    protected boolean isSingleTouch(MotionEvent event) {
        return "single".equals(gestureType) && event.getPointerCount() == 1;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Masking strips the pointer index bits, so ACTION_POINTER_DOWN for any finger matches its
        // case.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;

        switch (action) {
            case MotionEvent.ACTION_MOVE: {
                if (isSingleTouch(event) && gestureDirection == null) {
                    float currentX = event.getX();
                    float currentY = event.getY();

                    // ignore moves shorter than 20dp before picking a direction
                    if (DisplayUtils.pxToDp(v.getContext(), GestureMath.distance(startX, startY, currentX, currentY)) < 20) {
                        return false;
                    }

                    // The larger axis wins: from (100,100) to (160,130) gives 60 against 30, so
                    // horizontal; equal moves fall to vertical.
                    if (Math.abs(currentX - startX) > Math.abs(currentY - startY)) {
                        gestureDirection = "horizontal";
                    } else {
                        gestureDirection = "vertical";
                    }
                }
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                gestureDirection = null;
                gestureType = "single";
                moved = false;

                startX = event.getX();
                startY = event.getY();
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                gestureType = "double";
                break;
            }
        }
        // Every event returns false, so the view's own onTouchEvent still receives it.
        return false;
    }
}
