/*
 * React Native module, exposed to JavaScript as "DeepLinking", that opens another installed app by
 * package name. openApp asks the package manager for the app's launch intent, falling back to the
 * leanback (TV) launch intent. It switches the intent to ACTION_VIEW and passes it to a UseCase
 * chosen by whether a partner id is present. That UseCase fills in the data URI and extras before
 * the activity is started.
 */
package com.dorsafen.uk.jado.deeplinking;

import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.dorsafen.uk.jado.deeplinking.usecase.GetDeeplinkLaunchIntentUseCase;
import com.dorsafen.uk.jado.deeplinking.usecase.GetPartnerAppLaunchIntentUseCase;
import com.dorsafen.uk.jado.deeplinking.usecase.UseCase;
import com.dorsafen.uk.jado.util.CollectionUtil;

public class DeepLinkingHelper extends ReactContextBaseJavaModule {
    private static final String TAG = "DeepLinkingHelper";
    /**
     * Kept so openApp can reach the package manager and start activities.
     */
    private ReactApplicationContext reactContext;

    public DeepLinkingHelper(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    /**
     * Returns false when the package is empty or has neither a launcher nor a leanback launch
     * intent. Otherwise it starts the activity and returns true. JavaScript waits for the result.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public boolean openApp(String destinationPackage, String deepLinkUrl, String universalUrl, String partnerId) {
        Log.i(TAG,"deepLinkURI: " + deepLinkUrl);
        Log.i(TAG,"destinationPackage: " + destinationPackage);
        Log.i(TAG,"universalUrl: " + universalUrl);

        if (CollectionUtil.isEmpty(destinationPackage)){
            return false;
        }

        Intent launchIntent = reactContext.getPackageManager().getLaunchIntentForPackage(destinationPackage);
        Log.i(TAG,"launchIntent-1 : " + launchIntent);

        if (launchIntent == null) {
            // A null result here means the package has neither a phone nor a TV launcher entry.
            launchIntent = reactContext.getPackageManager().getLeanbackLaunchIntentForPackage(destinationPackage); // Trying to fetch TV app here.
        }

        if(launchIntent == null){
            return false;
        }

        // Set before the use case adds its data URI, so the target app receives the launch as a
        // request to view that URI.
        launchIntent.setAction(Intent.ACTION_VIEW);

        // A non-empty partnerId picks the partner variant, which always builds a URL carrying the
        // id. Otherwise the universal URL or the deep link is used as given.
        UseCase launchIntentFactory  = CollectionUtil.isEmpty(partnerId) ? new GetDeeplinkLaunchIntentUseCase() : new GetPartnerAppLaunchIntentUseCase();

        // The use case changes the intent in place and returns the same object.
        launchIntent = launchIntentFactory.getLaunchIntent(destinationPackage,launchIntent ,deepLinkUrl,universalUrl,partnerId);

        Log.i(TAG,"launchIntent-2 : " + launchIntent);

        reactContext. startActivity( launchIntent);

        return true;
    }

    @Override
    public String getName() {
        // JavaScript looks the module up under this name.
        return "DeepLinking";
    }

}
