// Stand-in for Fabric's Answers analytics kit, which no registry serves.
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
}
