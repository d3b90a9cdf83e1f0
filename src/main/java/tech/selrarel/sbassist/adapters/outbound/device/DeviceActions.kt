/*
 * Turns agent-issued JSON actions into Android work. run reads "kind" and "args", posts a status
 * line through the bridge, sends the args to one handler, and turns any thrown exception into a
 * failed DeviceActionResult. Handlers check their arguments first, then build intents and launch
 * them through the Bridge, trying fallback intents in order when a launch is refused. Calls and
 * SMS go through authorizeSensitiveAction, which asks confirm before checking unlock; only then is
 * the call or SMS permission requested. Contacts are looked up by name, and a match on more than
 * one contact is reported as ambiguous.
 */
package tech.selrarel.sbassist.adapters.outbound.device

import android.Manifest
import android.app.SearchManager
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.AlarmClock
import android.provider.CalendarContract
import android.provider.ContactsContract
import android.provider.MediaStore
import android.telephony.SmsManager
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.Locale
import org.json.JSONObject

/**
 * The two checks run in a fixed order: the user prompt first, and the unlock check only after a
 * yes, so a declined prompt never triggers an unlock request. Declining gives DENIED; confirming
 * on a device that stays locked gives LOCKED.
 */
internal suspend fun authorizeSensitiveAction(
    confirm: suspend () -> Boolean,
    ensureUnlocked: suspend () -> Boolean,
): SensitiveActionAuthorization {
    if (!confirm()) return SensitiveActionAuthorization.DENIED
    return if (ensureUnlocked()) {
        SensitiveActionAuthorization.AUTHORIZED
    } else {
        SensitiveActionAuthorization.LOCKED
    }
}

// Device operations driven by the agent:
//   • alarm, timer, calendar, open app, music and navigation run immediately.
//   • call and SMS go through `confirm` and the unlock check first.
//   • note/reminder are not handled here: those belong to the second brain/todo over MCP.
class DeviceActions(context: Context, private val bridge: Bridge) {

    /** How DeviceActions asks the host for Android-facing work. */
    interface Bridge {
        /**
         * Handlers treat false as a refusal and stop with a failed result, or take the calendar's
         * intent path instead.
         */
        suspend fun ensurePermissions(permissions: Array<String>): Boolean
        suspend fun ensureSensitiveActionUnlocked(): Boolean
        /**
         * The Boolean result drives every fallback chain below: on false each handler tries its
         * next intent or reports that no app could handle the action.
         */
        suspend fun startActivity(intent: Intent): Boolean
        /**
         * Called once per run, before dispatch, with the label from kindLabel.
         */
        fun status(text: String)
    }

    /**
     * The application context is kept so content queries and the package manager do not depend on
     * the lifecycle of the context passed in.
     */
    private val appContext = context.applicationContext

    /**
     * A missing kind reads as an empty string and lands in the unsupported branch. Missing args
     * become an empty object, so handlers see their own defaults. The confirm callback is passed
     * only to call and sms_send.
     */
    suspend fun run(
        action: JSONObject,
        confirm: suspend (summary: String, kind: String) -> Boolean,
    ): DeviceActionResult {
        val kind = action.optString("kind")
        val args = action.optJSONObject("args") ?: JSONObject()
        // The status is posted before dispatch, so even unsupported kinds show the generic label.
        bridge.status("🔧 " + kindLabel(kind))
        return try {
            when (kind) {
                "alarm_set" -> alarmSet(args)
                "calendar_add" -> calendarAdd(args)
                "timer_set" -> timerSet(args)
                "navigate" -> navigate(args)
                "play_music" -> playMusic(args)
                "open_app" -> openApp(args)
                "call" -> call(args, confirm)
                "sms_send" -> smsSend(args, confirm)
                "note_add", "reminder_add" ->
                    // Brain operations — handled in the second brain/todo via MCP, never local.
                    DeviceActionResult.unsupported("Hanteras i second brain/todo via MCP, inte på telefonen")
                else -> DeviceActionResult.unsupported("Telefonåtgärden stöds inte")
            }
        } catch (e: SecurityException) {
            // SecurityException is caught before the general Exception so a missing permission
            // gets its own message; its text is cut to 80 characters.
            DeviceActionResult.failed("Behörighet saknas (" + e.message.orEmpty().take(80) + ")")
        } catch (e: Exception) {
            // Any other failure, including an unparsable all-day date from calendarAdd, reports
            // its message, or the exception's class name if there is none, cut to 160 characters.
            DeviceActionResult.failed((e.message ?: e.javaClass.simpleName).take(160))
        }
    }

