// Stand-in for a Fabric kit, which no registry serves.
package io.fabric.sdk.android;

public abstract class Kit {
}
