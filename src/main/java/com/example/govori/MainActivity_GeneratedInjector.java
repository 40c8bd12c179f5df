/*
 * Injection hook that ActivityC implements to fill in MainActivity.
 */
package com.example.govori;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
