package com.SoldeDex.andapps17;

/**
 * Forwards metadata results for one audio item to the podcast screen; on failure it records the
 * returned text only for error codes -3 and -1.
 */
final class Podcast_1585085072_5b754b4d7b$15
    implements MetadataTask.Callback
{

    Podcast_1585085072_5b754b4d7b$15(Podcast_1585085072_5b754b4d7b podcast, AudioItem audioitem)
    {
        this.podcast = podcast;
        item = audioitem;
    }

    @Override
    public final void onCallback(StreamInfo streaminfo)
    {
        com.SoldeDex.andapps17.Podcast_1585085072_5b754b4d7b.handleStreamInfo(podcast, item, streaminfo);
    }

    @Override
    public final void onFailedCallback(String s, int i)
    {
        // Other failure codes leave lastBadHtml untouched, so it keeps the text from the last -3
        // or -1 failure.
        if(i == -3 || i == -1)
            podcast.lastBadHtml = s;
    }

    final Podcast_1585085072_5b754b4d7b podcast;
    final AudioItem item;
}
