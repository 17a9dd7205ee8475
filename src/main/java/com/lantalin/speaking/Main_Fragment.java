/*
 * Builds the home grid of eight tiles and turns a tile tap into an action: one of the
 * exam-practice screens, settings, a share sheet, a rating prompt, or an audio call. onCreateView
 * fills parallel title and image lists, hands them to Adapter_main and registers this fragment as
 * its callback, so the adapter reports the tapped index to onDataReceived. For the call tile the
 * fragment first makes sure Config_Var holds server config, fetching it with a Volley POST in
 * api_call when it does not. connectToRoom then gathers call options and starts CallActivity. The
 * three sharedPrefGet helpers share one rule: intent extras when asked for, saved preferences
 * otherwise, and resource defaults as the fallback.
 */
package com.lantalin.speaking;

import static android.content.ContentValues.TAG;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.lantalin.speaking.xyz.CallActivity;
import com.lantalin.speaking.xyz.Config_Var;

import lantalin.xyz.R;

import guy4444.smartrate.SmartRate;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Adapter_main.AdapterCallback so the grid adapter can report taps back here; the link
 * is made in onCreateView through setCallback(this).
 */
public class Main_Fragment extends Fragment implements Adapter_main.AdapterCallback {
    private static final String LOG_TAG = "Main_Fragment";

    /**
     * Bundle key under which newInstance stores the position and onCreate reads it back.
     */
    private static final String ARG_POSITION = "position";
    /**
     * Grid adapter built in onCreateView from titles and images, whose indices must stay aligned
     * with the branch numbers in onDataReceived.
     */
    Adapter_main adapterFullpart;
    RecyclerView dataList;
    private int position;
    /**
     * Editor and reader for the private preference file "callme", both opened in onCreateView;
     * they are separate from sharedPref, which holds the call settings.
     */
    SharedPreferences.Editor editor;
    SharedPreferences sp;
    /**
     * Parallel lists: entry i of titles and entry i of images describe the same tile, and i is the
     * value later passed to onDataReceived.
     */
    List<String> titles;
    List<Integer> images;
    /**
     * Request code passed to startActivityForResult when CallActivity is launched.
     */
    private static final int CONNECTION_REQUEST = 1 ;

