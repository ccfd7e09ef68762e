/*
 * Supplies the Google Cast options, with the receiver application id read from the
 * "platformconfig" JSON through ConfigProvider on each getCastOptions call. If reading that config
 * or its "googleCastReceiverAppId" key throws, the message is logged and the builder gets whatever
 * receiverAppId already holds. On a first failure that is the placeholder from the field
 * initializer.
 */
package com.dorsafen.uk.jado.googlecast;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.dorsafen.uk.jado.config.ConfigProvider;
import com.reactnative.googlecast.GoogleCastOptionsProvider;

import java.util.logging.Logger;

import org.json.JSONObject;

public class CastOptionsProvider extends GoogleCastOptionsProvider {
    private static final Logger LOGGER = Logger.getLogger(CastOptionsProvider.class .getName());
    private String receiverAppId = "CAST_RECEIVER_APP_ID";
    @Override
    public CastOptions getCastOptions(Context context) {
        try {
        JSONObject platformObj = ConfigProvider.getFileAsJson("platformconfig");
        LOGGER.info("CastOptionsProvider readPlatformconfig"+platformObj);
            // A null config object, a missing key or a non-string value all throw here, so each
            // one lands in the catch below.
            receiverAppId = (String)platformObj.get("googleCastReceiverAppId");
        } catch (Exception e) {
              LOGGER.info("CastOptionsProvider Exception in readind platformconfig.json for android "+e.getMessage());
          }
        CastOptions.Builder  castOptionsBuilder = new CastOptions.Builder();
        castOptionsBuilder.setReceiverApplicationId(receiverAppId);
       return castOptionsBuilder.build();
    }
}
