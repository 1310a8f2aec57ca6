/*
 * Declares the one method a component uses to inject a MainActivity.
 */
package com.garderex.userapp;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
