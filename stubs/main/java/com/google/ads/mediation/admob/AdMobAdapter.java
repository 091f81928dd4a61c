/*
 * Stand-in for Google Mobile Ads' AdMob adapter (an ad service, not rebuilt): the class that names
 * whose network extras a request carries.
 */
package com.google.ads.mediation.admob;

public class AdMobAdapter {}
