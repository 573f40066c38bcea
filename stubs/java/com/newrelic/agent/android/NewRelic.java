// Stand-in for com.newrelic.agent.android.NewRelic (New Relic Android agent), which can't run here.
// It reports nothing.
package com.newrelic.agent.android;

import android.content.Context;

public final class NewRelic {

    private NewRelic() {
    }

    public static NewRelic withApplicationToken(String applicationToken) {
        return new NewRelic();
    }

    public void start(Context context) {
    }
}
