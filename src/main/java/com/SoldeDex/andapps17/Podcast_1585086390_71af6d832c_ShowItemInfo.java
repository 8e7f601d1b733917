/*
 * Runnable that replaces dialog 3 with dialog 2, filled only from the audio item's title and
 * description; artist, album, year and shoutcast are left empty because no lookup result is used.
 */
package com.SoldeDex.andapps17;

final class Podcast_1585086390_71af6d832c_ShowItemInfo
    implements Runnable
{

    Podcast_1585086390_71af6d832c_ShowItemInfo(Podcast_1585086390_71af6d832c activity, AudioItem item)
    {
        this.activity = activity;
        audioItem = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Podcast_1585086390_71af6d832c.resetTrackInfo(activity);
        // Here the request is cleared before showingTrackInfo becomes true, unlike the result
        // callback.
        Podcast_1585086390_71af6d832c.clearTrackInfoRequest(activity);
        // Each field is assigned after resetTrackInfo, so none of them keeps a value from an
        // earlier item.
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        Podcast_1585086390_71af6d832c.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Podcast_1585086390_71af6d832c activity;
    final AudioItem audioItem;
}
