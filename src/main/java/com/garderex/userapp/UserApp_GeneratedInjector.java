/*
 * Declares the one method a component uses to inject a UserApp.
 */
package com.garderex.userapp;

public interface UserApp_GeneratedInjector {
  void injectUserApp(UserApp userApp);
}
