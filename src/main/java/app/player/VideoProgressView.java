/*
 * Offers an A-B loop panel. Two buttons store the player's current position as start and end, and
 * the start button runs a background loop. Every 500 ms the loop posts a range check to the UI
 * thread, which seeks back to the start when playback is outside the range. A shared monitoring
 * flag ends the loop, and only stopMonitoring, which the confirm button calls, clears it.
 */
package app.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.Player;
import com.jalriro.common.util.UiThreadUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class VideoProgressView extends FrameLayout
{
	private static final String TAG = "h";
	
	private Player player;
	private Runnable closeListener;
	private long startPosition;
	private long endPosition;
	
	/**
	 * Volatile so that the loop thread sees the change made by stopMonitoring.
	 */
	private volatile boolean monitoring = false;
	
	public VideoProgressView(Context context, Player player)
	{
		super(context);
		// In the layout editor nothing is inflated, so the player stays null and no listeners are
		// set.
		if(!isInEditMode())
		{
			this.player = player;
			View myView = LayoutInflater.from(context)
					.inflate(LayoutIds.videoProgressLayout, null);
			addView(myView);
			
			myView.findViewById(ViewIds.closeButton)
				.setOnClickListener((view) -> onCloseClick(view));
			
			myView.findViewById(ViewIds.confirmButton)
				.setOnClickListener((view) -> onConfirmClick(view));

			myView.findViewById(ViewIds.startButton)
				.setOnClickListener((view) -> onStartClick(player, view));
			
			myView.findViewById(ViewIds.startPositionButton)
				.setOnClickListener((view) ->onSetStartClick(player, view));
			
			myView.findViewById(ViewIds.endPositionButton)
				.setOnClickListener((view) -> onSetEndClick(player, view));
		}
	}
	
	/**
	 * E.g. 3725000 ms formats as 01:02:05.
	 */
	private String formatTime(long time)
	{
		Date date = new Date();
		date.setTime(time);
		DateFormat f = new SimpleDateFormat("HH:mm:ss");
		// the value is a playback position, not a wall-clock time
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(date);
	}
	
	private void onCloseClick(View view)
	{
		// Only hides the panel; a running loop keeps holding playback in range.
		this.setVisibility(View.GONE);
	}
	
	private void onConfirmClick(View view)
	{
		stopMonitoring();
		
		this.setVisibility(View.GONE);
		if(closeListener != null)
		{
			closeListener.run();
		}
	}
	
	private void onStartClick(Player player, View view)
	{
		// Both positions start at 0, so pressing start before setting a later end shows the toast.
		if(endPosition <= startPosition)
		{
			Toast.makeText(getContext(),
					"end point cannot be less than start point",
					Toast.LENGTH_SHORT)
					.show();
			return;
		}
		
		this.setVisibility(View.GONE);
		
		// A second press while the loop runs starts no new thread; the running loop picks up the
		// new positions on its next check.
		if(!monitoring)
		{
			monitoring = true;
			
			Thread monitorThread = new Thread(() ->
			{
				monitorPlayback(player);
			});
			monitorThread.setPriority(Thread.MIN_PRIORITY);
			monitorThread.start();

			Log.d(TAG, "开始监控播放进度");
		}
	}
	
	private void monitorPlayback(Player player)
	{
		while(monitoring)
		{
			// The context must be an Activity for this cast; the range check itself runs on the UI
			// thread.
			UiThreadUtil.runOnUiThread((Activity) getContext(), () ->
			{
				clampToRange(player);
			});
			
			try
			{
				Thread.sleep(500);
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
		
		Log.d(TAG, "结束监控播放进度");
	}

	private void clampToRange(Player player)
	{
		long currPos = player.getCurrentPosition();
		// E.g. with a start of 10000 ms and an end of 20000 ms, a position of 20400 seeks back to
		// 10000.
		if(currPos < startPosition
				|| currPos > endPosition)
		{
			player.seekTo(startPosition);
		}
	}
		
	private void onSetStartClick(Player player, View view)
	{
		startPosition = player.getCurrentPosition();
		((TextView) view).setText(formatTime(startPosition));
	}
	
	private void onSetEndClick(Player player, View view)
	{
		endPosition = player.getCurrentPosition();
		((TextView) view).setText(formatTime(endPosition));
	}
	
	public long getEndPosition()
	{
		return endPosition;
	}
	
	public long getStartPosition()
	{
		return startPosition;
	}

	public void setCloseListener(Runnable closeListener)
	{
		this.closeListener = closeListener;
	}
	
	public void stopMonitoring()
	{
		this.monitoring = false;
	}
}
