/*
 * Robolectric tests that drive the home screen's tiles and then follow the started intents into
 * the exam, settings, share, rate and call screens. Helpers find a tile in the two-column rows of
 * the list, tap it while draining the main looper, and poll for work done on background threads.
 * The config and call tests start the ConfigServer and RoomServer from the stubs folder on ports
 * 8089 and 8090, the ones the app reaches. Tests set Config_Var fields directly before tapping,
 * because the call tile reads them.
 */
package com.lantalin.speaking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lantalin.speaking.xyz.CallActivity;
import com.lantalin.speaking.xyz.Config_Var;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import lantalin.xyz.R;
import server.ConfigServer;
import server.RoomServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit makes a new instance for each test, so every test gets a freshly created, started and
     * resumed home screen.
     */
    private final MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

    /**
     * The list's first child is a vertical layout of rows with two tiles each, so i = 5 is row 2,
     * column 1.
     */
    private View tile(int i) {
        ViewGroup list = (ViewGroup) ((ViewGroup) home.findViewById(R.id.dataList)).getChildAt(0);
        return ((ViewGroup) list.getChildAt(i / 2)).getChildAt(i % 2);
    }

    /**
     * Clicks tile i, runs pending main-thread work, then takes the intent of the next started
     * activity, which is null if the tap started none.
     */
    private Intent tap(int i) {
        tile(i).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(home).getNextStartedActivity();
    }

    /**
     * Polls up to 200 times 25 ms apart, about 5 seconds, and drains the main looper each time so
     * runOnUiThread posts from background threads can run; fails if the condition is still false.
     */
    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            LockSupport.parkNanos(25_000_000);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Builds the activity class named in the tapped intent with that same intent, so exam_type and
     * filename reach onCreate; asSubclass throws if the target is not an AudioRecordActivity.
     */
    private AudioRecordActivity exam(int i) throws Exception {
        Intent intent = tap(i);
        Class<?> screen = Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen.asSubclass(AudioRecordActivity.class), intent).setup().get();
    }

    /**
     * Taps Rate Us, sets the stars on the RatingBar that the rating dialog puts as the first child
     * of its frame, then presses Continue.
     */
    private void rate(float stars) {
        tap(7);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RatingBar) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setRating(stars);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void homeScreenShowsEightTilesAndRoutesThem() {
        // Tile order and titles must match exactly, and every tile must have a drawable.
        String[] titles = {"Full Exam", "Part One", "Part Two", "Part Three", "settings", "Speak with human", "Share", "Rate Us"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) tile(i).findViewById(R.id.title)).getText().toString());
            assertNotNull(((ImageView) tile(i).findViewById(R.id.image)).getDrawable());
        }
        // Full Exam must open the base exam screen with type 4, the value that selects all three
        // parts.
        Intent exam = tap(0);
        assertEquals(AudioRecordActivity.class.getName(), exam.getComponent().getClassName());
        assertEquals(4, exam.getIntExtra("exam_type", 0));
        assertEquals("Full Exam", exam.getCharSequenceExtra("filename").toString());
        // Part Two must open its subclass with type 2, so onCreate loads only part_two.
        Intent partTwo = tap(2);
        assertEquals(Part_Two_Activity.class.getName(), partTwo.getComponent().getClassName());
        assertEquals(2, partTwo.getIntExtra("exam_type", 0));
        assertEquals(Settings.class.getName(), tap(4).getComponent().getClassName());
    }

    @Test
    public void settingChangedInSettingsReachesTheCall() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        ((EditTextPreference) settings.findPreference("audiocodec")).setText("ISAC");
        // A non-empty turn makes the Speak with human tile start the call at once; the config test
        // shows that an empty one fetches the config first.
        Config_Var.turn = "turn:localhost:3478";
        Intent call = tap(5);
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("ws://localhost:8090", call.getDataString());
        assertEquals("ISAC", call.getStringExtra("org.appspot.apprtc.AUDIOCODEC"));
    }

    @Test
    public void callSettingsFallBackOnTypedMistakes() {
        Config_Var.turn = "turn:localhost:3478";
        PreferenceManager.getDefaultSharedPreferences(home).edit().putString("resolution", "1280 x 720").commit();
        Intent call = tap(5);
        assertEquals(1280, call.getIntExtra("org.appspot.apprtc.VIDEO_WIDTH", -1));
        assertEquals(720, call.getIntExtra("org.appspot.apprtc.VIDEO_HEIGHT", -1));
        PreferenceManager.getDefaultSharedPreferences(home).edit().putString("resolution", "abc").commit();
        assertEquals(0, tap(5).getIntExtra("org.appspot.apprtc.VIDEO_WIDTH", -1));
    }

    @Test
    public void shareOffersTheStoreLink() {
        // The tile starts a chooser, so the actual share intent is carried in its EXTRA_INTENT.
        Intent share = tap(6).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("play.google.com/store/apps/details?id=lantalin.xyz"));
    }

    @Test
    public void rateUsOpensTheStoreForEnoughStarsAndThanksForFewer() {
        // Five stars must lead to a second dialog whose button opens the store page.
        rate(5);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=lantalin.xyz", store.getDataString());
        // Two stars must fall below the threshold the home screen passes, so only the thanks toast
        // appears.
        rate(2);
        assertEquals("Thanks for the feedback", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fullExamGoesThroughThePartsRecordingEachAnswerToItsOwnFile() throws Exception {
        // Granted up front so that every Record tap starts recording instead of asking.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AudioRecordActivity exam = exam(0);
        List<String> questions = new ArrayList<>();
        // Rebuilds the expected questions in the same part order that onCreate uses for type 4.
        for (int part : new int[]{R.array.part_one, R.array.part_two, R.array.part_three}) {
            questions.addAll(Arrays.asList(exam.getResources().getStringArray(part)));
        }
        for (int i = 0; i < questions.size(); i++) {
            assertEquals(questions.get(i), exam.question.getText().toString());
            exam.record.performClick();
            // Answer i + 1 must go to its own file, e.g. i = 0 gives "Full Exam 1.3gp".
            String file = new File(exam.getFilesDir(), "Full Exam " + (i + 1) + ".3gp").getPath();
            assertEquals(file, shadowOf(exam.recorder).getOutputPath());
            // Next must stop and clear the recorder before moving on.
            exam.findViewById(R.id.next).performClick();
            assertNull(exam.recorder);
        }
        assertTrue(exam.isFinishing());
    }

    @Test
    public void partTwoShowsOnlyTheCueCardAndRecordsOnlyWithTheMicrophoneAllowed() throws Exception {
        AudioRecordActivity part = exam(2);
        assertTrue(part instanceof Part_Two_Activity);
        assertEquals(part.getResources().getStringArray(R.array.part_two)[0], part.question.getText().toString());
        // Without the permission the first tap only requests it, leaving recorder null.
        part.record.performClick();
        assertNull(part.recorder);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(part).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(part.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        part.record.performClick();
        assertEquals("Stop", part.record.getText().toString());
        part.record.performClick();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // Since one Next finishes the screen, part_two must hold exactly one entry.
        part.findViewById(R.id.next).performClick();
        assertTrue(part.isFinishing());
    }

    @Test
    public void firstTapFetchesTheConfigAndActsOnItsVersion() throws Exception {
        // Read relative to the working directory, then copied to a temp file so the test can
        // rewrite it without changing the sample.
        String json = Files.readString(Path.of("stubs/server/config.json"));
        Path config = Files.writeString(Files.createTempFile("config", ".json"), json);
        HttpServer server = ConfigServer.start(8089, config.toString());
        try {
            // An empty turn makes the tap fetch the config first; the fetch runs off the main
            // thread, so the test polls for the started activity.
            Config_Var.turn = "";
            tap(5);
            waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
            assertEquals("ws://localhost:8090", shadowOf(home).getNextStartedActivity().getDataString());

            // With version raised to 13, the same tap must open the store page instead of the
            // call.
            Files.writeString(config, json.replace("\"version\": 12", "\"version\": 13"));
            Config_Var.turn = "";
            tap(5);
            waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
            assertEquals("https://play.google.com/store/apps/details?id=lantalin.xyz", shadowOf(home).getNextStartedActivity().getDataString());

            Config_Var.turn = "";
            tap(5);
            // The fragment is removed before the fetch returns, and the fetch must still fill
            // Config_Var; the platform FragmentManager works here because
            // getSupportFragmentManager returns it in this build.
            home.getFragmentManager().beginTransaction().remove(home.getFragmentManager().getFragments().get(0)).commitNow();
            waitFor(() -> !Config_Var.turn.isEmpty());
        } finally {
            // Stopped in finally so port 8089 is free for later tests.
            server.stop(0);
        }
    }

    @Test
    public void configServerDownToasts() {
        Config_Var.turn = "";
        // Nothing listens on 8089 here, so the fetch must fail into this exact toast text,
        // trailing space included.
        tap(5);
        waitFor(() -> "Check your internet connection ".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void callJoinsTheRoomAndCarriesAudioBothWays() throws Exception {
        RoomServer room = new RoomServer(8090);
        room.start();
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The simulated microphone marks the first byte of each chunk with 7, sleeps 20 ms to pace
        // the capture loop and reports the whole buffer as read.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                audioData[offsetInBytes] = 7;
                LockSupport.parkNanos(20_000_000);
                return sizeInBytes;
            }
        });
        BlockingQueue<byte[]> played = new LinkedBlockingQueue<>();
        ShadowAudioTrack.addAudioDataListener((track, audioData, format) -> played.add(audioData));
        // A non-empty turn skips the config fetch, and wsUrl and roomid are set directly because
        // CallActivity reads them from Config_Var.
        Config_Var.turn = "turn:localhost:3478";
        Config_Var.wsUrl = "ws://localhost:8090";
        Config_Var.roomid = "speaking";
        CallActivity call = Robolectric.buildActivity(CallActivity.class, tap(5)).setup().get();
        TextView status = call.findViewById(R.id.status);
        // Alone in the room, the call must show that it is waiting.
        waitFor(() -> status.getText().toString().equals("Waiting for a partner"));

        BlockingQueue<ByteBuffer> heard = new LinkedBlockingQueue<>();
        WebSocketClient partner = new WebSocketClient(URI.create("ws://localhost:8090")) {
            public void onOpen(ServerHandshake handshake) {
                send("{\"cmd\":\"register\",\"roomid\":\"speaking\"}");
            }

            public void onMessage(String message) {
            }

            public void onMessage(ByteBuffer bytes) {
                heard.add(bytes);
            }

            public void onClose(int code, String reason, boolean remote) {
            }

            public void onError(Exception ex) {
            }
        };
        // Blocks until the handshake completes, so the registration message follows promptly.
        partner.connectBlocking();
        // A second member in the room must switch the status and start audio.
        waitFor(() -> status.getText().toString().equals("Connected"));
        partner.send(new byte[]{1, 2, 3});
        // Bytes from the partner must reach the call's AudioTrack unchanged.
        assertTrue(Arrays.equals(new byte[]{1, 2, 3}, played.poll(5, TimeUnit.SECONDS)));
        // A microphone chunk relayed to the partner must start with the 7 written by the simulated
        // source.
        assertEquals(7, heard.poll(5, TimeUnit.SECONDS).get(0));
        call.findViewById(R.id.hangup).performClick();
        assertTrue(call.isFinishing());
        partner.close();
        room.stop();
    }
}
