/*
 * Builds full URLs, not executed requests, for the premium upgrade and app update endpoints. Each
 * starts from a request definition looked up by name and a RequestPrototype from RequestExecutor,
 * so it shares the configured base URI and cache validity, and ends with buildUrlOnly.
 */
package com.prinorix.network;

import android.os.Build;
import android.text.TextUtils;

import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.device.DeviceId;
import com.prinorix.entity.cues.Product;
import com.prinorix.manager.configuration.Network;
import com.prinorix.manager.configuration.NetworkRequest;
import com.prinorix.network.request.NetworkRequestProvider;
import com.prinorix.network.request.RequestPrototype;

public class UriBuilder {

    private static final String PARTNER_US_CELLULAR = "uscellular";

    private final NetworkRequestProvider requestProvider;
    private final RequestExecutor requestExecutor;

    public UriBuilder(NetworkRequestProvider requestProvider, RequestExecutor requestExecutor) {
        this.requestProvider = requestProvider;
        this.requestExecutor = requestExecutor;
    }

    public String buildUpgradeToPremiumUrl(Product product) {
        NetworkRequest networkRequest = requestProvider.provideRequest("premium_upgrade");
        // Device id, model, product type, sku and device type go on every upgrade URL; the model
        // and sku are added through putParameterIfNotNull.
        RequestPrototype prototype = requestExecutor.createRequestPrototype(networkRequest)
                .putParameter("device_id", DeviceId.getDeviceId())
                .putParameterIfNotNull("model", Build.MODEL, "")
                .putParameter("products", product.getProductType())
                .putParameterIfNotNull("product", product.getSku())
                .putParameter("device_type", Common.deviceType());

        final Network networkConfig = App.graph().configurationManager().getConfig().getNetwork();
        String partner = networkConfig.getPartner();
        // Only when the configured partner is exactly "uscellular" is the extra payment option
        // added, plus the MDN if the device reports a non-empty one; any other partner, or null,
        // adds neither.
        if (PARTNER_US_CELLULAR.equals(partner)) {
            prototype.putParameter("addl_pmt_opts", PARTNER_US_CELLULAR);
            String mdn = DeviceId.getMdn();
            if (!TextUtils.isEmpty(mdn)) {
                prototype.putParameter("mdn", mdn);
            }
        }
        return prototype.buildUrlOnly().toString();
    }

    public String buildUpdateUrl() {
        NetworkRequest networkRequest = requestProvider.provideRequest("get_app_versions");
        RequestPrototype prototype = requestExecutor.createRequestPrototype(networkRequest);
        return prototype.buildUrlOnly().toString();
    }
}
