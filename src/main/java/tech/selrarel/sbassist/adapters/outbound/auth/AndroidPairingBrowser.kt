/*
 * Opens a URL as a browsable VIEW intent. FLAG_ACTIVITY_NEW_TASK lets startActivity work from a
 * non-Activity context.
 */
package tech.selrarel.sbassist.adapters.outbound.auth

import android.content.Context
import android.content.Intent
import android.net.Uri

class AndroidPairingBrowser(private val context: Context) : PairingBrowser {
    override fun open(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .addCategory(Intent.CATEGORY_BROWSABLE)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
