package com.dalbevel.kidslauncher.dexprotected.pincode;

/**
 * OAuthGoogleActivity has nothing to inject; this subclass only gives it the name callers start.
 */
public final class OAuthGoogleActivity_
    extends OAuthGoogleActivity
{
}
