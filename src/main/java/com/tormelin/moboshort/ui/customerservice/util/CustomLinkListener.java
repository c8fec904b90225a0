/*
 * Callback for link taps; a true return makes CustomLinkMovementMethod stop there.
 */
package com.tormelin.moboshort.ui.customerservice.util;

import android.view.View;

public interface  CustomLinkListener {

    boolean onLinkClick(View view, String url);
}
