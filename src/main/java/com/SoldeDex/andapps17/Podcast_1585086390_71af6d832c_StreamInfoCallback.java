package com.SoldeDex.andapps17;

/**
 * Listener that passes loaded track info to the activity and keeps the URI of failed loads.
 */
final class Podcast_1585086390_71af6d832c_StreamInfoCallback implements MetadataTask.Callback
{
    Podcast_1585086390_71af6d832c_StreamInfoCallback(Podcast_1585086390_71af6d832c activity, AudioItem item)
    {
        this.activity = activity;
        audioItem = item;
    }

    @Override
    public final void onCallback(StreamInfo trackInfo)
    {
        // A successful load goes straight to applyTrackInfo, which does all the field and dialog
        // updates.
        Podcast_1585086390_71af6d832c.applyTrackInfo(activity, audioItem, trackInfo);
    }

    @Override
    public final void onFailedCallback(final String uri, final int code)
    {
    	switch (code)
        {
	    	// Only codes -3 and -1 store the URI as the last error; all other codes are ignored.
	    	case -3:
	    	case -1:
	        	// The field is overwritten on each qualifying failure, so only the last failing
	        	// URI is kept.
	        	activity.lastErrorHtml = uri;
	    		break;
        }
    }

    final Podcast_1585086390_71af6d832c activity;

    final AudioItem audioItem;
}
