/*
 * Runs a playlist screen for audio tracks: a RecyclerView of tracks, play, pause and seek
 * controls, and shuffle and repeat toggles, all driven by a bound AudioService that does the
 * actual playback. The playlist comes straight from resource arrays or, when Playlist.isExpandable
 * says so, from Audio454942_PlaylistManager, which is started with load, expand and save intents
 * and answers with local broadcasts that PlaylistManagerReceiver turns into a new playlist field.
 * Commands go to the services as startService intents. State comes back through
 * AudioServiceReceiver, which only acts while the service is playing this screen's playlist.
 * Binding and receiver registration are paired between onStart and onStop, and shuffle and repeat
 * modes persist in shared preferences. A per-row context menu opens a two-step track info dialog,
 * sets a track as ringtone, notification or alarm sound after permission checks, shares it, or
 * drives the download cache.
 */
package com.lornero.bubalububalububalu;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click, row-click and row-context-menu listener. onCreate registers it on the
 * control buttons and refreshAdapter passes it to PlaylistAdapter, so taps on rows arrive in
 * onItemClick and long presses in onItemContextMenu.
 */
public class Audio454942 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {

    private static boolean enabled = true;
    /**
     * One checker shared by every instance; isParentReachable asks it about this activity with the
     * key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not resolved yet. onCreate asks AppInfo.getDefaultId once, and both share paths
     * pass the result to AppInfo.getAppName for their fallback text.
     */
    int appNameId = -1;

    /**
     * Set by cacheConnection when AudioCacheService connects and cleared on disconnect; the cache
     * paths test audioCacheService itself rather than this flag.
     */
    private boolean cacheBound;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. playTrack binds only
     * when this is false, and onStop unbinds when this or bindRequested is set.
     */
    private boolean serviceBound = false;
    /**
     * These four flags decide which entries onItemContextMenu adds and whether
     * onContextItemSelected acts on the matching group; all start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with an icon; when false
     * it removes the item.
     */
    private boolean shareVisible = true;
    /**
     * Visibility the blinker applies to the current-time view on its next tick. It flips after
     * each tick, so while paused the time flashes on and off.
     */
    private boolean blinkVisible = false;
    /**
     * When true and the service is stopped, or paused on another playlist, refreshAdapter or
     * onServiceConnected starts track 0 and then clears the flag.
     */
    private boolean pendingRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean configChanging;
    /**
     * Whether the options menu keeps its refresh item; restored from saved state or derived from
     * Playlist.isExpandable in onCreate.
     */
    private boolean refreshNeeded;
    /**
     * True when the playlist is built by the playlist manager rather than directly from resources.
     * It gates saving in onStop and reloading or re-expanding in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set when showRefreshAction runs before the refresh menu item exists, so onCreateOptionsMenu
     * can replay the request; saved and restored across recreation.
     */
    private boolean progressPending;
    /**
     * True while the track info dialog (id 2) is open. onPrepareDialog fills that dialog only when
     * it is set, and onSaveInstanceState records it together with the scroll position.
     */
    boolean trackInfoShowing;
    /**
     * Set just before bindService so that a second onStart or playTrack doesn't bind again while
     * the connection is still pending; onStop clears it together with serviceBound.
     */
    private boolean bindRequested = false;

    /**
     * Display rotation captured once in onCreate; stays -1 if no display is returned.
     */
    private int displayRotation = -1;
    private int toolbarColor;
    /**
     * Starting color for the controls until applyTheme replaces both colors from the toolbar theme
     * or swatch.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * Track and request code (1 ringtone, 2 notification, 3 alarm) waiting on the rationale
     * dialog, the system permission prompt or the write-settings screen; -1 means nothing pending.
     * Each way out of those flows resets both to -1.
     */
    private int pendingTrackIndex = -1;
    private int pendingRequestCode = -1;
    /**
     * Row to start playing, read from the launching intent's "AutoPlayTrack" extra on a fresh
     * start. It is consumed by refreshAdapter or onServiceConnected, whichever first has both a
     * playlist and a service, and is then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Vertical scroll of the info dialog's ScrollView, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Texts shown in the track info dialog (id 2). showTrackInfo sets them, onPrepareDialog copies
     * them into the views, and onSaveInstanceState and onCreate carry them across recreation. A
     * null or empty field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Compared with a live stream's uri by isNewUrl to decide whether a remote lookup is made. It
     * is volatile, so a write from another thread is seen by the UI thread. Saved under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is absent. It is saved as
     * "StatusText" and compared with the no_track string to decide when the title may be replaced
     * or blanked.
     */
    private String currentTitle;

    /**
     * Content view of dialog 2, inflated in onCreateDialog and searched by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Refresh item whose action view is expanded while a refresh runs; null before the menu exists
     * or when refresh isn't needed.
     */
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * The playlist this screen shows. It can be the very object the service holds, because
     * onServiceConnected adopts the service's list when isSameAs reports a match; cursor moves
     * then affect both.
     */
    private Playlist playlist;
    /**
     * Background cache reconciliation; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * rather than stacking another.
     */
    private Toast toast = null;
    private CacheStateTask cacheStateTask;
    /**
     * Running metadata lookup for the info dialog. The progress dialog's cancel listener and
     * onDestroy cancel it, and showTrackInfo or clearTrackInfo null it once a result arrives.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Item whose info the progress dialog (id 3) should fetch. onContextItemSelected sets it
     * before showDialog(3), and it is saved as a Parcelable so a recreated activity can restart
     * the lookup.
     */
    AudioItem pendingTrackInfoItem;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

///////////////////////////////////////////////////////////////////////////////

