/*
 * Provides two helpers for subscription screens. One builds a view intent that opens the store's
 * account subscriptions page. The other turns a whole string into a link drawn in the app's base
 * colour with no underline.
 */
package com.elvalia.crossstitch.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.text.style.URLSpan

import com.elvalia.crossstitch.R

object SubscriptionUtil {

    fun createSubscriptionIntent(): Intent {
        return Intent(Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/account/subscriptions"))
    }

    fun buildLinkText(context: Context, string: String, url: String): SpannableString {
        val buildString = SpannableString(string)
        // Both spans run from 0 to the string's length, so the whole text is the link. The
        // exclusive flags stop the spans from growing when text is inserted at either end.
        buildString.setSpan(URLSpanNoUnderline(url), 0, buildString.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        buildString.setSpan(ForegroundColorSpan(context.resources.getColor(R.color.color_base)),
            0, buildString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return buildString
    }

    /**
     * Keeps URLSpan's click handling and draw state, then clears the underline after the parent
     * has set it.
     */
    class URLSpanNoUnderline(url: String?) : URLSpan(url) {
        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.isUnderlineText = false
        }
    }
}
