/*
 * Reorders a playlist's channels to match a sequence saved in the app's private file
 * channelsOrder.txt, and rewrites that file from the resulting list. loadOrder reads the saved
 * records one at a time and calls placeChannel for each; placeChannel uses matchesChannel to find
 * the corresponding live channel and moves it to the end of a working copy. A parallel list of
 * integer states, kept the same length and order as that copy, records which entries were matched
 * and how. After reading, unmatched channels are rotated behind the matched ones, and saveOrder
 * writes the final list back in version 2 format.
 */
package com.valsano.perfectplayer.channel;

import android.text.TextUtils;
import android.util.Log;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.ProgressListener;
import com.valsano.perfectplayer.util.ProgressReporter;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ChannelOrder {
	private static final String TAG = ChannelOrder.class.getSimpleName();
	
	/**
	 * Returns the input list unchanged when it is empty, when the file is missing or unreadable,
	 * or when the version header is unsupported; only a completed read reaches saveOrder.
	 */
	public static ArrayList<Channel> loadOrder(ArrayList<Channel> channels, boolean refreshingList, ProgressListener p){
		if(channels == null)
			return null;
		if(channels.size() == 0)
			return channels;
		
		// Name sorting replaces the saved order outright, compares names case-insensitively, and
		// does not rewrite the file.
		if(!refreshingList && MainActivity.prefs.getBoolean("pref_key_channels_list_sort_by_name", false)){
			Collections.sort(channels, new Comparator<Channel>(){
				public int compare(Channel c1, Channel c2){
					if(c1 == null || c2 == null || c1.name == null || c2.name == null)
						return 0;

					return c1.name.compareToIgnoreCase(c2.name);
				}
			});
			
			return channels;
		}

		FileInputStream fis = null;
		BufferedReader reader = null;

		try{
			fis = MainActivity.appContext.openFileInput("channelsOrder.txt");
			reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
			
			ArrayList<Channel> orderedList;
			
			int i;
			String line;
			Channel channel = null;
			int fileVersion = 0; //0:none 1:v1 2:v2
			
			ArrayList<Integer> channelHasBeenMatchedState; //0: not matched, 1: matched (strict), 2: matched by name and playlist, 3: unmatched channel moved to the end
			
			// Matched entries are moved to the tail of this copy, so the unmatched ones always
			// remain at its head.
			orderedList = new ArrayList<Channel>(channels.size());
			channelHasBeenMatchedState = new ArrayList<Integer>(channels.size());
			for(i=0; i < channels.size(); i++){
				orderedList.add(channels.get(i));
				channelHasBeenMatchedState.add(0);
			}
			
			// The file size is captured so that progress during reading can be reported against
			// the read position, up to 50.
			long lengthOfBuffOrder;
			try {
				lengthOfBuffOrder = fis.getChannel().size();
			} catch (Exception e) {
				lengthOfBuffOrder = 0;
			}
			// Once a channel has been placed by name and playlist, this flag stays set for the
			// rest of the file.
			boolean prevChannelWasMatchedWithNameOnly = false;
			ProgressReporter.reportProgress(0, true, p);
			while((line = reader.readLine()) != null){
				if(fileVersion <= 0){
					if(line.startsWith("#version:")){
						try{
							fileVersion = Integer.parseInt(line.replace("#version:", ""));
						} catch (NumberFormatException ignored) {
							fileVersion = -1;
						}
						
						if(fileVersion < 1 || fileVersion > 2)
							return channels; //unsupported version: keep the current order
						else
							continue;
					}
					
					//no version header: v1 file, this line already belongs to a record
					fileVersion = 1;
				}
				
				// Version 1 records are two lines (name, url) and version 2 records are three
				// lines (name, url, playlist url); a record is placed only when its last line
				// arrives.
				if(channel == null){
					channel = new Channel();
					channel.name = line;
				}
				else if(fileVersion <= 1 || channel.url != null){
					//processing v1 files or a complete v2 reccord
					if(fileVersion == 1)
						channel.url = line;
					else{
						channel.playlist = new PlaylistConfig();
						channel.playlist.url = line;
					}
					
					//try the strict match on current channels list first
					if(!placeChannel(orderedList, channelHasBeenMatchedState, channel, 1, prevChannelWasMatchedWithNameOnly))
						if(fileVersion > 1) //also try matching by name and playlist
							if(placeChannel(orderedList, channelHasBeenMatchedState, channel, 2, prevChannelWasMatchedWithNameOnly))
								if(!prevChannelWasMatchedWithNameOnly)
									prevChannelWasMatchedWithNameOnly = true;
					// Clearing the record makes the next line start a new record with its name.
					channel = null;
				}
				else
					channel.url = line;
				ProgressReporter.reportProgress(fis, lengthOfBuffOrder, 50, p);
			}
			ProgressReporter.reportProgress(50, true, p);
			
			// Matched entries sit at the tail, so a nonzero last state means at least one match.
			// For example, with channels A,B,C and a file listing C then A, the copy becomes B,C,A
			// with states 0,1,1, and the rotation yields C,A,B with states 1,1,3.
			if(channelHasBeenMatchedState.get(channelHasBeenMatchedState.size() - 1) > 0){
				//channels not found in the saved order are moved to the end of the list
				int moved = 0;
				while(channelHasBeenMatchedState.get(0) == 0){
					orderedList.add(orderedList.remove(0));
					channelHasBeenMatchedState.remove(0);
					channelHasBeenMatchedState.add(3);
					ProgressReporter.reportProgress((float) 50 + (float) 50 * ++moved / channelHasBeenMatchedState.size(), false, p);
				}
			}

			channels = orderedList;
		} catch (FileNotFoundException e) {
			Log.w(TAG, "File 'channelsOrder.txt' not found");
			return channels;
		} catch (IOException e){
			Log.e(TAG, "Error reading 'channelsOrder.txt'");
			return channels;
		}
		finally{
			// Closing the reader also closes the stream it wraps, so the stream is closed directly
			// only when the reader was never created.
			if(reader != null)
				try {
					reader.close();
				} catch (IOException ignored) {}
			else if(fis != null)
				try {
					fis.close();
				} catch (IOException ignored) {}
			
			ProgressReporter.reportProgress(100, true, p);
		}

		saveOrder(channels);

		return channels;
	}

	/**
	 * Excluded channels never match. Type 1 delegates to Channel.matches. Type 2 needs an exact
	 * name match plus the saved playlist url equal to either the live channel's playlist url or
	 * its fallback url.
	 */
	private static boolean matchesChannel(Channel channel1, Channel channel2, int matchType){
		if(!(channel1 == null || channel2 == null || channel1.excluded || channel2.excluded))
			switch(matchType){
				case 1:
					return channel1.matches(channel2);
				case 2:
					if(channel1.name != null && channel1.name.equals(channel2.name) && channel1.playlist != null && channel2.playlist != null && channel1.playlist.url != null)
						if(channel1.playlist.url.equals(channel2.playlist.url) || channel1.playlist.url.equals(channel2.playlist.fallbackUrl))
							return true;
					break;
			}

		return false;
	}

	/**
	 * Mode 0 replaces any previous file contents. Returns false for a null or empty list, or when
	 * opening the file fails.
	 */
	public static boolean saveOrder(ArrayList<Channel> channels){
		boolean saved;
		
		if(channels == null || channels.size() == 0)
			saved = false;
		else{
			saved = true;
			PrintWriter pw = null;
			try{
				pw = new PrintWriter(new OutputStreamWriter(MainActivity.appContext.openFileOutput("channelsOrder.txt", 0), "UTF8"));
				pw.println("#version:2");
				for(Channel chan : channels){
					pw.println(chan.name);
					pw.println(chan.url);
					// The playlist url is written if it is non-empty; otherwise the fallback url
					// is written, or an empty line, so every record keeps exactly three lines.
					pw.println(chan.playlist == null ? "" : TextUtils.isEmpty(chan.playlist.url) ? (chan.playlist.fallbackUrl == null ? "" : chan.playlist.fallbackUrl) : chan.playlist.url);
				}
			}catch(IOException e){
				Log.e(TAG, "Error saving 'channelsOrder.txt'");
				saved = false;
			}finally{
				if(pw != null)
					pw.close();
			}
		}
		
		return saved;
	}
	
	/**
	 * Name-and-playlist matches, and strict matches that do not follow such a match, only search
	 * the unmatched head. A strict match that follows one can reach past it to reclaim an entry
	 * that was placed with state 2.
	 */
	private static boolean placeChannel(ArrayList<Channel> orderedList, ArrayList<Integer> channelHasBeenMatchedState, Channel chan, int matchStrictnessLevel, boolean repositionMarkers){ //matchStrictnessLevel: 1-strict match; 2-match by name and playlist
		//unless a name-only match continues after a previous one, stop at the first already matched position
		boolean stopAtMatched = matchStrictnessLevel == 2 || !repositionMarkers;
		for(int i=0, ss; i < orderedList.size(); i++){
			ss = channelHasBeenMatchedState.get(i);
			// A slot may be re-matched only at a stricter level than the one that placed it, so a
			// state 1 slot is never taken again.
			if(ss == 0 || ss > matchStrictnessLevel)
				if(matchesChannel(chan, orderedList.get(i), matchStrictnessLevel)){
					// Moving the match to the tail appends it after earlier placements, which
					// reproduces the file's sequence.
					orderedList.add(orderedList.remove(i));
					channelHasBeenMatchedState.remove(i);
					channelHasBeenMatchedState.add(matchStrictnessLevel);
					return true;
				}
			if(stopAtMatched && ss > 0)
				break;
		}
		
		return false;
	}
}
