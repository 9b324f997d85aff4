package com.cydero.sdk.datadog;

// THIS IS DUMMY CLASS
public final class R {
  private R() {}
}
