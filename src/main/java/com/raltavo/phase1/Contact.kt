/*
 * Immutable contact record holding a peer address, name and number.
 */
package com.raltavo.phase1

data class Contact(val address: String, val name: String, val number: String)
