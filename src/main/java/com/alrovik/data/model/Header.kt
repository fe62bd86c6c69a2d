package com.alrovik.data.model

/** A section header row in a list. */
class Header
