package com.garlerel.homeye;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
