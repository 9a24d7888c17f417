/* Stand-in for ColorOS push SDK (not served): used only as a list element type in PushCallback. */
package com.coloros.mcssdk.mode;

public class SubscribeResult {
}
