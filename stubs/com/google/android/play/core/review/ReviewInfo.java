// Stand-in for the Play in-app review library's ReviewInfo (com.google.android.play.core.review); not the real library.
package com.google.android.play.core.review;

public final class ReviewInfo {

    ReviewInfo() {
    }
}
