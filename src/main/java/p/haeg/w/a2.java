/*
 * Verifies a loaded or displayed ad and turns the verdicts into block or report actions. The check
 * runs in three stages: the creative id, then an optional script from j().j(), then each script
 * parsed out of the ad content. Block and report reasons are gathered into sets, recorded on the
 * AdResult l, and sent to h, g and the reporter from j().g(). For fullscreen formats,
 * duration-limit and click-threshold events are also registered and raise their own block reasons.
 * a(String, da) must run before the load, display and release paths, since they use h without
 * checking it.
 */
package p.haeg.w;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.WebView;

import com.appharbr.sdk.adapter.DirectMediationAdNotVerifyReason;
import com.appharbr.sdk.adapter.VerificationStatus;
import com.appharbr.sdk.engine.AdBlockReason;
import com.appharbr.sdk.engine.AdResult;
import com.appharbr.sdk.engine.AdSdk;
import com.appharbr.sdk.engine.AdStateResult;
import com.appharbr.sdk.engine.adformat.AdFormat;
import com.appharbr.sdk.engine.features.clickthreshold.ClickThresholdData;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

import kotlin.Pair;
import kotlin.Unit;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public abstract class a2 extends v1 {
    /**
     * Built in a(String, da) and replaced on each call; onAdLoaded, b(), the block path and a()
     * all call it without a null check.
     */
    public ko h;
    /**
     * Set to null by a(); the script loop reads it again on each pass and stops when it finds
     * null.
     */
    public d_2 j;
    /**
     * Duration-limit listener; it exists only for fullscreen formats and is unregistered and
     * cleared in a().
     */
    public fb<Long> q;
    /**
     * Click-threshold listener; it exists only for fullscreen formats and is unregistered and
     * cleared in a().
     */
    public fb<ClickThresholdData.ClickThresholdItem> r;
    /**
     * Holds the latest BLOCK_AND_SEND result. Once it is set, the script scan returns its reason
     * at once and does not scan again.
     */
    public g5 m = null;
    /**
     * Holds the latest REPORT_AND_SEND result; the callback's a() reports whether it is present.
     */
    public g5 n = null;
    /**
     * Holds the first non-empty f() value of a block or report result; it is passed as adUrl when
     * reasons are sent.
     */
    public String o = null;
    /**
     * Holds the first non-empty g() value of a block or report result; it is passed as sourceName
     * when reasons are sent.
     */
    public String p_3 = null;
    public io_2 i;
    public AdResult l;
    /**
     * Built in the constructor with the t callback and the shared j; c() merges its d() result
     * into l.
     */
    public final mi g;
    /**
     * Set when the ad is shown in a WebView. It chooses h.w() and h.u() over handing g.e() to h.
     */
    public final boolean s;
    public AdFormat k;

    /**
     * Callback given to g. b() and a() report whether a block or a report result is already held.
     * The blocking overload repeats the blocking side effects and then sends the reasons.
     */
    public final oi t = new oi() {

        @Override
        public boolean b() {
            return m != null;
        }

        @Override
        public void c() {
            a2.this.r();
        }

        @Override
        public void d() {
            // The o() flag limits ON_AD_TYPE_EXTRACTED with VIDEO to one publish until the flag is
            // cleared elsewhere.
            if (!a2.this.o().get()) {
                a2.this.o().set(true);
                a2.this.l().a(db.ON_AD_TYPE_EXTRACTED, z0.VIDEO);
            }
        }

        @Override
        public void a(String adUrl, String sourceName) {
        }

        @Override
        public void a(WeakReference<WebView> webView, Set<AdBlockReason> reasons, String adUrl, String sourceName) {
            if (h != null) {
                h.q();
            }

            a2.this.q();

            a2.this.l().a(db.ON_AD_BLOCKED, reasons.toArray(new AdBlockReason[0]));

            // webView.get() may return null once the view is collected. An empty report set is
            // passed, so only block reasons are sent.
            a2.this.a(webView.get(), reasons, new HashSet<>(), adUrl, sourceName);
        }

        @Override
        public void a(WeakReference<WebView> webView, Set<AdBlockReason> reasons, Set<AdBlockReason> reportReasons, String adUrl, String sourceName) {
            a2.this.a(webView.get(), reasons, reportReasons, adUrl, sourceName);
        }

        @Override
        public boolean a() {
            return n != null;
        }

        @Override
        public void a(String url) {
            if (h != null) {
                h.b(url);
            }
        }
    };

    public a2(x1 context, oc request, boolean webViewAd) {
        super(context, request);
        this.s = webViewAd;
        this.k = request.f().i();
        // Registers the fullscreen listeners before g is built; j is created next because g takes
        // it as an argument.
        t();
        j = new d_2();
        // When context.j() is null, null is passed in place of its a() value.
        this.g = new mi(t, k, context.f(), context.a(), context.i().i(), context.j() != null ? context.j().a() : null, j, false);
        // The result starts as UNKNOWN and moves through changeAdStateIfNeeded as verdicts arrive.
        l = new AdResult(AdStateResult.UNKNOWN);
    }

    @Override
    public void c(Activity activity) {
        i.a(activity);
        super.c(activity);
    }

    @Override
    public AdSdk d() {
        return i.d();
    }

    @Override
    public void e() {
        i.e();
    }

    @Override
    public VerificationStatus h() {
        return VerificationStatus.WAIT_FOR_DIAGNOSING;
    }

    @Override
    public void onAdClosed() {
        super.onAdClosed();
    }

    /**
     * Subclass hook; a(Object, dk, da) calls it before h is built.
     */
    public abstract void a(Object adLoaded, dk adResponse);

    @Override
    public void onStop() {
    }

    @Override
    public void onAdLoaded(Object adLoaded) {
        super.onAdLoaded(adLoaded);
        // Only WebView ads call h.w(); h must already exist here.
        if (s) {
            h.w();
        }
        g.f();
        i.onAdLoaded(adLoaded);
        // The load path passes a not-verified reason, so null content from i.h() is reported and
        // ends the check early.
        a(adLoaded, i.h(), DirectMediationAdNotVerifyReason.AD_VALIDATED_ON_DISPLAY);
    }

    /**
     * Registers the duration listener, then the click listener; for non-fullscreen formats both
     * calls do nothing.
     */
    public final void t() {
        v();
        u();
    }

    public final void u() {
        if (k.isFullScreenFormat()) {
            // The callback is the a(ClickThresholdItem) overload, which is chosen by the type
            // argument of fb.
            r = new fb<>(db.ON_FULLSCREEN_AD_EXCEEDED_CLICK_THRESHOLD, this::a);
            l().a(r);
        }
    }

    public final void v() {
        if (k.isFullScreenFormat()) {
            // The callback is the a(Long) overload, which sends the force-close reason.
            q = new fb<>(db.ON_FULLSCREEN_AD_EXCEEDED_LIMIT_DURATION, this::a);
            l().a(q);
        }
    }

    @Override
    public void b() {
        h.b();
    }

    /**
     * Runs the subclass hook first, then builds h from the creative id in adResponse.d().
     */
    public void a(Object adLoaded, dk adResponse, da request) {
        a(adLoaded, adResponse);
        a(adResponse.d(), request);
    }

    @Override
    public AdResult c() {
        // Computed on each call by merging g.d() into l, so later changes in g show up in the
        // result.
        return l.merge(g.d());
    }

    /**
     * Replaces any earlier h, sends it the creative id and request, then passes i and h to g.
     */
    public final void a(String creativeTId, da request) {
        h = new ko<>(a(creativeTId), i, request, k, j().i().i(), l(), j().o(), m().g(), j().i().k());
        h.a(creativeTId, i, i.l(), request);
        g.a(i, h);
    }

    public final xq a(String creativeTId) {
        xq adRequest = new xq(creativeTId, i.d());
        adRequest.b(k);
        adRequest.a(AdFormat.NATIVE);
        adRequest.a(i.q());
        adRequest.c(i.t());
        return adRequest;
    }

    /**
     * Stages run in order: creative id, the script object, then the parsed scripts. A stage that
     * yields block reasons stops the rest. Report-only results let later stages continue.
     * hasBlockResult and hasReportResult take a snapshot of m and n before any stage runs, so only
     * results first found in this call are sent to h.
     */
    public void a(Object adLoaded, String content, DirectMediationAdNotVerifyReason reason) {
        try {
            boolean hasBlockResult = m != null;
            boolean hasReportResult = n != null;
            // Parsed first so that every later stage has the VAST JSON, even when a stage blocks
            // early.
            Pair<JSONObject, Set<String>> vastPair = a(adLoaded, content);

            Set<AdBlockReason> blockReasons = new HashSet<>();
            Set<AdBlockReason> reportReasons = new HashSet<>();

            String creativeId = i.a(adLoaded);
            if (!TextUtils.isEmpty(creativeId)) {
                g5 verificationResult = j.a(d(), creativeId);
                // Passing a null script bypasses the dedupe check, so the creative-id verdict is
                // always evaluated.
                a(null, null, verificationResult, blockReasons, reportReasons);
                if (!blockReasons.isEmpty() || !reportReasons.isEmpty()) {
                    a(blockReasons, reportReasons, adLoaded, vastPair.getFirst(), hasBlockResult, hasReportResult);
                    if (!blockReasons.isEmpty()) {
                        return;
                    }
                }
            }

            qk script = j().j();
            if (script != null && script.a() != null) {
                // The script object's a() value is verified as a single unit, outside the
                // parsed-script scan.
                g5 scriptVerificationResult = j.a(
                        script.a()
                );
                Set<AdBlockReason> scriptBlockReasons = new HashSet<>();
                Set<AdBlockReason> scriptReportReasons = new HashSet<>();
                a(null, null, scriptVerificationResult, scriptBlockReasons,
                        scriptReportReasons);

                if (!scriptBlockReasons.isEmpty() || !scriptReportReasons.isEmpty()) {
                    a(scriptBlockReasons, scriptReportReasons, adLoaded,
                            vastPair.getFirst(), hasBlockResult, hasReportResult);
                    if (!scriptBlockReasons.isEmpty()) {
                        return;
                    }
                }
            }

            // Only the load path passes a reason. There, null content is reported as not verified
            // and the method returns before the script scan and before VERIFIED is set.
            if (content == null && reason != null) {
                g.c();

                if (j().g() != null) {
                    j().g().a(new ih(k, j().i().d(), j().i().i(), i.d(), creativeId, j().k(), reason));
                }
                return;
            }

            // On the display path, empty content still calls g.c() but goes on to the scan.
            if (TextUtils.isEmpty(content)) {
                g.c();
            }

            Set<AdBlockReason> currentBlockReasons = a(adLoaded, vastPair.getFirst(), vastPair.getSecond(), hasBlockResult, hasReportResult);

            // Any block reason, including one already held in m, stops the method before the ad is
            // marked VERIFIED.
            if (!currentBlockReasons.isEmpty()) {
                return;
            }
            // Reached only when no stage produced a block reason; report-only results also reach
            // this point.
            l.changeAdStateIfNeeded(AdStateResult.VERIFIED, AdBlockReason.NONE);

            if (j().g() != null) {
                j().g().b(new ih(k, j().i().d(), j().i().i(), i.d(), creativeId, j().k()));
            }

        } catch (Exception e) {
            // Any exception is passed to p_2.a and ends the check, leaving any steps that already
            // ran in place.
            p_2.a(e);
        }
    }

    /**
     * Wraps the hz.b output under the key ge_vast_content and extracts scripts with hz.e. When h
     * exists, the scripts go to its request and the JSON goes to h. On a parse, IO or JSON error
     * it returns an empty object and an empty set, so the scan finds nothing.
     */
    public final Pair<JSONObject, Set<String>> a(Object adLoaded, String content) {
        try {
            String parsedContent = hz.b(content);
            JSONObject vastObject = new JSONObject();
            vastObject.put("ge_vast_content", parsedContent);

            Set<String> scripts = hz.e(parsedContent);
            if (h != null) {
                xq request = h.f();
                if (request != null) {
                    request.a(scripts);
                }
                h.a(adLoaded, vastObject);
            }
            return new Pair<>(vastObject, scripts);
        } catch (XmlPullParserException | IOException | JSONException e) {
            p_2.a(e);
            return new Pair<>(new JSONObject(), new HashSet<>());
        }
    }

    public final Set<AdBlockReason> a(Object adLoaded, JSONObject vastObject, Set<String> scripts, boolean hasBlockResult, boolean hasReportResult) {
        // Example: after a block at load, the display path returns {m.e()} here, so a2 stops
        // before VERIFIED and scans nothing again.
        if (m != null) {
            Set<AdBlockReason> reasons = new HashSet<>();
            reasons.add(m.e());
            return reasons;
        }

        // When i.c() is false the scan is skipped and an empty set is returned, which lets the
        // caller go on to VERIFIED.
        if (!i.c()) {
            return new HashSet<>();
        }

        try {
            Set<AdBlockReason> currentBlockReasons = new HashSet<>();
            Set<AdBlockReason> currentReportReasons = new HashSet<>();
            Set<String> checkedScripts = new HashSet<>();

            for (String script : scripts) {
                d_2 detector = j;
                if (detector == null) {
                    // Returns the reasons gathered so far without applying them.
                    return currentBlockReasons;
                }
                g5 scriptVerificationResult = detector.c(script);
                a(script, checkedScripts, scriptVerificationResult, currentBlockReasons, currentReportReasons);
            }

            // Applied once after all scripts, so one ON_AD_BLOCKED event covers every script that
            // blocked.
            a(currentBlockReasons, currentReportReasons, adLoaded, vastObject, hasBlockResult, hasReportResult);

            return currentBlockReasons;

        } catch (JSONException e) {
            p_2.a(e);
            return new HashSet<>();
        }
    }

    /**
     * Adds both sets to l's reason sets, then handles blocking and reporting separately, so a
     * single call can do both.
     */
    public final void a(Set<AdBlockReason> blockReasons, Set<AdBlockReason> reportReasons, Object adLoaded, JSONObject vastObject, boolean hasBlockResult, boolean hasReportResult) {
        try {
            l.blockReasons.addAll(blockReasons);
            l.reportReasons.addAll(reportReasons);

            if (!blockReasons.isEmpty()) {
                if (!hasBlockResult) {
                    // m is sent to h only if no block result was held when this verification
                    // began, which stops it being sent again on the display pass.
                    h.a(adLoaded, vastObject, m, true, false);
                }

                r();

                // The null reason leaves the reasons to the sets already added above.
                l.changeAdStateIfNeeded(AdStateResult.BLOCKED, null);

                if (k != null && k.isFullScreenFormat()) {
                    // Only fullscreen formats call i.i() when blocked.
                    i.i();
                }

                if (s) {
                    // WebView ads go through h.u(); other ads pass g.e() to h in a weak reference.
                    h.u();
                } else {
                    h.a(new WeakReference<>(g.e()));
                }
                g.g();

                q();

                l().a(db.ON_AD_BLOCKED, blockReasons.toArray(new AdBlockReason[0]));
            }

            if (!reportReasons.isEmpty()) {
                // The report result is sent only if it is new in this verification and n is
                // present.
                if (!hasReportResult && n != null) {
                    h.a(adLoaded, vastObject, n, false, false);
                }
                l.changeAdStateIfNeeded(AdStateResult.REPORTED, null);
            }

            // Runs after both branches; the callee sends nothing when both sets are empty.
            a(adLoaded, blockReasons, reportReasons, o, p_3);

        } catch (JSONException e) {
            p_2.a(e);
        }
    }

    // Scripts already present in checkedScripts are skipped
    public final void a(String script, Set<String> checkedScripts, g5 verificationResult, Set<AdBlockReason> currentBlockReasons, Set<AdBlockReason> currentReportReasons) {
        // A null script or a null set bypasses the check, so callers that pass null, null always
        // evaluate the result.
        if (script == null || checkedScripts == null || !checkedScripts.contains(script)) {
            verificationResult.a(l3.a(i.d()));

            // Only BLOCK_AND_SEND and REPORT_AND_SEND change anything; any other verdict leaves
            // the sets and fields untouched. Each match overwrites m or n with the latest result,
            // while o and p_3 keep their first non-empty value.
            switch (verificationResult.a(false)) {
                case BLOCK_AND_SEND -> {
                    m = verificationResult;
                    currentBlockReasons.add(verificationResult.e());
                    if (TextUtils.isEmpty(o)) {
                        o = verificationResult.f();
                    }
                    if (TextUtils.isEmpty(p_3)) {
                        p_3 = verificationResult.g();
                    }
                }
                case REPORT_AND_SEND -> {
                    n = verificationResult;
                    currentReportReasons.add(verificationResult.e());
                    if (TextUtils.isEmpty(o)) {
                        o = verificationResult.f();
                    }
                    if (TextUtils.isEmpty(p_3)) {
                        p_3 = verificationResult.g();
                    }
                }
            }

            // Records the script whatever the verdict, so a later pass over it with the same set
            // is skipped.
            if (checkedScripts != null) {
                checkedScripts.add(script);
            }
        }
    }

    public final void a(Object adLoaded, Set<AdBlockReason> blockReasons, Set<AdBlockReason> reportReasons, String adUrl, String sourceName) {
        if (!blockReasons.isEmpty() || !reportReasons.isEmpty()) {
            // Sends nothing when the reporter from j().g() is null.
            if (j().g() != null) {
                j().g().a(j().i().i(), k, i.d(), i.a(adLoaded), i.getAdUnitId(), j().k(), blockReasons, reportReasons, adUrl, sourceName);
            }
        }
    }

    /**
     * Display path: notifies i, then verifies again with a null reason, so null content does not
     * end the check early as it does on load.
     */
    @Override
    public void a(Object adDisplayed) {
        ok sdkAdapter = i;
        if (sdkAdapter != null) {
            sdkAdapter.onAdDisplayed();
        }
        super.a(adDisplayed);
        i.onAdLoaded(adDisplayed);
        a(adDisplayed, i.h(), null);
    }

    /**
     * Tears down h, i and g, then unregisters q and r through l() before clearing them. It also
     * drops the held results and the captured url and source.
     */
    @Override
    public void a() {
        h.a();
        i.a();
        g.h();
        j = null;
        l.releaseResources();
        l().b(q);
        q = null;
        l().b(r);
        r = null;
        m = null;
        n = null;
        o = null;
        p_3 = null;

        super.a();
    }

    /**
     * Duration-limit callback: it calls g.g(), passes the duration to h, publishes ON_AD_BLOCKED
     * with the force-close reason and sends it with no report reasons. It returns Unit to fit the
     * callback type.
     */
    public Unit a(Long duration) {
        g.g();
        h.a(duration.longValue());
        l().a(db.ON_AD_BLOCKED, AdBlockReason.APP_EXPERIENCE_FORCE_CLOSE_AD);
        Set<AdBlockReason> reasons = new HashSet<>();
        reasons.add(AdBlockReason.APP_EXPERIENCE_FORCE_CLOSE_AD);
        a(reasons);
        return Unit.INSTANCE;
    }

    /**
     * Click-threshold callback: it does the same as the duration handler, but passes the threshold
     * item to h and uses the clicks-threshold reason.
     */
    public Unit a(ClickThresholdData.ClickThresholdItem item) {
        g.g();
        h.a(item);
        l().a(db.ON_AD_BLOCKED, AdBlockReason.APP_EXPERIENCE_CLICKS_THRESHOLD);
        Set<AdBlockReason> reasons = new HashSet<>();
        reasons.add(AdBlockReason.APP_EXPERIENCE_CLICKS_THRESHOLD);
        a(reasons);
        return Unit.INSTANCE;
    }

    public final void a(Set<AdBlockReason> reasons) {
        if (j().g() != null) {
            // No loaded ad object exists here, so the creative id comes from i.a(null), and adUrl
            // and sourceName are null.
            j().g().a(j().i().i(), k, i.d(), i.a((Object) null), i.getAdUnitId(), j().k(), reasons, new HashSet<>(), null, null);
        }
    }
}
