/*
 * Plain stand-in for the Mintegral SDK class com.mintegral.msdk.out.Campaign; the project only
 * names the type in its listener signatures.
 */
package com.mintegral.msdk.out;

/**
 * One advertised app.
 */
public class Campaign {
}
