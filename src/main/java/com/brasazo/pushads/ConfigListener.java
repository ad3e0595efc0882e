/*
 * Callbacks a config load uses to report success or failure.
 */
package com.brasazo.pushads;

/** Told by a config load whether it succeeded. */
public interface ConfigListener {
  
  void onConfigLoadSuccess();
  
  void onConfigLoadFailed();
}
