package tech.selrarel.sbassist

import android.Manifest
import android.app.Application
import android.app.KeyguardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.AlarmClock
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import tech.selrarel.sbassist.adapters.outbound.device.AndroidActivityGateway
import tech.selrarel.sbassist.adapters.outbound.persistence.AndroidSettingsRepository
import tech.selrarel.sbassist.config.AssistantHostViewModel
import tech.selrarel.sbassist.outbox.EncryptedOutboxStore
import tech.selrarel.sbassist.presentation.tools.ToolsUiState

/** The server jobs through MainActivity against the stand-in: pairing, turns, phone actions, captures, history, tools. */
@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    private fun startedIntents(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    /** A paired app whose capability snapshot (it gates phone actions) has loaded. */
    private fun pairedApp(): AppHarness {
        AppHarness.freshProcess()
        ServerHarness.pair()
        return AppHarness().apply {
            val host = ViewModelProvider(activity, AppHarness.graph().viewModelFactory)[AssistantHostViewModel::class.java]
            await { host.uiState.value.app.tools is ToolsUiState.Content }
        }
    }

    /** Shares a text into the app, edits the review to [prompt] and sends it. */
    private fun AppHarness.send(prompt: String) {
        controller.newIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Delad text"))
        await { hasText("Granska transkriberingen") }
        typeInto("Hjälp mig", prompt)
        click("Skicka")
    }

    private fun AppHarness.scrollDown() {
        nodes().first { SemanticsActions.ScrollBy in it.config }.config[SemanticsActions.ScrollBy].action!!(0f, 5000f)
        settle()
    }

    /** Waits for the turn's end: its answer is read out (or done, where it is not). */
    private fun AppHarness.awaitAnswer() = await { hasText("Prata nu") || hasText("Ny konversation") }

    @Test
    fun pairingThroughSettingsSurvivesRestartAndUnpairClearsIt() {
        AppHarness.freshProcess()
        ServerHarness.useServer()
        var ui = AppHarness()
        ui.click("Öppna inställningar")
        ui.click("Hantera parkoppling")
        ui.click("Parkoppla")
        ui.await { ui.hasText("Börja lyssna") }
        val browser = startedIntents().single { it.action == Intent.ACTION_VIEW }
        assertTrue(browser.dataString!!.startsWith(ServerHarness.server.origin + "/mobile/pair/pair_"))
        ui.close()

        ui = AppHarness()
        ui.click("Öppna inställningar")
        assertTrue(ui.texts().toString(), ui.hasText("Parkopplad som"))
        ui.click("Hantera parkoppling")
        ui.click("Koppla från")
        ui.await { ui.hasText("Starta parkoppling") }
        assertNull(AppHarness.graph().tokenStore.load())
        ui.close()
    }

    @Test
    fun pairingWithUnreachableServerFailsWithNetworkError() {
        AppHarness.freshProcess()
        val settings = AndroidSettingsRepository(app)
        settings.save(settings.load().copy(serverOrigin = "https://127.0.0.1:" + ServerSocket(0).use { it.localPort }))
        val ui = AppHarness()
        ui.click("Öppna inställningar")
        ui.click("Hantera parkoppling")
        ui.click("Parkoppla")
        ui.await { ui.hasText("Servern kunde inte nås.") }
        ui.close()
    }

    @Test
    fun turnThatNeededPairingIsSentOncePaired() {
        AppHarness.freshProcess()
        ServerHarness.useServer()
        val ui = AppHarness()
        ui.send("Hur långt är det till månen?")
        ui.await { ui.hasText("Parkoppla telefonen") }
        ui.click("Öppna parkoppling")
        ui.click("Starta parkoppling")
        ui.awaitAnswer()
        assertTrue(ui.hasText("Du frågade: \"Hur långt är det till månen\""))
        ui.close()
    }

    @Test
    fun askTurnsStreamTheirAnswersInOneConversationAndHistoryOpensItsTimeline() {
        val ui = pairedApp()
        ui.send("Vad är huvudstaden i Norge?")
        ui.awaitAnswer()
        assertTrue(ui.hasText("Svar via codex.") && ui.hasText("Du frågade: \"Vad är huvudstaden i Norge\""))
        ui.send("Och i Sverige?")
        ui.awaitAnswer()
        assertTrue(ui.hasText("Samtalet har 1 tidigare fråga."))

        ui.click("Historik")
        ui.await { ui.hasText("Vad är huvudstaden i Norge?") }
        ui.typeInto("Sök", "Danmark")
        assertTrue(ui.hasText("Inga träffar."))
        ui.typeInto("Sök", "sverige")
        ui.click("Vad är huvudstaden i Norge?")
        ui.await { ui.hasText("Verktyg och aktivitet") }
        ui.scrollDown()
        assertTrue(ui.hasText("Och i Sverige?"))
        ui.click("Verktyg och aktivitet")
        ui.await { ui.hasText("Körtidslinje") }
        assertTrue(ui.hasText("Verktyg · Läste data"))
        ui.close()
    }

    @Test
    fun actTurnsSetAlarmAndTimerAndCallOnlyAfterApproval() {
        val ui = pairedApp()
        ui.send("sätt ett alarm klockan 7")
        ui.awaitAnswer()
        assertEquals(7, startedIntents().single { it.action == AlarmClock.ACTION_SET_ALARM }.getIntExtra(AlarmClock.EXTRA_HOUR, -1))
        ui.send("starta en timer på 5 minuter")
        ui.awaitAnswer()
        assertEquals(300, startedIntents().single { it.action == AlarmClock.ACTION_SET_TIMER }.getIntExtra(AlarmClock.EXTRA_LENGTH, -1))

        ui.send("ring 0701234567")
        ui.await { ui.hasText("Godkänn") }
        ui.click("Avvisa")
        ui.awaitAnswer()
        assertTrue(startedIntents().none { it.action == Intent.ACTION_CALL })
        ui.send("ring 0701234567")
        ui.await { ui.hasText("Godkänn") }
        assertTrue(ui.hasText("Ringa 0701234567 (0701234567)?"))
        ui.click("Godkänn")
        ui.await { shadowOf(ui.activity).lastRequestedPermission != null }
        val asked = shadowOf(ui.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CALL_PHONE), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        ui.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        ui.awaitAnswer()
        assertEquals(Uri.parse("tel:0701234567"), startedIntents().single { it.action == Intent.ACTION_CALL }.data)
        ui.close()
    }

    @Test
    fun aPairingTheServerRevokedIsClearedByTheTurnItRefused() {
        val ui = pairedApp()
        ServerHarness.server.revoke(AppHarness.graph().tokenStore.load()!!.credentials.deviceId)
        ui.send("Hur långt är det till månen?")
        ui.await { ui.hasText("Parkopplingen har återkallats") }
        ui.close()
        assertNull(AppHarness.graph().tokenStore.load())
    }

    @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class, kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    @Test
    fun keyguardDismissedAfterTheHostWasReplacedDoesNotUnlockTheAction() {
        val gateway = AndroidActivityGateway(app)
        val host = { Robolectric.buildActivity(ComponentActivity::class.java).setup().get() }
        gateway.attach(host()) {}
        val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
        keyguard.setKeyguardLocked(true)
        val unlocked = GlobalScope.async(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) {
            gateway.ensureSensitiveActionUnlocked()
        }
        gateway.attach(host()) {}
        keyguard.setKeyguardLocked(false)
        assertTrue(unlocked.isCompleted)
        assertFalse(unlocked.getCompleted())
    }

    @Test
    fun captureIsQueuedAndDeliveredByOutboxWorker() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val ui = pairedApp()
        ui.send("notera att köpa mjölk")
        ui.await { ui.hasText("Sparad") }
        val outbox = { EncryptedOutboxStore.create(app).use { it.pendingOperationIds() } }
        val work = { WorkManager.getInstance(app).getWorkInfosByTag("sbassist-outbox").get() }
        ui.await { work().isNotEmpty() }
        assertEquals(1, outbox().size)
        assertFalse(ServerHarness.server.captureTexts().contains("notera att köpa mjölk"))
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work().single().id)
        assertTrue(ServerHarness.server.captureTexts().contains("notera att köpa mjölk"))
        assertEquals(0, outbox().size)
        ui.close()
    }

    @Test
    fun toolsShowProvidersModelsAndCapabilities() {
        val ui = pairedApp()
        ui.click("Verktyg")
        ui.await { ui.hasText("AI-tjänster") }
        assertTrue(ui.hasText("Codex") && ui.hasText("2 modeller") && ui.hasText("Telefonverktyg"))
        ui.scrollDown()
        assertTrue(ui.hasText("Molnåtgärder") && ui.hasText("Knowledge Collector"))
        ui.close()
    }
}
