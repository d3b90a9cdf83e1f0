/*
 * Tests the history, provider and capability adapters against a fake transport. Each test fills
 * answers with a status and body for each request path. The SecondBrainApi built over that
 * transport carries the adapter's requests. The assertions check either the parsed domain records
 * or the ApiFailure that failure() takes from a thrown SecondBrainApiException. The answers map is
 * shared state: clearing it makes every request throw IOException, which the history test uses to
 * read from the encrypted cache instead.
 */
package tech.selrarel.sbassist.adapters.outbound

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.StateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.selrarel.sbassist.AppHarness
import tech.selrarel.sbassist.adapters.outbound.history.EncryptedHistoryCache
import tech.selrarel.sbassist.adapters.outbound.history.ServerHistoryAdapter
import tech.selrarel.sbassist.adapters.outbound.network.ApiFailure
import tech.selrarel.sbassist.adapters.outbound.network.SecondBrainApi
import tech.selrarel.sbassist.adapters.outbound.network.SecondBrainApiException
import tech.selrarel.sbassist.adapters.outbound.network.SecondBrainHttpRequest
import tech.selrarel.sbassist.adapters.outbound.network.SecondBrainHttpResponse
import tech.selrarel.sbassist.adapters.outbound.network.SecondBrainHttpTransport
import tech.selrarel.sbassist.adapters.outbound.provider.ServerCapabilityAdapter
import tech.selrarel.sbassist.adapters.outbound.provider.ServerProviderAdapter
import tech.selrarel.sbassist.auth.MobileCredentials
import tech.selrarel.sbassist.auth.MobileSession
import tech.selrarel.sbassist.domain.catalog.*
import tech.selrarel.sbassist.domain.history.*

/** History, provider and tool answers read through SecondBrainApi: valid ones kept, malformed ones refused. */
@RunWith(RobolectricTestRunner::class)
class ServerAdaptersTest {
    /** path -> (status, body); a path with no answer fails as a lost network. */
    private val answers = mutableMapOf<String, Pair<Int, String>>()
    // The token begins with "sbm1_dev_1." and the device id is "dev_1", the same id that the owner
    // JSON below and the history adapter use, so a real device answer matches and a dev_2 owner
    // can be refused.
    private val api = SecondBrainApi(
        MobileSession("https://srv.test", MobileCredentials("sbm1_dev_1." + "t".repeat(32), "dev_1", "Pixel", 1L)),
        object : SecondBrainHttpTransport {
            // Answers are looked up by the whole path, so query strings are part of the key. Every
            // single quote in the body becomes a double quote, so no answer can hold a literal
            // apostrophe. A path with no answer throws IOException.
            override fun execute(request: SecondBrainHttpRequest) =
                answers[request.path]?.let { (status, body) ->
                    SecondBrainHttpResponse(status, emptyMap(), body.replace('\'', '"').byteInputStream()) {}
                } ?: throw IOException("offline")
        },
    )

    // Runs the suspend block and returns the ApiFailure carried by the SecondBrainApiException it
    // must throw. If the block returns, fail throws an AssertionError, which this catch does not
    // take. The error call gives the try branch the type Nothing, so the whole expression is an
    // ApiFailure.
    private fun failure(block: suspend () -> Unit): ApiFailure = try {
        runBlocking { block() }; fail("accepted"); error("")
    } catch (e: SecondBrainApiException) { e.failure }

