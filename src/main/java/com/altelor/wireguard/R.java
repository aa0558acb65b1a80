package com.altelor.wireguard;

public final class R {
  private R() {}
}
