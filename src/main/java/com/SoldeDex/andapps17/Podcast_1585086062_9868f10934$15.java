package com.SoldeDex.andapps17;

/**
 * Forwards metadata results for one audio item to the podcast screen; on failure it keeps the
 * returned text only for error codes -3 and -1.
 */
final class Podcast_1585086062_9868f10934$15
    implements com.SoldeDex.andapps17.MetadataTask.Callback
{

    Podcast_1585086062_9868f10934$15(Podcast_1585086062_9868f10934 podcast, AudioItem audioitem)
    {
        this.podcast = podcast;
        item = audioitem;
    }

    @Override
    public final void onCallback(StreamInfo streaminfo)
    {
        com.SoldeDex.andapps17.Podcast_1585086062_9868f10934.handleStreamInfo(podcast, item, streaminfo);
    }

    @Override
    public final void onFailedCallback(String s, int i)
    {
        // Other failure codes leave lastBadHtml unchanged, so it holds the text from the most
        // recent -3 or -1 failure.
        if(i == -3 || i == -1)
            podcast.lastBadHtml = s;
    }

    final Podcast_1585086062_9868f10934 podcast;
    final AudioItem item;
}
