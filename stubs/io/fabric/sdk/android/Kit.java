// Stand-in for Fabric's Kit (io.fabric.sdk.android), the base of what Fabric.with takes; the real SDK isn't served.
package io.fabric.sdk.android;

public abstract class Kit {
}
