/*
 * Keeps one ad object behind a weak reference and lazily builds its listeners and resource, with
 * subclasses supplying how the ad, params, listeners and resource are created. clearAd drops all
 * three, so the next access rebuilds them.
 */
package p.haeg.wrapper

import java.lang.ref.WeakReference

abstract class AdHolder {
    private var adRef: WeakReference<Any>? = null
    private var resourceCache: AdResource? = null
    open var listeners: AdListeners? = null
        get() {
            if (field == null) {
                // Reading adReference forces the weak reference, and so the ad object, to exist
                // before listeners are built.
                adReference
                field = createListeners()
            }
            return field
        }

    abstract fun createListeners(): AdListeners

    abstract fun createAdObject(): Any?

    abstract fun createAdParams(): AdNetworkParams
    abstract fun createResource(): AdResource

    fun getResource(): AdResource? {
        if (resourceCache == null) {
            adReference
            resourceCache = createResource()
        }
        return resourceCache
    }

    val adReference: Any
        get() = getWeakRef()?.get() ?: Any()

    fun getWeakRef(): WeakReference<Any>? {
        if (adRef == null) {
            val adObject = createAdObject()
            if (adObject != null) {
                createAdParams().ad = adObject
            }
            adRef = WeakReference(createAdParams().ad)
        }
        return adRef
    }

    open fun clearAd() {
        adRef?.clear()
        adRef = null
        resourceCache?.release()
        resourceCache = null
        listeners = null
    }

    companion object {
        var globalParams: Map<String, Any>? = null
    }
}
