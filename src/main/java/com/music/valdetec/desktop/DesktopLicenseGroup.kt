/*
 * Groups license entries under one title and keeps them in list order.
 */
package com.music.valdetec.desktop

data class DesktopLicenseGroup(val title: String, val entries: List<DesktopLicense>)
