/*
 * Splash screen variant that reuses SplashActivity unchanged under its own class name.
 */
package com.vallavio.securemail.Ui;

public class SplashSendActivity extends SplashActivity {
}
