/*
 * Carries the two optional arguments of the game step, profileId and age, in a raw HashMap whose
 * keys are the bundle key strings. fromBundle, toBundle and Builder move entries only for keys
 * that are present. The getters and the equals, hashCode and toString methods all unbox from the
 * map, so each needs both keys set.
 */
package com.syrirex.ui.mobile.fragments.vt.vtGame;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class VTStep6GameFragmentArgs implements NavArgs {
  private final HashMap arguments = new HashMap();

  private VTStep6GameFragmentArgs() {
  }

  private VTStep6GameFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static VTStep6GameFragmentArgs fromBundle(@NonNull Bundle bundle) {
    VTStep6GameFragmentArgs __result = new VTStep6GameFragmentArgs();
    // The class loader is set before any read so unparcelling resolves against this app's classes.
    bundle.setClassLoader(VTStep6GameFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("profileId")) {
      long profileId;
      profileId = bundle.getLong("profileId");
      __result.arguments.put("profileId", profileId);
    }
    if (bundle.containsKey("age")) {
      int age;
      age = bundle.getInt("age");
      __result.arguments.put("age", age);
    }
    return __result;
  }

  public long getProfileId() {
    // Casting the map's Object to long unboxes a Long; an absent key yields null and a
    // NullPointerException.
    return (long) arguments.get("profileId");
  }

  public int getAge() {
    return (int) arguments.get("age");
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    // Only keys that are present are written, so a bundle built from args lacking age has no age
    // entry at all.
    if (arguments.containsKey("profileId")) {
      long profileId = (long) arguments.get("profileId");
      __result.putLong("profileId", profileId);
    }
    if (arguments.containsKey("age")) {
      int age = (int) arguments.get("age");
      __result.putInt("age", age);
    }
    return __result;
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
        return true;
    }
    if (object == null || getClass() != object.getClass()) {
        return false;
    }
    VTStep6GameFragmentArgs that = (VTStep6GameFragmentArgs) object;
    if (arguments.containsKey("profileId") != that.arguments.containsKey("profileId")) {
      return false;
    }
    if (getProfileId() != that.getProfileId()) {
      return false;
    }
    if (arguments.containsKey("age") != that.arguments.containsKey("age")) {
      return false;
    }
    if (getAge() != that.getAge()) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    // Example: profileId 4294967296 (2^32) XOR its top half 1 gives 4294967297, whose low 32 bits
    // are 1. The result becomes 31+1 = 32, then with age 7, 31·32+7 = 999.
    result = 31 * result + (int) (getProfileId() ^ (getProfileId() >>> 32));
    result = 31 * result + getAge();
    return result;
  }

  @Override
  public String toString() {
    return "VTStep6GameFragmentArgs{"
        + "profileId=" + getProfileId()
        + ", age=" + getAge()
        + "}";
  }

  public static class Builder {
    private final HashMap arguments = new HashMap();

    public Builder() {
    }

    public Builder(VTStep6GameFragmentArgs original) {
      this.arguments.putAll(original.arguments);
    }

    @NonNull
    public VTStep6GameFragmentArgs build() {
      // The constructor copies this map, so the Builder can keep being changed and reused after
      // build.
      VTStep6GameFragmentArgs result = new VTStep6GameFragmentArgs(arguments);
      return result;
    }

    @NonNull
    public Builder setProfileId(long profileId) {
      this.arguments.put("profileId", profileId);
      return this;
    }

    @NonNull
    public Builder setAge(int age) {
      this.arguments.put("age", age);
      return this;
    }

    public long getProfileId() {
      return (long) arguments.get("profileId");
    }

    public int getAge() {
      return (int) arguments.get("age");
    }
  }
}
