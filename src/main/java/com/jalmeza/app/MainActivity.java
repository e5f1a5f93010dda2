package com.jalmeza.app;

import com.getcapacitor.BridgeActivity;

/**
 * KRGZ Native App - Główna Activity
 * Bazuje na Capacitor do hybrydowego podejścia WebApp + Native
 */
public class MainActivity extends BridgeActivity {
}
