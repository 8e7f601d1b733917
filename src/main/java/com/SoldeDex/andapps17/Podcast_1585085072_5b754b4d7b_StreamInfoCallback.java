package com.SoldeDex.andapps17;

/**
 * Forwards metadata results for one audio item to the podcast screen; on failure it records the
 * stream URI only for error codes -3 and -1.
 */
final class Podcast_1585085072_5b754b4d7b_StreamInfoCallback
    implements MetadataTask.Callback
{

    /**
     * The item is captured here, so a success result is always paired with the track that was
     * asked about.
     */
    Podcast_1585085072_5b754b4d7b_StreamInfoCallback(Podcast_1585085072_5b754b4d7b podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onCallback(StreamInfo info)
    {
        // The item passed on is the one given at construction; nothing is taken from info to
        // identify the track.
        Podcast_1585085072_5b754b4d7b.handleStreamInfo(podcast, item, info);
    }

    @Override
    public final void onFailedCallback(String uri, int code)
    {
        // Other failure codes leave lastBadHtml untouched, so it keeps the URI from the last -3
        // or -1 failure.
        if(code == -3 || code == -1)
            podcast.lastBadHtml = uri;
    }

    final Podcast_1585085072_5b754b4d7b podcast;
    final AudioItem item;
}
