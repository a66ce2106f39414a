/*
 * Checks that ApiModelHelper's static calls pass their arguments through to file-system exceptions
 * and to a view's autofill settings. Robolectric supplies the Android side.
 */
package io.ixvabex.shield

import android.view.ContextThemeWrapper
import android.view.View
import com.galnelia.json.ApiModelHelper
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApiModelHelperTest {

    @Test
    fun staticCallsForwardToTheNamedApis() {
        val e = ApiModelHelper.createFileSystemException("/a", "/b", "loop")
        assertEquals(listOf("/a", "/b", "loop"), listOf(e.file, e.otherFile, e.reason))
        assertEquals("/c", ApiModelHelper.createNoSuchFileException("/c", null, null).file)

        // A TextInputLayout needs a Material-based theme, hence the ContextThemeWrapper.
        val view = TextInputLayout(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme))
        ApiModelHelper.setImportantForAutofill(view, View.IMPORTANT_FOR_AUTOFILL_NO)
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_NO, view.importantForAutofill)
        // The id returned must be the view's own autofill id.
        assertEquals(view.autofillId, ApiModelHelper.getAutofillId(view))
    }
}
