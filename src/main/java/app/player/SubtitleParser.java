/*
 * Reads SubRip-style subtitle text from a URI into timed cues and writes them back out as numbered
 * blocks. Parsing remembers the latest line containing -->, gathers the non-empty lines that
 * follow as cue text, and closes a cue at each blank line. The offset is applied only when
 * formatting, so the stored cues never change.
 */
package app.player;

import android.content.Context;
import android.net.Uri;

import com.jalriro.common.util.FileUtils2;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SubtitleParser
{
	private List<SubtitleCue> cues = new LinkedList<SubtitleCue>();
	
	private long timeOffset = 0L;
	
	public static SubtitleParser parse(Context context, Uri uri) throws IOException
	{
		SubtitleParser subtitle = new SubtitleParser();
		
		String text = FileUtils2.readUriAsText(context, uri);
		
		// Removing carriage returns lets CRLF files split on \n alone.
		text = text.replace("\r", "");
		
		DateFormat f = new SimpleDateFormat("HH:mm:ss,SSS");
		StringBuilder stringBuilder = new StringBuilder();
		String timeInfo = null;
		// The MAX_VALUE limit keeps trailing empty strings, so a final blank line still closes the
		// last cue.
		for(String line : text.split("\n", Integer.MAX_VALUE))
		{
			try
			{
				if(StringUtils.isEmpty(line))
				{
					if(StringUtils.isNotEmpty(timeInfo)
							&& stringBuilder.length() > 0)
					{
						String timeInfoArr[] = timeInfo.split("-->");
						SubtitleCue cue = new SubtitleCue();
						cue.text = stringBuilder.toString();
						
						// Both times are parsed in the default time zone, and toString formats in
						// the same zone, so the text round-trips.
						cue.startTime = f.parse(timeInfoArr[0].trim()).getTime();
						cue.endTime = f.parse(timeInfoArr[1].trim()).getTime();
						
						subtitle.cues.add(cue);
						
						stringBuilder.setLength(0);
						timeInfo = null;
					}
					continue;
				}
				else
				{
					line = line.trim();
				}
				
				if(line.contains("-->"))
				{
					timeInfo = line;
				}
				else
				{
					// Lines before any timing, such as a cue number, are dropped here because
					// timeInfo is still empty.
					if(StringUtils.isNotEmpty(timeInfo))
					{
						if(stringBuilder.length() <= 0)
						{
							stringBuilder.append(line);
						}
						else
						{
							stringBuilder.append("\n");
							stringBuilder.append(line.trim());
						}
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// A cue whose timing does not parse is dropped, so its text does not join the next cue.
				stringBuilder.setLength(0);
				timeInfo = null;
			}
			
		}
		
		// Closes a cue left open when the text ends without a blank line.
		try
		{
			if(StringUtils.isNotEmpty(timeInfo)
					&& stringBuilder.length() > 0)
			{
				String timeInfoArr[] = timeInfo.split("-->");
				SubtitleCue cue = new SubtitleCue();
				cue.text = stringBuilder.toString();
				
				cue.startTime = f.parse(timeInfoArr[0].trim()).getTime();
				cue.endTime = f.parse(timeInfoArr[1].trim()).getTime();
				
				subtitle.cues.add(cue);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		
		return subtitle;
	}
	
	public void setTimeOffset(long timeOffset)
	{
		this.timeOffset = timeOffset;
	}
	
	@Override
	public String toString()
	{
		DateFormat f = new SimpleDateFormat("HH:mm:ss,SSS");
		
		StringBuilder stringBuilder = new StringBuilder();
		int i = 1;
		for(SubtitleCue cue : cues)
		{
			// Cues are renumbered from 1 in list order; an offset of 1500 turns 00:00:01,000 into
			// 00:00:02,500.
			stringBuilder.append(i++)
				.append("\n")
				
				.append(f.format(new Date(cue.startTime + timeOffset)))
				.append(" --> ")
				.append(f.format(new Date(cue.endTime + timeOffset)))
				.append("\n")
				
				.append(cue.text)
				.append("\n\n");
		}
		
		return stringBuilder.toString();
	}
	
	public static class SubtitleCue
	{
		public long startTime;
		public long endTime;
		public String text;
	}
}
