/*
 * Activity used by the tests to start a config load in onCreate, count afterInit calls, and end
 * JAdManager's work in onDestroy.
 */
package com.brasazo.pushads;

import android.app.Activity;
import android.os.Bundle;

/** The example: an app's activity that loads the push ads' config and shows them. */
public class ExampleActivity extends Activity implements InitAction {
  
  /**
   * Number of times afterInit has run, checked by the tests.
   */
  int inits = 0;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // init has to come before loadConfig, which uses the config name and the callback passed here.
    JAdManager.init(this, "config.txt", this);
    JAdManager.loadConfig();
  }
  
  @Override
  public void afterInit() {
    inits++;
  }
  
  @Override
  protected void onDestroy() {
    JAdManager.onDestroy();
    super.onDestroy();
  }
}
