/*
 * Exposes a React Native module, reached from JavaScript as WEPanorama, that reports device
 * capabilities as constants and starts native viewer activities. getConstants sets the static
 * supportsCardboard flag, and launchPanorama reads it to choose the VR or the plain panorama
 * activity. The flag therefore stays true until getConstants has run. launchPanorama turns an
 * options map into intent extras, while launchSimplePlayer resolves a bundled asset path for
 * SimplePlayerActivity.
 */
package com.dalnoren.rnpanorama;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.dalnoren.mediaplayer.VideoPlayer;
import com.dalnoren.panorama.PanoramaActivity;
import com.dalnoren.panorama.PanoramaActivityVR;

import java.util.HashMap;
import java.util.Map;

/**
 * Module to launch native Panorama Viewer Activity
 *
 */
public class PanoramaModule extends ReactContextBaseJavaModule {

    /**
     * Shared by all instances and only ever cleared by getConstants, never set back to true;
     * launchPanorama ANDs the caller's vrModeEnabled with it.
     */
    static boolean supportsCardboard = true;

    public PanoramaModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<String, Object>();

        constants.put("Supports4KVideo", VideoPlayer.supports4kVideo());

        Context context = getReactApplicationContext();
        // A smallestScreenWidthDp of 600 or more (for example a 600dp tablet) disables Cardboard,
        // while 599 or less keeps it.
        Configuration config = context.getResources().getConfiguration();

        //check if it can support phone cardboard (need gyro and a phone-sized screen)
        if( config.smallestScreenWidthDp >= 600) supportsCardboard = false;

        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // A device with no default gyroscope also loses Cardboard support, whatever its screen
        // width.
        if(manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)==null){
            supportsCardboard = false;
        }

        constants.put("SupportsCardboard", supportsCardboard);

        return constants;
    }


    @Override
    public String getName() {
        return "WEPanorama";
    }

    /**
     * Launches the Panorama Activity
     *
     * @param data ReadableMap data to pass to the PanoramaActivity
     */
    @ReactMethod
    public void launchPanorama(ReadableMap data) {

        String url = null;

        if(data.hasKey("url")){
            url = data.getString("url");
        }

        // Read after url, so video_url wins when both keys are present; with neither, url stays
        // null and nothing is launched.
        if(data.hasKey("video_url")){
            url = data.getString("video_url");
        }

        String title="";

        if(data.hasKey("title")){
            title = data.getString("title");
        }

        int vrModeEnabled = 0;
        if(data.hasKey("vrModeEnabled")){
            // Becomes 1 only when the caller asks for VR and supportsCardboard still holds, and
            // that 1 selects PanoramaActivityVR below.
            vrModeEnabled = data.getBoolean("vrModeEnabled") && supportsCardboard ? 1 : 0;
        }

        boolean dismissWhenFinished = true;
        if(data.hasKey("dismissWhenFinished")){
            dismissWhenFinished = data.getBoolean("dismissWhenFinished");
        }

        boolean isS3D = false;
        boolean isSideBySide = false;
        String format = "";
        boolean swapEyes = false;

        if(data.hasKey("format")) {
            // Uppercased so matching ignores case; an absent or null format stays empty and leaves
            // all three stereo flags false.
            if (data.getString("format") != null) format = data.getString("format").toUpperCase();
        }

        isS3D = format.contains("S3D");
        // These are plain substring tests. For "sbs_rl", uppercased to "SBS_RL", RL sets both
        // swapEyes and isSideBySide, and isSideBySide then forces isS3D. "BT" sets swapEyes
        // without isSideBySide.
        swapEyes = (format.contains("RL") || format.contains("BT") || format.contains("SWAP"));
        isSideBySide = (format.contains("SBS") || format.contains("LR") || format.contains("RL"));

        isS3D = isS3D || isSideBySide;

        if(url!=null){
            Context context = getCurrentActivity();
            Intent intent = new Intent(context, vrModeEnabled!=0 ? PanoramaActivityVR.class : PanoramaActivity.class);
            intent.putExtra("title", title);
            intent.putExtra("url", url);
            intent.putExtra("isS3D", isS3D);
            intent.putExtra("swapEyes", swapEyes);
            intent.putExtra("isSideBySide", isSideBySide);
            intent.putExtra("dismissWhenFinished", dismissWhenFinished);
            context.startActivity(intent);
        }
    }

    @ReactMethod
    public void launchSimplePlayer(ReadableMap data) {

        String url = null;

        if(data.hasKey("url")){
            url = "file:///android_asset/"+data.getString("url");
        }


        if(url!=null){
            Context context = getCurrentActivity();
            Intent intent = new Intent(context, SimplePlayerActivity.class);
            intent.putExtra("url", url);
            context.startActivity(intent);
        }

    }

}
