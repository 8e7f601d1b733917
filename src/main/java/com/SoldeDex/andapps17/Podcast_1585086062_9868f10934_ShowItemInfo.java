/*
 * Fills the track info fields from an item's own title and description, leaving artist, album,
 * year and shoutcast empty, then replaces dialog 3 with dialog 2 after resetting the scroll.
 */
package com.SoldeDex.andapps17;

final class Podcast_1585086062_9868f10934_ShowItemInfo
    implements Runnable
{

    Podcast_1585086062_9868f10934_ShowItemInfo(Podcast_1585086062_9868f10934 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Podcast_1585086062_9868f10934.clearTrackInfo(podcast);
        // The request is cleared right after the fields, before the title and description are set.
        Podcast_1585086062_9868f10934.clearTrackInfoRequest(podcast);
        // Only item data is used here; the four other fields are set to empty strings after
        // clearTrackInfo.
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast_1585086062_9868f10934.resetTrackInfoScroll(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

    final Podcast_1585086062_9868f10934 podcast;
    final AudioItem item;
}
