/*
 * Default launch-intent builder. It sets the intent's data to the universal URL when that is
 * non-empty, otherwise to the deep-link URL. It adds a source extra for one particular package.
 */
package com.dorsafen.uk.jado.deeplinking.usecase;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.dorsafen.uk.jado.util.CollectionUtil;

public class GetDeeplinkLaunchIntentUseCase implements UseCase {

    private static final String TAG = "DeepLinkingHelper";

    @Override
    public Intent getLaunchIntent(String destinationPackage, Intent intent, String deepLinkUrl, String universalUrl, String partnerId) {
        Log.d(TAG,"getLaunchIntent using GetDeeplinkLaunchIntentUseCase ");

        intent.setData( !CollectionUtil.isEmpty(universalUrl) ? Uri.parse(universalUrl) : Uri.parse(deepLinkUrl) );

        // Exact package-name match only; any other destination gets just the data URI.
        if (destinationPackage.equals("com.netflix.ninja")) {
            intent.putExtra("source", "30");
        }

        return intent;
    }

}
