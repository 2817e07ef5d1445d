package com.lornero.bubalububalububalu;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.lornero.bubalububalububalu.stubs.StandInServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The copies of Audio454942 (Audio454950, 455131, 455134, 455136, 455137), run with their real services through AndroidHost. */
@RunWith(RobolectricTestRunner.class)
public class ScreenCopiesTest {
    private AndroidHost host;
    private AudioService service;
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    private Activity screen;

    @Before
    public void start() throws Exception {
        StandInServer.start();
        host = new AndroidHost().media().bindable(AudioService.class);
        service = host.service(AudioService.class);
    }

    /** The screens and the services go, so that their receivers don't hear the next test. */
    @After
    public void end() {
        for (ActivityController<? extends Activity> c : opened) {
            c.pause().stop().destroy();
        }
        host.destroy();
    }

    @Test
    public void audio454950PlaysATappedRowAndRepeatsFromTheMenu() {
        open(Audio454950.class);
        assertEquals(List.of("Dawn", "Dusk", "Live stream"), titles());
        playRow(1, "Dusk");
        select(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void audio455131ExpandsItsPodcastPlaysAnEpisodeAndShufflesFromTheMenu() {
        open(Audio455131.class);
        assertEquals(List.of("Bell", "Gong", "Breeze", "Chime", "Harbour", "Live stream"), titles());
        playRow(2, "Breeze");
        assertEquals(StandInServer.url("/audio/breeze.wav"), service.getCurrentItem().uri);
        select(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void audio455134PlaysATappedRowAndRepeatsFromTheMenu() {
        open(Audio455134.class);
        assertEquals(List.of("Meadow", "River", "Live stream"), titles());
        playRow(1, "River");
        select(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void audio455136ExpandsItsPodcastPlaysAnEpisodeAndShufflesFromTheMenu() {
        open(Audio455136.class);
        assertEquals(List.of("Spark", "Ember", "Breeze", "Chime", "Harbour", "Live stream"), titles());
        playRow(3, "Chime");
        assertEquals(StandInServer.url("/audio/chime.wav"), service.getCurrentItem().uri);
        select(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void audio455137PlaysATappedRowAndRepeatsAllFromTheMenu() {
        open(Audio455137.class);
        assertEquals(List.of("North", "South", "Live stream"), titles());
        playRow(0, "North");
        select(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    /**
     * 454950 creates the top-level TrackInfoCallback, 455131 and 455134 their $17, 455136
     * TrackInfoLoadCallback and 455137 its own listener: each shows an asset's tags.
     */
    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        assertEquals("Ann", assetArtist(Audio454950.class, "Audio454950/dawn.wav"));
        assertEquals("Ann", assetArtist(Audio455131.class, "Audio455131/bell.wav"));
        assertEquals("Ann", assetArtist(Audio455134.class, "Audio455134/meadow.wav"));
        assertEquals("Ann", assetArtist(Audio455136.class, "Audio455136/spark.wav"));
        assertEquals("Ann", assetArtist(Audio455137.class, "Audio455137/north.wav"));
    }

    private void playRow(int position, String title) {
        row(position).performClick();
        host.settle();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(title, text(screen, R.id.track_title));
    }

    private String assetArtist(Class<? extends Activity> c, String asset) throws Exception {
        open(c);
        long offset;
        try (AssetFileDescriptor fd = screen.getAssets().openFd(asset)) {
            offset = fd.getStartOffset();
        }
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        Dialog before = ShadowDialog.getLatestDialog();
        RoboMenuItem info = new RoboMenuItem(0); // row 0, context group 6: track info
        info.setGroupId(6);
        screen.onContextItemSelected(info);
        Dialog shown;
        for (int i = 0; i < 250 && ((shown = ShadowDialog.getLatestDialog()) == before
                || !(shown instanceof android.support.v7.app.AlertDialog)); i++) {
            Thread.sleep(20); // the lookup runs on AsyncTask's thread
            host.settle();
        }
        return text(ShadowDialog.getLatestDialog(), R.id.artist_text);
    }

    private void open(Class<? extends Activity> c) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(c).setup();
        opened.add(controller);
        screen = controller.get();
        host.settle();
    }

    private void select(int id) {
        screen.onOptionsItemSelected(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id));
        host.settle();
    }

    private static String text(Object owner, int id) {
        View v = owner instanceof Dialog ? ((Dialog) owner).findViewById(id) : ((Activity) owner).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private View row(int position) {
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.item_title)).getText().toString());
        }
        return titles;
    }
}
