/*
 * Stores ten navigation arguments in a string-keyed map and moves them to and from an Android
 * Bundle. Only fromBundle and the Builder add entries, while the getters, toBundle, equals,
 * hashCode and toString read them. Presence is tracked separately from value, since a key may be
 * missing and a present String key may hold null. Every method relies on the same key strings, so
 * toBundle output read back by fromBundle gives an equal object.
 */
package com.syrirex.ui.pad.fragments.vt.test;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class VTFirmGameFragmentArgs implements NavArgs {
    /**
     * Each key maps to a boxed Long, a boxed Integer or a String that may be null. An unset key
     * has no entry at all, which keeps absent apart from 0 or null. Because the map is raw, the
     * readers' casts alone decide each value's type.
     */
    private final HashMap arguments = new HashMap();

    /**
     * Only fromBundle uses this; it begins empty and adds just the keys the bundle holds.
     */
    private VTFirmGameFragmentArgs() {
    }

    /**
     * Takes a copy of the builder's map, so later Builder setters cannot alter an instance already
     * built.
     */
    private VTFirmGameFragmentArgs(HashMap argumentsMap) {
        this.arguments.putAll(argumentsMap);
    }

    @NonNull
    public static VTFirmGameFragmentArgs fromBundle(@NonNull Bundle bundle) {
        VTFirmGameFragmentArgs __result = new VTFirmGameFragmentArgs();
        // Setting the loader before reading lets entries still in parceled form be unmarshalled
        // with this app's classes.
        bundle.setClassLoader(VTFirmGameFragmentArgs.class.getClassLoader());
        // A key is copied only if it is present in the bundle, and nothing is defaulted. A bundle
        // with only scenes=2 gives args where getScenes() is 2 and getAge() throws.
        if (bundle.containsKey("profileId")) {
            long profileId;
            profileId = bundle.getLong("profileId");
            // Kept as a boxed Long, the type that the (long) casts in getProfileId and toBundle
            // rely on.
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
            // Stored even if getString returned null, so a null entry in the bundle still marks
            // name as present.
            __result.arguments.put("name", name);
        }
        if (bundle.containsKey("device_name")) {
            String deviceName;
            deviceName = bundle.getString("device_name");
            __result.arguments.put("device_name", deviceName);
        }
        if (bundle.containsKey("grade_name")) {
            String gradeName;
            gradeName = bundle.getString("grade_name");
            __result.arguments.put("grade_name", gradeName);
        }
        if (bundle.containsKey("type")) {
            String type;
            type = bundle.getString("type");
            __result.arguments.put("type", type);
        }
        if (bundle.containsKey("grade_class_name")) {
            String gradeClassName;
            gradeClassName = bundle.getString("grade_class_name");
            __result.arguments.put("grade_class_name", gradeClassName);
        }
        if (bundle.containsKey("test_mode")) {
            String testMode;
            testMode = bundle.getString("test_mode");
            __result.arguments.put("test_mode", testMode);
        }
        if (bundle.containsKey("mt_mode")) {
            int mtMode;
            mtMode = bundle.getInt("mt_mode");
            // mt_mode and scenes come from getInt and are kept as Integer, matching the (int)
            // casts used on them.
            __result.arguments.put("mt_mode", mtMode);
        }
        if (bundle.containsKey("scenes")) {
            int scenes;
            scenes = bundle.getInt("scenes");
            __result.arguments.put("scenes", scenes);
        }
        return __result;
    }

    /**
     * profileId must be present: a missing key gives null from the map, and the unboxing cast then
     * throws NullPointerException. getAge, getMtMode and getScenes need the same.
     */
    public long getProfileId() {
        return (long) arguments.get("profileId");
    }

    public int getAge() {
        return (int) arguments.get("age");
    }

    /**
     * Null here means either that name is absent or that it was set to null; only equals and
     * toBundle distinguish those.
     */
    @Nullable
    public String getName() {
        return (String) arguments.get("name");
    }

    @Nullable
    public String getDeviceName() {
        return (String) arguments.get("device_name");
    }

    @Nullable
    public String getGradeName() {
        return (String) arguments.get("grade_name");
    }

    @Nullable
    public String getType() {
        return (String) arguments.get("type");
    }

    @Nullable
    public String getGradeClassName() {
        return (String) arguments.get("grade_class_name");
    }

    @Nullable
    public String getTestMode() {
        return (String) arguments.get("test_mode");
    }

    public int getMtMode() {
        return (int) arguments.get("mt_mode");
    }

    public int getScenes() {
        return (int) arguments.get("scenes");
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle toBundle() {
        // Only present keys are written, using the strings fromBundle reads back, so a round trip
        // through the bundle yields an equal object.
        Bundle __result = new Bundle();
        if (arguments.containsKey("profileId")) {
            long profileId = (long) arguments.get("profileId");
            __result.putLong("profileId", profileId);
        }
        if (arguments.containsKey("age")) {
            int age = (int) arguments.get("age");
            __result.putInt("age", age);
        }
        if (arguments.containsKey("name")) {
            String name = (String) arguments.get("name");
            // A present null name is put as a null entry, so the key survives a round trip as
            // present.
            __result.putString("name", name);
        }
        if (arguments.containsKey("device_name")) {
            String deviceName = (String) arguments.get("device_name");
            __result.putString("device_name", deviceName);
        }
        if (arguments.containsKey("grade_name")) {
            String gradeName = (String) arguments.get("grade_name");
            __result.putString("grade_name", gradeName);
        }
        if (arguments.containsKey("type")) {
            String type = (String) arguments.get("type");
            __result.putString("type", type);
        }
        if (arguments.containsKey("grade_class_name")) {
            String gradeClassName = (String) arguments.get("grade_class_name");
            __result.putString("grade_class_name", gradeClassName);
        }
        if (arguments.containsKey("test_mode")) {
            String testMode = (String) arguments.get("test_mode");
            __result.putString("test_mode", testMode);
        }
        if (arguments.containsKey("mt_mode")) {
            int mtMode = (int) arguments.get("mt_mode");
            __result.putInt("mt_mode", mtMode);
        }
        if (arguments.containsKey("scenes")) {
            int scenes = (int) arguments.get("scenes");
            __result.putInt("scenes", scenes);
        }
        return __result;
    }

    /**
     * Equal only when both hold exactly the same keys and each present key has an equal value.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        VTFirmGameFragmentArgs that = (VTFirmGameFragmentArgs) object;
        // Presence is checked before value for every key, so profileId absent and profileId set to
        // 0 make two args unequal.
        if (arguments.containsKey("profileId") != that.arguments.containsKey("profileId")) {
            return false;
        }
        if (arguments.containsKey("profileId") && getProfileId() != that.getProfileId()) {
            return false;
        }
        if (arguments.containsKey("age") != that.arguments.containsKey("age")) {
            return false;
        }
        if (arguments.containsKey("age") && getAge() != that.getAge()) {
            return false;
        }
        if (arguments.containsKey("name") != that.arguments.containsKey("name")) {
            return false;
        }
        // Without the presence check just above, this null-safe test would count an absent name
        // and a present null name as equal.
        if (getName() != null ? !getName().equals(that.getName()) : that.getName() != null) {
            return false;
        }
        if (arguments.containsKey("device_name") != that.arguments.containsKey("device_name")) {
            return false;
        }
        if (getDeviceName() != null ? !getDeviceName().equals(that.getDeviceName()) : that.getDeviceName() != null) {
            return false;
        }
        if (arguments.containsKey("grade_name") != that.arguments.containsKey("grade_name")) {
            return false;
        }
        if (getGradeName() != null ? !getGradeName().equals(that.getGradeName()) : that.getGradeName() != null) {
            return false;
        }
        if (arguments.containsKey("type") != that.arguments.containsKey("type")) {
            return false;
        }
        if (getType() != null ? !getType().equals(that.getType()) : that.getType() != null) {
            return false;
        }
        if (arguments.containsKey("grade_class_name") != that.arguments.containsKey("grade_class_name")) {
            return false;
        }
        if (getGradeClassName() != null ? !getGradeClassName().equals(that.getGradeClassName()) : that.getGradeClassName() != null) {
            return false;
        }
        if (arguments.containsKey("test_mode") != that.arguments.containsKey("test_mode")) {
            return false;
        }
        if (getTestMode() != null ? !getTestMode().equals(that.getTestMode()) : that.getTestMode() != null) {
            return false;
        }
        if (arguments.containsKey("mt_mode") != that.arguments.containsKey("mt_mode")) {
            return false;
        }
        if (arguments.containsKey("mt_mode") && getMtMode() != that.getMtMode()) {
            return false;
        }
        if (arguments.containsKey("scenes") != that.arguments.containsKey("scenes")) {
            return false;
        }
        if (arguments.containsKey("scenes") && getScenes() != that.getScenes()) {
            return false;
        }
        return true;
    }

    /**
     * Matches Arrays.hashCode of the ten values in this order, with null Strings and absent values
     * giving 0. Presence is left out of the hash, which is still consistent with equals.
     */
    @Override
    public int hashCode() {
        int result = 1;
        // Folds the long into an int like Long.hashCode: for profileId 0x300000001 the high half 3
        // is XORed into the low half 1, and the cast keeps 2.
        result = 31 * result + (arguments.containsKey("profileId") ? (int) (getProfileId() ^ (getProfileId() >>> 32)) : 0);
        // age, mt_mode and scenes add their int value directly, and an absent one adds 0 just as
        // an int 0 would.
        result = 31 * result + (arguments.containsKey("age") ? getAge() : 0);
        result = 31 * result + (getName() != null ? getName().hashCode() : 0);
        result = 31 * result + (getDeviceName() != null ? getDeviceName().hashCode() : 0);
        result = 31 * result + (getGradeName() != null ? getGradeName().hashCode() : 0);
        result = 31 * result + (getType() != null ? getType().hashCode() : 0);
        result = 31 * result + (getGradeClassName() != null ? getGradeClassName().hashCode() : 0);
        result = 31 * result + (getTestMode() != null ? getTestMode().hashCode() : 0);
        result = 31 * result + (arguments.containsKey("mt_mode") ? getMtMode() : 0);
        result = 31 * result + (arguments.containsKey("scenes") ? getScenes() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Primitives are read straight from the map, so a missing one prints as null rather than
        // throwing as its getter does.
        return "VTFirmGameFragmentArgs{"
                + "profileId=" + arguments.get("profileId")
                + ", age=" + arguments.get("age")
                + ", name=" + getName()
                + ", deviceName=" + getDeviceName()
                + ", gradeName=" + getGradeName()
                + ", type=" + getType()
                + ", gradeClassName=" + getGradeClassName()
                + ", testMode=" + getTestMode()
                + ", mtMode=" + arguments.get("mt_mode")
                + ", scenes=" + arguments.get("scenes")
                + "}";
    }

    /**
     * Gathers values in a map of its own. Each build() copies that map, so one builder can produce
     * several independent instances.
     */
    public static class Builder {
        private final HashMap arguments = new HashMap();

        /**
         * No key is set initially, so building right away gives args in which every key is absent.
         */
        public Builder() {
        }

        public Builder(VTFirmGameFragmentArgs original) {
            // Copies the original's entries and their presence, so setters on this builder leave
            // the original unchanged.
            this.arguments.putAll(original.arguments);
        }

        @NonNull
        public VTFirmGameFragmentArgs build() {
            VTFirmGameFragmentArgs result = new VTFirmGameFragmentArgs(arguments);
            return result;
        }

        /**
         * Every setter overwrites its key's previous value and returns this for chaining; none
         * must be called before build().
         */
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
            // A null argument still makes name present, which equals and toBundle treat
            // differently from an unset name.
            this.arguments.put("name", name);
            return this;
        }

        @NonNull
        public Builder setDeviceName(@Nullable String deviceName) {
            this.arguments.put("device_name", deviceName);
            return this;
        }

        @NonNull
        public Builder setGradeName(@Nullable String gradeName) {
            this.arguments.put("grade_name", gradeName);
            return this;
        }

        @NonNull
        public Builder setType(@Nullable String type) {
            this.arguments.put("type", type);
            return this;
        }

        @NonNull
        public Builder setGradeClassName(@Nullable String gradeClassName) {
            this.arguments.put("grade_class_name", gradeClassName);
            return this;
        }

        @NonNull
        public Builder setTestMode(@Nullable String testMode) {
            this.arguments.put("test_mode", testMode);
            return this;
        }

        @NonNull
        public Builder setMtMode(int mtMode) {
            this.arguments.put("mt_mode", mtMode);
            return this;
        }

        @NonNull
        public Builder setScenes(int scenes) {
            this.arguments.put("scenes", scenes);
            return this;
        }

        /**
         * Throws NullPointerException when profileId was never set, like the outer getter; getAge,
         * getMtMode and getScenes behave the same way.
         */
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

        @Nullable
        public String getGradeName() {
            return (String) arguments.get("grade_name");
        }

        @Nullable
        public String getType() {
            return (String) arguments.get("type");
        }

        @Nullable
        public String getGradeClassName() {
            return (String) arguments.get("grade_class_name");
        }

        @Nullable
        public String getTestMode() {
            return (String) arguments.get("test_mode");
        }

        public int getMtMode() {
            return (int) arguments.get("mt_mode");
        }

        public int getScenes() {
            return (int) arguments.get("scenes");
        }
    }
}
