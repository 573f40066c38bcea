// Stand-in for com.newrelic.agent.android.NewRelic (New Relic Android agent), which can't run here.
// It reports nothing: it keeps the token and whether the agent was started.
package com.newrelic.agent.android;

import android.content.Context;

public final class NewRelic {
    private static NewRelic started;
    private final String applicationToken;

    private NewRelic(String applicationToken) {
        this.applicationToken = applicationToken;
    }

    public static NewRelic withApplicationToken(String applicationToken) {
        return new NewRelic(applicationToken);
    }

    public void start(Context context) {
        started = this;
    }
}
