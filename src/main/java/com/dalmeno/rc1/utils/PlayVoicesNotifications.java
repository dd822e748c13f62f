/*
 * Plays a list of raw sound resources one after another on the alarm stream, from a background
 * thread. It first sets the alarm volume from the stored percentage and reads each clip's length.
 * It then loads every clip into a SoundPool, starts each one, and spins until that clip's length
 * has passed before starting the next.
 */
package com.dalmeno.rc1.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.bvblogic.dalmeno.R;

import java.util.List;

@SuppressWarnings("ALL")
public class PlayVoicesNotifications extends AsyncTask<Void, Void, Void> {

    private List<Integer> voices;
    private Context context;


    public PlayVoicesNotifications(Context context, List<Integer> voices) {
        this.context = context;
        this.voices = voices;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On Android 6.0 and later a short resource is put first; this inserts into the
            // caller's own list, so that list must be mutable.
            this.voices.add(0, R.raw.empty_short);
        }
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        int streamType = AudioManager.STREAM_ALARM;
        int volumeLevel = Preferences.of(context).getVolume();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(streamType);
        // The setting is a percentage of the stream maximum: 60 with a maximum of 7 gives (int)
        // 4.2 = 4, and flag 0 shows no volume UI.
        audioManager.setStreamVolume(streamType, (int) (maxVolume * (volumeLevel / 100f)), 0);
        // If the volume ends up at 0, nothing is loaded or played.
        if (audioManager.getStreamVolume(streamType) != 0) {
            String durations[] = new String[voices.size()];
            int ids[] = new int[voices.size()];
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            for (int i = 0; i < voices.size(); i++) {
                mediaMetadataRetriever.setDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + voices.get(i)));
                // The duration comes back as a string of milliseconds, which is parsed later with
                // Long.valueOf.
                durations[i] = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                Log.e("PLAY", "durations[" + i + "]: " + durations[i]);
            }
            try { mediaMetadataRetriever.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
            SoundPool soundPool;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                // Allows one stream per clip.
                soundPool = new SoundPool.Builder().setAudioAttributes(audioAttributes)
                        .setMaxStreams(voices.size())
                        .build();
            } else {
                soundPool = new SoundPool(voices.size(), AudioManager.STREAM_ALARM, 0);
            }
            for (int i = 0; i < voices.size(); i++) {
                // load returns an ID at once while decoding continues asynchronously.
                ids[i] = soundPool.load(context, voices.get(i), 1);
                Log.e("IN FOR", "IN FOR: id[:" + i + "]:  " + ids[i]);
            }
            for (int i = 0; i < voices.size(); i++) {
                // The start time is taken before play, so the wait below lasts durations[i] ms
                // from about the clip's start; a clip of "1500" holds this thread for 1.5 s.
                long wasTime = System.currentTimeMillis();
                Log.e("IN FOR", "IN FOR22: id[:" + i + "]:  " + ids[i]);
                soundPool.play(ids[i], 1, 1, 1, 0, 1);
                // busy-wait until the current clip has finished playing
                while (System.currentTimeMillis() < wasTime + Long.valueOf(durations[i])) {

                }
            }

            // Runs after the last wait and frees the loaded samples.
            soundPool.release();
        } else {
            return null;
        }
        return null;
    }

}
