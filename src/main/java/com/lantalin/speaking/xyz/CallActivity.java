/*
 * Runs a two-party voice call through a WebSocket room server. When the socket opens it registers
 * Config_Var.roomid, and JSON text frames carrying peers drive the status line. Once a partner is
 * present, raw 16 kHz mono 16-bit PCM flows both ways as binary frames. Capture runs on its own
 * thread and sends each chunk it reads, while incoming binary frames are written into the playback
 * AudioTrack on the socket's thread. hangUp releases both audio objects, closes the socket and
 * finishes; the button, a socket close and onDestroy all call it.
 */
package com.lantalin.speaking.xyz;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Arrays;

import lantalin.xyz.R;

public class CallActivity extends Activity {
    private static final String LOG_TAG = "CallActivity";
    /**
     * Used for both capture and playback, so both ends must use the same rate, because frames
     * carry no header.
     */
    private static final int SAMPLE_RATE = 16000;

    TextView status;
    WebSocketClient socket;
    AudioRecord audioRecord;
    AudioTrack audioTrack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);
        status = findViewById(R.id.status);
        // Until the first peers message arrives, the status line shows the room id extra.
        status.setText(getIntent().getStringExtra("org.appspot.apprtc.ROOMID"));
        findViewById(R.id.hangup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hangUp();
            }
        });
        // This only asks for the permission; the call still connects, and without it startAudio
        // plays the partner but sends nothing.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        }

        // Config_Var.wsUrl and roomid must be filled before this activity starts; wsUrl is read
        // once here and roomid in onOpen.
        socket = new WebSocketClient(URI.create(Config_Var.wsUrl)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                // The room id is inserted into the JSON unescaped, so it must contain no double
                // quote or backslash.
                send("{\"cmd\":\"register\",\"roomid\":\"" + Config_Var.roomid + "\"}");
            }

            @Override
            public void onMessage(String message) {
                try {
                    // A text frame without an integer peers field is logged and ignored.
                    final int peers = new JSONObject(message).getInt("peers");
                    // UI and audio setup move to the main thread. A count of 0 only changes the
                    // text, so audio that has already started keeps running if the partner leaves.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (peers == 0) {
                                status.setText("Waiting for a partner");
                            } else {
                                status.setText("Connected");
                                startAudio();
                            }
                        }
                    });
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "Bad message: " + message, e);
                }
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                // The field is read once into a local, so the null check and the write use the
                // same track; frames that arrive before audio starts are dropped, and
                // WRITE_BLOCKING waits until the track accepts the whole frame.
                AudioTrack track = audioTrack;
                if (track != null) {
                    track.write(bytes, bytes.remaining(), AudioTrack.WRITE_BLOCKING);
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // Any close, local or remote, ends the activity through hangUp on the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hangUp();
                    }
                });
            }

            @Override
            public void onError(Exception ex) {
                Log.e(LOG_TAG, "Room connection failed", ex);
            }
        };
        socket.connect();
    }

    private void startAudio() {
        // The track doubles as the started flag, so later peers messages return here without
        // creating a second track or capture thread.
        if (audioTrack != null) {
            return;
        }
        // One minimum capture buffer size serves as the playback buffer, the microphone buffer and
        // the chunk size per read, so each frame sent holds at most that many bytes.
        final int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
        audioTrack.play();
        // Without the microphone permission, playback still runs but no capture starts, so the
        // call only listens.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        final AudioRecord microphone = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        microphone.startRecording();
        // Stored so hangUp can release it; the loop polls the state of this same object, so that
        // release is what ends the capture thread.
        audioRecord = microphone;
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[size];
                while (microphone.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    int read = microphone.read(buffer, 0, size);
                    // copyOf trims the chunk to the bytes actually read. Negative error results
                    // are skipped, and chunks are dropped while the socket is not open.
                    if (read > 0 && socket.isOpen()) {
                        socket.send(Arrays.copyOf(buffer, read));
                    }
                }
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        // After a hang-up from the button this runs again; the audio fields are already null, so
        // only the socket close and finish repeat.
        hangUp();
        super.onDestroy();
    }

    /**
     * Can run more than once, because the null checks skip audio that was already released.
     */
    private void hangUp() {
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
        socket.close();
        finish();
    }
}