    /**
     * Unknown kinds, including note_add and reminder_add, get the generic progress text.
     */
    private fun kindLabel(kind: String): String = when (kind) {
        "alarm_set" -> "Ställer alarm…"
        "timer_set" -> "Startar timer…"
        "calendar_add" -> "Lägger i kalendern…"
        "open_app" -> "Öppnar app…"
        "call" -> "Ringer…"
        "sms_send" -> "Skickar sms…"
        "play_music" -> "Spelar musik…"
        "navigate" -> "Navigerar…"
        else -> "Kör åtgärd…"
    }

    // --- Kalender: skriv direkt via Calendar Provider om behörighet och en skrivbar kalender finns;
    // annars en förifylld INSERT-intent till kalenderappen.
    private suspend fun calendarAdd(args: JSONObject): DeviceActionResult {
        val title = args.optString("title").trim()
        // Title and start are the only required fields; empty end, location and notes become null
        // so they are left out of the event.
        if (title.isEmpty()) return DeviceActionResult.failed("Ingen titel")
        val startIso = args.optString("start").trim()
        if (startIso.isEmpty()) return DeviceActionResult.failed("Ingen starttid")
        val endIso = args.optString("end").trim().ifEmpty { null }
        val location = args.optString("location").trim().ifEmpty { null }
        val notes = args.optString("notes").trim().ifEmpty { null }
        val allDay = args.optBoolean("allDay", false)
        val startMillis: Long
        val endMillis: Long
        // All-day events are stored as whole UTC days: the epoch day times 86,400,000 ms. Epoch
        // day 10 gives a start of 864,000,000; with no end the last day is day 11, giving
        // 950,400,000.
        if (allDay) {
            // Only the first ten characters are read, so a full timestamp still yields its date; a
            // string that is not a date throws here, and run turns that into a failure.
            val day = LocalDate.parse(startIso.take(10))
            // An end that does not parse falls back to the next day instead of failing.
            val lastDay = endIso?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() } ?: day.plusDays(1)
            startMillis = day.toEpochDay() * 86_400_000L
            // maxOf keeps the event at least one day long: an end on the same day as the start
            // would give zero length, so the end becomes the start plus 86,400,000.
            endMillis = maxOf(lastDay.toEpochDay() * 86_400_000L, startMillis + 86_400_000L)
        } else {
            // Timed events fail only on an unparsable start.
            startMillis = parseIso(startIso) ?: return DeviceActionResult.failed("Ogiltig starttid: $startIso")
            // A missing or unparsable end gives a one-hour event: the start plus 3,600,000 ms.
            endMillis = endIso?.let(::parseIso) ?: (startMillis + 60 * 60 * 1000)
        }

