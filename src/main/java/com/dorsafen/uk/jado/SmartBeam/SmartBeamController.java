/*
 * Decides at construction whether SmartBeam is enabled, reading the boolean SMARTBEAM entry of the
 * features object in the platformconfig JSON, and each public method checks that flag before doing
 * anything.
 */
package com.dorsafen.uk.jado.SmartBeam;

import android.content.Context;

import com.dorsafen.uk.jado.config.ConfigProvider;

import java.util.logging.Logger;

import org.json.JSONObject;

public class SmartBeamController {
    private String redirectedURL;
    private JSONObject config;
    
    private Boolean      isEnabled = true;
    private Boolean      isAvailable = true;

    private static final Logger LOGGER = Logger.getLogger(SmartBeamController.class.getName());

    public SmartBeamController(Context context) {
        redirectedURL ="";
            // Any failure here, such as a missing file, missing key or non-boolean value, is
            // logged and leaves isEnabled at its default of true, so a config without the entry
            // still counts as enabled.
            try {
                config = ConfigProvider.getFileAsJson("platformconfig");
                JSONObject features = (JSONObject)config.get("features");
                isEnabled = features.getBoolean("SMARTBEAM") ;
            } catch (Exception e){
                LOGGER.info("BpkMdnsMgr SmartBeamController catch " + e.toString());
            }
    }

    public void initSmartBeamLib(String homeNetworkPublicKey, String homeNetworkUuid, String jadoUserSecret) {
        if(isEnabled){
        }
    }

    public void releaseSmartBeamLib () {
        if(isEnabled){
        }
    }

    /**
     * Returns the stored redirect URL when enabled, which starts as an empty string, and an empty
     * string otherwise.
     */
    public String getGatewayStreamingURL(String streamURL){
        if(isEnabled){

            return redirectedURL;
        }
        else
            return "";
    }

    public void stopSmartBeamSession() {
        if(isEnabled){
        }
    }

    public void onSessionStartSmartLib () {
        if(isEnabled){
        }
    }

}
