// Stand-in for Fabric's io.fabric.sdk.android.Kit, written for this project (Fabric is not served here).
package io.fabric.sdk.android;

public abstract class Kit {
}
