/*
 * Stand-in for the Aliyun player's AliPlayerFactory (see stubs/aliyun-player/pom.xml).
 */
package com.aliyun.player;

import android.content.Context;

public final class AliPlayerFactory {
    private AliPlayerFactory() {}

    public static AliPlayer createAliPlayer(Context context) {
        return new AliPlayer(context);
    }
}
