/*
 * Partner launch-intent builder. It appends the partner id as an iid query parameter to the
 * universal URL, or to a fixed browse URL when no universal URL is given, and sets the result as
 * the intent's data.
 */
package com.dorsafen.uk.jado.deeplinking.usecase;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.dorsafen.uk.jado.util.CollectionUtil;

public class GetPartnerAppLaunchIntentUseCase implements UseCase {

    private static final String TAG = "DeepLinkingHelper";


    @Override
    public Intent getLaunchIntent(String destinationPackage, Intent intent, String deepLinkUrl, String universalUrl, String partnerId) {
        Log.d(TAG,"getLaunchIntent using GetPartnerAppLaunchIntentUseCase " + partnerId);

        intent.setData( !CollectionUtil.isEmpty(universalUrl) ? Uri.parse(constructUniversalURL(universalUrl , partnerId)) :
                Uri.parse(constructUniversalURL("http://www.netflix.com/browse", partnerId)) );

        // This flag lets the intent also reach a package in the stopped state, such as one never
        // launched or one force-stopped.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);


        return intent;
    }

    /**
     * Always appends with "?", so url should carry no query string of its own. For example,
     * ".../browse" with id 7 becomes ".../browse?iid=7".
     */
    private String constructUniversalURL(String url, String partnerId) {
        StringBuilder sb = new StringBuilder(url);
        sb.append("?iid="+partnerId);

        Log.d(TAG,"constructUniversalURL: " + sb.toString());

        return sb.toString();
    }

}
