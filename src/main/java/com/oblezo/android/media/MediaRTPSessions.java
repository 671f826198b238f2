/*
 * Holds a list of RTPSession objects; add, remove and get are synchronized on the instance, and
 * the getter returns the same list these methods change. Removing a session closes it first.
 * reinitSessions swaps each AUDIO session for a new AudioRTPSession at the same index and leaves
 * other sessions in place.
 */
package com.oblezo.android.media;

import java.util.ArrayList;
import java.util.List;

public class MediaRTPSessions
{
	
	private List<RTPSession> mediaRTPSessionsList = new ArrayList<RTPSession>();

	
	synchronized public void addRTPSession(RTPSession rtpSession){
		mediaRTPSessionsList.add(rtpSession);
		
	}
	
	
	synchronized public void removeRTPSession(RTPSession rtpSession){
		rtpSession.close(false);
		mediaRTPSessionsList.remove(rtpSession);
		
	}
	
	
	synchronized public List<RTPSession> getRTPSessionsList()
	{
		return this.mediaRTPSessionsList;
		
	}
	
	public void closeAllSessions(boolean pause)
	{       
		 
		for (RTPSession rtpSession : mediaRTPSessionsList)
		{
			rtpSession.close(pause);
		}
		
	
	}
	
	
	public void reinitSessions()
	{
		for (int i = 0; i < mediaRTPSessionsList.size(); i++)
		{
			RTPSession rtpSession = mediaRTPSessionsList.get(i);
			if (rtpSession.rtpSessionType==RTPSession.RTPSessionType.AUDIO){
				mediaRTPSessionsList.set(i, new AudioRTPSession());
			}
		}
	}
	
	
}
