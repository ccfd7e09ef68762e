/*
 * Declares a package-private display method that takes a parent ViewGroup and has an empty body.
 */
package dorsafen.otv.sdk;

import android.view.ViewGroup;

class IntegrationLogo {
    void display(ViewGroup parent) {
    }
}
