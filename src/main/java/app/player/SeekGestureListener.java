package app.player;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.jalriro.common.util.DisplayUtils;
import com.jalriro.player.TouchGestureHandler;

public class SeekGestureListener extends TouchGestureHandler
{
	private View overlayView;
	private ImageView arrowView;
	private TextView seekTextView;
	/**
	 * Whole seconds relative to seekStartPosition; seekByOffset turns them into milliseconds.
	 */
	private long seekOffset;
	private long seekStartPosition = 0L;
	private boolean pausedBySeek;
	
	public SeekGestureListener(View controlsView,
			StyledPlayerView playerView,
			ExoPlayer player)
	{
		super(controlsView, playerView, player);

		overlayView = controlsView.findViewById(ViewIds.seekLayout);
		arrowView = controlsView.findViewById(ViewIds.seekArrow);
		seekTextView = controlsView.findViewById(ViewIds.seekText);
		
		overlayView.setVisibility(View.GONE);
		
	}
	
	private boolean isLocalMedia()
	{
		MediaItem mediaItem = player.getCurrentMediaItem();
		if(mediaItem == null)
		{
			return false;
		}
		
		String uri = mediaItem.localConfiguration.uri.toString();
		return uri.startsWith("file://") || uri.startsWith("content://");
	}
	
	private void seekByOffset()
	{
		// A zero offset or a player not in STATE_READY skips the seek; e.g. a start of 60000 ms
		// and an offset of -10 seek to 50000 ms.
		if(seekOffset != 0L
				&& player.getPlaybackState() == ExoPlayer.STATE_READY)
		{
			long position = this.seekStartPosition 
					+ (this.seekOffset * 1000);
			player.seekTo(position);
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		super.onTouch(v, event);
		
		switch(event.getAction() & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
				
				// Every seek in this drag is taken from this fixed start, so repeated live seeks
				// do not add up.
				seekStartPosition = player.getCurrentPosition();
				seekOffset = 0L;
				pausedBySeek = false;
				
			break;
			case MotionEvent.ACTION_UP:
				
				overlayView.setVisibility(View.GONE);
				
				// Local media was already seeked during the drag, so release only resumes
				// playback that the drag paused.
				if(isLocalMedia())
				{
					if(pausedBySeek)
					{
						player.play();
					}
				}
				else
				{
					seekByOffset();
				}
				
			break;
			case MotionEvent.ACTION_MOVE:
				
				if(!isSingleTouch(event) 
						|| !"horizontal".equals(gestureDirection)
						|| isZoomed())
				{
					break;
				}
				
				if(isLocalMedia()
						&& player.isPlaying())
				{
					player.pause();
					pausedBySeek = true;
				}
				
				float currX = event.getX();
				// Integer division truncates toward zero: a 50 dp drag gives 16 s, and a -5 dp
				// drag gives -1 s.
				seekOffset = DisplayUtils.pxToDp(v.getContext(), 
						(int) (currX - startX)) / 3;
				if(currX > startX)
				{
					arrowView.setRotation(0);
					// Once the position is no longer below getContentDuration() minus 5, the label
					// shows +0 and no live seek runs, though the stored offset still changes.
					if(player.getCurrentPosition() < player.getContentDuration() - 5)
					{
						seekTextView.setText("+" + seekOffset);
						
						if(isLocalMedia())
						{
							seekByOffset();
						}
					}
					else
					{
						seekTextView.setText("+0");
					}
				}
				else
				{
					arrowView.setRotation(180);
					if(player.getCurrentPosition() > 0)
					{
						// A negative offset already carries its minus sign, so no prefix is added.
						seekTextView.setText("" + seekOffset);
						
						if(isLocalMedia())
						{
							seekByOffset();
						}
					}
					else
					{
						seekTextView.setText("-0");
					}
				}
				overlayView.setVisibility(View.VISIBLE);
				
				moved = true;
				
			break;
			default:
			break;
		}
		
		return false;
	}
}
