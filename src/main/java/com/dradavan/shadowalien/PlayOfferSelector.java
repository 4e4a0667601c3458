/*
 * Picks the one-time purchase offer to show and buy for each of the three known products, or null
 * when none fits.
 */
package com.dradavan.shadowalien;

import com.android.billingclient.api.ProductDetails;

import java.util.List;

final class PlayOfferSelector {
  private static boolean empty(String value) {
    return value == null || value.isEmpty();
  }

  /**
   * A standard offer has no offer id and no rental, preorder or discount display details, so only
   * a plain base offer qualifies.
   */
  private static boolean standard(ProductDetails.OneTimePurchaseOfferDetails offer) {
    return offer != null
      && empty(offer.getOfferId())
      && offer.getRentalDetails() == null
      && offer.getPreorderDetails() == null
      && offer.getDiscountDisplayInfo() == null;
  }

  /**
   * Unknown product ids return null before any offer is read. Example: shadow_alien_chest matches
   * only a standard offer with purchase option id chest-buy; failing that, the single offer is
   * used only if it is standard and has no purchase option id.
   */
  static ProductDetails.OneTimePurchaseOfferDetails select(ProductDetails product) {
    String expectedOption;
    switch (product.getProductId()) {
      case "shadow_alien_pocket":
        expectedOption = "pocket-buy";
        break;
      case "shadow_alien_chest":
        expectedOption = "chest-buy";
        break;
      case "shadow_alien_vault":
        expectedOption = "vault-buy";
        break;
      default:
        return null;
    }

    List<ProductDetails.OneTimePurchaseOfferDetails> offers =
      product.getOneTimePurchaseOfferDetailsList();
    if (offers != null) {
      for (ProductDetails.OneTimePurchaseOfferDetails offer : offers) {
        if (standard(offer) && expectedOption.equals(offer.getPurchaseOptionId())) {
          return offer;
        }
      }
    }

    // Fall back to the single offer when it has no purchase option id.
    ProductDetails.OneTimePurchaseOfferDetails legacy = product.getOneTimePurchaseOfferDetails();
    // standard returns false for null, so the short-circuit never reads the option id of a missing
    // offer.
    return standard(legacy) && empty(legacy.getPurchaseOptionId()) ? legacy : null;
  }
}
