package com.SoldeDex.andapps17;

/**
 * Forwards metadata results for one audio item to the podcast screen; on failure it keeps the
 * stream URI only for error codes -3 and -1.
 */
final class Podcast_1585086062_9868f10934_StreamInfoCallback
    implements MetadataTask.Callback
{

    Podcast_1585086062_9868f10934_StreamInfoCallback(Podcast_1585086062_9868f10934 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onCallback(StreamInfo info)
    {
        // Every success is forwarded with the item and info unchanged; handleStreamInfo decides
        // how null or empty info is shown.
        Podcast_1585086062_9868f10934.handleStreamInfo(podcast, item, info);
    }

    @Override
    public final void onFailedCallback(String uri, int code)
    {
        // Other failure codes leave lastBadHtml unchanged, so it holds the URI from the most
        // recent -3 or -1 failure.
        if(code == -3 || code == -1)
            podcast.lastBadHtml = uri;
    }

    final Podcast_1585086062_9868f10934 podcast;
    final AudioItem item;
}
