/*
 * Plays one video whose path comes from the moviePath extra, with the dictionaryName extra as the
 * window title. Playback is started from the prepared listener, so it begins only after the
 * VideoView has loaded the file.
 */
package info.lantador.ebpocket;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoActivity extends Activity {
    private VideoView mVideoView;
    private MediaController mMediaController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String path = intent.getStringExtra("moviePath");
        String dictionaryName = intent.getStringExtra("dictionaryName");

        setContentView(R.layout.video);
        setTitle(dictionaryName);

        mVideoView = (VideoView)findViewById(R.id.video);
        try {
            mMediaController = new MediaController(this);
            mVideoView.setMediaController(mMediaController);

            mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    // The controller timeout is in milliseconds, so passing the clip's duration
                    // keeps the controls up for about the length of the clip.
                    int duration = mVideoView.getDuration();
                    mMediaController.show(duration);
                    mVideoView.start();
                }
            });

            // The listener is attached before the path is set, because setting the path starts
            // preparation.
            mVideoView.setVideoPath(path);
            mVideoView.requestFocus();
        }
        catch (Exception e) {
        }
    }
}
