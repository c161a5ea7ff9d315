// Stand-in for the vendor-link screen io.enode.link.LinkKit, a sign-in flow whose package is not
// served: it finishes at once, with RESULT_OK when a LinkToken was given, RESULT_CANCELED otherwise.
package io.enode.link

import android.app.Activity
import android.os.Bundle

class LinkKit : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(if (intent.getStringExtra("LinkToken") != null) RESULT_OK else RESULT_CANCELED)
        finish()
    }
}
