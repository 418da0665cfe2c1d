package measurement

enum class ConsentStatus(val code: Char) {
    UNINITIALIZED('-'), GRANTED('1'), DENIED('0');

    companion object {
        fun of(granted: Boolean?) = when (granted) {
            null -> UNINITIALIZED
            true -> GRANTED
            false -> DENIED
        }

        /** "granted" or "denied", as a consent bundle gives them. */
        fun fromText(text: String?) = of(if (text == "granted") true else if (text == "denied") false else null)
    }
}
