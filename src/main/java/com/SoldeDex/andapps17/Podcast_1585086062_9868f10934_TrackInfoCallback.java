/*
 * Receives a track info lookup result and shows it in dialog 2, taking title and description from
 * the item and artist, album and year from the result.
 */
package com.SoldeDex.andapps17;

final class Podcast_1585086062_9868f10934_TrackInfoCallback
    implements InfoCallback
{

    /**
     * Holds the target and the item so the fields can be filled when the result arrives.
     */
    Podcast_1585086062_9868f10934_TrackInfoCallback(Podcast_1585086062_9868f10934 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(InfoResult result)
    {
        podcast.removeDialog(3);
        Podcast_1585086062_9868f10934.clearTrackInfo(podcast);
        podcast.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings; shoutcast is empty in both
        // cases.
        if(result != null)
        {
            podcast.trackInfoArtist = result.artist;
            podcast.trackInfoAlbum = result.album;
            podcast.trackInfoYear = result.year;
        } else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast_1585086062_9868f10934.resetTrackInfoScroll(podcast);
        // The flag is set after the scroll reset and before clearTrackInfoRequest, which runs with
        // showingTrackInfo already true.
        podcast.showingTrackInfo = true;
        Podcast_1585086062_9868f10934.clearTrackInfoRequest(podcast);
        podcast.showDialog(2);
    }

    final Podcast_1585086062_9868f10934 podcast;
    final AudioItem item;
}
