package com.SoldeDex.andapps17;

/**
 * Shows the track info dialog with only the item's title and description, leaving artist, album,
 * year and shoutcast empty.
 */
final class Podcast_1585085072_5b754b4d7b$17
    implements Runnable
{

    Podcast_1585085072_5b754b4d7b$17(Podcast_1585085072_5b754b4d7b podcast, AudioItem audioitem)
    {
        this.podcast = podcast;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        com.SoldeDex.andapps17.Podcast_1585085072_5b754b4d7b.clearTrackInfo(podcast);
        // syncTrackInfo runs right after clearing and before the title and description are set, so
        // it sees the cleared fields.
        com.SoldeDex.andapps17.Podcast_1585085072_5b754b4d7b.syncTrackInfo(podcast);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        com.SoldeDex.andapps17.Podcast_1585085072_5b754b4d7b.updateTrackInfoView(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

    final Podcast_1585085072_5b754b4d7b podcast;
    final AudioItem item;
}
