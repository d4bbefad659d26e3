/*
 * Mutable description of an installed app whose equality and hash depend only on packageName. Sets
 * therefore keep one entry per package, whatever its name or version.
 */
package `in`.torvenor.sdk.esign.model

class InstalledPackage {
    var packageName: String = ""
    var name: String = ""
    var versionName: String = ""
    var versionCode: Long? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // An exact class match is required, so subclass instances are never equal.
        if (other?.javaClass != InstalledPackage::class.java) return false

        other as InstalledPackage

        if (packageName != other.packageName) return false

        return true
    }

    override fun hashCode(): Int {
        return packageName.hashCode()
    }

    /**
     * The empty companion lets extensions such as getUpiPackageNames be called on the class.
     */
    companion object

}
