package app.player;

import android.content.Context;
import android.net.Uri;
import android.webkit.CookieManager;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.drm.DrmSessionManagerProvider;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.rtsp.RtspMediaSource;
import com.google.android.exoplayer2.upstream.ContentDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.jalriro.player.dto.VideoPlayListItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PlaylistMediaSourceFactory implements MediaSourceFactory
{
	private Context context;
	
	public PlaylistMediaSourceFactory(Context context)
	{
		this.context = context;
	}

	@Override
	public MediaSource createMediaSource(MediaItem mediaItem)
	{
		MediaSource mediaSource;
		
		MediaItem.LocalConfiguration localConfig = mediaItem.localConfiguration;
		// The item's tag must be a VideoPlayListItem, or this cast throws; its headers are read
		// later, each time an HTTP data source is created.
		final VideoPlayListItem playListItem = (VideoPlayListItem) localConfig.tag;  
		Uri mediaUri = localConfig.uri;
		final List<MediaItem.SubtitleConfiguration> subtitles = localConfig.subtitleConfigurations;
		
		if(mediaUri.toString()
				.startsWith("file://"))
		{
			DataSource.Factory dataSourceFactory = new FileDataSource.Factory();
			ProgressiveMediaSource.Factory progressiveMediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);
			mediaSource = progressiveMediaSourceFactory.createMediaSource(mediaItem);
		}
		else if(mediaUri.toString()
				.startsWith("content://"))
		{
			// Each source created here reads content URIs through the Context given to the
			// constructor.
			DataSource.Factory dataSourceFactory = new DataSource.Factory()
			{
				@Override
				public DataSource createDataSource()
				{
					return new ContentDataSource(context);
				}
			};
			ProgressiveMediaSource.Factory progressiveMediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);
			mediaSource = progressiveMediaSourceFactory.createMediaSource(mediaItem);
		}
		else
		{
			DataSource.Factory dataSourceFactory = new DataSource.Factory()
			{
				@Override
				public DataSource createDataSource()
				{
					// Headers and cookies are gathered each time a data source is created, so a
					// cookie set after this factory ran is still sent.
					final Map<String, String> headerMap = new HashMap<>();
					String userAgent = null;
					if(playListItem.headers != null)
					{
						for(String key : playListItem.headers.keySet())
						{
							// Only the exact key User-Agent is pulled out for setUserAgent; other
							// spellings go out as ordinary request headers.
							if (key.equals("User-Agent"))
							{
								userAgent = playListItem.headers.get(key);
							} else
							{
								headerMap.put(key, playListItem.headers.get(key));
							}
						}
					}
					
					String cookie = null;
					try
					{
						// Cookies come from the WebView CookieManager for the full URI. An empty
						// result adds no Cookie header, and any exception is printed and the
						// request goes out without one.
						cookie = CookieManager.getInstance()
								.getCookie(mediaUri.toString());
						if(StringUtils.isNotEmpty(cookie))
						{
							headerMap.put("Cookie", cookie);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					
					DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
					dataSourceFactory.setUserAgent(userAgent);
					dataSourceFactory.setDefaultRequestProperties(headerMap);
					// Redirects may switch between http and https, and both connect and read give
					// up after 30 seconds.
					dataSourceFactory.setAllowCrossProtocolRedirects(true);
					dataSourceFactory.setConnectTimeoutMs(30 * 1000);
					dataSourceFactory.setReadTimeoutMs(30 * 1000);
					
					return dataSourceFactory.createDataSource();
				}
			};
			
			// Only the path is matched, and it is lower-cased, so a query string does not hide the
			// extension: /live/Index.M3U8?token=x is treated as HLS.
			String path = mediaUri.getPath().toLowerCase();
			if(path.endsWith(".m3u8"))
			{
				HlsMediaSource.Factory hlsMediaSourceFactory = new HlsMediaSource.Factory(dataSourceFactory);
				mediaSource = hlsMediaSourceFactory.createMediaSource(mediaItem);
			} 
			else if(path.endsWith(".mpd"))
			{
				DashMediaSource.Factory dashMediaSourceFactory = new DashMediaSource.Factory(dataSourceFactory);
				mediaSource = dashMediaSourceFactory.createMediaSource(mediaItem);
			}
			else if(mediaUri.toString()
					.startsWith("rtsp://"))
			{
				// RTSP uses its own transport, so the HTTP data source built above is not passed
				// in.
				RtspMediaSource.Factory rtspMediaSourceFactory = new RtspMediaSource.Factory();
				mediaSource = rtspMediaSourceFactory.createMediaSource(mediaItem);
			}
			else
			{
				//webm、avi、mkv
				ProgressiveMediaSource.Factory progressiveMediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);
				mediaSource = progressiveMediaSourceFactory.createMediaSource(mediaItem);
			}
		}
		
		if(subtitles != null && !subtitles.isEmpty())
		{
			// Subtitles are read with a plain FileDataSource whatever the main URI scheme, so the
			// subtitle URI must be one it can open.
			DataSource.Factory dataSourceFactory = new DataSource.Factory()
			{	
				@Override
				public DataSource createDataSource()
				{
					return new FileDataSource();
				}
			};
			
			SingleSampleMediaSource.Factory subtitleMediaSourceFactory = new SingleSampleMediaSource.Factory(dataSourceFactory);
			// Only the first subtitle configuration is loaded, with a duration of 0 microseconds
			// passed as the second argument.
			MediaSource subtitleMediaSource = subtitleMediaSourceFactory.createMediaSource(subtitles.get(0), 0L);
			
			// The merged source plays the main media and the subtitle track together as one
			// period.
			mediaSource = new MergingMediaSource(mediaSource, subtitleMediaSource);
		}
		
		
		return mediaSource;
	}

	@Override
	public MediaSource.Factory setDrmSessionManagerProvider(
			DrmSessionManagerProvider drmSessionManagerProvider)
	{
		return null;
	}

	@Override
	public MediaSource.Factory setLoadErrorHandlingPolicy(
			LoadErrorHandlingPolicy loadErrorHandlingPolicy)
	{
		return null;
	}

	@Override
	public int[] getSupportedTypes()
	{
		return new int[0];
	}

}
