/*
 * Takes the user through a list of speaking-exam questions and records one AMR-NB answer in a 3GP
 * file per question into app-private storage. onCreate builds the question list from the intent's
 * exam type and file prefix. The Record button starts or stops a MediaRecorder held in recorder.
 * Next stops any recording, moves current on and finishes after the last question. recorder is
 * non-null only while a recording is in progress, and both buttons and onDestroy depend on that.
 */
package com.lantalin.speaking;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lantalin.xyz.R;

public class AudioRecordActivity extends Activity {
    private static final String LOG_TAG = "AudioRecordActivity";

    List<String> questions = new ArrayList<>();
    /**
     * Zero-based index into questions of the question on screen; the output file uses current + 1.
     */
    int current;
    String filename;
    MediaRecorder recorder;
    TextView question;
    Button record;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_record);
        // String.valueOf turns a missing extra into the text "null", so filename itself is never
        // null.
        filename = String.valueOf(getIntent().getCharSequenceExtra("filename"));
        // Type 4, also the default when the extra is absent, takes all three parts in order; 1 to
        // 3 take only the matching array, e.g. type 2 matches only at i = 1, giving part_two.
        int examType = getIntent().getIntExtra("exam_type", 4);
        int[] parts = {R.array.part_one, R.array.part_two, R.array.part_three};
        for (int i = 0; i < parts.length; i++) {
            if (examType == 4 || examType == i + 1) {
                questions.addAll(Arrays.asList(getResources().getStringArray(parts[i])));
            }
        }
        question = findViewById(R.id.question);
        record = findViewById(R.id.record);
        // The chosen arrays must yield at least one question; with a type outside 1 to 4,
        // questions stays empty and get(0) throws.
        question.setText(questions.get(0));

        record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap while recording stops and saves instead of starting a second recorder.
                if (recorder != null) {
                    stopRecording();
                } else if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    // This only asks for the permission; nothing records until the user taps again
                    // after granting it.
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
                } else {
                    recorder = new MediaRecorder();
                    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    // MediaRecorder needs the source, then the output format, then the file and
                    // encoder, all before prepare(); calling them in another order throws
                    // IllegalStateException.
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                    // The name is the prefix, a space and the 1-based question number, so current
                    // = 2 with prefix Full Exam gives "Full Exam 3.3gp".
                    recorder.setOutputFile(new File(getFilesDir(), filename + " " + (current + 1) + ".3gp").getPath());
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                    try {
                        recorder.prepare();
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "prepare() failed", e);
                        // The recorder is released and cleared after a failed prepare, so the next
                        // tap starts afresh and Next does not call stop on a recorder that never
                        // started.
                        recorder.release();
                        recorder = null;
                        return;
                    }
                    recorder.start();
                    record.setText("Stop");
                }
            }
        });

        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping first saves the answer to the current question's file before current
                // moves on.
                if (recorder != null) {
                    stopRecording();
                }
                current++;
                if (current < questions.size()) {
                    question.setText(questions.get(current));
                } else {
                    // After the last question the screen closes rather than wrapping round.
                    finish();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A recording still running is released here without passing through stopRecording, so no
        // Saved toast appears.
        if (recorder != null) {
            recorder.release();
        }
        super.onDestroy();
    }

    /**
     * Requires a started recorder. It stops, releases and clears it, resets the button label and
     * confirms with a toast.
     */
    private void stopRecording() {
        recorder.stop();
        recorder.release();
        recorder = null;
        record.setText("Record");
        Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show();
    }
}
