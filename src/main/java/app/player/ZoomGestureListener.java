/*
 * Applies pinch and pan as incremental updates to the inherited videoContainer's scale and
 * translation. Each pinch step multiplies the current scale by the change in finger spacing,
 * recentres the container and records the scaled size that bounds later pans. The last touch point
 * and the spacing are rebased after every step, so each move applies only its own change.
 */
package app.player;

import android.view.MotionEvent;
import android.view.View;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.jalriro.player.TouchGestureHandler;

/**
 * Two fingers pinch to scale the video container; one finger pans it while zoomed, kept within the
 * overflow beyond the player's bounds.
 */
public class ZoomGestureListener extends TouchGestureHandler
{
	private float lastTouchX;
	private float lastTouchY;
	/**
	 * Finger spacing at the previous pinch step, first set when the second finger goes down.
	 */
	private float initialSpacing;
	/**
	 * Container size times scale, updated only by pinch steps; pans compare it with the player's
	 * size.
	 */
	private float scaledWidth;
	private float scaledHeight;
	
	public ZoomGestureListener(View controlsView,
			StyledPlayerView playerView,
			ExoPlayer player)
	{
		super(controlsView, playerView, player);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		super.onTouch(v, event);
		
		float currentX;
		float currentY;
		
		switch(event.getAction() & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
				
				lastTouchX = event.getX();
				lastTouchY = event.getY();
			
			break;
			
			case MotionEvent.ACTION_MOVE:
			
				if( isSingleTouch(event)
						&& isZoomed())
				{
					currentX = event.getX();
					currentY = event.getY();
					
					if(scaledWidth > playerView.getWidth())
					{
						float diffX = videoContainer.getTranslationX()
								+ currentX - lastTouchX;
						
						// E.g. a 1000 px container at scale 1.5 is 1500 px wide in a 1000 px
						// player, giving a limit of 250; a move that would reach ±250 is dropped,
						// not clamped.
						float maxDiffX = (scaledWidth - playerView.getWidth()) / 2;
						
						if(Math.abs(diffX) < maxDiffX)
						{
							videoContainer.setTranslationX(diffX);
						}
					}
					
					if(scaledHeight > playerView.getHeight())
					{
						float diffY = videoContainer.getTranslationY()
								+ currentY - lastTouchY;
						
						float maxDiffY = (scaledHeight - playerView.getHeight()) / 2;
						if(Math.abs(diffY) < maxDiffY)
						{
							videoContainer.setTranslationY(diffY);
						}
						
					}
					
					lastTouchX = currentX;
					lastTouchY = currentY;

					moved = true;
				}
				
				if( isDoubleTouch(event) )
				{
					float x0 = event.getX(0);
					float y0 = event.getY(0);
					float x1 = event.getX(1);
					float y1 = event.getY(1);
					
					float currentSpacing = GestureMath.distance(x0, y0, x1, y1);
					
					// E.g. scale 1.2 with the spacing growing from 200 to 220 gives 1.32.
					float scale = videoContainer.getScaleX() * currentSpacing / initialSpacing;
					
					// Shrinking to or below 1 snaps back to 1 with no offset.
					if(scale <= 1f)
					{
						videoContainer.setTranslationX(0);
						videoContainer.setTranslationY(0);
						scale = 1f;
					}
					
					videoContainer.setScaleX(scale);
					videoContainer.setScaleY(scale);
					
					scaledWidth = videoContainer.getWidth() * videoContainer.getScaleX();
					scaledHeight = videoContainer.getHeight() * videoContainer.getScaleY();
					
					// Every pinch step recentres the container, so any pan is undone while
					// zooming.
					videoContainer.setTranslationX(0);
			        videoContainer.setTranslationY(0);
			        
					initialSpacing = currentSpacing;
					
					moved = true;
				}
				
			break;
			
			case MotionEvent.ACTION_POINTER_DOWN:
				
				// spacing between the first finger, where it is now, and the second finger
				initialSpacing = GestureMath.distance(event.getX(0), event.getY(0),
						event.getX(1), event.getY(1));
				
			break;
			
			default:
            break;
		}
		
		return false;
	}
}