    /**
     * Receives the tapped tile index from the adapter and picks one action by it, in the order
     * titles were added: 0 full exam, 1 to 3 the three parts, 4 settings, 5 call, 6 share, 7 rate.
     * Any other value does nothing, and filename is only forwarded to the exam screens.
     */
    @Override
    public void onDataReceived(int data, CharSequence filename ) {
        if (data == 0) {
            // Tile 0 opens AudioRecordActivity with exam_type 4, while tiles 1, 2 and 3 open their
            // own part activities with exam_type equal to the index; "position" always carries the
            // index itself.
            Intent intent = new Intent(getContext(), AudioRecordActivity.class);
            intent.putExtra("filename", filename);
            intent.putExtra("position", data);
            intent.putExtra("exam_type", 4);
            getContext().startActivity(intent);
        } else if (data == 1) {
            Intent intent = new Intent(getContext(), Part_One_Activity.class);
            intent.putExtra("filename", filename);
            intent.putExtra("position", data);
            intent.putExtra("exam_type", 1);
            getContext().startActivity(intent);
        } else if (data == 2) {
            Intent intent = new Intent(getContext(), Part_Two_Activity.class);
            intent.putExtra("filename", filename);
            intent.putExtra("position", data);
            intent.putExtra("exam_type", 2);
            getContext().startActivity(intent);
        } else if (data == 3) {
            Intent intent = new Intent(getContext(), Part_Three_Activity.class);
            intent.putExtra("filename", filename);
            intent.putExtra("position", data);
            intent.putExtra("exam_type", 3);
            getContext().startActivity(intent);
        } else if (data == 4) {
            // Settings is started from the fragment with getActivity() as context, unlike the exam
            // branches, which start through getContext().
            startActivity(new Intent(getActivity(), Settings.class));
        } else if (data == 5) {

            // A turn value shorter than two characters counts as not yet loaded, so the config is
            // fetched first and api_call itself goes on to connectToRoom once the reply is parsed.
            // With config already present the call starts straight away.
            if (Config_Var.turn.length() < 2) {
                api_call();
            } else {
                // ads_count is raised only on this direct path; a call that starts after api_call
                // does not increment it.
                Config_Var.ads_count++;
                connectToRoom("Connecting..", false, false, false, 0);
            }

        } else if (data == 6) {
            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("text/plain");
            String appPackageName = getContext().getPackageName();

            // The share text is the shareBody string with the Play Store listing URL for this
            // package appended, e.g. package a.b gives "...details?id=a.b".
            String shareBody = getContext().getString(R.string.shareBody)+"https://play.google.com/store/apps/details?id=" + appPackageName;
            share.putExtra(Intent.EXTRA_SUBJECT, getContext().getString(R.string.app_name));
            share.putExtra(Intent.EXTRA_TEXT, shareBody);
            // A chooser is used so the user picks the receiving app each time, titled with the app
            // name.
            getContext().startActivity(Intent.createChooser(share, getContext().getResources().getString(R.string.app_name)));

        } else if (data == 7) {
            // Shows the SmartRate dialog with fixed English texts and an indigo accent colour; the
            // last argument 4 is passed to the library as it stands.
            SmartRate.Rate(
                    getActivity(),
                    "Rate Us",
                    "Tell others what you think about this app",
                    "Continue",
                    "Please take a moment and rate us on Google Play",
                    "click here",
                    "Cancel",
                    "Thanks for the feedback",
                    Color.parseColor("#3F51B5"),
                    4);

        }
    }

    /**
     * Default shared preferences holding the call settings that connectToRoom reads; it is set in
     * onCreateView, so connectToRoom must not run before the view exists.
     */
    private SharedPreferences sharedPref;
    /**
     * Preference keys resolved from string resources once in onCreateView and reused for each
     * call.
     */
    private String keyprefResolution;
    private String keyprefFps;
    private String keyprefVideoBitrateType;
    private String keyprefVideoBitrateValue;
    private String keyprefAudioBitrateType;
    private String keyprefAudioBitrateValue;
    private String keyprefRoomServerUrl;
    private Button recordAudio;
    private RequestQueue queue;

    /**
     * Creates the fragment with its position placed in the arguments bundle, so the value is
     * restored when the system recreates the fragment.
     */
    public static Main_Fragment newInstance(int position) {

        Main_Fragment frag = new Main_Fragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is non-null only when the fragment was made through newInstance; a
        // fragment created any other way throws here.
        position = getArguments().getInt(ARG_POSITION);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Titles and images are rebuilt as fresh lists each time the view is created, so returning
        // to the fragment never duplicates tiles.
        View v = inflater.inflate(R.layout.fragment_home, container, false);
        dataList = v.findViewById(R.id.dataList);
        titles = new ArrayList<>();
        images = new ArrayList<>();

        // The order here defines the tile indices used by onDataReceived; inserting or reordering
        // an entry shifts every later action.
        titles.add("Full Exam");
        titles.add("Part One");
        titles.add("Part Two");
        titles.add("Part Three");
        titles.add("settings");
        titles.add("Speak with human");
        titles.add("Share");
        titles.add("Rate Us");

        // Must be added in the same order and count as titles so each tile pairs its text with the
        // right icon.
        images.add(R.drawable.timer);
        images.add(R.drawable.part1);
        images.add(R.drawable.part2);
        images.add(R.drawable.part3);
        images.add(R.drawable.settings);
        images.add(R.drawable.phone);
        images.add(R.drawable.sharing);
        images.add(R.drawable.rating);


        adapterFullpart = new Adapter_main(getActivity(), titles, images);
        adapterFullpart.setCallback(this);
        // Two columns with vertical scrolling, so the eight tiles form four rows.
        GridLayoutManager lLayout = new GridLayoutManager(getContext(), 2, LinearLayoutManager.VERTICAL, false);
        dataList.setLayoutManager(lLayout);
        dataList.setAdapter(adapterFullpart);


        // Get default preferences object
        PreferenceManager.setDefaultValues(getContext(), R.xml.preferences, false);

        // The setDefaultValues call just above passes readAgain false, so the XML defaults are
        // applied once and the keys read later already hold values before the user ever opens
        // settings.
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        keyprefResolution = getString(R.string.pref_resolution_key);
        keyprefFps = getString(R.string.pref_fps_key);
        keyprefVideoBitrateType = getString(R.string.pref_maxvideobitrate_key);
        keyprefVideoBitrateValue = getString(R.string.pref_maxvideobitratevalue_key);
        keyprefAudioBitrateType = getString(R.string.pref_startaudiobitrate_key);
        keyprefAudioBitrateValue = getString(R.string.pref_startaudiobitratevalue_key);
        keyprefRoomServerUrl = getString(R.string.pref_room_server_url_key);
        // Two separate getSharedPreferences calls on the same file name; the editor writes to the
        // same file that sp reads.
        sp = getActivity().getSharedPreferences("callme", Context.MODE_PRIVATE);
        editor = getActivity().getSharedPreferences("callme", Context.MODE_PRIVATE).edit();


        return v;

    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
    }

