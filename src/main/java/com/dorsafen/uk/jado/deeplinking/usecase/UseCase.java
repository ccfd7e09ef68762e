/*
 * Strategy that sets a launch intent's data and extras from the link arguments, then returns that
 * intent.
 */
package com.dorsafen.uk.jado.deeplinking.usecase;

import android.content.Intent;

public interface UseCase {
    public Intent getLaunchIntent(String destinationPackage, Intent intent, String deepLinkUrl, String universalUrl, String partnerId);
}