    private val owner = "'owner':{'kind':'mobile','deviceId':'dev_1'}"
    // The seconds field is 0 followed by s, so only 0 to 9 fit; at(5) minus at(0) is 5000 ms.
    private fun at(s: Int) = "'2025-01-01T10:00:0${s}Z'"
    // A valid summary of c1 owned by dev_1, created at(0) and updated at(5), so the test expects
    // the two times to read back 5000 ms apart.
    private val summary = "{$owner,'conversationId':'c1','createdAt':${at(0)},'updatedAt':${at(5)},'turnCount':1," +
        "'title':'Klockan','preview':'','lastStatus':'completed','lastProvider':'claude','lastModel':'sonnet-4'}"
    // Five events with sequences 1 to 5 in order. The refusal cases below break this by removing
    // an event, renumbering the events or stripping an id.
    private val events = listOf(
        "{'sequence':1,'at':${at(0)},'type':'started'}",
        "{'sequence':2,'at':${at(1)},'type':'activity','activityType':'tool','id':'tool_1','status':'done'," +
            "'toolFamily':'todo','operation':'create'}",
        "{'sequence':3,'at':${at(2)},'type':'device_action','id':'device_1','kind':'alarm_set','status':'done'}",
        "{'sequence':4,'at':${at(3)},'type':'usage'}",
        "{'sequence':5,'at':${at(4)},'type':'completed'}",
    )
    // A completed turn that starts at(0) and completes at(4), a duration of 4000 ms. The extra
    // text is spliced in before the closing brace to add fields such as errorCategory.
    private fun turn(timeline: List<String> = events, extra: String = "") = "{'turnId':'t1','startedAt':${at(0)}," +
        "'updatedAt':${at(5)},'completedAt':${at(4)},'usage':{'totalTokens':42},'status':'completed'," +
        "'provider':'anthropic','requestedModel':'sonnet-4','reasoningEffort':'high','transcript':'vad är klockan'," +
        "'response':'Tolv.','timeline':[${timeline.joinToString(",")}]$extra}"
    // Wraps one turn in a history answer. The id sets conversationId, so a mismatch with the
    // requested conversation can be built.
    private fun conversation(turn: String = turn(), id: String = "c1") = "{'history':{'version':1,$owner," +
        "'conversationId':'$id','createdAt':${at(0)},'updatedAt':${at(5)},'turns':[$turn]}}"

    @Test
    fun historyIsParsedCachedAndServedStaleWhenOffline() = runBlocking<Unit> {
        AppHarness.freshProcess()
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Each call makes a new adapter over a new cache for the same context and device, so the
        // second call, after the answers are cleared, acts as a restart.
        val adapter = { ServerHistoryAdapter(api, "dev_1", EncryptedHistoryCache.create(context, "dev_1")) }
        val online = adapter()
        answers["/api/history?limit=50"] = 200 to "{'conversations':[$summary],'nextCursor':'h1_abc'}"
        // The second page repeats c1, adds c2 and has no nextCursor.
        answers["/api/history?limit=50&cursor=h1_abc"] = 200 to "{'conversations':[${summary.replace("c1", "c2")},$summary]}"
        answers["/api/history/c1"] = 200 to conversation(turn(extra = ",'errorCategory':'timeout'"))
        val first = online.refresh()
        val row = first.conversations.single()
        // updatedAt minus createdAt is at(5) minus at(0), 5000 ms, and lastProvider "claude" maps
        // to ProviderId.CLAUDE.
        assertEquals(listOf("c1", "Klockan", 5000L, ProviderId.CLAUDE, HistoryTurnStatus.COMPLETED, "h1_abc"),
            listOf(row.id.value, row.title, row.updatedAtEpochMillis - row.createdAtEpochMillis, row.lastProvider,
                row.lastStatus, first.nextCursor?.value))
        val page = online.refresh(first.nextCursor) // "load more" appends, without repeats
        // c1 appears once, then c2, and the cursor is null because the second page gave none.
        assertEquals(listOf("c1", "c2", null), page.conversations.map { it.id.value } + page.nextCursor)
        val id = row.id
        val history = online.loadConversation(id)!!
        val t = history.turns.single()
        // The turn's provider "anthropic" also maps to ProviderId.CLAUDE. The duration is
        // completedAt at(4) minus startedAt at(0), 4000 ms.
        assertEquals(listOf(ProviderId.CLAUDE, HistoryEffort.HIGH, 4000L, HistoryTurnStatus.COMPLETED, "Tolv."),
            listOf(t.provider, t.effort, t.durationMillis, t.status, t.response))
        // Five wire events give four entries; started and completed are not among them. The usage
        // entry takes its 42 tokens from the turn's usage object, and the last entry is a
        // retryable failure made from the turn's errorCategory "timeout".
        val (tool, device, usage, failed) = t.timeline
        assertEquals(listOf(HistoryTool.TODO, HistoryToolOperation.CREATE, HistoryTimelineStatus.COMPLETED),
            (tool as SafeTimelineEvent.Tool).let { listOf(it.tool, it.operation, it.status) })
        assertEquals(HistoryDeviceAction.ALARM_SET, (device as SafeTimelineEvent.DeviceAction).action)
        assertEquals(42L, (usage as SafeTimelineEvent.Usage).totalTokens)
        assertEquals(HistoryFailure.TIMEOUT to true, (failed as SafeTimelineEvent.Failure).let { it.category to it.retryable })
        assertEquals(4, t.timeline.size)

        // Offline (and after a restart): the encrypted cache serves what was last read.
        answers.clear()
        val cached = adapter()
        // With no answers, every request throws IOException. refresh then returns the merged page
        // from the earlier load-more, flagged stale.
        assertEquals(page.copy(stale = true), cached.refresh())
        assertEquals(history, cached.loadConversation(id))
        // A 404 for a cached conversation yields null, not the cached copy.
        answers["/api/history/c1"] = 404 to "{}"
        assertNull(cached.loadConversation(id))
    }

