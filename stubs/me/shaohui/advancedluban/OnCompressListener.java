/*
 * Stand-in for AdvancedLuban (me.shaohui.advancedluban:library, package
 * me.shaohui.advancedluban), which is not served: written from the app's callers with only the
 * members they use.
 */
package me.shaohui.advancedluban;

import java.io.File;

/** Callbacks of Luban.launch, all on the main thread: onStart, then onSuccess or onError. */
public interface OnCompressListener {

    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
