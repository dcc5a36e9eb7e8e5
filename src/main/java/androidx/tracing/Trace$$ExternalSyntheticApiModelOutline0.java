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
 * Each overload only forwards to a platform constructor or field, so callers must check that the
 * device's API level provides that type first. Overloads are picked by parameter types alone.
 */
public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static JobInfo.TriggerContentUri m(Uri uri, int i) {
        return new JobInfo.TriggerContentUri(uri, i);
    }

    /**
     * The long argument is the window size in bytes.
     */
    public static CursorWindow m(String str, long j) {
        return new CursorWindow(str, j);
    }

    public static AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    public static DelegateLastClassLoader m(String str, ClassLoader classLoader) {
        return new DelegateLastClassLoader(str, classLoader);
    }

    public static InvalidPathException m(String str, String str2) {
        return new InvalidPathException(str, str2);
    }

    public static void m() {
    }

    /**
     * The array reference is stored as passed, so later changes to it by the caller show through.
     */
    public static void m(EditorInfo editorInfo, String[] strArr) {
        editorInfo.contentMimeTypes = strArr;
    }

    public static void m$1() {
    }

    public static void m$2() {
    }
}
