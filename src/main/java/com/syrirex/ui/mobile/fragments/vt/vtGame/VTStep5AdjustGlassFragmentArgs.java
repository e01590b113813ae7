/*
 * Carries the four optional arguments of the glass adjustment step, profileId, age, name and
 * device name, in a raw HashMap keyed by the bundle key strings. fromBundle and toBundle copy only
 * keys that are present, so an argument that was never set stays absent across a round trip.
 * Builder fills the same kind of map, and build copies it into a new instance. The getters,
 * equals, hashCode and toString all read through the map, and the numeric getters unbox, so they
 * need their key set.
 */
package com.syrirex.ui.mobile.fragments.vt.vtGame;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class VTStep5AdjustGlassFragmentArgs implements NavArgs {
  /**
   * Map keys match the bundle keys exactly, including "device_name" for getDeviceName; an argument
   * counts as supplied when its key is present, even if the stored value is null.
   */
  private final HashMap arguments = new HashMap();

  private VTStep5AdjustGlassFragmentArgs() {
  }

  private VTStep5AdjustGlassFragmentArgs(HashMap argumentsMap) {
    // Copies the builder's entries, so later builder calls do not change this instance.
    this.arguments.putAll(argumentsMap);
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static VTStep5AdjustGlassFragmentArgs fromBundle(@NonNull Bundle bundle) {
    VTStep5AdjustGlassFragmentArgs __result = new VTStep5AdjustGlassFragmentArgs();
    // The class loader is set before any read so the bundle can unparcel its contents with this
    // app's classes.
    bundle.setClassLoader(VTStep5AdjustGlassFragmentArgs.class.getClassLoader());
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
    if (bundle.containsKey("name")) {
      String name;
      name = bundle.getString("name");
      __result.arguments.put("name", name);
    }
    if (bundle.containsKey("device_name")) {
      String deviceName;
      deviceName = bundle.getString("device_name");
      __result.arguments.put("device_name", deviceName);
    }
    return __result;
  }

  public long getProfileId() {
    // Unboxes the stored Long; if profileId was never put, get returns null and the cast throws
    // NullPointerException, so callers must know the key is present.
    return (long) arguments.get("profileId");
  }

  public int getAge() {
    return (int) arguments.get("age");
  }

  @Nullable
  public String getName() {
    // Returns null both when name is absent and when it was stored as null.
    return (String) arguments.get("name");
  }

  @Nullable
  public String getDeviceName() {
    return (String) arguments.get("device_name");
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    if (arguments.containsKey("profileId")) {
      long profileId = (long) arguments.get("profileId");
      __result.putLong("profileId", profileId);
    }
    if (arguments.containsKey("age")) {
      int age = (int) arguments.get("age");
      __result.putInt("age", age);
    }
    // A name key holding null is still written, so the bundle keeps the key with a null value.
    if (arguments.containsKey("name")) {
      String name = (String) arguments.get("name");
      __result.putString("name", name);
    }
    if (arguments.containsKey("device_name")) {
      String deviceName = (String) arguments.get("device_name");
      __result.putString("device_name", deviceName);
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
    VTStep5AdjustGlassFragmentArgs that = (VTStep5AdjustGlassFragmentArgs) object;
    // Presence is compared before value, so an argument set on one side and absent on the other
    // makes the two unequal.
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
    if (arguments.containsKey("name") != that.arguments.containsKey("name")) {
      return false;
    }
    if (getName() != null ? !getName().equals(that.getName()) : that.getName() != null) {
      return false;
    }
    if (arguments.containsKey("device_name") != that.arguments.containsKey("device_name")) {
      return false;
    }
    if (getDeviceName() != null ? !getDeviceName().equals(that.getDeviceName()) : that.getDeviceName() != null) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    // Folds the 64-bit id into an int by XORing its high and low halves. Example with profileId 5,
    // age 30 and both strings null: 31·1+5 = 36, 31·36+30 = 1146, then 31·1146 = 35526 and
    // 31·35526 = 1101306.
    result = 31 * result + (int) (getProfileId() ^ (getProfileId() >>> 32));
    result = 31 * result + getAge();
    result = 31 * result + (getName() != null ? getName().hashCode() : 0);
    result = 31 * result + (getDeviceName() != null ? getDeviceName().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "VTStep5AdjustGlassFragmentArgs{"
        + "profileId=" + getProfileId()
        + ", age=" + getAge()
        + ", name=" + getName()
        + ", deviceName=" + getDeviceName()
        + "}";
  }

  public static class Builder {
    private final HashMap arguments = new HashMap();

    public Builder() {
    }

    public Builder(VTStep5AdjustGlassFragmentArgs original) {
      // Starts from a copy of the original's map, so edits here leave the original unchanged.
      this.arguments.putAll(original.arguments);
    }

    @NonNull
    public VTStep5AdjustGlassFragmentArgs build() {
      VTStep5AdjustGlassFragmentArgs result = new VTStep5AdjustGlassFragmentArgs(arguments);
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

    @NonNull
    public Builder setName(@Nullable String name) {
      // Passing null still adds the key, which toBundle then writes as present.
      this.arguments.put("name", name);
      return this;
    }

    @NonNull
    public Builder setDeviceName(@Nullable String deviceName) {
      this.arguments.put("device_name", deviceName);
      return this;
    }

    public long getProfileId() {
      return (long) arguments.get("profileId");
    }

    public int getAge() {
      return (int) arguments.get("age");
    }

    @Nullable
    public String getName() {
      return (String) arguments.get("name");
    }

    @Nullable
    public String getDeviceName() {
      return (String) arguments.get("device_name");
    }
  }
}
