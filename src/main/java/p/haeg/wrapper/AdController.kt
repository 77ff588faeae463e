/*
 * Supplies default lifecycle logic for an ad controller. It covers creating an ad session with
 * adapter fallbacks, reporting load, show, click and close through listeners, the event bus and an
 * AdResultTracker, validating analysis parameters, and teardown. Implementers provide the bus,
 * scope, mediator ad, network params, prepareAd and clearState. The mutable properties form shared
 * state that releaseAll nulls.
 */
package p.haeg.wrapper

import android.text.TextUtils
import com.appharbr.sdk.configuration.model.AdapterStatus
import com.appharbr.sdk.engine.AdResult
import com.appharbr.sdk.engine.AdSdk
import com.appharbr.sdk.engine.AdStateResult
import com.appharbr.sdk.engine.adformat.AdFormat
import com.appharbr.sdk.engine.mediators.AHAnalyzeListener
import com.appharbr.sdk.engine.mediators.AdAnalysisParameters
import com.appharbr.sdk.engine.mediators.AdAnalysisResult
import kotlinx.coroutines.CoroutineScope

/**
 * Common behavior shared across ad controllers.
 */
interface AdController<T> : AdComponent {

    var analysisParams: AdAnalysisParameters?
    var adData: AdData?
    var adSession: AdHolder?
    var adResult: AdResultTracker<T>?
    var adController: AdAnalyzer?
    var endpoints: MediationInfo?

    fun getEventBus(): EventBus

    fun getCoroutineScope(): CoroutineScope

    fun isSessionMissing() = adSession == null

    fun getMediatorAd(): MediatorAd?

    fun setupAdProvider(ad: Any, mediatorExtraData: MediatorExtraData, adAdapterName: String? = null)

    fun clearState()

    fun createNetworkParams(ad: Any, mediatorExtraData: MediatorExtraData, adNetworkAdapterName: String?): AdNetworkParams

    /**
     * prepareAd runs before the provider listener and the ON_AD_LOADED event, so both see a
     * prepared ad. With no session, only the event is posted.
     */
    fun notifyAdLoaded(o: T) {
        prepareAd()

        adSession?.listeners?.adProvider()?.onAdLoaded(o)
        getEventBus().post(AdEvent.ON_AD_LOADED, o)
    }

    fun handleAdClosed() {
        getEventBus().post(AdEvent.ON_AD_CLOSED, true)
        getEventBus().subscribe(arrayOf(AdEvent.ON_AD_CLOSED)) {
            releaseAll()
        }
    }

    /**
     * Each call replaces any earlier tracker with one built from the current session, data and
     * mediator ad, then returns its resolved result.
     */
    fun loadResult(): AdResult? {
        adResult =
            AdResultTracker<T>(
                adSession?.listeners,
                adSession?.createAdParams(),
                adData,
                getEventBus(),
                null,
                getMediatorAd(),
            )

        return adResult?.resolve()
    }

    /**
     * Falls back to UNKNOWN when no tracker exists or it has no result.
     */
    fun getAdResultOrUnknown(): AdResult {
        return adResult?.result() ?: AdResult(AdStateResult.UNKNOWN)
    }

    fun analyzeAd(
        adDataParams: AdAnalysisParameters,
        listener: AHAnalyzeListener?,
    ) {
        analysisParams = adDataParams
        getMediatorAd()?.dispatch(AnalyzeRequest(listener = listener))
    }

    /**
     * Checks run in order and the first failure wins. For example, an empty unit id yields
     * MISSING_AD_NETWORK_UNIT_ID even for an unsupported SDK. Null means every check passed.
     */
    fun validateParams(adParameters: AdAnalysisParameters): AdAnalysisResult? {
        if (TextUtils.isEmpty(adParameters.getAdNetworkUnitId())) {
            return AdAnalysisResult.MISSING_AD_NETWORK_UNIT_ID
        }
        val adNetworkSdk = adParameters.getAdNetworkSdk()
        if (!AdNetworkConfigRegistry.getInstance().isSupported(adNetworkSdk)) {
            return AdAnalysisResult.UNSUPPORTED_AD_NETWORK
        }
        if (AdapterStatusChecker.getStatus(adNetworkSdk) === AdapterStatus.VERSION_MISMATCH) {
            return AdAnalysisResult.VERSION_MISMATCH
        }
        return null
    }

    fun onEmptyReset() {}

    fun onEmptyAdLoaded(o: Any?) {}

    fun emptyAdView(): Void? = null

    fun emptyAdInfo(): Void? = null

    /**
     * Builds the analyzer only once. Missing analysis parameters or endpoints fall back to
     * AdSdk.NONE, and the format is always NATIVE with no class names.
     */
    fun ensureController() {
        if (adController != null) return

        val eventBus = getEventBus()
        val scope = getCoroutineScope()
        val analysisSdk = analysisParams?.getAdNetworkSdk() ?: AdSdk.NONE
        val endpointsSdk = endpoints?.mediatorSdk() ?: AdSdk.NONE

        val params =
            AdAnalyzerParams(
                eventBus,
                scope,
                analysisSdk,
                emptyList(),
                AdFormat.NATIVE,
                endpointsSdk,
                null,
            )

        adController = AdAnalyzer(params)
    }

    fun clearSession() {
        adSession?.clearAd()
        adSession = null
    }

    fun onShown() {
        adResult?.onShown()
    }

    /**
     * Releases the mediator ad, analyzer and tracker, resets implementer state through clearState,
     * and drops the parameters and endpoints.
     */
    fun releaseAll() {
        getMediatorAd()?.release()
        getEventBus().clear()

        adController?.release()
        adController = null

        adResult?.release()
        adResult = null

        adData = null

        clearState()

        analysisParams = null
        endpoints = null

        getEventBus().clear()
    }

    fun onAdClicked() {
        adResult?.onClicked()
    }

    /**
     * A null adapter name is stored as an empty string. Publisher and app ids are null when
     * endpoints is unset.
     */
    fun buildNetworkParams(ad: Any, mediatorExtraData: MediatorExtraData, adapterName: String?): AdNetworkParams {
        return AdNetworkParams(
            getMediatorAd(),
            mediatorExtraData,
            ad,
            getEventBus(),
            endpoints?.publisherId(),
            endpoints?.appId()
        ).apply { setAdapterName(adapterName ?: "") }
    }

    /**
     * Makes at most five attempts. Each attempt clears state, builds params carrying the previous
     * fallback and creates a new session. If that session yields a fallback that asks to retry,
     * the mediator SDK becomes NONE and the next attempt uses the fallback's adapter name.
     * Otherwise the loop stops, leaving the last session in adSession.
     */
    fun loadAdWithRetry(ad: Any, mediatorExtraData: MediatorExtraData, adapterName: String?) {
        var currentAdapterName = adapterName
        var fallback: AdapterFallback? = null
        var retry = true

        for (i in 1..5) {
            if (!retry) break

            clearState()

            val networkParams = createNetworkParams(ad, mediatorExtraData, currentAdapterName)
            networkParams.setAdapterFallback(fallback)
            adSession = AdHolderFactory.create(networkParams)

            fallback = AdapterFallbacks.find(adSession)

            if (fallback != null && fallback.shouldRetry()) {
                mediatorExtraData.setMediatorSdk(AdSdk.NONE)
                currentAdapterName = fallback.adapterName()
            } else {
                retry = false
            }
        }
    }

    fun prepareAd()
}
