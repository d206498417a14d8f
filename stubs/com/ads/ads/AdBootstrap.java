// Stand-in for the ad SDK's setup and ad requests. Ad services are not rebuilt: it keeps the ad
// units the app registers and answers every request for an ad with no fill.
package com.ads.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AdBootstrap {
    private static volatile List<String[]> adUnits = Collections.emptyList();

    private AdBootstrap() {
    }

    /** The unit ids registered for one network, type and size, in registration order. */
    public static List<String> getAdUnits(AdNetwork network, AdType type, AdSize size) {
        List<String> ids = new ArrayList<>();
        for (String[] unit : adUnits) {
            if (unit[0].equals(network.name()) && unit[1].equals(type.name()) && unit[2].equals(size.name())) {
                ids.add(unit[3]);
            }
        }
        return ids;
    }

    /** A banner for the placement, or null: no network fills here. */
    public static View requestBanner(Context context, String placement, AdSize size) {
        return null;
    }

    /** Shows an interstitial and runs onClosed when it closes; false when there is none to show. */
    public static boolean showInterstitial(Activity activity, String placement, Runnable onClosed) {
        return false;
    }

    public static class Builder {
        private final List<String[]> units = new ArrayList<>();

        public Builder init(Context context, boolean debugMode) {
            return this;
        }

        public Builder addAdUnit(AdNetwork network, AdType type, AdSize size, int priority, String id) {
            units.add(new String[]{network.name(), type.name(), size.name(), id});
            return this;
        }

        public Builder addAdUnits(AdNetwork network, AdType type, AdSize size, int priority, String[] ids) {
            for (String id : ids) {
                addAdUnit(network, type, size, priority, id);
            }
            return this;
        }

        public Builder setMopubInitAdUnit(String id) {
            return this;
        }

        public Builder setAppKey(String appKey) {
            return this;
        }

        public void build() {
            adUnits = new ArrayList<>(units);
        }
    }
}