    @Test
    fun malformedHistoryIsRefusedAsAProtocolError() {
        // Built without a cache; every answer in this test must be refused with PROTOCOL.
        val adapter = ServerHistoryAdapter(api, "dev_1")
        val id = ConversationId.parse("c1")!!
        // Refused summaries: one owned by another device, one whose title holds a JSON-escaped
        // control character, and the same conversation listed twice.
        listOf(
            summary.replace("'dev_1'", "'dev_2'"), // another device's conversation
            summary.replace("'Klockan'", "'Klo\\u0007ckan'"),
            "$summary,$summary",
        ).forEach {
            answers["/api/history?limit=50"] = 200 to "{'conversations':[$it]}"
            // The case itself is the assertion message, so a failing assertion names the body that
            // got through.
            assertEquals(it, ApiFailure.PROTOCOL, failure { adapter.refresh() })
        }
        // Refused histories: a conversationId other than the requested c1, sequences 1, 3, 4, 5,
        // the started event dropped and the rest renumbered 1 to 4, and a tool activity without an
        // id.
        listOf(
            conversation(id = "c2"),
            conversation(turn(events - events[1])), // sequence gap
            conversation(turn(events.drop(1).mapIndexed { i, e -> e.replace("'sequence':${i + 2}", "'sequence':${i + 1}") })),
            conversation(turn(events.map { it.replace("'id':'tool_1',", "") })),
        ).forEach {
            answers["/api/history/c1"] = 200 to it
            assertEquals(it, ApiFailure.PROTOCOL, failure { adapter.loadConversation(id) })
        }
    }

    @Test
    fun providersAndModelsAreReadAndMalformedAnswersMarkThemStale() = runBlocking<Unit> {
        val adapter = ServerProviderAdapter(api)
        // The first id has spaces and capitals and must still map to CLAUDE. The second entry has
        // an unknown plan, no default model and a fractional checkedAt, which read back as
        // UNKNOWN, null and 0.
        answers["/api/providers?refresh=1"] = 200 to "{'providers':[{'id':' Anthropic ','defaultModel':'sonnet-4'," +
            "'credential':'present','auth':'authenticated','access':'usable','plan':'max','quota':'available'," +
            "'runtime':'healthy','freshness':'fresh','checkedAt':1000},{'id':'codex','plan':'weird','freshness':'stale'," +
            "'error':'status_unavailable','checkedAt':2.5}]}"
        // With force = true the request goes to the refresh=1 path keyed above; the refresh() call
        // below uses the bare path.
        adapter.refresh(force = true)
        val (claude, codex) = adapter.providers.value
        assertEquals(ProviderStatusRecord(ProviderId.CLAUDE, ModelIdentity.Known(ModelId.parse("sonnet-4")!!),
            CredentialState.PRESENT, AuthenticationState.AUTHENTICATED, OperationalAccess.USABLE, ProviderPlan.MAX,
            QuotaState.AVAILABLE, RuntimeHealth.HEALTHY, ProviderObservationFreshness.FRESH, 1000L, null), claude)
        assertEquals(listOf(ProviderId.CODEX, null, ProviderPlan.UNKNOWN, 0L, ProviderStatusError.STATUS_UNAVAILABLE),
            listOf(codex.provider, codex.defaultModel, codex.plan, codex.checkedAtEpochMillis, codex.safeError))

        // Both ids map to CLAUDE, so the answer lists one provider twice and is refused.
        answers["/api/providers"] = 200 to "{'providers':[{'id':'claude'},{'id':'anthropic'}]}"
        assertEquals(ApiFailure.PROTOCOL, failure { adapter.refresh() })
        // The refused refresh keeps the earlier records but marks them stale.
        assertEquals(ProviderObservationFreshness.STALE, adapter.providers.value.first().observationFreshness)

        // The second model repeats sonnet-4 and the third has an id with a space, so only sonnet-4
        // and opus are kept. The effort list drops the repeated "low" and the number 3, and opus
        // has no label, so its id is used as the label.
        answers["/api/providers/claude/models"] = 200 to "{'models':[{'id':'sonnet-4','label':' Sonnet '," +
            "'efforts':['low','high','low',3],'defaultEffort':'high','available':true},{'id':'sonnet-4','label':'dup'}," +
            "{'id':'bad id'},{'id':'opus'}],'fetchedAt':5,'stale':false}"
        val catalog = adapter.refreshModels(ProviderId.CLAUDE)
        assertEquals(listOf("sonnet-4" to "Sonnet", "opus" to "opus"), catalog.models.map { it.id.value to it.label.value })
        assertEquals(listOf("low", "high"), catalog.models[0].efforts.map { it.wire })
        assertEquals(listOf("high", true), listOf(catalog.models[0].defaultEffort?.wire, catalog.models[0].available))
        // fetchedAt 5 with stale false reads as FRESH.
        assertEquals(5L to ModelCatalogFreshness.FRESH, catalog.fetchedAt to catalog.freshness)
        // An answer without a models list is refused, and the catalog observed for CLAUDE keeps
        // its models but turns stale.
        answers["/api/providers/claude/models"] = 200 to "{'fetchedAt':6}"
        assertEquals(ApiFailure.PROTOCOL, failure { adapter.refreshModels(ProviderId.CLAUDE) })
        assertEquals(catalog.copy(freshness = ModelCatalogFreshness.STALE),
            (adapter.observeModels(ProviderId.CLAUDE) as StateFlow<*>).value)
    }