    @Override
    public void onStart() {

        super.onStart();

    }

    /**
     * Collects every call option and starts CallActivity for result with them as extras. roomId is
     * used as given unless loopback is set, and when useValuesFromIntent is true each option comes
     * from the host activity's intent extras instead of saved preferences. Both callers in this
     * fragment pass "Connecting..", false, false, false and 0, so all values come from
     * preferences.
     */
    private void connectToRoom(String roomId, boolean commandLineRun, boolean loopback,
                               boolean useValuesFromIntent, int runTimeMs) {

        // In loopback mode the given room id is replaced by a random number from 0 to 99999999,
        // rendered as decimal text.
        if (loopback) {
            roomId = Integer.toString((new Random()).nextInt(100000000));
        }

        // The server URL always comes from preferences, even when useValuesFromIntent is true; it
        // becomes the intent data below.
        String roomServerUrl = sharedPref.getString(keyprefRoomServerUrl, getString(R.string.pref_room_server_url_default));

        // Read but not used: calls are always started as audio-only.
        sharedPrefGetBoolean(R.string.pref_videocall_key,
                "org.appspot.apprtc.VIDEO_CALL", R.string.pref_videocall_default, useValuesFromIntent);
        // Each helper call must name the preference key, intent extra and default resource of one
        // and the same setting, since the helper picks among the three.
        boolean useScreencapture = sharedPrefGetBoolean(R.string.pref_screencapture_key,
                "org.appspot.apprtc.SCREENCAPTURE", R.string.pref_screencapture_default, useValuesFromIntent);
        boolean useCamera2 = sharedPrefGetBoolean(R.string.pref_camera2_key, "org.appspot.apprtc.CAMERA2",
                R.string.pref_camera2_default, useValuesFromIntent);
        String videoCodec = sharedPrefGetString(R.string.pref_videocodec_key,
                "org.appspot.apprtc.VIDEOCODEC", R.string.pref_videocodec_default, useValuesFromIntent);
        String audioCodec = sharedPrefGetString(R.string.pref_audiocodec_key,
                "org.appspot.apprtc.AUDIOCODEC", R.string.pref_audiocodec_default, useValuesFromIntent);
        boolean hwCodec = sharedPrefGetBoolean(R.string.pref_hwcodec_key,
                "org.appspot.apprtc.HWCODEC", R.string.pref_hwcodec_default, useValuesFromIntent);
        boolean captureToTexture = sharedPrefGetBoolean(R.string.pref_capturetotexture_key,
                "org.appspot.apprtc.CAPTURETOTEXTURE", R.string.pref_capturetotexture_default, useValuesFromIntent);
        boolean flexfecEnabled = sharedPrefGetBoolean(R.string.pref_flexfec_key,
                "org.appspot.apprtc.FLEXFEC", R.string.pref_flexfec_default, useValuesFromIntent);
        boolean noAudioProcessing = sharedPrefGetBoolean(R.string.pref_noaudioprocessing_key,
                "org.appspot.apprtc.NOAUDIOPROCESSING", R.string.pref_noaudioprocessing_default, useValuesFromIntent);
        boolean aecDump = sharedPrefGetBoolean(R.string.pref_aecdump_key,
                "org.appspot.apprtc.AECDUMP", R.string.pref_aecdump_default, useValuesFromIntent);
        boolean useOpenSLES = sharedPrefGetBoolean(R.string.pref_opensles_key,
                "org.appspot.apprtc.OPENSLES", R.string.pref_opensles_default, useValuesFromIntent);
        boolean disableBuiltInAEC = sharedPrefGetBoolean(R.string.pref_disable_built_in_aec_key,
                "org.appspot.apprtc.DISABLE_BUILT_IN_AEC", R.string.pref_disable_built_in_aec_default, useValuesFromIntent);
        boolean disableBuiltInAGC = sharedPrefGetBoolean(R.string.pref_disable_built_in_agc_key,
                "org.appspot.apprtc.DISABLE_BUILT_IN_AGC", R.string.pref_disable_built_in_agc_default, useValuesFromIntent);
        boolean disableBuiltInNS = sharedPrefGetBoolean(R.string.pref_disable_built_in_ns_key,
                "org.appspot.apprtc.DISABLE_BUILT_IN_NS", R.string.pref_disable_built_in_ns_default, useValuesFromIntent);
        boolean disableWebRtcAGCAndHPF = sharedPrefGetBoolean(R.string.pref_disable_webrtc_agc_and_hpf_key,
                "org.appspot.apprtc.DISABLE_WEBRTC_GAIN_CONTROL", R.string.pref_disable_webrtc_agc_and_hpf_default, useValuesFromIntent);

        // Zero means not chosen; an intent value is taken only when asked for, and a 0 by 0 result
        // falls back to the resolution preference.
        int videoWidth = 0;
        int videoHeight = 0;
        if (useValuesFromIntent) {
            videoWidth = getActivity().getIntent().getIntExtra("org.appspot.apprtc.VIDEO_WIDTH", 0);
            videoHeight = getActivity().getIntent().getIntExtra("org.appspot.apprtc.VIDEO_HEIGHT", 0);
        }
        if (videoWidth == 0 && videoHeight == 0) {
            String resolution =
                    sharedPref.getString(keyprefResolution, getString(R.string.pref_resolution_default));
            // The resolution text is split on runs of spaces and the letter x, e.g. "1280 x 720"
            // gives ["1280", "720"]. Any other token count leaves both sizes at 0, and a
            // non-numeric part resets both to 0 and logs the text.
            String[] dimensions = resolution.split("[ x]+");
            if (dimensions.length == 2) {
                try {
                    videoWidth = Integer.parseInt(dimensions[0]);
                    videoHeight = Integer.parseInt(dimensions[1]);
                } catch (NumberFormatException e) {
                    videoWidth = 0;
                    videoHeight = 0;
                    Log.e(TAG, "Wrong video resolution setting: " + resolution);
                }
            }
        }

        int cameraFps = 0;
        if (useValuesFromIntent) {
            cameraFps = getActivity().getIntent().getIntExtra("org.appspot.apprtc.VIDEO_FPS", 0);
        }
        if (cameraFps == 0) {
            String fps = sharedPref.getString(keyprefFps, getString(R.string.pref_fps_default));
            // The fps text is split the same way and only the first token is parsed, e.g. "30 fps"
            // gives ["30", "fps"] and so 30; a single-token value leaves 0.
            String[] fpsValues = fps.split("[ x]+");
            if (fpsValues.length == 2) {
                try {
                    cameraFps = Integer.parseInt(fpsValues[0]);
                } catch (NumberFormatException e) {
                    cameraFps = 0;
                    Log.e(TAG, "Wrong camera fps setting: " + fps);
                }
            }
        }

        // This extra name is spelled differently from the others; the value is read and written
        // under exactly this string, so both places must change together.
        boolean captureToTextureEnabled = sharedPrefGetBoolean(R.string.pref_capturequalityslider_key,
                "org.appsopt.apprtc.VIDEO_CAPTUREQUALITYSLIDER",
                R.string.pref_capturequalityslider_default, useValuesFromIntent);

        // A start bitrate of 0 means none. When the saved type equals its default, no value is
        // read and 0 is sent; any other type reads the stored value, whose parse is not guarded,
        // so it must be numeric.
        int videoStartBitrate = 0;
        if (useValuesFromIntent) {
            videoStartBitrate = getActivity().getIntent().getIntExtra("org.appspot.apprtc.VIDEO_BITRATE", 0);
        }
        if (videoStartBitrate == 0) {
            String bitrateTypeDefault = getString(R.string.pref_maxvideobitrate_default);
            String bitrateType = sharedPref.getString(keyprefVideoBitrateType, bitrateTypeDefault);
            if (!bitrateType.equals(bitrateTypeDefault)) {
                String bitrateValue = sharedPref.getString(keyprefVideoBitrateValue,
                        getString(R.string.pref_maxvideobitratevalue_default));
                videoStartBitrate = Integer.parseInt(bitrateValue);
            }
        }

        // Same scheme as the video bitrate, using the audio keys and defaults.
        int audioStartBitrate = 0;
        if (useValuesFromIntent) {
            audioStartBitrate = getActivity().getIntent().getIntExtra("org.appspot.apprtc.AUDIO_BITRATE", 0);
        }
        if (audioStartBitrate == 0) {
            String bitrateTypeDefault = getString(R.string.pref_startaudiobitrate_default);
            String bitrateType = sharedPref.getString(keyprefAudioBitrateType, bitrateTypeDefault);
            if (!bitrateType.equals(bitrateTypeDefault)) {
                String bitrateValue = sharedPref.getString(keyprefAudioBitrateValue,
                        getString(R.string.pref_startaudiobitratevalue_default));
                audioStartBitrate = Integer.parseInt(bitrateValue);
            }
        }

        boolean displayHud = sharedPrefGetBoolean(R.string.pref_displayhud_key,
                "org.appspot.apprtc.DISPLAY_HUD", R.string.pref_displayhud_default, useValuesFromIntent);

        boolean tracing = sharedPrefGetBoolean(R.string.pref_tracing_key, "org.appspot.apprtc.TRACING",
                R.string.pref_tracing_default, useValuesFromIntent);

        boolean dataChannelEnabled = sharedPrefGetBoolean(R.string.pref_enable_datachannel_key,
                "org.appspot.apprtc.DATA_CHANNEL_ENABLED", R.string.pref_enable_datachannel_default, useValuesFromIntent);
        boolean ordered = sharedPrefGetBoolean(R.string.pref_ordered_key, "org.appspot.apprtc.ORDERED",
                R.string.pref_ordered_default, useValuesFromIntent);
        boolean negotiated = sharedPrefGetBoolean(R.string.pref_negotiated_key,
                "org.appspot.apprtc.NEGOTIATED", R.string.pref_negotiated_default, useValuesFromIntent);
        // Data-channel numbers go through sharedPrefGetInteger, so bad stored text falls back to
        // the resource default instead of failing.
        int maxRetrMs = sharedPrefGetInteger(R.string.pref_max_retransmit_time_ms_key,
                "org.appspot.apprtc.MAX_RETRANSMITS_MS", R.string.pref_max_retransmit_time_ms_default,
                useValuesFromIntent);
        int maxRetrans = sharedPrefGetInteger(R.string.pref_max_retransmits_key,
                "org.appspot.apprtc.MAX_RETRANSMITS", R.string.pref_max_retransmits_default, useValuesFromIntent);
        int id = sharedPrefGetInteger(R.string.pref_data_id_key,
                "org.appspot.apprtc.ID", R.string.pref_data_id_default, useValuesFromIntent);
        String protocol = sharedPrefGetString(R.string.pref_data_protocol_key,
                "org.appspot.apprtc.PROTOCOL", R.string.pref_data_protocol_default, useValuesFromIntent);

        // Start the call activity.
        Uri uri = Uri.parse(roomServerUrl);
        // The intent data carries the room server URI, and the extras carry the options gathered
        // above.
        Intent intent = new Intent(getActivity(), CallActivity.class);

        intent.setData(uri);
        intent.putExtra("org.appspot.apprtc.ROOMID", roomId);
        intent.putExtra("org.appspot.apprtc.LOOPBACK", loopback);
        intent.putExtra("org.appspot.apprtc.VIDEO_CALL", false);
        intent.putExtra("org.appspot.apprtc.SCREENCAPTURE", useScreencapture);
        intent.putExtra("org.appspot.apprtc.CAMERA2", useCamera2);
        intent.putExtra("org.appspot.apprtc.VIDEO_WIDTH", videoWidth);
        intent.putExtra("org.appspot.apprtc.VIDEO_HEIGHT", videoHeight);
        intent.putExtra("org.appspot.apprtc.VIDEO_FPS", cameraFps);
        intent.putExtra("org.appsopt.apprtc.VIDEO_CAPTUREQUALITYSLIDER", captureToTextureEnabled);
        intent.putExtra("org.appspot.apprtc.VIDEO_BITRATE", videoStartBitrate);
        intent.putExtra("org.appspot.apprtc.VIDEOCODEC", videoCodec);
        intent.putExtra("org.appspot.apprtc.HWCODEC", hwCodec);
        intent.putExtra("org.appspot.apprtc.CAPTURETOTEXTURE", captureToTexture);
        intent.putExtra("org.appspot.apprtc.FLEXFEC", flexfecEnabled);
        intent.putExtra("org.appspot.apprtc.NOAUDIOPROCESSING", noAudioProcessing);
        intent.putExtra("org.appspot.apprtc.AECDUMP", aecDump);
        intent.putExtra("org.appspot.apprtc.OPENSLES", useOpenSLES);
        intent.putExtra("org.appspot.apprtc.DISABLE_BUILT_IN_AEC", disableBuiltInAEC);
        intent.putExtra("org.appspot.apprtc.DISABLE_BUILT_IN_AGC", disableBuiltInAGC);
        intent.putExtra("org.appspot.apprtc.DISABLE_BUILT_IN_NS", disableBuiltInNS);
        intent.putExtra("org.appspot.apprtc.DISABLE_WEBRTC_GAIN_CONTROL", disableWebRtcAGCAndHPF);
        intent.putExtra("org.appspot.apprtc.AUDIO_BITRATE", audioStartBitrate);
        intent.putExtra("org.appspot.apprtc.AUDIOCODEC", audioCodec);
        intent.putExtra("org.appspot.apprtc.DISPLAY_HUD", displayHud);
        intent.putExtra("org.appspot.apprtc.TRACING", tracing);
        intent.putExtra("org.appspot.apprtc.CMDLINE", commandLineRun);
        intent.putExtra("org.appspot.apprtc.RUNTIME", runTimeMs);

        intent.putExtra("org.appspot.apprtc.DATA_CHANNEL_ENABLED", dataChannelEnabled);

        // The detailed channel options are attached only when the data channel is enabled;
        // otherwise CallActivity gets just the flag.
        if (dataChannelEnabled) {
            intent.putExtra("org.appspot.apprtc.ORDERED", ordered);
            intent.putExtra("org.appspot.apprtc.MAX_RETRANSMITS_MS", maxRetrMs);
            intent.putExtra("org.appspot.apprtc.MAX_RETRANSMITS", maxRetrans);
            intent.putExtra("org.appspot.apprtc.PROTOCOL", protocol);
            intent.putExtra("org.appspot.apprtc.NEGOTIATED", negotiated);
            intent.putExtra("org.appspot.apprtc.ID", id);
        }

        // File-related extras are copied only when present on the host intent, so absent ones stay
        // absent rather than becoming null or 0.
        if (useValuesFromIntent) {
            if (getActivity().getIntent().hasExtra("org.appspot.apprtc.VIDEO_FILE_AS_CAMERA")) {
                String videoFileAsCamera =
                        getActivity().getIntent().getStringExtra("org.appspot.apprtc.VIDEO_FILE_AS_CAMERA");
                intent.putExtra("org.appspot.apprtc.VIDEO_FILE_AS_CAMERA", videoFileAsCamera);
            }

            if (getActivity().getIntent().hasExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE")) {
                String saveRemoteVideoToFile =
                        getActivity().getIntent().getStringExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE");
                intent.putExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE", saveRemoteVideoToFile);
            }

            if (getActivity().getIntent().hasExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE_WIDTH")) {
                int videoOutWidth =
                        getActivity().getIntent().getIntExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE_WIDTH", 0);
                intent.putExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE_WIDTH", videoOutWidth);
            }

            if (getActivity().getIntent().hasExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE_HEIGHT")) {
                int videoOutHeight =
                        getActivity().getIntent().getIntExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE_HEIGHT", 0);
                intent.putExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE_HEIGHT", videoOutHeight);
            }

        }

        // Started for result with CONNECTION_REQUEST so the reply is routed back to this fragment.
        startActivityForResult(intent, CONNECTION_REQUEST);
    }

