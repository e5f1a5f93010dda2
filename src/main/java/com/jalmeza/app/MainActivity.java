package com.jalmeza.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * KRGZ Native App - Główna Activity
 * Bazuje na Capacitor do hybrydowego podejścia WebApp + Native
 */
public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before the bridge starts in super.onCreate.
    registerPlugin(CameraTetherPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
