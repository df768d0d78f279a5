// Stand-in for datastore-preferences' Android delegate: one DataStore per file under the app's
// files/datastore/, made by datastore-preferences-core's PreferenceDataStoreFactory.
package androidx.datastore.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import java.io.File
import kotlin.properties.ReadOnlyProperty

private val stores = HashMap<String, DataStore<Preferences>>()

fun preferencesDataStore(name: String): ReadOnlyProperty<Context, DataStore<Preferences>> =
    ReadOnlyProperty { context, _ ->
        val file = File(context.applicationContext.filesDir, "datastore/$name.preferences_pb")
        synchronized(stores) {
            // Same-named delegates share one store; the library's would clash on the file.
            stores.getOrPut(file.absolutePath) { PreferenceDataStoreFactory.create { file } }
        }
    }
