// Stand-in for AdMob's mediation adapter class, which names the network extras of an ad request.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
