/*
 * Turns a vertical one-finger drag that starts left of the player's centre into a brightness
 * change. It relies on the start point, direction and zoom state tracked by the inherited touch
 * handling. A down event fixes a baseline, each move sets the baseline plus the drag, and an up
 * event hides the overlay.
 */
package app.player;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.jalriro.common.util.AndroidVersion;
import com.jalriro.common.util.DisplayUtils;
import com.jalriro.player.TouchGestureHandler;

public class BrightnessGestureListener extends TouchGestureHandler
{
	private View overlayView;
	private int originalBrightness;
	private int currentBrightness;
	private ProgressBar brightnessBar;
	
	public BrightnessGestureListener(View controlsView,
			StyledPlayerView playerView,
			ExoPlayer player)
	{
		super(controlsView, playerView, player);
		
		overlayView = controlsView.findViewById(ViewIds.brightnessLayout);
		brightnessBar = controlsView.findViewById(ViewIds.brightnessProgress);
		
		overlayView.setVisibility(View.GONE);
		
		currentBrightness = originalBrightness = AndroidVersion.getScreenBrightness(playerView.getContext());
		
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		super.onTouch(v, event);
		
		switch(event.getAction() & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
				// The baseline is the last value this listener set, not a fresh system reading, so
				// brightness changed elsewhere between gestures is not picked up.
				originalBrightness = currentBrightness;
				brightnessBar.setProgress(originalBrightness);
			break;
			case MotionEvent.ACTION_UP:
				overlayView.setVisibility(View.GONE);
			break;
			case MotionEvent.ACTION_MOVE:
				
				if(isSingleTouch(event)
						&& "vertical".equals(gestureDirection)
						&& !isZoomed())
				{
					int screenCenter = playerView.getWidth() / 2;
					float currY = event.getY();
					if( startX < screenCenter )
					{
						// An upward drag lowers Y, so the sign flip makes it raise brightness;
						// e.g. baseline 100 and a 60 dp rise give 100 + 60/2 = 130.
						currentBrightness = originalBrightness + DisplayUtils.pxToDp(v.getContext(), 
								(int) ((currY - startY) * -1)) / 2;
						// The value is kept within 1 to 255, both on the bar and in the value
						// passed on to the system call.
						if(currentBrightness < 1)
						{
							currentBrightness = 1;
						}
						if(currentBrightness > 255)
						{
							currentBrightness = 255;
						}
						brightnessBar.setProgress(currentBrightness);
						// The player view's context must be an Activity or this cast throws.
						AndroidVersion.setScreenBrightness((Activity) playerView.getContext(), currentBrightness);
						
						overlayView.setVisibility(View.VISIBLE);
						
						moved = true;
					}

				}
				
			break;
			default:
			break;
		}
		
		return false;
	}
}
