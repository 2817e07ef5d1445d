package com.lornero.bubalububalububalu;

import android.Manifest;
import android.app.Dialog;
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Audio454952's playlist screen, the same screen as Audio454950 for its own playlist. Its manager
 * names its actions, broadcasts and extras with its own prefix (getActionPrefix), so every request
 * to it and every broadcast from it goes through that class's constants. Track info is shown by the
 * B helpers (TrackDownloadListenerB, TrackInfoCallbackB, TrackInfoUpdaterB, TrackInfoErrorNotifierB).
 */
public class Audio454952 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {

    int appNameId = -1;
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Static, so it is shared by every instance of this screen.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * -1 in both fields means no permission request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    private int controlColor = -536870913;
    private int activeColor = -536870913;

    private AudioService audioService;

    /**
     * serviceBound holds from connection until onStop unbinds. serviceBindRequested holds from
     * bindService until then.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    private MenuItem refreshMenuItem;

    private boolean refreshPending;
    private boolean refreshNeeded;
    private boolean playlistExpandable;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Created with the activity on its thread. Background callbacks post their UI work through it.
     */
    private final Handler handler = new Handler();

    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    private LocalBroadcastManager localBroadcastManager;

    private Playlist playlist;

    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    volatile String lastBadHtml;
    AudioItem pendingTrackItem;
    TrackInfoLoader currentTask;

    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private String statusText;

    private boolean blinkVisible = false;

    // Toggles the visibility of the current time text
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean retainingConfig;

    private int rotation = -1;

