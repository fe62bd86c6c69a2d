package com.alrovik.data.local.data_source

/** State of a request; a plain class, so a `when` may name only the states it handles. */
class Status private constructor(val name: String) {
    override fun toString() = name

    /**
     * The private constructor keeps these three the only states, and equality is by identity.
     */
    companion object {
        val LOADING = Status("LOADING")
        val SUCCESS = Status("SUCCESS")
        val ERROR = Status("ERROR")
    }
}
