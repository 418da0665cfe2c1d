/*
 * Holds one consent status per type together with the source that set them, and converts to and
 * from the stored text form and a consent bundle.
 */
package measurement

import android.os.Bundle
import java.util.EnumMap

/**
 * A consent status per type and the source that set them. A lower source takes precedence:
 * -10 is the manifest, 30 the launch bundle, 100 nothing set.
 */
open class ConsentSettings(@JvmField val statuses: EnumMap<ConsentType, ConsentStatus>, @JvmField val source: Int) {
    constructor(source: Int) : this(EnumMap<ConsentType, ConsentStatus>(ConsentType::class.java), source)

    fun status(type: ConsentType) = statuses[type] ?: ConsentStatus.UNINITIALIZED

    /**
     * True when any type has a granted or denied status.
     */
    fun isDefined() = statuses.values.any { it != ConsentStatus.UNINITIALIZED }

    fun allows(type: ConsentType) = status(type) != ConsentStatus.DENIED

    /** The stored form: the source, then a status code per type. */
    val serialized: String
        get() = "$source;" + ConsentType.values().map { status(it).code }.joinToString("")

    /**
     * Source 30 with AD_STORAGE granted and ANALYTICS_STORAGE denied prints "30;10--", one code
     * per type in declaration order.
     */
    override fun toString() = serialized

    companion object {
        @JvmStatic
        fun precedes(source: Int, other: Int) = source <= other

        @JvmStatic
        fun parse(stored: String?) = ConsentSettings(statusesOf(stored), sourceOf(stored))

        @JvmStatic
        fun fromBundle(source: Int, bundle: Bundle) =
            ConsentSettings(statusesOf(bundle, ConsentType.AD_STORAGE, ConsentType.ANALYTICS_STORAGE), source)

        /**
         * Null, meaning nothing is stored, gives 100; "30;10--" gives 30.
         */
        internal fun sourceOf(stored: String?) = stored?.substringBefore(';')?.toInt() ?: 100

        internal fun statusesOf(stored: String?): EnumMap<ConsentType, ConsentStatus> {
            val statuses = EnumMap<ConsentType, ConsentStatus>(ConsentType::class.java)
            // The i-th code sets the i-th type; a code that matches no status makes first throw
            // NoSuchElementException.
            stored?.substringAfter(';')?.forEachIndexed { i, code ->
                statuses[ConsentType.values()[i]] = ConsentStatus.values().first { it.code == code }
            }
            return statuses
        }

        internal fun statusesOf(bundle: Bundle, vararg types: ConsentType): EnumMap<ConsentType, ConsentStatus> {
            val statuses = EnumMap<ConsentType, ConsentStatus>(ConsentType::class.java)
            // A missing or unrecognized bundle value becomes UNINITIALIZED.
            for (type in types) statuses[type] = ConsentStatus.fromText(bundle.getString(type.key))
            return statuses
        }
    }
}
