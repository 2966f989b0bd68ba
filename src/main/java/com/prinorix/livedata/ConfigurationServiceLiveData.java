/*
 * Holds the current configuration Service and answers questions derived from it, falling back to
 * subclass defaults while none is set. Purchasable products are narrowed by the premium switch in
 * the configuration constants and by the user's premium flags from UserInfoLiveData. A selected
 * product is kept beside the value and is cleared when the service is set to null.
 */
package com.prinorix.livedata;

import androidx.lifecycle.MutableLiveData;

import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.cues.Product;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.configuration.Service;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import java8.util.stream.Collectors;
import java8.util.stream.Stream;
import java8.util.stream.StreamSupport;

public abstract class ConfigurationServiceLiveData extends MutableLiveData<Service> {

    private Product selectedProduct = null;

    /**
     * postValue makes the new service visible through getValue only later, on the main thread,
     * while the selection is cleared at once.
     */
    public void setService(Service value) {
        postValue(value);
        if (value == null) {
            selectedProduct = null;
        }
    }

    public boolean subscriptionEnabled() {
        if (getValue() != null) {
            return getValue().getSubscriptionEnabled();
        }
        return false;
    }

    protected abstract int getDefaultMaxAutoPlays();
    protected abstract int getDefaultMaxAutoTime();

    public int getMaxAutoPlays() {
        return getValue() != null ? getValue().getMaxAutoPlays() : getDefaultMaxAutoPlays();
    }

    public int getMaxAutoTime() {
        return getValue() != null ? getValue().getMaxAutoTime() : getDefaultMaxAutoTime();
    }

    /**
     * Returns an empty set unless premium is enabled and a service is held. A product is kept if
     * it is radio and the user is not a premium radio user, or if it is video and the user is not
     * a premium user. For example, a premium video user without premium radio keeps only radio
     * SKUs.
     */
    private Set<String> getAvailableSkuSet() {
        if (ConfigurationManager.getConstants().map(Constants::isPremiumEnabled).orElse(false) && getValue() != null) {
            boolean showAdsForVideo = !UserInfoLiveData.isPremiumUser();
            boolean showAdsForRadio = !UserInfoLiveData.isPremiumRadioUser();
            return StreamSupport.stream(getValue().getProducts())
                    .filter(product -> (product.isRadio() && showAdsForRadio) || (product.isVideo() && showAdsForVideo))
                    .map(Product::getSku)
                    .collect(Collectors.toSet());
        }
        return Collections.emptySet();
    }

    /**
     * The SKU set is computed now, but the cast and the filter run lazily when the stream is
     * consumed. Every element must be a Product, or the cast throws.
     */
    public Stream<Product> checkAvailableProducts(List<CODESContentObject> products) {
        Set<String> availableSkus = getAvailableSkuSet();
        return StreamSupport.stream(products)
                .map(p -> (Product) p)
                .filter(p -> availableSkus.contains(p.getSku()));
    }

    public void selectProduct(Product product) {
        this.selectedProduct = product;
    }

    public Product getSelectedProduct() {
        return selectedProduct;
    }

    public Product getPrimaryVideoProduct() {
        if (ConfigurationManager.getConstants().map(Constants::isPremiumEnabled).orElse(false)
                && getValue() != null) {
            boolean showAdsForVideo = !UserInfoLiveData.isPremiumUser();

            Set<Product> filteredProducts = StreamSupport.stream(getValue().getProducts())
                    .filter(p -> p.isVideo() && showAdsForVideo)
                    .collect(Collectors.toSet());

            // When several video products match, the one returned depends on the set's iteration
            // order.
            if (filteredProducts != null && filteredProducts.size() > 0) {
                return (Product) filteredProducts.toArray()[0];
            }
        }
        return null;
    }
}
