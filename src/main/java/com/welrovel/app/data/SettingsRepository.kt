package com.welrovel.app.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * A top-level delegate gives one DataStore for this file name; two live instances on one file
 * fail.
 */
internal val Context.welroVelStore by preferencesDataStore(name = "time_promise_settings")
