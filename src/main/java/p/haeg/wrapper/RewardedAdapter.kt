/*
 * Adapts IronSource rewarded ads. It builds a rewarded-format analyzer before the instance exists,
 * loads the rewarded config and creates a RewardedAdProvider. On load and on display, it sends
 * named callbacks to the rewarded WebView through callbackDispatcher. The load callback carries a
 * result handler that dispatches an AdVerificationEvent marking the ad as validated on display.
 */
package p.haeg.wrapper

import android.app.Activity
import android.webkit.WebView
import com.appharbr.sdk.adapter.DirectMediationAdNotVerifyReason
import com.appharbr.sdk.adapter.VerificationStatus
import com.appharbr.sdk.engine.AdSdk
import com.appharbr.sdk.engine.adformat.AdFormat

class RewardedAdapter(adNetworkParams: AdNetworkParams) :
    AdNetworkAdapter(
        adNetworkParams,
        createAdController(adNetworkParams),
        false,
    ) {
    private var rewardedConfig: IronSourceRewardedConfig? = null

    init {
        // Loaded first so rewardedConfig is set before the provider is initialised.
        loadRewardedConfig()
        initAdProvider(adNetworkParams.ad, adNetworkParams.mediatorExtraData, null, null)
    }

    override fun getVerificationStatus(): VerificationStatus = VerificationStatus.DO_NOT_WAIT
    override fun refreshConfig() {
        loadRewardedConfig()
    }

    override fun createAdProvider(
        adView: Any?,
        mediatorExtraData: MediatorExtraData,
    ) {
        // A failure is only reported, and adProvider keeps its earlier value.
        try {
            adProvider =
                RewardedAdProvider(
                    adView,
                    context,
                    mediatorExtraData,
                    mediatorNetworkSdk,
                    adNetworkParams.jsBridge as? WebViewJsBridge,
                    adNetworkParams.analyzeListener,
                )
        } catch (e: Exception) {
            ErrorReporter.report(e)
        }
    }

    /**
     * Base handling runs first. A null view sends nothing, and errors from dispatch are reported
     * rather than thrown.
     */
    override fun onAdLoaded(adNetworkView: Any?) {
        super.onAdLoaded(adNetworkView)
        adNetworkView?.let {
            try {
                dispatchCallback(it, "onAdLoaded") {
                    adNetworkParams.mediatorAd?.dispatch(
                        AdVerificationEvent(
                            AdFormat.REWARDED,
                            adNetworkParams.mediatorExtraData.adUnitId,
                            adNetworkParams.mediatorExtraData.adObject,
                            AdSdk.IRONSOURCE,
                            adProvider?.adIdentifier(null),
                            adNetworkParams.ahListener,
                            DirectMediationAdNotVerifyReason.AD_VALIDATED_ON_DISPLAY,
                        ),
                    )
                }
            } catch (e: Exception) {
                ErrorReporter.report(e)
            }
        }
    }

    override fun onActivityShown(activity: Activity?) {
        super.onActivityShown(activity)
        activity?.let {
            // The activity is the source of the displayed callback, which has no result handler.
            dispatchCallback(it, "onAdDisplayed")
        }
    }

    fun dispatchCallback(
        from: Any,
        callbackName: String,
        resultCallback: ((WebView) -> Unit)? = null,
    ) {
        // The md value is looked up in the rewarded config by the provider's key. It is 0 when the
        // config or its details are missing.
        callbackDispatcher.dispatch(
            WebViewCallbackRequest(
                adNetworkParams.coroutineScope,
                WebViewType.IRONSOURCE_REWARDED_WEBVIEW,
                from,
                rewardedConfig?.adNetworksDetails()?.getActualMd(adProvider.actualMdKey(), AdFormat.REWARDED)
                    ?: 0,
                sessionTracker,
                RewardedAdapter::class.java,
                callbackName,
                webViewTracker?.options(),
                resultCallback,
            ),
        )
    }

    companion object {
        /**
         * Built in the companion because the superclass constructor needs it before the instance
         * exists. The SDK and format are fixed to IronSource rewarded.
         */
        fun createAdController(adNetworkParams: AdNetworkParams): AdAnalyzer = AdAnalyzer(AdAnalyzerParams(adNetworkParams.eventBus, adNetworkParams.coroutineScope, AdSdk.IRONSOURCE, RewardedAdClassNames.get(), AdFormat.REWARDED, adNetworkParams.mediatorExtraData.mediatorSdk, adNetworkParams.mediatorExtraData.adUnitId, AnalysisOptions()))
    }

    fun loadRewardedConfig() {
        // The cast throws if the registry returns null or another config type.
        rewardedConfig =
            AdNetworkConfigRegistry.getInstance().getConfig(AdSdk.IRONSOURCE, AdFormat.REWARDED) as IronSourceRewardedConfig
    }
}
