/*
 * Adapts a loaded NativeAd. The ad is wrapped in a dk response tagged with the FACEBOOK sdk and
 * the NATIVE format, and the response is resolved through c2.a. If the a(e, ...) check passes, two
 * values are kept from its h() info. The placement id builds the xq request.
 */
package p.haeg.w;

import com.appharbr.sdk.engine.AdSdk;
import com.appharbr.sdk.engine.adformat.AdFormat;
import com.facebook.ads.NativeAd;

import org.json.JSONObject;

public class ac extends co_2<NativeAd> {

	public ac(zj adapterContext) {
		super(adapterContext);
	}

	@Override
	public Object m() {
		return null;
	}

	@Override
	public void a(NativeAd adLoaded) {
		dk response = new dk(AdSdk.FACEBOOK, adLoaded, AdFormat.NATIVE, n);
		response.a(AdSdk.FACEBOOK);
		e = c2.a.a(b(adLoaded, response, "FacebookAdapter"));
		// When the check on e returns true, g and a_5 keep their earlier values.
		if (a(e, "FacebookAdapter")) return;
		fo info = e.h();
		this.g = info.a();
		this.a_5 = info.b();
	}

	@Override
	public xq b(NativeAd adLoaded, JSONObject extraParams) {
		return new xq(adLoaded.getPlacementId(), a_5.d());
	}
}
