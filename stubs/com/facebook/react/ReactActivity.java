// Stand-in for React Native's ReactActivity: the activity that hosts the React app through its
// ReactActivityDelegate.
package com.facebook.react;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.ComponentActivity;

/**
 * Extends androidx ComponentActivity here, whereas React Native's ReactActivity extends
 * AppCompatActivity and also forwards key, back-press and permission events to its delegate.
 */
public abstract class ReactActivity extends ComponentActivity {
  private final ReactActivityDelegate delegate;

  protected ReactActivity() {
    delegate = createReactActivityDelegate();
  }

  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    delegate.onCreate(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    delegate.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    delegate.onPause();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    delegate.onDestroy();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    delegate.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onNewIntent(Intent intent) {
    if (!delegate.onNewIntent(intent)) {
      super.onNewIntent(intent);
    }
  }

  protected final ReactNativeHost getReactNativeHost() {
    return delegate.getReactNativeHost();
  }

  protected final ReactInstanceManager getReactInstanceManager() {
    return delegate.getReactInstanceManager();
  }
}
