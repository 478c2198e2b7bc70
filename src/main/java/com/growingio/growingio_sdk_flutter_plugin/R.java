package com.growingio.growingio_sdk_flutter_plugin;

public final class R {
  private R() {
  }
}
