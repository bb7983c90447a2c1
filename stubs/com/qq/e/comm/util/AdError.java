/* Stand-in for the ad SDK's error, which no registry here serves. */
package com.qq.e.comm.util;

public class AdError {
}
