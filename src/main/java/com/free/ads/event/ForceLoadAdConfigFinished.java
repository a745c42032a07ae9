/*
 * An empty marker type; subscribers learn only that it was posted.
 */
package com.free.ads.event;

public class ForceLoadAdConfigFinished {
}