    /**
     * Returns the intent extra when useFromIntent is set, falling back to the resource default
     * when that extra is missing; otherwise returns the stored preference, with the same default.
     */
    private String sharedPrefGetString(
            int attributeId, String intentName, int defaultId, boolean useFromIntent) {
        String defaultValue = getString(defaultId);
        if (useFromIntent) {
            String value = getActivity().getIntent().getStringExtra(intentName);
            if (value != null) {
                return value;
            }
            return defaultValue;
        } else {
            String attributeName = getString(attributeId);
            return sharedPref.getString(attributeName, defaultValue);
        }
    }

    /**
     * The default resource text becomes true only for "true" in any letter case, and any other
     * text gives false; the value is then taken from the intent extra or the preference with that
     * default.
     */
    private boolean sharedPrefGetBoolean(
            int attributeId, String intentName, int defaultId, boolean useFromIntent) {
        boolean defaultValue = Boolean.valueOf(getString(defaultId));
        if (useFromIntent) {
            return getActivity().getIntent().getBooleanExtra(intentName, defaultValue);
        } else {
            String attributeName = getString(attributeId);
            return sharedPref.getBoolean(attributeName, defaultValue);
        }
    }

    /**
     * Integers are stored as text in preferences, so the value is parsed here and unparsable text
     * is logged and replaced by the default. The default resource itself is parsed first without a
     * guard and must be numeric, and when reading from the intent the extra must be an int.
     */
    private int sharedPrefGetInteger(
            int attributeId, String intentName, int defaultId, boolean useFromIntent) {
        String defaultString = getString(defaultId);
        int defaultValue = Integer.parseInt(defaultString);
        if (useFromIntent) {
            return getActivity().getIntent().getIntExtra(intentName, defaultValue);
        } else {
            String attributeName = getString(attributeId);
            String value = sharedPref.getString(attributeName, defaultString);
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Wrong setting for: " + attributeName + ":" + value);
                return defaultValue;
            }
        }
    }


    /**
     * Posts a version body to Config_Var.app_config, decodes the reply into Config_Var fields,
     * then either sends the user to the update link or starts the call. It runs only from the call
     * tile while turn is not yet loaded.
     */
    private void api_call() {


        JSONObject jsonBody = new JSONObject();
        try {

            // The body carries the same number 12 that is compared with the server version below,
            // so both must change together.
            jsonBody.put("version", 12);


        } catch (JSONException e) {
            e.printStackTrace();
        }
        // One queue is created lazily per fragment instance and reused by later taps.
        if (queue == null) queue = Volley.newRequestQueue(getActivity());


        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Config_Var.app_config, jsonBody,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        try {


                            // The "id" field is trimmed, reversed character by character and then
                            // read as hex, e.g. "3231" reversed is "1323", giving the bytes 0x13
                            // and 0x23.
                            String id = response.optString("id");
                            StringBuffer reverse = new StringBuffer(id.trim()).reverse();
                            String pass = "KEY_PLACEHOLDER";
                            // The decoded bytes are turned into text with the platform default
                            // charset and parsed as a JSON object holding the server config.
                            JSONObject config = new JSONObject(new String(hexToBytes(pass, reverse.toString())));

                            // Each getString and getInt throws JSONException on a missing or
                            // wrongly typed key; the catch below then ends the update partway,
                            // leaving the fields set so far changed and the call not started.
                            Config_Var.user = config.getString("user");
                            Config_Var.pass = config.getString("pass");
                            Config_Var.wsUrl = config.getString("wsRoom");
                            Config_Var.turn = config.getString("turn");
                            Config_Var.appurl = config.getString("appurl");
                            Config_Var.roomid = config.getString("roomid");
                            Config_Var.version = config.getInt("version");
                            Config_Var.ads_per = config.getInt("ads_per");
                            Config_Var.client_min = config.getInt("client_min");
                            Config_Var.client_max = config.getInt("client_max");
                            Config_Var.interstitialAd = config.getString("interstitialAd");

                            Config_Var.nativeAd = config.getString("nativeAd");
                            Config_Var.is_machine = config.getString("is_machine");


                            // The reply can arrive after the fragment has left its activity;
                            // returning here skips the UI steps while the config fields above stay
                            // stored.
                            if (!isAdded()) return;
                            int app_ver = 12;
                            // If the server version is newer than this build's 12, appurl is
                            // opened in a viewer instead of starting the call; an equal or older
                            // version starts the call.
                            if (app_ver < Config_Var.version) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Config_Var.appurl));
                                startActivity(browserIntent);
                            } else {
                                connectToRoom("Connecting..", false, false, false, 0);
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the user only sees a toast and nothing is stored, so the next tap on
                // the call tile fetches again.
                if (!isAdded()) return;
                Toast.makeText(getActivity(), "Check your internet connection ", Toast.LENGTH_LONG).show();
            }
        });

        // Allows 30 seconds per attempt, with Volley's default retry count and backoff multiplier.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The whole queue cache is cleared before each send.
        queue.getCache().clear();
        queue.add(jsonObjectRequest);
    }

    // Decodes a hex string into bytes; the key is not used.
    public byte[] hexToBytes(String key, String in) {

        // Each pair of hex digits becomes one byte, e.g. "4a7b" gives 0x4a and 0x7b; the length
        // must be even, since an odd length makes charAt(i + 1) run past the end and throw.
        int len = in.length();
        byte[] data = new byte[len / 2];
        // The high digit is shifted left by four and added to the low digit, and the cast keeps
        // the low eight bits, so "ff" gives -1.
        for (int i = 0; i < len; i += 2)
            data[i / 2] = (byte) ((Character.digit(in.charAt(i), 16) << 4) + Character.digit(in.charAt(i + 1), 16));
        return data;
    }

}
