package com.facebook.react;

import android.app.Application;

import com.altelor.wireguard.WireGuardBridgePackage;

import java.util.ArrayList;
import java.util.Arrays;

/** The app's autolinked packages, which React Native's build would otherwise generate. */
public class PackageList {
  public PackageList(Application application) {}

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(new WireGuardBridgePackage()));
  }
}
