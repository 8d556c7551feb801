/*
 * Stands in for Robolectric's own SigningInfo shadow, which hides the signers that a SigningInfo
 * holds. It implements nothing, so the real framework getters run and the app sees the signing
 * certificates of the archive and of the installed package. Registered in robolectric.properties.
 */
package com.example.myvpn.host

import android.content.pm.SigningInfo
import org.robolectric.annotation.Implements

@Implements(SigningInfo::class)
class RealSigningInfo
