package com.example.luftrum;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
