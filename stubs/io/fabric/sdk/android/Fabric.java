// Stand-in for Fabric's io.fabric.sdk.android.Fabric, written for this project: it keeps the kits and sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
	private final Kit[] kits;

	private Fabric(Kit[] kits) {
		this.kits = kits;
	}

	public static Fabric with(Context context, Kit... kits) {
		return new Fabric(kits);
	}

	public Kit[] getKits() {
		return kits;
	}
}
