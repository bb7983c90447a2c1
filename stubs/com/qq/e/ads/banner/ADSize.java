/* Stand-in for the ad SDK's banner sizes, which no registry here serves. */
package com.qq.e.ads.banner;

public enum ADSize { BANNER }
