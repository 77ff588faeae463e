/*
 * Loads the wrapper JavaScript as a remote file resource and turns it into the final script by
 * filling its first #{cfg} placeholder with a JSON config. setWrapperData and reloadWrapper feed
 * raw JS into buildWrapper. That config is assembled from a feature object plus debug, APS,
 * Amazon, tag and default MRAID entries. applyAdFormat and enableArityTracker rewrite the default
 * literals this config writes. Cache freshness compares a stored timestamp with the configured
 * update interval.
 */
package p.haeg.wrapper

import com.appharbr.sdk.engine.adformat.AdFormat
import org.json.JSONArray
import org.json.JSONObject

internal class WrapperScript() : RemoteFileResource(
    RemoteFileKeys("wrapper.js", "sdk_w_last_update", "ge_sdk_w_exist")
) {

    private var wrapperScript: String? = null

    override fun hasWrapperScript(): Boolean = !wrapperScript.isNullOrEmpty()

    fun getWrapperScript(): String? = wrapperScript

    fun orEmpty(js: String?): String = js ?: ""

    /**
     * Only banners with MRAID enabled change: mraidEnabled becomes true, blockMraidExpand takes
     * its setting and adFormat -1 becomes 1. The patterns match the compact JSON that
     * addMraidConfig's values produce. A null script gives an empty string.
     */
    fun applyAdFormat(js: String?, adFormat: AdFormat?): String {
        if (js == null) return ""
        if (adFormat == AdFormat.BANNER) {
            val mraidEnabled = SdkConfigHolder.settings().isMraidEnabled()
            if (mraidEnabled) {
                val blockMraidExpand = SdkConfigHolder.settings().isBlockMraidExpand()
                return js
                    .replace("\"mraidEnabled\":false", "\"mraidEnabled\":$mraidEnabled")
                    .replace("\"blockMraidExpand\":false", "\"blockMraidExpand\":$blockMraidExpand")
                    .replace("\"adFormat\":-1", "\"adFormat\":1")
            }
        }
        return js
    }

    fun addTagsConfig(wrapperConf: JSONObject) {
        val tag = JsTagsConfigs.current()
        wrapperConf.put("jsTagsEnabled", tag.isEnabled())
        wrapperConf.put("arityUrlPatterns", JSONArray(tag.arityUrlPatterns()))
        // Kept as the string false so enableArityTracker's quoted pattern can flip it.
        wrapperConf.put("arityAndroidTracker", "false")
    }

    fun addMraidConfig(wrapperConf: JSONObject) {
        wrapperConf.put("mraidEnabled", false)
        wrapperConf.put("blockMraidExpand", false)
        wrapperConf.put("adFormat", -1)
    }

    fun applyConfig(wrapperJS: String, wrapperConf: JSONObject) {
        // Matching ignores case, and only the first placeholder is filled.
        wrapperScript = wrapperJS.replaceFirst("#{cfg}", wrapperConf.toString(), true)
    }

    fun buildWrapper(wrapperJS: String) {
        if (wrapperJS.isNotEmpty()) {
            // With no recorded version, the raw JS is also saved in the background.
            if (WrapperVersion.current().isBlank()) {
                saveWrapperAsync(wrapperJS)
            }

            val wrapperConfig = createWrapperConfig()
            addApsConfig(wrapperConfig)
            addAmazonConfig(wrapperConfig)
            addTagsConfig(wrapperConfig)
            // MRAID defaults are written last, overwriting any same keys from the feature config.
            addMraidConfig(wrapperConfig)

            applyConfig(wrapperJS, wrapperConfig)
        }
    }

    fun createWrapperConfig(): JSONObject {
        val wrapperSpecificConfig =
            SdkConfigHolder.features().getFeature("w_s").optJSONObject("c") ?: JSONObject()
        wrapperSpecificConfig.put("debug", SdkConfigHolder.settings().isDebug())
        return wrapperSpecificConfig
    }

    fun addAmazonConfig(wrapperConf: JSONObject) {
        wrapperConf.put("amazonAdsEnabled", SdkConfigHolder.settings().isAmazonAdsEnabled())
    }

    fun addApsConfig(wrapperConf: JSONObject) {
        val isAmazonLoaded = SdkState.configuration()?.j() ?: false
        // e is true only when Amazon is loaded or APS is initialised, and APS HTML is both enabled
        // and present. For example, a null configuration counts as not loaded. d is always false.
        val resolvedAps = isAmazonLoaded || SdkConfigHolder.settings().isApsInitialized()

        val isApsHtmlEnabled =
            SdkConfigHolder.settings().isApsHtmlEnabled() && SdkConfigHolder.settings().isApsSdkHtmlPresent()

        val apsConf = JSONObject().apply {
            put("e", resolvedAps && isApsHtmlEnabled)
            put("d", false)
        }

        val apsHTML = JSONObject().apply {
            put("html", apsConf)
        }

        wrapperConf.put("aps", apsHTML)
    }

    fun enableArityTracker(js: String?): String {
        if (js == null) return ""
        return js.replace(
            "\"arityAndroidTracker\":\"false\"",
            "\"arityAndroidTracker\":\"true\""
        )
    }

    override fun isRequired(): Boolean = false

    override fun getRetryDelay(): Long = 0L

    override fun processRawData(rawData: String): String {
        return rawData // Wrapper JS doesn't need processing
    }

    override fun isValidData(decodedData: String): Boolean {
        return true
    }

    override fun setWrapperData(decodedStreamInMemoryData: String?) {
        // Fresh in-memory data wins. Otherwise stored JS is used only if its flag is set, and an
        // empty result builds nothing.
        val dataToBuild = when {
            !decodedStreamInMemoryData.isNullOrEmpty() ->
                decodedStreamInMemoryData

            LocalStorage.reuse().getBoolean("ge_sdk_w_exist", false) ->
                LocalStorage.reuse().getRawData("wrapper.js", "ge_sdk_w_exist")

            else ->
                ""
        }

        if (dataToBuild.isNotEmpty()) {
            buildWrapper(dataToBuild)
        }
    }

    override fun storeWrapperData(decodedData: String) {
        saveWrapperAsync(decodedData)
        // The version is persisted only when it is non-blank.
        WrapperVersion.current().takeIf { it.isNotBlank() }?.let {
            LocalStorage.reuse().putString("jsw_version", it)
        }
    }

    fun saveWrapperAsync(wrapperJS: String) = BackgroundExecutor.execute(SaveWrapperTask(wrapperJS))

    override fun isCacheExpired(): Boolean {
        val lastUpdateTime = LocalStorage.reuse().getLong("sdk_w_last_update", 0L)
        val cacheDuration = SdkConfigHolder.settings().wrapperUpdateInterval()
        // For example, last update 1,000,000 ms, interval 3,600,000 and now 4,000,000 gives
        // 3,000,000, so the cache is not expired. With no stored time, the elapsed time is the
        // whole clock value. An elapsed time equal to the interval counts as expired.
        val timeSinceLastUpdate = System.currentTimeMillis() - lastUpdateTime
        return timeSinceLastUpdate >= cacheDuration
    }

    override fun reset() {
        activeFlag().set(false)
    }

    override fun isActive(): Boolean {
        return activeFlag().get()
    }

    override val endPoint: EndPoint<Any>
        get() {
            // The endpoint is created once and reused afterwards.
            if (currentEndPoint() == null) {
                setCurrentEndPoint(WrapperEndPoint(ExecutionOptions(false), Any::class.java, null))
            }
            return currentEndPoint() as WrapperEndPoint
        }

    override fun onStop() {
    }

    override fun reloadWrapper() {
        super.reloadWrapper()
        val reloadedWrapper = LocalStorage.reuse().getRawData("wrapper.js", "ge_sdk_w_exist")
        // Empty stored data leaves the current script unchanged, since buildWrapper skips it.
        buildWrapper(reloadedWrapper)
    }

}
