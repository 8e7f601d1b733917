/*
 * Callback for a finished track-info lookup that fills the activity's track-info fields from the
 * audio item and the result, then shows dialog 2 in place of dialog 3.
 */
package com.SoldeDex.andapps17;

final class Podcast_1585086390_71af6d832c_TrackInfoCallback implements InfoCallback
{
    Podcast_1585086390_71af6d832c_TrackInfoCallback(Podcast_1585086390_71af6d832c activity, AudioItem item)
    {
        this.activity = activity;
        audioItem = item;
    }

    @Override
    public final void onInfoLoaded(InfoResult result)
    {
        activity.removeDialog(3);
        Podcast_1585086390_71af6d832c.resetTrackInfo(activity);
        activity.trackInfoTitle = audioItem.title;
        // A null result still opens the dialog: artist, album and year are blanked, while title
        // and description come from the item.
        if (result != null)
        {
            activity.trackInfoArtist = result.artist;
            activity.trackInfoAlbum = result.album;
            activity.trackInfoYear = result.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        Podcast_1585086390_71af6d832c.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        // The request is cleared after showingTrackInfo is set.
        Podcast_1585086390_71af6d832c.clearTrackInfoRequest(activity);
        activity.showDialog(2);
    }

    final Podcast_1585086390_71af6d832c activity;

    final AudioItem audioItem;
}
