/*
 * Plays one live HLS stream at a time in a foreground service driven by intents. The static play
 * and stop helpers build intents with an action and extras, and onStartCommand acts on them. It
 * posts the notification first, then loads the stream into a single ExoPlayer that ensurePlayer
 * creates lazily and reuses for later plays. The notification's stop action sends the same
 * ACTION_STOP intent back into onStartCommand. Stopping leaves the foreground state and ends the
 * service, and onDestroy releases the player.
 */
package gr.peldero.tv2.car;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

/** Streams the selected TV2 HLS channel in a foreground service. */
public class PlaybackService extends Service {
    /**
     * onStartCommand only checks for ACTION_STOP. Any other intent, including one with no action,
     * is treated as a play request if it carries EXTRA_URL.
     */
    public static final String ACTION_PLAY = "gr.peldero.tv2.car.action.PLAY";
    public static final String ACTION_STOP = "gr.peldero.tv2.car.action.STOP";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE = "title";

    private static final String CHANNEL_ID = "tv2_car_playback";
    /**
     * Every startForeground call reuses this id, so switching channels replaces the existing
     * notification instead of adding a new one.
     */
    private static final int NOTIFICATION_ID = 4711;

    private ExoPlayer player;
    /**
     * The title shown in the notification. It is replaced on each play and falls back to "TV2".
     */
    private String title = "TV2";

    public static void play(Context context, Channel channel) {
        Intent intent = new Intent(context, PlaybackService.class)
                .setAction(ACTION_PLAY)
                .putExtra(EXTRA_URL, Catalog.streamUrl(channel.id))
                .putExtra(EXTRA_TITLE, channel.name);
        // startForegroundService obliges the service to call startForeground soon after starting.
        // onStartCommand does that before it touches the player.
        context.startForegroundService(intent);
    }

    public static void stop(Context context) {
        // Uses a plain startService. If the service is not running, this starts it just long
        // enough to handle ACTION_STOP and stop itself.
        context.startService(new Intent(context, PlaybackService.class).setAction(ACTION_STOP));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service that the system restarts after being killed gets a null intent. There
        // is no URL to resume, so the service stops itself.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        if (ACTION_STOP.equals(action)) {
            stopPlayback();
            return START_NOT_STICKY;
        }
        String url = intent.getStringExtra(EXTRA_URL);
        String selectedTitle = intent.getStringExtra(EXTRA_TITLE);
        // Without a URL there is nothing to play, so the service stops instead of going to the
        // foreground.
        if (url == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        title = selectedTitle == null || selectedTitle.isEmpty() ? "TV2" : selectedTitle;
        // The notification is built here, after title is set, so it shows the newly selected
        // channel.
        startForeground(NOTIFICATION_ID, buildNotification());
        ensurePlayer();
        // Setting the HLS MIME type explicitly lets the media source factory pick HLS even when
        // the URL has no .m3u8 extension.
        MediaItem item = new MediaItem.Builder()
                .setUri(url)
                .setMimeType(MimeTypes.APPLICATION_M3U8)
                .build();
        // setMediaItem replaces whatever is playing, so tapping another channel switches streams
        // on the same player.
        player.setMediaItem(item);
        player.prepare();
        player.play();
        // Ask the system to recreate the service if it is killed.
        return START_STICKY;
    }

    private void ensurePlayer() {
        if (player != null) return;
        // Connect and read timeouts are 15 s each. Cross-protocol redirects are enabled, which
        // allows redirects between http and https.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent("TV2-Android/1.0")
                .setConnectTimeoutMs(15_000)
                .setReadTimeoutMs(15_000)
                .setAllowCrossProtocolRedirects(true);
        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(http))
                .build();
        // Passing true makes the player handle audio focus itself, pausing or lowering volume when
        // another app takes focus.
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(), true);
        // The player pauses when audio output becomes noisy, for example when headphones are
        // disconnected.
        player.setHandleAudioBecomingNoisy(true);
    }

    private void stopPlayback() {
        if (player != null) {
            // The player is only stopped here; it is released in onDestroy.
            player.stop();
        }
        // STOP_FOREGROUND_REMOVE also takes the ongoing notification off the screen.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private Notification buildNotification() {
        NotificationManager notifications = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The notification channel is created only when it does not exist yet, so repeated plays
        // do not recreate it.
        if (notifications != null && notifications.getNotificationChannel(CHANNEL_ID) == null) {
            notifications.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID,
                    "Αναπαραγωγή TV2",
                    NotificationManager.IMPORTANCE_LOW));
        }
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions, and
        // FLAG_UPDATE_CURRENT refreshes any existing matching intent.
        int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent open = PendingIntent.getActivity(
                this, 0, new Intent(this, MainActivity.class), pendingIntentFlags);
        // This intent is the same ACTION_STOP request that stop() sends, so the notification's
        // stop button follows the normal stop path.
        PendingIntent stop = PendingIntent.getService(
                this,
                1,
                new Intent(this, PlaybackService.class).setAction(ACTION_STOP),
                pendingIntentFlags);
        return new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText("Ζωντανή αναπαραγωγή · TV2")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(open)
                .addAction(new Notification.Action.Builder(null, "Διακοπή", stop).build())
                .setOngoing(true)
                .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is controlled only through start intents.
        return null;
    }

    @Override
    public void onDestroy() {
        // Setting the field to null after release means ensurePlayer would build a fresh player if
        // the service object were used again.
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
