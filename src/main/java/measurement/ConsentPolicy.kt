package measurement

import android.os.Bundle
import java.util.EnumMap

/** The DMA consent: ad user data and ad personalization, whether the region is a DMA one, and its details. */
class ConsentPolicy(
    statuses: EnumMap<ConsentType, ConsentStatus>,
    source: Int,
    @JvmField val dmaRegion: Boolean?,
    @JvmField val details: String?
) : ConsentSettings(statuses, source) {

    constructor(personalization: Boolean?, source: Int, dmaRegion: Boolean?, details: String?) : this(
        EnumMap<ConsentType, ConsentStatus>(ConsentType::class.java).apply {
            put(ConsentType.AD_PERSONALIZATION, ConsentStatus.of(personalization))
        }, source, dmaRegion, details
    )

    override fun toString() = "$serialized, dmaRegion=$dmaRegion, details=$details"

    companion object {
        @JvmStatic
        fun parse(stored: String?) = ConsentPolicy(statusesOf(stored), sourceOf(stored), null, null)

        @JvmStatic
        fun fromBundle(source: Int, bundle: Bundle) = ConsentPolicy(
            statusesOf(bundle, ConsentType.AD_USER_DATA, ConsentType.AD_PERSONALIZATION), source, null, null
        )

        /** The ad personalization choice of a consent bundle, or null when it gives none. */
        @JvmStatic
        fun personalizationOf(bundle: Bundle): Boolean? = when (ConsentStatus.fromText(bundle.getString("ad_personalization"))) {
            ConsentStatus.GRANTED -> true
            ConsentStatus.DENIED -> false
            else -> null
        }
    }
}
