/*
 * Provides a fixed list of package names as an extension on InstalledPackage's companion, and
 * turns a set of InstalledPackage objects into a JSON array for the page. Each array element is an
 * object with package_name, name, version_name and version_code, in the set's insertion order.
 */
package `in`.torvenor.sdk.esign.model

import org.json.JSONArray
import org.json.JSONObject

// Package names of known UPI-capable apps
fun InstalledPackage.Companion.getUpiPackageNames(): List<String> {
    // A new list is built on every call.
    return listOf(
        "com.google.android.apps.nbu.paisa.user",
        "com.phonepe.app",
        "net.one97.paytm",
        "com.paytmmall",
        "in.org.npci.upiapp",
        "in.amazon.mShop.android.shopping",
        "com.csam.icici.bank.imobile",
        "indwin.c3.shareapp",
        "com.sbi.upi",
        "com.myairtelapp",
        "com.icicibank.pockets",
        "com.snapwork.hdfc",
        "com.mobikwik_new",
        "com.upi.axispay",
        "com.axis.mobile",
        "com.freecharge.android",
        "com.samsung.android.spay",
        "com.dreamplug.androidapp",
        "com.bankofbaroda.upi",
        "com.whatsapp.w4b",
        "com.mycompany.kvb",
        "com.fss.jnkpsp",
        "com.fss.idfcpsp",
        "com.YesBank",
        "com.microsoft.mobile.polymer",
        "com.mgs.induspsp",
        "ai.wizely.android",
        "com.dbs.in.digitalbank",
        "com.rblbank.mobank",
        "com.citrus.citruspay",
        "com.SIBMobile",
        "com.whatsapp",
        "com.truecaller",
        "com.olacabs.customer",
        "com.msf.angelmobile",
        "com.fundsindia",
        "com.muthootfinance.imuthoot",
        "com.angelbroking.angelwealth",
        "org.altruist.BajajExperia",
        "in.bajajfinservmarkets.app",
        "com.fss.iob6"
    )
}

/**
 * A LinkedHashSet keeps insertion order and, through InstalledPackage.equals, holds at most one
 * entry per package name.
 */
fun LinkedHashSet<InstalledPackage>.toJsonArray(): JSONArray {
    val arrayOfApps = map {
        val jsonObject = JSONObject().apply {
            put("package_name", it.packageName)
            put("name", it.name)
            put("version_name", it.versionName)
        }
        // put returns the same JSONObject, so map collects the finished object; with org.json, a
        // null versionCode removes the key instead of writing it.
        jsonObject.put("version_code", it.versionCode)
    }
    // The array is built from the mapped list, so its order matches the set's iteration order.
    return JSONArray(arrayOfApps)
}
