package com.SoldeDex.andapps17;

/**
 * Listener that passes loaded track info to the activity and keeps the error content of failed
 * loads.
 */
final class Podcast_1585086390_71af6d832c$15 implements MetadataTask.Callback
{
    Podcast_1585086390_71af6d832c$15(Podcast_1585086390_71af6d832c game, AudioItem item)
    {
        activity = game;
        audioItem = item;
    }

    @Override
    public final void onCallback(StreamInfo trackInfo)
    {
        Podcast_1585086390_71af6d832c.applyTrackInfo(activity, audioItem, trackInfo);
    }

    @Override
    public final void onFailedCallback(final String content, final int status)
    {
    	switch (status)
        {
	    	// Only statuses -3 and -1 store the content as the last error HTML; all other statuses
	    	// are ignored.
	    	case -3:
	    	case -1:
	        	activity.lastErrorHtml = content;
	    		break;
        }
    }

    final Podcast_1585086390_71af6d832c activity;

    final AudioItem audioItem;
}
