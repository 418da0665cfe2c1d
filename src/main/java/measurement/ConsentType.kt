package measurement

/** The kinds of consent; each is read from a bundle under its name in lower case. */
enum class ConsentType {
    AD_STORAGE, ANALYTICS_STORAGE, AD_USER_DATA, AD_PERSONALIZATION;

    val key get() = name.lowercase()
}
