/*
 * Static helpers that build platform objects from their arguments, plus one that sets a field on
 * an EditorInfo. None of them keeps state, so calls may come in any order and share nothing.
 */
package androidx.tracing;

import android.app.NotificationChannel;
import android.app.job.JobInfo;
import android.database.CursorWindow;
import android.net.Uri;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import dalvik.system.DelegateLastClassLoader;

import java.nio.file.InvalidPathException;
import java.util.Map;

/**
 * Each method only forwards to a platform constructor or field, so callers must check that the
 * device's API level provides that type first.
 */
public final class PlatformApiCalls {
    public static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static JobInfo.TriggerContentUri newTriggerContentUri(Uri uri, int flags) {
        return new JobInfo.TriggerContentUri(uri, flags);
    }

    public static CursorWindow newCursorWindow(String name, long windowSizeBytes) {
        // windowSizeBytes sets the window's capacity in bytes. This two-argument constructor
        // exists only from API 28.
        return new CursorWindow(name, windowSizeBytes);
    }

    public static AccessibilityNodeInfo.TouchDelegateInfo newTouchDelegateInfo(Map targetMap) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(targetMap);
    }

    public static DelegateLastClassLoader newDelegateLastClassLoader(String dexPath, ClassLoader parent) {
        // Classes are looked up in dexPath before parent is asked, which reverses the usual
        // parent-first order.
        return new DelegateLastClassLoader(dexPath, parent);
    }

    public static InvalidPathException newInvalidPathException(String input, String reason) {
        return new InvalidPathException(input, reason);
    }

    public static void m() {
    }

    public static void setContentMimeTypes(EditorInfo editorInfo, String[] mimeTypes) {
        // The array itself is stored, not a copy, so later writes to mimeTypes show through
        // editorInfo.
        editorInfo.contentMimeTypes = mimeTypes;
    }

    public static void m$1() {
    }

    public static void m$2() {
    }
}
