package com.facebook;

import android.content.Intent;

/** Stand-in for Facebook's callback manager: login results come straight to the callback. */
public interface CallbackManager {
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			return new CallbackManager() {
				@Override
				public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
					// Always false here; Facebook's manager hands results to its registered
					// callbacks.
					return false;
				}
			};
		}
	}
}
