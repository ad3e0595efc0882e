/*
 * Callback run once a config load has ended.
 */
package com.brasazo.pushads;

/** Handed in by the app: runs on the main thread when a config load has ended. */
public interface InitAction {
  
  void afterInit();
}
