package com.roughike.bottombar;

/** Stand-in for BottomBar, which no registry serves: the app only declares a field of it. */
public class BottomBar {
}
