package com.miviren.synapse

import androidx.lifecycle.ViewModelProvider
import com.miviren.synapse.data.local.AppDatabase

/**
 * Robolectric keeps static state from one test to the next: the open database and the view-model
 * factory's cached Application (with its preferences). Tests that go through them drop both.
 */
fun resetAppStatics() {
    AppDatabase::class.java.getDeclaredField("INSTANCE").run {
        isAccessible = true
        (get(null) as AppDatabase?)?.close()
        set(null, null)
    }
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").run {
        isAccessible = true
        set(null, null)
    }
}