        // Direct insertion needs both permissions; if either is refused, the code falls through to
        // the insert intent below.
        if (bridge.ensurePermissions(arrayOf(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR))) {
            // A failing calendar query is treated the same as having no writable calendar.
            val calendarId = runCatching { primaryCalendarId() }.getOrNull()
            if (calendarId != null) {
                val values = ContentValues().apply {
                    put(CalendarContract.Events.DTSTART, startMillis)
                    put(CalendarContract.Events.DTEND, endMillis)
                    put(CalendarContract.Events.TITLE, title)
                    put(CalendarContract.Events.CALENDAR_ID, calendarId)
                    location?.let { put(CalendarContract.Events.EVENT_LOCATION, it) }
                    notes?.let { put(CalendarContract.Events.DESCRIPTION, it) }
                    if (allDay) {
                        put(CalendarContract.Events.ALL_DAY, 1)
                        // The all-day millis were computed as UTC midnights, so the event timezone
                        // must be UTC for them to land on the intended day.
                        put(CalendarContract.Events.EVENT_TIMEZONE, "UTC")
                    } else {
                        // Timed events carry the device zone; the millis themselves are already
                        // absolute instants.
                        put(CalendarContract.Events.EVENT_TIMEZONE, ZoneId.systemDefault().id)
                    }
                }
                // A null URI from insert means the row was not stored; that case also falls
                // through to the intent path.
                if (appContext.contentResolver.insert(CalendarContract.Events.CONTENT_URI, values) != null) {
                    return DeviceActionResult.done("La till \"$title\" i kalendern")
                }
            }
        }
        // Ingen skrivbar kalender/behörighet → förifylld INSERT.
        val intent = Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.Events.TITLE, title)
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMillis)
            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endMillis)
            .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, allDay)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Location and notes are added only when present, as in the direct insert.
        location?.let { intent.putExtra(CalendarContract.Events.EVENT_LOCATION, it) }
        notes?.let { intent.putExtra(CalendarContract.Events.DESCRIPTION, it) }
        // tryStart is false when no app accepts the insert intent.
        return if (tryStart(intent)) DeviceActionResult.done("Öppnade kalendern för att lägga till \"$title\"")
        else DeviceActionResult.failed("Ingen kalenderapp kunde lägga till händelsen")
    }

    /** Bästa kalendern för skrivning: primärkalendern (eller första skrivbara kalendern). */
    private fun primaryCalendarId(): Long? {
        // The column order matters: the loop reads the columns by index 0, 1 and 2.
        val proj = arrayOf(
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.IS_PRIMARY,
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
        )
        // A null cursor gives null, the same as finding no calendar.
        appContext.contentResolver.query(CalendarContract.Calendars.CONTENT_URI, proj, null, null, null)?.use { c ->
            var firstWritable: Long? = null
            while (c.moveToNext()) {
                val id = c.getLong(0)
                // A null primary flag counts as not primary, and a null access level as 0, which
                // is below every writable level.
                val primary = !c.isNull(1) && c.getInt(1) == 1
                val level = if (c.isNull(2)) 0 else c.getInt(2)
                // Only calendars at contributor access or higher accept new events. A writable
                // primary calendar returns at once. Otherwise the first writable one seen is
                // remembered, so a writable primary found later in the cursor still wins.
                if (level >= CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR) {
                    if (primary) return id
                    if (firstWritable == null) firstWritable = id
                }
            }
            // Null when the cursor had rows but none of them were writable.
            return firstWritable
        }
        return null
    }

    // --- Set alarm via the clock app (SKIP_UI → no clock UI).
    private suspend fun alarmSet(args: JSONObject): DeviceActionResult {
        // The hour defaults to -1 so a missing hour fails the range check; a missing minute means
        // on the hour.
        val hour = args.optInt("hour", -1)
        val minute = args.optInt("minute", 0)
        if (hour !in 0..23 || minute !in 0..59) return DeviceActionResult.failed("Ogiltig tid")
        val intent = Intent(AlarmClock.ACTION_SET_ALARM)
            .putExtra(AlarmClock.EXTRA_HOUR, hour)
            .putExtra(AlarmClock.EXTRA_MINUTES, minute)
            .putExtra(AlarmClock.EXTRA_SKIP_UI, true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A blank label is left out instead of being sent as an empty message.
        args.optString("label").trim().takeIf { it.isNotEmpty() }
            ?.let { intent.putExtra(AlarmClock.EXTRA_MESSAGE, it) }
        // Locale.ROOT keeps the digits ASCII; hour 7 and minute 5 give "Alarm satt 07:05".
        return if (tryStart(intent)) DeviceActionResult.done("Alarm satt %02d:%02d".format(Locale.ROOT, hour, minute))
        else DeviceActionResult.failed("Ingen klock-app kunde ställa alarmet")
    }

    // --- Start a (countdown) timer via the clock app.
    private suspend fun timerSet(args: JSONObject): DeviceActionResult {
        // Missing, zero or negative lengths all fail; the value is passed on as seconds unchanged.
        val seconds = args.optInt("seconds", -1)
        if (seconds <= 0) return DeviceActionResult.failed("Ogiltig längd")
        val intent = Intent(AlarmClock.ACTION_SET_TIMER)
            .putExtra(AlarmClock.EXTRA_LENGTH, seconds)
            .putExtra(AlarmClock.EXTRA_SKIP_UI, true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        args.optString("label").trim().takeIf { it.isNotEmpty() }
            ?.let { intent.putExtra(AlarmClock.EXTRA_MESSAGE, it) }
        return if (tryStart(intent)) DeviceActionResult.done("Timer på $seconds s")
        else DeviceActionResult.failed("Ingen klock-app kunde starta timern")
    }

    // --- Call. Resolves the contact by name if no number is given; dialing needs
    // `confirm` and an unlocked phone first.
    private suspend fun call(
        args: JSONObject,
        confirm: suspend (String, String) -> Boolean,
    ): DeviceActionResult {
        val givenNumber = args.optString("number").trim()
        val contact = args.optString("contact").trim()
        // The contact is looked up only when no number is given; if both are given, the number is
        // dialed and the contact name is only shown to the user.
        val viaContact = givenNumber.isEmpty() && contact.isNotEmpty()
        // target is the name shown when no lookup happens: the contact if present, otherwise the
        // number itself.
        val target = if (contact.isEmpty()) givenNumber else contact
        val number: String
        val displayName: String
        if (viaContact) {
            // The contacts permission is requested only on the lookup path.
            if (!bridge.ensurePermissions(arrayOf(Manifest.permission.READ_CONTACTS))) {
                return DeviceActionResult.failed("Kontaktbehörighet nekad")
            }
            // Two or more different contacts matching the name stop the call instead of picking
            // one.
            when (val r = resolveContact(contact)) {
                is ContactMatch.None -> return DeviceActionResult.failed("Hittade inte kontakten \"$contact\"")
                is ContactMatch.Ambiguous ->
                    return DeviceActionResult.failed("Flera nummer matchar \"$contact\" — var mer specifik")
                is ContactMatch.One -> { number = r.number; displayName = r.name }
            }
        } else {
            number = givenNumber; displayName = target
        }
        // Reached when both number and contact were empty.
        if (number.isEmpty()) return DeviceActionResult.failed("Inget telefonnummer")
        // Confirmation and unlock come before the CALL_PHONE request, so the user approves the
        // exact name and number before any permission dialog appears.
        val authorization = authorizeSensitiveAction(
            { confirm("Ringa $displayName ($number)?", "call") },
            bridge::ensureSensitiveActionUnlocked,
        )
        when (authorization) {
            SensitiveActionAuthorization.DENIED -> return DeviceActionResult.denied("Du avböjde samtalet")
            SensitiveActionAuthorization.LOCKED -> return DeviceActionResult.denied("Lås upp telefonen för att ringa")
            SensitiveActionAuthorization.AUTHORIZED -> Unit
        }
        if (!bridge.ensurePermissions(arrayOf(Manifest.permission.CALL_PHONE))) {
            return DeviceActionResult.failed("Samtalsbehörighet nekad")
        }
        // The number is URI-encoded so characters such as '#' stay part of the tel: URI instead of
        // being read as a fragment.
        val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(number)))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return if (tryStart(intent)) DeviceActionResult.done("Ringer $displayName")
        else DeviceActionResult.failed("Kunde inte starta samtalet")
    }

    // --- SMS. Resolves the contact by name if no number is given; sending needs
    // `confirm` and an unlocked phone first.
    private suspend fun smsSend(
        args: JSONObject,
        confirm: suspend (String, String) -> Boolean,
    ): DeviceActionResult {
        val givenNumber = args.optString("number").trim()
        val contact = args.optString("contact").trim()
        val body = args.optString("message")
        // An empty or whitespace-only message is rejected before any contact lookup or prompt.
        if (body.isBlank()) return DeviceActionResult.failed("Inget meddelande")

        val findByName = givenNumber.isEmpty() && contact.isNotEmpty()
        val target = if (contact.isEmpty()) givenNumber else contact
        val number: String
        val displayName: String
        if (findByName) {
            if (!bridge.ensurePermissions(arrayOf(Manifest.permission.READ_CONTACTS))) {
                return DeviceActionResult.failed("Kontaktbehörighet nekad")
            }
            // On this path target equals contact, since findByName needs a non-empty contact.
            when (val r = resolveContact(target)) {
                is ContactMatch.None -> return DeviceActionResult.failed("Hittade inte kontakten \"$target\"")
                is ContactMatch.Ambiguous ->
                    return DeviceActionResult.failed("Flera nummer matchar \"$target\" — var mer specifik")
                is ContactMatch.One -> { number = r.number; displayName = r.name }
            }
        } else {
            number = givenNumber; displayName = target
        }
        if (number.isEmpty()) return DeviceActionResult.failed("Inget telefonnummer")
        // The prompt shows the full message text so the user approves exactly what will be sent.
        val authorization = authorizeSensitiveAction(
            { confirm("Skicka sms till $displayName ($number): $body", "sms_send") },
            bridge::ensureSensitiveActionUnlocked,
        )
        when (authorization) {
            SensitiveActionAuthorization.DENIED -> return DeviceActionResult.denied("Du avböjde sms:et")
            SensitiveActionAuthorization.LOCKED -> return DeviceActionResult.denied("Lås upp telefonen för att skicka sms")
            SensitiveActionAuthorization.AUTHORIZED -> Unit
        }
        // SEND_SMS is requested only after confirmation and unlock, as for calls.
        if (!bridge.ensurePermissions(arrayOf(Manifest.permission.SEND_SMS))) {
            return DeviceActionResult.failed("SMS-behörighet nekad")
        }
        return try {
            val sms = smsManager()
            // Long bodies need divideMessage + sendMultipartTextMessage.
            val parts = sms.divideMessage(body)
            // divideMessage splits the body at the per-message limit. One part goes through
            // sendTextMessage; several parts go as one multipart message. Both calls pass null
            // sent and delivery intents, so the done result only means the send call returned
            // without throwing.
            if (parts.size > 1) sms.sendMultipartTextMessage(number, null, parts, null, null)
            else sms.sendTextMessage(number, null, body, null, null)
            DeviceActionResult.done("Skickade sms till $displayName")
        } catch (e: Exception) {
            // Send errors are caught here so they carry the SMS prefix rather than run's generic
            // text.
            DeviceActionResult.failed("SMS misslyckades: " + (e.message ?: "").take(80))
        }
    }

    // --- Play music: user's provider preference, else the phone's default music app.
    private suspend fun playMusic(args: JSONObject): DeviceActionResult {
        val query = args.optString("query").trim()
        if (query.isEmpty()) return DeviceActionResult.failed("Ingen sökterm")
        // The provider is lowercased and defaults to "any"; an unknown provider skips both
        // branches and goes straight to the generic media search.
        val provider = args.optString("provider").trim().lowercase().ifEmpty { "any" }
        val encoded = Uri.encode(query)

        // Spotify is tried when it is named, or under "any" when its package is installed. If the
        // launch fails, control moves on; with an explicit "spotify" that means the generic
        // search.
        if (provider == "spotify" || (provider == "any" && installed("com.spotify.music"))) {
            val spotify = Intent(Intent.ACTION_VIEW, Uri.parse("spotify:search:$encoded"))
                .setPackage("com.spotify.music").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (tryStart(spotify)) {
                return DeviceActionResult.done("Spelar \"$query\" i Spotify")
            }
        }

        // YouTube tries the app's search first, then the web results page, which a browser can
        // open.
        if (provider == "youtube" || (provider == "any" && installed("com.google.android.youtube"))) {
            val youtube = Intent(Intent.ACTION_SEARCH)
                .setPackage("com.google.android.youtube").putExtra("query", query)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (tryStart(youtube)) {
                return DeviceActionResult.done("Spelar \"$query\" på YouTube")
            }
            val web = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://www.youtube.com/results?search_query=$encoded"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (tryStart(web)) return DeviceActionResult.done("Öppnar YouTube för \"$query\"")
        }

        // The last resort is the standard play-from-search intent, handled by whichever music app
        // accepts it.
        return Intent("android.media.action.MEDIA_PLAY_FROM_SEARCH")
            .putExtra(SearchManager.QUERY, query)
            .putExtra(MediaStore.EXTRA_MEDIA_FOCUS, "vnd.android.cursor.item/*")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .let {
                if (tryStart(it)) DeviceActionResult.done("Spelar \"$query\"")
                else DeviceActionResult.failed("Ingen musikapp kunde hantera \"$query\"")
            }
    }

    // --- Navigate: Google Maps navigation mode if present, else a geo: fallback.
    private suspend fun navigate(args: JSONObject): DeviceActionResult {
        val destination = args.optString("destination").trim()
        if (destination.isEmpty()) return DeviceActionResult.failed("Ingen destination")
        val encoded = Uri.encode(destination)
        // The google.navigation: URI asks for turn-by-turn mode.
        val nav = Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=$encoded"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The package is pinned only when Maps is installed; otherwise any app that handles the
        // URI may take it.
        if (installed("com.google.android.apps.maps")) nav.setPackage("com.google.android.apps.maps")
        if (tryStart(nav)) return DeviceActionResult.done("Navigerar till $destination")
        // geo:0,0 with a q parameter asks a map app to search for the destination instead of
        // showing fixed coordinates.
        val geo = Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=$encoded"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return if (tryStart(geo)) DeviceActionResult.done("Visar $destination på kartan")
        else DeviceActionResult.failed("Ingen kart-app kunde starta navigeringen")
    }

    // --- Open an app by launch-intent package or by visible launcher label.
    private suspend fun openApp(args: JSONObject): DeviceActionResult {
        val app = args.optString("app").trim()
        if (app.isEmpty()) return DeviceActionResult.failed("Ingen app angiven")
        val pm = appContext.packageManager

        // The input is first tried as a package name; a launch intent exists only for installed
        // packages that have a launcher entry.
        pm.getLaunchIntentForPackage(app)?.let {
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (tryStart(it)) return DeviceActionResult.done("Öppnar $app")
        }

        val lowered = app.lowercase()
        val baseIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // All launcher activities are listed once and then searched in three passes.
        val infos = pm.queryIntentActivities(baseIntent, 0)
        // Matching goes from strict to loose: exact label ignoring case, then a label containing
        // the input, then a package name containing it. Each pass scans the whole list before the
        // next starts, so an exact label match wins even when a substring match comes earlier.
        val match = infos.firstOrNull { it.loadLabel(pm).toString().equals(app, ignoreCase = true) }
            ?: infos.firstOrNull { it.loadLabel(pm).toString().lowercase().contains(lowered) }
            ?: infos.firstOrNull { it.activityInfo.packageName.lowercase().contains(lowered) }
            ?: return DeviceActionResult.failed("Hittade ingen app som matchar \"$app\"")

        // The launch targets the matched activity component directly.
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setComponent(ComponentName(match.activityInfo.packageName, match.activityInfo.name))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The result reports the app's label, not the user's input.
        val label = match.loadLabel(pm).toString()
        return if (tryStart(launch)) DeviceActionResult.done("Öppnar $label")
        else DeviceActionResult.failed("Kunde inte öppna \"$label\"")
    }

    // ---- Contacts + helpers ----
    private fun installed(pkg: String) = runCatching { appContext.packageManager.getPackageInfo(pkg, 0) }.isSuccess

    /**
     * One phone row; isMobile marks a number of the mobile type.
     */
    private data class ContactRow(val contactId: Long, val name: String, val number: String, val isMobile: Boolean)
    /**
     * Outcome of a name lookup: no usable row, rows from more than one contact, or one chosen name
     * and number.
     */
    private sealed class ContactMatch { object None : ContactMatch(); object Ambiguous : ContactMatch(); data class One(val name: String, val number: String) : ContactMatch() }

    // Query ALL phone rows whose display name matches (not just the first).
    private fun resolveContact(query: String): ContactMatch {
        // The columns are read by index below in this same order.
        val proj = arrayOf(
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
        )
        // Escape SQL LIKE wildcards in the user query so a '%' or '_' matches literally.
        val escaped = query.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
        val rows = mutableListOf<ContactRow>()
        // The pattern wraps the escaped query in %, so any display name that contains it matches.
        appContext.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, proj,
            "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} LIKE ? ESCAPE '\\'",
            arrayOf("%$escaped%"), null,
        )?.use { c ->
            val typeMobile = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
            while (c.moveToNext()) {
                // Rows without a number are skipped, so a contact with no phone number is never
                // returned.
                val number = c.getString(2)?.trim().orEmpty()
                if (number.isEmpty()) continue
                rows.add(ContactRow(c.getLong(0), c.getString(1)?.trim().orEmpty(), number, c.getInt(3) == typeMobile))
            }
        }
        if (rows.isEmpty()) return ContactMatch.None
        // Prefer rows whose display name is an exact (case-insensitive) match.
        val exact = rows.filter { it.name.equals(query, ignoreCase = true) }.ifEmpty { rows }
        // Ambiguity counts distinct contact ids, not rows. One contact with a mobile and a home
        // number passes. Two contacts both named exactly as the query give Ambiguous, as do
        // several partial matches with no exact one.
        if (exact.map { it.contactId }.toSet().size > 1) return ContactMatch.Ambiguous
        // Within the single contact a mobile number is preferred; otherwise the first row is used.
        val pick = exact.firstOrNull { it.isMobile } ?: exact.first()
        // An empty stored name falls back to the query for display.
        return ContactMatch.One(pick.name.ifEmpty { query }, pick.number)
    }

    /**
     * From Android 12 (API 31) the manager comes from the system service, with getDefault if that
     * is null; older versions use getDefault.
     */
    private fun smsManager(): SmsManager =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            appContext.getSystemService(SmsManager::class.java) ?: SmsManager.getDefault()
        } else {
            @Suppress("DEPRECATION")
            SmsManager.getDefault()
        }

    // Parse a model-supplied ISO-8601 time (offset / Instant / naive local / date) to epoch millis.
    private fun parseIso(iso: String): Long? {
        val s = iso.trim()
        if (s.isEmpty()) return null
        // Formats are tried from most to least specific: with an offset, then a UTC instant ending
        // in Z, then a local date-time read in the device zone, then a bare date at local
        // midnight. The date fallback reads only the first ten characters, so a date followed by
        // an unparsable time still yields that day's midnight.
        return runCatching { OffsetDateTime.parse(s).toInstant().toEpochMilli() }.getOrNull()
            ?: runCatching { Instant.parse(s).toEpochMilli() }.getOrNull()
            ?: runCatching { LocalDateTime.parse(s).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() }.getOrNull()
            ?: runCatching { LocalDate.parse(s.take(10)).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() }.getOrNull()
    }

    /**
     * Every intent launch goes through the bridge, and its Boolean result drives the fallback
     * chains.
     */
    private suspend fun tryStart(intent: Intent): Boolean = bridge.startActivity(intent)
}
