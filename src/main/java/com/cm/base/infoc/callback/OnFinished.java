/*
 * A one-shot callback run on the upload thread once an upload attempt ends.
 */
package com.cm.base.infoc.callback;

public interface OnFinished {
	void onFinished();
}
