package connection

/** The result of a failed service connection; 7777 asks for a delayed reconnect check. */
class ConfigHolder(@JvmField val code: Int)
