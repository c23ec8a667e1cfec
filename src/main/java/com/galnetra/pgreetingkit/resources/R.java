package com.galnetra.pgreetingkit.resources;

public final class R {
  private R() {}

  public static final class xml {
    public static final int filepaths = 2131492864;
    private xml() {}
  }
}
