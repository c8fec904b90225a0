/*
 * Tests under Robolectric that MutableUnPeekLiveData delivers only values set after an observer
 * joins, and that it stops delivering once the observer is removed.
 */
package com.tormelin.component.architecture

import androidx.lifecycle.Observer
import com.tormelin.component.architecture.livedata.MutableUnPeekLiveData
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MutableUnPeekLiveDataTest {

    @Test
    fun laterObserverGetsOnlyNewValuesAndRemovedOneGetsNone() {
        val liveData = MutableUnPeekLiveData<String>()
        liveData.value = "old"
        val seen = ArrayList<String>()
        val observer = Observer<String> { seen += it }
        liveData.observeForever(observer)
        // A plain LiveData replays its current value to a new observer. Here the "old" value, set
        // before observeForever, must not reach seen.
        assertEquals(emptyList<String>(), seen)

        liveData.value = "new"
        assertEquals(listOf("new"), seen)

        liveData.removeObserver(observer)
        liveData.value = "after"
        assertEquals(listOf("new"), seen)
    }
}
