/*
 * Plain stand-in for the Mintegral SDK class com.mintegral.msdk.out.Frame. The project only
 * names the type (in a listener signature) and calls none of its members.
 */
package com.mintegral.msdk.out;

/**
 * A group of campaigns delivered together.
 */
public class Frame {
}
