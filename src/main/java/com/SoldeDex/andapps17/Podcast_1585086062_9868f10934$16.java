package com.SoldeDex.andapps17;

/**
 * Fills the track info dialog from an InfoResult, using empty artist, album and year when the
 * result is null.
 */
final class Podcast_1585086062_9868f10934$16
    implements InfoCallback
{

    Podcast_1585086062_9868f10934$16(Podcast_1585086062_9868f10934 podcast, AudioItem audioitem)
    {
        this.podcast = podcast;
        item = audioitem;
    }

    @Override
    public final void onInfoLoaded(InfoResult inforesult)
    {
        // Dialog 3 is dismissed before dialog 2 opens, so the two are never shown together.
        podcast.removeDialog(3);
        com.SoldeDex.andapps17.Podcast_1585086062_9868f10934.clearTrackInfo(podcast);
        podcast.trackInfoTitle = item.title;
        if(inforesult != null)
        {
            podcast.trackInfoArtist = inforesult.artist;
            podcast.trackInfoAlbum = inforesult.album;
            podcast.trackInfoYear = inforesult.year;
        } else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // The shoutcast field is always blanked here, since this path only uses the item and the
        // lookup result.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        com.SoldeDex.andapps17.Podcast_1585086062_9868f10934.updateTrackInfoView(podcast);
        // The flag is set after the view update and before syncTrackInfo, which runs with
        // showingTrackInfo already true.
        podcast.showingTrackInfo = true;
        com.SoldeDex.andapps17.Podcast_1585086062_9868f10934.syncTrackInfo(podcast);
        podcast.showDialog(2);
    }

    final Podcast_1585086062_9868f10934 podcast;
    final AudioItem item;
}
