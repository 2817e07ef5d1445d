/*
 * Shows one playlist of audio tracks with transport controls, a seek bar, shuffle and repeat
 * indicators and per-track context actions, while playback itself runs in a bound AudioService.
 * The list is built straight from resource arrays or, when Playlist.isExpandable allows, loaded,
 * expanded and saved by Audio455137_PlaylistManager, which answers through local broadcasts. The
 * playlist, audioService, autoPlayTrack and playlistLoadPending fields are shared by onCreate,
 * refreshAdapter, onServiceConnected and the receivers, so a requested track starts once both list
 * and service exist. Player UI updates pass through isPlayingThisPlaylist, and onStart binds and
 * registers what onStop releases.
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
 * The activity is its own click listener for the control buttons and its own row-click and
 * row-context listener for PlaylistAdapter, so every user action on the screen arrives at a method
 * of this class.
 */
public class Audio455137 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * pendingTrackIndex and pendingRequestCode carry a context-menu request (which sound type,
     * which track) across the permission dialogs and the system settings screen, with -1 meaning
     * nothing is pending. autoPlayTrack comes from the launch intent and is consumed once by
     * refreshAdapter or onServiceConnected. activeIconColor is recomputed by applyThemeColors.
     */
    private int pendingTrackIndex        = -1,
                autoPlayTrack            = -1,
                rotation                 = -1,
                activeIconColor  = -536870913,
                        pendingRequestCode = -1;
    /**
     * All three receivers are registered and unregistered through this manager, so they only hear
     * broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView playlistView;
    private SetRingtoneReceiver ringtoneReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView,
                     totalTimeView,
                     trackTitleView;
    private View trackInfoView;
    private boolean retainingInstance;
    /**
     * The list shown and played by this screen. It is replaced by the service's own instance in
     * onServiceConnected when both hold the same list, and by the manager's result on
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED.
     */
    private Playlist playlist;
    private CacheStateTask cacheStateTask;
    protected LinearLayoutManager layoutManager;
    private boolean playlistLoadPending;
    /**
     * Decided by Playlist.isExpandable from the track type and file arrays; when true the list
     * goes through the manager, onStop saves it and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * These switches decide which entries onItemContextMenu adds and whether onContextItemSelected
     * acts on them; showShareAction decides whether the toolbar share item is kept.
     */
    private boolean ringtoneEnabled           = true,
                         notificationEnabled      = true,
                         alarmEnabled             = true,
                         shareEnabled             = true,
                         showShareAction          = true;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The last text passed to setTrackTitle, kept even when the view is missing; it is saved
     * across recreation and compared against the no_track string to decide whether a title may be
     * replaced.
     */
    private String statusText;
    private ImageButton playButton,
                        pauseButton;
    /**
     * Values for the track-info dialog (id 2). They are filled by fillTrackInfo or the onTrackInfo
     * callback, read by onPrepareDialog, and saved in onSaveInstanceState so an open dialog
     * survives recreation.
     */
    int          trackInfoScrollY;
    String       trackInfoTitle,
                 trackInfoAlbum,
                 trackInfoArtist,
                 trackInfoYear,
                 trackInfoShoutcast,
                 trackInfoDescription;
    boolean      showingTrackInfo;
    /**
     * The item whose info lookup is running or about to run. onPrepareDialog(3) reads it, it is
     * parcelled into the saved state, and onCreate redoes the lookup when it comes back non-null.
     */
    AudioItem    pendingItem;
    TrackInfoLoader infoTask;
    /**
     * The uri of the last live stream whose lookup failed. It is volatile so a write made in the
     * lookup callback is visible to isNewUrl without locking.
     */
    volatile String              lastBadHtml;
    /**
     * needRefresh decides whether the refresh menu item is kept at all; refreshPending remembers a
     * progress request made before the options menu exists, and both are saved across recreation.
     */
    private boolean needRefresh,
                    refreshPending;
    private MenuItem             refreshMenuItem;
    /**
     * Stays -1 until onCreate asks AppInfo for the default id; used for the fallback share text
     * built from the app name.
     */
    int appNameId = -1;
    private int toolbarColor,
                iconColor = -536870913;
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from lookup callbacks run
     * dialog calls on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * serviceBound is set by onServiceConnected; serviceBindRequested is set as soon as
     * bindService is called, so onStart and playTrackAt do not bind twice while a connection is
     * pending. onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false,
                    serviceBindRequested = false,
                    cacheBound;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private Toast toast = null;
    private CacheSyncTask cacheSyncTask;
    private PlayerType playerType = PlayerType.STREAM;



    /**
     * Writes the first fully visible row, the player state and the current track index into this
     * activity's own preferences. refreshAdapter reads listIndex back to restore the scroll
     * position; onPause and the refresh action call this.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns RecyclerView.NO_POSITION when no
            // row is fully visible, and that is stored as 0.
            int i = layoutManager.findFirstCompletelyVisibleItemPosition(); if (i == RecyclerView.NO_POSITION) i = 0;
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor ed = sp.edit();
                if (ed != null) {
                    // A layoutManager exists from onCreate on, so the index is stored even before
                    // a playlist has loaded; playerState and currentTrack are only written when
                    // one has.
                    ed.putInt ("listIndex", i);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt   ("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns or before expandPlaylist starts.
                    ed.commit();
                }
            }
        }
    } //savePlaylistState

    @Override
    public void onItemClick (int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1 for a row that is being
        // removed, are dropped before they reach the playlist.
        if (position < 0) return;
        playTrackAt(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the track position as its item id and a group id as the action code, since
     * Menu.NONE is 0: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     * onContextItemSelected reads both back. An invalid position adds nothing, so no menu entries
     * appear.
     */
    @Override
    public void onItemContextMenu (ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(Menu.NONE + 6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Ringtone is offered only when the device has a phone radio; setAsSound repeats this
            // check for ringtones that reach it by another path.
            if (ringtoneEnabled && hasTelephony())
                menu.add(Menu.NONE + 1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(Menu.NONE + 2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(Menu.NONE + 3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(Menu.NONE + 4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * When the options menu has not been built yet, refreshPending is set instead, and
     * onCreateOptionsMenu calls this again once refreshMenuItem exists.
     */
    private void updateRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        }
        else refreshPending = true;
    }

    /**
     * Always clears refreshPending, even without a menu item, so a later onCreateOptionsMenu
     * does not bring the progress state back.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshPending = false;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or a
     * touch outside goes to cancelListener instead, so callers must reset their pending state in
     * both places.
     */
    private void showConfirmDialog (String message, DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * First step for setting a sound on Android M and later when the app may not change system
     * settings. The request is remembered, the user is asked, and OK opens the system
     * write-settings page with request code 50; onActivityResult then checks again and continues
     * with requestSetAudioPermission. Cancel, back or any other button clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick (DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // The package uri points the settings page at this app's own entry, so
                            // the user lands on its toggle directly.
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.lornero.bubalububalububalu"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel (DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Exactly one of play and pause is visible at a time. The button views are looked up lazily
     * and cached; a layout without them is left untouched.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        // A service playing some other playlist counts as not playing here, so this screen shows
        // its play button.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) playButton.setVisibility(View.GONE);
            else           playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) pauseButton.setVisibility(View.VISIBLE);
            else           pauseButton.setVisibility(View.GONE);
        }
    } //updatePlayPauseButtons

    /**
     * Ticks the seek bar and elapsed time once a second. It re-posts itself only while the service
     * reports playing, so after pause or stop the loop ends and refreshPlayerUi or a Playing
     * broadcast must restart it.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
        	if (audioService != null) {
        		if (seekBar != null) {
        			int position = audioService.getPosition();
        			// getPosition returns -1 when no position is known; the label then shows 0:00
        			// instead of formatting -1.
        			if (position != -1) {
        				seekBar.setProgress(position);
        				setCurrentTime(TimeFormat.format(position));
        			} else {
        	            seekBar.setProgress(position);
        	            setCurrentTime("0:00");
        			}
	                if (audioService.isPlaying())
	                    seekBar.postDelayed(positionUpdater, 1000); //Not needed if not playing
        		}
        	}
        }
    };


    /**
     * Brings the seek bar, times, title and buttons in line with the service. It looks the seek
     * bar up anew on each call and returns early when the layout has none, leaving the buttons
     * unchanged too. When no service is bound or it plays another list, every control is reset to
     * the idle state.
     */
    private void refreshPlayerUi() {

        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) return;

        // Both branches depend on this gate, so a service busy with another screen's list leaves
        // these controls idle.
        boolean activate = (audioService != null) && isPlayingThisPlaylist();
        if (activate) {
            seekBar.setEnabled (true);

            // Before preparation the duration is not known, so only the progress is reset and the
            // range from a previous track stays.
            if (audioService.isPrepared()) {
                // The seek bar range is the track duration, in the same units as
                // getPosition and seekTo, so progress maps one to one onto positions.
                seekBar.setMax (audioService.getDuration());
                // A title already set by a broadcast is kept; the service's now-playing text only
                // fills an empty or no_track title.
                if ((trackTitleView == null)
                        || (statusText == null)
                        || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                String time;
                if (position != -1) {
                    seekBar.setProgress(position);
                    time = TimeFormat.format(position);
                } else {
                    seekBar.setProgress (0);
                    time = "0:00";
                }
                setCurrentTime(time);

                int total = audioService.getDuration();
                time = (total != -1) ? TimeFormat.format(total) : "0:00";
                setTotalTime (time);
                if (audioService.isPlaying())
                    seekBar.postDelayed (positionUpdater, 1000); //Not needed if not playing
            } else {
                seekBar.setProgress(0);
            }

            // A new listener is installed on each refresh. User drags move playback only while
            // this playlist plays, but the elapsed-time label follows the thumb either way.
            seekBar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        if (isPlayingThisPlaylist())
                            audioService.seekTo (progress);
                        setCurrentTime (TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) { }
            });

            updatePlayPauseButtons (audioService.isPlaying());
        } else {
            // Idle state: disabled bar, zero times, no_track title and no blinking, since a paused
            // blink would otherwise keep toggling the time label.
            seekBar.setEnabled  (false);
            seekBar.setProgress (0);
            updatePlayPauseButtons (false);
            setCurrentTime("0:00");
            setTotalTime  ("0:00");
            setTrackTitle (getString(R.string.no_track));
            stopBlinker();

            // playlistView is used without a null check, so this path relies on onCreate having
            // found R.id.recycler. Redrawing the rows clears any playing marker the adapter drew.
            RecyclerView.Adapter adap = playlistView.getAdapter();
            if (adap != null) adap.notifyDataSetChanged();
        }
    } //refreshPlayerUi


    /**
     * Stopping the blinker alone could leave the time label hidden mid-cycle, so it is forced
     * visible again.
     */
    private void stopBlinker() {
        if ((blinkController != null) && (currentTimeView != null)) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    } //stopBlinker



    /**
     * Full iconColor marks shuffle as on and the dimmed activeIconColor marks it as off;
     * SEQUENTIAL and any other mode share the off look.
     */
    private void updateShuffleIndicator (Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicatorImage = findViewById(R.id.indicator_shuffle);

        if (shuffleIndicatorImage != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicatorImage.setImageDrawable (getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // Only the tint changes here, so the shuffle icon keeps whichever drawable was
                    // set before.
                    shuffleIndicatorImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        } //if image != null
    } //updateShuffleIndicator


    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in full color and
     * ALL_TRACKS the plain repeat icon in full color, so both the icon shape and the tint carry
     * the mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicatorImage = findViewById(R.id.indicator_repeat);

        if (repeatIndicatorImage != null) {
            switch (mode) {
                case OFF:
                    repeatIndicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicatorImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicatorImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        } //if image != null
    } //updateRepeatIndicator



    /**
     * Applies a shuffle mode to the local list and to the service's list, updates the indicator,
     * stores the mode under PLAYLIST_MODE and shows a toast when a message is given. Menu callers
     * pass null and get no toast; the indicator button passes a message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // After onServiceConnected has adopted the service's instance, both references can point
        // at one object, and the shuffle above has already reordered it.
        Playlist plist = (audioService != null) ? audioService.getPlaylist() : null;

        if (plist != null) {
            plist.shuffleMode = mode;
            // The service's list is reshuffled only when it does not hold the same tracks as the
            // local list; when the local list is null it is always reshuffled for SHUFFLE.
            if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist != null) ? (!plist.sameTracks (playlist)) : true)) {
                plist.shuffle();
            }
        }

        updateShuffleIndicator (mode);

        // getShuffleMode reads this value first, so it decides the mode after a restart, over
        // whatever the playlist objects carry.
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString ("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast (toastMessage);
    } //setShuffleMode

    /**
     * Pushes the mode through the service's setter and onto the local list, updates the indicator
     * and stores the mode under REPEAT_MODE, which getRepeatMode reads first.
     */
    private void setRepeatMode (Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist     != null) playlist.repeatMode = mode;

        updateRepeatIndicator (mode);

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString ("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast (toastMessage);
    } //setRepeatMode

    /**
     * Maps the three RingtoneManager types to their labels for toast messages; any other type
     * throws IllegalArgumentException. setAsSound passes only those three constants.
     */
    private String getRingtoneTypeName (int type) {
        int resourceId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException ("Invalid type: " + type);
        }
        return getString (resourceId);
    }

    private void setTrackTitle (String title) {
        // statusText is updated before the view lookup, so saved state and later no_track
        // comparisons see the newest text even when the title view is missing.
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = findViewById (R.id.track_title);

        if (trackTitleView != null) trackTitleView.setText(title);
    }

    private void setTotalTime (String time) {
        if (totalTimeView == null)
            totalTimeView = findViewById (R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText (time);
    }

    private void setCurrentTime (String time) {
        if (currentTimeView == null)
            currentTimeView = findViewById (R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText (time);
    }

    /**
     * Attaches the playlist to the list view, restores the saved scroll row, then starts a
     * requested track when the service is bound. An autoPlayTrack plays only when the service is
     * stopped, or paused on a different list, and is cleared either way. Example: launched with
     * AutoPlayTrack 2 while the service is paused on this same list, nothing starts and
     * autoPlayTrack becomes -1. Without a service the request waits for onServiceConnected.
     */
    private void refreshAdapter() {
        if (playlistView == null) return;

        // The adapter is created once; later calls only swap the playlist inside it, keeping the
        // adapter instance.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter (this, this, this,
                playlist, R.layout.audio_list_row_audio455137));
        } else {
            PlaylistAdapter adap = (PlaylistAdapter)playlistView.getAdapter();
            if (adap != null) adap.setPlaylist(playlist);
        }

        // listIndex is written by savePlaylistState; with nothing stored the list scrolls to row
        // 0.
        SharedPreferences sp = getPreferences (MODE_PRIVATE);
        if (sp != null) {
            int i = sp.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(i);
        }

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isPlayingThisPlaylist = (audioService != null) && playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist))
                        playTrackAt (autoPlayTrack);
                    autoPlayTrack = -1;
                } else {
                    // With no autoplay request and no pending load the method returns here,
                    // leaving playlistLoadPending as it was.
                    if (playlistLoadPending) {
                        boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist))
                            playTrackAt(0);
                    } else return;
                }

                playlistLoadPending = false;
            }
        }
    } //refreshAdapter

    /**
     * Codes 1 to 3 serve both as the permission request codes passed to
     * ActivityCompat.requestPermissions and as the pendingRequestCode values; 50 is the
     * activity-result code for the write-settings page, matching the literal used in
     * requestWriteSettingsPermission.
     */
    private static final int
        REQUEST_SET_RINGTONE              = 1,
        REQUEST_SET_NOTIFICATION_SOUND    = 2,
        REQUEST_SET_ALARM                 = 3,
        REQUEST_WRITE_SETTINGS            = 50;

    /**
     * Returning from the write-settings page, resultCode is not consulted; canWriteSettings
     * decides. When granted and a request is pending, the flow moves on to the storage permission
     * step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                        requestSetAudioPermission (pendingRequestCode, pendingTrackIndex);
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            // The REQUEST_WRITE_SETTINGS case has no break, so it continues here and super also
            // receives that result.
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Builds share text as title, then the present parts of album, artist and year in parentheses,
     * then the uri, wrapped in the listening_to string. Example: title "A", artist "B", no album,
     * year "1999" gives "A (B, 1999)" plus a space and the uri when hasUri is true. With no title
     * the uri alone is used; a null item gives an empty inner text.
     */
    private String describeTrack (AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            if    (    (null != audioItem.title) && (audioItem.title.length() > 0)) {
                String album  = audioItem.album,
                       artist = audioItem.artist,
                       year   = audioItem.year;
                boolean hasAlbum  = (album  != null) && (album.length()  > 0),
                        hasArtist = (artist != null) && (artist.length() > 0),
                        hasYear   = (year   != null) && (year.length()   > 0);

                text = audioItem.title;

                // Each separator is added only between parts that exist, so a lone year yields
                // "(1999)" with no leading comma.
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) text += ", " + artist;
                        if (hasYear) text += ", " + year;
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) text += ", " + year;
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } //if album, artist or year

                if (audioItem.hasUri()) {
                    if (text.length() > 0) text += " ";
                    text += audioItem.uri;
                } //if stream
            } else if    (    (audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                text = audioItem.uri;
            }
        } //if item != null

        return getString (R.string.listening_to, text);
    }

    /**
     * Fills the track-info fields from the playlist item and, for streams, from Shoutcast
     * metadata. audioItem must not be null. Metadata is compared to AudioError.none() by
     * identity, so only that instance counts as no metadata.
     */
    private void fillTrackInfo (AudioItem audioItem, AudioError metadata) {
        String shoutcast;
        if ((metadata != null) && (metadata != AudioError.none())) {
            // The platform line separator is used so the dialog text breaks into lines the same
            // way on every device.
            String newline = System.getProperty ("line.separator");
            // The song title reported by the metadata is added below the item title after an empty
            // line; when it is empty only the item title is shown.
            trackInfoTitle = (metadata.getSongTitle().length() > 0)
                ? audioItem.title + newline + newline + metadata.getSongTitle()
                : audioItem.title;
            // A non-zero status selects the online string. The following lines each format one
            // count; for example currentListeners 5 and uniqueListeners 3 both go into
            // metadata_current_listeners, and each part ends with the line separator except
            // bitrate.
            shoutcast = getString (metadata.status != 0
                                    ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline) + newline
                + getString (R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + newline
                + getString (R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + newline
                + getString (R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + newline
                + getString (R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast   = shoutcast;
        // Artist, album and year are blanked for this path, so values from an earlier lookup do
        // not appear; onPrepareDialog hides empty sections.
        trackInfoArtist      = "";
        trackInfoAlbum       = "";
        trackInfoYear        = "";
        trackInfoDescription = audioItem.description;
    } //fillTrackInfo

    /**
     * Called when a live-stream lookup ends. The dialog calls are posted to the handler so they
     * run on the main thread even if the callback does not, and the progress dialog is removed
     * before the info dialog opens.
     */
    void showTrackInfo (final AudioItem audioItem, final AudioError metadata) {
        // Clearing these first means a later cancel of the progress dialog has no task to cancel,
        // and onSaveInstanceState no longer stores a pending lookup.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post (new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog instead of hiding it, so the next
                    // showDialog(3) builds a fresh one through onCreateDialog.
                    removeDialog (3);
                    fillTrackInfo (audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog (2);
                    isNewUrl (audioItem.uri);
                }
            });
        }
    } //showTrackInfo

    /**
     * Ends the lookup and blanks the previous track's info.
     */
    void clearTrackInfo() {
        infoTask = null;
        pendingItem = null;
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
    } //clearTrackInfo

    /**
     * onPrepareDialog(2) already copies the fields into the views on showDialog(2).
     */
    void updateTrackInfoViews() {
    } //updateTrackInfoViews

    /**
     * A new result opens scrolled to the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    } //resetTrackInfoScroll

    /**
     * Before Android M there is no user-granted write-settings permission, so the result stays
     * true there.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            hasPermission = Settings.System.canWrite (this);

        return hasPermission;
    }

    /**
     * Second step for setting a sound: checks the external storage write permission. When granted,
     * setAsSound runs at once and the pending request is cleared; otherwise the permission is
     * requested, after a rationale dialog if the system asks for one, and
     * onRequestPermissionsResult finishes the job.
     */
    private void requestSetAudioPermission (int requestCode, int trackIndex) {

        // pendingTrackIndex holds whatever the caller passed as trackIndex. onContextItemSelected
        // passes the track position, and setAsSound later reads it as the track.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission (this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            // The rationale is shown when the system says the user declined before; OK then issues
            // the same request the else branch makes directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick (DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio455137.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                // The request code chosen here comes back in onRequestPermissionsResult, where it
                // selects the ringtone, notification or alarm type.
                ActivityCompat.requestPermissions(Audio455137.this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // An unknown request code sets nothing, but the pending values are still cleared
            // below.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setAsSound (pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setAsSound (pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setAsSound (pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default: break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    } //requestSetAudioPermission

    /**
     * Each of the three codes calls setAsSound only when the first result is a grant; an empty
     * result array, which the platform delivers when the request is interrupted, counts as a
     * denial.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound (pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound (pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound (pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult (requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes passed on to super,
        // so a stale track index cannot be reused later.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Final step for setting a track as a sound: checks that external storage is mounted, that a
     * playlist exists, that the index is valid, that the track is not a live stream and, for
     * ringtones, that the device has telephony. It then starts SetRingtoneService with the item,
     * the playlist folder and the type; each failed check shows a toast instead.
     */
    private void setAsSound (int track, int type) {

        if (!"mounted".equals (Environment.getExternalStorageState())) {
            Toast.makeText(this, getString (R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName (type)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;

        // An invalid index leaves audioItem null, which ends in the could-not-get-selected-item
        // toast below rather than an exception.
        if (null != playlist) {
            if (playlist.isValidIndex(track)) audioItem = playlist.getItem (track);
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem != null) {
            if (audioItem.type.isLive()) {
                Toast.makeText(this, getString (R.string.unable_to_set_live_stream,
                    getRingtoneTypeName (type)), Toast.LENGTH_LONG).show();
            } else {
                // Checked inside setAsSound as well as in the menu builder, since the permission
                // flow can reach here without going through that menu check.
                if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // The three extras are all the service receives; its result comes back as a
                // RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
                Intent intent = new Intent (this, SetRingtoneService.class);
                intent.putExtra ("com.lornero.bubalububalububalu.SetRingtoneService.AUDIO_ITEM",   audioItem);
                intent.putExtra ("com.lornero.bubalububalububalu.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra ("com.lornero.bubalububalububalu.SetRingtoneService.RINGTONE_TYPE", type);
                startService (intent);
            }
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    } //setAsSound


    /**
     * Connection for AudioService. On connect it stores the service, refreshes the player UI,
     * restarts blinking when paused on this list, reconciles the two playlists and then starts any
     * pending autoplay. The indicators are redrawn from the stored modes at the end.
     */
    private final ServiceConnection playlistServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected (ComponentName className, IBinder service) {
            // The binder hands over the service through serviceRef; the activity keeps the result
            // in audioService until onDestroy clears it.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            refreshPlayerUi();
            if (audioService != null) {
                if (isPlayingThisPlaylist() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    if (blinkController != null) blinkController.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service holds no list or an empty one, this screen's list is handed
                // over, so later next, prev and play calls act on it.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs (servicePlaylist)) {
                        // Adopting the service's instance makes this screen and the service share
                        // one object, so cursor moves, shuffles and mode changes made here act on
                        // the playing list directly. A non-empty service list that is not the same
                        // list is left alone.
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adap = (PlaylistAdapter)playlistView.getAdapter();
                        if (adap != null) adap.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist (playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // autoPlayTrack takes priority over a pending playlist load, which plays from
                // track 0; both flags are cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrackAt (autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistLoadPending = false;
                } else if (playlistLoadPending) {
                    playTrackAt (0);
                    playlistLoadPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator (getRepeatMode());
        } //onServiceConnected

        // Only serviceBound is cleared; audioService keeps its reference and serviceBindRequested
        // keeps its value.
        @Override
        public void onServiceDisconnected (ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. switchTo is called before loadAndMerge, so the merge of
     * this screen's cache file acts on the cache that switchTo selected.
     */
    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected (ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            cacheService.switchTo ("audio_cache.dat");

            cacheService.loadAndMerge ("Audio455137_cache.dat");
        }

        @Override
        public void onServiceDisconnected (ComponentName className) {
            cacheBound = false;
            // cacheStateTask is dropped together with the connection.
            cacheStateTask = null;
        }
    }; //cacheServiceConnection

    //Starts expansion of the track list
    private void expandPlaylist() {
        // Asks the playlist manager to rebuild the list from the resource arrays and save it
        // afterwards. The template playlist is handed over through a static setter before the
        // service intent starts, so the manager finds it when the intent arrives. The manager
        // answers with PLAYLIST_EXPANDED or an ERROR status.
        Intent intent;

        intent = new Intent("com.lornero.bubalububalububalu.Audio455137.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio455137_PlaylistManager.class);

        // The template carries the current stored shuffle and repeat modes, so the rebuilt list
        // starts with the user's settings.
        Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander (this);
        exp.path = "Audio455137/playlist_881549_647135_455137";
        exp.source = Playlist.PlaylistSource.AUTOMATIC;
        exp.shuffleMode = getShuffleMode();
        exp.repeatMode = getRepeatMode();
        exp.id = getClass().getName();

        Audio455137_PlaylistManager.setCurrentPlaylist (exp.build());

        // Only resource ids travel in the intent; the manager reads the arrays itself.
        intent.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.FILES_RES_ID",   R.array.Audio455137_track_files);
        intent.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.TITLES_RES_ID",  R.array.Audio455137_track_titles);
        intent.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio455137_track_descriptions);
        intent.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.TRACK_TYPES_RES_ID",    R.array.Audio455137_track_types);
        intent.putExtra ("com.lornero.bubalububalububalu.PlaylistManager.extra.FILENAME",           Audio455137_PLAYLIST_FILENAME);
        // With this flag the manager saves after expanding, which is why the PLAYLIST_EXPANDED
        // branch of the receiver does not call savePlaylist.
        intent.putExtra ("com.lornero.bubalububalububalu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService (intent);

        // Shows the refresh progress state; hideRefreshMenu ends it on PLAYLIST_EXPANDED, an
        // expanding error or onStop.
        updateRefreshMenu();
    } //expandPlaylist


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString (R.string.Audio455137_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Derived from the activity type: "Audio" lower-cased gives "audio_event".
     */
    private String analyticsEventName() {
        return getActivityTypeForAnalytics().toLowerCase() + "_event";
    }


    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable (this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The current playlist is handed over through the static setter before the SAVE intent starts,
     * and the manager writes it to the JSON filename. The PLAYLIST_SAVED reply is received but
     * changes nothing here.
     */
    private void savePlaylist() {
        Intent intent;

        intent = new Intent("com.lornero.bubalububalububalu.Audio455137.PlaylistManager.action.SAVE",
            null, this, Audio455137_PlaylistManager.class);

        intent.putExtra ("com.lornero.bubalububalububalu.PlaylistManager.extra.FILENAME", Audio455137_PLAYLIST_FILENAME);
        Audio455137_PlaylistManager.setCurrentPlaylist (playlist);
        startService (intent);
    } //savePlaylist


    /**
     * Background pass that brings the cache service's records for every playlist track in line
     * with the files on disk and with the service's playback state. It returns whether any record
     * changed, and onPostExecute redraws the rows only then. The activity field must be set before
     * execute, because doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio455137 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            int nTracks;

            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean netAllowed = ConnectivityHelper.isWifiConnected();
                boolean enqueueAllowed = ConnectivityHelper.isOnline();

                // With a service bound the pass also syncs play states; without one only file
                // records are reconciled in the else branch.
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, currentTrack is computed against an
                    // empty item, and the play-state updates below are skipped through
                    // isPlayingThisPlaylist.
                    AudioItem currentlyPlayingItem = isPlayingThisPlaylist
                        ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    nTracks = activity.playlist.size();
                    // The loop stops early when the task is cancelled, as onStop does, and the
                    // changes made so far remain.
                    for (int i = 0; (i < nTracks) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem (i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean currentTrack = item.matches (currentlyPlayingItem);

                            if (activity.cacheService.isTracked(fromUri)) {
                                CacheItem ci = activity.cacheService.getCacheItem(fromUri);

                                // A marked record whose file cannot be confirmed is unmarked.
                                if (ci.marked) { //A downloaded file is recorded
                                    boolean isDownloaded =    netAllowed
                                                           && (activity.cacheService != null)
                                                           && (ci.path != null)
                                                           && (ci.path.length() > 0)
                                                           && (new File(activity.cacheService.getCachePath (ci.path))).exists();

                                    if (!isDownloaded) {
                                        activity.cacheService.setMarked(fromUri, false);
                                        changed                                     = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isDownloaded      = netAllowed
                                                                && (activity.cacheService != null)
                                                                && (ci.path != null)
                                                                && (ci.path.length() > 0)
                                                                && (new File(activity.cacheService.getCachePath (ci.path))).exists();

                                    if (isDownloaded)
                                        activity.cacheService.setMarked(fromUri, true);
                                    else
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);

                                    changed                                     = true;
                                }

                                // Queued tracks start downloading only while online, and only when
                                // the track is downloadable and not live.
                                CacheItem.CacheState cs = ci.state;
                                if (enqueueAllowed && (cs == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLive())
                                        activity.cacheService.startDownload (item.uri);
                                } else if (    (cs == CacheItem.CacheState.PLAYING)
                                            || (cs == CacheItem.CacheState.STREAMING)) {
                                    if (!isPlayingThisPlaylist || !currentTrack) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            } //if cache contains item

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged when stopped.
                            if (isPlayingThisPlaylist && currentTrack) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    else
                                        newState = CacheItem.CacheState.PLAYING;
                                    activity.cacheService.setStatus(fromUri, newState); changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    newState =                               CacheItem.CacheState.PAUSED;
                                    activity.cacheService.setStatus(fromUri, newState); changed = true;
                                }
                            } //if currently playing or last played
                        } //if item != null
                    } //for
                } else { //audioService == null
                    // The same file reconciliation as above, without touching play states, since
                    // no service state is available.
                    nTracks = activity.playlist.size();
                    for (int i = 0; (i < nTracks) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem (i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.cacheService.isTracked(fromUri)) {
                                CacheItem ci = activity.cacheService.getCacheItem(fromUri);

                                if (ci.marked) { //A downloaded file is recorded
                                    boolean isDownloaded = netAllowed
                                                           && (activity.cacheService != null)
                                                           && (ci.path != null)
                                                           && (ci.path.length() > 0)
                                                           && (new File(activity.cacheService.getCachePath (ci.path))).exists();

                                    if (!isDownloaded) {
                                        activity.cacheService.setMarked(fromUri, false);
                                        changed                                     = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isDownloaded = netAllowed
                                                           && (activity.cacheService != null)
                                                           && (ci.path != null)
                                                           && (ci.path.length() > 0)
                                                           && (new File(activity.cacheService.getCachePath (ci.path))).exists();

                                    if (isDownloaded)
                                        activity.cacheService.setMarked(fromUri, true);
                                    else
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);

                                    changed                                     = true;
                                }
                            } //if cache contains item
                        } //if item != null
                    } //for
                }
            } //if playlist != null

            // The raw AsyncTask result type is Object, so the flag is boxed here and unboxed in
            // onPostExecute.
            return new Boolean (changed);
        } //doInBackground

        @Override
        protected void onPostExecute(Object arg) {
            // onPostExecute runs on the main thread, so redrawing the adapter here is allowed.
            Boolean changed = (Boolean)arg;
            if (!isCancelled()) {
                if (changed && (activity.playlistView != null)) {
                    RecyclerView.Adapter adap = activity.playlistView.getAdapter();
                    if (adap != null) adap.notifyDataSetChanged();
                }
            }
        } //onPostExecute

        @Override
        protected void onCancelled() {
            //Nothing to do
        } //onCancelled
    } //CacheSyncTask class definition

    /**
     * maxAgeMillisecs goes to the manager with the LOAD request. Callers pass 0 or one day. The
     * answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist (long maxAgeMillisecs) {
        Intent intent;

        intent = new Intent("com.lornero.bubalububalububalu.Audio455137.PlaylistManager.action.LOAD",
            null, this, Audio455137_PlaylistManager.class);

        intent.putExtra ("com.lornero.bubalububalububalu.PlaylistManager.extra.FILENAME", Audio455137_PLAYLIST_FILENAME);
        // The manager compares the saved file's age against this; 0 is passed when track info is
        // shown or pending, one day otherwise.
        intent.putExtra ("com.lornero.bubalububalububalu.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService (intent);
    } //loadPlaylist


    /**
     * The stored preference wins. When nothing is stored the default name SEQUENTIAL is parsed, so
     * the fallback chain below runs only when getPrefs returns null. valueOf throws
     * IllegalArgumentException if the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            mode = Playlist.ShuffleMode.valueOf(sp.getString ("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // Fallback order: the local playlist, then the service, then SEQUENTIAL.
        if (mode == null) {
            if      (playlist     != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    } //getShuffleMode

    /**
     * Same rules as getShuffleMode: REPEAT_MODE from preferences, default OFF, and the playlist or
     * service only when no preferences are available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            mode = Playlist.RepeatMode.valueOf(sp.getString ("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if      (playlist != null)     mode = playlist.repeatMode;
            else if (audioService != null) mode = audioService.getRepeatMode();
            else mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    } //getRepeatMode

    /**
     * A named preferences file holding the shuffle and repeat modes, separate from the
     * activity-private preferences used by savePlaylistState and refreshAdapter.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences ("com.lornero.bubalububalububalu.AudioActivity", Context.MODE_PRIVATE);
    }


    /**
     * Gate for all player UI updates. It is false without a bound service or a playlist; otherwise
     * it follows isSameAs against the service's list.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null)
                          && (playlist != null)
                          && playlist.isSameAs(audioService.getPlaylist());
    }


    /**
     * Each tick flips currentTimeView. Blinking starts while paused and is ended by
     * stopBlinker.
     */
    private final BlinkController blinkController = new BlinkController (new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * One Toast is reused, so a quick series of messages replaces the shown text instead of
     * queueing several toasts. Empty or null messages are ignored.
     */
    private void showToast (String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText (msg);
                toast.show();
            }
        }
    } //showToast


    /**
     * Moves the playlist cursor, hands the list to the service and sends it a play intent with the
     * track index. When no adapter item or no service exists, only the cursor moves. When the
     * service is not yet connected, the same intent is used to bind it, so onServiceConnected
     * refreshes the UI; otherwise the UI is refreshed at once.
     */
    private void playTrackAt (int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

    	// Get the track item from the adapter
        PlaylistAdapter adap     = (PlaylistAdapter)playlistView.getAdapter();
    	// The item is taken from the adapter, which holds the same playlist, so a position outside
    	// it yields null and nothing is played.
    	AudioItem       audioItem = (adap != null) ? adap.getItem (position) : null;

    	if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            // The service supplies its own play action and class, so the intent targets whichever
            // service implementation is bound.
            Intent i = new Intent (audioService.getPlayAction(), null, Audio455137.this, audioService.getClass());
            i.putExtra ("com.lornero.bubalububalububalu.extra.TRACK_INDEX", position);
            startService (i);

            // Dropping the cached title view makes the next setTrackTitle look the view up again.
            trackTitleView                               = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService (i, playlistServiceConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
    	    }
    	}
    } //playTrackAt

    /**
     * Inflates the music controls, wires the buttons and list, restores saved dialog and refresh
     * state, and then obtains the playlist: through the manager when the list is expandable, or
     * built directly from resource arrays. A load already running in the manager is not repeated;
     * its broadcast is awaited instead.
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance (this);

        setToolbarTitle (R.string.Audio455137_activity_title);

        // The controls stub must be inflated before the button lookups below, or they would all
        // return null.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource (R.layout.music_controls);
            // NO_ID keeps the id from the inflated layout, so the view can still be found as
            // R.id.music_controls in onToolbarSwatchReady.
            stub.setInflatedId     (ViewStub.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener (this);

        button = findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener (this);

        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener (this);

        button = findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener (this);

        // The recycler is used without a null check here and in several later methods, so the
        // layout must contain it.
        playlistView = findViewById(R.id.recycler);
        playlistView.setHasFixedSize (true);
        layoutManager = new LinearLayoutManager (this);
        playlistView.setLayoutManager (layoutManager); //setAdapter called in refreshAdapter

        boolean restoring = (savedInstanceState != null);

        if (appNameId == -1)
            appNameId = AppInfo.getDefaultId(this);

        boolean    gettingTrackInfo = false;

        // Everything the track-info dialog needs is read back first, so the managed dialog can be
        // rebuilt with the same content after recreation.
        if (restoring) {
            showingTrackInfo                        = savedInstanceState.getBoolean ("ShowingTrackInfo");
            lastBadHtml                             = savedInstanceState.getString  ("LastBad7Html");

            pendingItem                             = savedInstanceState.getParcelable ("GettingTrackInfo");
            // A track-info fetch that was running is redone after recreation. gettingTrackInfo also
            // forces a fresh playlist load below.
            if (pendingItem != null)
                gettingTrackInfo = true;

            trackInfoTitle                          = savedInstanceState.getString ("TrackInfoTitle");
            trackInfoAlbum                          = savedInstanceState.getString ("TrackInfoAlbum");
            trackInfoArtist                         = savedInstanceState.getString ("TrackInfoArtist");
            trackInfoYear                           = savedInstanceState.getString ("TrackInfoYear");
            trackInfoShoutcast                      = savedInstanceState.getString ("TrackInfoShoutcast");
            trackInfoDescription                    = savedInstanceState.getString ("TrackInfoDescription");
            trackInfoScrollY                        = savedInstanceState.getInt    ("TrackInfoScrollY", 0);
            statusText                              = savedInstanceState.getString ("StatusText");

            if (statusText != null)
                setTrackTitle (statusText);

            // refreshPending is restored so onCreateOptionsMenu can show the progress state again
            // if it was active.
            refreshPending                          = savedInstanceState.getBoolean ("StartProgressWhenActionReady");

            needRefresh                             = savedInstanceState.getBoolean ("NeedRefreshAction");
            playlistExpandable                      = savedInstanceState.getBoolean ("PlaylistIsExpandable");
        }

        Intent i = getIntent();

        // AutoPlayTrack is read only on a fresh start, so a rotation does not restart the track.
        if (i != null && savedInstanceState == null) {
            autoPlayTrack = i.getIntExtra ("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        playlistLoadPending = false;

        // When the manager is loading, its broadcast will deliver the list; on a fresh start
        // expandability is still computed, while a restore keeps the saved flags.
        if (!Audio455137_PlaylistManager.isLoading (this)) {
            playlistExpandable = Playlist.isExpandable (this, R.array.Audio455137_track_types,
                                                                               R.array.Audio455137_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Load the saved playlist, forcing a reload when track info is shown or pending
                long maxAgeMillisecs = gettingTrackInfo || showingTrackInfo
                    ? 0 : DateUtils.DAY_IN_MILLIS;

                loadPlaylist (maxAgeMillisecs);
            } else {
                // A list that is not expandable is built synchronously from the resource arrays
                // and shown at once; autoplay then waits for onServiceConnected if the service is
                // not bound yet.
                Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander (this);
                exp.path = "Audio455137/playlist_881549_647135_455137";
                Playlist.PlaylistExpander loaded = exp.withResources (this, R.array.Audio455137_track_files, R.array.Audio455137_track_titles,
                    R.array.Audio455137_track_descriptions, R.array.Audio455137_track_types);
                loaded.source      = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode  = getRepeatMode();
                loaded.id  = getClass().getName();
                // The class name as id matches the id given in expandPlaylist, so both ways of
                // building produce lists with the same id.
                playlist = loaded.build();

                refreshAdapter();
            }
        } else {
            if (!restoring) {
                playlistExpandable = Playlist.isExpandable (this, R.array.Audio455137_track_types,
                                                                                R.array.Audio455137_track_files);
                needRefresh = playlistExpandable;
            }

            // The manager is still expanding, so the refresh progress state is requested and shown
            // once the menu exists.
            if (Audio455137_PlaylistManager.isExpanding (this))
                updateRefreshMenu();
        }

        // Hardware volume keys then control the music stream while this screen is in front.
        setVolumeControlStream (AudioManager.STREAM_MUSIC);

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd (this, layout);

        // The display rotation is recorded once per creation.
        WindowManager wm = (WindowManager)getSystemService (Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
        // -1 asks applyThemeColors to take the icon color from the toolbar theme;
        // onToolbarSwatchReady may apply other colors later.
        applyThemeColors (-1);
    } //onCreate

    /**
     * Shared by load, save, expand and the download-and-play intent, so all of them refer to the
     * same saved playlist file.
     */
    private static final String Audio455137_PLAYLIST_FILENAME = "Audio455137_playlist.json";


    /**
     * Stores the pending lookup item, the failed stream uri, the dialog contents and flags, the
     * refresh flags and the status text; onCreate reads the same keys back.
     */
    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState (outState);

        // pendingItem is only stored when non-null, so onCreate's getParcelable returns null and
        // no lookup is redone when nothing was pending.
        if      (pendingItem         != null)    outState.putParcelable ("GettingTrackInfo", pendingItem);
        outState.putString ("LastBad7Html",      lastBadHtml);

        outState.putBoolean ("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is taken from the live dialog view only while the dialog is showing;
        // otherwise the key is left out and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt ("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString ("TrackInfoTitle", trackInfoTitle);
        outState.putString ("TrackInfoAlbum", trackInfoAlbum);
        outState.putString ("TrackInfoArtist", trackInfoArtist);
        outState.putString ("TrackInfoYear", trackInfoYear);
        outState.putString ("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString ("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean ("StartProgressWhenActionReady", refreshPending);

        outState.putBoolean ("NeedRefreshAction", needRefresh);
        outState.putBoolean ("PlaylistIsExpandable", playlistExpandable);

        outState.putString ("StatusText", statusText);
    } //onSaveInstanceState

    /**
     * All saved values are already read in onCreate, so only the superclass restore runs here.
     */
    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState (savedInstanceState);
    } //onRestoreInstanceState

    /**
     * False for null, and for a url equal to lastBadHtml, the uri recorded when a Shoutcast
     * lookup returns no metadata.
     */
    private boolean isNewUrl (String url) {
        return (url != null)
                && !url.equals (lastBadHtml);
    } //isNewUrl


    /**
     * Managed dialogs: id 2 is the track-info dialog, built once with its view kept in
     * trackInfoView and refilled by onPrepareDialog on each show; id 3 is the indeterminate
     * progress dialog shown while a lookup runs.
     */
    @Override
    protected Dialog onCreateDialog (int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from (this).inflate (R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick (DialogInterface dialog, int which) {
                            // Clearing the flag on OK or cancel keeps onSaveInstanceState from
                            // reopening the dialog after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel (DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog (this);
                progressDialog.setMessage (getString (R.string.getting_track_info));
                progressDialog.setIndeterminate (true);
                progressDialog.setOnCancelListener (new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running lookup and removes the
                        // dialog, so the next request builds it again; with no task running
                        // nothing happens.
                        if (infoTask != null) {
                            infoTask.cancel (true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog (3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog (id);
        }
    } //onCreateDialog


    /**
     * For id 2, copies the stored fields into the dialog and hides each empty section. For id 3,
     * starts the lookup for pendingItem: live streams go to RemoteInfoTask unless their uri failed
     * before, assets to AssetInfoTask and anything else to StreamInfoTask. Each task ends by
     * showing dialog 2, so every showDialog(3) starts one lookup.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog (id, dialog);

        if (id == 2) {
            // trackInfoView exists only after onCreateDialog(2) has run, which showDialog(2)
            // guarantees before this call.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = trackInfoView.findViewById (R.id.title_text);
                // An empty title falls back to the track_has_no_title string rather than leaving
                // the heading blank.
                if (titleText != null)
                    titleText.setText (((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        ? trackInfoTitle
                        : getString (R.string.track_has_no_title));

                View     heading = trackInfoView.findViewById (R.id.artist_heading);
                View     line    = trackInfoView.findViewById (R.id.artist_line);
                TextView text    = trackInfoView.findViewById (R.id.artist_text);
                // Each section is three views, heading, rule and text, shown or hidden together so
                // no empty heading remains.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) heading.setVisibility (View.VISIBLE);
                    if (line    != null) line.setVisibility    (View.VISIBLE);
                    if (text    != null) {
                        text.setText       (trackInfoArtist);
                        text.setVisibility (View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility (View.GONE);
                    if (line    != null) line.setVisibility    (View.GONE);
                    if (text    != null) text.setVisibility    (View.GONE);
                }

                heading = trackInfoView.findViewById (R.id.album_heading);
                line    = trackInfoView.findViewById (R.id.album_line);
                text    = trackInfoView.findViewById (R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) heading.setVisibility (View.VISIBLE);
                    if (line    != null) line.setVisibility    (View.VISIBLE);
                    if (text    != null) {
                        text.setText       (trackInfoAlbum);
                        text.setVisibility (View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility (View.GONE);
                    if (line    != null) line.setVisibility    (View.GONE);
                    if (text    != null) text.setVisibility    (View.GONE);
                }

                heading = trackInfoView.findViewById (R.id.year_heading);
                line    = trackInfoView.findViewById (R.id.year_line);
                text    = trackInfoView.findViewById (R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) heading.setVisibility (View.VISIBLE);
                    if (line    != null) line.setVisibility    (View.VISIBLE);
                    if (text    != null) {
                        text.setText       (trackInfoYear);
                        text.setVisibility (View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility (View.GONE);
                    if (line    != null) line.setVisibility    (View.GONE);
                    if (text    != null) text.setVisibility    (View.GONE);
                }

                heading = trackInfoView.findViewById (R.id.shoutcast_heading);
                line    = trackInfoView.findViewById (R.id.shoutcast_line);
                text    = trackInfoView.findViewById (R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) heading.setVisibility (View.VISIBLE);
                    if (line    != null) line.setVisibility    (View.VISIBLE);
                    if (text    != null) {
                        text.setText       (trackInfoShoutcast);
                        text.setVisibility (View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility (View.GONE);
                    if (line    != null) line.setVisibility    (View.GONE);
                    if (text    != null) text.setVisibility    (View.GONE);
                }

                heading = trackInfoView.findViewById (R.id.description_heading);
                line    = trackInfoView.findViewById (R.id.description_line);
                text    = trackInfoView.findViewById (R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) heading.setVisibility (View.VISIBLE);
                    if (line    != null) line.setVisibility    (View.VISIBLE);
                    if (text    != null) {
                        text.setText       (trackInfoDescription);
                        text.setVisibility (View.VISIBLE);

                        // Restore the scroll position once the dialog is laid out
                        final ScrollView scrollView = trackInfoView.findViewById (R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post (new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo (0, trackInfoScrollY);
                                }
                            });
                        }
                        // The scroll position is restored only here, when a description is shown,
                        // and the method returns after scheduling it.
                        return;
                    }
                } else {
                    if (heading != null) heading.setVisibility (View.GONE);
                    if (line    != null) line.setVisibility    (View.GONE);
                    if (text    != null) text.setVisibility    (View.GONE);
                }
            }
        } else if (id == 3) {
            // Copied into a final local so the callbacks below keep this item even after
            // pendingItem changes.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLive()) {
                    // A uri recorded in lastBadHtml is not looked up again; the dialog opens right
                    // away without metadata.
                    if (isNewUrl (item.uri)) {
                        pendingItem = item;
                        RemoteInfoTask task = new RemoteInfoTask (new RemoteInfoTask.TrackSelectionListener() {
                            // Records the failing uri, so isNewUrl skips the next lookup
                            // for it.
                            @Override
                            public void onResponse (String uri, int code) {
                                lastBadHtml = uri;
                            }
                            public void onResult (AudioError metadata) {
                                showTrackInfo (item, metadata);
                            }
                        });
                        infoTask = task;
                        task.execute (new String[] {item.uri});
                        return;
                    }
                    // AudioError.none() is the value fillTrackInfo treats as no metadata, so only
                    // the item's own title and description appear.
                    showTrackInfo (item, AudioError.none());
                    return;
                }

                pendingItem = item;
                TrackInfoCallbackListener listener = new TrackInfoCallbackListener() {
                    @Override
                    public void onTrackInfo (TrackInfo info) {
                        // A null info gives a null title, which falls back to the item's title
                        // below, and empty artist, album and year.
                        String title  = (info != null) ? info.title  : null;
                        String artist = (info != null) ? info.artist : "";
                        String album  = (info != null) ? info.album  : "";
                        String year   = (info != null) ? info.year   : "";
                        infoTask = null;
                        pendingItem = null;
                        trackInfoTitle       = ((title != null) && (title.length() > 0)) ? title : item.title;
                        trackInfoArtist      = artist;
                        trackInfoAlbum       = album;
                        trackInfoYear        = year;
                        trackInfoShoutcast   = "";
                        trackInfoDescription = item.description;
                        // The dialog switch is posted so it runs on the handler's main thread,
                        // mirroring showTrackInfo.
                        if (handler != null) {
                            handler.post (new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog (3);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog (2);
                                }
                            });
                        }
                    }
                };

                // Assets are read through a file descriptor opened from the app's assets, relative
                // to the playlist folder when one is set.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask (listener);
                    infoTask = task;
                    try {
                        String uri    = item.uri;
                        String folder = playlist.folder;
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                        // empty folder leaves the uri unchanged.
                        String path   = ((folder != null) && !"".equals (folder)) ? folder + "/" + uri : uri;
                        task.execute (new AssetFileDescriptor[] {getAssets().openFd (path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post (new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog (3);
                                    fillTrackInfo (item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog (2);
                                }
                            });
                        }
                        return;
                    }
                }

                // Any item that is not an asset has its tags read through StreamInfoTask with the
                // item's uri.
                StreamInfoTask task = new StreamInfoTask (listener);
                infoTask = task;
                task.execute (new String[] {item.uri});
                return;
            }

            // Without a pending item, the progress dialog is removed straight away, with a toast.
            if (handler != null) {
                handler.post (new Audio455137$19 (this));
            }
        }
    } //onPrepareDialog


    /**
     * Inflates the options menu, pins the share item to the toolbar or removes it, and keeps the
     * refresh item only when the list can be refreshed. A progress request that arrived before the
     * menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate (R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem (R.id.share);
            if (item != null) {
                item.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon (R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem (R.id.share);
        }

        // refreshMenuItem is set only in this branch, so updateRefreshMenu and hideRefreshMenu do
        // nothing visible when the item was removed.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending)
                updateRefreshMenu();
        } else {
            refreshMenuItem = null;
            menu.removeItem (R.id.refresh);
        }

        return super.onCreateOptionsMenu (inflater, menu, false);
    } //onCreateOptionsMenu


    /**
     * Checks the radio entries in the shuffle and repeat submenus from the stored modes each time
     * the menu opens, so they reflect changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        MenuItem mi = menu.findItem (R.id.shuffle_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                int res = (mode == Playlist.ShuffleMode.SEQUENTIAL)
                              ? R.id.shuffle_mode_off
                              : R.id.shuffle_mode_on;
                mi = sm.findItem (res);
                if (mi != null) mi.setChecked(true);
            }
        }

        mi = menu.findItem (R.id.repeat_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF keeps this default; the switch only changes it for ONE_TRACK and ALL_TRACKS.
                int res = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        res = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        res = R.id.repeat_mode_all;
                        break;
                }
                mi = sm.findItem (res);
                if (mi != null) mi.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu (menu);
    } //onPrepareOptionsMenu

    /**
     * The content ad is loaded again into the same layout when the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd (this, layout);
    }

    /**
     * Handles the options menu. Shuffle entries change the mode and then fall through to super, as
     * does any repeat entry chosen without a playlist. Refresh saves the scroll state and then
     * expands the list. Share composes text from the service's current track, or from the
     * playlist's current item, or from the app name.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean consumed = true;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                // consumed stays false, so super.onOptionsItemSelected also receives the shuffle
                // entries.
                setShuffleMode (Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.repeat_mode_all:
                // Repeat changes need a playlist; without one the entry goes to super instead.
                if (playlist != null)
                    setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, null);
                else consumed = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode (Playlist.RepeatMode.ONE_TRACK, null);
                else consumed = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode (Playlist.RepeatMode.OFF, null);
                else consumed = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(),null,this,audioService.getClass()));
                break;
            // The scroll state is saved first, so refreshAdapter can restore the row after the
            // expanded list arrives.
            case R.id.refresh:
                savePlaylistState();
            	expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String text = "";
                boolean servicePrepared = (audioService != null) && audioService.isPrepared();

                // With a prepared service the text is the now-playing text plus the current item's
                // uri; a missing or no_track text leaves only the uri.
                if (servicePrepared) {
                    String nowPlaying = audioService.getNowPlayingText();
                    boolean haveStatus = (nowPlaying != null) && (nowPlaying.length() > 0)
                                         && !nowPlaying.equals(getString (R.string.no_track));
                    if (haveStatus)
                        text = getString (R.string.listening_to, nowPlaying);

                    if (audioService != null) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            if (audioItem.hasUri()) {
                                if (text.length() > 0) text += " ";
                                text += audioItem.uri;
                            }
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Without a prepared service the playlist's current item is described through
                    // describeTrack.
                    text = describeTrack(playlist.getCurrentItem());
                }

                // When nothing else produced text, the share says the user is listening to this
                // app.
                if (text.length() == 0)
                    text = getString (R.string.listening_to, AppInfo.getAppName (this, appNameId));

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            default:
                consumed = false;
                break;
        }

        return consumed? true  : super.onOptionsItemSelected (item);
    } //onOptionsItemSelected


    /**
     * A swatchColor of -1 takes the icon color from the toolbar theme, and any other value is
     * used directly. activeIconColor is a dimmed iconColor used by the shuffle and repeat
     * indicators.
     */
    private void applyThemeColors (int swatchColor) {
        // themeId 0 means the toolbar_theme attribute did not resolve, so iconColor keeps its
        // earlier value.
        if (swatchColor == -1) {
            int themeId = ThemeUtils.getThemeResId (this, R.attr.toolbar_theme);
            if (themeId != 0)
                iconColor = ThemeUtils.getPrimaryColor (ThemeUtils.getThemedContext (this, themeId));
        } else {
            iconColor = swatchColor;
        }
        // activeIconColor starts equal to iconColor and is replaced by the theme's secondary color
        // only when the theme resolves.
        activeIconColor = iconColor;
        int themeId = ThemeUtils.getThemeResId (this, R.attr.toolbar_theme);
        if (themeId != 0)
            activeIconColor = ThemeUtils.getSecondaryColor (ThemeUtils.getThemedContext (this, themeId), iconColor);

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(iconColor);

        textView = findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(iconColor);

        imageView = findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter (activeIconColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter (activeIconColor, PorterDuff.Mode.SRC_IN);

        textView = findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(iconColor);
    } //applyThemeColors


    /**
     * The item id carries the track position and the group id the action. For sound actions, a
     * missing write-settings permission leads through requestWriteSettingsPermission first;
     * otherwise requestSetAudioPermission is called directly. Entries with id -1, and groups not
     * listed, are handled by super.
     */
    @Override
    public boolean onContextItemSelected (MenuItem item) {
        boolean   consumed = true;
        final int NO_POSITION = -1;
        int position = item.getItemId();

        if (position != NO_POSITION) {
            int groupId = item.getGroupId();

            // Groups 1 to 4 and 6 match the entries built in onItemContextMenu.
            switch (groupId) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSetAudioPermission(REQUEST_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSetAudioPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSetAudioPermission(REQUEST_SET_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM, position);
                        }
                    }
                    break;
                case 4:
                    // Shares one track's description rather than the current track's.
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = describeTrack (audioItem);
                                if (text.length() == 0)
                                    text = getString (R.string.listening_to, AppInfo.getAppName (this, appNameId));
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                // The track info lookup starts from showDialog(3): onPrepareDialog reads
                // pendingItem and picks the lookup task.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            pendingItem = audioItem;
                            showDialog (3);
                        }
                    }
                    break;
                // Builds a play intent for the service and a pending playlist-load intent for the
                // manager, then asks the cache service to download the track and use the play
                // intent when done. Without a bound cache service the request goes out as a
                // DOWNLOAD intent instead.
                case 11: //Download this track and play.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (    (audioItem != null) && audioItem.isDownloadable()
                             && !audioItem.type.isLive()) {
                            // Each PendingIntent gets its own request code from UniqueIds, because
                            // PendingIntents that differ only in extras would otherwise be treated
                            // as the same one.
                            int requestCode = UniqueIds.next();
                            Playlist nowPlaying = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent ("com.lornero.bubalububalububalu.audio.action.PLAY", null,
                                Audio455137.this, AudioService.class);
                            playIntent.putExtra ("com.lornero.bubalububalububalu.extra.TRACK_INDEX", position);
                            playIntent.putExtra ("com.lornero.bubalububalububalu.extra.PLAYER_TYPE",  0);

                            if (nowPlaying != null)
                                playIntent.putExtra ("com.lornero.bubalububalububalu.extra.PLAYLIST_ID", nowPlaying.id);
                            playIntent.putExtra ("com.lornero.bubalububalububalu.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio455137_PlaylistManager.getPrefix());

                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra ("com.lornero.bubalububalububalu.extra.TITLE",         title);
                            }

                            // The load intent lets the download's autoplay reload this screen's
                            // saved list by filename.
                            Intent playlistIntent
                                = Audio455137_PlaylistManager.createLoadIntent(this,
                                      Audio455137_PLAYLIST_FILENAME);
                            playIntent.putExtra ("com.lornero.bubalububalububalu.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService (this, UniqueIds.next(),
                                    playlistIntent, 0));

                            PendingIntent pendingIntent
                                = PendingIntent.getService (this, requestCode, playIntent, 0);

                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download (audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent msgIntent = new Intent ("com.lornero.bubalububalububalu.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    msgIntent.putExtra ("com.lornero.bubalububalububalu.extra.FROM_URI",           audioItem.uri);
                                    msgIntent.putExtra ("com.lornero.bubalububalububalu.extra.AUTOPLAY",           true);
                                    msgIntent.putExtra ("com.lornero.bubalububalububalu.extra.AUTOPLAY_INTENT",    pendingIntent);
                                    startService(msgIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Downloads without autoplay, either directly through the bound cache service or
                // through a DOWNLOAD intent with AUTOPLAY false.
                case 12: //Download this track for later playing.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (    (audioItem != null) && audioItem.isDownloadable()
                             && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.startDownload (audioItem.uri);
                            } else {
                                Intent msgIntent = new Intent("com.lornero.bubalububalububalu.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                msgIntent.putExtra ("com.lornero.bubalububalububalu.extra.FROM_URI",           audioItem.uri);
                                msgIntent.putExtra ("com.lornero.bubalububalububalu.extra.AUTOPLAY",           false);
                                startService(msgIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one this entry does nothing.
                case 13: //Cancel download of this track.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                            cacheService.cancelDownload (audioItem.uri);
                    }
                    break;
                // Both entries start the chosen track, exactly as a row click does.
                case 14:
                case 15:
                    playTrackAt (position);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the chosen row is the current track of the list the
                // service is playing.
                case 16: //Pause
                    if ((audioService != null) && (playlist != null)) {
                        boolean     paused = false,
                                    isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist()),
                                    isCurrentTrack       = isPlayingThisPlaylist
                                                          && playlist.isCurrent (position);
                        if (isCurrentTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);

                            Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService (i);
                            paused = true;
                        }
                        if (paused) consumed = true;
                    }
                    break;
                case 17: //Stop
                    if ((audioService != null) && (playlist != null)) {
                        boolean     stopped = false,
                                    isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist()),
                                    isCurrentTrack       = isPlayingThisPlaylist
                                                          && playlist.isCurrent (position);
                        if (isCurrentTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);

                            Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService (i);
                            stopped = true;
                        }
                        if (stopped) consumed = true;
                    }
                    break;
                // Resets the saved position of a track to 0; when it is the current track of the
                // playing list, the service also seeks to 0. The rows are redrawn so progress
                // markers update.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean     positionReset         = false,
                                    isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist()),
                                    isCurrentTrack        = isPlayingThisPlaylist
                                                            && playlist.isCurrent (position);
                        if (isCurrentTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo (0);

                            if (cacheService != null)
                                cacheService.setProgress (playlist.getItemUri (position), 0);

                            positionReset = true;
                        } else if (cacheService != null) {
                            // For a track that is not playing only the cache's stored progress is
                            // reset.
                            cacheService.setProgress (playlist.getItemUri (position), 0);
                            positionReset = true;
                        }

                        if (positionReset) {
                            RecyclerView.Adapter adap = playlistView.getAdapter();
                            if (adap != null) {
                                adap.notifyDataSetChanged();
                                consumed = true;
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the bound cache service, or through a DELETE
                // intent when none is bound.
                case 19: //Delete cached file.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached (audioItem.uri);
                            } else {
                                Intent msgIntent = new Intent("com.lornero.bubalububalububalu.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                msgIntent.putExtra ("com.lornero.bubalububalububalu.extra.FROM_URI", audioItem.uri);
                                startService(msgIntent);
                            }
                        }
                    }
                    break;
                default:
                    consumed = super.onContextItemSelected (item);
                    break;
            } //switch menu item group id
        } else {
            // An id of -1 means no track position, so the item is left to super.
            consumed = super.onContextItemSelected (item);
        }

        return consumed;
    } //onContextItemSelected

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause and stop go to the service; prev and next go to the
     * service only when it plays this list, and otherwise just move the local cursor and redraw.
     * Shuffle toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
     */
    @Override
    public void onClick (View view) {
        if (null != view) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes at the playlist's current index, or at 0 when there is no
                    // playlist.
                    i.putExtra ("com.lornero.bubalububalububalu.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    i.putExtra ("com.lornero.bubalububalububalu.extra.PLAYER_TYPE", 0);
                    startService(i);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null)
                    startService (new Intent (audioService.getPauseAction(), null, this, audioService.getClass()));
            } else if (id == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(),null,this,audioService.getClass()));
            } else if (id == R.id.prev) {
                // Without this list playing, prev and next move only the local cursor, so the next
                // play starts from the new row.
                if (isPlayingThisPlaylist())
                    startService(new Intent (audioService.getPrevAction(), null, this, audioService.getClass()));
                else {
                    if (null != playlist) {
                        playlist.previous();
                        RecyclerView.Adapter adap = playlistView.getAdapter();
                        if (adap != null) adap.notifyDataSetChanged();
                    } else {
                        Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist())
                    startService (new Intent (audioService.getNextAction(), null, this, audioService.getClass()));
                else {
                    if (null != playlist) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adap = playlistView.getAdapter();
                        if (adap != null) adap.notifyDataSetChanged();
                    } else {
                        Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toast tells the user the new state, since the icon change alone may be
                // subtle.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode (Playlist.ShuffleMode.SHUFFLE, getString (R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL, getString (R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode (Playlist.RepeatMode.ONE_TRACK,
                               getString (R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode (Playlist.RepeatMode.ALL_TRACKS,
                               getString (R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    } //onClick

    /**
     * The scroll row and player state are saved on every pause, so refreshAdapter can restore them
     * on return.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * A primary color of -1 means none was found and the controls keep their background; the
     * secondary color goes to applyThemeColors, where -1 selects the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady (int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout musicControls = findViewById (R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor (toolbarColor);
        }
        applyThemeColors (secondaryColor);
    }

    /**
     * On return, an expandable list follows the manager's last status: EXPANDED triggers a new
     * expansion, SAVED a load accepting files up to one day old, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio455137_PlaylistManager.readStatus (this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist(); //causes playlist to be saved afterwards
            else
                if (status == PlaylistStatus.SAVED) loadPlaylist (DateUtils.DAY_IN_MILLIS);
        }
    } //onRestart

    /**
     * Marks that the instance is being carried across a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint () {

    }

    /**
     * Cancels a running lookup and drops the service reference; unbinding and receiver removal
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel (true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    } //onDestroy

    @Override
    protected void setContentView() {
        setContentView (R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray (R.array.activity_000_classes);
    }


    /**
     * Reads the player type, binds AudioService with a START intent unless a bind is done or
     * pending, registers the three receivers once each, and refreshes the player UI.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested prevents a second bind while the first connection has not arrived
        // yet.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent i = new Intent ("com.lornero.bubalububalububalu.audio.action.START", null, this, AudioService.class);
            i.putExtra ("com.lornero.bubalububalububalu.extra.PLAYER_TYPE", 0);
            bindService (i, playlistServiceConnection, BIND_AUTO_CREATE);
        }

        // The null checks stop a receiver from being registered twice; onStop unregisters each and
        // sets it back to null.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter ("com.lornero.bubalububalububalu.broadcast.STATE_CHANGED");
            filter.addAction ("com.lornero.bubalububalububalu.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction ("com.lornero.bubalububalububalu.broadcast.POSITION_CHANGED");
            filter.addAction ("com.lornero.bubalububalububalu.broadcast.TRACK_CHANGED");
            filter.addAction ("com.lornero.bubalububalububalu.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver (audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter ("com.lornero.bubalububalububalu.SetRingtoneService.RINGTONE_SET");
            filter.addAction ("com.lornero.bubalububalububalu.SetRingtoneService.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver (ringtoneReceiver, filter);
        }

        // The manager's LOADED, NOT_LOADED, SAVED, EXPANDED and ERROR broadcasts all go to
        // PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter ("com.lornero.bubalububalububalu.Audio455137.PlaylistManager.broadcast.PLAYLIST_LOADED");
                         filter.addAction     ("com.lornero.bubalububalububalu.Audio455137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                         filter.addAction     ("com.lornero.bubalububalububalu.Audio455137.PlaylistManager.broadcast.PLAYLIST_SAVED");
                         filter.addAction     ("com.lornero.bubalububalububalu.Audio455137.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                         filter.addAction     ("com.lornero.bubalububalububalu.Audio455137.PlaylistManager.broadcast.ERROR");
                         filter.addCategory   (Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver (playlistReceiver, filter);
        }

        // With no service connected yet, this shows the idle state until onServiceConnected
        // refreshes again.
        refreshPlayerUi();
    } //onStart

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache sync,
     * unbinds the service, unregisters all receivers and drops cached views so the next onStart
     * looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio455137_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel (true);
            cacheSyncTask = null;
        }

        // Unbinding on either flag also covers a bind whose connection never arrived.
        if (serviceBound || serviceBindRequested) {
            unbindService (playlistServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver (audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver (ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver (playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        // The refresh progress is hidden, so a later onCreateOptionsMenu does not bring it back.
        hideRefreshMenu();
    } //onStop

    /**
     * A device whose TelephonyManager reports PHONE_TYPE_NONE has no phone radio; when the manager
     * is missing, telephony is assumed.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager)getSystemService (TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    } //hasTelephony

    // Hands a newly loaded playlist to the audio service, keeping the track it is currently on
    private void syncServicePlaylist (Playlist newPlaylist) {
        // Returns early, leaving the service alone, when the service holds a list other than
        // newPlaylist. When the service holds no list, newPlaylist is handed over with its own
        // current index.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {
                Playlist.resetCursor();
                // When the service's list equals the current local list, the cursor is left as it
                // is and only the player state is copied.
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSameAs (newPlaylist))
                        return;

                    // The service's own index is kept when it still points at the track the
                    // service is playing.
                    int     atTrackIndex = serviceList.getCurrentIndex();

                    // When the index is -1 or now names another track, the playing track is
                    // searched in the new list, first as an item and then by uri.
                    if (   (atTrackIndex == -1)
                        || !AudioItem.isSameTrack (serviceList.getItem (atTrackIndex), audioService.getCurrentItem())) {
                        AudioItem playingTrack = audioService.getCurrentItem();
                        if (playingTrack != null) {
                            atTrackIndex = newPlaylist.indexOf (playingTrack);
                            if (atTrackIndex == -1)
                                atTrackIndex = newPlaylist.indexOfUri (playingTrack.uri); //Try by URI
                        } else {
                            atTrackIndex = -1;
                        }
                    }

                    // Example: the service is at index 3 playing X, and the reloaded list has X at
                    // 5, so newPlaylist moves to 5. When X is not found (-1), newPlaylist keeps the
                    // index it came with.
                    if (newPlaylist.isValidIndex (atTrackIndex))
                        newPlaylist.setCurrentIndex (atTrackIndex);
                }

                // The new list records the service's playback state, so a later save stores it.
                newPlaylist.playerState = audioService.getState();
            }

            // The service gets the new list even when it had none before, with the retry count
            // reset.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    } //syncServicePlaylist


    /**
     * Turns AudioService broadcasts into UI changes, but only while the service plays this
     * screen's list; everything else is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.lornero.bubalububalububalu.broadcast.STATE_CHANGED".equals (action)) {
                    String stateString = intent.getStringExtra ("com.lornero.bubalububalububalu.extra.STATE");
                    int playerType = intent.getIntExtra ("com.lornero.bubalububalububalu.extra.PLAYER_TYPE", 0);

                    // valueOf throws when the state extra is missing or not a PlaybackState name.
                    switch (AudioService.PlaybackState.valueOf (stateString)) {
                        // Preparing shows the pause button and zero progress before the track
                        // starts, and stops any paused blink.
                        case Preparing:
                            if (audioService != null) setTrackTitle (audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            stopBlinker();
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            refreshPlayerUi();
                            updatePlayPauseButtons(true);
                            stopBlinker();
                            break;
                        // Paused shows play and starts blinking the elapsed time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkController != null) blinkController.start();
                            break;
                        // Stopped resets progress and time, and blanks a title that is not already
                        // no_track.
                        case Stopped:
                            if (seekBar == null)
                               seekBar = findViewById (R.id.seekbar);
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            updatePlayPauseButtons (false);
                            stopBlinker();
                            if (    (statusText != null)
                                    && !statusText.equals(getString (R.string.no_track))) {
                                statusText = "";
                                setTrackTitle (statusText);
                            }
                            break;
                    }
                    // Rows are redrawn for every state change so the adapter can update its
                    // playing marker.
                    RecyclerView.Adapter adap = playlistView.getAdapter();
                    if (adap != null) adap.notifyDataSetChanged();
                } else if ("com.lornero.bubalububalububalu.broadcast.POSITION_CHANGED".equals (action)) {
                    // The broadcast position is shown directly, so the seek bar moves even when
                    // positionUpdater is not running.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra ("com.lornero.bubalububalububalu.extra.SEEK_POSITION", 0);
                        seekBar.setProgress (seekPosition);
                        setCurrentTime (TimeFormat.format(seekPosition));
                    }
                } else if ("com.lornero.bubalububalububalu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action)) {
                    String text = intent.getStringExtra ("com.lornero.bubalububalububalu.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track; while stopped, a real title is blanked
                    // instead of showing stale text.
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (    (state == AudioService.PlaybackState.Stopped)
                             && (statusText != null)
                             && !statusText.equals(getString (R.string.no_track)))
                            text = "";
                    }
                    setTrackTitle (text);
                } else if ("com.lornero.bubalububalububalu.broadcast.TRACK_CHANGED".equals (action)) {
                } else if ("com.lornero.bubalububalububalu.broadcast.ERROR".equals (action)) {
                    String msg = intent.getStringExtra ("com.lornero.bubalububalububalu.extra.ERROR_MESSAGE");
                    if (msg != null) setTrackTitle (msg);
                }
            } //if now playing this play list
        } //onReceive
    } //AudioServiceReceiver class definition

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
        }
    } //AudioCacheServiceReceiver class definition

    /**
     * Handles the manager's replies. LOADED and EXPANDED adopt the new list with the stored modes,
     * sync it to the service and rebuild the list view; LOADED also saves it and refreshes the
     * player. NOT_LOADED starts an expansion, and an ERROR carrying ERROR_EXPANDING ends the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if (    "com.lornero.bubalububalububalu.Audio455137.PlaylistManager.broadcast.PLAYLIST_LOADED".equals (action)) {
                // Computed before playlist is replaced, so it compares the service against the
                // previous list; a service with no list counts as playing this one.
                boolean isPlayingThisPlaylist =    (audioService != null)
                                                        && (   (audioService.getPlaylist() == null)
                                                            || audioService.getPlaylist().isSameAs (playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the list over through a static getter, mirroring
                // setCurrentPlaylist.
                Playlist newPlaylist = Audio455137_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist runs before the adapter refresh, so refreshAdapter's
                    // autoplay checks see the service already holding the new list.
                    syncServicePlaylist (playlist);

                    refreshAdapter();
                    updateShuffleIndicator (getShuffleMode());
                    updateRepeatIndicator (getRepeatMode());
                    // Saving right after a load writes the list back through the manager with the
                    // current modes.
                    savePlaylist();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlayerUi();

                    // The paused blink is restarted because the refresh above may have just reset
                    // the controls.
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkController != null) blinkController.start();
                    }
                }
            } else if ("com.lornero.bubalububalububalu.Audio455137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals (action)) {
                // No saved list was usable, so the list is rebuilt from the resource arrays, and
                // its EXPANDED reply lands in the branch below.
                expandPlaylist();
            } else if ("com.lornero.bubalububalububalu.Audio455137.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals (action)) {
                // Same order as for LOADED, without saving, since expansion already saves through
                // SAVE_AFTER_EXPANDING.
                boolean isPlayingThisPlaylist =    (audioService != null)
                                                        && (   (audioService.getPlaylist() == null)
                                                            || audioService.getPlaylist().isSameAs (playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio455137_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist (playlist);

                    refreshAdapter();
                    updateShuffleIndicator (getShuffleMode());
                    updateRepeatIndicator (getRepeatMode());

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshMenu();
            } else if ("com.lornero.bubalububalububalu.Audio455137.PlaylistManager.broadcast.PLAYLIST_SAVED".equals (action)) {
            } else if ("com.lornero.bubalububalububalu.Audio455137.PlaylistManager.broadcast.ERROR".equals (action)) {
                // The status travels as a PlaylistStatus name; valueOf throws when it is not one.
                String msg = intent.getStringExtra ("com.lornero.bubalububalububalu.PlaylistManager.extra.STATUS");
                if (msg != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf (msg);

                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                    }
                } //got a status
            } //ERROR
        } //onReceive
    } //PlaylistManagerReceiver

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lornero.bubalububalububalu.SetRingtoneService.RINGTONE_SET".equals (action)) {
            } else if ("com.lornero.bubalububalububalu.SetRingtoneService.ERROR".equals (action)) {
            }
        }
    } //SetRingtoneReceiver class definition
} //Audio455137
