package com.lanvino.common.uireusable.datatypes;

import android.os.Bundle;
import android.support.annotation.NonNull;

/**
 * An item that can be passed to another screen as a bundle.
 */
public interface IBundable {
	@NonNull
	Bundle toBundle();
}
