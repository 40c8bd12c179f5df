/*
 * Pairs an integer order with a boost defaulting to zero.
 */
package com.example.govori.utils

data class InsertOrderEntry(val order: Int, val boost: Int = 0)
