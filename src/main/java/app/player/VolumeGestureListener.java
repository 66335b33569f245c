/*
 * Turns a vertical one-finger drag that starts right of the player's centre into a change of the
 * music stream volume through AudioManager. A down event reads the current volume as the baseline.
 * Each move sets the baseline plus the drag, clamped between 0 and the stream maximum, and an up
 * event hides the overlay.
 */
package app.player;

import android.content.Context;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.jalriro.common.util.DisplayUtils;
import com.jalriro.player.TouchGestureHandler;

public class VolumeGestureListener extends TouchGestureHandler
{
	private View overlayView;
	private int originalVolume;
	private int currentVolume;
	private ProgressBar volumeBar;
	private AudioManager audioManager;
	
	public VolumeGestureListener(View controlsView,
			StyledPlayerView playerView,
			ExoPlayer player)
	{
		super(controlsView, playerView, player);
		
		overlayView = controlsView.findViewById(ViewIds.volumeLayout);
		volumeBar = controlsView.findViewById(ViewIds.volumeProgress);

		overlayView.setVisibility(View.GONE);
		
		audioManager = (AudioManager) playerView.getContext().getSystemService(Context.AUDIO_SERVICE);
		// The bar's maximum is the stream maximum, so bar progress and volume steps share one
		// scale.
		volumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		currentVolume = originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		super.onTouch(v, event);
		
		switch(event.getAction() & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
				// The baseline is read fresh, so volume changes made outside the gesture are kept.
				originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				volumeBar.setProgress(originalVolume);
				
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
					// A touch that starts exactly at the centre, like one on the left half,
					// changes nothing here.
					if( startX > screenCenter )
					{
						// One step per 20 dp of upward travel with integer division: baseline 7
						// and a 45 dp rise give 7 + 2 = 9, and rises under 20 dp leave the volume
						// unchanged.
						currentVolume = originalVolume + DisplayUtils.pxToDp(playerView.getContext(),
								(int) ((currY - startY) * -1)) / 20;
						if(currentVolume < 0)
						{
							currentVolume = 0;
						}
						if(currentVolume > volumeBar.getMax())
						{
							currentVolume = volumeBar.getMax();
						}
						volumeBar.setProgress(currentVolume);
						// Flags of 0 set the volume without showing the system volume panel.
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);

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