    @Test
    fun capabilitiesAreReadAndAMalformedOrRevokedAnswerIsRefused() = runBlocking<Unit> {
        val adapter = ServerCapabilityAdapter(api)
        val path = "/api/mobile/capabilities"
        // The phone tool's capability "phone" maps to PHONE_ACTIONS. The server tool has no
        // provider and a toolCount of 10001, and the test expects both to read as null.
        answers[path] = 200 to "{'checkedAt':7,'phoneTools':[{'id':'alarm','capability':'phone','provider':'claude'," +
            "'toolCount':3,'availability':'available'}],'serverTools':[{'id':'todo','capability':'todo'," +
            "'toolCount':10001,'availability':'auth_required'}]}"
        val snapshot = adapter.refresh()
        val phone = snapshot.phoneTools.single()
        assertEquals(listOf(CapabilityId.PHONE_ACTIONS, ProviderId.CLAUDE, 3, CapabilityAvailability.AVAILABLE),
            listOf(phone.capability, phone.provider, phone.toolCount, phone.availability))
        // The id is not the wire id "alarm" but "capability-" followed by 16 hex digits.
        assertTrue(phone.id.matches(Regex("capability-[0-9a-f]{16}")))
        val server = snapshot.serverTools.single()
        assertEquals(listOf(CapabilityId.TODO, null, null, CapabilityAvailability.AUTH_REQUIRED),
            listOf(server.capability, server.provider, server.toolCount, server.availability))
        assertEquals(7L, snapshot.checkedAtEpochMillis)
        // Refused snapshots: a fractional checkedAt, a server tool that carries a provider, and a
        // phone tool with only an id.
        listOf(
            "{'checkedAt':1.5,'phoneTools':[],'serverTools':[]}",
            "{'checkedAt':7,'phoneTools':[],'serverTools':[{'id':'x','provider':'claude'}]}",
            "{'checkedAt':7,'phoneTools':[{'id':'x'}],'serverTools':[]}",
        ).forEach {
            answers[path] = 200 to it
            assertEquals(it, ApiFailure.PROTOCOL, failure { adapter.refresh() })
        }
        // The refused answers leave the last good snapshot in place.
        assertEquals(snapshot, adapter.snapshot.value)
        // A 401 becomes PAIRING_REVOKED and, unlike the PROTOCOL cases, clears the snapshot.
        answers[path] = 401 to "{}"
        assertEquals(ApiFailure.PAIRING_REVOKED, failure { adapter.refresh() })
        assertNull(adapter.snapshot.value)
    }
}
