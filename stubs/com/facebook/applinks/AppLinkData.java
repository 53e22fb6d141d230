// Stand-in for the Facebook Android SDK app links (com.facebook.applinks); not the real library.
// There is no deferred link unless a test sets one; the handler is called directly.
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;

public class AppLinkData {

    private static Uri deferredTargetUri;

    private final Uri targetUri;

    private AppLinkData(Uri targetUri) {
        this.targetUri = targetUri;
    }

    public Uri getTargetUri() {
        return targetUri;
    }

    public static void fetchDeferredAppLinkData(Context context, String applicationId,
                                                CompletionHandler completionHandler) {
        // A null handler is ignored here, whereas the Facebook SDK rejects it with an exception.
        if (completionHandler == null) {
            return;
        }
        Uri uri = deferredTargetUri;
        completionHandler.onDeferredAppLinkDataFetched(uri == null ? null : new AppLinkData(uri));
    }

    // Test control: the target of the deferred link; null means there is none.
    public static void setDeferredTargetUri(Uri uri) {
        deferredTargetUri = uri;
    }

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }
}
