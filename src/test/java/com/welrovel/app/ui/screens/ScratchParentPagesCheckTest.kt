package com.welrovel.app.ui.screens

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welrovel.app.AppViewModel
import com.welrovel.app.MainActivity
import com.welrovel.app.Screen
import com.welrovel.app.engine.TimeEngine
import java.io.File
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

// SCRATCH (PARENT helper), deleted after the run.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScratchParentPagesCheckTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun dump(tag: String) {
        val hasText = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)
        println("=== $tag: " + compose.onAllNodes(hasText, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }.joinToString(" | "))
    }
    private fun png(name: String) {
        File("target/$name.png").outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test fun pages() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        ActivityScenario.launch<MainActivity>(launch).use { sc ->
            lateinit var vm: AppViewModel
            sc.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
            compose.waitForIdle()
            vm.navigate(Screen.ParentCenter); compose.waitForIdle()
            dump("center"); png("scratch-center")
            compose.onNodeWithText("开始").performScrollTo().performClick(); compose.waitForIdle()
            dump("adhoc dialog")
            compose.onNodeWithText("开始计时").performClick(); compose.waitForIdle()
            assertTrue(TimeEngine.state.value.adhocActive)
            compose.onNodeWithText("结束").performScrollTo().performClick(); compose.waitForIdle()
            assertFalse(TimeEngine.state.value.adhocActive)
            compose.onNodeWithText("今日重置").performScrollTo().performClick(); compose.waitForIdle()
            compose.onNodeWithText("重置").performClick(); compose.waitForIdle()
            vm.navigate(Screen.Protection); compose.waitForIdle(); dump("protection"); png("scratch-protection")
            vm.navigate(Screen.Advanced); compose.waitForIdle(); dump("advanced")
            vm.navigate(Screen.Hardening); compose.waitForIdle(); dump("hardening")
            vm.navigate(Screen.HardeningLock); compose.waitForIdle(); dump("hardeninglock")
            vm.navigate(Screen.Settings); compose.waitForIdle(); dump("settings"); png("scratch-settings")
            compose.onNodeWithText("隐藏桌面图标").performScrollTo().performClick(); compose.waitForIdle()
            dump("hidden dialog")
            compose.onNodeWithText("开启").performClick(); compose.waitForIdle()
            Thread.sleep(300); compose.waitForIdle()
            val alias = ComponentName(context.packageName, "com.welrovel.app.LauncherAlias")
            println("alias state=" + context.packageManager.getComponentEnabledSetting(alias) + " hidden=" + vm.settings.value.hiddenMode)
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, context.packageManager.getComponentEnabledSetting(alias))
            compose.onNodeWithText("关于时间约定").performScrollTo().performClick(); compose.waitForIdle(); dump("about")
            compose.onNodeWithText("知道了").performClick(); compose.waitForIdle()
            compose.onNodeWithText("English").performScrollTo().performClick(); compose.waitForIdle()
            Thread.sleep(300); compose.waitForIdle()
            dump("after english")
        }
    }
}
