package app.useraction

import android.content.Context
import app.clients.UserActionClient

/**
 * Holds the application context, not the one passed in.
 */
class UserActionClientImpl(context: Context) : UserActionClient {
    private val context: Context = context.applicationContext
}
