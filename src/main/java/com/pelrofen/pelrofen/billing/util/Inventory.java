package com.pelrofen.pelrofen.billing.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents an in-app billing store. After being queried, an instance
 * of this class contains information about the SKUs that our application
 * knows about along with all purchases.
 */
public class Inventory
{
    Map<String, SkuDetails> m_skuMap = new HashMap<String, SkuDetails>();
    /**
     * Keyed by SKU, so each product holds one purchase; a later addPurchase for the same SKU
     * replaces the earlier one.
     */
    Map<String, Purchase> m_purchaseMap = new HashMap<String, Purchase>();

    /**
     * Package-private, so only billing.util code builds and fills an inventory.
     */
    Inventory()
    {
    }

    /**
     * Returns the purchase of the given product, or null.
     */
    public Purchase getPurchase(String sku)
    {
        return m_purchaseMap.get(sku);
    }

    /** Returns a list of all owned product IDs of the given type. */
    List<String> getSkusByType(String type) {
        // A new list each call, empty when nothing of that type is owned.
        List<String> ownedSkus = new ArrayList<String>();
        for (Purchase p : m_purchaseMap.values()) {
            if (p.getItemType().equals(type)) ownedSkus.add(p.getSku());
        }
        return ownedSkus;
    }

    void addSkuDetails(SkuDetails d)
    {
        m_skuMap.put(d.getSku(), d);
    }

    void addPurchase(Purchase p)
    {
        m_purchaseMap.put(p.getSku(), p);
    }
}
