/*
 * Holds ten navigation arguments in one string-keyed map and converts them to and from an Android
 * Bundle. fromBundle and the Builder are the only paths that fill the map, and the getters,
 * toBundle, equals, hashCode and toString only read it. A key can be absent or present, and a
 * present String key may hold null, so presence is tracked apart from value throughout. The key
 * strings must match across every method, because toBundle and fromBundle round-trip only through
 * them.
 */
package com.syrirex.ui.pad.fragments.vt.test;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class VTFamilyGameFragmentArgs implements NavArgs {
    /**
     * Maps each key to a boxed Long, a boxed Integer or a possibly null String. A key that was
     * never set is simply missing, which is how absent differs from 0 or null. The map is a raw
     * type, so only the casts in the readers fix each value's type.
     */
    private final HashMap arguments = new HashMap();

    /**
     * Used only by fromBundle, which starts from an empty map and adds just the keys it finds.
     */
    private VTFamilyGameFragmentArgs() {
    }

    /**
     * Copies the builder's map instead of keeping it, so setters called on the Builder after
     * build() leave this instance unchanged.
     */
    private VTFamilyGameFragmentArgs(HashMap argumentsMap) {
        this.arguments.putAll(argumentsMap);
    }

    @NonNull
    public static VTFamilyGameFragmentArgs fromBundle(@NonNull Bundle bundle) {
        VTFamilyGameFragmentArgs __result = new VTFamilyGameFragmentArgs();
        // The loader is set before any read so that entries still held in parceled form are
        // unmarshalled with this app's classes.
        bundle.setClassLoader(VTFamilyGameFragmentArgs.class.getClassLoader());
        // Each key is copied only when the bundle contains it, so a missing key stays missing
        // rather than turning into 0 or null. For example, a bundle holding only age=7 yields args
        // whose getAge() is 7 and whose getProfileId() throws.
        if (bundle.containsKey("profileId")) {
            long profileId;
            profileId = bundle.getLong("profileId");
            // Stored boxed as a Long, which is the type the (long) cast in getProfileId and
            // toBundle expects.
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
            // Put even when getString returned null, so an entry holding null still counts as
            // present here.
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
            // mt_mode and scenes are read with getInt and stored as Integer, matching the (int)
            // casts used for them elsewhere.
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
     * Requires profileId to be present: for a missing key the map returns null, and unboxing it in
     * the cast throws NullPointerException. getAge, getMtMode and getScenes share this
     * precondition.
     */
    public long getProfileId() {
        return (long) arguments.get("profileId");
    }

    public int getAge() {
        return (int) arguments.get("age");
    }

    /**
     * Returns null both when name is absent and when it is present with a null value. These
     * getters cannot tell the two apart, but equals and toBundle do.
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
        // Writes only present keys, under the same strings fromBundle reads, so
        // fromBundle(args.toBundle()) is equal to args.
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
            // A present name holding null becomes a null entry in the bundle, which keeps the key
            // present after a round trip.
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
     * Two args are equal only if they hold the same set of keys and equal values for each key
     * present.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        VTFamilyGameFragmentArgs that = (VTFamilyGameFragmentArgs) object;
        // Each key is compared for presence first and for value second, so args with age absent
        // and args with age set to 0 are unequal.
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
        // The null-safe comparison alone would treat an absent name and a present null name alike;
        // the presence check above is what separates them.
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
     * Same result as Arrays.hashCode over the ten values in this order, with a null String or an
     * absent value contributing 0. Key presence is not hashed, which still agrees with equals. Reordering these
     * lines changes every hash.
     */
    @Override
    public int hashCode() {
        int result = 1;
        // The long is folded into an int as Long.hashCode does: profileId 0x100000002 becomes
        // 0x100000002 ^ 0x1 = 0x100000003, and the cast keeps 3.
        result = 31 * result + (arguments.containsKey("profileId") ? (int) (getProfileId() ^ (getProfileId() >>> 32)) : 0);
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
        // The four primitive keys are read from the map directly, so an absent one prints as null
        // instead of throwing as its getter would.
        return "VTFamilyGameFragmentArgs{"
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
     * Collects arguments in its own map. build() can be called more than once, and each result
     * gets its own copy of the map at that moment.
     */
    public static class Builder {
        private final HashMap arguments = new HashMap();

        /**
         * Starts with no keys, so build() without any setter gives args in which every key is
         * absent.
         */
        public Builder() {
        }

        public Builder(VTFamilyGameFragmentArgs original) {
            // Copies the original's map, including which keys are present, so later setters change
            // only the builder and never the original.
            this.arguments.putAll(original.arguments);
        }

        @NonNull
        public VTFamilyGameFragmentArgs build() {
            VTFamilyGameFragmentArgs result = new VTFamilyGameFragmentArgs(arguments);
            return result;
        }

        /**
         * Each setter replaces any earlier value for its key and returns this for chaining; none
         * is required before build().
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
            // Passing null still makes name present, which differs from never calling this setter
            // in equals and toBundle.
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
         * Throws NullPointerException if profileId was never set, as the outer getters do; the
         * same holds for getAge, getMtMode and getScenes here.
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
