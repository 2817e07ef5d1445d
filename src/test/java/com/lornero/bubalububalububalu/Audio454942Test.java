/*
 * Runs the Audio454942 screen with the real AudioService, bound through AndroidHost, against
 * StandInServer's media. Each test starts from a newly set-up screen and a settled host. The click
 * and select helpers settle again afterwards, so assertions see the state once the screen, the
 * service and their background work are idle. The service field and the screen's binding are the
 * same instance, because AndroidHost creates each service once and bindable hands out that
 * service's binder.
 */
package com.lornero.bubalububalububalu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lornero.bubalububalububalu.stubs.StandInServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The Audio454942 screen, run with its real services through AndroidHost. */
@RunWith(RobolectricTestRunner.class)
public class Audio454942Test {
    /**
     * The track of row 1, as the tests below show.
     */
    private static final String BREEZE = StandInServer.url("/audio/breeze.wav");

    private AndroidHost host;
    private AudioService service;
    private ActivityController<Audio454942> controller;
    private Audio454942 screen;

    @Before
    public void start() throws Exception {
        StandInServer.start();
        // Registered before launch so any bind the screen makes during setup reaches this service.
        host = new AndroidHost().media().bindable(AudioService.class);
        service = host.service(AudioService.class);
        launch();
    }

    /** The screen and the services go, so that their receivers don't hear the next test. */
    @After
    public void end() {
        controller.pause().stop().destroy();
        host.destroy();
    }

    private void launch() {
        controller = Robolectric.buildActivity(Audio454942.class).setup();
        screen = controller.get();
        // Lets the playlist finish loading and the bind complete before any test looks at the
        // screen.
        host.settle();
    }

    @Test
    public void listShowsTheTracksWithThePodcastExpanded() {
        // Chime appears twice, so rows are checked by position rather than by title.
        assertEquals(List.of("Chime", "Breeze", "Chime", "Harbour", "Stand-in live stream"), titles(screen));
        assertEquals("No track", text(R.id.track_title));
        assertFalse(seekBar().isEnabled());
        assertEquals(PlaylistStatus.SAVED, Audio454942_PlaylistManager.readStatus(screen));
    }

    @Test
    public void tappingARowPlaysIt() {
        row(screen, 1).performClick();
        host.settle();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(BREEZE, service.getCurrentItem().uri);
        assertEquals("Breeze", text(R.id.track_title));
        // TimeFormat drops leftover ms, so "0:01" holds for any duration from 1000 to 1999 ms.
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(1000, seekBar().getMax());
        assertTrue(seekBar().isEnabled() && row(screen, 1).isActivated() && !row(screen, 0).isActivated());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void playPauseStopPreviousAndNext() {
        // With no track chosen, play starts from the first row.
        click(R.id.play);
        assertEquals("Chime", text(R.id.track_title));
        assertTrue(service.isPlaying());

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        // Advances the main looper's clock by 500 ms so delayed callbacks due by then run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility()); // blinks while paused

        click(R.id.next);
        assertEquals("Breeze", text(R.id.track_title));
        assertTrue(service.isPlaying() && row(screen, 1).isActivated());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.prev);
        assertEquals("Chime", text(R.id.track_title));

        // Stop is in the options menu, not among the buttons, so it is selected rather than
        // clicked.
        select(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        row(screen, 0).performClick();
        host.settle();
        click(R.id.pause); // the position holds still
        // Calls the listener directly with fromUser true, as a drag would, then settles so the
        // seek reaches the service.
        shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 700, true);
        host.settle();
        assertEquals(700, service.getPosition());
        assertEquals(700, seekBar().getProgress());
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAreShownToastedAndKeptAcrossRestarts() {
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        // The tint with shuffle off, kept for comparison by equals.
        Object sequentialTint = shuffle.getColorFilter();
        select(R.id.shuffle_mode_on);
        select(R.id.repeat_mode_single);
        assertNotEquals(sequentialTint, shuffle.getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        // Tapping the repeat indicator switches from one-track repeat to all-tracks repeat and
        // announces it in a toast.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());

        // The old screen goes first; launch then builds a new one against the same host and
        // service, so the modes must come from what was kept.
        controller.pause().stop().destroy();
        launch();
        // Called directly so the menu items' checked states are set from the kept modes before
        // they are read.
        screen.onPrepareOptionsMenu(menu());
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked() && menu().findItem(R.id.repeat_mode_all).isChecked());
        assertNotEquals(sequentialTint, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(sequentialTint, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    @Test
    public void goToCurrentTrackSaysWhenNoneIsPlaying() {
        select(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsTheListAgain() {
        Playlist before = Audio454942_PlaylistManager.getCurrentPlaylist();
        MenuItem refresh = menu().findItem(R.id.refresh);
        // The action view stays expanded while the refresh runs and collapses once the host
        // settles.
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded()); // the spinner
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        Playlist expanded = Audio454942_PlaylistManager.getCurrentPlaylist();
        // A refresh builds a new Playlist object, and the service is handed the same one.
        assertNotSame(before, expanded);
        assertSame(expanded, service.getPlaylist());
        assertEquals(5, titles(screen).size());
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        select(R.id.share);
        // With nothing chosen, the shared text names no track.
        assertEquals("Listening to Bubalu Audio", sharedText());

        row(screen, 1).performClick();
        host.settle();
        select(R.id.share);
        assertEquals("Listening to Breeze " + BREEZE, sharedText());
    }

    @Test
    public void stateIsKeptAcrossRecreation() {
        row(screen, 3).performClick();
        host.settle();
        click(R.id.pause);
        // recreate destroys the screen and builds a new one; the service outlives it, so the
        // paused track must show again.
        controller.recreate();
        screen = controller.get();
        host.settle();
        assertEquals("Harbour", text(R.id.track_title));
        assertTrue(row(screen, 3).isActivated() && seekBar().isEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Harbour", service.getNowPlayingText());
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void select(int id) {
        screen.onOptionsItemSelected(menu().findItem(id));
        host.settle();
    }

    /**
     * The menu is read from the Toolbar, which holds the items the tests select.
     */
    private android.view.Menu menu() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private String sharedText() {
        // getNextStartedActivity removes the intent it returns, so each share is read once and the
        // second call gets the second share.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private int repeatIcon() {
        // The resource id the shown drawable was loaded from, which tells the two repeat icons
        // apart.
        return shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    private SeekBar seekBar() {
        return (SeekBar) screen.findViewById(R.id.seekbar);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The row's view, laid out as the screen shows it. */
    static View row(Activity screen, int position) {
        View root = screen.getWindow().getDecorView();
        // Measured and laid out on every call so the holder lookup sees the rows as they are now,
        // after any change to the list.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        // findViewHolderForAdapterPosition only finds laid-out rows; for a position without one it
        // returns null, and this line throws.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The titles of the screen's rows. */
    static List<String> titles(Activity screen) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Counts by the adapter, not by the attached children, so each row must fit in the 1600 px
        // layout to be found.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(screen, i).findViewById(R.id.item_title)).getText().toString());
        }
        return titles;
    }
}
