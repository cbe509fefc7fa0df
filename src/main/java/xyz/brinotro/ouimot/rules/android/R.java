package xyz.brinotro.ouimot.rules.android;

public final class R {
  private R() {}
}