    private static String eventName () {
        // Lowercases "Audio" and appends "_event", which gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds share text for a row: the title, then album, artist and year in parentheses with
     * comma separators, then the uri after a space, all wrapped by the listening_to string.
     * Without a title only the uri is used, and with neither the format receives an empty label;
     * callers test the formatted result for emptiness.
     */
    private String buildTrackLabel (AudioItem item) {
        String label = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Any present metadata adds a parenthesised suffix. Example: title "Song", album
                // "Live", no artist, year "1999" gives "Song (Live, 1999)"; with only artist
                // "Band" it gives "Song (Band)"; with only the year it gives "Song (1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    String info = title + " (";
                    if (hasAlbum) {
                        info = info + album;
                        if (hasArtist) {
                            info = info + ", " + artist;
                        }
                        if (hasYear) {
                            info = info + ", " + year;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            info = info + year;
                        }
                    } else {
                        info = info + artist;
                        if (hasYear) {
                            info = info + ", " + year;
                        }
                    }
                    title = info + ")";
                }

                // Appends the uri after a single space, so "Song (1999)" with uri u becomes "Song
                // (1999) u".
                if (item.hasUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }
                label = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, label);
    }

    /**
     * Storage-permission step of setting a sound. The pending fields are stored first because the
     * answer may come later, from the rationale dialog or onRequestPermissionsResult, which read
     * the fields instead of the arguments. With permission already granted it calls setAsSound at
     * once and clears the pending pair.
     */
    private void setSoundWithPermission (int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, a confirm dialog explains the request
            // first, and only OK goes on to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the request code from the field, so the result arrives in
                                // onRequestPermissionsResult under 1, 2 or 3 and maps to the right
                                // sound type.
                                ActivityCompat.requestPermissions(Audio454942.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any other button, abandons the request so a later
                                // result can't act on a stale track.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, listener, cancelListener);
            } else {
                // No rationale needed: the system prompt opens directly, and
                // onRequestPermissionsResult finishes the job using pendingTrackIndex.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes 1-3 map to the ringtone, notification and alarm sound types
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared even for a request code outside 1-3, which sets nothing.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAge as its age limit:
     * onCreate passes 0 or one day, onRestart one day. PlaylistManagerReceiver handles the
     * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED (which triggers expansion) and ERROR replies.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.lornero.bubalububalububalu.Audio454942.PlaylistManager.action.LOAD", null,
                Audio454942.this, Audio454942_PlaylistManager.class);
        intent.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.FILENAME", "Audio454942_playlist.json");
        intent.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Last step of a lookup: takes the item and the lookup result, fills the track info fields and
     * swaps the progress dialog for the info dialog. The task fields are cleared at once, while
     * the dialog work is posted to the handler so it runs on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final AudioError error) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Drops the progress dialog (id 3) so it is neither shown nor restored again;
                    // the info dialog takes its place.
                    removeDialog(3);

                    String text;
                    // Listener figures appear only for a non-empty error, compared by reference to
                    // AudioError.none(). A stream title is appended after two line separators,
                    // for example "Title" + LS + LS + "Now On Air".
                    if (error != null && error != AudioError.none()) {
                        String LS = System.getProperty("line.separator");

                        trackInfoTitle = error.getSongTitle().length() > 0
                                ? item.title + LS + LS + error.getSongTitle() : item.title;

                        // Builds five lines: online or offline depending on whether status is
                        // non-zero, then current and unique listeners, peak listeners, maximum
                        // listeners and bitrate, each from its string resource.
                        text = getString(error.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + LS +
                                getString(R.string.metadata_current_listeners, error.currentListeners, error.uniqueListeners) + LS +
                                getString(R.string.metadata_peak_listeners, error.peakListeners) + LS +
                                getString(R.string.metadata_max_listeners, error.maxListeners) + LS +
                                getString(R.string.metadata_bitrate, error.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        text = "";
                    }
                    trackInfoShoutcast = text;

                    // Cleared so the artist, album and year sections stay hidden; only title,
                    // listener figures and description appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    // A new result opens at the top, and trackInfoShowing is set so
                    // onPrepareDialog fills the views during showDialog(2).
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Ends the lookup and blanks the previous track's info.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
    }

    /**
     * onPrepareDialog(2) already copies the fields into the views on showDialog(2).
     */
    void updateTrackInfoViews() {
    }

    /**
     * A new result opens scrolled to the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * SEQUENTIAL shows the shuffle icon in tintColor, SHUFFLE keeps the current drawable and turns
     * it accentColor, and any other mode resets icon and tint. Does nothing until the controls
     * layout provides the button.
     */
    private void updateShuffleIcon (Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int intColor;
            switch (mode) {
                case SEQUENTIAL:
                    Drawable seqIcon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(seqIcon);
                    intColor = tintColor;
                    break;
                case SHUFFLE:
                    intColor = accentColor;
                    break;
                default:
                    Drawable defIcon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(defIcon);
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(intColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a mode to both the activity's playlist and the service's, persists it and updates
     * the icon. Turning shuffle on calls shuffle on the activity list, and the service list is
     * shuffled only when there's no activity playlist or sameTracks reports that the two differ. A
     * null or empty message skips the toast, as the options-menu callers do.
     */
    private void setShuffleMode (Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.sameTracks(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // Stored under PLAYLIST_MODE, which getShuffleMode reads back; commit writes
        // synchronously, so the next getShuffleMode already sees the new mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Picks icon and color per mode: OFF the plain icon in tintColor, ONE_TRACK the repeat-one
     * icon in accentColor, ALL_TRACKS the plain icon in accentColor. The final setColorFilter
     * replaces the colorPrimary filter applied in the ALL_TRACKS case.
     */
    private void updateRepeatIcon (Playlist.RepeatMode mode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int intColor;
            switch (mode) {
                case OFF:
                    Drawable offIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(offIcon);
                    intColor = tintColor;
                    break;
                case ONE_TRACK:
                    Drawable repeatOneIcon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    imageView.setImageDrawable(repeatOneIcon);
                    intColor = accentColor;
                    break;
                case ALL_TRACKS:
                    Drawable repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(repeatIcon);
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    intColor = accentColor;
                    break;
                default:
                    Drawable defIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(defIcon);
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(intColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same steps as setShuffleMode for repeat: service first, then the activity's playlist, icon,
     * the REPEAT_MODE preference and an optional toast. Unlike shuffle, the service takes the mode
     * through setRepeatMode rather than a field on its playlist.
     */
    private void setRepeatMode (Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by its which argument;
     * back or an outside tap goes to cancelAction instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelAction) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelAction)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when the service reports playing and
     * isPlayingCurrent confirms it is this playlist. Example: while the service plays another
     * screen's list, this screen shows play. Buttons are found lazily and cached in the fields.
     */
    private void updatePlayPauseButtons (boolean isPlaying) {
        boolean playing = false;

        if (isPlaying && isPlayingCurrent()) {
            playing = true;
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Whether the cached file for the given name exists on disk
    private boolean hasCachedFile(String fileName) {
        // False without a bound cache service or with a null or empty name; otherwise checks the
        // file at the service's cache path for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml.
     */
    private boolean isNewUrl(String url) {
        if (url != null && !url.equals(lastBadHtml)) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Write-settings step of setting a sound. OK opens the system screen for this package's
     * write-settings access with request code 50; onActivityResult checks the access again and, if
     * granted, continues with setSoundWithPermission for the pending track.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lornero.bubalububalububalu"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, listener, cancelListener);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping its place. If the
     * service's list neither equals the current field (already the new list when
     * PlaylistManagerReceiver calls this) nor isSameAs the new one, the service keeps its own
     * list. Otherwise the current index is carried over, the player state copied, and the new list
     * installed with retryCount reset.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.resetCursor();
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when it still points at the item the service is
                    // playing; else searches the new list for that item, first as an item and then
                    // by uri. Example: the service plays a track at index 4 and expansion moved it
                    // to index 6; indexOf finds 6.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, leaves the new list's own
                    // cursor alone.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service holds no playlist, so the new list is installed then
            // too.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Colors the playback controls. An argument of -1 means no swatch color: the accent then comes
     * from the primary color of the toolbar theme, if one is set, and otherwise stays as it was.
     * The tint is the theme's secondary color derived from the accent, or the accent itself
     * without a toolbar theme.
     */
    private void applyTheme(int intColor) {
        if (intColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = intColor;
        }
        tintColor = accentColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        // Play, pause, prev, next, the title and both time labels take the accent; shuffle and
        // repeat take the tint, which updateShuffleIcon and updateRepeatIcon later override with
        // the accent for active modes.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * soundType is TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, as in getSoundTypeName.
     * Storage must be mounted, the index valid and the item not a live stream. A ringtone also
     * needs a phone. SetRingtoneService does the actual write.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Live streams can't be saved as sounds; the toast names the requested type,
                    // which getSoundTypeName resolves for all three valid types.
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Passes the item, the playlist's folder and the sound type to
                    // SetRingtoneService; SetRingtoneReceiver listens for its RINGTONE_SET and
                    // ERROR broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lornero.bubalububalububalu.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.lornero.bubalububalububalu.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lornero.bubalububalububalu.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

///////////////////////////////////////////////////////////////////////////////

    private void setTotalTime (String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Plays a row: moves the playlist cursor, installs the playlist in the service and sends the
     * play action with TRACK_INDEX. Nothing is sent when the adapter has no item at that index or
     * the service isn't connected, though the cursor has already moved.
     */
    private void playTrack(int trackIndex) {
        Playlist currentPlaylist = null;
        if (playlist != null) {
            currentPlaylist = playlist;
        }
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        if (recyclerView.getAdapter() != null) {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                item = adapter.getItem(trackIndex);
            }
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            // Clears auto-resume and the retry count before a user-chosen start.
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio454942.this, audioService.getClass());
            intent.putExtra("com.lornero.bubalububalububalu.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Forgetting the title view makes updatePlaybackUi treat the title as missing and
            // refill it from getNowPlayingText for the new track.
            titleView = null;

            // Binds with the same intent when unbound, and onServiceConnected then refreshes the
            // UI; when bound, the UI is refreshed right away.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);

            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setCurrentTime (String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Any type other than TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM throws, so request code 3
     * must be mapped to TYPE_ALARM before calling.
     */
    private String getSoundTypeName(int soundType) {
        int id;
        switch(soundType) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(id);
    }

    /**
     * currentTitle is updated even when the view is missing, so onSaveInstanceState keeps the
     * latest text.
     */
    private void setTrackTitle (String title) {
        currentTitle = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from its resource arrays through the manager. A playlist built with
     * the stored shuffle and repeat modes is handed over first through the manager's static
     * current playlist, then the EXPAND intent names the arrays and the file to save to after
     * expanding. The refresh action stays expanded until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status calls hideRefreshAction.
     */
    private void expandPlaylist () {
        Intent serviceIntent = new Intent("com.lornero.bubalububalububalu.Audio454942.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio454942_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio454942/playlist_881549_647135_454942";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio454942_PlaylistManager.setCurrentPlaylist(expander.build());

        int filesResId = R.array.Audio454942_track_files;
        int titlesResId = R.array.Audio454942_track_titles;
        int descriptionsResId = R.array.Audio454942_track_descriptions;
        int typesResId = R.array.Audio454942_track_types;

        serviceIntent.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.FILES_RES_ID", filesResId);
        serviceIntent.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
        serviceIntent.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
        serviceIntent.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesResId);
        serviceIntent.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.FILENAME", "Audio454942_playlist.json");

        serviceIntent.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        showRefreshAction();
    }

    /**
     * Binds the current playlist to the list, restores the scroll position and starts a pending
     * auto-play once. Does nothing without recyclerView.
     */
    private void refreshAdapter () {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as context and both listeners;
            // later calls only swap the playlist, so rows keep their views.
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio454942));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll position comes from the activity's own preferences, written as listIndex by
        // savePlaybackState; 0 when never saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play needs both playlist and service; if the service isn't connected yet,
        // autoPlayTrack stays set for onServiceConnected.
        if (playlist != null && audioService != null) {

            // Starts the requested row only when the service is stopped, or paused on a different
            // playlist. Example: autoPlayTrack 2 while the service is paused on this same list
            // leaves playback alone, yet the request is still dropped.
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingRefresh) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
            } else {
                // Nothing pending: returns before clearing pendingRefresh.
                return;
            }

            pendingRefresh = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes; the list position lives in
     * getPreferences instead.
     */
    private SharedPreferences getPrefs () {
        return getSharedPreferences("com.lornero.bubalububalububalu.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored mode, defaulting to OFF when the key is absent; the playlist and service
     * are consulted only when no preferences object is returned. valueOf throws on a stored name
     * that isn't a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(s);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(s);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Remembers the first fully visible row, or 0 when none is fully visible (NO_POSITION), plus
     * the playlist's player state and current index. Runs in onPause and before a refresh, and
     * does nothing without a layout manager.
     */
    private void savePlaybackState () {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * True when the connected service's playlist isSameAs this screen's. Most UI updates and every
     * AudioServiceReceiver broadcast are gated on it, so another screen's playback leaves this one
     * untouched.
     */
    private boolean isPlayingCurrent () {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Write-settings access needs a runtime grant only from API 23 (M); earlier versions count as
     * allowed.
     */
    private boolean canWriteSettings () {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Only a TelephonyManager reporting PHONE_TYPE_NONE counts as no phone; a missing manager is
     * treated as a phone. A device reporting NONE, such as a Wi-Fi-only tablet, gets no ringtone
     * entry.
     */
    private boolean hasPhone () {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr == null ||
                telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Before onCreateOptionsMenu has run there is no menu item yet. progressPending remembers the
     * request, and onCreateOptionsMenu replays it.
     */
    private void showRefreshAction() {
        boolean pending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        progressPending = pending;
    }

    /**
     * Clears progressPending too, so a later onCreateOptionsMenu won't expand the action again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Redraws seek bar, times, title and play/pause from the service. While the service plays this
     * playlist, the bar follows position and duration and a one-second tick is scheduled if
     * playing. Otherwise everything resets to 0:00, the title shows no_track and the rows are
     * redrawn. The seek bar is looked up on every call because onStop nulls it.
     */
    private void updatePlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // Replaces the title only when it is missing or still says no_track, so text
                    // set by broadcasts isn't overwritten.
                    if (titleView == null || currentTitle == null || currentTitle.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    String currentTime;
                    // A position of -1 shows as 0 and 0:00; a duration of -1 leaves the total at
                    // 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        currentTime = TimeFormat.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    String totalTime = "0:00";
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        totalTime = TimeFormat.format(duration);
                    }
                    setTotalTime(totalTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // Reinstalled on each refresh. Only user drags seek, and only while this playlist
                // is playing; the time label follows the drag even when no seek is sent.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrent()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinker();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static slot, then asks it to write
     * Audio454942_playlist.json; the PLAYLIST_SAVED reply changes nothing here.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.lornero.bubalububalububalu.Audio454942.PlaylistManager.action.SAVE", null,
                Audio454942.this, Audio454942_PlaylistManager.class);
        serviceIntent.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.FILENAME",
                "Audio454942_playlist.json");
        Audio454942_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Each tick toggles the current-time view, and blinkVisible holds the visibility to apply
     * next.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stops blinking and leaves the time visible, so a blink that ends on an invisible tick
     * doesn't hide it. Needs the time view to have been found.
     */
    private void stopBlinker() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as an adapter's NO_POSITION of -1, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);

        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's long-press menu. Each entry's group id names the action (6 info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share) and its item id is the row position, which
     * onContextItemSelected decodes. Nothing is added for an invalid position; track info needs a
     * non-null item and the ringtone also a phone.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio454942_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Class names come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. Its
     * result code is ignored: access is checked directly and, when granted, the storage step runs
     * for the pending track; otherwise the pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. Play, pause and stop become intents to the service. Prev and
     * next go to the service only when it plays this playlist; otherwise they only move the local
     * cursor and redraw the rows. Shuffle toggles and repeat cycles through its three modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        final int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                // Installs this screen's playlist so play starts from it, at the playlist's
                // current index, or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, Audio454942.this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.lornero.bubalububalububalu.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.lornero.bubalububalububalu.extra.PLAYER_TYPE", 0);
                startService(intent);

                eventName();
                getActivityTitleForAnalytics();
            }

        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        Audio454942.this, audioService.getClass());
                startService(intent);
            }

        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        Audio454942.this, audioService.getClass());
                startService(intent);
            }

        } else if (viewId == R.id.prev) {
            if (isPlayingCurrent()) {
                Intent intent = new Intent(audioService.getPrevAction(), null,
                        Audio454942.this, audioService.getClass());
                startService(intent);

            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.next) {
            if (isPlayingCurrent()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        Audio454942.this, audioService.getClass());
                startService(intent);

            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.indicator_shuffle) {

            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }


        else if (viewId == R.id.indicator_repeat) {

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a toast.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Decodes a context entry: the group id picks the action and the item id is the row position.
     * Groups 1-3 need write-settings access first, then storage permission; the others act on the
     * playlist, service or cache directly. Unknown groups, and an item id of -1, go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
                // Track info
                case 6:
                    // Only records the item and opens the progress dialog; onPrepareDialog starts
                    // the lookup when it shows.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                // Ringtone
                case 1:
                    if (ringtoneEnabled) {

                        // With write-settings access the storage step runs next; without it the
                        // settings screen is requested first and onActivityResult resumes the
                        // flow.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, id);
                            return true;
                        } else {
                            requestWriteSettingsPermission(1, id);
                            return true;
                        }
                    }
                    break;
                // Notification sound
                case 2:
                    if (notificationEnabled) {

                        if (canWriteSettings()) {
                            setSoundWithPermission(2, id);
                            return true;
                        } else {
                            requestWriteSettingsPermission(2, id);
                            return true;
                        }
                    }
                    break;
                // Alarm sound
                case 3:
                    if (alarmEnabled) {

                        if (canWriteSettings()) {
                            setSoundWithPermission(3, id);
                            return true;
                        } else {
                            requestWriteSettingsPermission(3, id);
                            return true;
                        }
                    }
                    break;
                // Share
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                // Falls back to the app name when the built label is empty.
                                String label = buildTrackLabel(audioItem);
                                if (label.length() == 0) {
                                    label = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, label);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                // Download, then play
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.type.isLive()) {
                            // A fresh request code for each download keeps Android from handing
                            // back an existing PendingIntent with older extras, since flag 0
                            // reuses one whose code and intent match.
                            int requestCode = UniqueIds.next();

                            Playlist copy = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.lornero.bubalububalububalu.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.lornero.bubalububalububalu.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.lornero.bubalububalububalu.extra.PLAYER_TYPE", 0);
                            if (copy != null) {
                                playIntent.putExtra("com.lornero.bubalububalububalu.extra.PLAYLIST_ID", copy.id);
                            }
                            playIntent.putExtra("com.lornero.bubalububalububalu.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio454942_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.lornero.bubalububalububalu.extra.TITLE", title);
                            }
                            // Also attaches, under PLAYLIST_LOAD_INTENT, a PendingIntent for the
                            // manager's load intent of the playlist file, with its own request
                            // code.
                            Intent loadIntent = Audio454942_PlaylistManager.createLoadIntent(this, "Audio454942_playlist.json");
                            playIntent.putExtra("com.lornero.bubalububalububalu.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));
                            PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (pi != null) {

                                // Uses the bound cache service when connected; otherwise a
                                // DOWNLOAD intent carries the uri, the autoplay flag and the play
                                // PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pi);
                                } else {
                                    Intent cacheIntent = new Intent("com.lornero.bubalububalububalu.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.lornero.bubalububalububalu.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.lornero.bubalububalububalu.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.lornero.bubalububalububalu.extra.AUTOPLAY_INTENT", pi);
                                    startService(cacheIntent);
                                }

                                eventName();
                                getActivityTitleForAnalytics();
                                return true;

                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;
                // Download without playing
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri);
                                return true;
                            } else {
                                Intent cacheIntent = new Intent("com.lornero.bubalububalububalu.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.lornero.bubalububalububalu.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.lornero.bubalububalububalu.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                                return true;
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; without one the entry is still
                    // reported as handled, with no effect.
                    if (playlist != null &&
                            audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                // Play track
                case 14:
                case 15:
                    playTrack(id);
                    eventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause track
                case 16:
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing.
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrent(id)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                Audio454942.this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                // Stop track
                case 17:
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrent(id)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                Audio454942.this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                // Reset playback position
                case 18:
                    // Resets the saved position: seeks to 0 if the row is playing and zeroes the
                    // cache's stored progress for its uri, then redraws the rows when either
                    // happened.
                    if (audioService != null && playlist != null) {
                        boolean playing = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrent(id);
                        if (playing) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                        }

                        boolean changed = false;
                        if (playing) {
                            changed = true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(id), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Delete cached file
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // Deletes through the bound cache service, or sends a DELETE intent
                            // with the uri when it isn't bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.uri);
                                return true;
                            }
                            Intent cacheIntent = new Intent("com.lornero.bubalububalububalu.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.lornero.bubalububalububalu.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);

            }

            // Cases that break rather than return, such as a disabled action or a missing item,
            // still end here and report the entry as handled.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Wires views, restores saved state, then gets a playlist: a static list is built from
     * resources at once, an expandable one is requested from the manager unless the manager is
     * busy. Service binding and receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio454942_activity_title);

        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            // Inflates the controls into the stub; NO_ID lets the inflated root keep the id from
            // its own layout.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);

            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The layout must supply this RecyclerView; later methods call getAdapter on it without a
        // null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getDefaultId(this);
        }


        // True when a recreated activity had the info dialog open or a lookup pending; it makes an
        // expandable playlist load with a max age of 0.
        boolean restoredOrShowing;

        if (savedInstanceState != null) {
            restoredOrShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = restoredOrShowing;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoredOrShowing = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            currentTitle = savedInstanceState.getString("StatusText");
            if (currentTitle != null) {
                setTrackTitle(currentTitle);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoredOrShowing = false;
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreation doesn't replay auto-play.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingRefresh = false;
        // No new load or expansion is started while the manager reports it is busy.
        if (!Audio454942_PlaylistManager.isLoadingOrExpanding(this)) {
            int typesResId = R.array.Audio454942_track_types;
            int filesResId = R.array.Audio454942_track_files;
            playlistExpandable = Playlist.isExpandable(this, typesResId, filesResId);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge = 0;
                // The age is one day, the same value onRestart passes.
                // It drops to 0 when recreated with track info open or still loading.
                if (!trackInfoShowing && !restoredOrShowing) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                // PlaylistManagerReceiver, registered in onStart, handles the manager's reply.
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio454942/playlist_881549_647135_454942";
                int titlesResId = R.array.Audio454942_track_titles;
                int descriptionsResId = R.array.Audio454942_track_descriptions;
                expander = expander.withResources(this, filesResId, titlesResId, descriptionsResId, typesResId);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();

                refreshAdapter();
            }
        } else {
            // On a fresh start while the manager is busy, the flags are derived again; after
            // recreation the saved values stand.
            if (savedInstanceState == null) {
                int typesResId = R.array.Audio454942_track_types;
                int filesResId = R.array.Audio454942_track_files;
                playlistExpandable = Playlist.isExpandable(this, typesResId, filesResId);
                refreshNeeded = playlistExpandable;
            }
            if (Audio454942_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Initial colors from the toolbar theme; onToolbarSwatchReady may repaint them later.
        applyTheme(-1);
    }

    /**
     * Creates the two managed dialogs. Id 2 shows track info from a view kept in trackInfoView; id
     * 3 is an indeterminate progress dialog shown while the lookup runs, and cancelling it cancels
     * the task and discards the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Track info
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both clear trackInfoShowing, so a later recreation
                                // doesn't restore the dialog.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();

            // Getting track info
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface ifc) {
                        // Only acts while a task is running; once a lookup has finished,
                        // showTrackInfo has already removed the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Shows share as a toolbar action or removes it, and keeps refresh only when refreshNeeded. An
     * expansion of the refresh action requested before the item existed is carried out here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);

        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);
    }

    /**
     * Cancels a running lookup and forgets the service. When state is saved, onSaveInstanceState
     * has already stored pendingTrackInfoItem before it is cleared here.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles options items. Refresh saves the list position and re-expands the playlist. Share
     * prefers the service's now-playing text plus uri, then the label of the playlist's current
     * row, then the app name. Repeat items change nothing without a playlist and go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        boolean result = true;

        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

        } else if (id == R.id.refresh) {

            savePlaybackState();
            expandPlaylist();
            eventName();
            getActivityTitleForAnalytics();

        } else if (id == R.id.stop) {

            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        Audio454942.this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.share) {
            String shareMessage = "";

            // Example: a prepared service with text "Song" and uri u gives the listening_to text
            // for "Song" followed by " u"; a no_track text is skipped, leaving only the uri.
            if (audioService != null && audioService.isPrepared()) {
                String msg = audioService.getNowPlayingText();
                if (msg != null && msg.length() > 0 &&
                        !msg.equals(getString(R.string.no_track))) {
                    shareMessage = getString(R.string.listening_to, msg);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null &&
                        currentItem.hasUri()) {
                    if (shareMessage.length() > 0) {
                        shareMessage = shareMessage + " ";
                    }
                    shareMessage = shareMessage + currentItem.uri;
                }

            } else if (playlist != null &&
                    playlist.getCurrentIndex() != -1) {
                shareMessage = buildTrackLabel(playlist.getCurrentItem());
            }
            String shareText = shareMessage;
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);


        } else if (id == R.id.shuffle_mode_off) {

            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = super.onOptionsItemSelected(item);

        } else if (id == R.id.shuffle_mode_on) {

            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = super.onOptionsItemSelected(item);

        } else if (id == R.id.repeat_mode_off) {

            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                result = super.onOptionsItemSelected(item);
            }

        } else if (id == R.id.repeat_mode_single) {

            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                result = super.onOptionsItemSelected(item);
            }

        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                result = super.onOptionsItemSelected(item);
            }

        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position each time the screen leaves the foreground.
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Fills a managed dialog just before it shows. For id 2 each section appears only when its
     * field is non-empty; for id 3 the lookup starts here, so showDialog(3) both shows the
     * progress dialog and launches the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        switch (id) {
            // Track info
            case 2:
                if (trackInfoShowing && trackInfoView != null) {
                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing or empty title shows track_has_no_title.
                        textView.setText((trackInfoTitle == null ||
                                trackInfoTitle.length() <= 0) ?
                                getString(R.string.track_has_no_title) : trackInfoTitle);
                    }

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null &&
                            trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog lays out, when the
                                // restored offset can be reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }

                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }

                }
                break;

            // Getting track info
            case 3:
                // Showing the progress dialog is what starts the info fetch. A live stream is
                // fetched only when its uri differs from lastBadHtml. Otherwise its info is shown
                // at once with an empty error.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        if (isNewUrl(item.uri)) {
                            // Keeps the item pending during the lookup so onSaveInstanceState can
                            // carry it to a recreated activity.
                            pendingTrackInfoItem = item;
                            AudioItemPlaylistListener listener = new AudioItemPlaylistListener(this, item);
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, AudioError.none());
                        }

                    } else {
                        pendingTrackInfoItem = item;
                        final TrackInfoLoadedCallback cb = new TrackInfoLoadedCallback(this, item);
                        // Asset items are read through a file descriptor. openFd throws an
                        // IOException, for example for a missing or compressed asset, and then
                        // StartPlaybackRunnable is posted for the item instead.
                        if (item.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(cb);
                            trackInfoTask = task;
                            try {
                                String assetName = item.uri;
                                // Before the playlist is back (Android restores this dialog in a
                                // new activity), the bare name fails and the track's own info shows.
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetName = folder + "/" + assetName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetName);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new StartPlaybackRunnable(this, item));
                                }

                            }

                        } else {
                            // Other non-live items are looked up by uri in a StreamInfoTask.
                            StreamInfoTask task = new StreamInfoTask(cb);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }

                } else {
                    // Without a pending item, ToastErrorRunnable is posted.
                    if (handler != null) {
                        handler.post(new ToastErrorRunnable(Audio454942.this));
                    }
                }
                break;
        }

    }

    /**
     * Checks the radio item matching the stored shuffle and repeat modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu sub = mi.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                mi = sub.findItem(id);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu sub = mi.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                mi = sub.findItem(id);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The track comes from pendingTrackIndex, not from the arguments. Request codes 1, 2 and 3
     * become the ringtone, notification and alarm sound types. The pending fields are cleared after
     * every result, including a denial or an unrelated code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            // Other codes go to super; the pending pair is cleared either way.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back to a stopped screen with an expandable playlist: calls AdHelper.refresh, then
     * re-expands when the manager's last status is EXPANDED or reloads with a one-day age when it
     * is SAVED. Other statuses leave the playlist as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio454942_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // savedInstanceState handled in onCreate
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called when the framework keeps state across a configuration change; marks that case in
     * configChanging.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back: the pending lookup item, lastBadHtml, dialog state, info
     * texts, menu flags and the title. The scroll offset is written only while the info dialog is
     * open; otherwise onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", currentTitle);
    }

    /**
     * Binds to AudioService with the START action and registers the three local receivers, each
     * only if not already registered. onStop undoes both, so the receivers only run while the
     * screen is started. updatePlaybackUi runs now and again from onServiceConnected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.lornero.bubalububalububalu.audio.action.START", null,
                    Audio454942.this, AudioService.class);
            intent.putExtra("com.lornero.bubalububalububalu.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lornero.bubalububalububalu.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lornero.bubalububalububalu.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lornero.bubalububalububalu.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lornero.bubalububalububalu.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lornero.bubalububalububalu.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lornero.bubalububalububalu.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lornero.bubalububalububalu.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lornero.bubalububalububalu.Audio454942.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lornero.bubalububalububalu.Audio454942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lornero.bubalububalububalu.Audio454942.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lornero.bubalububalububalu.Audio454942.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lornero.bubalububalububalu.Audio454942.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * cache work, unbinds (also when a bind is still pending), unregisters the receivers and
     * forgets cached views so onStart finds them again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio454942_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A swatch color of -1 leaves the controls' background unchanged; the title color still goes
     * to applyTheme, where -1 means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchPrimaryColor, int swatchTitleColor) {
        if (swatchPrimaryColor != -1) {
            toolbarColor = swatchPrimaryColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(swatchTitleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

///////////////////////////////////////////////////////////////////////////////

    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {

                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }

                }

            }
        }
    };


    /**
     * Tracks the AudioService binding. On connect it takes the service from the binder, refreshes
     * the UI and starts blinking if this playlist is paused. It then reconciles playlists: an
     * empty service receives this one, and a matching service list replaces this screen's list and
     * the adapter's. A pending auto-play or refresh then starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingCurrent()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // After an isSameAs match both sides hold the service's Playlist object, so cursor
            // moves and player state agree.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Tracks the cache binding: selects audio_cache.dat, then merges in Audio454942_cache.dat, in
     * that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.switchTo("audio_cache.dat");

            audioCacheService.loadAndMerge("Audio454942_cache.dat");

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStateTask = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.lornero.bubalububalububalu.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lornero.bubalububalububalu.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED take the manager's current
     * playlist, reapply the stored modes, sync it with the service and redraw; LOADED also saves
     * it and restarts blinking, while EXPANDED collapses the refresh action. NOT_LOADED falls back
     * to expansion, SAVED needs nothing, and ERROR collapses the action only for expansion
     * failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lornero.bubalububalububalu.Audio454942.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the field is replaced: true when the service has no playlist or
                // holds the same list as the old field. Example: a fresh service with no list gets
                // the loaded one installed below.
                boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio454942_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    // The stored shuffle and repeat modes overwrite whatever the loaded list
                    // carried.
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Asks the manager to save the loaded playlist right away.
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrent()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }

                }

            } else if ("com.lornero.bubalububalububalu.Audio454942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                expandPlaylist();

            } else if ("com.lornero.bubalububalububalu.Audio454942.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio454942_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // No save here: expandPlaylist's request already carries SAVE_AFTER_EXPANDING.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                hideRefreshAction();

            } else if ("com.lornero.bubalububalububalu.Audio454942.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.lornero.bubalububalububalu.Audio454942.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.STATUS");
                if (s != null) {

                    // valueOf throws if the status name isn't a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);

                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }

            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the UI, but only while the service plays this screen's
     * playlist. State changes reset or resume the controls and redraw the rows, position changes
     * move the seek bar, now-playing text sets the title, and errors show their message as the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrent())
                return;

            if ("com.lornero.bubalububalububalu.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.lornero.bubalububalububalu.extra.STATE");
                intent.getIntExtra("com.lornero.bubalububalububalu.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows pause and 0:00 before audio starts; Stopped zeroes the bar
                    // and blanks any real title; Playing reruns updatePlaybackUi to restart the
                    // tick; Paused shows play and starts the blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinker();
                        if (currentTitle != null &&
                                !currentTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:

                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlinker();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }


                RecyclerView.Adapter adapter =  recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }


            } else if ("com.lornero.bubalububalububalu.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.lornero.bubalububalububalu.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }

            } else if ("com.lornero.bubalububalububalu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.lornero.bubalububalububalu.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While stopped, a real current title is blanked
                // instead, so a stale name doesn't remain; a title already at no_track takes the
                // new text.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (currentTitle != null &&
                            !currentTitle.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);

            } else if ("com.lornero.bubalububalububalu.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes are reflected through state and text broadcasts

            } else if ("com.lornero.bubalububalububalu.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.lornero.bubalububalububalu.extra.ERROR_MESSAGE");
                if (s != null) {
                    setTrackTitle(s);
                }
            }
        }
    }

    /**
     * Reconciles the cache records of every playlist item in the background; the activity field
     * must be set before execute. Marked or downloaded entries keep their mark only on Wi-Fi with
     * the file present. With a service connected, queued downloadable non-live entries start
     * downloading while online and each entry's playback status is written. The result says
     * whether anything changed, and onPostExecute redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio454942 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean anyCacheChanged = false;

            if (currentPlaylist != null &&
                    activity.audioCacheService != null) {
                boolean downloadAllPodcasts = ConnectivityHelper.isWifiConnected();
                boolean autoCachePodcasts = ConnectivityHelper.isOnline();

                // With a service, playback status is folded in as well; without one only marks and
                // downloads are reconciled.
                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem serviceItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    anyCacheChanged = false;
                    int n = activity.playlist.size();
                    for (int i = 0; i < n &&
                            !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean trackPlaying = item.matches(serviceItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(uri);
                                if (ci.marked) {
                                    // Example: a marked entry whose file exists stays marked on
                                    // Wi-Fi; on mobile data, or with the file gone, the mark is
                                    // removed.
                                    if (!(downloadAllPodcasts && activity.hasCachedFile(ci.path))) {
                                        activity.audioCacheService.setMarked(uri, false);
                                        anyCacheChanged = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (downloadAllPodcasts && activity.hasCachedFile(ci.path)) {
                                        activity.audioCacheService.setMarked(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    anyCacheChanged = true;
                                }

                                CacheItem.CacheState cacheState = ci.state;
                                if (autoCachePodcasts && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()
                                            && !item.type.isLive()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }

                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlaying || !trackPlaying)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    anyCacheChanged = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING, or PAUSED when paused;
                            // any other service state leaves it unchanged and moves to the next
                            // item.
                            if (isPlaying && trackPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                anyCacheChanged = true;
                            }
                        }
                    }
                } else {
                    anyCacheChanged = false;
                    int n = activity.playlist.size();
                    for (int i = 0; i < n &&
                            !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(uri);
                                if (ci.marked) {
                                    if (downloadAllPodcasts && activity.hasCachedFile(ci.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setMarked(uri, false);
                                } else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (downloadAllPodcasts && activity.hasCachedFile(ci.path)) {
                                        activity.audioCacheService.setMarked(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                anyCacheChanged = true;
                            }

                        }
                    }
                }
            }

            return new Boolean(anyCacheChanged);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean anyCacheChanged = (Boolean)result;

            // Redraws only when something changed, the task wasn't cancelled and the list still
            // exists.
            if (!isCancelled() &&
                    anyCacheChanged.booleanValue() &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
