/*
 * Keeps servers, subscriptions, the selection and test results in SharedPreferences as Gson JSON,
 * fetches subscriptions with OkHttp and reads and writes the clipboard. Group "" holds every
 * server; each subscription's guid is the group of its servers. Writers are synchronized, since
 * the view model calls them from several IO threads.
 */
package com.belvetec.ang.handler

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.belvetec.ang.dto.ServersCache
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.time.Instant
import java.time.ZoneOffset
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Keeps every server and subscription as Gson JSON maps keyed by guid in one private
 * SharedPreferences file named "main", with the selection and the test delays stored beside them.
 * Each write reads the whole map, changes it and writes it back, and the synchronized writers run
 * one read, change and write to the end before the next begins. Imports go through decodeLines,
 * which accepts plain or base64 link lists, and then replaceServers, which parses each line into a
 * ProfileItem under a fresh random guid. Subscription updates return SubscriptionUpdateResult
 * counts, which updateConfigViaSubAll adds up with plus.
 */
data class SubscriptionUpdateResult(
    val successCount: Int = 0,
    val failureCount: Int = 0,
    val skipCount: Int = 0,
    val configCount: Int = 0,
) {
    /**
     * Adds field by field, so folding from an empty result gives totals: one success with 12
     * configs plus one failure gives 1, 1, 0, 12.
     */
    operator fun plus(other: SubscriptionUpdateResult) = SubscriptionUpdateResult(
        successCount + other.successCount,
        failureCount + other.failureCount,
        skipCount + other.skipCount,
        configCount + other.configCount,
    )
}

