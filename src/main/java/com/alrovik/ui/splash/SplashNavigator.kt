/*
 * Navigator type for SplashViewModel; it declares no callbacks at all.
 */
package com.alrovik.ui.splash

interface SplashNavigator