    /**
     * Share text for a row. The title comes first, then the non-empty album, artist and genre, in
     * that order, inside parentheses and separated by ", ". The uri follows after a space if the
     * item has one. Example: title "Song", artist "Ann", genre "Pop" and no album give "Song (Ann,
     * Pop)", and with uri "u" give "Song (Ann, Pop) u". Without a title, only a non-empty uri is
     * used. A null item yields the listening_to text with an empty argument.
     */
    private String buildListeningText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String genre = item.genre;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasGenre = (genre != null && genre.length() > 0);
                if (hasAlbum || hasArtist || hasGenre) {
                    result = title + " (";
                    if (hasAlbum) {
                        result = result + album;
                        if (hasArtist) {
                            result = result + ", " + artist;
                        }
                        if (hasGenre) {
                            result = result + ", " + genre;
                        }
                    } else {
                        if (hasArtist) {
                            result = result + artist;
                            if (hasGenre) {
                                result = result + ", " + genre;
                            }

                        } else {
                            if (hasGenre) {
                                result = result + genre;
                            }
                        }
                    }
                    result = result + ")";
                } else {
                    result = title;
                }
                if (item.hasUri()) {
                    if (result.length() > 0) {
                        result = result + " ";
                    }
                    result = result + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Entry point for setting a track as ringtone (1), notification sound (2) or alarm sound (3);
     * argument is the playlist position. These codes match the onContextItemSelected groups and
     * the cases in onRequestPermissionsResult. The pair is stored first so the asynchronous result
     * can find it; -1/-1 means nothing is pending.
     */
    private void checkStoragePermission(int requestCode, int argument) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = argument;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the user confirms first. Cancel or the negative button
            // drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio454952.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // Otherwise the system dialog is shown directly, and the answer arrives in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // When the permission is already held, the action runs now and the pending pair is
            // cleared. Unknown codes do nothing.
            switch (requestCode) {
                case 1: {
                    setSound(argument, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setSound(argument, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setSound(argument, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager to load the saved JSON file; maxAge is in milliseconds. The result arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(Audio454952_PlaylistManager.getActionPrefix() + "action.LOAD", null,
                this, Audio454952_PlaylistManager.class);
        intent.putExtra(Audio454952_PlaylistManager.EXTRA_FILENAME, "Audio454952_playlist.json");
        intent.putExtra(Audio454952_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
        startService(intent);
    }

    /**
     * Shows the result of a track info fetch. Callbacks may arrive off the UI thread, so the work
     * is posted to handler, which belongs to the thread that created the activity. currentTask and
     * pendingTrackItem are cleared first, so onSaveInstanceState no longer saves a pending fetch.
     */
    void showTrackInfo(final AudioItem item, final AudioError error) {
        currentTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // Progress dialog 3 goes away before dialog 2 is shown.
                    removeDialog(3);
                    String shoutcast = "";
                    // Any error other than AudioError.none() adds the stream status block.
                    // Example: with description "Timeout" the title becomes item.title, two line
                    // separators, then "Timeout".
                    if (error != null && error != AudioError.none()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (error.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title +
                                    lineSeparator + lineSeparator +
                                    error.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // status is an int, and any non-zero value counts as online.
                        shoutcast = (error.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners, error.currentListeners, error.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, error.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, error.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, error.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens at the top of the scroll view.
                    trackInfoScrollY = 0;
                    // This is set before showDialog(2) because onPrepareDialog fills dialog 2 only
                    // while it is true.
                    showingTrackInfo = true;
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
        currentTask = null;
        pendingTrackItem = null;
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

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SHUFFLE tints with controlColor and keeps the current drawable. Every other mode resets
        // the drawable and uses activeColor.
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to both the local and the service playlist and refreshes the icon. It
     * stores the mode under PLAYLIST_MODE, where getShuffleMode reads it, and shows a toast only
     * for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            // The service list is shuffled again only when sameTracks reports a difference. After
            // binding, the two can be one object (see onServiceConnected), which the lines above
            // have already shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null? !svcPlaylist.sameTracks(playlist) : true)) {
                svcPlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK and ALL_TRACKS use controlColor, while OFF and unknown modes use activeColor.
        // ONE_TRACK has its own drawable.
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Mirrors setShuffleMode for repeat, stored under REPEAT_MODE. The service gets the mode
     * through setRepeatMode rather than through its playlist field.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                          DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    private void setPlayControlsVisible(boolean isPlaying) {
        // Pause shows only while the service plays this screen's list; in every other case play
        // shows. The buttons are looked up lazily in case they were not found before.
        boolean isActive = isPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!isActive) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewUrl(String url) {
        // True for a non-null uri that differs from the one stored in lastBadHtml; null never
        // counts as new.
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * On API 23 and later, writing system settings needs the user to allow it on the settings
     * screen for this package. The result comes back to onActivityResult with request code 50,
     * which then continues with checkStoragePermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int argument) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = argument;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.lornero.bubalububalububalu"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the track the
     * service is on. If the service holds a different list that is not sameAs the rebuilt one, it
     * returns without touching the service, so playback of another list is not replaced. With no
     * service or a null rebuilt list nothing happens.
     */
    private void applyPlaylist(Playlist rebuilt) {
        if (audioService != null && rebuilt != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                // The cursor reset runs before the comparisons below. It is a static call, so it
                // affects every Playlist, not just these two.
                Playlist.resetCursor();
                // Callers in this class assign the rebuilt list to the playlist field before
                // calling, so this compares the service list with rebuilt itself.
                if (!svcPlaylist.isEqualTo(playlist)) {
                    if (svcPlaylist.isSameAs(rebuilt)) {
                        // Index choice: the service list's current index is kept if it still
                        // points at the item the service is playing. Otherwise the playing item is
                        // looked up in rebuilt, first by item and then by uri. Example: the
                        // service list is at index 4 but plays a track that rebuilt holds at 2, so
                        // currentTrack becomes 2. An index of -1, or one rebuilt rejects, leaves
                        // rebuilt's own index unchanged.
                        int currentIndex = svcPlaylist.getCurrentIndex();
                        int currentTrack = -1;
                        if (currentIndex == -1 ||
                                !AudioItem.isSameTrack(svcPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                            AudioItem current = audioService.getCurrentItem();
                            if (current != null) {
                                currentTrack = rebuilt.indexOf(current);
                                if (currentTrack == -1) {
                                    currentTrack = rebuilt.indexOfUri(current.uri);
                                }
                            }
                        } else {
                            currentTrack = currentIndex;
                        }
                        if (rebuilt.isValidIndex(currentTrack)) {
                            rebuilt.setCurrentIndex(currentTrack);
                        }
                    } else {
                        return;
                    }
                }
                // Copies the service's state so rows drawn from rebuilt show the same playback
                // state.
                rebuilt.playerState = audioService.getState();
            }
            audioService.setPlaylist(rebuilt);
            // The retry count is reset whenever a new playlist is handed over.
            audioService.retryCount = 0;
        }
    }

    private void showToast(String message) {
        // One Toast is reused, so a new message replaces the one showing instead of queueing
        // behind it. Null or empty messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Tints every control. swatchColor -1 means none was given. Because -1 is also opaque white as
     * an ARGB int, a white swatch takes this path too. If the toolbar theme cannot be resolved,
     * controlColor keeps its previous value.
     */
    private void applyColors(int swatchColor) {
        if (swatchColor == -1) {
            int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (id != 0) {
                swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, id));
                controlColor = swatchColor;
            }
        } else {
            controlColor = swatchColor;
        }
        // activeColor, used by the shuffle and repeat indicators, starts as controlColor. It
        // becomes the theme's secondary color for it when the toolbar theme resolves.
        activeColor = controlColor;
        int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (id != 0) {
            activeColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, id), controlColor);
        }
        ImageView imageView;
        imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid position, not a live
     * stream, and for ringtones a phone radio. Each failure shows its own toast.
     * SetRingtoneService does the work itself.
     */
    private void setSound(int position, int ringtoneType) {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            AudioItem item =  null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (!item.type.isLive()) {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(Audio454952.this, SetRingtoneService.class);
                            intent.putExtra("com.lornero.bubalububalububalu.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.lornero.bubalububalububalu.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.lornero.bubalububalububalu.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String string) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(string);
        }
    }

    /**
     * Starts a row. The local cursor is set, the playlist goes to the service with autostart off,
     * then PLAY is sent with TRACK_INDEX. If the service is not bound yet, it is bound with the
     * same intent and syncPlayerState runs on connection; otherwise the sync runs now.
     * recyclerView must have an adapter for the item lookup. If the adapter returns null, nothing
     * plays, but the local index has already moved.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.lornero.bubalububalububalu.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping titleView makes syncPlayerState take the new title from the service.
            titleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlayerState();
            }
        }
    }

    private void setCurrentTimeText(String string) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(string);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventAction();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        AudioItem item;
        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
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
        return getString(R.string.Audio454952_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not used; canWriteSettings is asked again instead. If the permission is
        // now granted and a request is pending, the storage permission step follows; otherwise the
        // pending pair is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        // Null views are ignored, and ids not listed below are left unhandled.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the local playlist to the service and starts at its current index, or
                // at 0 without a playlist. PLAYER_TYPE 0 is always sent.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.lornero.bubalububalububalu.extra.TRACK_INDEX",
                        playlist != null? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.lornero.bubalububalububalu.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventAction();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While another list (or none) is playing, prev and next only move the local cursor
            // and redraw the rows. Without a playlist a toast reports it.
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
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
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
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
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so one tap turns shuffle off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode currentMode = getRepeatMode();
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
            switch (currentMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the playlist position set in onItemContextMenu. INVALID_POSITION (-1)
        // is passed to super.
        int position = item.getItemId();
        if (position == AdapterView.INVALID_POSITION) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: {
                // Each sound action re-checks its enabled flag, then needs write-settings access
                // before the storage permission.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            case 4: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String message = buildListeningText(audioItem);
                            // buildListeningText always returns the formatted listening_to string,
                            // so this branch runs only if that string formats to empty.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        // Dialog 3 is prepared with pendingTrackItem, and that preparation starts
                        // the fetch.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio454952_activity_title);

        // The controls layout is inflated into the stub. NO_ID keeps the id that the inflated
        // layout defines instead of replacing it. If inflation yields nothing, the stub is hidden.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton buttonPrev = findViewById(R.id.prev);
        if (buttonPrev != null) {
            buttonPrev.setOnClickListener(this);
        }
        ImageButton buttonNext = findViewById(R.id.next);
        if (buttonNext != null) {
            buttonNext.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        // recyclerView is used without a check here and in several later methods, so the layout
        // set by setContentView must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appNameId -1 means it has not been read yet.
        if (appNameId == -1) {
            appNameId = AppInfo.getDefaultId(this);
        }

        // needRefresh is true when the saved state was showing track info or had a fetch pending.
        boolean needRefresh = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            needRefresh = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                needRefresh = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setNowPlayingTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // AutoPlayTrack -1 means no track was requested. A requested track is played once the
            // service connects or the playlist is shown.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // A load already running in the manager is not started twice. In that case the refresh
        // indicator starts only while the manager is expanding.
        if (!Audio454952_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio454952_track_types,
                    R.array.Audio454952_track_files);
            // Expandable playlists come from the manager's JSON file, with a max age of one day
            // (86 400 000 ms), or 0 when track info is being restored.
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(showingTrackInfo || needRefresh? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // Fixed playlists are built synchronously from the resource arrays, using the
                // stored shuffle and repeat modes. The key must match the one in expandPlaylist.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio454952/playlist_881549_647135_454952";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio454952_track_files,
                        R.array.Audio454952_track_titles,
                        R.array.Audio454952_track_descriptions, R.array.Audio454952_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flag is computed again; after a restore it comes
            // from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio454952_track_types,
                        R.array.Audio454952_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio454952_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }
        // Volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 means no swatch yet, so colors come from the toolbar theme until onToolbarSwatchReady
        // supplies one.
        applyColors(-1);
    }

    // Dialog 2 shows the track info, dialog 3 the progress while it is being fetched
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 3: {
                ProgressDialog dialog = new ProgressDialog(Audio454952.this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        // Cancelling the progress dialog only acts while a fetch is running. It
                        // cancels that fetch and forgets the pending item.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            case 2: {
                // trackInfoView is replaced whenever dialog 2 is created. onPrepareDialog and
                // onSaveInstanceState read the latest one.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both ways of closing clear showingTrackInfo, so the dialog is not saved
                        // and shown again after a restore.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, the share item is pinned to the toolbar with its icon; otherwise it is
        // removed.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshNeeded decides whether the refresh item exists at all. A refresh requested
        // earlier starts now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefresh();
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
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled and pending info is forgotten before super. audioService is
        // dropped so later callbacks see no service.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The shuffle items leave handled false, so super still receives the item after the
            // mode has changed.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // The repeat items act only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.share: {
                String action = Intent.ACTION_SEND;
                String listeningText = "";
                // Sharing prefers the service's title, unless it is the no_track placeholder,
                // followed by the item's uri. Without a track, the local current item is
                // described. An empty result falls back to the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (listeningText.length() > 0) {
                            listeningText = listeningText + " ";
                        }
                        listeningText = listeningText + currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        listeningText = buildListeningText(playlist.getCurrentItem());
                    }
                }
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent intent = new Intent(action);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);
                handled = true;
                break;
            }
            default: {
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved whenever the screen leaves the foreground.
        saveListState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View headingView;
        View lineView;
        switch (id) {
            // Dialog 3 starts a fetch each time it is prepared, including after a restore with a
            // saved GettingTrackInfo item. pendingTrackItem selects what to fetch.
            case 3: {
                AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        // For live streams the download runs only when the uri differs from
                        // lastBadHtml. The same uri goes straight to showTrackInfo, without the
                        // status block.
                        if (isNewUrl(item.uri)) {
                            pendingTrackItem = item;
                            RemoteInfoTask.TrackSelectionListener listener = new TrackDownloadListenerB(Audio454952.this, item);
                            currentTask = new RemoteInfoTask(listener);
                            ((RemoteInfoTask)currentTask).execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, AudioError.none());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoCallbackListener callback = new TrackInfoCallbackB(Audio454952.this, item);
                        // Assets are opened relative to playlist.folder when it is non-empty.
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3". A screen
                        // recreated during the lookup has no playlist yet: the uri is used as it is.
                        if (item.isAsset()) {
                            currentTask = new AssetInfoTask(callback);
                            try {
                                String andromoFileName = item.uri;
                                String assetPath = (playlist != null) ? playlist.folder : null;
                                if (assetPath != null && !"".equals(assetPath)) {
                                    andromoFileName = assetPath + "/" + andromoFileName;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(andromoFileName);
                                ((AssetInfoTask)currentTask).execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                // An asset that cannot be opened still shows dialog 2, filled with
                                // the item's own title and description. The post runs it after
                                // this preparation returns.
                                e.printStackTrace();
                                currentTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoUpdaterB(Audio454952.this, item));
                                }
                            }
                        } else {
                            // Other non-live items are fetched with StreamInfoTask from the uri.
                            currentTask = new StreamInfoTask(callback);
                            ((StreamInfoTask)currentTask).execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With nothing to fetch, for example after a restore with no pending item, the
                    // progress dialog is removed on a later pass rather than inside its own
                    // preparation.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorNotifierB(Audio454952.this));
                    }
                }
                break;
            }
            case 2: {
                // Dialog 2 is filled only while showingTrackInfo is true. trackInfoView is the
                // view inflated in onCreateDialog.
                if (showingTrackInfo && trackInfoView != null) {
                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title falls back to track_has_no_title.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider line and text are shown only when its field
                    // is non-empty; otherwise all three are GONE.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem subItem;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    subItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    subItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                MenuItem subItem = null;
                switch (repeatMode) {
                    case OFF: {
                        subItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    }
                    case ONE_TRACK: {
                        subItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    }
                    case ALL_TRACKS: {
                        subItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // pendingTrackIndex holds the position saved before the request. The pending pair is
        // cleared afterwards, whatever the result.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react here. An EXPANDED status expands again; SAVED reloads
        // with the same one-day max age as onCreate.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio454952_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retainingConfig is raised while a non-configuration instance is being retained, and
        // onPause lowers it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a pending fetch is saved. onCreate uses its presence to force a refresh, and
        // onPrepareDialog resumes it.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // The key "LastBad7Html" must match the one read in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view, so recreating the activity keeps the
        // place in the description.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested blocks a second bindService while the first has not connected.
        // onStop resets both flags after unbinding.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.lornero.bubalububalububalu.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.lornero.bubalububalububalu.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered here only when null, and onStop unregisters and nulls it, so
        // registrations stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lornero.bubalububalububalu.broadcast.STATE_CHANGED");
            filter.addAction("com.lornero.bubalububalububalu.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lornero.bubalububalububalu.broadcast.POSITION_CHANGED");
            filter.addAction("com.lornero.bubalububalububalu.broadcast.TRACK_CHANGED");
            filter.addAction("com.lornero.bubalububalububalu.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }


        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lornero.bubalububalububalu.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lornero.bubalububalububalu.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(Audio454952_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED);
            filter.addAction(Audio454952_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(Audio454952_PlaylistManager.ACTION_BROADCAST_PLAYLIST_SAVED);
            filter.addAction(Audio454952_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(Audio454952_PlaylistManager.ACTION_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The sync also runs before binding completes, so the controls show a neutral state until
        // onServiceConnected syncs again.
        syncPlayerState();
    }

    private void syncPlayerState() {
        // Rebuilds the player controls from the service. recyclerView must already be set
        // (onCreate does this) for the branch where there is no service or it plays another list.
        // seekBar is looked up on every call because onStop nulls it.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The seek bar range is the track duration as the service reports it; progress
                    // and position use the same units.
                    seekBar.setMax(audioService.getDuration());
                    // The title is read from the service again when the view reference was dropped
                    // (playTrack and onStop null it), when no title was ever set, or when it still
                    // shows the no_track placeholder.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setNowPlayingTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String currentTimeStr;
                    // -1 means no position is known, and the display then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeStr = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeStr = "0:00";
                    }
                    setCurrentTimeText(currentTimeStr);
                    int duration = audioService.getDuration();
                    String totalTimeStr;
                    if (duration != -1) {
                        totalTimeStr = TimeFormat.format(duration);
                    } else {
                        totalTimeStr = "0:00";
                    }
                    setTotalTimeText(totalTimeStr);
                    // Progress polling runs only while playing. progressRunnable reposts itself
                    // every 1000 ms until playback stops or seekBar is cleared.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on every sync, so repeated calls don't
                // stack listeners.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. Programmatic setProgress calls from the polling
                        // loop also reach this listener, with fromUser false.
                        if (fromUser && audioService != null) {
                            // The time text follows the drag even when this list is not the
                            // service's list, but the seek only reaches the service when it is.
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                setPlayControlsVisible(audioService.isPlaying());
            } else {
                // With no service, or another list playing, every control is reset and the rows
                // are redrawn so none shows as playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayControlsVisible(false);
                String time = "0:00";
                setCurrentTimeText(time);
                setTotalTimeText(time);
                setNowPlayingTitle(getString(R.string.no_track));
                stopBlinker();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable playlists are saved on every stop unless a save is already running.
        if (playlistExpandable) {
            if (!Audio454952_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The views are dropped so the next sync looks them up again. With seekBar null, the
        // polling loop ends.
        titleView = null;
        seekBar = null;
        stopRefresh();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchPrimaryColor, int swatchTitleColor) {
        // -1 means no swatch. The controls bar takes the toolbar's primary color, and the controls
        // take the title color.
        if (swatchPrimaryColor != -1) {
            toolbarColor = swatchPrimaryColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(swatchTitleColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private boolean canWriteSettings() {
        // Before API 23 the permission is granted at install, so this is always true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        // A null TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports none.
        // The ringtone option depends on this.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference wins over playlist and service. With the OFF default, mode is null
        // only when getPrefs returns null. A stored name that is not a RepeatMode constant makes
        // valueOf throw IllegalArgumentException.
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String storedRepeatMode = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(storedRepeatMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same rules as getRepeatMode, with SEQUENTIAL as the default and the PLAYLIST_MODE key.
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String storedShuffleMode = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(storedShuffleMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    private SharedPreferences getPrefs() {
        // This preferences file is shared by all instances of this screen and is separate from
        // getPreferences, which saveListState uses.
        return getSharedPreferences("com.lornero.bubalububalububalu.AudioActivity", MODE_PRIVATE);
    }

    private void saveListState() {
        // Stores the first fully visible row, or 0 when there is none, in this activity's own
        // preferences; refreshList scrolls back to it. The playlist's state and current index are
        // stored with it.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaylistActive() {
        // True only when a service is bound and its playlist is sameAs this screen's. Most
        // receivers and controls act only in that case.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Polling loop started from syncPlayerState. It ends by itself: there is no repost
            // once playback stops, and nothing runs after onStop nulls seekBar.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        // position is -1 here, and ProgressBar clamps progress to its minimum, so
                        // the bar shows 0.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Order matters here: audioService is set and serviceBound raised before
            // syncPlayerState, which reads both.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            syncPlayerState();
            // A paused track blinks the time that the sync above has shown.
            if (audioService != null && isPlaylistActive() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or absent service playlist is replaced with this screen's list, with
                // autostart off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // Autoplay requests from the launching intent are consumed here once.
                // autoPlayTrack wins over autoPlayPending, and both are cleared after use.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy nulls
            // it.
            serviceBound = false;
        }
    };

    private void setNowPlayingTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted. Any other value throws
     * IllegalArgumentException, including when building the error toasts in setSound.
     */
    private String getSoundTypeName(int type) {
        int stringId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                stringId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                stringId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                stringId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(stringId);
    }

    private void expandPlaylist() {
        // Asks the manager to rebuild the playlist from the resource arrays and save it to the
        // JSON file afterwards. The template playlist is handed to the manager before the service
        // starts, with the same key and id as the one built in onCreate. The result arrives as
        // PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent(Audio454952_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
                getApplicationContext(), Audio454952_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio454952/playlist_881549_647135_454952";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio454952_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(Audio454952_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio454952_track_files);
        intent.putExtra(Audio454952_PlaylistManager.EXTRA_TRACK_TITLES_RES_ID, R.array.Audio454952_track_titles);
        intent.putExtra(Audio454952_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio454952_track_descriptions);
        intent.putExtra(Audio454952_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio454952_track_types);
        intent.putExtra(Audio454952_PlaylistManager.EXTRA_FILENAME, "Audio454952_playlist.json");
        intent.putExtra(Audio454952_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        startRefresh();
    }

    private void refreshList() {
        PlaylistAdapter adapter;
        // Creates the adapter once and afterwards only swaps its playlist, then restores the saved
        // scroll row.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio454952));
        } else {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
        if (playlist != null && audioService != null) {
            boolean samePlaylist;
            // Autoplay from the intent plays when the service is stopped, or when it is paused on a
            // different list (&& binds tighter than ||). The request is dropped after this check
            // even if nothing played.
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    private void startRefresh() {
        // Before onCreateOptionsMenu has found the refresh item, the request is only remembered in
        // refreshPending. onCreateOptionsMenu starts it once the item exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void stopRefresh() {
        // The pending flag is always cleared, even without a menu item.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    private void savePlaylist() {
        // The playlist to save is handed to the manager before the service starts.
        Intent intent = new Intent(Audio454952_PlaylistManager.getActionPrefix() + "action.SAVE", null,
                this, Audio454952_PlaylistManager.class);
        intent.putExtra(Audio454952_PlaylistManager.EXTRA_FILENAME, "Audio454952_playlist.json");
        Audio454952_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean syncStates = false;
            if (Audio454952_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // syncStates is computed before playlist is replaced, so it tells whether the
                // service held no list or the old one.
                syncStates = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio454952_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The stored shuffle and repeat modes replace whatever the loaded list
                    // carried.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    applyPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Each loaded list is written back to the file straight away.
                    savePlaylist();
                    if (syncStates) {
                        // ensure that the service has the new playlist
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    syncPlayerState();
                    // Same paused-state rule as onServiceConnected.
                    if (audioService != null && isPlaylistActive() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if (Audio454952_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // With no saved list, one is built from the resources.
                expandPlaylist();
            } else if (Audio454952_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                syncStates = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio454952_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    applyPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (syncStates) {
                        // ensure that the service has the new playlist
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The refresh indicator stops even when the manager had no playlist to hand back.
                stopRefresh();
            } else if (Audio454952_PlaylistManager.ACTION_BROADCAST_PLAYLIST_SAVED.equals(action)) {
            } else if (Audio454952_PlaylistManager.ACTION_BROADCAST_ERROR.equals(action)) {
                String value = intent.getStringExtra(Audio454952_PlaylistManager.EXTRA_STATUS);
                if (value != null) {
                    // valueOf throws for a STATUS value that is not a PlaylistStatus constant.
                    // Only an expansion failure stops the refresh indicator.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING: {
                            stopRefresh();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another list are ignored, so its state never reaches these
            // controls.
            if (!isPlaylistActive()) {
                return;
            }
            RecyclerView.Adapter adapter;
            if ("com.lornero.bubalububalububalu.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.lornero.bubalububalububalu.extra.STATE");
                intent.getIntExtra("com.lornero.bubalububalububalu.extra.PLAYER_TYPE", 0);
                // STATE must name a PlaybackState constant; an absent extra or an unknown name
                // throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayControlsVisible(false);
                        stopBlinker();
                        // Stopped clears the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setNowPlayingTitle("");
                        }
                        break;
                    }
                    case Paused: {
                        setPlayControlsVisible(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            setNowPlayingTitle(audioService.getNowPlayingText());
                        }
                        setPlayControlsVisible(true);
                        stopBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        syncPlayerState();
                        setPlayControlsVisible(true);
                        stopBlinker();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows are redrawn after every state change so the playing row is marked.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lornero.bubalububalububalu.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates reach the bar only while seekBar is set, which syncPlayerState
                // does and onStop undoes.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.lornero.bubalububalububalu.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.lornero.bubalububalububalu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.lornero.bubalububalububalu.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While stopped, a title other than no_track is blanked
                // instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                           text = "";
                    }
                }
                setNowPlayingTitle(text);
            } else if ("com.lornero.bubalububalububalu.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lornero.bubalububalububalu.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.lornero.bubalububalububalu.extra.ERROR_MESSAGE");
                if (message != null) {
                    setNowPlayingTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lornero.bubalububalububalu.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.lornero.bubalububalububalu.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    private void stopBlinker() {
        // The blinker needs the time view, and the view is made visible right after the blinker
        // stops, so that stopping mid-blink cannot leave it hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
