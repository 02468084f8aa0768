package sc.eidolon.nativeapp

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import java.io.File
import java.util.zip.ZipInputStream
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import sc.eidolon.nativeapp.model.OwnKeysRequest
import sc.eidolon.nativeapp.model.OwnLlmRequest
import sc.eidolon.nativeapp.model.OwnMemoryLlmRequest
import sc.eidolon.nativeapp.session.SessionState

/** The settings tab and its panes against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class SettingsTest : AppTest() {
    /**
     * This is a getter, so every read fetches the server's current record for this account.
     */
    private val account get() = server.account("制作人")

    private fun openSettings(pane: String? = null) {
        signIn(server)
        launch()
        compose.waitForText("设置")
        click("设置")
        compose.waitForText("退出登录")
        pause()
        if (pane != null) {
            click(pane)
            pause()
        }
    }

    /**
     * Switches are chosen by position: the reach-out switch is the first toggleable node and any
     * other label means the second. A change in the order of the switches on screen therefore
     * breaks this helper.
     */
    private fun toggle(label: String) =
        compose.onAllNodes(isToggleable())[if (label == "让她们主动找你") 0 else 1].performClick()

    /** What the system's document picker answers: [file] for the launched request. */
    private fun pick(file: File) {
        // Waits until the app has launched an activity for a result, takes that request, and
        // answers it with RESULT_OK and the file's URI.
        compose.settle { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }
    private fun application() = org.robolectric.RuntimeEnvironment.getApplication()

    @Test fun reachOutsSwitchSavesAndRollsBackOnFailure() {
        openSettings()
        // Turning the switch off must store false on the server, and turning it on again must
        // store true.
        retry({ toggle("让她们主动找你") }) { account.reachOuts == false }
        retry({ toggle("让她们主动找你") }) { account.reachOuts }
        server.stop()
        // With the server stopped, the error text is matched on "onnect", so either "Connect" or
        // "connect" passes.
        retry({ toggle("让她们主动找你") }) { compose.shows("onnect", substring = true) }
        // After the failed save the switch must be back On, which means the optimistic change was
        // rolled back.
        assertTrue(compose.onAllNodes(isToggleable())[0].fetchSemanticsNode().config[androidx.compose.ui.semantics.SemanticsProperties.ToggleableState] == androidx.compose.ui.state.ToggleableState.On)
    }

    @Test fun reachOutModelIsSetShownAndRemoved() {
        openSettings()
        // With none set, the form is open from the start.
        compose.waitForText("接口地址（Base URL）")
        type("https://llm.example.com/v1", "接口地址（Base URL）")
        type("sk-model-12345678", "密钥")
        type("chat-x", "模型名")
        click("保存并验证")
        // The key is shown masked to its last four characters, so "sk-model-12345678" appears as
        // ****5678.
        compose.waitForText("chat-x · https://llm.example.com/v1 · ****5678")
        click("移除")
        compose.settle { account.reachOutModel == null && compose.shows("填写") }
    }

    @Test fun pushSwitchTurnsThePushServiceOnAndOff() {
        // The notification permission is granted before the app is launched.
        shadowOf(application()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        openSettings()
        toggle("推送通知")
        compose.settle { container.push.enabled.value }
        // Besides the flag, a service whose class name ends in PushService must have been started.
        compose.settle { shadowOf(application()).peekNextStartedService()?.component?.className?.endsWith("PushService") == true }
        toggle("推送通知")
        compose.settle { !container.push.enabled.value }
    }

    @Test fun logOutLogOutEverywhereAndDeleteTheAccount() {
        openSettings()
        click("退出登录")
        compose.settle { container.session.state.value == SessionState.SignedOut }
        // The activity is torn down between the three cases, so the next openSettings launches it
        // fresh.
        app.pause().stop().destroy()

        openSettings()
        click("在所有设备上退出")
        compose.waitForText("在所有设备上退出登录？")
        click("确定")
        compose.settle { container.session.state.value == SessionState.SignedOut }
        app.pause().stop().destroy()

        openSettings()
        // A conversation created before the deletion must be gone once the user signs in again.
        runBlocking { container.conversations.create("aoi") }
        click("删除账号")
        compose.waitForText("删除账号？", substring = true)
        click("确定")
        compose.settle { container.session.state.value == SessionState.SignedOut }
        compose.waitForText("使用 GitHub 登录")
        signIn(server)
        assertEquals(emptyList<Any>(), account.conversations)
    }

    @Test fun profileLoadsSavesAndShowsTheServersRefusal() {
        // The profile is seeded on the server first, so the pane has to load it.
        account.profile = mapOf("form_of_address" to "制作人先生")
        openSettings("制作人档案")
        compose.waitForText("制作人先生")
        type("小制作人", "她们怎么称呼你")
        click("女")
        type("7", "生日月")
        type("21", "生日日")
        click("保存")
        compose.waitForText("已保存")
        assertEquals("小制作人", account.profile["form_of_address"])
        // The 女 choice is saved as "female".
        assertEquals("female", account.profile["gender"])
        type("Mars/Base", "时区（如 Asia/Shanghai）")
        click("保存")
        // A time zone the server refuses shows the server's message, which names the value.
        compose.waitForText("时区不对：Mars/Base")
    }

    @Test fun memoriesAreListedOneDeletedThenAllCleared() {
        signIn(server)
        runBlocking {
            val c = container.conversations.create("rin")
            container.conversations.turn(c.id, "我喜欢看星星", null).collect()
            // Each of the two turns leaves one memory on the server.
            container.conversations.turn(c.id, "我养了一只猫", null).collect()
        }
        launch()
        compose.waitForText("设置")
        click("设置")
        compose.waitForText("记忆")
        pause()
        click("记忆")
        compose.waitForText("制作人说过：我养了一只猫")
        compose.waitForText("朝日 凛", substring = true)
        compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("删除这条记忆"))[0].performClick()
        // The check expects the cat memory to be gone, so the first delete button must belong to
        // it.
        compose.settle { account.memories.size == 1 && !compose.shows("制作人说过：我养了一只猫") }
        retry({ click("清空") }) { compose.shows("清空全部记忆？不能恢复。") }
        // The confirm dialog has its own 清空 button. Limiting the match to a dialog ancestor keeps
        // the pane's button from being clicked again.
        compose.onNode(hasText("清空") and androidx.compose.ui.test.hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        compose.waitForText("还没有记忆")
        assertTrue(account.memories.isEmpty())
    }

    @Test fun ownLlmKeyIsCheckedSavedCarriedByTheTurnAndRemoved() {
        openSettings("自带密钥")
        compose.waitForText("对话 LLM")
        click("编辑")
        compose.waitForText("接口地址（Base URL）")
        type("https://llm.example.com/v1", "接口地址（Base URL）")
        type("bad-key-123", "密钥")
        type("chat-x", "模型名")
        click("保存并验证")
        // A key without the sk- prefix is refused before anything is saved.
        compose.waitForText("密钥格式不对，应以 sk- 开头")
        type("sk-mine-12345678", "密钥")
        click("保存并验证")
        compose.waitForText("chat-x · ****5678")
        // The next turn carries the key.
        runBlocking {
            val c = container.conversations.create("aoi")
            // The turn is sent with the keys the store loaded for this account, and the server
            // records what it received.
            container.conversations.turn(c.id, "你好", container.ownKeysStore.load(account.id)).collect()
        }
        assertEquals("sk-mine-12345678", server.lastTurnOwnKeys!!["llm"]!!.jsonObject["api_key"]!!.jsonPrimitive.content)
        click("移除")
        compose.settle { runBlocking { container.ownKeysStore.load(account.id) }?.llm == null }
    }

    @Test fun theBackgroundModelEditorOpensWithItsOwnSavedValues() {
        openSettings()
        runBlocking {
            container.ownKeysStore.save(account.id, OwnKeysRequest(
                llm = OwnLlmRequest("https://llm.example.com/v1", "sk-chat-11111111", "chat-x"),
                memoryLlm = OwnMemoryLlmRequest("https://mem.example.com/v1", "sk-mem-22222222", "mem-y"),
            ))
        }
        click("自带密钥")
        compose.waitForText("mem-y · ****2222")
        // The second clickable 编辑 belongs to the background model, so the editor should open
        // prefilled with the mem values.
        retry({ compose.onAllNodes(hasText("编辑") and hasClickAction())[1].performClick() }) { compose.shows("保存并验证") }
        assertTrue(compose.shows("mem-y") && compose.shows("https://mem.example.com/v1"))
        click("保存并验证")
        compose.waitForText("已保存后台模型")
        val saved = runBlocking { container.ownKeysStore.load(account.id) }!!.memoryLlm!!
        // Saving without edits must keep all three stored values as they were.
        assertEquals(listOf("https://mem.example.com/v1", "sk-mem-22222222", "mem-y"), listOf(saved.baseUrl, saved.apiKey, saved.model))
    }

    @Test fun dataPackageExportsToAFileImportsBackAndRefusesAnotherFile() {
        signIn(server)
        runBlocking {
            val c = container.conversations.create("hana")
            container.conversations.turn(c.id, "我在学钢琴", null).collect()
        }
        launch()
        compose.waitForText("设置")
        click("设置")
        compose.waitForText("数据包")
        pause()
        click("数据包")
        compose.waitForText("导出数据包")
        pause()
        val file = File(activity.cacheDir, "export.zip")
        click("导出数据包")
        pick(file)
        compose.waitForText("数据包已导出")
        // The exported zip must start with manifest.json.
        assertEquals("manifest.json", ZipInputStream(file.inputStream()).use { it.nextEntry?.name })

        click("选择数据包")
        pick(file)
        compose.waitForText("对话（1）")
        click("导入")
        compose.waitForText("导入了 1 段对话、0 张照片、1 条记忆", substring = true)
        // The import adds a copy, so the account ends up with the original conversation plus the
        // imported one.
        assertEquals(2, account.conversations.size)

        val other = File(activity.cacheDir, "notes.zip").apply { writeText("not a zip") }
        click("选择数据包")
        pick(other)
        compose.waitForText("这不是一个能用的数据包。")
        // Choosing a file that is not a package clears the earlier preview.
        assertFalse(compose.shows("对话（1）"))
    }
}
