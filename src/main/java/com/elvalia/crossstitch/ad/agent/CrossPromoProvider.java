/*
 * Builds a fixed list of two cross-promotion entries. Each entry wraps a PromoItem with a package
 * name, weight, title, description and drawable in an AdInfo. A new list is built on every call.
 */
package com.elvalia.crossstitch.ad.agent;

import com.elvalia.crossstitch.R;
import com.elvalia.crossstitch.ad.AdInfo;
import com.elvalia.crossstitch.ad.PromoItem;

import java.util.ArrayList;
import java.util.List;

public class CrossPromoProvider {

    public static List<AdInfo> getPromoItems(String location, int count) {

        List<AdInfo> promoItems = new ArrayList<>();
        // Integer.valueOf turns this into a weight of 1 for both items.
        String rate = "1";

        // Toy Crush
        PromoItem toyCrushItem = new PromoItem("com.elvalia.toy_crush", Integer.valueOf(rate), "Toy Crush Mania", "Most addictive toy tap match 2 game", R.drawable.toy_crush);
        promoItems.add(new AdInfo(toyCrushItem));

        // Cookie Blast
        PromoItem cookieBlastItem = new PromoItem("com.elvalia.cookie_match", Integer.valueOf(rate), "Cookie Blast Mania Match", "Play the cutest match-3 game & enjoy the sweet fun hours in candy universe."
                , R.drawable.cookie_blast);
        promoItems.add(new AdInfo(cookieBlastItem));

        return promoItems;
    }
}