class MainDataSource(private val context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences("main", Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * OkHttp's callTimeout bounds the whole call, including reading the body, so a stalled
     * subscription fails after 30 seconds.
     */
    private val http = OkHttpClient.Builder().callTimeout(30, TimeUnit.SECONDS).build()
    private val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    /**
     * Holds the "tested" map once stats() has loaded it. setTestDelay changes this same map in
     * place before writing it, so the cache and prefs agree. After clearServerStatCache sets it to
     * null, the next read loads it from prefs again.
     */
    private var statCache: HashMap<String, Long>? = null

    /**
     * The reified T lets TypeToken keep the full generic type, so Gson rebuilds a
     * LinkedHashMap<String, ProfileItem> and not a raw map. A missing key, or a null parse result,
     * returns the given empty value.
     */
    private inline fun <reified T> read(key: String, empty: T): T =
        prefs.getString(key, null)?.let { gson.fromJson<T>(it, object : TypeToken<T>() {}.type) } ?: empty

    /**
     * apply writes to disk later, but the in-memory prefs hold the new string at once, so the next
     * read in this process already sees it.
     */
    private fun write(key: String, value: Any) = prefs.edit().putString(key, gson.toJson(value)).apply()

    /**
     * The map keeps insertion order, and that order is what getServers returns and what
     * sortServersByTestResults rewrites.
     */
    private fun servers() = read("servers", LinkedHashMap<String, ProfileItem>())

    private fun subscriptions() = read("subscriptions", LinkedHashMap<String, SubscriptionItem>())

    /**
     * After the first call, every call returns the same cached map object.
     */
    private fun stats() = statCache ?: read("tested", HashMap<String, Long>()).also { statCache = it }

    fun getString(resId: Int, vararg args: Any): String = context.getString(resId, *args)

    /**
     * An empty subId means the all-servers group; otherwise only servers whose subscriptionId
     * equals it. testDelay is null for a guid that was never tested.
     */
    fun getServers(subId: String): List<ServersCache> {
        val stats = stats()
        return servers().filter { subId.isEmpty() || it.value.subscriptionId == subId }
            .map { (guid, profile) -> ServersCache(guid, profile, stats[guid]) }
    }

    fun getServerGuidList(subId: String) = getServers(subId).map { it.guid }

    /**
     * Reads the whole servers map to look up one guid, and gives null for an unknown guid.
     */
    fun decodeServerConfig(guid: String): ProfileItem? = servers()[guid]

    /**
     * put on an existing guid replaces the profile and keeps its place in the order.
     */
    @Synchronized
    fun saveServer(guid: String, profile: ProfileItem) = write("servers", servers().apply { put(guid, profile) })

    @Synchronized
    fun removeServer(guid: String) = write("servers", servers().apply { remove(guid) })

    /**
     * Returns the count from before clearing, so 5 stored servers gives 5 and leaves an empty map.
     */
    @Synchronized
    fun removeAllServer(): Int = servers().size.also { write("servers", LinkedHashMap<String, ProfileItem>()) }

    @Synchronized
    fun sortServersByTestResults() {
        val stats = stats()
        // Negative (failed) and untested delays sort last with key Long.MAX_VALUE, and sortedBy is
        // stable. Delays 120, -1, 80 and one untested server become 80, 120, then -1 and the
        // untested one in their old order.
        val sorted = servers().entries.sortedBy { stats[it.key]?.takeIf { delay -> delay >= 0 } ?: Long.MAX_VALUE }
        write("servers", sorted.associateTo(LinkedHashMap()) { it.key to it.value })
    }

    fun getSubscriptions() = subscriptions().map { (guid, item) -> SubscriptionCache(guid, item) }

    fun getSubscriptionItem(subId: String): SubscriptionItem? = subscriptions()[subId]

    /**
     * A new guid adds a subscription and an existing guid replaces its item.
     */
    @Synchronized
    private fun saveSubscription(guid: String, item: SubscriptionItem) = write("subscriptions", subscriptions().apply { put(guid, item) })

    fun getSelectedServer(): String? = prefs.getString("selected_server", null)

    fun setSelectedServer(guid: String) = prefs.edit().putString("selected_server", guid).apply()

    /**
     * When no group is stored this gives "", the all-servers group.
     */
    fun getSelectedSubscriptionId(): String = prefs.getString("selected_group", null).orEmpty()

    fun setSelectedSubscriptionId(subId: String) = prefs.edit().putString("selected_group", subId).apply()

    @Synchronized
    fun setTestDelay(guid: String, delay: Long) = write("tested", stats().apply { put(guid, delay) })

    fun clearAllTested() = prefs.edit().remove("tested").apply()

    fun clearServerStatCache() {
        statCache = null
    }

    /**
     * Null when the clipboard is empty or its first item has no text.
     */
    fun getClipboard(): String? = clipboard.primaryClip?.getItemAt(0)?.text?.toString()

    private fun setClipboard(text: String) = clipboard.setPrimaryClip(ClipData.newPlainText("config", text))

    /**
     * Unknown guids are skipped, the clipboard is left as it was when no link results, and the
     * return value is the number of links copied.
     */
    fun shareNonCustomConfigsToClipboard(guids: List<String>): Int {
        val servers = servers()
        val links = guids.mapNotNull { servers[it]?.toLink() }
        if (links.isNotEmpty()) setClipboard(links.joinToString("\n"))
        return links.size
    }

    @Synchronized
    fun importBatchConfig(text: String?, subId: String, append: Boolean): Pair<Int, Int> {
        // A null text imports nothing. The pair is servers imported, then subscriptions added.
        val lines = decodeLines(text ?: return 0 to 0)
        // http and https lines become subscriptions named after their host, or after the whole
        // line when there is no host. ProfileItem.parse refuses these same lines, so they never
        // become servers.
        val links = lines.filter { it.startsWith("http://") || it.startsWith("https://") }
        // Each call stores a new subscription under a random guid, even for a URL that is already
        // stored.
        links.forEach { saveSubscription(UUID.randomUUID().toString(), SubscriptionItem(remarks = Uri.parse(it).host ?: it, url = it)) }
        return replaceServers(lines, subId, append) to links.size
    }

    // A text without any link is taken as base64 of link lines.
    private fun decodeLines(text: String): List<String> {
        // The MIME decoder skips line breaks inside the base64. When decoding fails, the text is
        // used as it was given.
        val plain = if ("://" in text) text else runCatching { String(Base64.getMimeDecoder().decode(text.trim())) }.getOrDefault(text)
        return plain.lines().map { it.trim() }.filter { it.isNotEmpty() }
    }

    // A text with no server in it leaves the group as it was, even when append is false.
    @Synchronized
    private fun replaceServers(lines: List<String>, subId: String, append: Boolean): Int {
        // Lines that don't parse are dropped, so a mix of links and other text keeps only the
        // links.
        val profiles = lines.mapNotNull { ProfileItem.parse(it, subId) }
        if (profiles.isEmpty()) return 0
        val servers = servers()
        // With subId "" this removes only the servers that were imported without a subscription.
        if (!append) servers.values.removeAll { it.subscriptionId == subId }
        // Every server gets a new random guid, so a selection or a test delay kept under an old
        // guid no longer matches a server in this group.
        profiles.forEach { servers[UUID.randomUUID().toString()] = it }
        write("servers", servers)
        return profiles.size
    }

    /**
     * Updates run one after another on the calling thread with blocking network calls, which
     * Android does not allow on the main thread.
     */
    fun updateConfigViaSubAll() = getSubscriptions().fold(SubscriptionUpdateResult()) { sum, sub -> sum + updateConfigViaSub(sub) }

    fun updateConfigViaSub(sub: SubscriptionCache): SubscriptionUpdateResult {
        val item = sub.subscription
        // A disabled subscription counts as skipped and sends no request.
        if (!item.enabled) return SubscriptionUpdateResult(skipCount = 1)
        val url = item.url.toHttpUrlOrNull()
        // A URL that OkHttp cannot parse fails. Plain http fails unless allowInsecureUrl is set.
        if (url == null || !url.isHttps && !item.allowInsecureUrl) return SubscriptionUpdateResult(failureCount = 1)
        return try {
            // use closes the response on every path, including the early return inside it.
            http.newCall(Request.Builder().url(url).build()).execute().use { response ->
                val count = if (response.isSuccessful) replaceServers(decodeLines(response.body!!.string()), sub.guid, false) else 0
                // An HTTP error status or a body with no servers counts as a failure and changes
                // neither the group's servers nor its usage text.
                if (count == 0) return SubscriptionUpdateResult(failureCount = 1)
                // When the header is missing, usageInfo is cleared to null.
                saveSubscription(sub.guid, item.copy(usageInfo = response.header("subscription-userinfo")?.let(::usageText)))
                SubscriptionUpdateResult(successCount = 1, configCount = count)
            }
        } catch (e: IOException) {
            SubscriptionUpdateResult(failureCount = 1)
        }
    }

    // upload=1; download=2; total=3; expire=1700000000 gives used and total traffic and the expiry date.
    private fun usageText(header: String): String {
        // Each part is split at its first '='. A missing or non-numeric value becomes 0, so
        // "total=abc" gives total 0.
        val values = header.split(';').associate { it.substringBefore('=').trim() to (it.substringAfter('=', "").trim().toLongOrNull() ?: 0L) }
        // Divides bytes by 2^30 and keeps two decimals, with Locale.US fixing the decimal point:
        // upload=1073741824; download=1073741824; total=10737418240 gives "2.00 GB / 10.00 GB".
        fun gb(bytes: Long) = String.format(Locale.US, "%.2f GB", bytes / 1073741824.0)
        val used = gb(values.getOrDefault("upload", 0L) + values.getOrDefault("download", 0L))
        // An absent or zero total or expire adds nothing. expire is read as epoch seconds and
        // shown as a UTC date.
        val total = values["total"]?.takeIf { it > 0 }?.let { " / " + gb(it) }.orEmpty()
        val expire = values["expire"]?.takeIf { it > 0 }?.let { ", until " + Instant.ofEpochSecond(it).atOffset(ZoneOffset.UTC).toLocalDate() }.orEmpty()
        return used + total + expire
    }
}
