/*
 * Stand-in for Permissive (com.github.jksiezni.permissive:permissive, package
 * com.github.jksiezni.permissive), which is not served: written from the app's callers with only
 * the members they use.
 */
package com.github.jksiezni.permissive;

/** Called on the main thread with the permissions of a request once all of them are granted. */
public interface PermissionsGrantedListener {
    void onPermissionsGranted(String[] permissions) throws SecurityException;
}
